/*
 * Runs a started Android service that scans for the one BLE device whose MAC BleHelper holds,
 * connects to it over GATT, and exchanges 20-byte command packets with it. Control passes from
 * scanCallback to connectGatt and gattCallback, then to service discovery and notification
 * enabling, and then to runCommandSequence. That sequence sends time sync, firmware query, card
 * bind, battery query and the offline-data command in order on a worker thread. Device replies
 * reach dataCallback through GattUtil; dataCallback checks the checksum, switches on the type
 * byte, and drives grouped offline reads through dispatchNextRequest and messageHandler. A
 * disconnect or a failed setup step calls reconnect, and BleHelper holds the shared connection
 * flags, device record, config and client callbacks.
 */
package com.drasano.bluetoothlibrary;

import ble.DataCallback;
import ble.GattUtil;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.drasano.bluetoothlibrary.utils.ByteUtils;
import com.drasano.bluetoothlibrary.utils.DataParser;
import com.drasano.bluetoothlibrary.utils.PacketUtils;
import com.drasano.bluetoothlibrary.bean.BTBean;
import com.drasano.bluetoothlibrary.itf.Ble_Interface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * The lint suppression covers the String.format calls that use the default locale, such as the
 * two-digit firmware version fields and the polling debug line.
 */
@SuppressLint("DefaultLocale")
public class BluetoothLeService extends Service implements Ble_Interface {
    private final static String TAG = "BluetoothLeService";

    /**
     * Holds MAC addresses already handled in the current scan pass. startScan clears it, so a
     * matching device is acted on at most once per pass even though an LE scan reports each
     * advertisement many times.
     */
    private Map<String, BluetoothDevice> scannedDevices = new HashMap<>();
    /**
     * Read big-endian from bytes 14–15 of each type-2 reply. It counts from 1, so it equals
     * offlineTotal when the last record arrives.
     */
    private int currentIndex;//当前获取的为第几条信息
    /**
     * Holds the distinct record indices received since the last group request. It is cleared each
     * time a new group is requested, and dispatchNextRequest treats a size of exactly 5 as a
     * complete group.
     */
    List<Integer> receivedIndices = new ArrayList<>();
    /**
     * Keyed by card time followed by card number, so a record the device sends again replaces its
     * earlier copy instead of being delivered twice.
     */
    private Map<String, BTBean> records = new HashMap<>();
    /**
     * Together with lastResponse, it drops a packet that equals the previous one and arrives less
     * than 50 ms after it.
     */
    private long lastResponseTime;//上一次成功回复的时间
    private byte[] lastResponse;//上一次回复的内容

    private BluetoothGatt bluetoothGatt;
    private BluetoothAdapter bluetoothAdapter;
    private BleHelper bleHelper;

    /**
     * Set only by type-1 replies and read by sendOfflineRequest and the last-group arithmetic. An
     * offline read uses whatever total was last reported, which is 0 if none has arrived.
     */
    int offlineTotal = 0;//需要获取离线总数
    /**
     * Set by sendOfflineRequest from BleHelper.isNewVersion. When it is true, records are
     * requested one index at a time instead of in groups of five.
     */
    boolean oldVersion;//是否为旧版本
    /**
     * Used only in onCreate, where the foreground notification is posted and then removed straight
     * away.
     */
    public static final int NOTIFICATION_ID = 10001;
    public static final String CHANNEL_ID = "id";
    private static final CharSequence CHANNEL_NAME = "blUetooth";
    /**
     * Holds the last online punch passed to the client. A type-6 reply with the same card and time
     * is not passed on again, but it is still acknowledged to the device.
     */
    private String lastCardNo;  //上一次打卡的卡号
    private String lastCardTime; //上一次打卡的时间

    /**
     * onServicesDiscovered enables notifications on this service and characteristic, and device
     * replies arrive as notifications on it.
     */
    protected final String serviceUuid = "0000fee9-0000-1000-8000-00805f9b34fb";
    protected final String characteristicUuid = "d44bc439-abfd-45a2-b575-925416129600";

    /**
     * 是否允许定时查询电量
     */
    private boolean pollingEnabled;

    /**
     * Turned on by command 4 of the startup sequence and off by disconnect. pollTimer checks it
     * before anything else on every tick.
     */
    public void setPollingEnabled(boolean pollingEnabled) {
        this.pollingEnabled = pollingEnabled;
    }

    private BluetoothListenerReceiver stateReceiver;

