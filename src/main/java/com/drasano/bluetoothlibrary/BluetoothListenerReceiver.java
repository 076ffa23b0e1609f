/*
 * Listens for Bluetooth adapter state broadcasts and passes only the fully-on and fully-off states
 * to a single listener. STATE_ON reports true and STATE_OFF reports false. The turning-on and
 * turning-off states are only logged. Intents with another action, or with no action, are ignored.
 */
package com.drasano.bluetoothlibrary;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 蓝牙广播
 */

public class BluetoothListenerReceiver extends BroadcastReceiver {
    /**
     * May be null; the state changes are then only logged.
     */
    private BluetoothStateListener listener;//广播的监听回调

    protected BluetoothListenerReceiver(BluetoothStateListener listener ){
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Guards against a null intent or action before comparing actions.
        if (intent == null || intent.getAction() == null) return;
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            // A missing EXTRA_STATE reads as 0. That value matches none of the cases and falls to
            // default.
            int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            switch (blueState) {
                case BluetoothAdapter.STATE_TURNING_ON://正在打开
                    Log.e(getClass().getSimpleName(), "onReceive---------蓝牙正在打开中");
                    break;
                case BluetoothAdapter.STATE_ON://已经打开
                    Log.e(getClass().getSimpleName(), "onReceive---------蓝牙已经打开");
                    if (listener != null){

                        listener.onStateChanged(true);
                    }
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF://正在关闭
                    Log.e(getClass().getSimpleName(), "onReceive---------蓝牙正在关闭中");
                    break;
                case BluetoothAdapter.STATE_OFF://已经关闭
                    Log.e(getClass().getSimpleName(), "onReceive---------蓝牙已经关闭");
                    if (listener != null){
                        listener.onStateChanged(false);
                    }
                    break;
                default:
                    break;
            }
        }
    }
    //蓝牙状态的回调
    public interface BluetoothStateListener {
        void onStateChanged(boolean isOpen);
    }
}
