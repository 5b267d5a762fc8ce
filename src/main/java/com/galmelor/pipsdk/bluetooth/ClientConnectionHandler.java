package com.galmelor.pipsdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * Connection states: 0 disconnected, 1 connecting, 2 connected, 3 disconnecting. The connect
 * attempt runs on its own thread through run().
 */
public class ClientConnectionHandler extends ConnectionHandler implements Runnable {
	public  int connectorState = 0;

	private boolean firstAttempt = true;
	private  String clientAddress = null;

	private Thread	connectThread = null;

	public ClientConnectionHandler(Communicator comm) {
		super(comm);
	}

	// Set the address of the server to connect to
	public void setClientAddress(String address) {
		clientAddress = address;
	}

	/**
	 * Starts an attempt only from state 0. Returns false while an attempt is running or a
	 * connection exists.
	 */
	public boolean connect() {
		boolean result = true;
		if(connectorState == 0) {
			connectorState = 1;	// Connecting
			connectThread = new Thread(this);
			firstAttempt = true;
			connectThread.start();
		} else {
			result = false;
		}
		return result;
	}

	public void run() {
		connectToDevice();
	}

	/**
	 * The whole attempt holds the lock. The first IOException retries once after the lock is
	 * released. A second failure returns to state 0 and reports to the listener.
	 */
	private void connectToDevice() {
		try {
			// Connect to the device
			synchronized (lock) {
				// This will get the device, even if it is not paired
				BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(clientAddress);
				// The socket we want to try to use
				Constructor<BluetoothSocket> constructor = BluetoothSocket.class.getDeclaredConstructor(int.class, boolean.class, boolean.class, BluetoothDevice.class, int.class, ParcelUuid.class);
				if (constructor == null) {
					throw new RuntimeException(
							"Can't find the constructor for socket");
				}
				constructor.setAccessible(true);
				// The socket type comes from the private TYPE_RFCOMM field rather than a fixed
				// number.
				Field f = BluetoothSocket.class.getDeclaredField("TYPE_RFCOMM");
				f.setAccessible(true);
				streamConnection = constructor.newInstance(
						((Integer) f.get(null)).intValue(), false, true,
						device, 1, ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB"));
				
				streamConnection.connect();

				// Must be set before the communicator starts, because the reader and sender loop
				// only while isConnected() is true.
				connectorState = 2;	// connected

				// Start the communicator handling traffic
				communicator.startCommunicating();

				// Inform the listener
				if(listener != null)
					listener.connectionMade(this);
			}
		} catch (IOException e) {	
			String errorString = e.getMessage();
			// The socket of a failed attempt is closed before the retry or the report.
			try {
				streamConnection.close();
			} catch (IOException closeException) {
			}
			if (firstAttempt) {
				// Retry once before reporting failure
				firstAttempt = false;
				connectToDevice();
			}
			else {
				connectorState = 0;
				if(listener != null) {
					// Messages containing denied or refused report type 2. Any other second
					// IOException, or one with no message, reports a timeout.
					if(errorString != null && (errorString.toLowerCase().contains("denied") || errorString.toLowerCase().contains("refused")))
						listener.connectionFailed(this, 2);
					else
						listener.connectionFailed(this, ConnectionListener.CONNECTION_ATTEMPT_FAIL_TIMEOUT);
				}
			}
		} catch (Exception e) {
			connectorState = 0;	// Disconnected
			if(listener != null)
				listener.connectionFailed(this, ConnectionListener.CONNECTION_ATTEMPT_FAIL_GENERAL);			
		} catch (Error e) {
			connectorState = 0;	// Disconnected
			if(listener != null)
				listener.connectionFailed(this, ConnectionListener.CONNECTION_ATTEMPT_FAIL_GENERAL);
		}
	}

	/**
	 * Closing the socket makes the reader and sender leave their loops. Their cleanup then reaches
	 * closeConnectionComplete().
	 */
	public void disconnect() {
		try {
			streamConnection.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Tell the reader & sender to stop and close the communication channel
		if(connectorState == 2)	// Only if connected
			connectorState = 3; // Disconnecting
	}

	/**
	 * Called from Communicator once both streams are null. It returns the handler to state 0.
	 */
	public void closeConnectionComplete() {
		connectorState = 0;
		// Notify listener of disconnection.
		if(listener != null)
			listener.connectionClosed(this);
	}

	public boolean isDisconnected() {
		return(connectorState == 0);
	}

	public boolean isConnected() {
		return (connectorState == 2);
	}

}
