/*
 * Shows one BLE temperature and humidity sensor passed in by intent extras, connects to it over
 * GATT and fills the screen from its characteristics. A connect request flows through
 * onConnectionStateChange to service discovery, which enables notifications and reads the battery
 * level. The battery result then triggers a read of the live reading, which is shown and also
 * prepended to the history list. Refresh runs a separate loop that writes a remaining-record
 * count, reads the reply, parses 9-byte records and repeats until mHistoryRemainingCount reaches
 * zero. GATT callbacks and UI handlers share mConnected, mBluetoothGatt and that counter, and
 * every view change is routed to the main thread.
 */
package com.solritra;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

/**
 * 设备详情页面
 * 
 * 功能：
 * 1. 显示设备详细信息（名称、地址、信号强度、电池电量、距离）
 * 2. 连接/断开BLE设备
 * 3. 读取并显示实时温湿度
 * 4. 读取并显示最近48条历史温湿度记录
 * 5. 修改设备名称
 */
public class DeviceDetailActivity extends Activity {

    private static final String TAG = "DeviceDetail";
    /**
     * Request code for the system enable-Bluetooth prompt; onActivityResult retries connect() only
     * when the result carries this code together with RESULT_OK.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    // 扩展GATT服务UUID
    private static final String UUID_SERVICE = "0000ff80-0000-1000-8000-00805f9b34fb";
    // 修改设备名称特征值UUID
    private static final String UUID_RENAME = "0000ff88-0000-1000-8000-00805f9b34fb";
    // 断开连接特征值UUID
    private static final String UUID_EXIT = "0000ff89-0000-1000-8000-00805f9b34fb";
    // 第一组温湿度数据特征值UUID（实时）
    private static final String UUID_CURRENT_TEMP = "0000ff8c-0000-1000-8000-00805f9b34fb";
    // 历史温湿度数据特征值UUID
    private static final String UUID_HISTORY_TEMP = "0000ff90-0000-1000-8000-00805f9b34fb";
    // 标准电池电量服务UUID
    private static final String UUID_BATTERY_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb";
    // 电池电量特征值UUID
    private static final String UUID_BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";

    /**
     * Stays null when the system returns no BluetoothManager; connect() then shows a toast instead
     * of connecting.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The single live GATT client: set in connect(), closed and nulled in disconnect(), and
     * checked before use by the read, write and rename paths.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set by the connection callback and cleared by disconnect(); the rename and refresh buttons
     * refuse to act while it is false.
     */
    private boolean mConnected = false;

    // 设备信息
    private String mDeviceName;
    /**
     * MAC address taken from the intent; connect() gives up with a toast when it is null.
     */
    private String mDeviceAddress;
    /**
     * Signal strength as passed in, 0 when the extra is absent; it is shown once and not updated
     * from the live link.
     */
    private int mDeviceRssi;
    /**
     * Distance in metres; the -1 default marks it as unknown, so the view shows "--".
     */
    private double mDeviceDistance;

    // 历史记录数据
    private ArrayList<HashMap<String, String>> mHistoryData = new ArrayList<>();
    /**
     * Bound to mHistoryData itself, so changes to that list only need notifyDataSetChanged to
     * appear.
     */
    private HistoryAdapter mHistoryAdapter;
    /**
     * Records still wanted in the current history read. It is also the value written to the device
     * on each request, drops by one per parsed record or per failed or empty reply, and the loop
     * stops once it is zero or below.
     */
    private int mHistoryRemainingCount = 0;