    /**
     * Acts only on the device whose address matches BleHelper's stored MAC. It stops the scan,
     * closes any previous GATT handle so only one connection is open, connects, and then registers
     * this service as BleHelper's Ble_Interface listener.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, final byte[] scanRecord) {
            // Logged on every scan result whether or not debug is on, and it reads the stored MAC
            // before the duplicate check.
            Log.e(TAG, bleHelper.getDevice().getMac() + " device = " + device.getAddress());
            //避免重复扫描
            if (scannedDevices.containsKey(device.getAddress())) {
                return;
            }
            if (device.getAddress().equals(bleHelper.getDevice().getMac())) {
                bluetoothAdapter.stopLeScan(this);
                // The address is stored before connecting, so any later report of the same address
                // in this pass returns at the duplicate check.
                scannedDevices.put(device.getAddress(), device);
                if (bluetoothGatt != null) {
                    bluetoothGatt.close();
                }
                // autoConnect is false, so this is a direct connection attempt, and its result
                // arrives in gattCallback.onConnectionStateChange.
                bluetoothGatt = device.connectGatt(BluetoothLeService.this, false, gattCallback);
                bleHelper.getDevice().setName(device.getName());//获取设备名字
                bleHelper.getDevice().setScanRecord(scanRecord);
                bleHelper.setListener(BluetoothLeService.this);
                if (bleHelper.getConfig().isDebug())
                    Log.e(TAG, "Trying to create a new connection. address = " + device.getAddress());
            }
        }
    };
    /**
     * 查询电量轮询,按BleConfig的间隔向蓝牙发送电量查询指令
     **/
    private RepeatingTimer pollTimer = new RepeatingTimer(BleHelper.getInstance().getConfig().getIntervals(), 0, new TimerTask() {
        // The interval is passed when the field is initialised, which happens before onCreate
        // assigns bleHelper; that is why the constructor argument calls BleHelper.getInstance()
        // directly.
        @Override
        public void run() {
            // A query goes out only when every check passes, in this order: polling enabled,
            // cycle-electricity enabled in the config, a GATT handle present, connected, no OTA
            // running, no offline read running, and the app in the foreground.
            if (!pollingEnabled) return;
            //未开启循环获取电量,直接返回
            if (!bleHelper.getConfig().isGetCycleElectricity())
                return;
            //打印蓝牙开关的情况
            if (bleHelper.getConfig().isDebug()) {
                //蓝牙是否已开启
                boolean isEnabled = bluetoothAdapter.isEnabled();
                //蓝牙是否已连接
                boolean isConnect = bleHelper.isConnect();
                String mac = bleHelper.getDevice().getMac();
                boolean otaUpdata = bleHelper.isOtaUpdata(); //Ota是否正在升级
                boolean offUpdata = bleHelper.isOffUpdata(); //是否正在读取离线数据
                //应用是否在前台
                boolean isForeGround = PacketUtils.isAppForeground(getApplicationContext());
                //打印
                Log.e(TAG, String.format("获取电量\t蓝牙是否已开启：%b\t蓝牙是否已连接:%b\tmac地址：%s\tOta是否正在升级：%b" +
                        "正在读取离线数据：%b应用是否在前台：%b", isEnabled, isConnect, mac, otaUpdata, offUpdata, isForeGround));
            }
            //发送电量查询指令
            if (bluetoothGatt != null && bleHelper.isConnect()
                    && !bleHelper.isOtaUpdata() && !bleHelper.isOffUpdata()) {
                // Ticks that fire while the app is in the background send nothing; they simply
                // wait for the next interval.
                if (PacketUtils.isAppForeground(getApplicationContext())) {
                    sendPowerQuery();
                }
            }
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();
        bleHelper = BleHelper.getInstance();
        // Registered before any connection exists, so every notification that GattUtil dispatches
        // finds dataCallback already in place.
        GattUtil.setDataCallback(dataCallback);
        /*
          Android 8.0适配前台服务通知
         */
        //大于8.0创建服务通知
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is built with high importance and then lowered to minimum before it is
            // registered.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.setImportance(NotificationManager.IMPORTANCE_MIN);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // getSystemService may return null; in that case the channel is not created, but the
            // notification is still built.
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
            //前台服务定义
            Notification notification = new Notification.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle("蓝牙服务已启用").build();
            // Calling stopForeground(true) right after startForeground removes the notification
            // again. The service keeps running as an ordinary started service.
            startForeground(NOTIFICATION_ID, notification);
            //关闭前台服务
            stopForeground(true);
        }
        //在onCreate()中初始化广播监听器并进行注册
        stateReceiver = new BluetoothListenerReceiver(new BluetoothListenerReceiver.BluetoothStateListener() {
            //蓝牙的状态发生变化时进入
            @Override
            public void onStateChanged(boolean isOpen) {
                if (isOpen) {
                    startScan();
                } else {
                    stopScan();
                }
            }
        });
        // Turning the adapter on starts scanning, and turning it off stops it.
        registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (bleHelper.getConfig().isDebug()) {
            Log.e(TAG, "onUnbind");
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Stops the poll timer and the scan first, then unregisters the receiver only if it was
        // created, and finally disconnect closes the GATT handle.
        super.onDestroy();
        pollTimer.stop();
        stopScan();
        bleHelper.notifyConnected(false);
        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver);
        }
        disconnect();
        if (bleHelper.getConfig().isDebug()) {
            Log.e(TAG, "onDestroy");
        }
    }

