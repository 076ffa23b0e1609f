/*
 * Connects to a device by MAC string and disconnects, each given a Context.
 */
package com.drasano.bluetoothlibrary.itf;

import android.content.Context;

public interface IBleOperation {

    void connect(Context context, String mac);

    void disconnect(Context context);
}
