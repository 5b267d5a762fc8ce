package com.galmelor.pipsdk.bluetooth;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;

public abstract class Reader implements Runnable {

	/**
	 * Local handle to communicator class.
	 */

	public Communicator communicator = null;


	/**
	 * Stream that brings in data from the device.
	 */

	public InputStream datain = null;

	/**
	 * Buffered input stream wrapping datain.
	 */

	BufferedInputStream bufferedInput = null;

	public Reader(Communicator comm) {
		communicator = comm;
	}

	/**
	 * This function should be implemented in any subclass.
	 */

	public void readerLoop() throws Exception {
		// This function is not implemented here.
	}

	/**
	 * Polls readerLoop() every 50 ms while the channel is connected. On any exit the input stream
	 * is closed and set to null before closeCommunicator(). That method checks for null to know
	 * this reader has finished.
	 */
	public void run() {
		try {
			datain = communicator.handler.streamConnection.getInputStream();
			bufferedInput = new BufferedInputStream(datain);
			while(communicator.isChannelConnected()) {				
				readerLoop();
				try {
					Thread.sleep(50);	// Wait for more input data
				}
				catch(Exception e) {
					Log.e("Reader","Reader thread sleep exception");
				}
			}		
		} catch(Exception e) {
			Log.e("Reader","Reader Exception " + e.toString() +":"+e.getMessage());
		}
		catch (Error e) {
			Log.e("Reader","Reader Error " + e.toString());
		}
		finally {
			try {
				datain.close();
			}
			catch(Exception e) {}
			datain = null;
			communicator.closeCommunicator();
		}
	}

}
