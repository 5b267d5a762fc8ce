package com.galmelor.pipsdk.bluetooth;

import android.bluetooth.BluetoothSocket;

/**
 * Handles the connection to the device.
 */
public abstract class ConnectionHandler {

	/** The global lock for synchronising data I/O */
	public static Object lock = new Object();

	/** The communicator which wraps data I/O */
	public Communicator communicator = null;

	/** Bluetooth socket connected to the device */
	public BluetoothSocket streamConnection = null;

	/** Listener interested in connection status notifications */
	public ConnectionListener listener = null;

	/**
	 * listener stays null until it is set. All notifications are skipped while it is null.
	 */
	public ConnectionHandler(Communicator comm) {
		communicator = comm;
	}

	public ConnectionHandler(Communicator comm, ConnectionListener connListener) {
		communicator = comm;
		listener = connListener;
	}

	public void setConnectionListener(ConnectionListener connListener) {
		listener = connListener;
	}

	/**
	 * Base defaults report neither connected nor disconnected, so closeCommunicator() still calls
	 * disconnect() on such a handler.
	 */
	public boolean connect() {
		// Not implemented here
		return false;
	}

	public void disconnect() {
		// Not implemented here
	}

	public boolean isConnected() {
		return false;
	}

	public boolean isDisconnected() {
		return false;
	}

	public void closeConnectionComplete() {
		// Not implemented here
	}

}
