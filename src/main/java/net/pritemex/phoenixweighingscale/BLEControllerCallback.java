/*
 * Declares the callbacks a Bluetooth controller uses to pass notification bytes, errors,
 * disconnection, scan results and progress text to a listener.
 */
package net.pritemex.phoenixweighingscale;

import android.bluetooth.BluetoothDevice;

import java.util.HashMap;

public interface BLEControllerCallback {
    void NotificationReceived(byte[] NotificationDataP);
    void ErrorsOccured(String ErrorsP);
    void DeviceIsDisconnected();
    void OnBleScanComplete(HashMap<String, BluetoothDevice> DevicesP);
    void ShowProgressMessage(String MessageP);
}
