/*
 * Lists the scale names found by a BLE scan, and on a tap connects to the chosen device and starts
 * ScaleControlActivity. One static BLEController is built from the application context and
 * outlives this activity. onResume makes this activity the controller's callback again and rescans
 * each time the screen returns.
 */
package net.pritemex.phoenixweighingscale;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.HashMap;

/** The start: lists the scales a scan finds and opens the scale screen for the one tapped. */
public class MainActivity extends AppCompatActivity implements BLEControllerCallback {
    static BLEController BLEControllerM;

    private HashMap<String, BluetoothDevice> DevicesM;
    private ArrayAdapter<String> DeviceNamesM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (BLEControllerM == null) BLEControllerM = new BLEController(getApplicationContext());
        DeviceNamesM = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView DeviceListL = new ListView(this);
        DeviceListL.setAdapter(DeviceNamesM);
        DeviceListL.setOnItemClickListener((ParentP, ViewP, PositionP, IdP) -> {
            // The tapped row's name is looked up in the map from the last completed scan, so only
            // the device kept under that name can be reached.
            BLEControllerM.ConnectToDevice(DevicesM.get(DeviceNamesM.getItem(PositionP)));
            startActivity(new Intent(this, ScaleControlActivity.class));
        });
        setContentView(DeviceListL);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BLEControllerM.SetCallBack(this);
        BLEControllerM.StartScan();
    }

    @Override
    public void NotificationReceived(byte[] NotificationDataP) {

    }

    @Override
    public void ErrorsOccured(String ErrorsP) {
        // Controller callbacks may arrive off the main thread, so UI work is posted back to it.
        runOnUiThread(() -> Toast.makeText(this, ErrorsP, Toast.LENGTH_LONG).show());
    }

    @Override
    public void DeviceIsDisconnected() {

    }

    @Override
    public void OnBleScanComplete(HashMap<String, BluetoothDevice> DevicesP) {
        // This runs from the controller's main-looper handler, so the adapter is updated directly,
        // and each scan replaces the whole list.
        DevicesM = DevicesP;
        DeviceNamesM.clear();
        DeviceNamesM.addAll(DevicesP.keySet());
    }

    @Override
    public void ShowProgressMessage(String MessageP) {
        runOnUiThread(() -> setTitle(MessageP));
    }
}
