package com.galmelor.pipbridge;

import static com.galmelor.host.EngineStandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.galmelor.host.EngineStandIn;
import com.galmelor.host.PipStandIn;
import com.galmelor.pipsdk.PIP.Pip;
import com.galmelor.pipsdk.PIP.PipAnalyzerListener;
import com.galmelor.pipsdk.PIP.PipControlListener;
import com.galmelor.pipsdk.PIP.PipManager;
import com.galmelor.pipsdk.PIP.PipStandardAnalyzer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.galmelor.pipbridge",
        shadows = {EngineStandIn.class, PipStandIn.Socket.class, PipStandIn.Adapter.class})
public class PipBridgeTest {

    private static final int SUCCESS = PipBridge.PIP_RESULT_SUCCESS;
    private static final int ERROR = PipBridge.PIP_RESULT_ERROR;
    // These two are indexes into the array returned by getAnalyzerOutput, taken from the enum
    // ordinals.
    private static final int TREND = PipStandardAnalyzer.PREVIOUS_TREND_EVENT.ordinal();
    private static final int ACCUMULATED = PipStandardAnalyzer.ACCUMULATED_TREND.ordinal();

    // JUnit builds a new test instance per test, so two fresh PIPs are in range each time until
    // takePipsOutOfRange clears them.
    private final PipStandIn one = new PipStandIn("00:21:B5:00:00:01", "PIP One");
    private final PipStandIn two = new PipStandIn("00:21:B5:00:00:02", "PIP Two");
    private final PipBridge bridge = new PipBridge();

    @Before
    public void initialize() throws Exception {
        // Clearing comes before the manager is initialized, so the ready callback that
        // initializing raises is still there for initializeReportsReadyWithBluetoothOn to read.
        EngineStandIn.clear();
        newPipManager();
    }

    @After
    public void takePipsOutOfRange() {
        PipStandIn.clear();
        EngineStandIn.frames(500);
    }

    @Test
    public void initializeReportsReadyWithBluetoothOn() {
        assertEquals(SUCCESS, status("pipDiscoveryReadyCallback"));
        assertTrue(bridge.isBluetoothActive());
    }

    @Test
    public void discoversPipsOnlyAndCancels() {
        // A device that is not a PIP is in range but is not counted: discovery still finds only
        // the two PIPs.
        new PipStandIn("11:22:33:44:55:66", "Headset");
        bridge.discoverPips();
        assertTrue(bridge.isDiscovering());
        // Cancelling ends discovery at once, with no frames run in between.
        bridge.cancelDiscovery();
        assertFalse(bridge.isDiscovering());

        bridge.discoverPips();
        assertEquals(SUCCESS, status("pipDiscoveredCallback"));
        assertEquals(SUCCESS, status("pipDiscoveryCompleteCallback"));
        assertFalse(bridge.isDiscovering());
        assertEquals(2, bridge.getNumDiscoveredPips());
        assertEquals("PIP Two", bridge.getNameFromDiscoveredPip(1));
        assertEquals(PipManager.getInstance().getPip(bridge.getPipIDFromDiscoveredPip(1)).getBTAddress(), two.address);
        // Index 2 is past the two discovered PIPs, so the name is null and the ID is
        // INVALID_PIP_ID.
        assertNull(bridge.getNameFromDiscoveredPip(2));
        assertEquals(PipBridge.INVALID_PIP_ID, bridge.getPipIDFromDiscoveredPip(2));
    }

