/*
 * Stand-in for the engine's native side of PipBridge, under Robolectric: a shadow that answers
 * PipBridge's static native callbacks, recording and printing each one with its arguments, and
 * the engine's frame loop, which idles the main looper. Register it in @Config(shadows) with
 * instrumentedPackages = "com.galmelor.pipbridge".
 */
package com.galmelor.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.galmelor.pipbridge.PipBridge", isInAndroidSdk = false)
public class EngineStandIn {

    private record Callback(String name, int[] arguments) {
    }

    private static final List<Callback> received = new ArrayList<>();

    /** One frame of the game: what was posted to the main looper for the next 16 ms runs. */
    public static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(4);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs frames for the given real time. */
    public static void frames(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            frame();
        }
    }

    /**
     * Runs frames until the named callback comes, and takes the oldest one not taken yet: its
     * arguments, the status last.
     */
    public static int[] await(String callback) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            frame();
            synchronized (received) {
                for (Iterator<Callback> it = received.iterator(); it.hasNext(); ) {
                    Callback next = it.next();
                    if (next.name.equals(callback)) {
                        it.remove();
                        return next.arguments;
                    }
                }
            }
        }
        throw new AssertionError("no " + callback + " within 10 s");
    }

    /** Forgets the callbacks not taken yet. */
    public static void clear() {
        synchronized (received) {
            received.clear();
        }
    }

    private static void record(String callback, int... arguments) {
        System.out.println("engine: " + callback + Arrays.toString(arguments));
        synchronized (received) {
            received.add(new Callback(callback, arguments));
        }
    }

    @Implementation
    protected static void pipActivationChangedCallback(int pipID, int status) {
        record("pipActivationChangedCallback", pipID, status);
    }

    @Implementation
    protected static void pipStreamingChangedCallback(int pipID, int status) {
        record("pipStreamingChangedCallback", pipID, status);
    }

    @Implementation
    protected static void pipNameAvailableCallback(int pipID, int status) {
        record("pipNameAvailableCallback", pipID, status);
    }

    @Implementation
    protected static void pipVersionAvailableCallback(int pipID, int status) {
        record("pipVersionAvailableCallback", pipID, status);
    }

    @Implementation
    protected static void pipPingResponseCallback(int pipID, int status) {
        record("pipPingResponseCallback", pipID, status);
    }

    @Implementation
    protected static void pipBatteryLevelAvailableCallback(int pipID, int status) {
        record("pipBatteryLevelAvailableCallback", pipID, status);
    }

    @Implementation
    protected static void pipBatteryEventAvailableCallback(int pipID, int status) {
        record("pipBatteryEventAvailableCallback", pipID, status);
    }

    @Implementation
    protected static void pipDisconnectedCallback(int pipID, int status) {
        record("pipDisconnectedCallback", pipID, status);
    }

    @Implementation
    protected static void pipConnectedCallback(int pipID, int status) {
        record("pipConnectedCallback", pipID, status);
    }

    @Implementation
    protected static void pipSetNameCompleteCallback(int pipID, int status) {
        record("pipSetNameCompleteCallback", pipID, status);
    }

    @Implementation
    protected static void pipAnalyzerOutputAvailableCallback(int pipID, int status) {
        record("pipAnalyzerOutputAvailableCallback", pipID, status);
    }

    @Implementation
    protected static void pipDiscoveredCallback(int status) {
        record("pipDiscoveredCallback", status);
    }

    @Implementation
    protected static void pipDiscoveryCompleteCallback(int status) {
        record("pipDiscoveryCompleteCallback", status);
    }

    @Implementation
    protected static void pipDiscoveryReadyCallback(int status) {
        record("pipDiscoveryReadyCallback", status);
    }

    @Implementation
    protected static void pipSystemResumedCallback(int status) {
        record("pipSystemResumedCallback", status);
    }
}
