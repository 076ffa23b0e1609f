/*
 * Single shared entry point that tracks the current BLE device and fans device events out to
 * registered callbacks. initialize must run before getInstance, and each call replaces the shared
 * instance. connect and disconnect start and stop BluetoothLeService, and the gatt the OTA update
 * needs is handed in through setGatt. startOtaUpdate starts a firmware transfer, then a worker
 * thread polls the transfer and sends progress or error messages to handler. handler turns those
 * messages into progress, completion or failure notifications and clears the running flags. Every
 * notify method posts one runnable per enabled callback to the same handler, so callbacks run on
 * that handler's thread.
 */
package com.drasano.bluetoothlibrary;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ota.library.BaseGattTask;
import com.ota.library.GattUtil;
import com.ota.library.OtaTransfer;
import com.drasano.bluetoothlibrary.bean.BLEDevice;
import com.drasano.bluetoothlibrary.bean.BTBean;
import com.drasano.bluetoothlibrary.itf.BleCallBack;
import com.drasano.bluetoothlibrary.itf.Ble_Interface;
import com.drasano.bluetoothlibrary.itf.IBleOperation;
import com.drasano.bluetoothlibrary.utils.ByteUtils;

import java.util.ArrayList;
import java.util.List;

public class BleHelper implements IBleOperation {
    private static final String TAG = "BleHelper";
    private BleConfig config;
    /**
     * Registered listeners. Disabled entries stay in the list until the next addCallBack prunes
     * them, and every notify method skips them meanwhile.
     */
    private List<BleCallBack> callBacks;
    /**
     * One device object lives as long as the helper; connect clears it and reuses it for the new
     * mac.
     */
    private BLEDevice device = new BLEDevice();
    /**
     * Set only by initialize. A second initialize drops the earlier helper along with its
     * callbacks, device and OTA state.
     */
    private static BleHelper instance;
    private Ble_Interface listener;

    public static BleHelper getInstance() {
        // Calling this before initialize throws ExceptionInInitializerError rather than returning
        // null.
        if (instance == null)
            throw new ExceptionInInitializerError("Please initialize before use!");
        return instance;
    }

    private BleHelper(BleConfig config) {
        this.config = config;
        callBacks = new ArrayList<>();
    }

    /**
     * 初始化默认配置
     *
     * @return instance
     */
    public static BleHelper initialize() {
        return initialize(new BleConfig());
    }

    /**
     * 根据配置初始化
     *
     * @param config 配置信息
     * @return instance
     */
    public static BleHelper initialize(BleConfig config) {
        instance = new BleHelper(config);
        return instance;
    }

    /**
     * 是否需要更新版本
     */
    public boolean isUpdateVersion(String newVersion) {
        // Holds only for CAIJIKA devices whose version is longer than 8 characters and is not the
        // all-zero string. The last 8 characters are compared as an integer: "V1-20000000" against
        // newVersion "20000001" gives true. A non-numeric tail or newVersion makes parseInt throw
        // NumberFormatException.
        return getDevice().getDevType() == BLEDevice.DeviceType.CAIJIKA
                && !getVersion().equals("V0000-00000000")
                && getVersion().length() > 8
                && Integer.parseInt(getVersion().substring(getVersion().length() - 8)) < Integer.parseInt(newVersion);
    }

    /**
     * 是否已经连接
     */
    public boolean isConnect() {
        return getDevice().isConnect();
    }

    /**
     * True from the start of startOtaUpdate until the transfer is refused, completes or fails.
     * handler also checks it so that completion is reported only once.
     */
    private boolean otaUpdata = false;

    public boolean isOtaUpdata() {
        return otaUpdata;
    }

    /**
     * Stored here for package code through setOffUpdata; this class never reads it itself.
     */
    private boolean offUpdata = false;

    public boolean isOffUpdata() {
        return offUpdata;
    }

    private void setOtaUpdata(boolean otaUpdata) {
        this.otaUpdata = otaUpdata;
    }

