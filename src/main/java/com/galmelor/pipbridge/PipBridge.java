/*
 * Bridges native code and the Pip SDK in both directions. Calls from native code go to PipManager,
 * or to the Pip that PipManager.getPip returns for an ID, and mostly return the SDK's answer
 * unchanged. Events travel the other way: this object acts as the manager, connection, control and
 * analyzer listener. Each callback forwards to a static native method, with the SDK status reduced
 * to one of the PIP_RESULT_* codes. initializePipManager must run before any other call, since
 * every other method uses m_pipManager; connectToPip is what makes this object the listener of a
 * particular Pip.
 */
package com.galmelor.pipbridge;

import android.app.Activity;

import com.galmelor.pipsdk.PIP.Pip;
import com.galmelor.pipsdk.PIP.PipAnalyzerListener;
import com.galmelor.pipsdk.PIP.PipAnalyzerOutput;
import com.galmelor.pipsdk.PIP.PipConnectionListener;
import com.galmelor.pipsdk.PIP.PipControlListener;
import com.galmelor.pipsdk.PIP.PipInfo;
import com.galmelor.pipsdk.PIP.PipManager;
import com.galmelor.pipsdk.PIP.PipManagerListener;

import java.util.ArrayList;

class PipBridge implements PipManagerListener, PipAnalyzerListener, PipConnectionListener, PipControlListener {
	
	/**
	 * Result codes handed to native callbacks. Their values differ from Pip.PIP_CS_*, so
	 * onPipConnected translates the status instead of passing it through.
	 */
	static final int PIP_RESULT_SUCCESS = 0;
	static final int PIP_RESULT_ERROR = 1;
	static final int PIP_RESULT_CONNECT_TIMEOUT = 2;
	static final int PIP_RESULT_PAIRING_FAILED = 3;
	/**
	 * Returned by the ID lookups below when the manager yields no PipInfo for the given index.
	 */
	static final int INVALID_PIP_ID = -1;
	
	private PipManager m_pipManager = null;
	/**
	 * Buffer reused by getAnalyzerOutput across calls. It stays null until a call sees at least
	 * one output.
	 */
	double[] m_analyzerOpValues = null;
	
	public PipBridge() {				
	}
	
	/**
	 * The argument must be an android.app.Activity, or the cast throws ClassCastException. This
	 * object is passed as the manager listener, so manager events arrive in the callbacks below.
	 */
	public void initializePipManager(Object activity) {
		m_pipManager = PipManager.getInstance();
		m_pipManager.initialize((Activity)activity, this);
	}
	
	public void discoverPips() {
		m_pipManager.discoverPips();
	}
	
	public void cancelDiscovery() {
		m_pipManager.cancelDiscovery();
	}
	
	public boolean isDiscovering() {
		return m_pipManager.isDiscovering();
	}
	
	public boolean isBluetoothActive() {
		return m_pipManager.isBluetoothAdapterActive();
	}

	public String getAllowedNameChars() {
		return Pip.getAllowedNameChars();
	}
	
	public int getNumDiscoveredPips() {
		return m_pipManager.getNumPipsDiscovered();
	}
	
	/**
	 * The discovered and registered lookups share one pattern: fetch a PipInfo by index, then
	 * return null for a name or INVALID_PIP_ID for an ID when the manager yields none.
	 */
	public String getNameFromDiscoveredPip(int discoveredIndex) {
		PipInfo info = m_pipManager.getDiscoveryAtIndex(discoveredIndex);
		return info != null ? info.name : null;
	}
	
	public int getPipIDFromDiscoveredPip(int discoveredIndex) {
		PipInfo info = m_pipManager.getDiscoveryAtIndex(discoveredIndex);
		return info != null ? info.pipID : INVALID_PIP_ID;		
	}
	
	public int getNumRegisteredPips() {
		return m_pipManager.getNumPipsRegistered();
	}
	
	public String getNameFromRegisteredPip(int registeredIndex) {
		PipInfo info = m_pipManager.getRegisteredPipInfo(registeredIndex);
		return info != null ? info.name : null;		
	}
	
	public int getPipIDFromRegisteredPip(int registeredIndex) {
		PipInfo info = m_pipManager.getRegisteredPipInfo(registeredIndex);
		return info != null ? info.pipID : INVALID_PIP_ID;		
	}
	
	public void registerPip(int pipID) {
		m_pipManager.registerPip(pipID);	
	}
	
	public void unregisterPip(int pipID) {
		m_pipManager.unregisterPip(pipID);		
	}
	
