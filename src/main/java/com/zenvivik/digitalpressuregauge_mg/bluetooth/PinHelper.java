/*
 * Calls setPin(byte[]) by reflection on the given device class, passing the string's
 * default-charset bytes.
 */
package com.zenvivik.digitalpressuregauge_mg.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

public class PinHelper {

    /**
     * Always returns true; the reflected result is only logged, and any reflection failure is
     * printed and swallowed.
     */
    public static boolean setPin(Class<? extends BluetoothDevice> btClass, BluetoothDevice btDevice,
                                 String str) {
        try {
            Boolean returnValue = (Boolean) btClass.getDeclaredMethod("setPin", byte[].class)
                    .invoke(btDevice, new Object[]{str.getBytes()});

            Log.d("returnValue", "" + returnValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;

    }

}