    void setOffUpdata(boolean offUpdata) {
        this.offUpdata = offUpdata;
    }

    /**
     * Volatile because handler's thread and the OTA worker thread both write it, and the worker's
     * loop reads it on every pass.
     */
    private volatile boolean stopped = false;

    private boolean isStopped() {
        return stopped;
    }

    void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    /**
     * 获取配置信息
     *
     * @return BleConfig
     */
    public BleConfig getConfig() {
        return config;
    }

    /**
     * 获取当前设备信息
     *
     * @return BLEDevice
     */
    public BLEDevice getDevice() {
        return device;
    }

    /**
     * 设置接口监听
     */
    BleHelper setListener(Ble_Interface listener) {
        this.listener = listener;
        return this;
    }

    /**
     * 添加回调，并移除已失效的回调
     */
    public BleHelper addCallBack(BleCallBack callBack) {
        callBacks.add(callBack);
        // Pruning runs after the add, so a callback that is already disabled is dropped at once.
        removeDisabledCallBacks();
        return this;
    }

    private void removeDisabledCallBacks() {
        // Disabled entries are collected first and removed afterwards, because removing inside the
        // for-each loop would throw ConcurrentModificationException.
        List<BleCallBack> disabledCallBacks = new ArrayList<>();
        for (BleCallBack callBack : callBacks) {
            if (callBack.isDisabled()) {
                disabledCallBacks.add(callBack);
            }
        }
        if (!disabledCallBacks.isEmpty())
            callBacks.removeAll(disabledCallBacks);
    }

    /**
     * 移除回调
     *
     * @param btCallBack 要移除的回调
     */
    public void remoCallBack(BleCallBack btCallBack) {
        // remove compares with equals, and an unregistered callback leaves the list unchanged.
        if (callBacks != null)
            callBacks.remove(btCallBack);
    }

    /**
     * Called from package code. startOtaUpdate refuses to run while this is still null.
     */
    void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    private BluetoothGatt gatt;

    private void startDeviceService(Context context, String mac) {
        // A null or empty mac only logs; the service started by connect's first step stays
        // stopped.
        if (mac == null || mac.isEmpty()) {
            Log.e(TAG, "The mac is empty.");
            return;
        }
        if (device.isConnect()) {
            if (mac.equals(device.getMac())) {
                Log.e(TAG, "The same mac device is connected.");
                return;
            }
        }
        // The shared device is reset and given the new mac before the service is started.
        device.clear();
        device.setMac(mac);
        Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
        context.startService(gattServiceIntent);
    }

    @Override
    public void connect(Context context, String mac) {
        // Locking keeps two connect calls from interleaving their stop and start steps.
        synchronized (this) {
            // Any running service is stopped and the stored mac blanked before the new one is
            // recorded.
            stopDeviceService(context);
            startDeviceService(context, mac);
        }
    }

    @Override
    public void disconnect(Context context) {
        stopDeviceService(context);
    }

    private void stopDeviceService(Context context) {
        // Blanking the mac makes isEmptyAddress return true after a disconnect.
        getDevice().setMac("");
        Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
        context.stopService(gattServiceIntent);
    }


    /**
     * 唤醒服务，连接指定设备
     * @param mac 设备mac地址
     */
    public void WakeUpService(Context context, String mac) {
        connect(context, mac);
    }

    /**
     * 开始离线数据
     */
    public void startOffLineData() {
        // Does nothing until package code has called setListener.
        if (listener != null) {
            listener.OnStartOffLineData();
        }
    }

    private boolean hasGattService() {
        //获取OTA服务
        BluetoothGattService gattService = gatt.getService(GattUtil.OTA_SERVICE_UUID);
        return gattService != null;
    }

    private class GattOtaTask extends BaseGattTask {
        @Override
        public boolean prepare(BluetoothGatt gatt) {
            return super.prepare(gatt);
        }
    }

