// A stand-in for the drying machine, a device that can't be had here. The app reaches it through
// Robolectric's Bluetooth shadows (adapter scan callbacks, BluetoothDevice.connectGatt, BluetoothGatt),
// so the app's code and the real rxandroidble run unchanged against it. See the class comment.
package it.infofactory.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import it.infofactory.arblu.ecodry.activities.MainActivity;
import it.infofactory.arblu.ecodry.model.EcodryDeviceInfo;
import it.infofactory.arblu.ecodry.rxBLE.EcodryCommandsId;
import it.infofactory.core.ByteArrayUtils;
import it.infofactory.core.ProtocolConstants;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A stand-in for the drying machine, a device that can't be had here. It is reached through
 * Robolectric's Bluetooth shadows, so the app's own code runs unchanged against it: the scan through
 * BluetoothAdapter.startLeScan, the connection, service discovery, indications and writes through the
 * real rxandroidble.
 *
 * <p>What it does, as the machine would:
 * <ul>
 *   <li>While powered and not connected it advertises every 500 ms (on the main looper) to every
 *       LeScanCallback registered with the adapter, so a scan started at any time finds it.</li>
 *   <li>A connection attempt (BluetoothDevice.connectGatt) is answered on the calling thread: it
 *       offers one service with the commands characteristic (write + indicate) and its client
 *       configuration descriptor. When out of range (unreachable) the attempt fails a second later;
 *       when switched off it is never answered, and the app's own timeouts apply.</li>
 *   <li>Every frame the app writes is answered with a frame built the same way, sent as indications
 *       of at most 20 bytes (only once the app has enabled indications). The answer is sent from the
 *       main looper as soon as it runs (no Robolectric time has to pass).</li>
 *   <li>It keeps its clock, its run (delay and on time), its weekly timer slots and its serial
 *       number. Time is Robolectric's clock (SystemClock.uptimeMillis), so letting time pass on the
 *       main looper makes the machine's minutes pass too.</li>
 * </ul>
 *
 * <p>Frames: 0x02, protocol version, destination, source, command id, [payload size, payload...],
 * checksum high, checksum low, 0x03. ACK and NACK frames are 8 bytes with 0xFF / 0xFE as command id.
 */
public class DryingMachine {

    /** The machine's service; any UUID would do, the app looks up only the characteristic. */
    public static final UUID SERVICE_UUID = UUID.fromString("e7add781-b042-4876-aae1-112855353cc1");
    /** Client characteristic configuration descriptor. */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final int TIMER_SLOTS = EcodryDeviceInfo.MAX_TIMERS;
    public static final long ADVERTISE_PERIOD_MS = 500;
    public static final int RSSI = -60;
    /** The status Android reports for a connection attempt that failed. */
    public static final int GATT_ERROR = 133;

    private static final int MAX_INDICATION = 20;
    private static final byte MACHINE_ADDRESS = (byte) 0xCC;
    private static final byte APP_ADDRESS = (byte) 0xBB;
    private static final int MINUTES_A_DAY = 24 * 60;
    private static final int MINUTES_A_WEEK = 7 * MINUTES_A_DAY;
    private static final long MINUTE_MS = 60_000L;

    /** One weekly timer slot as the machine stores it. */
    public static final class Slot {
        public final int position;
        public final boolean active;
        /** Bit 7: every day; bits 0..6: days 0 (Sunday) .. 6 (Saturday). */
        public final int days;
        public final int fromMinutes;
        public final int toMinutes;

        public Slot(int position, boolean active, int days, int fromMinutes, int toMinutes) {
            this.position = position;
            this.active = active;
            this.days = days & 0xFF;
            this.fromMinutes = fromMinutes;
            this.toMinutes = toMinutes;
        }

        @Override
        public String toString() {
            return "slot " + position + (active ? " active" : " inactive") + " days=0x" + Integer.toHexString(days)
                    + " " + hhmm(fromMinutes) + "-" + hhmm(toMinutes);
        }

        private static String hhmm(int minutes) {
            return String.format("%02d:%02d", minutes / 60, minutes % 60);
        }
    }

    private final long serialNumber;
    private final String address;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable advertiser = new Runnable() {
        @Override
        public void run() {
            advertiseOnce();
            mainHandler.postDelayed(this, ADVERTISE_PERIOD_MS);
        }
    };

