/*
 * Models one remote device. It owns a PipCommunicator whose connection handler carries the
 * Bluetooth link, and it keeps the device's PipInfo plus the discovery and registration indexes
 * that PipManager sets. Link events from the handler arrive in ConnectionEventHandler, are packed
 * into a Bundle and posted to a main-looper Handler, which calls the PipConnectionListener on the
 * main thread. Once connected, a five-second timer polls device status repeatedly until the link
 * closes. Most request methods send nothing and return false while the channel is down, and the
 * getters read the communicator's latest values.
 */
package com.galmelor.pipsdk.PIP;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galmelor.pipsdk.bluetooth.ClientConnectionHandler;
import com.galmelor.pipsdk.bluetooth.ConnectionHandler;
import com.galmelor.pipsdk.bluetooth.ConnectionListener;

import java.util.ArrayList;

public class Pip {

	/**
	 * Connection status values passed to PipConnectionListener.onPipConnected; PipBridge maps them
	 * onto its own result codes.
	 */
	public static final int PIP_CS_OK 	= 0;
	public static final int PIP_CS_TIMEOUT 	= 1;
	public static final int PIP_CS_PAIRING_FAILED 	= 2;
	public static final int PIP_CS_UNKNOWN 	= 3;
	
	/**
	 * Public battery event values returned by getBatteryEvent, which maps the communicator's raw
	 * codes onto them.
	 */
	public static final int BATT_EVENT_BATTERY_LOW 	= 0;
	public static final int BATT_EVENT_CHARGER_ATTACHED 	= 1;
	public static final int BATT_EVENT_CHARGER_DETACHED 	= 2;
	public static final int BATT_EVENT_BATTERY_OK 	= 3;
	public static final int BATT_EVENT_BATTERY_CRITICAL 	= 4;
	public static final int BATT_EVENT_NONE 	= 5;
	
	/**
	 * Event kinds are carried in the message Bundle as value minus one, so they double as indexes
	 * into values(). For example, EVENT_CONNECTED (1) is stored as 0, and values()[0] gives it
	 * back.
	 */
	static final class ConnectionEvent {
		public static final int EVENT_CONNECTED = 0x1;
		public static final int EVENT_DISCONNECTED = 0x2;
		
		private static final int[] VALUES = {EVENT_CONNECTED, EVENT_DISCONNECTED};
		
		public static int[] values() {
			// Returns a copy so that callers cannot change the table that handleMessage indexes
			// into.
			return VALUES.clone();
		}
		
		protected ConnectionEvent() {			
		}
	}
	
	PipCommunicator communicator = null;
	PipInfo info;
	/**
	 * While this is null, ConnectionEventHandler posts no connect or disconnect messages at all.
	 */
	PipConnectionListener connectionListener = null;
	private ConnectionEventHandler connectionEvents = null;
	private boolean registered = false;
	private int registeredIndex = -1;
	
	private boolean initialized  = false;
	private boolean discovered = false;
	private int discoveredIndex = -1;
	
	/**
	 * Set by connect(boolean). When it is true and a connection listener is set, the next
	 * attempt's result also goes to PipManager.pipResumed, as 0 on success or -1 on failure. In
	 * that case a failure is not reported as a connect result, and the flag is then cleared.
	 */
	private boolean resumeConnection = false;
	
	private final class ConnectionEventHandler implements ConnectionListener {
		private Pip pip = Pip.this;
		
