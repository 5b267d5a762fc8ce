package com.galmelor.pipsdk.bluetooth;

import android.util.Log;

import java.io.OutputStream;

public abstract class Sender implements Runnable {

	// Local handle to communicator class
	public Communicator com = null;

	// Stream that sends data to the device
	public OutputStream dataout = null;

	public Sender(Communicator comm) {
		com = comm;
	}

	public void sendLoop() throws Exception {
		// This function is not implemented here - to be implemented in subclass
	}

	public void reset() {
		// This function is not implemented here - to be implemented in subclass
	}

	/**
	 * sendLoop() is called back to back, so it must block or sleep itself. Setting dataout to null
	 * tells closeCommunicator() that the sender has ended.
	 */
	public void run() {
		try {
			dataout = com.handler.streamConnection.getOutputStream();
			while (com.isChannelConnected()) {
				sendLoop();
			}
			// The communicator has stopped running
			// So reset the sender function
			reset();
		} catch (Exception e) {
			Log.e("Sender","Sender Exception " + e.toString() +":"+e.getMessage());
		} finally {
			try {
				dataout.close();
			} catch (Exception e) {
			}
			dataout = null;
			com.closeCommunicator();
		}
	}
}