    // Everything below is guarded by this.
    private String name;
    private boolean powered;
    private boolean reachable = true;
    private int nackBudget;
    private Link current;
    private int connectionAttempts;
    private final List<byte[]> received = new ArrayList<>();
    private final Slot[] slots = new Slot[TIMER_SLOTS];
    private long clockBaseMinute;          // minute of the week when clockBaseUptime was taken
    private long clockBaseUptime;
    private long suppressedUntilMinute;    // a stop during a timer window keeps it off until then
    private boolean running;
    private long runStartUptime;
    private int runDelayMinutes;
    private int runDurationMinutes;

    /**
     * @param serialNumber up to 8 decimal digits, sent as 4 BCD bytes
     * @param name         the name it advertises
     */
    public DryingMachine(long serialNumber, String name) {
        if (serialNumber < 0 || serialNumber > 99_999_999L) {
            throw new IllegalArgumentException("serial number must have at most 8 digits: " + serialNumber);
        }
        this.serialNumber = serialNumber;
        this.name = name;
        byte[] bcd = serialBcd();
        // The address carries the serial's digits, so two machines never share one.
        this.address = String.format("EC:0D:%02X:%02X:%02X:%02X", bcd[3], bcd[2], bcd[1], bcd[0]);
        this.clockBaseUptime = SystemClock.uptimeMillis();
    }

    // ----------------------------------------------------------------------------------- power

    /** Switches it on: it accepts connections and advertises (until connected) every 500 ms. */
    public void powerOn() {
        BluetoothDevice device = device();
        synchronized (this) {
            powered = true;
            shadowOf(device).setName(name);
        }
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        mainHandler.removeCallbacks(advertiser);
        mainHandler.post(advertiser);
    }

    /** Switches it off: a running program stops, advertising stops and a connection drops. */
    public void powerOff() {
        Link link;
        synchronized (this) {
            powered = false;
            running = false;
            link = current;
            current = null;
        }
        mainHandler.removeCallbacks(advertiser);
        if (link != null && link.isLive()) {
            shadowOf(link.gatt).notifyDisconnection(address);
        }
    }

    /** Advertises under another name from now on. */
    public synchronized void setName(String name) {
        this.name = name;
        shadowOf(device()).setName(name);
    }

    public String getAddress() {
        return address;
    }

    /**
     * Unreachable (out of range): later connection attempts fail a second after they start (the
     * connection in place, if any, stays). Reachable again: the next attempt connects. A machine
     * switched off never answers an attempt.
     */
    public synchronized void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    /** The next {@code count} well-formed frames are answered with a NACK instead. */
    public synchronized void nackNext(int count) {
        nackBudget = count;
    }

    public synchronized boolean isConnected() {
        return current != null && current.isLive();
    }

    /** Calls to connectGatt seen so far, answered or not. */
    public synchronized int getConnectionAttempts() {
        return connectionAttempts;
    }

    // --------------------------------------------------------------------------- what it got

    /** The command id (byte 4) of every frame the app wrote, oldest first; -1 for a frame too short. */
    public synchronized List<Integer> getReceivedCommandIds() {
        List<Integer> ids = new ArrayList<>();
        for (byte[] frame : received) {
            ids.add(frame.length > 4 ? frame[4] & 0xFF : -1);
        }
        return ids;
    }

    public synchronized byte[] getLastFrame() {
        return received.isEmpty() ? null : received.get(received.size() - 1).clone();
    }

    public synchronized void clearReceived() {
        received.clear();
    }

    // ------------------------------------------------------------------------------- its state

    /** Running now: a started program past its delay, or a timer window not stopped. */
    public synchronized boolean isOn() {
        return manualOn() || timerRunning();
    }

    /** An active timer slot covers the machine's clock now. */
    public synchronized boolean isDeviceTimerActive() {
        return timerWindowLeft() > 0;
    }

    public synchronized int getRemainingDelayMinutes() {
        if (!running) {
            return 0;
        }
        return (int) Math.max(0, runDelayMinutes - runElapsedMinutes());
    }