		public final void connectionFailed(ConnectionHandler chandler, int error){
			if (pip.connectionListener != null) {				
				if (!pip.resumeConnection) {
					// Failure classification: a pairing failure is reported as such. Any other
					// error becomes PIP_CS_TIMEOUT for a registered Pip and PIP_CS_PAIRING_FAILED
					// for an unregistered one. Every case posts an EVENT_CONNECTED message, so
					// listeners learn of failures through onPipConnected.
					if (error == PIP_CS_PAIRING_FAILED) {
						Bundle bdl = new Bundle();
						bdl.putInt("connection", ConnectionEvent.EVENT_CONNECTED - 1);
						bdl.putInt("status", error);
						bdl.putInt("pipID", pip.info.pipID);	
						Message msg = handler.obtainMessage();
						msg.setData(bdl);		
						handler.sendMessage(msg);
					 } else if (pip.registered) {
						Bundle bdl = new Bundle();
						bdl.putInt("connection", ConnectionEvent.EVENT_CONNECTED - 1);
						bdl.putInt("status", PIP_CS_TIMEOUT);
						bdl.putInt("pipID", pip.info.pipID);	
						Message msg = handler.obtainMessage();
						msg.setData(bdl);		
						handler.sendMessage(msg); 						
					}
					else {
						Bundle bdl = new Bundle();
						bdl.putInt("connection", ConnectionEvent.EVENT_CONNECTED - 1);
						bdl.putInt("status", PIP_CS_PAIRING_FAILED);
						bdl.putInt("pipID", pip.info.pipID);	
						Message msg = handler.obtainMessage();
						msg.setData(bdl);		
						handler.sendMessage(msg); 						
					}
				} else {
					PipManager.getInstance().pipResumed(pip.info.pipID, -1);							
					pip.resumeConnection = false;
				}
			}			
		}
		public final void connectionClosed(ConnectionHandler chandler){
			// Cancelling the timer ends the onFinish restart loop once the link is closed.
			pip.statusPollTimer.cancel();
			if (pip.connectionListener != null) {
				Bundle bdl = new Bundle();
				bdl.putInt("connection", ConnectionEvent.EVENT_DISCONNECTED - 1);
				bdl.putInt("status", PIP_CS_OK);
				bdl.putInt("pipID", pip.info.pipID);
				Message msg = handler.obtainMessage();
				msg.setData(bdl);		
				handler.sendMessage(msg);
			}			
		}
		public final void connectionMade(ConnectionHandler chandler){
			// connection complete: ask for version; then start the repeating
			// timer that polls the status 			
			pip.requestVersion();
			if (pip.isConnected())
				pip.communicator.pollStatus();
			
			// Started after the immediate poll above, so the next poll follows five seconds later.
			pip.statusPollTimer.start();	
			if (pip.connectionListener != null) {
				Bundle bdl = new Bundle();
				bdl.putInt("connection", ConnectionEvent.EVENT_CONNECTED - 1);
				bdl.putInt("status", PIP_CS_OK);
				bdl.putInt("pipID", pip.info.pipID);
				Message msg = handler.obtainMessage();
				msg.setData(bdl);		
				handler.sendMessage(msg);
				// The resume report comes after the connect message is queued, and it is skipped
				// along with that message when no listener is set.
				if (pip.resumeConnection) {					
					PipManager.getInstance().pipResumed(pip.info.pipID, 0);							
					pip.resumeConnection = false;
				}
			}			
		}		
	}

	/**
	 * Repeating five-second status poll: one 5000 ms interval with an empty onTick, and onFinish
	 * restarts the timer, so it runs until connectionClosed cancels it. The poll itself is skipped
	 * while the channel is down.
	 */
	private CountDownTimer statusPollTimer =  new CountDownTimer(5000, 5000) {
		public final void onTick(long millisUntilFinished) {
		}

		/**
		 * poll the status while connected, then restart
		 */
		public final void onFinish() {
			if (isConnected()) {				
				communicator.pollStatus();
			}
			
			start();  
		}


	};

	/**
	 * Bound to the main looper, so listener callbacks run on the main thread whichever thread the
	 * connection handler reports from.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		public final void handleMessage(Message inputMessage) {
			Bundle bdl = inputMessage.getData();
			int eventType = ConnectionEvent.values()[bdl.getInt("connection")];
			int status = bdl.getInt("status");
			int pipID = bdl.getInt("pipID");
			
			if (eventType == ConnectionEvent.EVENT_CONNECTED)
				connectionListener.onPipConnected(status, pipID);
			else if (eventType == ConnectionEvent.EVENT_DISCONNECTED)
				connectionListener.onPipDisconnected(status, pipID);			
		}
	};
	
	/**
	 * Each Pip gets its own communicator keyed by pipID, with this Pip's ConnectionEventHandler as
	 * its link listener, so communicator is set from construction on.
	 */
	protected Pip(PipInfo info) {
		communicator = new PipCommunicator(info.pipID);
		
		connectionEvents = new ConnectionEventHandler();
		// bind listeners here
		communicator.handler.setConnectionListener(connectionEvents);	
		
		initialize(info);		
	}
	