    @Test
    public void registrationsPersistAndCloseUpOnUnregister() throws Exception {
        discover();
        int first = bridge.getPipIDFromDiscoveredPip(0);
        int second = bridge.getPipIDFromDiscoveredPip(1);
        bridge.registerPip(first);
        bridge.registerPip(second);
        // Registering the same ID a second time leaves the count at 2.
        bridge.registerPip(first);
        assertEquals(2, bridge.getNumRegisteredPips());

        newPipManager();
        // The registrations outlive the old manager: the new one loads the same two.
        assertEquals(2, bridge.getNumRegisteredPips());
        // the engine initializes again when its activity is recreated
        bridge.initializePipManager(Robolectric.buildActivity(Activity.class).setup().get());
        // Initializing again with another activity adds no duplicates.
        assertEquals(2, bridge.getNumRegisteredPips());
        assertEquals("PIP Two", bridge.getNameFromRegisteredPip(1));
        bridge.unregisterPip(first);
        assertEquals(1, bridge.getNumRegisteredPips());
        // After the first is removed, the second moves up to index 0 and index 1 becomes invalid.
        assertEquals(second, bridge.getPipIDFromRegisteredPip(0));
        assertEquals(PipBridge.INVALID_PIP_ID, bridge.getPipIDFromRegisteredPip(1));
    }

    @Test
    public void resetManagerReloadsRegistrationsAndUnregisterAllDropsThem() {
        discover();
        bridge.registerPip(bridge.getPipIDFromDiscoveredPip(0));
        bridge.registerPip(bridge.getPipIDFromDiscoveredPip(1));
        PipManager manager = PipManager.getInstance();
        // resetManager keeps the registered PIPs in their order but empties the discovered list.
        manager.resetManager();
        assertEquals(2, bridge.getNumRegisteredPips());
        assertEquals(0, bridge.getNumDiscoveredPips());
        assertEquals("PIP One", bridge.getNameFromRegisteredPip(0));

        manager.unregisterAllPips();
        assertEquals(0, bridge.getNumRegisteredPips());
        manager.resetManager();
        // unregisterAllPips also clears what a reset loads, so nothing comes back.
        assertEquals(0, bridge.getNumRegisteredPips());
        assertNull(bridge.getNameFromRegisteredPip(0));
    }

    @Test
    public void connectsAndDisconnects() {
        int pip = connect(0);
        assertTrue(bridge.isConnected(pip));
        bridge.disconnectFromPip(pip);
        assertEquals(SUCCESS, status("pipDisconnectedCallback"));
        assertFalse(bridge.isConnected(pip));
    }

    @Test
    public void failedConnectTimesOutWhenRegisteredElsePairingFails() {
        discover();
        // Both PIPs are switched off after discovery, so every connect fails; the result depends
        // only on whether the PIP is registered.
        one.on = false;
        two.on = false;
        int registered = bridge.getPipIDFromDiscoveredPip(0);
        bridge.registerPip(registered);
        bridge.connectToPip(registered);
        assertEquals(PipBridge.PIP_RESULT_CONNECT_TIMEOUT, status("pipConnectedCallback"));
        bridge.connectToPip(bridge.getPipIDFromDiscoveredPip(1));
        assertEquals(PipBridge.PIP_RESULT_PAIRING_FAILED, status("pipConnectedCallback"));
    }

    @Test
    @Config(shadows = SilentFailure.class)
    public void failedConnectWithNoMessageTimesOut() {
        discover();
        int registered = bridge.getPipIDFromDiscoveredPip(0);
        bridge.registerPip(registered);
        bridge.connectToPip(registered);
        assertEquals(PipBridge.PIP_RESULT_CONNECT_TIMEOUT, status("pipConnectedCallback"));
    }

    @Test
    public void requestsAndSetsTheName() {
        int pip = connect(0);
        // The name is changed on the PIP itself, so only requestName can bring it to the bridge.
        one.name = "Renamed";
        assertTrue(bridge.requestName(pip));
        assertEquals(SUCCESS, status("pipNameAvailableCallback"));
        assertEquals("Renamed", bridge.getName(pip));

        // The surrounding spaces are trimmed before sending, so both the bridge and the PIP end up
        // with "Calm Stone".
        assertTrue(bridge.setName(pip, "  Calm Stone "));
        assertEquals(SUCCESS, status("pipSetNameCompleteCallback"));
        assertEquals("Calm Stone", bridge.getName(pip));
        assertEquals("Calm Stone", one.name);
    }