    /** On time left of a started run; a weekly timer's run counts none, as the app reads it. */
    public synchronized int getRemainingOnMinutes() {
        if (running) {
            long elapsed = runElapsedMinutes();
            if (elapsed < runDelayMinutes) {
                return runDurationMinutes;
            }
            long left = runDurationMinutes - (elapsed - runDelayMinutes);
            if (left > 0) {
                return (int) left;
            }
        }
        return 0;
    }

    /** The slot's timer, or null when the slot is empty. */
    public synchronized Slot getTimer(int slot) {
        return slots[slot];
    }

    /** Stores a timer as if the app had set it (days 0 empties the slot). */
    public synchronized void setTimer(int slot, boolean active, int days, int fromMinutes, int toMinutes) {
        slots[slot] = (days & 0xFF) == 0 ? null : new Slot(slot, active, days, fromMinutes, toMinutes);
    }

    // ---------------------------------------------------------------------------- advertising

    private BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    private void advertiseOnce() {
        BluetoothDevice device;
        byte[] record;
        synchronized (this) {
            if (!powered || isConnected()) {
                return;
            }
            device = device();
            record = scanRecord();
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, RSSI, record.clone());
        }
    }

    /** Legacy advertising data: flags, then the complete local name. */
    private byte[] scanRecord() {
        byte[] nameBytes = name == null ? new byte[0] : name.getBytes(StandardCharsets.UTF_8);
        int nameLength = Math.min(nameBytes.length, 26);
        byte[] record = new byte[62];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (nameLength + 1);
        record[4] = 0x09;
        System.arraycopy(nameBytes, 0, record, 5, nameLength);
        return record;
    }

    // ----------------------------------------------------------------------------- connection

    /** Called by ShadowBluetoothDevice.connectGatt, on the thread that connects. */
    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        Link link = new Link(gatt, shadowGatt.getGattCallback());
        // The link stands between the shadow and the app's callback: it forwards what the
        // connection uses and hands the app's writes to the machine.
        shadowGatt.setGattCallback(link);
        shadowGatt.addDiscoverableService(link.service);
        shadowGatt.allowCharacteristicNotification(link.characteristic);
        synchronized (this) {
            connectionAttempts++;
            if (!powered) {
                return;
            }
            if (reachable) {
                current = link;
            }
        }
        if (reachable) {
            shadowGatt.notifyConnection(address);
        } else {
            // Out of range: a moment later the stack gives up on the attempt with GATT_ERROR.
            mainHandler.postDelayed(() -> link.app.onConnectionStateChange(gatt, GATT_ERROR,
                    BluetoothProfile.STATE_DISCONNECTED), 1000);
        }
    }

    private static BluetoothGattCharacteristic newCommandsCharacteristic() {
        return new BluetoothGattCharacteristic(MainActivity.COMMANDS_CHARACTERISTICS_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    /** One connection: the GATT database offered on it and the app's callback behind it. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattService service =
                new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic characteristic = newCommandsCharacteristic();
        /**
         * Carries the indications: same UUID and instance id as the offered characteristic, which is
         * all the app's callback reads besides the value, but its own value, so an indication never
         * races a write that sets the offered one's value on another thread.
         */
        final BluetoothGattCharacteristic indicationCarrier = newCommandsCharacteristic();
        volatile boolean indicationsOn;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }

        boolean isLive() {
            ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
            return shadowGatt.isConnected() && !shadowGatt.isClosed();
        }

        /** Sends a frame as indications of at most 20 bytes. */
        void indicate(byte[] frame) {
            if (!indicationsOn || !isLive()) {
                return;
            }
            for (int offset = 0; offset < frame.length; offset += MAX_INDICATION) {
                // rxandroidble 1.4.3 implements only the two-argument callback and reads the value
                // from the characteristic, so it is set first.
                indicationCarrier.setValue(Arrays.copyOfRange(frame, offset, Math.min(frame.length, offset + MAX_INDICATION)));
                app.onCharacteristicChanged(gatt, indicationCarrier);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            app.onCharacteristicWrite(g, c, status);
            if (status == BluetoothGatt.GATT_SUCCESS && c.getUuid().equals(characteristic.getUuid())) {
                onFrame(this, value);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS && CLIENT_CONFIG_UUID.equals(d.getUuid())) {
                byte[] value = d.getValue();
                indicationsOn = value != null && value.length > 0 && (value[0] & 0x03) != 0;
            }
            app.onDescriptorWrite(g, d, status);
        }
    }

    // -------------------------------------------------------------------------------- protocol

    /**
     * Called on the writing thread. The frame is logged at once; the answer is worked out and sent
     * from the main looper, as a reply that comes a moment later over the air. (Answering inside
     * the write callback would be faster than rxandroidble's app side subscribes to indications.)
     */
    private void onFrame(Link link, byte[] frame) {
        synchronized (this) {
            received.add(frame.clone());
        }
        mainHandler.post(() -> {
            byte[] answer;
            synchronized (this) {
                if (link != current || !powered) {
                    return;
                }
                answer = answer(frame);
            }
            link.indicate(answer);
        });
    }

    /** The machine's reply to one frame. */
    private byte[] answer(byte[] f) {
        byte version = f.length > 1 ? f[1] : 0;
        if (f.length < 8 || f[0] != ProtocolConstants.START_BYTE || f[f.length - 1] != ProtocolConstants.END_BYTE
                || !ByteArrayUtils.validateChecksum(f, f.length)) {
            return nack(version);
        }
        byte[] payload;
        if (f.length == 8) {
            payload = new byte[0];
        } else {
            int size = f[5] & 0xFF;
            if (f.length != 9 + size) {
                return nack(version);
            }
            payload = Arrays.copyOfRange(f, 6, 6 + size);
        }
        if (nackBudget > 0) {
            nackBudget--;
            return nack(version);
        }
        byte id = f[4];
        switch (id) {
            case EcodryCommandsId.SET_CURR_TIME: {
                if (payload.length != 3) {
                    return nack(version);
                }
                int day = payload[0] & 0xFF;
                int minutes = u16(payload, 1);
                if (day > 6 || minutes >= MINUTES_A_DAY) {
                    return nack(version);
                }
                clockBaseMinute = (long) day * MINUTES_A_DAY + minutes;
                clockBaseUptime = SystemClock.uptimeMillis();
                suppressedUntilMinute = 0;
                return ack(version);
            }
            case EcodryCommandsId.GET_SERIAL_CMD:
                return payload.length == 0 ? frame(version, id, serialBcd()) : nack(version);
            case EcodryCommandsId.GET_STATE_CMD:
                return payload.length == 0 ? frame(version, id, stateBytes()) : nack(version);
            case EcodryCommandsId.GET_TIMER: {
                if (payload.length != 1 || (payload[0] & 0xFF) >= TIMER_SLOTS) {
                    return nack(version);
                }
                return frame(version, id, timerBytes(payload[0] & 0xFF));
            }
            case EcodryCommandsId.SET_TIMER: {
                if (payload.length != 6) {
                    return nack(version);
                }
                int slot = payload[0] & 0x7F;
                int from = u16(payload, 2);
                int to = u16(payload, 4);
                if (slot >= TIMER_SLOTS || from >= MINUTES_A_DAY || to >= MINUTES_A_DAY) {
                    return nack(version);
                }
                setTimer(slot, (payload[0] & 0x80) != 0, payload[1], from, to);
                return ack(version);
            }
            case EcodryCommandsId.START_CMD: {
                if (payload.length != 2) {
                    return nack(version);
                }
                runDurationMinutes = payload[0] & 0xFF;
                runDelayMinutes = payload[1] & 0xFF;
                runStartUptime = SystemClock.uptimeMillis();
                running = runDurationMinutes > 0;
                return ack(version);
            }
            case EcodryCommandsId.STOP_CMD: {
                if (payload.length != 0) {
                    return nack(version);
                }
                running = false;
                int windowLeft = timerWindowLeft();
                if (windowLeft > 0) {
                    suppressedUntilMinute = nowMinute() + windowLeft;
                }
                return ack(version);
            }
            default:
                return nack(version);
        }
    }

    /** Four BCD bytes, least significant pair of digits first: the app reads them last byte first. */
    private byte[] serialBcd() {
        byte[] bcd = new byte[4];
        long rest = serialNumber;
        for (int i = 0; i < 4; i++) {
            int pair = (int) (rest % 100);
            bcd[i] = (byte) (((pair / 10) << 4) | (pair % 10));
            rest /= 100;
        }
        return bcd;
    }

    /** Byte 0: bit 0 on, bit 1 timer window now; byte 1: delay left; byte 2: on time left (minutes). */
    private byte[] stateBytes() {
        int flags = (isOn() ? 1 : 0) | (isDeviceTimerActive() ? 2 : 0);
        return new byte[] {
                (byte) flags,
                (byte) Math.min(255, getRemainingDelayMinutes()),
                (byte) Math.min(255, getRemainingOnMinutes())};
    }

    /** Slot | active << 7, days, from (minutes, high byte first), to. Days 0 when empty. */
    private byte[] timerBytes(int slot) {
        Slot s = slots[slot];
        if (s == null) {
            return new byte[] {(byte) slot, 0, 0, 0, 0, 0};
        }
        return new byte[] {
                (byte) (slot | (s.active ? 0x80 : 0)), (byte) s.days,
                (byte) (s.fromMinutes >> 8), (byte) s.fromMinutes,
                (byte) (s.toMinutes >> 8), (byte) s.toMinutes};
    }

    private static byte[] ack(byte version) {
        return frame(version, ProtocolConstants.ACK, new byte[0]);
    }

    private static byte[] nack(byte version) {
        return frame(version, ProtocolConstants.NACK, new byte[0]);
    }

    private static byte[] frame(byte version, byte id, byte[] payload) {
        byte[] frame = new byte[payload.length == 0 ? 8 : 9 + payload.length];
        frame[0] = ProtocolConstants.START_BYTE;
        frame[1] = version;
        frame[2] = APP_ADDRESS;
        frame[3] = MACHINE_ADDRESS;
        frame[4] = id;
        if (payload.length > 0) {
            frame[5] = (byte) payload.length;
            System.arraycopy(payload, 0, frame, 6, payload.length);
        }
        frame[frame.length - 1] = ProtocolConstants.END_BYTE;
        return ByteArrayUtils.checkSum(frame);
    }

    private static int u16(byte[] bytes, int at) {
        return ((bytes[at] & 0xFF) << 8) | (bytes[at + 1] & 0xFF);
    }

    // ------------------------------------------------------------------------------------ time

    /** Minutes counted from the last clock setting (not wrapped to the week). */
    private long nowMinute() {
        return clockBaseMinute + (SystemClock.uptimeMillis() - clockBaseUptime) / MINUTE_MS;
    }

    private long minuteOfWeek() {
        return nowMinute() % MINUTES_A_WEEK;
    }

    private long runElapsedMinutes() {
        return (SystemClock.uptimeMillis() - runStartUptime) / MINUTE_MS;
    }

    private boolean manualOn() {
        if (!running) {
            return false;
        }
        long elapsed = runElapsedMinutes();
        return elapsed >= runDelayMinutes && elapsed - runDelayMinutes < runDurationMinutes;
    }

    private boolean timerRunning() {
        return timerWindowLeft() > 0 && nowMinute() >= suppressedUntilMinute;
    }

    /** Minutes until the longest timer window covering now ends; 0 when none covers now. */
    private int timerWindowLeft() {
        int day = (int) (minuteOfWeek() / MINUTES_A_DAY);
        int minute = (int) (minuteOfWeek() % MINUTES_A_DAY);
        int left = 0;
        for (Slot s : slots) {
            if (s == null || !s.active || s.fromMinutes == s.toMinutes) {
                continue;
            }
            if (s.fromMinutes < s.toMinutes) {
                if (onDay(s, day) && minute >= s.fromMinutes && minute < s.toMinutes) {
                    left = Math.max(left, s.toMinutes - minute);
                }
            } else if (minute >= s.fromMinutes && onDay(s, day)) {
                // A window past midnight: it started today and ends tomorrow...
                left = Math.max(left, MINUTES_A_DAY - minute + s.toMinutes);
            } else if (minute < s.toMinutes && onDay(s, (day + 6) % 7)) {
                // ...or it started yesterday and ends today.
                left = Math.max(left, s.toMinutes - minute);
            }
        }
        return left;
    }

    private static boolean onDay(Slot s, int day) {
        return (s.days & 0x80) != 0 || (s.days & (1 << day)) != 0;
    }
}
