package com.galmelor.pipsdk.PIP;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galmelor.pipsdk.bluetooth.StreamCommunicator;
import com.galmelor.pipsdk.bluetooth.StreamSender;

import java.nio.charset.StandardCharsets;

/**
 * The app's side of the PIP wire protocol, over a client stream connection.
 *
 * Each frame, both ways: a type byte, a length byte, then that many payload bytes.
 * App to PIP: N get name; n set name (name); P set PIN (PIN); V version; L link status;
 * F flash light (1 on, 0 off); S status poll; G start streaming; H stop streaming;
 * D set DAC level (1 byte); R reset; O power off.
 * PIP to app: N name; n, P, F result (1 byte, 0 done, else refused); V version text;
 * L link quality (1 byte); S status: battery percent (1), raw battery (2, big-endian), battery
 * event code (1: 16 to 20, 0 none), active (1 while the sensor is held), sent on each poll and by
 * itself when active or the battery event changes; D sample: raw skin reading (2, big-endian),
 * DAC level in use (1).
 * R and O: the PIP drops the link; after O it is off.
 */
class PipCommunicator extends StreamCommunicator {

	TrendAnalyzer analyzer = new TrendAnalyzer();

	private final int pipID;
	private PipControlListener controlListener = null;
	private PipAnalyzerListener analyzerListener = null;
	private PipSensitivityChecker sensitivityChecker = new PipSensitivityChecker(10);
	private PipSaturationChecker saturationChecker = new PipSaturationChecker(10);

	private String version = null;
	private int batteryLevel = 0;
	private int batteryRaw = 0;
	private int batteryEvent = 0;
	private int linkStatus = 0;
	private boolean active = false;
	private boolean streaming = false;
	private int dacLevel = -1;

	private String pendingName = null;
	private Pip namingPip = null;

	// A frame that arrives in parts is kept here until the rest comes.
	private byte[] frame = new byte[2 + 255];
	private int frameLength = 0;

	/**
	 * Bound to the main looper, so the listeners are called on the UI thread, as Pip's connection
	 * events are. A message's what is the event (the frame type, or E battery event, A activation)
	 * and arg1 its status.
	 */
	private Handler listenerHandler = new Handler(Looper.getMainLooper()) {
		public final void handleMessage(Message inputMessage) {
			int status = inputMessage.arg1;
			if (inputMessage.what == 'D') {
				if (analyzerListener != null)
					analyzerListener.onAnalyzerOutputEvent(pipID, status);
				return;
			}
			if (controlListener == null)
				return;
			switch (inputMessage.what) {
				case 'N':
					controlListener.onPipGetName(pipID, status);
					break;
				case 'n':
					controlListener.onPipSetName(pipID, status);
					break;
				case 'P':
					controlListener.onPipSetPin(pipID, status);
					break;
				case 'F':
					controlListener.onPipPing(pipID, status);
					break;
				case 'V':
					controlListener.onPipVersion(pipID, status);
					break;
				case 'L':
					controlListener.onPipLinkStatus(pipID, status);
					break;
				case 'S':
					controlListener.onPipBatteryLevel(pipID, status);
					break;
				case 'E':
					controlListener.onPipBatteryEvent(pipID, status);
					break;
				case 'A':
					controlListener.onPipActivationChanged(pipID, status);
					break;
			}
		}
	};

	PipCommunicator(int pipID) {
		super(true);
		this.pipID = pipID;
		// TrendAnalyzer fills the first three outputs; the fourth completes PipStandardAnalyzer's
		// order.
		analyzer.outputs.add(new PipAnalyzerOutput("SKIN_CONDUCTANCE", -1.0));
	}

	void setControlListener(PipControlListener listener) {
		controlListener = listener;
	}

	void setAnalyzerListener(PipAnalyzerListener listener) {
		analyzerListener = listener;
	}

	void requestGetName() {
		send('N');
	}

	/**
	 * The PIP's name becomes the new one when the PIP reports it done.
	 */
	boolean requestSetName(String name, Pip pip) {
		pendingName = name;
		namingPip = pip;
		send('n', name.getBytes(StandardCharsets.US_ASCII));
		return true;
	}

	boolean requestSetPin(String newPin) {
		send('P', newPin.getBytes(StandardCharsets.US_ASCII));
		return true;
	}

	void requestVersion() {
		send('V');
	}

	void requestLinkStatus() {
		send('L');
	}

