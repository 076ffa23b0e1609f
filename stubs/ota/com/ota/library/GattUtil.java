/*
 * Stand-in for the OTA library com.ota.library, which no registry serves: a small replacement that
 * really moves a firmware file over one GATT characteristic. See README.
 */
package com.ota.library;

import java.util.UUID;

public class GattUtil {

    public static final UUID OTA_SERVICE_UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    /** Written with the firmware frames; the device notifies its verdict on it. */
    public static final UUID OTA_CHARACTERISTIC_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");

    public enum OtaResult {
        OTA_RESULT_SUCCESS,
        OTA_RESULT_DEVICE_NOT_SUPPORT_OTA,
        OTA_RESULT_OPEN_FIRMWAREFILE_ERROR,
        OTA_RESULT_DATA_RESPONSE_TIMEOUT,
        OTA_RESULT_RECEIVED_INVALID_PACKET,
        OTA_RESULT_SEND_META_ERROR,
        OTA_RESULT_FW_SIZE_ERROR,
        OTA_RESULT_FW_VERIFY_ERROR,
        OTA_RESULT_META_RESPONSE_TIMEOUT,
        OTA_RESULT_PKT_CHECKSUM_ERROR,
        OTA_RESULT_PKT_LEN_ERROR
    }
}