    /**
     * 开始OTA升级
     *
     * @param filepath 固件文件路径
     */
    public void startOtaUpdate(String filepath) {
        if (gatt == null) {
            if (getConfig().isDebug()) {
                Log.e(TAG, "没有找到蓝牙服务！");
            }
            return;
        }
        // The flag is raised before the transfer starts and lowered again below if the transfer is
        // refused.
        setOtaUpdata(true);//开始升级标识
        GattOtaTask gattTask = new GattOtaTask();
        gattTask.prepare(gatt);
        // Short-circuit order means transfer is never attempted when the device has no OTA
        // service.
        if (!hasGattService() ||
                updater.transfer(filepath, gattTask) != GattUtil.OtaResult.OTA_RESULT_SUCCESS) {
            setOtaUpdata(false);
            return;//升级失败
        }
        // An earlier run leaves stopped true, which would end the new worker loop at once.
        setStopped(false);
        new Thread(otaRunnable).start();//开启线程升级
    }

    /**
     * Shared by startOtaUpdate, which begins the transfer, and the worker, which steps it with
     * next or ends it with abort.
     */
    OtaTransfer updater = new OtaTransfer();
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        int[] updateData;
        int progress = 0;
        int speed = 0;
        int elapsed = 0;

        @Override
        public void handleMessage(Message msg) {
            // A message is dropped when the handling thread has been interrupted.
            if (Thread.currentThread().isInterrupted())
                return;
            switch (msg.what) {
                case updateMsg://升级进度
                    updateData = msg.getData().getIntArray(ByteUtils.UPDATE_DATA);
                    // An empty payload is ignored. Otherwise the array must hold at least three
                    // ints: progress, speed and elapsed.
                    if (updateData == null || updateData.length == 0) {
                        break;
                    }
                    progress = updateData[0];
                    speed = updateData[1];
                    elapsed = updateData[2];
                    //判断升级的百分比
                    if (progress < 100) {//设置进度
                        notifyOtaProgress(progress, speed, elapsed);
                    } else if (isOtaUpdata()) {//升级的百分比等于100，升级结束，设置升级完成
                        setStopped(true);
                        setOtaUpdata(false);
                        notifyOtaComplete();//通知升级完成
                    }
                    break;
                case errorMsg://升级失败
                    // Any error stops the worker and clears the OTA flag before callbacks are told.
                    setStopped(true);
                    setOtaUpdata(false);
                    notifyOtaFail(msg.getData().getString(ByteUtils.ERROR_CODE));//通知升级失败
                    break;
            }
        }
    };

    /**
     * Message.what codes shared by the two send methods and handleMessage.
     */
    private final int updateMsg = 1;
    private final int errorMsg = 2;

    private void sendUpdateMessage(int[] data) {
        Message msg = new Message();
        msg.what = updateMsg;
        // The payload travels in the message Bundle under the key that handleMessage reads back.
        msg.getData().putIntArray(ByteUtils.UPDATE_DATA, data);
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    void sendErrorMessage(String error) {
        Message msg = new Message();
        msg.what = errorMsg;
        msg.getData().putString(ByteUtils.ERROR_CODE, error);
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    private Runnable otaRunnable = new Runnable() {
        @Override
        public void run() {
            // The same eight-slot array is filled by every updater.next call and sent with each
            // update message.
            int[] data = new int[8];
            // The loop ends once stopped is set, either by handler on completion or error, or
            // below on a failed step.
            while (!isStopped()) {
                try {
                    // Each poll waits 100 ms. An interrupt is only printed and polling continues.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // While the flag is set, the poll is skipped but the loop keeps going until
                // stopped.
                if (Thread.currentThread().isInterrupted())
                    continue;
                GattUtil.OtaResult result = updater.next(data);
                if (result == GattUtil.OtaResult.OTA_RESULT_SUCCESS) {//有效数据包
                    sendUpdateMessage(data);
                    continue;
                }
                //升级失败
                updater.abort();
                // Setting stopped here lets the loop exit at once instead of waiting for handler
                // to process the error.
                setStopped(true);
                sendErrorMessage(describeOtaResult(result));
            }
        }
    };



    /*
    *描述相应错误
    */
    private String describeOtaResult(GattUtil.OtaResult res) {
        // Results not listed below keep this text.
        String info = "Unknown error";
        switch (res) {
            case OTA_RESULT_SUCCESS:
                info = "SUCCESS";
                break;
            case OTA_RESULT_DEVICE_NOT_SUPPORT_OTA:
                info = "蓝牙服务禁用了OTA升级";
                break;
            case OTA_RESULT_OPEN_FIRMWAREFILE_ERROR:
                info = "打卡固件文件失败";
                break;
            case OTA_RESULT_DATA_RESPONSE_TIMEOUT:
                info = "等待数据包响应超时";
                break;
            case OTA_RESULT_RECEIVED_INVALID_PACKET:
                info = "传输失败，接收到无效包";
                break;
            case OTA_RESULT_SEND_META_ERROR:
                info = "发送标签头数据出错";
                break;
            case OTA_RESULT_FW_SIZE_ERROR:
                info = "蓝牙传输失败，固件包损坏";
                break;
            case OTA_RESULT_FW_VERIFY_ERROR:
                info = "传输失败，验证失败";
                break;
            case OTA_RESULT_META_RESPONSE_TIMEOUT:
                info = "等待超时";
                break;
            case OTA_RESULT_PKT_CHECKSUM_ERROR:
                info = "传输失败,固件校验失败";
                break;
            case OTA_RESULT_PKT_LEN_ERROR:
                info = "传输失败";
                break;
        }
        return info;
    }

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean notUpdata = false;//true :本地已有固件无需升级!  false:本地无固件或无最新版本固件

    public void setNotUpdata(boolean notUpdata) {
        this.notUpdata = notUpdata;
    }

    public boolean isNotUpdata() {
        return notUpdata;
    }

    /*                 Ble重复接口回调相关               */

    /**
     * 发送电量相关信息
     *
     * @param electric 电量大小
     * @param lastTime 充电剩余时间
     * @param isCharge 是否充电
     */
    void notifyElectric(final int electric, final long lastTime, final boolean isCharge) {
        // The device is updated at once on the caller's thread, so getDevice shows the new values
        // even before the posted callbacks run.
        getDevice().setElectric(electric);
        getDevice().setLastTime(lastTime);
        getDevice().setIscharge(isCharge);
        for (final BleCallBack callBack : callBacks) {
            // Disabled state is checked when posting; each enabled callback gets its own runnable
            // on handler.
            if (callBack.isDisabled()) continue;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callBack.OnElectric(electric, lastTime, isCharge);
                }
            });
        }
    }

    /**
     * 接收到打卡数据，通知回调
     *
     * @param btBean 模型
     */
    public void OnPunch(final BTBean btBean) {
        for (final BleCallBack callBack : callBacks) {
            if (callBack.isDisabled()) continue;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callBack.OnPunch(btBean);
                }
            });
        }
    }

    /**
     * 成功上传 实时打卡条数
     */
    public void OnSuccessfulUpload() {
        for (final BleCallBack callBack : callBacks) {
            if (callBack.isDisabled()) continue;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callBack.OnSuccessfulUpload();
                }
            });
        }
    }

    /**
     * 匹配电瓶电箱成功
     */
    public void OnCacheMatchSuccess() {
        for (final BleCallBack callBack : callBacks) {
            if (callBack.isDisabled()) continue;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callBack.OnCacheMatchSuccess();
                }
            });
        }
    }

    /**
     * 当前匹配电瓶已完成百分比
     */
    public void OnCachingTaskUpdate() {
        for (final BleCallBack callBack : callBacks) {
            if (callBack.isDisabled()) continue;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callBack.OnCachingTaskUpdate();
                }
            });
        }
    }

    /**
     * 成功上传 离线打卡记录
     */
    public void OnOffDataSuccessfulUpload() {
        for (final BleCallBack callBack : callBacks) {
            if (callBack.isDisabled()) continue;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callBack.OnOffDataSuccessfulUpload();
                }
            });
        }
    }

    /**
     * 返回版本号
     *
     * @param version 版本号
     */
    void notifyVersion(final String version) {
        for (final BleCallBack callBack : callBacks) {
            if (callBack.isDisabled()) continue;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callBack.OnVersion(version);
                }
            });
        }
    }

    /**
     * 一条离线打卡
     */
    void notifyOffData(final int value) {
        for (final BleCallBack callBack : callBacks) {
            if (callBack.isDisabled()) continue;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callBack.OnOffData(value);
                }
            });
        }
    }

    /**
     * 是否连接
     */
    void notifyConnected(final boolean connected) {
        for (final BleCallBack callBack : callBacks) {
            if (callBack.isDisabled()) continue;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callBack.OnConnected(connected);
                }
            });
        }
    }

    /**
     * 总共多少条离线打卡，本次获取到第几条
     *
     * @param sum 总条数
     * @param cur 当前条数
     */
    void notifyOffProgress(final int sum, final int cur) {
        for (final BleCallBack callBack : callBacks) {
            if (callBack.isDisabled()) continue;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callBack.OnOffProgress(sum, cur);
                }
            });
        }
    }

    /**
     * 离线打卡获取完成
     *
     * @param complete 是否完成
     * @param list     离线打卡记录
     */
    void notifyOffComplete(final boolean complete, final ArrayList<BTBean> list) {
        for (final BleCallBack callBack : callBacks) {
            if (callBack.isDisabled()) continue;
            // With complete false nothing is posted, so callbacks hear only about finished lists.
            if (complete) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.OnOffComplete(list);
                    }
                });
            }
        }
    }

    /**
     * Ota升级
     */
    private void notifyOtaProgress(final int progress, final int speed, final int elapsed) {
        // Logs progress, speed in bytes and elapsed seconds only when debug is on.
        if (getConfig().isDebug()) {
            Log.e(TAG, "固件升级：进度" + progress + "\t\t\t\t速度" + speed + "byte\t\t\t\t用时" + elapsed + "S");
        }
        for (final BleCallBack callBack : callBacks) {
            if (callBack.isDisabled()) continue;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callBack.OnOTAProgress(progress, speed, elapsed);
                }
            });
        }
    }

    /**
     * Ota升级完成
     */
    private void notifyOtaComplete() {
        if (getConfig().isDebug()) {
            Log.e(TAG, "固件升级完成");
        }
        for (final BleCallBack callBack : callBacks) {
            if (callBack.isDisabled()) continue;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callBack.OnOTAComplete();
                }
            });
        }
    }

    /**
     * Ota升级失败
     */
    private void notifyOtaFail(final String errMsg) {
        for (final BleCallBack callBack : callBacks) {
            if (callBack.isDisabled()) continue;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callBack.OnOTAFail(errMsg);
                }
            });
        }
    }

    public boolean isEmptyAddress() {

        // Reads through the static instance. The mac is empty after disconnect or a failed connect
        // until a new one is set.
        return instance.getDevice().getMac().isEmpty();
    }

    /**
     * 当前版本
     */
    public String getVersion() {
        return getDevice().getVersion();
    }

    /**
     * 是否是最新版本
     */
    public boolean isNewVersion() {
        // The length check runs first so substring cannot fail on short versions. Example:
        // "V1-12345678" gives 12345678, which is below 20170824, so the result is false. A
        // non-numeric tail throws NumberFormatException.
        return getVersion().length() > 8 &&
                !getVersion().equals("V0000-00000000")
                && Integer.parseInt(getVersion().substring(getVersion().length() - 8)) >= 20170824;
    }
}