	/**
	 * The three listeners are set before connect() so that events raised while connecting already
	 * reach this bridge. Pip posts connection results only when its connection listener is
	 * non-null.
	 */
	public boolean connectToPip(int pipID) {
		Pip pip = m_pipManager.getPip(pipID);
		pip.setPipAnalyzerListener(this);
		pip.setPipConnectionListener(this);
		pip.setPipControlListener(this);
		
		return pip.connect();		
	}
	
	public void disconnectFromPip(int pipID) {	
		m_pipManager.getPip(pipID).disconnect();
	}
	
	public boolean isConnected(int pipID) {
		return m_pipManager.getPip(pipID).isConnected();
	}
	
	public boolean setName(int pipID, String name) {
		return m_pipManager.getPip(pipID).requestSetName(name);
	}
	
	public boolean requestName(int pipID) {
		return m_pipManager.getPip(pipID).requestGetName();
	}
	
	public boolean requestVersion(int pipID) {
		return m_pipManager.getPip(pipID).requestVersion();
	}
	
	public boolean ping(int pipID) {
		return m_pipManager.getPip(pipID).requestPing(true);
	}
	
	public int getBatteryLevel(int pipID) {
		return m_pipManager.getPip(pipID).getBatteryLevel();		
	}
	
	public int getBatteryEvent(int pipID) {
		return m_pipManager.getPip(pipID).getBatteryEvent();
	}
	
	public String getName(int pipID) {
		return m_pipManager.getPip(pipID).getName();
	}
	
	public String getVersion(int pipID) {
		return m_pipManager.getPip(pipID).getVersion();
	}
	
	public void startStream(int pipID) {
		m_pipManager.getPip(pipID).startStreaming();
	}
	
	public void stopStream(int pipID) {
		m_pipManager.getPip(pipID).stopStreaming();
	}
	
	public boolean isStreaming(int pipID) {
		return m_pipManager.getPip(pipID).isStreaming();
	}
	
	public boolean isActive(int pipID) {
		return m_pipManager.getPip(pipID).isActive();
	}
	
	/**
	 * Copies each output's value into m_analyzerOpValues and returns that same array, so a later
	 * call overwrites what an earlier caller received. With four outputs, the first call allocates
	 * length 4 and every call refills indexes 0 to 3. If the first call sees no outputs, null is
	 * returned.
	 */
	public double[] getAnalyzerOutput(int pipID) {
		ArrayList<PipAnalyzerOutput> op = m_pipManager.getPip(pipID).getAnalyzerOutput();
		int numOps = op.size();
		if ((m_analyzerOpValues == null) && (numOps > 0)) {
			m_analyzerOpValues = new double[numOps];
		}
		
		for (int i = 0; i < numOps; i++)
			m_analyzerOpValues[i] = op.get(i).outputValue;
		
		return m_analyzerOpValues;
	}
	
	public void reset(int pipID) {
		m_pipManager.getPip(pipID).requestReset();
	}
	
	public void powerOff(int pipID) {
		m_pipManager.getPip(pipID).requestPowerOff();
	}
	
	public void suspend() {
		m_pipManager.suspend();
	}
	
	public void resume() {
		m_pipManager.resume();
	}	

	/*
	 *  Callback functions for events generated by the Pip manager
	 */
	
	public void onPipManagerReady() {
		// Manager readiness reaches native code through the discovery-ready callback, always as
		// success.
		pipDiscoveryReadyCallback(PIP_RESULT_SUCCESS);
	}

	/**
	 * The discovered count is not forwarded; native code can read it with getNumDiscoveredPips.
	 */
	public void onPipDiscoveryComplete(int numPipsDiscovered) {
		pipDiscoveryCompleteCallback(PIP_RESULT_SUCCESS);
	}

	public void onPipDiscovered() {
		pipDiscoveredCallback(PIP_RESULT_SUCCESS);		
	}

	/**
	 * Pairing, PIN and link-status events are not relayed to native code.
	 */
	public void onPipPaired(int pipID, int status) {
	}

