package com.galmelor.pipsdk.bluetooth;

/**
 * Callbacks run on the connect thread, or on whichever reader or sender thread completes the
 * close. connectionFailed can also receive type 2, meaning denied or refused.
 */
public interface ConnectionListener {

	/**
	 *  Indicates that the connection failed for an unknown reason.
	 */
	public static final int CONNECTION_ATTEMPT_FAIL_GENERAL = 0;

	/**
	 *  Indicates that the connection failed apparently due to timing out.
	 */
	public static final int CONNECTION_ATTEMPT_FAIL_TIMEOUT = 1;
	
	/** This function is invoked when a connection to the device is established. */
	public void connectionMade(ConnectionHandler handler);
	
	/** This function is invoked if the connection fails to establish. */
	public void connectionFailed(ConnectionHandler handler, int type);
	
	/** This function is invoked when an established connection is closed. */
	public void connectionClosed(ConnectionHandler handler);

}
