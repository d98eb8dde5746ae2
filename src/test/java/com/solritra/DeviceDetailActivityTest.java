package com.solritra;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceDetailActivityTest {

    private DeviceDetailActivity open(Intent intent) {
        return Robolectric.buildActivity(DeviceDetailActivity.class, intent).setup().get();
    }

    private static String text(DeviceDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTheDeviceFromTheScanPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceDetailActivity.class)
                .putExtra("device_name", "TH-Sensor")
                .putExtra("device_address", "AA:BB:CC:DD:EE:FF")
                .putExtra("device_rssi", -67)
                .putExtra("device_distance", 3.14159);
        DeviceDetailActivity activity = open(intent);
        assertEquals("TH-Sensor", text(activity, R.id.tv_device_name));
        assertEquals("AA:BB:CC:DD:EE:FF", text(activity, R.id.tv_device_address));
        assertEquals("-67 dBm", text(activity, R.id.tv_device_rssi));
        assertEquals("3.14 m", text(activity, R.id.tv_device_distance));

        intent.removeExtra("device_distance");
        assertEquals("--", text(open(intent), R.id.tv_device_distance));
    }
}