	/**
	 * Translates the SDK connection status into bridge codes. PIP_CS_OK (0) gives 0,
	 * PIP_CS_TIMEOUT (1) gives 2 and PIP_CS_PAIRING_FAILED (2) gives 3. PIP_CS_UNKNOWN or any
	 * other value gives PIP_RESULT_ERROR (1).
	 */
	public void onPipConnected(int status, int pipID) {
		int result = PIP_RESULT_ERROR;
		switch(status)
		{
			case Pip.PIP_CS_OK:
				result = PIP_RESULT_SUCCESS;
				break;
				
			case Pip.PIP_CS_TIMEOUT:
				result = PIP_RESULT_CONNECT_TIMEOUT;
				break;
				
			case Pip.PIP_CS_PAIRING_FAILED:
				result = PIP_RESULT_PAIRING_FAILED;
				break;
				
			case Pip.PIP_CS_UNKNOWN:
			default:
				result = PIP_RESULT_ERROR;
				break;
		}
		pipConnectedCallback(pipID, result);		
	}

	public void onPipDisconnected(int status, int pipID) {		
		// From here on, each relay collapses status to two outcomes: 0 becomes PIP_RESULT_SUCCESS
		// and any other value becomes PIP_RESULT_ERROR.
		pipDisconnectedCallback(pipID, status == 0 ? PIP_RESULT_SUCCESS : PIP_RESULT_ERROR);
	}

	public void onPipConnectionError(int status, int pipID) {
		// Connection errors reuse the disconnected callback, so native code sees them as
		// disconnections with an error result.
		pipDisconnectedCallback(pipID, status == 0 ? PIP_RESULT_SUCCESS : PIP_RESULT_ERROR);
	}

	public void onPipBatteryEvent(int pipID, int status) {
		pipBatteryEventAvailableCallback(pipID, status == 0 ? PIP_RESULT_SUCCESS : PIP_RESULT_ERROR);
	}

	public void onPipBatteryLevel(int pipID, int status) {
		pipBatteryLevelAvailableCallback(pipID, status == 0 ? PIP_RESULT_SUCCESS : PIP_RESULT_ERROR);
	}

	public void onPipVersion(int pipID, int status) {
		pipVersionAvailableCallback(pipID, status == 0 ? PIP_RESULT_SUCCESS : PIP_RESULT_ERROR);
	}

	public void onPipSetPin(int pipID, int status)  {
	}

	public void onPipSetName(int pipID, int status)  {
		pipSetNameCompleteCallback(pipID, status == 0 ? PIP_RESULT_SUCCESS : PIP_RESULT_ERROR);
	}

	public void onPipLinkStatus(int pipID, int status)  {
	}

	public void onPipPing(int pipID, int status)  {
		pipPingResponseCallback(pipID, status == 0 ? PIP_RESULT_SUCCESS : PIP_RESULT_ERROR);
	}

	public void onPipGetName(int pipID, int status)  {
		pipNameAvailableCallback(pipID, status == 0 ? PIP_RESULT_SUCCESS : PIP_RESULT_ERROR);
	}

	public void onPipActivationChanged(int pipID, int status)  {
		pipActivationChangedCallback(pipID, status == 0 ? PIP_RESULT_SUCCESS : PIP_RESULT_ERROR);
	}

	public void onAnalyzerOutputEvent(int pipID, int status)  {
		// Native code is only told that new analyzer values exist; it fetches them through
		// getAnalyzerOutput.
		pipAnalyzerOutputAvailableCallback(pipID, status == 0 ? PIP_RESULT_SUCCESS : PIP_RESULT_ERROR);
	}

	public void onPipsResumed(int status) {
		pipSystemResumedCallback(status == 0 ? PIP_RESULT_SUCCESS : PIP_RESULT_ERROR);
	}
	
	/*
	 *  Native methods that relay events to the native side
	 */
	
	private static native void pipActivationChangedCallback(int pipID, int status);    
    private static native void pipStreamingChangedCallback(int pipID, int status);    
    /**
     * Each native method must be registered with the JVM before its relay fires, or the call
     * throws UnsatisfiedLinkError.
     */
    private static native void pipNameAvailableCallback(int pipID, int status);
    private static native void pipVersionAvailableCallback(int pipID, int status);
    private static native void pipPingResponseCallback(int pipID, int status);
    private static native void pipBatteryLevelAvailableCallback(int pipID, int status);
    private static native void pipBatteryEventAvailableCallback(int pipID, int status);
    private static native void pipDisconnectedCallback(int pipID, int status);
    private static native void pipConnectedCallback(int pipID, int status);
    private static native void pipSetNameCompleteCallback(int pipID, int status);
    private static native void pipAnalyzerOutputAvailableCallback(int pipID, int status);
    private static native void pipDiscoveredCallback(int status);
    private static native void pipDiscoveryCompleteCallback(int status);  
    private static native void pipDiscoveryReadyCallback(int status);       
    private static native void pipSystemResumedCallback(int status);
    
}
