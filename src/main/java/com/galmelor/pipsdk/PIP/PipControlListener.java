/*
 * Receives the outcome of each control request or status report as a pipID and a status code. Pip
 * hands this listener to its communicator, and PipBridge treats status 0 as success.
 */
package com.galmelor.pipsdk.PIP;

/**
 * Listener for status and control responses from a PIP
 *
 */
public interface PipControlListener {	
	
	public void onPipBatteryEvent(int pipID, int status);
	public void onPipBatteryLevel(int pipID, int status);
	public void onPipVersion(int pipID, int status);
	public void onPipSetPin(int pipID, int status);
	public void onPipSetName(int pipID, int status);
	public void onPipLinkStatus(int pipID, int status);
	public void onPipPing(int pipID, int status);
	public void onPipGetName(int pipID, int status);
	public void onPipActivationChanged(int pipID, int status);
}
