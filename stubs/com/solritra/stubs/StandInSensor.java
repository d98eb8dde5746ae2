/*
 * Stand-in for the Bluetooth LE temperature/humidity sensor, the device that DeviceDetailActivity
 * talks to. It is not the device's firmware: it answers through Robolectric's shadow Bluetooth
 * stack, computing every value from the state that its creator sets and from what the activity
 * writes. Test code only.
 */
package com.solritra.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class StandInSensor {

    /** How many readings the sensor stores, one each 15 minutes. */
    private static final int HISTORY_SIZE = 48;
    /** Records in one 20-byte BLE payload. */
    private static final int RECORDS_PER_PACKET = 2;

    /** One temperature/humidity reading, each value an integer and a decimal part. */
    public static class Reading {
        final boolean negative;
        final int tempInt, tempDec, humInt, humDec;

        public Reading(boolean negative, int tempInt, int tempDec, int humInt, int humDec) {
            this.negative = negative;
            this.tempInt = tempInt;
            this.tempDec = tempDec;
            this.humInt = humInt;
            this.humDec = humDec;
        }

        /** Sign (00 positive), temperature integer, decimal, humidity integer, decimal. */
        byte[] bytes() {
            return new byte[]{(byte) (negative ? 1 : 0), (byte) tempInt, (byte) tempDec,
                    (byte) humInt, (byte) humDec};
        }
    }

    private final BluetoothGattService extService = new BluetoothGattService(
            uuid("ff80"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService batteryService = new BluetoothGattService(
            uuid("180f"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic rename = characteristic(extService, "ff88",
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
    private final BluetoothGattCharacteristic exit = characteristic(extService, "ff89",
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
    private final BluetoothGattCharacteristic current = characteristic(extService, "ff8c",
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    private final BluetoothGattCharacteristic history = characteristic(extService, "ff90",
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    private final BluetoothGattCharacteristic battery = characteristic(batteryService, "2a19",
            BluetoothGattCharacteristic.PROPERTY_READ);

    private String name;
    private String exitFlag;
    private int connectionStatus = BluetoothGatt.GATT_SUCCESS;
    private List<Reading> stored = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    /** Puts the sensor in range of the phone's adapter at the given address. */
    public StandInSensor(String address, String name, int batteryLevel, Reading reading) {
        this.name = name;
        battery.setValue(new byte[]{(byte) batteryLevel});
        current.setValue(reading.bytes());
        BluetoothDevice device = RuntimeEnvironment.getApplication()
                .getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /** The stored readings, newest first, the first one taken now; the sensor keeps 48 at most. */
    public void setHistory(Reading... newestFirst) {
        stored = Arrays.asList(newestFirst).subList(0, Math.min(HISTORY_SIZE, newestFirst.length));
    }

    /** The status that the next connection attempt reports, GATT_SUCCESS unless set. */
    public void setConnectionStatus(int status) {
        connectionStatus = status;
    }

    /** Takes a new reading and notifies the connected phone of it. */
    public void notifyReading(Reading reading) {
        current.setValue(reading.bytes());
        if (app != null && shadowOf(gatt).isConnected()) {
            app.onCharacteristicChanged(gatt, current, current.getValue());
        }
    }

    public String getName() {
        return name;
    }

    /** What the phone last wrote to the exit characteristic, or null. */
    public String getExitFlag() {
        return exitFlag;
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt link = shadowOf(newGatt);
        link.addDiscoverableService(extService);
        link.addDiscoverableService(batteryService);
        app = link.getGattCallback();
        link.setGattCallback(new Link(app));
        final int status = connectionStatus;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                newGatt.connect();
            } else {
                app.onConnectionStateChange(newGatt, status, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    /** Sees each write before the phone's callback hears of it. */
    private void onWrite(BluetoothGattCharacteristic c) {
        byte[] value = c.getValue();
        if (c == rename) {
            name = new String(value, StandardCharsets.UTF_8);
        } else if (c == exit) {
            exitFlag = new String(value, StandardCharsets.UTF_8);
        } else if (c == history) {
            history.setValue(historyPacket(((value[0] & 0xff) << 8) | (value[1] & 0xff)));
        }
    }

    /** Records from index count - 1 downward, at most two; empty when there is no such record. */
    private byte[] historyPacket(int count) {
        int first = count - 1;
        if (first < 0 || first >= stored.size()) {
            return new byte[0];
        }
        int n = Math.min(RECORDS_PER_PACKET, first + 1);
        byte[] packet = new byte[9 * n];
        for (int i = 0; i < n; i++) {
            int index = first - i;
            packet[9 * i] = (byte) (index >> 8);
            packet[9 * i + 1] = (byte) index;
            System.arraycopy(stored.get(index).bytes(), 0, packet, 9 * i + 4, 5);
        }
        return packet;
    }

    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback phone;

        Link(BluetoothGattCallback phone) {
            this.phone = phone;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            phone.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            phone.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
            phone.onCharacteristicRead(gatt, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            onWrite(c);
            phone.onCharacteristicWrite(gatt, c, status);
        }
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String shortId, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(shortId), properties, 0);
        service.addCharacteristic(c);
        return c;
    }
}