	public void initialize(PipInfo info) {
		// The first call copies info into a new PipInfo, so the caller's object is never shared.
		// Later calls overwrite the existing object's fields, so references to this.info taken
		// earlier see the update.
		if (this.info == null)
			this.info = new PipInfo(info);
		else {
			this.info.btAddress = info.btAddress;
			this.info.name = info.name;
			this.info.pipID = info.pipID;			
		}
		initialized  = true;
	}
	
	public boolean isRegistered() {
		return registered;
	}
	
	public boolean isDiscovered() {
		return discovered;
	}	

	protected final void clearRegistered(boolean permanently) {
		registered  = false;
	}
	
	protected final void clearDiscovered(boolean permanently) {
		discovered = false;
	}	

	/**
	 * A negative index is stored but does not clear registered; only clearRegistered does that.
	 */
	protected final void setRegisteredIndex(int index) {
		registeredIndex = index;
		if (index >= 0)
			registered = true;
	}
	
	protected final void setDiscoveredIndex(int index) {
		discoveredIndex = index;
		discovered  = true;
	}	
	
	public int getRegisteredIndex() {
		return registeredIndex;
	}	

	public int getDiscoveredIndex() {
		return discoveredIndex;
	}
	

	public boolean isInitialized() {
		return initialized;
	}

	public int getPipID() {
		return info.pipID;
	}	
	
	public String getBTAddress() {	
		return !initialized ? null : info.btAddress;
	}
	
	/**
	 * Request PIP's name
	 * 
	 */
	public boolean requestGetName() {
		// Returns false without sending when the channel is down. A true result only means the
		// request was handed to the communicator.
		if (!isConnected())
    		return false;
    	communicator.requestGetName();
    	return true;	
	}
	
	// return the PIP's name
	public String getName() {		
		return info.name;			
	}
	
	public static String getAllowedNameChars() {
		return " -_.@!;:'+$%^&*<>.?,()[]=0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";		
	}	
	
	/**
	 * Request name change for the PIP
	 * 
	 */
	public boolean requestSetName(String name) {
		// Validation runs in this order: trim, reject an empty name or a down channel, reject any
		// character outside getAllowedNameChars, then cut to 15 characters. Because truncation
		// follows the trim, "My Living Room Sensor" (21 chars) becomes "My Living Room " with a
		// trailing space. A null name throws NullPointerException at trim.
		name = name.trim();
		if (name.length() == 0 || !isConnected())				 
    		return false;
		
		// check for illegal chars and length here
		String allowedChars = getAllowedNameChars();  	
		// validate string
		for (int i = 0; i < name.length(); i++) {
			if (!allowedChars.contains(name.charAt(i) + ""))
				return false;			
		}
		
		if (name.length() > 15)
			name = name.substring(0, 15);
    	return communicator.requestSetName(name, this);    	   
	}
	
	/**
	 * Request PIN change for the PIP
	 * 
	 */
	public boolean requestSetPin(String newPin) {
		// Unlike the other requests, the PIN is passed on unchecked, and the communicator's own
		// result is returned.
		if (!isConnected())
			return false;
		
    	return communicator.requestSetPin(newPin);
	}	
	
	/**
	 * Request that the PIP power down. 
	 * 
	 */
	public boolean requestPowerOff() {
    	if (!isConnected())
    		return false;
    	communicator.requestPowerOff();
    	return true;
	}	

	/**
	 * Request that the PIP reset. 
	 * 
	 */
	public boolean requestReset() {
    	if (!(isConnected()))
    		return false;
    	
    	communicator.requestReset();
    	return true;
	}	
	
	/**
	 *  Get battery level
	 *  
	 *  @return int Battery level as percentage
	 */
	public int getBatteryLevel() {
		
		return communicator != null ? communicator.getBatteryLevel() : 0;
	}	
	
