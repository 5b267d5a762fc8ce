/*
 * Receives connect and disconnect results; status comes before pipID here.
 */
package com.galmelor.pipsdk.PIP;

public interface PipConnectionListener {
	public void onPipConnected(int status, int pipID);
	public void onPipDisconnected(int status, int pipID);
}