    @Test
    public void setNameRefusesBadNamesAndCutsLongOnes() {
        int pip = connect(0);
        // Refused names return false at once and send nothing, so no callback is awaited for them.
        assertFalse(bridge.setName(pip, "Calm#Stone"));
        assertFalse(bridge.setName(pip, "   "));
        assertTrue(bridge.setName(pip, "A stone by the sea"));
        assertEquals(SUCCESS, status("pipSetNameCompleteCallback"));
        // "A stone by the sea" has 18 characters and is cut to its first 15, keeping the trailing
        // space.
        assertEquals("A stone by the ", bridge.getName(pip));

        // more than the sender's queue holds between two sends: each waits its turn
        for (int i = 0; i <= 130; i++) {
            assertTrue(bridge.setName(pip, "Name " + i));
        }
        for (int i = 0; i < 500 && !"Name 130".equals(one.name); i++) {
            EngineStandIn.frame();
        }
        assertEquals("Name 130", one.name);
    }

    @Test
    public void reportsTheVersion() {
        // The version is set before connecting.
        one.version = "2.5";
        int pip = connect(0);
        assertTrue(bridge.requestVersion(pip));
        assertEquals(SUCCESS, status("pipVersionAvailableCallback"));
        assertEquals("2.5", bridge.getVersion(pip));
    }

    @Test
    public void pingFlashesTheLight() {
        int pip = connect(0);
        assertTrue(bridge.ping(pip));
        assertEquals(SUCCESS, status("pipPingResponseCallback"));
        assertTrue(one.lightOn);
    }

    @Test
    public void batteryIsPolledOnConnectAndEveryFiveSeconds() {
        // The percentage is set before connecting because the first battery poll comes with the
        // connection.
        one.batteryPercent = 64;
        int pip = connect(0);
        assertEquals(SUCCESS, status("pipBatteryLevelAvailableCallback"));
        assertEquals(64, bridge.getBatteryLevel(pip));

        one.batteryPercent = 63;
        // Five seconds of idle time bring the next poll, which reports the new 63 percent.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertEquals(SUCCESS, status("pipBatteryLevelAvailableCallback"));
        assertEquals(63, bridge.getBatteryLevel(pip));

        one.setBatteryEvent(17);
        assertEquals(SUCCESS, status("pipBatteryEventAvailableCallback"));
        assertEquals(Pip.BATT_EVENT_CHARGER_ATTACHED, bridge.getBatteryEvent(pip));
    }

    @Test
    public void batteryEventCodesMapToBattEvents() {
        int pip = connect(0);
        // Each code differs from the one before it, starting from 0 after connecting, so every
        // change raises a battery event callback; code 17 is covered by the previous test.
        int[] codes = {16, 18, 19, 20, 0};
        int[] events = {Pip.BATT_EVENT_BATTERY_LOW, Pip.BATT_EVENT_CHARGER_DETACHED, Pip.BATT_EVENT_BATTERY_OK,
            Pip.BATT_EVENT_BATTERY_CRITICAL, Pip.BATT_EVENT_NONE};
        for (int i = 0; i < codes.length; i++) {
            one.setBatteryEvent(codes[i]);
            status("pipBatteryEventAvailableCallback");
            assertEquals(events[i], bridge.getBatteryEvent(pip));
        }
    }

    @Test
    public void streamsAnalyzerOutputs() {
        int pip = connect(0);
        // The PIP is made active before streaming starts, and isActive reflects this once the
        // activation callback arrives.
        one.setActive(true);
        assertEquals(SUCCESS, status("pipActivationChangedCallback"));
        assertTrue(bridge.isActive(pip));

        bridge.startStream(pip);
        assertTrue(bridge.isStreaming(pip));
        // The output array has NUM_OUTPUTS entries, and the skin conductance entry holds the
        // latest raw reading, 9020.
        double[] outputs = stream(pip, 9000, 9010, 9020);
        assertEquals(PipStandardAnalyzer.NUM_OUTPUTS.ordinal(), outputs.length);
        assertEquals(9020, outputs[PipStandardAnalyzer.SKIN_CONDUCTANCE.ordinal()], 0);
        bridge.stopStream(pip);
        assertFalse(bridge.isStreaming(pip));
    }