	void requestPing(boolean ping) {
		send('F', (byte)(ping ? 1 : 0));
	}

	void pollStatus() {
		send('S');
	}

	void requestReset() {
		send('R');
	}

	void requestPowerOff() {
		send('O');
	}

	public void startStreaming() {
		if (isChannelConnected()) {
			streaming = true;
			send('G');
		}
	}

	public void stopStreaming() {
		if (isChannelConnected()) {
			streaming = false;
			send('H');
		}
	}

	boolean isStreaming() {
		return streaming;
	}

	boolean isActive() {
		return active;
	}

	String getVersion() {
		return version;
	}

	int getBatteryLevel() {
		return batteryLevel;
	}

	// The PIP's own event code, 16 to 20, or 0 for none; Pip.getBatteryEvent maps it.
	int getBatteryEvent() {
		return batteryEvent;
	}

	int getLinkStatus() {
		return linkStatus;
	}

	/**
	 * Streaming ends with the link, and a partial frame from it is dropped.
	 */
	@Override
	public synchronized void closeCommunicator() {
		streaming = false;
		frameLength = 0;
		super.closeCommunicator();
	}

	@Override
	protected void handleStreamData(byte[] buffer, int len) {
		for (int i = 0; i < len; i++) {
			frame[frameLength++] = buffer[i];
			if (frameLength >= 2 && frameLength == 2 + (frame[1] & 0xFF)) {
				handleFrame(frameLength - 2);
				frameLength = 0;
			}
		}
	}

	private void handleFrame(int payloadLength) {
		switch (frame[0]) {
			case 'N':
				setPipName(PipManager.getInstance().getPip(pipID), new String(frame, 2, payloadLength, StandardCharsets.US_ASCII));
				post('N', 0);
				break;
			case 'n':
				if (frame[2] == 0)
					setPipName(namingPip, pendingName);
				post('n', frame[2]);
				break;
			case 'P':
			case 'F':
				post(frame[0], frame[2]);
				break;
			case 'V':
				version = new String(frame, 2, payloadLength, StandardCharsets.US_ASCII);
				post('V', 0);
				break;
			case 'L':
				linkStatus = frame[2] & 0xFF;
				post('L', 0);
				break;
			case 'S':
				handleStatus();
				break;
			case 'D':
				handleSample(unsigned16(2), frame[4] & 0xFF);
				break;
		}
	}

	private void handleStatus() {
		batteryLevel = frame[2] & 0xFF;
		batteryRaw = unsigned16(3);
		post('S', 0);
		int event = frame[5] & 0xFF;
		if (event != batteryEvent) {
			batteryEvent = event;
			post('E', 0);
		}
		boolean nowActive = frame[6] != 0;
		if (nowActive != active) {
			active = nowActive;
			post('A', 0);
		}
	}

	/**
	 * A saturated sample is reported with status 1.
	 */
	private void handleSample(int rawSample, int sampleDacLevel) {
		if (sampleDacLevel != dacLevel) {
			// a sample at a new DAC level starts the checkers afresh at that level
			dacLevel = sampleDacLevel;
			sensitivityChecker.setCurrentDacLevel(dacLevel);
			saturationChecker.reset();
		}
		if (sensitivityChecker.update(rawSample))
			send('D', (byte)sensitivityChecker.getTargetDacLevel());

		saturationChecker.setSaturationLevel(dacLevel, batteryRaw);
		boolean saturated = saturationChecker.update(rawSample);

		analyzer.update(rawSample);
		analyzer.outputs.get(PipStandardAnalyzer.SKIN_CONDUCTANCE.ordinal()).outputValue = rawSample;
		post('D', saturated ? 1 : 0);
	}

	private static void setPipName(Pip pip, String name) {
		if (pip != null)
			pip.info.name = name;
	}

	private int unsigned16(int offset) {
		return ((frame[offset] & 0xFF) << 8) | (frame[offset + 1] & 0xFF);
	}

	private void post(int event, int status) {
		listenerHandler.obtainMessage(event, status, 0).sendToTarget();
	}

	private void send(char type, byte... payload) {
		byte[] data = new byte[2 + payload.length];
		data[0] = (byte)type;
		data[1] = (byte)payload.length;
		System.arraycopy(payload, 0, data, 2, payload.length);
		((StreamSender)sender).sendByteArray(data, data.length);
	}
}
