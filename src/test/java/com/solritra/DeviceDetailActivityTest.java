/*
 * Robolectric tests drive DeviceDetailActivity as opened from the scan page, with a StandInSensor
 * answering over the shadow Bluetooth stack at the same address. Each test that connects builds
 * its sensor first, because the constructor installs the connection interceptor on that remote
 * device. Helpers build the intent, set the adapter's enabled flag, click a view and then drain
 * the main looper, and read text views and history rows. The sensor posts its connect or failure
 * callbacks to the main looper, so every click is followed by an idle before anything is asserted.
 */
package com.solritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solritra.stubs.StandInSensor;
import com.solritra.stubs.StandInSensor.Reading;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceDetailActivityTest {

    /**
     * The activity must connect to this same address string, or the sensor's interceptor never
     * sees the connection.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:FF";

    /**
     * From these extras the page is expected to show "-67 dBm" and, for the distance, two
     * decimals: 3.14159 gives "3.14 m".
     */
    private static Intent fromScanPage(String address) {
        return new Intent(RuntimeEnvironment.getApplication(), DeviceDetailActivity.class)
                .putExtra("device_name", "TH-Sensor")
                .putExtra("device_address", address)
                .putExtra("device_rssi", -67)
                .putExtra("device_distance", 3.14159);
    }

    private static ActivityController<DeviceDetailActivity> open(Intent intent) {
        // setup() runs the activity through create, start, resume and visible, so its views exist
        // before any lookup.
        return Robolectric.buildActivity(DeviceDetailActivity.class, intent).setup();
    }

    /** A sensor whose battery and live reading no assertion looks at. */
    private static StandInSensor sensorAt(String address) {
        return new StandInSensor(address, "TH-Sensor", 50, new Reading(false, 20, 0, 50, 0));
    }

    private static void bluetoothOn(boolean on) {
        // Sets the enabled flag on the application's shadow adapter; with it off, pressing connect
        // must start the enable request rather than a connection.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter())
                .setEnabled(on);
    }

    private static void idle() {
        // Runs the tasks the sensor posted to the main looper, such as the connect call or the
        // failed state change, so their callbacks reach the activity before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Turns Bluetooth on first so that the click goes straight to a connection; a sensor at the
     * page's address must already exist.
     */
    private static DeviceDetailActivity connected(ActivityController<DeviceDetailActivity> page) {
        bluetoothOn(true);
        click(page.get(), R.id.btn_connect);
        return page.get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The cast relies on the list's adapter returning each row's string map from getItem, as
     * SimpleAdapter does.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, String> row(Activity activity, int position) {
        return (Map<String, String>) ((ListView) activity.findViewById(R.id.list_history))
                .getAdapter().getItem(position);
    }

    private static int rows(Activity activity) {
        return ((ListView) activity.findViewById(R.id.list_history)).getAdapter().getCount();
    }

    @Test
    public void opensWithTheDeviceFromTheScanPage() {
        Intent intent = fromScanPage(ADDRESS);
        DeviceDetailActivity activity = open(intent).get();
        assertEquals("TH-Sensor", text(activity, R.id.tv_device_name));
        assertEquals(ADDRESS, text(activity, R.id.tv_device_address));
        assertEquals("-67 dBm", text(activity, R.id.tv_device_rssi));
        assertEquals("3.14 m", text(activity, R.id.tv_device_distance));

        // The first activity has already read its extras, so removing one here affects only the
        // second page opened from this intent.
        intent.removeExtra("device_distance");
        assertEquals("--", text(open(intent).get(), R.id.tv_device_distance));
    }

    @Test
    public void connectReadsBatteryAndLiveReadingAndDisconnectSaysGoodbye() {
        // Temperature 25 and 50 should read "25.50℃", humidity 60 and 10 "60.10%", and battery 87
        // "87%".
        StandInSensor sensor = new StandInSensor(ADDRESS, "TH-Sensor", 87, new Reading(false, 25, 50, 60, 10));
        DeviceDetailActivity activity = connected(open(fromScanPage(ADDRESS)));

        assertEquals("温湿度读取完成", text(activity, R.id.tv_connection_status));
        assertEquals("87%", text(activity, R.id.tv_device_battery));
        assertEquals("25.50℃", text(activity, R.id.tv_current_temp));
        assertEquals("60.10%", text(activity, R.id.tv_current_humidity));
        // The live reading also becomes the top history row, and the empty-history label must be
        // gone.
        assertEquals("25.50℃", row(activity, 0).get("temp"));
        assertEquals("60.10%", row(activity, 0).get("humidity"));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_empty_history).getVisibility());
        assertEquals("断开", text(activity, R.id.btn_connect));

        click(activity, R.id.btn_connect);
        // The sensor keeps whatever UTF-8 text the phone writes to its exit characteristic, so
        // "Yes" shows that the disconnect wrote it.
        assertEquals("Yes", sensor.getExitFlag());
        assertEquals("未连接", text(activity, R.id.tv_connection_status));
        assertEquals("连接", text(activity, R.id.btn_connect));
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndConnectsOnOk() {
        // The result is discarded on purpose: building the sensor is what registers the
        // interceptor that answers the later connection.
        sensorAt(ADDRESS);
        DeviceDetailActivity activity = open(fromScanPage(ADDRESS)).get();
        bluetoothOn(false);
        click(activity, R.id.btn_connect);
        // The enable request is captured without a connection attempt, so the status still shows
        // no connection.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertEquals("未连接", text(activity, R.id.tv_connection_status));

        // The adapter is switched on before the OK result is delivered, because the result alone
        // does not change the shadow's enabled flag.
        bluetoothOn(true);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        idle();
        assertEquals("温湿度读取完成", text(activity, R.id.tv_connection_status));
    }

    @Test
    public void failedConnectionShowsItsStatus() {
        StandInSensor sensor = sensorAt(ADDRESS);
        // The sensor copies this status when the connection opens and posts a disconnected state
        // change carrying it instead of connecting.
        sensor.setConnectionStatus(133);
        DeviceDetailActivity activity = connected(open(fromScanPage(ADDRESS)));
        assertEquals("连接失败 (status:133)", text(activity, R.id.tv_connection_status));
        assertEquals("连接", text(activity, R.id.btn_connect));
        // The button is enabled again after the failure, so the user can retry.
        assertTrue(activity.findViewById(R.id.btn_connect).isEnabled());

        // Only the next connection attempt sees this status, because each attempt copies it when
        // it starts.
        sensor.setConnectionStatus(BluetoothGatt.GATT_SUCCESS);
        click(activity, R.id.btn_connect);
        assertEquals("温湿度读取完成", text(activity, R.id.tv_connection_status));
        List<BluetoothGatt> links = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS))
                .getBluetoothGatts();
        // The first link is the one from the failed attempt, and it must be closed by the time the
        // retry has succeeded.
        assertTrue(shadowOf(links.get(0)).isClosed());
    }

    @Test
    public void liveReadingsShowTheSignAndArriveByNotification() {
        // Sign byte 1 gives a leading minus, and decimal 3 is padded to two digits: "-5.03℃".
        StandInSensor sensor = new StandInSensor(ADDRESS, "TH-Sensor", 50, new Reading(true, 5, 3, 40, 0));
        DeviceDetailActivity activity = connected(open(fromScanPage(ADDRESS)));
        assertEquals("-5.03℃", text(activity, R.id.tv_current_temp));
        assertEquals("40.00%", text(activity, R.id.tv_current_humidity));

        // The sensor calls onCharacteristicChanged only while its link is connected, so this
        // reading arrives as a notification without any read.
        sensor.notifyReading(new Reading(false, 22, 7, 55, 2));
        idle();
        assertEquals("22.07℃", text(activity, R.id.tv_current_temp));
        assertEquals("55.02%", text(activity, R.id.tv_current_humidity));
        // Two rows: the reading taken on connect plus this notified one, with the newest on top.
        assertEquals(2, rows(activity));
        assertEquals("22.07℃", row(activity, 0).get("temp"));
    }

    @Test
    public void refreshListsTheStoredHistoryNewestFirst() throws Exception {
        StandInSensor sensor = sensorAt(ADDRESS);
        // These five readings are stored newest first. The page writes a two-byte big-endian count
        // to the history characteristic, and the sensor answers with up to two 9-byte records from
        // index count - 1 downward. A count of 5 returns records 4 and 3 (18 bytes), a count of 1
        // returns only record 0, and 0 or a count beyond the list returns nothing.
        sensor.setHistory(new Reading(false, 21, 1, 51, 1), new Reading(false, 22, 2, 52, 2),
                new Reading(true, 3, 3, 53, 3), new Reading(false, 24, 4, 54, 4), new Reading(false, 25, 5, 55, 5));
        DeviceDetailActivity activity = connected(open(fromScanPage(ADDRESS)));
        click(activity, R.id.btn_refresh);

        assertEquals("历史温湿度读取完成", text(activity, R.id.tv_connection_status));
        String[] temps = {"21.01℃", "22.02℃", "-3.03℃", "24.04℃", "25.05℃"};
        assertEquals(temps.length, rows(activity));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (int i = 0; i < temps.length; i++) {
            assertEquals(temps[i], row(activity, i).get("temp"));
            // For i = 2 this gives "53.03%", matching Reading(true, 3, 3, 53, 3).
            assertEquals("5" + (i + 1) + ".0" + (i + 1) + "%", row(activity, i).get("humidity"));
            if (i > 0) {
                long newer = format.parse(row(activity, i - 1).get("time")).getTime();
                long older = format.parse(row(activity, i).get("time")).getTime();
                // Each row must be 15 minutes older than the one above, from 900000 ms up to
                // 901000 ms apart.
                assertTrue(newer - older >= 15 * 60 * 1000L && newer - older <= 15 * 60 * 1000L + 1000);
            }
        }
    }

    @Test
    public void refreshAndRenameNeedAConnection() {
        // No sensor is built and nothing is connected, so both buttons should only toast.
        DeviceDetailActivity activity = open(fromScanPage(ADDRESS)).get();
        click(activity, R.id.btn_refresh);
        assertEquals("请先连接设备", ShadowToast.getTextOfLatestToast());

        // Clearing the toast makes the next check prove that the rename click made its own toast.
        ShadowToast.reset();
        click(activity, R.id.btn_edit_name);
        assertEquals("请先连接设备", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void renameChangesTheNameOnScreenAndInTheSensor() {
        StandInSensor sensor = sensorAt(ADDRESS);
        DeviceDetailActivity activity = connected(open(fromScanPage(ADDRESS)));

        // Input of only spaces is rejected with a toast, and nothing is written: the screen and
        // the sensor keep the old name.
        rename(activity, "   ");
        assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals("TH-Sensor", text(activity, R.id.tv_device_name));
        assertEquals("TH-Sensor", sensor.getName());

        // The name is trimmed before it is shown and written; the sensor decodes the written bytes
        // as UTF-8.
        rename(activity, " Kitchen ");
        assertEquals("Kitchen", text(activity, R.id.tv_device_name));
        assertEquals("Kitchen", sensor.getName());
    }

    private static void rename(Activity activity, String name) {
        click(activity, R.id.btn_edit_name);
        // This assumes the click opened a dialog whose custom view is an EditText; otherwise the
        // cast or the button lookup fails.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the write callback reach the sensor before the caller checks its name.
        idle();
    }

    @Test
    public void backButtonAndLeavingThePageSayGoodbye() {
        StandInSensor sensor = sensorAt(ADDRESS);
        DeviceDetailActivity activity = connected(open(fromScanPage(ADDRESS)));
        // The back button must write the exit flag and finish the page.
        click(activity, R.id.btn_back);
        assertEquals("Yes", sensor.getExitFlag());
        assertTrue(activity.isFinishing());

        // A second address gets a fresh sensor whose exit flag starts null, so "Yes" can only come
        // from leaving this second page.
        String other = "11:22:33:44:55:66";
        StandInSensor left = sensorAt(other);
        ActivityController<DeviceDetailActivity> page = open(fromScanPage(other));
        connected(page);
        // The page is taken through pause, stop and destroy without any button press, and leaving
        // must still write the exit flag.
        page.pause().stop().destroy();
        assertEquals("Yes", left.getExitFlag());
    }
}