    @Test
    public void risingReadingsStressAndFallingOnesRelax() {
        int pip = connect(0);
        bridge.startStream(pip);
        // Twenty readings rising by 60, from 9000 to 10140, give a stressing trend with a negative
        // accumulated value.
        double[] outputs = stream(pip, ramp(9000, 60, 20));
        assertEquals(PipAnalyzerListener.STRESS_TREND_STRESSING, outputs[TREND], 0);
        double stressed = outputs[ACCUMULATED];
        assertTrue(stressed < 0);

        // Thirty readings falling by 20, from 10200 to 9620, turn the trend to relaxing and raise
        // the accumulated value above the stressed one.
        outputs = stream(pip, ramp(10200, -20, 30));
        assertEquals(PipAnalyzerListener.STRESS_TREND_RELAXING, outputs[TREND], 0);
        assertTrue(outputs[ACCUMULATED] > stressed);
    }

    @Test
    public void relaxingTrendGrowsByFiftyUpToLevelFour() {
        int pip = connect(0);
        bridge.startStream(pip);
        // Twelve readings falling by 20, from 10000 to 9780, leave the accumulated trend at 400.
        assertEquals(400, stream(pip, ramp(10000, -20, 12))[ACCUMULATED], 0);
    }

    @Test
    public void weakReadingsRaiseTheDacLevel() {
        int pip = connect(0);
        bridge.startStream(pip);
        // Ten weak readings of 1000 lead the bridge to send a new DAC level, which the loop waits
        // up to 200 frames to see on the PIP.
        stream(pip, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000);
        for (int i = 0; i < 200 && one.dacLevel == 0; i++) {
            EngineStandIn.frame();
        }
        assertEquals(24, one.dacLevel);
    }

    @Test
    public void saturatedReadingsReportAnError() {
        int pip = connect(0);
        bridge.startStream(pip);
        // Ten readings of 40000: the first nine analyzer callbacks report success, and the tenth
        // reports ERROR for saturation.
        one.giveReadings(40000, 40000, 40000, 40000, 40000, 40000, 40000, 40000, 40000, 40000);
        for (int i = 0; i < 9; i++) {
            assertEquals(SUCCESS, status("pipAnalyzerOutputAvailableCallback"));
        }
        assertEquals(ERROR, status("pipAnalyzerOutputAvailableCallback"));
    }

    @Test
    public void resetAndPowerOffDropTheLink() {
        int pip = connect(0);
        // After a reset the PIP can be connected again at once.
        bridge.reset(pip);
        assertEquals(SUCCESS, status("pipDisconnectedCallback"));
        bridge.connectToPip(pip);
        assertEquals(SUCCESS, status("pipConnectedCallback"));

        bridge.powerOff(pip);
        assertEquals(SUCCESS, status("pipDisconnectedCallback"));
        bridge.connectToPip(pip);
        // After a power off the PIP stays off, and connecting to this unregistered PIP reports a
        // pairing failure.
        assertEquals(PipBridge.PIP_RESULT_PAIRING_FAILED, status("pipConnectedCallback"));
    }

    @Test
    public void suspendAndResumeReconnect() {
        int first = connect(0);
        int second = connect(1);
        bridge.suspend();
        // Each of the two connected PIPs raises its own disconnected callback.
        status("pipDisconnectedCallback");
        status("pipDisconnectedCallback");
        assertFalse(bridge.isConnected(first) || bridge.isConnected(second));

        bridge.resume();
        assertEquals(SUCCESS, status("pipSystemResumedCallback"));
        assertTrue(bridge.isConnected(first) && bridge.isConnected(second));
    }

