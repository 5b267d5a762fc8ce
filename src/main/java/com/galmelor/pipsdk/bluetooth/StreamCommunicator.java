/*
 * Supplies the stream reader and sender pair for the base communicator, and receives incoming
 * bytes through handleStreamData.
 */
package com.galmelor.pipsdk.bluetooth;

public class StreamCommunicator extends Communicator {
	
	public StreamCommunicator(boolean client) {
		super(client);
	}
	
	/**
	 * Runs from the base constructor, before this subclass's own field initializers have run.
	 */
	public void createComThreads() {
		reader = new StreamReader(this);
		sender = new StreamSender(this);
	}
	
	/** Subclass should implement this */
	protected void handleStreamData(byte[] buffer, int len) { 
		
	}
	
	public void startStreaming() {
		
	}
	
	public void stopStreaming() {
		
	}
}