    /***
     * 启动服务时初始化蓝牙，返回START_STICKY
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Runs on every start request, so each startService call rescans and calls pollTimer.start
        // again. START_STICKY asks the system to recreate the service after it is killed.
        initBluetooth();
        return START_STICKY;
    }


    /***
     * 禁止绑定该服务,直接抛出不支持的异常
     */
    @Override
    public IBinder onBind(final Intent intent) {
        // Clients must start the service with startService, because binding always throws.
        throw new UnsupportedOperationException("Service Cannot bind");
    }

    /**
     * 蓝牙的初始化
     */
    private void initBluetooth() {
        // If either the manager or the adapter is missing, the user sees a toast and neither
        // scanning nor polling starts.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null) {
                //开始扫描
                startScan();
                //启动电量查询轮询器
                pollTimer.start();
                return;
            }
        }
        //不支持蓝牙
        Toast.makeText(this, "无法初始化蓝牙服务", Toast.LENGTH_SHORT).show();
    }

    //启动扫描
    private void startScan() {
        //重复连接如果配置为false
        if (!bleHelper.getConfig().isRepeatConnect())
            return;
        //蓝牙是否被打开
        if (bluetoothAdapter.isEnabled()) {
            //重新扫描先清理之前的设备
            scannedDevices.clear();
            if (bleHelper.getConfig().isDebug())
                Log.e(TAG, "startScan");
            // Needs bluetoothAdapter to be set already by initBluetooth, since isEnabled is called
            // on it without a null check. Results go to scanCallback until stopLeScan is called
            // with the same callback.
            bluetoothAdapter.startLeScan(scanCallback);
        }
    }

    //停止扫描
    private void stopScan() {
        //重复连接如果配置为false
        if (!bleHelper.getConfig().isRepeatConnect() || bluetoothAdapter == null)
            return;
        // Uses the same repeat-connect gate as startScan. A null adapter just returns, which
        // covers onDestroy or a state broadcast before initBluetooth has run.
        bluetoothAdapter.stopLeScan(scanCallback);
        if (bleHelper.getConfig().isDebug())
            Log.e(TAG, "stopScan.");
    }

    //重新连接
    private void reconnect() {
        // Tears the connection down fully before scanning again. A new connection comes only from
        // scanCallback, once the device is seen again.
        disconnect();
        startScan();
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        // Clears BleHelper state before closing GATT: polling off, device record cleared, client
        // told it is disconnected, offline read flag reset, updater stopped and cancelled, and
        // listener removed.
        if (bleHelper.getConfig().isDebug())
            Log.e(TAG, "close");
        //不再往BLE发包
        setPollingEnabled(false);
        //设备连接清除
        bleHelper.getDevice().clear();
        //通知微站蓝牙已经无连接了
        bleHelper.notifyConnected(false);

        bleHelper.setOffUpdata(false);
        bleHelper.setStopped(true);
        bleHelper.updater.cancel();

        bleHelper.setListener(null);

        if (bluetoothGatt != null) {
            // Nulling the handle makes pollTimer's null check skip queries until scanCallback
            // opens a new connection.
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    /**
     * 完成离线数据读取
     */
    private void finishOfflineRead() {
        // Runs on its own thread so that the 50 ms sleeps do not block dataCallback, which calls
        // this. A successful clear write ends the loop and leaves delivery to the type-3 reply,
        // which calls deliverOfflineRecords(true). Three failed writes deliver the collected
        // records at once with success set to false.
        new Thread() {
            @Override
            public void run() {
                boolean isSuccess = false;
                int i = 0;
                //当数据清除指令发送成功会跳出循环
                while (!isSuccess) {
                    try {
                        if (i == 3) {
                            isSuccess = true;
                            deliverOfflineRecords(false);
                        } else {
                            Thread.sleep(50);
                            isSuccess = sendClearOffline();
                            if (!isSuccess) i++;
                        }
                    } catch (InterruptedException e) {
                        // An interrupt is only logged; the loop goes on, and the interrupted
                        // attempt is not counted.
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * 将离线数据转交给客户端微站处理
     */
    private void deliverOfflineRecords(boolean success) {
        // Resets the offline flag before notifying, then hands the client a new list of the record
        // values and empties the map. A later call with no new records therefore delivers an empty
        // list.
        bleHelper.setOffUpdata(false);
        bleHelper.notifyOffComplete(success, new ArrayList<>(records.values()));
        records.clear();
    }

    /**
     * 获取初始值,
     * 发送同步时间、获取固件版本、绑定卡片、获取电量、获取离线数据
     */
    private void runCommandSequence(final int index) {
        // With index 0, commands 1 to 5 run in order on a background thread; any index of 1 or
        // more sends just that command once, with no retry. Before each retry, the loop stops if
        // BleHelper reports an empty address or no connection. After the first attempt plus ten
        // failed retries it calls reconnect. Either way, the later commands are never sent.
        new Thread() {
            @Override
            public void run() {
                try {
                    if (index >= 1) {
                        sendCommand(index);
                        return;
                    }

                    for (int i = 1; i < 6; i++) {
                        int retry = 0;
                        boolean isSuccess = sendCommand(i);
                        while (!isSuccess) {
                            if (bleHelper.isEmptyAddress() || !bleHelper.isConnect()) {
                                if (bleHelper.getConfig().isDebug())
                                    Log.e(TAG, "空地址或蓝牙未连接，取消发送指令");
                                return;
                            }
                            isSuccess = sendCommand(i);
                            if (!isSuccess) retry++;
                            if (retry == 10) {
                                //重发十次仍失败,断开并重新连接
                                if (bleHelper.getConfig().isDebug())
                                    Log.e(TAG, "Disconnected from GATT server.");
                                reconnect();
                                return;
                            }
                        }

                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private boolean sendCommand(int i) throws InterruptedException {
        // Every call sleeps first, including retries: 1 s before the time sync and 50 ms before
        // other commands. Eleven attempts at the time sync therefore take at least 11 s.
        Thread.sleep(i == 1 ? 1000 : 50);
        boolean isSent = false;
        switch (i) {
            case 1:
                isSent = sendSyncTime();//蓝牙同步时间
                break;
            case 2:
                isSent = sendFirmwareQuery();//获取固件版本
                break;
            case 3:
                isSent = sendBindCard();//绑定蓝牙卡片
                break;
            case 4:
                isSent = sendPowerQuery();//查询电量
                //开启电量查询轮询
                setPollingEnabled(true);
                break;
            case 5:
                isSent = getOfflineData();//获取离线数据
                break;
            default:
                break;
        }
        return isSent;
    }

    /**
     * 获取离线数据
     */
    @Override
    public boolean getOfflineData() {
        // Also reachable from the client through Ble_Interface. Like the other send methods, it
        // logs a thrown exception and reports false.
        boolean isGetOfflineData = false;
        try {
            isGetOfflineData = GattUtil.write(bluetoothGatt, PacketUtils.buildPacket(PacketUtils.OFFLINE_DATA));
            if (bleHelper.getConfig().isDebug()) {
                Log.e(TAG, "发送是离线数据指令" + isGetOfflineData + "\t" + Arrays.toString(PacketUtils.buildPacket(PacketUtils.OFFLINE_DATA)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isGetOfflineData;
    }


    /**
     * 发送电量查询指令
     */
    private boolean sendPowerQuery() {
        boolean isSendPowerQuery = false;
        try {
            isSendPowerQuery = GattUtil.write(bluetoothGatt, PacketUtils.buildPacket(PacketUtils.ELECTRICITY));
            if (bleHelper.getConfig().isDebug()) {
                Log.e(TAG, "发送是电量的指令" + isSendPowerQuery + "\t" + Arrays.toString(PacketUtils.buildPacket(PacketUtils.ELECTRICITY)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSendPowerQuery;
    }

    /**
     * 发送固件版本查询指令
     */
    private boolean sendFirmwareQuery() {
        boolean isSendFirmwareQuery = false;
        try {
            isSendFirmwareQuery = GattUtil.write(bluetoothGatt, PacketUtils.buildPacket(PacketUtils.FIRMWARE_VERSION));
            if (bleHelper.getConfig().isDebug()) {
                Log.e(TAG, "发送是获取固件版本指令" + isSendFirmwareQuery + "\t" + Arrays.toString(PacketUtils.buildPacket(PacketUtils.FIRMWARE_VERSION)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSendFirmwareQuery;
    }

    /**
     * 发送绑定蓝牙的指令
     */
    private boolean sendBindCard() {
        //绑定蓝牙卡片
        boolean isSendBindCard = false;
        try {
            isSendBindCard = GattUtil.write(bluetoothGatt, PacketUtils.buildPacket(PacketUtils.BIND_CARD));
            if (bleHelper.getConfig().isDebug()) {
                Log.e(TAG, "绑定蓝牙卡片指令" + isSendBindCard + "\t" + Arrays.toString(PacketUtils.buildPacket(PacketUtils.BIND_CARD)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSendBindCard;
    }

    /**
     * 发送同步时间
     */
    private boolean sendSyncTime() {
        boolean isSendSyncTime = false;
        try {
            // In the debug log, buildDeviceTime is called again, so the logged packet is built
            // separately from the one that was written.
            isSendSyncTime = GattUtil.write(bluetoothGatt, PacketUtils.buildPacket(ByteUtils.buildDeviceTime()));
            if (bleHelper.getConfig().isDebug()) {
                Log.e(TAG, "发送蓝牙同步时间指令:" + isSendSyncTime + "\t" + Arrays.toString(PacketUtils.buildPacket(ByteUtils.buildDeviceTime())));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSendSyncTime;
    }

    /**
     * 发送清除离线数据指令
     */
    public boolean sendClearOffline() {
        boolean isSendClearOffline = false;
        try {
            // finishOfflineRead calls this up to three times. A true result only means the write
            // was accepted; the type-3 reply confirms that the device cleared its data.
            isSendClearOffline = GattUtil.write(bluetoothGatt, PacketUtils.buildPacket(PacketUtils.CLEAR_OFFLINE_DATA));
            if (bleHelper.getConfig().isDebug()) {
                Log.e(TAG, "发送清除离线数据指令:" + isSendClearOffline + "\t" + Arrays.toString(PacketUtils.buildPacket(PacketUtils.CLEAR_OFFLINE_DATA)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSendClearOffline;
    }


    /**
     * @param data 回复的数据
     * @apiNote 发送告知在线数据获取成功
     */
    private void sendOnlineAck(byte[] data) {
        try {
            //在线获取
            if (data.length > 1) {
                // Overwrites byte 1 of the caller's array in place with 0x55 and echoes the rest
                // of the punch packet back. The type-6 handler passes a clone because lastResponse
                // holds the original array, which duplicate detection still compares against.
                data[1] = (byte) 0x55;
            }
            boolean isSendOnlineAck = GattUtil.write(bluetoothGatt, PacketUtils.buildPacket(data));
            if (bleHelper.getConfig().isDebug()) {
                Log.e(TAG, "发送告知在线数据获取成功指令:" + isSendOnlineAck + "\t" + Arrays.toString(PacketUtils.buildPacket(data)));
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    //获取离线数据的请求协议数组
    byte[] commandBuffer = new byte[]{
            (byte) 0xAA, (byte) 0x55, 0x02, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00};

    /**
     * 按消息类型组装并发送获取离线数据指令
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        // The no-argument Handler binds to the looper of the thread that creates the service, so
        // writes run there and not in the caller. Each case edits the shared commandBuffer in
        // place. Bytes 3–4 hold a big-endian start index and, in cases 2–5, bytes 5–6 hold a
        // big-endian end index; for example, 300 becomes 0x01, 0x2C.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1://旧版本
                    // A single-index request. Bytes 5–6 are not touched here, so they keep
                    // whatever an earlier grouped request wrote.
                    int requestIndex = (int) msg.obj;
                    commandBuffer[3] = (byte) ((requestIndex >> 8) & 0xFF);
                    commandBuffer[4] = (byte) (requestIndex & 0xFF);
                    break;
                case 2://剩余不足5条时重发当前组
                case 3://重发当前组
                    // Clearing the indices before each group request restarts the count of five
                    // for the group being asked for.
                    receivedIndices.clear();
                    int currentGroupEnd = (int) msg.obj;
                    // Re-requests the five records ending at currentGroupEnd. For example, 10
                    // gives 6–10, and 20 with offlineTotal 23 gives 16–20.
                    commandBuffer[3] = (byte) ((currentGroupEnd - 4) >> 8 & 0xFF);
                    commandBuffer[4] = (byte) ((currentGroupEnd - 4) & 0xFF);
                    commandBuffer[5] = (byte) (currentGroupEnd >> 8 & 0xFF);
                    commandBuffer[6] = (byte) (currentGroupEnd & 0xFF);
                    break;
                case 4://获取下一组5组
                    receivedIndices.clear();
                    // Asks for the five records after the group just completed; for example, 10
                    // asks for 11–15.
                    int receivedGroupEnd = (int) msg.obj;
                    commandBuffer[3] = (byte) ((receivedGroupEnd + 1) >> 8 & 0xFF);
                    commandBuffer[4] = (byte) ((receivedGroupEnd + 1) & 0xFF);
                    commandBuffer[5] = (byte) ((receivedGroupEnd + 5) >> 8 & 0xFF);
                    commandBuffer[6] = (byte) ((receivedGroupEnd + 5) & 0xFF);
                    break;
                case 5://获取最后一组
                    receivedIndices.clear();
                    // Reached only with a multiple of 5 and fewer than five records left, so
                    // offlineTotal % 5 equals that remainder. For example, 20 with a total of 23
                    // asks for 21–23, and 5 with a total of 7 asks for 6–7.
                    int fullGroupsEnd = (int) msg.obj;
                    commandBuffer[3] = (byte) ((fullGroupsEnd + 1) >> 8 & 0xFF);
                    commandBuffer[4] = (byte) ((fullGroupsEnd + 1) & 0xFF);
                    commandBuffer[5] = (byte) ((fullGroupsEnd + offlineTotal % 5) >> 8 & 0xFF);
                    commandBuffer[6] = (byte) ((fullGroupsEnd + offlineTotal % 5) & 0xFF);
                    break;
            }
            //一包20个字节
            try {
                // Every case ends in this same write. A message whose what is not 1–5 resends
                // commandBuffer unchanged.
                boolean isSendOfflineMessage = GattUtil.write(bluetoothGatt, PacketUtils.buildPacket(commandBuffer));
                if (bleHelper.getConfig().isDebug()) {
                    Log.e(TAG, "发送获取离线数据指令：" + isSendOfflineMessage + " " + Arrays.toString(PacketUtils.buildPacket(commandBuffer)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 获取数据的接口回调,在这里接收蓝牙返回的数据,进行业务处理
     */
    DataCallback dataCallback = new DataCallback() {
        // Synchronized, so calls on this callback run one at a time while they update records,
        // currentIndex, offlineTotal and lastResponse.
        @Override
        public synchronized void onDataReceived(BluetoothGatt bluetoothGatt, String uuid, byte[] data) {

            long currentTime = System.currentTimeMillis();
            //防止数据重复未做处理
            if (data != null && (!Arrays.equals(lastResponse, data) || currentTime - lastResponseTime >= 50)) {
                if (bleHelper.getConfig().isDebug())
                    Log.e(TAG, "返回:" + Arrays.toString(data));
                // Time and bytes are recorded before the checksum test, so a corrupt packet also
                // becomes the reference for duplicate detection.
                lastResponseTime = currentTime;
                lastResponse = data;
                //校验和验证sum正确
                if (PacketUtils.checksum(data) == data[19]) {
                    //获取指令类型
                    switch (data[2]) {
                        case 0:
                            if (bleHelper.getConfig().isDebug())
                                Log.e(TAG, "同步时间成功！");
                            break;
                        case 1://离线总数
                            // The total is big-endian in bytes 3–4, so 0x00, 0x17 gives 23. The
                            // client is told only when the total is positive.
                            offlineTotal = ((data[3] & 0xFF) << 8) + (data[4] & 0xFF);
                            if (bleHelper.getConfig().isDebug())
                                Log.e(TAG, "离线总数为:" + offlineTotal);
                            if (offlineTotal > 0) {
                                //通知客户端离线总数
                                bleHelper.notifyOffData(offlineTotal);
                            }
                            break;
                        case 2: //离线数据
                            // Each record enters the map before its index drives the next request.
                            // A resent record replaces its copy by key and still goes through
                            // dispatchNextRequest.
                            String cardNo = PacketUtils.parseCardNo(data);
                            String cardTime = PacketUtils.parseCardTime(data);
                            //根据时间和卡号组合为key
                            records.put(cardTime + cardNo, new BTBean(cardNo, cardTime, bleHelper.getDevice().getMac()));
                            //记录当前的序号
                            currentIndex = ((data[14] & 0xFF) << 8) | (data[15] & 0xFF);
                            if (bleHelper.getConfig().isDebug())
                                Log.e(TAG, "" + currentIndex);
                            //通知客户端微站,目前离线数据读取到第几条
                            bleHelper.notifyOffProgress(offlineTotal, currentIndex);
                            String message = "[当前第" + currentIndex + "条,卡号:" + cardNo + "刷卡时间:" + cardTime;
                            if (bleHelper.getConfig().isDebug())
                                Log.e(TAG, message);
                            // Called after every record to choose the next group request, a
                            // resend, or the clear step.
                            dispatchNextRequest();
                            break;
                        case 3:
                            if (bleHelper.getConfig().isDebug())
                                Log.e(TAG, "数据清除成功！");
                            // A type-3 reply confirms the clear and delivers the records with
                            // success set to true.
                            deliverOfflineRecords(true);
                            break;
                        case 4: {
                            //查询电量
                            int elect = DataParser.getElectricLevel(data[3], data[4]);
                            // Charging is shown by byte 5 being 1. DataParser reads the level from
                            // bytes 3–4 and the last-charge time from the whole packet.
                            if (bleHelper.getConfig().isDebug())
                                Log.e(TAG, "电量为:" + elect + "% 距上次充电已" + DataParser.describeTimeAgo(data) + "   " + "是否在充电：" + (data[5] == 1));
                            // 这里通知到了客户端的微站,客户端拿到了电量
                            bleHelper.notifyElectric(elect, DataParser.readTimestampMillis(data), data[5] == 1);
                        }
                        break;
                        case 5://IOT可以升级
                            if (bleHelper.getConfig().isDebug())
                                Log.e(TAG, "IOT可以升级");
                            break;
                        case 6: {
                            String cardNo1 = PacketUtils.parseCardNo(data);
                            String cardTime1 = PacketUtils.parseCardTime(data);
                            // 判断打卡数据是否重复，如果不重复发给客服端微站并更新打卡数据，重复则忽略
                            if (lastCardNo != null && lastCardNo.equals(cardNo1) && lastCardTime != null && lastCardTime.equals(cardTime1)) {
                                if (bleHelper.getConfig().isDebug())
                                    Log.e(TAG, "在线打卡出现重复数据，已忽略");
                            } else {
                                // A punch that differs from the last one in card or time is
                                // delivered and becomes the new reference, so only back-to-back
                                // repeats are filtered.
                                bleHelper.OnPunch(new BTBean(cardNo1, cardTime1, bleHelper.getDevice().getMac())); //蓝牙在线打卡回调通知微站
                                lastCardNo = cardNo1;
                                lastCardTime = cardTime1;
                            }

                            //拷贝一份数据再发回蓝牙,避免data对象被修改
                            sendOnlineAck(data.clone());//发送告知在线数据获取成功指令

                            if (bleHelper.getConfig().isDebug())
                                Log.e(TAG, "卡号:" + cardNo1 + "时间:" + cardTime1);
                            //正在读取离线数据时重新获取当前离线数据
                            if (bleHelper.isOffUpdata()) {
                                // During an offline read, a punch causes a request for index
                                // currentIndex − 1 through handler case 1 after 100 ms, once at
                                // least one record has arrived.
                                if (currentIndex > 0) {
                                    if (bleHelper.getConfig().isDebug())
                                        Log.e(TAG, "在线打卡后重新获取当前离线数据");
                                    Message msg = new Message();
                                    msg.what = 1;
                                    msg.obj = currentIndex - 1;
                                    messageHandler.sendMessageDelayed(msg, 100);
                                }
                            }
                        }
                        break;
                        case 7: {//固件版本号
                            // When byte 3 is 0, bytes 6–11 each become a two-digit field, so bytes
                            // 1, 2, 3, 4, 5, 6 give V0102-03040506. Byte 4 equal to 1 then marks
                            // the device as bound.
                            if (data[3] == 0) {
                                //版本查询
                                String v1 = String.format("%02d", data[6]);
                                String v2 = String.format("%02d", data[7]);
                                String v3 = String.format("%02d", data[8]);
                                String c1 = String.format("%02d", data[9]);
                                String c2 = String.format("%02d", data[10]);
                                String c3 = String.format("%02d", data[11]);

                                String version = "V" + v1 + v2 + "-" + v3 + c1 + c2 + c3;
                                bleHelper.getDevice().setVersion(version);
                                //通知版本号
                                bleHelper.notifyVersion(version);
                                //判断是否被绑定
                                if (data[4] == 1) {
                                    if (bleHelper.getConfig().isDebug())
                                        Log.e(TAG, "已经被绑定，固件版本号为：" + version);
                                } else {
                                    if (bleHelper.getConfig().isDebug())
                                        Log.e(TAG, "没有绑定，固件版本号为：" + version);
                                }
                            } else if (data[3] == 1) {
                                //绑定蓝牙卡片
                                switch (data[4]) {
                                    case 0:
                                        if (bleHelper.getConfig().isDebug())
                                            Log.e(TAG, "解除绑定成功！");
                                        break;
                                    case 1:
                                        if (bleHelper.getConfig().isDebug())
                                            Log.e(TAG, "绑定成功！");
                                        break;
                                    default:
                                        break;
                                }
                            } else if (data[3] == 2) {
                                if (bleHelper.getConfig().isDebug())
                                    Log.e(TAG, "绑定成功！");
                            }
                        }
                        break;

                    }
                } else {
                    // A failed checksum is only logged, and no resend or request is triggered.
                    if (bleHelper.getConfig().isDebug())
                        Log.e(TAG, "checksum错误！");
                }
            } else {
                //返回重复数据不处理
                lastResponseTime = currentTime;
                // Ignored packets also refresh the timestamp, so identical packets arriving every
                // 30 ms keep being dropped for as long as the stream lasts.
                lastResponse = data;
                if (bleHelper.getConfig().isDebug())
                    Log.e(TAG, "忽略重复回复:" + Arrays.toString(data));
            }
        }
    };

    //获取离线数据,下一包的请求处理
    private void dispatchNextRequest() {
        //离线数据个数减去当前序号=剩多少条
        int remainingOffCount = offlineTotal - currentIndex;
        // Each index is added only once, so a record received twice still counts as one of the
        // five.
        if (!receivedIndices.contains(currentIndex)) {
            receivedIndices.add(currentIndex);
        }
        Message message = new Message();
        // Reaching offlineTotal ends the read, whatever the group contents are.
        if (remainingOffCount == 0) {//获取到离线数据和本地离线一样,跳转数据清空指令
            if (bleHelper.getConfig().isDebug()) {
                Log.e(TAG, "离线数据读取完成" + records.toString());
            }
            finishOfflineRead(); //发送数据清空指令
            return;
        }
        // Old-version devices are asked for the next index after each record, with no grouping.
        if (oldVersion) {//旧版本
            message.what = 1;
            message.obj = currentIndex + 1;
            messageHandler.sendMessage(message);
            return;
        }
        // Groups run 1–5, 6–10 and so on, so only a group's last index, a multiple of 5, triggers
        // the next request; other records just accumulate.
        if (currentIndex % 5 != 0) {//非每5条首条数据,不处理
            return;
        }
        // Example with offlineTotal 23. At currentIndex 10, 13 remain: five received indices ask
        // for 11–15 (case 4), and fewer resend 6–10 (case 3). At currentIndex 20, 3 remain: five
        // received indices ask for 21–23 (case 5), and fewer resend 16–20 (case 2).
        if (remainingOffCount < 5) {//获取最后一组离线数据
            if (receivedIndices.size() == 5) {
                message.what = 5;
                message.obj = currentIndex;
                messageHandler.sendMessage(message);
                if (bleHelper.getConfig().isDebug()) {
                    Log.e(TAG, "获取最后一组数据");
                }
            } else {
                message.what = 2;
                message.obj = currentIndex;
                messageHandler.sendMessage(message);
                if (bleHelper.getConfig().isDebug()) {
                    Log.e(TAG, "剩余不足5条,重发当前组");
                }
            }
        } else {//获取一组5条离线数据
            if (receivedIndices.size() != 5) {
                message.what = 3;
                message.obj = currentIndex;
                messageHandler.sendMessage(message);
                if (bleHelper.getConfig().isDebug()) {
                    Log.e(TAG, "重发当前组");
                }
            } else {
                message.what = 4;
                message.obj = currentIndex;
                messageHandler.sendMessage(message);
                if (bleHelper.getConfig().isDebug()) {
                    Log.e(TAG, "发信息获取下一组");
                }
            }
        }
    }

    /**
     * Starts an offline read with a fresh 20-byte request, whose bytes 3–4 are the start index and
     * 5–6 the end index. Old-version devices get start 1, if a total is known, and end 0. Newer
     * devices get 1 to min(offlineTotal, 5), so a total of 3 requests 1–3 and a total of 12
     * requests 1–5.
     */
    private void sendOfflineRequest() {
        receivedIndices.clear();
        oldVersion = !bleHelper.isNewVersion();
        byte[] request = new byte[]{
                (byte) 0xAA, (byte) 0x55, 0x02, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00};
        if (oldVersion) {
            if (offlineTotal > 0) {
                request[4] = 0x01;
            }
        } else {
            // With a total below 5 the first request already covers every record. The last one
            // then gives a remainder of 0 in dispatchNextRequest, which goes straight to the clear
            // step.
            boolean lessThanFive = offlineTotal < 5; //离线总条数是否小于5
            request[4] = 0x01;
            request[5] = (byte) ((lessThanFive ? offlineTotal : 5) >> 8 & 0xFF);
            request[6] = (byte) ((lessThanFive ? offlineTotal : 5) & 0xFF);
        }
        try {
            //发送获取离线数据指令
            boolean isSendRequest = GattUtil.write(bluetoothGatt, PacketUtils.buildPacket(request));
            if (bleHelper.getConfig().isDebug()) {
                Log.e(TAG, "发送获取数据指令" + Arrays.toString(PacketUtils.buildPacket(request)) + "  返回" + isSendRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //开始离线数据的读取,发送离线数据请求指令
    @Override
    public void OnStartOffLineData() {
        //正在读取离线数据,设置为true
        bleHelper.setOffUpdata(true);
        //蓝牙的离线数据集合
        records.clear();
        //发送读取离线数据的指令
        sendOfflineRequest();
    }

    //GATT连接回调
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // A connected event while BleHelper already reports a connection is ignored. Otherwise the
        // client is told it is connected as soon as discovery has been requested, before services
        // are known, and the handle is given to BleHelper. A disconnected event always leads to
        // reconnect.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if (bleHelper.getConfig().isDebug())
                Log.e(TAG, "status = " + status + "newState = " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                //已经连接的时候不处理回调
                if (bleHelper.isConnect()) {
                    if (bleHelper.getConfig().isDebug())
                        Log.e(TAG, "已经是连接状态，请求被忽略。");
                } else if (!gatt.discoverServices()) {
                    //发现服务失败,重新连接
                    reconnect();
                } else {
                    //更新蓝牙连接状态,并设置设备的连接状态
                    //通知微站,蓝牙连接成功
                    bleHelper.notifyConnected(true);
                    bleHelper.getDevice().setConnect(true);
                    //设置命令操作的对象
                    bleHelper.setGatt(gatt);
                    if (bleHelper.getConfig().isDebug())
                        Log.e(TAG, "尝试在成功连接后发现服务。");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                //连接断开,直接重新连接
                reconnect();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Commands start only after notifications are enabled on the service characteristic. A
            // false result, an exception or a non-success discovery status all lead to reconnect.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    //只有服务发现的成功,跳转到获取初始值
                    if (GattUtil.enableNotification(gatt, serviceUuid, characteristicUuid)) {
                        //BLE的服务发现并且参数都设置完成后,才开始对BLE设备进行指令操作
                        runCommandSequence(0);
                    } else {
                        //服务的发现失败,重新连接
                        reconnect();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    reconnect();
                }
            } else {
                //服务的发现失败,重新连接
                reconnect();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Write results matter only during OTA: a success advances the updater, and a failure
            // reports the status code and stops it. Outside OTA, the send methods rely only on the
            // return value of GattUtil.write.
            if (bleHelper.isOtaUpdata()) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    String message = "Gatt write fail,errCode:" + status;
                    bleHelper.sendErrorMessage(message);
                    bleHelper.setStopped(true);
                } else {
                    bleHelper.updater.onWriteSuccess();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            //gatt收到写入信息
            Log.e(TAG, "characteristic:" + characteristic.getUuid());
            // While an update runs, notification values go to the OTA updater. Otherwise they go
            // to GattUtil, with which onCreate registered dataCallback.
            if (bleHelper.isOtaUpdata()) {
                bleHelper.updater.onNotify(characteristic.getValue());
            } else {
                GattUtil.dispatchCharacteristic(gatt, characteristic);
            }
        }


        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Marks the descriptor write as done in GattUtil, whatever the status.
            GattUtil.setDescriptorWritten(gatt, true);
        }

    };

}
