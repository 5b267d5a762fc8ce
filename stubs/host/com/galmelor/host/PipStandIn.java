/*
 * Stand-in for the PIP sensor and the host's Bluetooth part, under Robolectric. A PIP is in range
 * from its construction until clear(). Socket, a BluetoothSocket shadow, connects to the address
 * of a PIP that is on and answers the PIP wire protocol (see PipCommunicator) on the socket's
 * streams as the PIP would; a connect to a PIP that is off, or to no PIP, fails with an
 * IOException as an RFCOMM connect does. Adapter, a BluetoothAdapter shadow, finds the PIPs in
 * range that are on: ACTION_FOUND for each, then ACTION_DISCOVERY_FINISHED. Register both in
 * @Config(shadows).
 */
package com.galmelor.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;

public class PipStandIn {

    private static final List<PipStandIn> inRange = new CopyOnWriteArrayList<>();

    public final String address;
    public volatile String name;
    public volatile String version = "1.0 (stand-in)";
    public volatile String pin = "";
    public volatile boolean on = true;
    public volatile boolean lightOn = false;
    public volatile int batteryPercent = 80;
    /** Raw battery level, in the unit PipSaturationChecker takes. */
    public volatile int batteryRaw = 3700;
    public volatile int linkQuality = 200;
    /** The DAC level it was last told. */
    public volatile int dacLevel = 0;

    private volatile int batteryEvent = 0;
    private volatile boolean active = false;
    private volatile boolean statusDue = false;
    private volatile Socket link = null;
    private final BlockingQueue<Integer> readings = new LinkedBlockingQueue<>();

    public PipStandIn(String address, String name) {
        this.address = address;
        this.name = name;
        inRange.add(this);
    }

    /** Takes every PIP out of range; their links drop. */
    public static void clear() {
        for (PipStandIn pip : inRange) {
            pip.dropLink();
        }
        inRange.clear();
    }

    /** A battery event code (16 to 20, 0 none); the PIP sends its status by itself. */
    public void setBatteryEvent(int code) {
        batteryEvent = code;
        statusDue = true;
    }

    /** Whether the sensor is held; the PIP sends its status by itself. */
    public void setActive(boolean held) {
        active = held;
        statusDue = true;
    }

    /** Raw skin readings that the PIP sends, one a sample, while it streams. */
    public void giveReadings(int... raws) {
        for (int raw : raws) {
            readings.add(raw);
        }
    }

    private void dropLink() {
        Socket socket = link;
        if (socket != null) {
            socket.dropped = true;
        }
    }

    /** Answers the app on one link until the app closes it or the PIP drops it. */
    private void serve(Socket socket) {
        InputStream in = socket.getOutputStreamSink();
        OutputStream out = socket.getInputStreamFeeder();
        boolean streaming = false;
        try {
            while (!socket.closed && !socket.dropped) {
                if (in.available() >= 2) {
                    int type = in.read();
                    byte[] payload = in.readNBytes(in.read());
                    switch (type) {
                        case 'N':
                            send(out, 'N', name.getBytes(StandardCharsets.US_ASCII));
                            break;
                        case 'n':
                            String newName = new String(payload, StandardCharsets.US_ASCII);
                            boolean fits = newName.length() <= 15;
                            if (fits) {
                                name = newName;
                            }
                            send(out, 'n', fits ? 0 : 1);
                            break;
                        case 'P':
                            pin = new String(payload, StandardCharsets.US_ASCII);
                            send(out, 'P', 0);
                            break;
                        case 'V':
                            send(out, 'V', version.getBytes(StandardCharsets.US_ASCII));
                            break;
                        case 'L':
                            send(out, 'L', linkQuality);
                            break;
                        case 'F':
                            lightOn = payload[0] == 1;
                            send(out, 'F', 0);
                            break;
                        case 'S':
                            statusDue = true;
                            break;
                        case 'G':
                            streaming = true;
                            break;
                        case 'H':
                            streaming = false;
                            break;
                        case 'D':
                            dacLevel = payload[0] & 0xFF;
                            break;
                        case 'O':
                            on = false;
                            socket.dropped = true;
                            break;
                        case 'R':
                            socket.dropped = true;
                            break;
                    }
                }
                if (statusDue && !socket.dropped) {
                    statusDue = false;
                    send(out, 'S', batteryPercent, batteryRaw >> 8, batteryRaw, batteryEvent, active ? 1 : 0);
                }
                Integer raw = streaming ? readings.poll() : null;
                if (raw != null) {
                    send(out, 'D', raw >> 8, raw, dacLevel);
                }
                Thread.sleep(5);
            }
        } catch (IOException | InterruptedException e) {
            // the app's end of the link is gone
        } finally {
            if (link == socket) {
                link = null;
            }
        }
    }

    private static void send(OutputStream out, char type, int... payload) throws IOException {
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        send(out, type, bytes);
    }

    private static void send(OutputStream out, char type, byte[] payload) throws IOException {
        out.write(type);
        out.write(payload.length);
        out.write(payload);
        out.flush();
    }

    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {

        @RealObject
        private BluetoothSocket socket;
        private volatile boolean closed = false;
        private volatile boolean dropped = false;

        @Implementation
        @Override
        protected void connect() throws IOException {
            String address = socket.getRemoteDevice().getAddress();
            PipStandIn pip = inRange.stream().filter(p -> p.address.equals(address)).findFirst().orElse(null);
            if (pip == null || !pip.on) {
                throw new IOException("read failed, socket might closed or timeout, read ret: -1");
            }
            super.connect();
            pip.link = this;
            new Thread(() -> pip.serve(this), "PIP " + pip.address).start();
        }

        /** Once the PIP drops the link, the app's stream throws, as an RFCOMM socket's does. */
        @Implementation
        @Override
        protected InputStream getInputStream() {
            return new FilterInputStream(super.getInputStream()) {
                @Override
                public int available() throws IOException {
                    if (dropped) {
                        throw new IOException("bt socket closed, read return: -1");
                    }
                    return super.available();
                }
            };
        }

        @Implementation
        @Override
        protected void close() throws IOException {
            closed = true;
            super.close();
        }
    }

    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {

        /** The host's Bluetooth is on. */
        public Adapter() {
            setState(BluetoothAdapter.STATE_ON);
        }

        @Implementation
        @Override
        protected boolean startDiscovery() {
            super.startDiscovery();
            new Handler(Looper.getMainLooper()).postDelayed(this::finishDiscovery, 500);
            return true;
        }

        private void finishDiscovery() {
            if (!isDiscovering()) {
                return;
            }
            Context context = RuntimeEnvironment.getApplication();
            for (PipStandIn pip : inRange) {
                if (pip.on) {
                    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(pip.address);
                    shadowOf(device).setName(pip.name);
                    context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
                }
            }
            super.cancelDiscovery();
            context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
    }
}