    @Test
    public void resumeReportsAnErrorAndClosesAllWhenAPipIsGone() {
        new PipStandIn("00:21:B5:00:00:03", "PIP Three");
        int first = connect(0);
        connect(1);
        int third = connect(2);
        bridge.suspend();
        for (int i = 0; i < 3; i++) {
            status("pipDisconnectedCallback");
        }
        // The second PIP is switched off while suspended, so it cannot be reconnected on resume.
        two.on = false;

        bridge.resume();
        assertEquals(ERROR, status("pipSystemResumedCallback"));
        // The failed resume then closes the links that were reopened, raising a disconnected
        // callback.
        assertEquals(SUCCESS, status("pipDisconnectedCallback"));
        assertFalse(bridge.isConnected(first));

        // the aborted resume leaves nothing queued for the next one
        bridge.resume();
        // With nothing left queued, the next resume reports success and the third PIP stays
        // disconnected even after 500 ms of frames.
        assertEquals(SUCCESS, status("pipSystemResumedCallback"));
        EngineStandIn.frames(500);
        assertFalse(bridge.isConnected(third));
    }

    @Test
    public void pipSetsThePinAndReportsTheLinkStatus() {
        Pip pip = PipManager.getInstance().getPip(connect(0));
        List<String> events = new CopyOnWriteArrayList<>();
        // The proxy records each listener call as its method name plus args[1], the status, and
        // returns null whatever add returns.
        pip.setPipControlListener((PipControlListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PipControlListener.class}, (proxy, method, args) -> events.add(method.getName() + " " + args[1]) ? null : null));
        assertTrue(pip.requestSetPin("4321"));
        assertTrue(pip.requestLinkStatus());
        // Up to 500 frames are run until both the PIN and the link status replies have arrived.
        for (int i = 0; i < 500 && !(events.contains("onPipSetPin 0") && events.contains("onPipLinkStatus 0")); i++) {
            EngineStandIn.frame();
        }
        assertTrue(events.toString(), events.contains("onPipSetPin 0") && events.contains("onPipLinkStatus 0"));
        assertEquals("4321", one.pin);
        assertEquals(one.linkQuality, pip.getLinkStatus());
    }

    /** A host whose connect fails with an IOException that carries no message. */
    @Implements(BluetoothSocket.class)
    public static class SilentFailure extends ShadowBluetoothSocket {
        @Implementation
        @Override
        protected void connect() throws IOException {
            throw new IOException();
        }
    }

    /** A new PipManager, as at the app's next start, initialized by the bridge. */
    private void newPipManager() throws Exception {
        // The private static instance is set to null, so the next getInstance builds a new
        // manager.
        Field instance = PipManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        bridge.initializePipManager(Robolectric.buildActivity(Activity.class).setup().get());
    }

    private void discover() {
        bridge.discoverPips();
        status("pipDiscoveryCompleteCallback");
    }

    private int connect(int discoveredIndex) {
        discover();
        int pip = bridge.getPipIDFromDiscoveredPip(discoveredIndex);
        bridge.connectToPip(pip);
        assertEquals(SUCCESS, status("pipConnectedCallback"));
        return pip;
    }

    private double[] stream(int pip, int... readings) {
        // The readings always go to PIP One, so the pip passed in must be the one connected from
        // discovered index 0.
        one.giveReadings(readings);
        for (int i = 0; i < readings.length; i++) {
            // One analyzer callback is awaited per reading, so the output array is read only after
            // the last reading has been analyzed.
            status("pipAnalyzerOutputAvailableCallback");
        }
        return bridge.getAnalyzerOutput(pip);
    }

    /** Readings that move by the same step each sample. */
    private static int[] ramp(int first, int step, int count) {
        // For example, ramp(9000, 60, 3) gives 9000, 9060 and 9120.
        int[] readings = new int[count];
        for (int i = 0; i < count; i++) {
            readings[i] = first + step * i;
        }
        return readings;
    }

    private static int status(String callback) {
        int[] arguments = await(callback);
        // The result code is the callback's last argument.
        return arguments[arguments.length - 1];
    }
}