	/**
	 *  Get battery event (some special battery-related event that might occur)
	 *  
	 *  @return int Battery Event
	 */
	public int getBatteryEvent() {
		
		int batteryEvent = BATT_EVENT_NONE;
		if (communicator != null)
		{
			// map the communicator's raw battery event codes to the public values
			switch (communicator.getBatteryEvent())
			{
				case 16:
					batteryEvent = BATT_EVENT_BATTERY_LOW;
					break;
					
				case 17:
					batteryEvent = BATT_EVENT_CHARGER_ATTACHED;
					break;
					
				case 18:
					batteryEvent = BATT_EVENT_CHARGER_DETACHED;
					break;
					
				case 19:
					batteryEvent = BATT_EVENT_BATTERY_OK;
					break;
					
				case 20:
					batteryEvent = BATT_EVENT_BATTERY_CRITICAL;
					break;
					
				default:
					break;
			}
		}		
		return batteryEvent;
	}
	
	/**
	 * Request the PIP's version
	 *
	 */
	public boolean requestVersion() {
		if (!isConnected())	return false;
    	communicator.requestVersion();
    	return true;
	}	
	
	/**
	 * Get the PIP's version
	 * 
	 */
	public String getVersion() {
		return communicator != null ? communicator.getVersion() : null;
	}	

	/**
	 * Request link status
	 * 
	 */  
	public boolean requestLinkStatus() {
		if (!isConnected())
        	return false;
        
        communicator.requestLinkStatus();
        return true;
	}
	
	   public int getLinkStatus() {
		   return communicator != null ? communicator.getLinkStatus() : 0;		
	} 	
	
	// flash LED on pip
	public boolean requestPing(boolean ping) {
		if (!isConnected())
			return false;
		
    	communicator.requestPing(ping);		
		return true;
	}
	
	public void setPipConnectionListener(PipConnectionListener newListener) {
		this.connectionListener = newListener;		
	}
	
	public void setPipControlListener(PipControlListener newListener) {
		if (communicator != null) communicator.setControlListener(newListener);				
	}
	
	public void setPipAnalyzerListener(PipAnalyzerListener newListener) {
		if (communicator != null) communicator.setAnalyzerListener(newListener);
	}	
	
	public int getNumAnalyzerOutputs() {
		return PipStandardAnalyzer.NUM_OUTPUTS.ordinal();		
	}
	
	public ArrayList<PipAnalyzerOutput> getAnalyzerOutput() {
		// Returns the analyzer's own list object, so callers see later updates to it in place.
		return communicator.analyzer.outputs;		
	}
	
	public void startStreaming() {
		if (communicator != null) communicator.startStreaming();
	}
	
	public void stopStreaming() {
		if (communicator != null) communicator.stopStreaming();
	}
	
	public boolean isStreaming()
	{
		return communicator != null ? communicator.isStreaming() : false;
	}
	
	public boolean isActive()
	{
		return communicator != null ? communicator.isActive() : false;
	}
	

	/**
	 * Connect to client
	 * 
	 */
	public boolean connect(boolean resumeConnection) {
		this.resumeConnection = resumeConnection;
		return connect();
	}	
	
	/**
	 * Connect to client
	 * 
	 */
	public boolean connect() {
		// An uninitialized Pip cannot connect; the constructor always runs initialize, so this
		// check passes after construction.
		if (!isInitialized())	return false;			
		
    	// The address is set on each attempt, so a btAddress changed through initialize is used.
    	// Any exception from connect is turned into false.
    	ClientConnectionHandler clienthandler = (ClientConnectionHandler )communicator.handler;
    	clienthandler.setClientAddress(info.btAddress);    	
    	try {
			return clienthandler.connect();
		} catch (Exception e) {
			// connection attempt failed
		}
    	return false;
	}
	
	public void disconnect() {
		// close the communicator; reset the state
		if (communicator != null) {
			// Only closes the communicator. The poll timer is cancelled only in connectionClosed.
			communicator.closeCommunicator();
		}
	}
	
	public boolean isConnected() {
		return communicator != null ? communicator.isChannelConnected() : false;
	}
	
}
