/*
 * Scans for named BLE devices for five seconds, connects to one, and carries one characteristic in
 * both directions, reporting results through the registered BLEControllerCallback. StartScan fills
 * DevicesM from the scan callback and then hands a copy to OnBleScanComplete. ConnectToDevice
 * opens the GATT link, whose callback finds the service, stores CharacteristicM and turns on
 * notifications. SendData writes only while CharacteristicM is set, and any disconnect clears it.
 * SetCallBack must run before scanning or connecting, because CallbackM is used without a null
 * check.
 */
package net.pritemex.phoenixweighingscale;

import android.bluetooth.*;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.UUID;

/** The BLE link: scans for scales and carries a scale's serial characteristic both ways. */
public class BLEController {
    private static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFICATION_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long SCAN_PERIOD_MS = 5000;

    private final Context ContextM;
    private final Handler HandlerM = new Handler(Looper.getMainLooper());
    private final HashMap<String, BluetoothDevice> DevicesM = new HashMap<>();
    private BLEControllerCallback CallbackM;
    private BluetoothGatt GattM;
    private BluetoothGattCharacteristic CharacteristicM;

    /**
     * Devices are keyed by their advertised name, so nameless devices are skipped and a later
     * device with the same name replaces the earlier one.
     */
    private final BluetoothAdapter.LeScanCallback ScanCallbackM = (DeviceP, RssiP, ScanRecordP) -> {
        if (DeviceP.getName() != null) DevicesM.put(DeviceP.getName(), DeviceP);
    };

    private final BluetoothGattCallback GattCallbackM = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt GattP, int StatusP, int NewStateP) {
            // Any state other than connected counts as a drop, and clearing CharacteristicM makes
            // SendData report that the scale is not connected.
            if (NewStateP == BluetoothProfile.STATE_CONNECTED) {
                GattP.discoverServices();
            } else {
                CharacteristicM = null;
                CallbackM.DeviceIsDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt GattP, int StatusP) {
            BluetoothGattService ServiceL = GattP.getService(SERVICE_UUID);
            if (ServiceL == null) {
                CallbackM.ErrorsOccured("This device is not a scale");
                return;
            }
            // Notifications reach onCharacteristicChanged only after both steps: the local enable
            // and the descriptor write that follows.
            CharacteristicM = ServiceL.getCharacteristic(CHARACTERISTIC_UUID);
            GattP.setCharacteristicNotification(CharacteristicM, true);
            BluetoothGattDescriptor DescriptorL = CharacteristicM.getDescriptor(NOTIFICATION_UUID);
            DescriptorL.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            GattP.writeDescriptor(DescriptorL);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt GattP, BluetoothGattCharacteristic CharacteristicP) {
            CallbackM.NotificationReceived(CharacteristicP.getValue());
        }
    };

    public BLEController(Context ContextP) {
        ContextM = ContextP;
    }

    public void SetCallBack(BLEControllerCallback CallbackP) {
        CallbackM = CallbackP;
    }

    public String getConnectedDeviceName() {
        // This is valid only after ConnectToDevice, since GattM starts null.
        return GattM.getDevice().getName();
    }

    public void StartScan() {
        BluetoothAdapter AdapterL = BluetoothAdapter.getDefaultAdapter();
        if (AdapterL == null || !AdapterL.isEnabled()) {
            CallbackM.ErrorsOccured("Bluetooth is off");
            return;
        }
        DevicesM.clear();
        CallbackM.ShowProgressMessage("Scanning...");
        AdapterL.startLeScan(ScanCallbackM);
        // The stop runs on the main looper after SCAN_PERIOD_MS. Passing a copy means the next
        // StartScan's clear cannot empty the map a listener holds. Two named devices give "2
        // scales found".
        HandlerM.postDelayed(() -> {
            AdapterL.stopLeScan(ScanCallbackM);
            CallbackM.ShowProgressMessage(DevicesM.size() + " scales found");
            CallbackM.OnBleScanComplete(new HashMap<>(DevicesM));
        }, SCAN_PERIOD_MS);
    }

    public void ConnectToDevice(BluetoothDevice DeviceP) {
        // Closing the previous link first means this controller holds only one GATT connection at
        // a time.
        if (GattM != null) GattM.close();
        GattM = DeviceP.connectGatt(ContextM, false, GattCallbackM);
    }

    public void SendData(String DataP) {
        if (CharacteristicM == null) {
            CallbackM.ErrorsOccured("The scale is not connected");
            return;
        }
        CharacteristicM.setValue(DataP.getBytes());
        GattM.writeCharacteristic(CharacteristicM);
    }
}
