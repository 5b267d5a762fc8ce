/*
 * Drives PipBridge through a game's full session: initialize, discover, register, connect, read
 * the version and battery, rename, ping, stream readings, suspend and resume, power off and
 * unregister. Robolectric shadows from the host package supply the engine, the Bluetooth adapter
 * and the sockets. Each bridge call whose result arrives later is followed by an await for the
 * engine callback it leads to, and the bridge's getters are read only after that callback.
 */
package com.galmelor.pipbridge;

import static com.galmelor.host.EngineStandIn.await;

import android.app.Activity;

import com.galmelor.host.EngineStandIn;
import com.galmelor.host.PipStandIn;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The engine's part for the PIP bridge: two stand-in PIPs in range, and the calls a game makes
 * through PipBridge, with frames run between them until each callback comes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.galmelor.pipbridge",
        shadows = {EngineStandIn.class, PipStandIn.Socket.class, PipStandIn.Adapter.class})
public class PipBridgeExample {

    @Test
    public void playAsAGameDoes() {
        // Only the first PIP is kept in a variable because later steps drive it; constructing the
        // second is enough for discovery to find it.
        PipStandIn first = new PipStandIn("00:21:B5:00:00:01", "PIP One");
        new PipStandIn("00:21:B5:00:00:02", "PIP Two");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        PipBridge bridge = new PipBridge();
        bridge.initializePipManager(activity);
        await("pipDiscoveryReadyCallback");
        say("Bluetooth active " + bridge.isBluetoothActive() + ", name characters '" + bridge.getAllowedNameChars() + "'");

        bridge.discoverPips();
        say("discovering " + bridge.isDiscovering());
        await("pipDiscoveryCompleteCallback");
        for (int i = 0; i < bridge.getNumDiscoveredPips(); i++) {
            say("discovered " + i + ": " + bridge.getNameFromDiscoveredPip(i) + ", ID " + bridge.getPipIDFromDiscoveredPip(i));
        }

        int pip = bridge.getPipIDFromDiscoveredPip(0);
        bridge.registerPip(pip);
        say("registered " + bridge.getNumRegisteredPips() + ": " + bridge.getNameFromRegisteredPip(0) + ", ID " + bridge.getPipIDFromRegisteredPip(0));

        bridge.connectToPip(pip);
        await("pipConnectedCallback");
        say("connected " + bridge.isConnected(pip));
        // No request comes before these two waits: connecting alone leads to the version report
        // and then the battery report.
        await("pipVersionAvailableCallback");
        say("version " + bridge.getVersion(pip));
        await("pipBatteryLevelAvailableCallback");
        say("battery " + bridge.getBatteryLevel(pip) + "%, event " + bridge.getBatteryEvent(pip));

        bridge.requestName(pip);
        await("pipNameAvailableCallback");
        say("name " + bridge.getName(pip));
        // The surrounding spaces are trimmed, so the name read back is "Calm Stone".
        bridge.setName(pip, "  Calm Stone  ");
        await("pipSetNameCompleteCallback");
        say("name " + bridge.getName(pip));
        bridge.requestVersion(pip);
        await("pipVersionAvailableCallback");
        bridge.ping(pip);
        await("pipPingResponseCallback");

        first.setActive(true);
        await("pipActivationChangedCallback");
        // Fifteen falling readings are handed over before streaming starts, and the loop below
        // awaits one analyzer callback for each of them.
        first.giveReadings(9000, 8990, 8975, 8960, 8940, 8925, 8910, 8890, 8870, 8855, 8840, 8820, 8800, 8785, 8770);
        bridge.startStream(pip);
        say("streaming " + bridge.isStreaming(pip) + ", active " + bridge.isActive(pip));
        for (int i = 0; i < 15; i++) {
            await("pipAnalyzerOutputAvailableCallback");
        }
        say("analyzer output " + Arrays.toString(bridge.getAnalyzerOutput(pip)));
        bridge.stopStream(pip);
        say("streaming " + bridge.isStreaming(pip));

        // Suspend drops the link, and resume connects again before it reports the system as
        // resumed.
        bridge.suspend();
        await("pipDisconnectedCallback");
        bridge.resume();
        await("pipSystemResumedCallback");
        say("connected " + bridge.isConnected(pip));

        // After a power off the PIP stays off, so only the registration is left to remove.
        bridge.powerOff(pip);
        await("pipDisconnectedCallback");
        bridge.unregisterPip(pip);
        say("registered " + bridge.getNumRegisteredPips());
    }

    private static void say(String line) {
        System.out.println("game: " + line);
    }
}