    // 视图引用
    private TextView tvName, tvAddress, tvRssi, tvBattery, tvDistance;
    private TextView tvCurrentTemp, tvCurrentHumidity;
    private TextView tvConnectionStatus, tvEmptyHistory;
    private ImageButton btnEditName;
    private Button btnConnect, btnRefresh;
    private ListView listHistory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_detail);

        // 获取从扫描页面传递过来的设备信息
        Intent intent = getIntent();
        mDeviceName = intent.getStringExtra("device_name");
        mDeviceAddress = intent.getStringExtra("device_address");
        mDeviceRssi = intent.getIntExtra("device_rssi", 0);
        mDeviceDistance = intent.getDoubleExtra("device_distance", -1);

        // The extras are loaded first because initViews writes them straight into the views.
        initBluetooth();
        initViews();
    }

    /**
     * 初始化蓝牙相关
     */
    private void initBluetooth() {
        // getSystemService may return null, in which case mBluetoothAdapter stays null.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
    }

    /**
     * 初始化视图组件
     */
    private void initViews() {
        // 返回按钮
        ImageButton btnBack = findViewById(R.id.btn_back);
        // Back disconnects before finishing, so the exit flag is written and the GATT client
        // closed while the screen still exists.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disconnect();
                finish();
            }
        });

        // 设备信息控件
        tvName = findViewById(R.id.tv_device_name);
        tvAddress = findViewById(R.id.tv_device_address);
        tvRssi = findViewById(R.id.tv_device_rssi);
        tvBattery = findViewById(R.id.tv_device_battery);
        tvDistance = findViewById(R.id.tv_device_distance);

        // 温湿度控件
        tvCurrentTemp = findViewById(R.id.tv_current_temp);
        tvCurrentHumidity = findViewById(R.id.tv_current_humidity);
        tvConnectionStatus = findViewById(R.id.tv_connection_status);

        // 按钮
        btnEditName = findViewById(R.id.btn_edit_name);
        btnConnect = findViewById(R.id.btn_connect);
        btnRefresh = findViewById(R.id.btn_refresh);

        // 设置设备基本信息
        tvName.setText(mDeviceName);
        tvAddress.setText(mDeviceAddress);
        tvRssi.setText(mDeviceRssi + " dBm");
        // Rounds half up to two places for display, e.g. 1.5 becomes "1.50 m"; the -1 default
        // fails this test and shows "--".
        if (mDeviceDistance >= 0) {
            BigDecimal bd = new BigDecimal(mDeviceDistance);
            bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
            tvDistance.setText(bd + " m");
        } else {
            tvDistance.setText("--");
        }

        // 修改名称按钮
        btnEditName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new name is written to the device, so renaming needs a live connection.
                if (!mConnected) {
                    Toast.makeText(DeviceDetailActivity.this, "请先连接设备", Toast.LENGTH_SHORT).show();
                    return;
                }
                showRenameDialog();
            }
        });

        // 连接按钮
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button toggles between connecting and disconnecting based on mConnected.
                if (mConnected) {
                    disconnect();
                } else {
                    connect();
                }
            }
        });

        // 刷新按钮
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh restarts the history read from a budget of 48 records.
                if (mConnected) {
                    readHistoryTempAndHumidity();
                } else {
                    Toast.makeText(DeviceDetailActivity.this, "请先连接设备", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // 历史记录列表
        listHistory = findViewById(R.id.list_history);
        tvEmptyHistory = findViewById(R.id.tv_empty_history);
        mHistoryAdapter = new HistoryAdapter(this, mHistoryData);
        listHistory.setAdapter(mHistoryAdapter);
    }

    // ==================== 连接管理 ====================

    /**
     * 连接BLE设备
     */
    private void connect() {
        if (mBluetoothAdapter == null || mDeviceAddress == null) {
            Toast.makeText(this, "蓝牙未初始化", Toast.LENGTH_SHORT).show();
            return;
        }

        // When Bluetooth is off, the system prompt is shown and connect() resumes from
        // onActivityResult if the user agrees.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            return;
        }

        tvConnectionStatus.setText("正在连接...");
        // The button stays disabled until a connection callback re-enables it, so a second connect
        // cannot start while one is pending.
        btnConnect.setEnabled(false);

        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mDeviceAddress);
        if (device != null) {
            // autoConnect=false，直接连接
            if (mBluetoothGatt != null) mBluetoothGatt.close();
            // Any earlier client is closed first so only one GATT object stays open. autoConnect
            // false makes a direct attempt, and its outcome arrives in mGattCallback.
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        } else {
            tvConnectionStatus.setText("设备不可用");
            btnConnect.setEnabled(true);
        }
    }

    /**
     * 断开BLE连接
     */
    private void disconnect() {
        // The exit flag is written while the client is still open, since the gatt object cannot be
        // used after close(). The no-response write type means the code does not wait for an
        // acknowledgement before disconnecting.
        if (mBluetoothGatt != null) {
            // 先写退出标志位FF89
            BluetoothGattService extService = mBluetoothGatt.getService(UUID.fromString(UUID_SERVICE));
            if (extService != null) {
                BluetoothGattCharacteristic exitChar = extService.getCharacteristic(
                        UUID.fromString(UUID_EXIT));
                if (exitChar != null) {
                    exitChar.setValue("Yes");
                    exitChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    mBluetoothGatt.writeCharacteristic(exitChar);
                }
            }

            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        // The UI state is reset even when there is no client, so a second call, as Back followed
        // by onDestroy makes, just repeats the reset.
        mConnected = false;
        tvConnectionStatus.setText("未连接");
        btnConnect.setText("连接");
        btnConnect.setEnabled(true);
    }

    /**
     * BLE GATT回调
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Any non-success status counts as a failed connection whatever newState is, and the
            // status number is shown to the user.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // On connect, service discovery starts at once; every later read depends on its
                // result in onServicesDiscovered.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    mConnected = true;
                    // GATT callbacks can arrive off the main thread, so view changes go through
                    // runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvConnectionStatus.setText("已连接,发现服务...");
                            btnConnect.setText("断开");
                            btnConnect.setEnabled(true);
                        }
                    });
                    // 发现服务
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    mConnected = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvConnectionStatus.setText("已断开");
                            btnConnect.setText("连接");
                            btnConnect.setEnabled(true);
                        }
                    });
                }
            } else {
                mConnected = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvConnectionStatus.setText("连接失败 (status:" + status + ")");
                        btnConnect.setText("连接");
                        btnConnect.setEnabled(true);
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Notifications are enabled, then only the battery is read. Its result chains to the
            // live reading, so the reads run one after another rather than at the same time.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvConnectionStatus.setText("服务发现成功,读取数据...");
                    }
                });

                // 服务发现成功后，订阅通知
                setupNotification(gatt);

                // 读取电池电量
                readBatteryLevel(gatt);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvConnectionStatus.setText("服务发现失败");
                    }
                });
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Lowercased because the UUID constants are compared in lowercase.
            String charUuid = characteristic.getUuid().toString().toLowerCase();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handleCharacteristicData(gatt, characteristic);
            } else {
                Log.e(TAG, "读取特征失败: " + charUuid + " status=" + status);
                // A failed history read still uses up one slot, so the loop moves on to the next
                // request instead of stalling.
                if (UUID_HISTORY_TEMP.toLowerCase().equals(charUuid) && mHistoryRemainingCount > 0) {
                    mHistoryRemainingCount--;
                    postNextHistoryRecordOrFinish();
                }
            }
        }

        // Notifications share the read parser, so pushed and polled values are handled the same
        // way.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // 收到通知数据
            handleCharacteristicData(gatt, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String wroteUuid = characteristic.getUuid().toString().toLowerCase();
            // Only a write to the history characteristic continues a chain: each request write is
            // followed by a read of the same characteristic, whose reply reaches
            // handleCharacteristicData. The read is attempted whatever the write status was.
            if (UUID_HISTORY_TEMP.toLowerCase().equals(wroteUuid)) {
                // If the read cannot be started, that slot counts as used and the next request is
                // scheduled.
                if (!gatt.readCharacteristic(characteristic)) {
                    Log.e(TAG, "历史记录读取启动失败 status=" + status);
                    mHistoryRemainingCount--;
                    postNextHistoryRecordOrFinish();
                }
            }
        }
    };

    /**
     * 订阅通知（温湿度数据和历史数据）
     */
    private void setupNotification(BluetoothGatt gatt) {
        // Only local notification delivery to onCharacteristicChanged is switched on here; a
        // missing service or characteristic is skipped without any message.
        BluetoothGattService extService = gatt.getService(UUID.fromString(UUID_SERVICE));
        if (extService != null) {
            // 通知第一组温湿度数据
            BluetoothGattCharacteristic currentTempChar = extService.getCharacteristic(
                    UUID.fromString(UUID_CURRENT_TEMP));
            if (currentTempChar != null) {
                gatt.setCharacteristicNotification(currentTempChar, true);
            }
            // 通知历史温湿度数据
            BluetoothGattCharacteristic historyChar = extService.getCharacteristic(
                    UUID.fromString(UUID_HISTORY_TEMP));
            if (historyChar != null) {
                gatt.setCharacteristicNotification(historyChar, true);
            }
        }
    }

    /**
     * 读取电池电量
     */
    private void readBatteryLevel(BluetoothGatt gatt) {
        // Standard battery service. If it or its level characteristic is absent, the live reading
        // is never read, because readCurrentTempAndHumidity is called only from the battery
        // result.
        BluetoothGattService batteryService = gatt.getService(UUID.fromString(UUID_BATTERY_SERVICE));
        if (batteryService != null) {
            BluetoothGattCharacteristic batteryChar = batteryService.getCharacteristic(
                    UUID.fromString(UUID_BATTERY_LEVEL));
            if (batteryChar != null) {
                gatt.readCharacteristic(batteryChar);
            }
        }
    }

    /**
     * 读取当前温湿度
     */
    private void readCurrentTempAndHumidity(BluetoothGatt gatt) {
        // Each status message names which lookup failed, service or characteristic.
        if (gatt == null) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvConnectionStatus.setText("正在读取实时温湿度...");
            }
        });
        BluetoothGattService extService = gatt.getService(UUID.fromString(UUID_SERVICE));
        if (extService != null) {
            BluetoothGattCharacteristic currentTempChar = extService.getCharacteristic(
                    UUID.fromString(UUID_CURRENT_TEMP));
            if (currentTempChar != null) {
                // The result is only logged; the value itself arrives later in
                // onCharacteristicRead.
                boolean result = gatt.readCharacteristic(currentTempChar);
                Log.d(TAG, "readCurrentTempAndHumidity readCharacteristic: " + result);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvConnectionStatus.setText("未找到温湿度特征");
                    }
                });
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvConnectionStatus.setText("未找到扩展服务");
                }
            });
        }
    }

    /**
     * 读取历史温湿度数据（最近48条）
     */
    private void readHistoryTempAndHumidity() {
        // Returns without touching the list when there is no GATT client. Called from the Refresh
        // click on the main thread, where runOnUiThread runs at once, so the list is cleared
        // before the first request goes out.
        if (mBluetoothGatt == null) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHistoryData.clear();
                mHistoryAdapter.notifyDataSetChanged();
                tvEmptyHistory.setVisibility(View.VISIBLE);
                tvConnectionStatus.setText("正在读取历史温湿度...");
            }
        });

        // 设置需要读取的记录数量
        mHistoryRemainingCount = 48;

        // 请求第一条历史记录
        requestNextHistoryRecord();
    }

    /**
     * 请求下一条历史记录
     */
    private void requestNextHistoryRecord() {
        // Stops when the budget is spent or any lookup fails; nothing further is scheduled then,
        // so the status text stays as it was.
        if (mBluetoothGatt == null || mHistoryRemainingCount <= 0) return;

        BluetoothGattService extService = mBluetoothGatt.getService(UUID.fromString(UUID_SERVICE));
        if (extService == null) return;

        BluetoothGattCharacteristic historyChar = extService.getCharacteristic(
                UUID.fromString(UUID_HISTORY_TEMP));
        if (historyChar == null) return;

        // 写入请求数量
        byte[] sendData = new byte[2];
        // The count is sent high byte first in two bytes: 48 becomes 0x00 0x30, and 300 would
        // become 0x01 0x2C.
        sendData[0] = (byte) (mHistoryRemainingCount >> 8 & 0xff);
        sendData[1] = (byte) (mHistoryRemainingCount & 0xff);
        historyChar.setValue(sendData);
        // Completion arrives in onCharacteristicWrite, which issues the read that fetches the
        // records.
        mBluetoothGatt.writeCharacteristic(historyChar);
    }

    /**
     * 处理特征数据（通知/读取回调）
     */
    private void handleCharacteristicData(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        // Uses the value cached on the characteristic by the read or notification that led to this
        // call.
        String charUuid = characteristic.getUuid().toString().toLowerCase();
        final byte[] data = characteristic.getValue();
        // An empty history reply uses up one slot so the loop still ends; empty values on other
        // characteristics are ignored.
        if (data == null || data.length == 0) {
            if (UUID_HISTORY_TEMP.toLowerCase().equals(charUuid)) {
                if (mHistoryRemainingCount > 0) {
                    mHistoryRemainingCount--;
                    postNextHistoryRecordOrFinish();
                }
            }
            return;
        }

        // 电池电量
        if (UUID_BATTERY_LEVEL.toLowerCase().equals(charUuid)) {
            // Battery level is one unsigned byte, masked so it never turns negative; e.g. 0x64
            // shows "100%".
            final int battery = data[0] & 0xFF;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvBattery.setText(battery + "%");
                }
            });
            // The live read is posted rather than issued inline, so it starts after this callback
            // has returned.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					readCurrentTempAndHumidity(gatt);
				}
			});
        }
        // 第一组温湿度数据（实时）—— 2位符号 + 2位整数 + 2位小数 + 2位整数 + 2位小数 = 10位hex字符
        else if (UUID_CURRENT_TEMP.toLowerCase().equals(charUuid) && data.length == 5) {
            // Slicing assumes two hex characters per byte; a value of any length other than 5
            // bytes on this characteristic falls through with no effect.
            String text = HexUtil.bytesToHex(data);
            String tempSign = text.substring(0, 2);
            String tempInt = text.substring(2, 4);
            String tempDec = text.substring(4, 6);
            String humInt = text.substring(6, 8);
            String humDec = text.substring(8, 10);

            // Any sign byte other than 00 makes the value negative. The decimal byte is printed as
            // hundredths, padded to two digits. For example, 00 19 32 3C 0A gives "25.50℃" and
            // "60.10%".
            final String prefix = "00".equals(tempSign) ? "" : "-";
            int tempIntValue = Integer.parseInt(tempInt, 16);
            int tempDecValue = Integer.parseInt(tempDec, 16);
            int humIntValue = Integer.parseInt(humInt, 16);
            int humDecValue = Integer.parseInt(humDec, 16);

            final String tempStr = prefix + tempIntValue + "." + String.format("%02d", tempDecValue) + "℃";
            final String humStr = humIntValue + "." + String.format("%02d", humDecValue) + "%";
            // The live value carries no time, so the phone clock at the moment of receipt is used.
            final String timeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvCurrentTemp.setText(tempStr);
                    tvCurrentHumidity.setText(humStr);
                    tvConnectionStatus.setText("温湿度读取完成");
                    // The live reading is also prepended to the history list, so each
                    // battery-triggered read adds one row.
                    addHistoryRecord(timeStr, tempStr, humStr);
                }
            });
        }
        // 历史温湿度数据 —— 每条9字节 = 18hex字符
        else if (UUID_HISTORY_TEMP.toLowerCase().equals(charUuid) && data.length > 0) {
            // Each record is 9 bytes, 18 hex characters: bytes 0-1 give the age in quarter-hours
            // and bytes 2-3 are skipped. Then come the sign, the temperature whole part and
            // hundredths, and the humidity whole part and hundredths.
            String text = HexUtil.bytesToHex(data);
            int recordCount = 0;
            int pos = 0;
            // Only whole records are parsed, and parsing stops early once the budget hits zero;
            // e.g. a 20-byte value gives 40 characters, so records at offsets 0 and 18 are read
            // and the last 4 characters are ignored.
            while (pos * 18 + 18 <= text.length() && mHistoryRemainingCount > 0) {
                int offset = pos * 18;
                String indexStr = text.substring(offset, offset + 4);
                String tempSign = text.substring(offset + 8, offset + 10);
                String tempInt = text.substring(offset + 10, offset + 12);
                String tempDec = text.substring(offset + 12, offset + 14);
                String humInt = text.substring(offset + 14, offset + 16);
                String humDec = text.substring(offset + 16, offset + 18);

                int quarterHoursAgo = Integer.parseInt(indexStr, 16);
                String prefix = "00".equals(tempSign) ? "" : "-";
                int tempIntValue = Integer.parseInt(tempInt, 16);
                int tempDecValue = Integer.parseInt(tempDec, 16);
                int humIntValue = Integer.parseInt(humInt, 16);
                int humDecValue = Integer.parseInt(humDec, 16);

                final String tempStr = prefix + tempIntValue + "." + String.format("%02d", tempDecValue) + "℃";
                final String humStr = humIntValue + "." + String.format("%02d", humDecValue) + "%";

                SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                long nowMs = new Date().getTime();
                // The age comes from the index: 4 quarter-hours gives 4*15*60*1000 = 3,600,000 ms,
                // one hour before now. The 1000L makes the final multiply long, and the int part
                // cannot overflow because the index is at most 0xFFFF.
                long recordMs = nowMs - quarterHoursAgo * 15 * 60 * 1000L;
                final String timeStr = timeFormat.format(new Date(recordMs));

                // Rows are posted one at a time, and each goes to the top, so within one packet
                // later records land above earlier ones.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addHistoryRecord(timeStr, tempStr, humStr);
                    }
                });

                pos++;
                mHistoryRemainingCount--;
                recordCount++;
            }

            // A reply too short for even one record still uses up a slot, so the counter always
            // moves toward zero.
            if (recordCount == 0) {
                mHistoryRemainingCount--;
            }

            postNextHistoryRecordOrFinish();
        }
    }

    /**
     * 请求下一条历史记录或完成读取
     */
    private void postNextHistoryRecordOrFinish() {
        // The next request is posted to the main thread so it is issued after the current callback
        // returns; at zero or below, the finish message is shown instead.
        if (mHistoryRemainingCount > 0) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    requestNextHistoryRecord();
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvConnectionStatus.setText("历史温湿度读取完成");
                }
            });
        }
    }

    /**
     * 添加一条历史记录到列表
     */
    private void addHistoryRecord(String time, String temp, String humidity) {
        // Changes the adapter's backing list, so it has to run on the main thread; each caller
        // posts it there.
        HashMap<String, String> record = new HashMap<>();
        record.put("time", time);
        record.put("temp", temp);
        record.put("humidity", humidity);
        // Index 0 puts the newest row first.
        mHistoryData.add(0, record);
        mHistoryAdapter.notifyDataSetChanged();
        // The empty-list label hides as soon as any row exists, and only
        // readHistoryTempAndHumidity shows it again.
        tvEmptyHistory.setVisibility(View.GONE);
    }

    // ==================== 修改名称 ====================

    /**
     * 显示修改设备名称对话框
     */
    private void showRenameDialog() {
        final EditText editText = new EditText(this);
        // The field is prefilled with the current name.
        editText.setText(mDeviceName);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("修改设备名称");
        builder.setView(editText);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newName = editText.getText().toString().trim();
                // A blank or whitespace-only name is rejected with a toast; the dialog still
                // closes, as AlertDialog dismisses on a button press.
                if (newName.isEmpty()) {
                    Toast.makeText(DeviceDetailActivity.this, "名称不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The shown name updates before, and separately from, the device write below.
                mDeviceName = newName;
                tvName.setText(newName);

                // 发送修改名称命令
                if (mConnected && mBluetoothGatt != null) {
                    BluetoothGattService extService = mBluetoothGatt.getService(UUID.fromString(UUID_SERVICE));
                    if (extService != null) {
                        BluetoothGattCharacteristic renameChar = extService.getCharacteristic(
                                UUID.fromString(UUID_RENAME));
                        if (renameChar != null) {
                            // setValue(String) stores the name's bytes. The write goes without
                            // response, and onCharacteristicWrite ignores this characteristic.
                            renameChar.setValue(newName);
                            renameChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            mBluetoothGatt.writeCharacteristic(renameChar);
                        }
                    }
                }
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the prompt is declined, nothing happens and the user has to press Connect again.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
            connect();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnecting here writes the exit flag and closes the GATT client so the link does not
        // outlive the screen.
        disconnect();
    }
}
