/*
 * Receives everything BleHelper reports: link state, version and battery, punches, offline-record
 * progress, OTA progress and upload events.
 */
package com.drasano.bluetoothlibrary.itf;

import com.drasano.bluetoothlibrary.bean.BTBean;

import java.util.List;

/**
 * App-side listener for BleHelper; every callback runs on the thread that initialized BleHelper.
 */
public interface BleCallBack {

    /**
     * A disabled callback is skipped when notifying and removed on the next addCallBack.
     */
    boolean isDisabled();

    void OnConnected(boolean connected);

    void OnVersion(String version);

    void OnElectric(int electric, long lastTime, boolean isCharge);

    void OnPunch(BTBean btBean);

    /**
     * The Example waits for this before it calls startOffLineData.
     */
    void OnOffData(int total);

    void OnOffProgress(int sum, int cur);

    /**
     * Delivers the fetched records as BTBean objects, which the Example writes to the database.
     */
    void OnOffComplete(List<BTBean> list);

    void OnOTAProgress(int progress, int speed, int elapsed);

    void OnOTAComplete();

    void OnOTAFail(String errMsg);

    void OnSuccessfulUpload();

    void OnCacheMatchSuccess();

    void OnCachingTaskUpdate();

    void OnOffDataSuccessfulUpload();
}
