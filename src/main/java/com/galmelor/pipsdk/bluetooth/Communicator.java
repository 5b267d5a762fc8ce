package com.galmelor.pipsdk.bluetooth;

public abstract class Communicator {

	/**
	 * Global lock for synchronizing data I/O
	 */
	public static Object lock = new Object();

	// Declare the reader & sender which will handle data reception and transmission respectively
	protected Reader reader;
	protected Sender sender;

	// Connection handler which handles the connection to the device
	public ConnectionHandler handler = null;

	public Communicator(boolean client) {
		// This runs inside the superclass constructor, so subclass field initialisers have not run
		// yet when createComThreads() is called.
		createComThreads();
		if(client)
			handler = new ClientConnectionHandler(this);
	}

	/**
	 * Override this method to create  Reader & Sender thread instances
	 */
	public void createComThreads() {
	}

	/**
	 * Start communicating by starting the Reader thread and sender thread.
	 * This should not be called until after the connection has been made.
	 */
	public void startCommunicating() {
		// Both threads stop on their own once isChannelConnected() turns false.
		new Thread(reader).start();
		new Thread(sender).start();
	}

	public boolean isChannelConnected() {
		boolean result = false;		
		if(handler != null)
			result = handler.isConnected();
		return result;
	}

	/**
	 * Reader and sender both call this on exit. Only the later one, finding both streams null,
	 * completes the close. Synchronized so the two exits cannot interleave.
	 */
	public synchronized void closeCommunicator()  {

		if(handler == null || (!handler.isDisconnected())) {
			// Tell the handler to stop and close the communication channel 
			if(handler != null)
				handler.disconnect();

			// Complete the close once both streams have terminated
			if(reader.datain == null && sender.dataout == null) {
				handler.closeConnectionComplete();
			}
		}
	}

}
