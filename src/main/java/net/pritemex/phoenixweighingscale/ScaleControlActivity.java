/*
 * Shows live readings from a Bluetooth weighing scale and sends one-character commands back to it.
 * On creation the activity registers itself as the callback of the controller held in
 * MainActivity. Each raw notification is posted through a Handler. ProcessNotification then strips
 * the framing, splits off an optional unit and flag byte, and passes the parts to UpdateWeight and
 * UpdateLEDStatus. The button handlers write commands through the same shared controller.
 */
package net.pritemex.phoenixweighingscale;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

public class ScaleControlActivity extends AppCompatActivity implements BLEControllerCallback {
    private static final int MSG_NOTIFICATION = 101;
    private static final int MSG_PROGRESS = 201;

    private TextView weightDisplay, unitDisplay;
    TextView acText, battText, countText, zeroText, tareText;

    View tareLed, zeroLed, countLed, battLed, acLed;
    /**
     * Built without a Looper argument, so it is bound to the thread that constructs the activity,
     * and handleMessage runs there whichever thread calls NotificationReceived.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NOTIFICATION:
                    ProcessNotification((byte[]) msg.obj);
                    break;
                case MSG_PROGRESS:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scale_control);
        Toolbar ToolBarL = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(ToolBarL);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        weightDisplay = (TextView) findViewById(R.id.WtDisplay);
        unitDisplay = (TextView) findViewById(R.id.MuDisplay);
        tareLed = findViewById(R.id.TareLED);
        zeroLed = findViewById(R.id.ZeroLED);
        countLed = findViewById(R.id.CountLED);
        battLed = findViewById(R.id.BattLED);
        acLed = findViewById(R.id.ACLED);

        tareText = (TextView) findViewById(R.id.TareText);
        zeroText = (TextView) findViewById(R.id.ZeroText);
        countText = (TextView) findViewById(R.id.CountText);
        battText = (TextView) findViewById(R.id.BattText);
        acText = (TextView) findViewById(R.id.ACText);

        // MainActivity must have set its static controller before this activity starts; a null
        // there throws on the next line.
        BLEController TheBleControllerL = MainActivity.BLEControllerM;
        TheBleControllerL.SetCallBack(this);

        setTitle(TheBleControllerL.getConnectedDeviceName());
    }

    @Override
    public void NotificationReceived(byte[] NotificationDataP) {
        // Parsing is deferred to mHandler so the views are changed only on the handler's thread.
        mHandler.sendMessage(Message.obtain(null, MSG_NOTIFICATION,NotificationDataP));
    }

    @Override
    public void ErrorsOccured(String ErrorsP) {

    }

    @Override
    public void DeviceIsDisconnected() {

    }

    @Override
    public void OnBleScanComplete(HashMap<String, BluetoothDevice> DevicesP) {

    }

    @Override
    public void ShowProgressMessage(String MessageP) {

    }

    // Packets are framed by '!' and '#'; an optional trailing byte <= 0x0F carries the LED flags.
    void ProcessNotification(byte[] DataP){
        if (DataP.length >= 2)
        {
            // Only the ends of the whole array are checked, so a notification holding several
            // frames still passes when its first and last bytes match.
            if (DataP[0] == 0x21 && DataP[DataP.length - 1] == 0x23)
            {

                // Stops at the first '#', so any bytes after an earlier '#' are ignored.
                int EndPacketIndexL = 0;
                while (EndPacketIndexL < DataP.length && DataP[EndPacketIndexL] != 0x23) EndPacketIndexL += 1;
                // Returns when no payload byte sits between the first byte and the first '#'.
                if (EndPacketIndexL < 2) return;
                byte[] CleanPacketL = new byte[EndPacketIndexL - 1];
                System.arraycopy(DataP, 1, CleanPacketL, 0, CleanPacketL.length);
                int DataLengthL = CleanPacketL.length;
                boolean LEDDataPresentL = false;
                String MeasuringUnitL = "";
                // A last byte at or below 0x0F is not a printable character, so it is taken as the
                // flag byte.
                if (CleanPacketL[CleanPacketL.length - 1] <= 0x0F)
                {
                    DataLengthL -= 1;
                    LEDDataPresentL = true;
                    // Fewer than three bytes before the flag byte drop the packet and leave the
                    // display unchanged.
                    if (DataLengthL < 3) return;
                    // The unit is the last four data bytes, detected when the second of them is
                    // above '9'. In the example DataLengthL is 9 and index 6 is 'k', so bytes 5..8
                    // " kg " become the unit and 5 bytes remain.
                    if (DataLengthL >= 4 && CleanPacketL[DataLengthL - 3] > '9')
                    {
                        MeasuringUnitL = new String(CleanPacketL, DataLengthL - 4, 4);
                        DataLengthL -= 4;
                    }
                }
                // The remaining bytes are shown verbatim, "12.50" in the example. A packet with no
                // flag byte never yields a unit, so the unit field is cleared.
                String WeightDataL = new String(CleanPacketL, 0, DataLengthL);
                UpdateWeight(WeightDataL);
                unitDisplay.setText(MeasuringUnitL.trim());
                if (LEDDataPresentL)
                {
                    // The flag is read from the end of CleanPacketL, because DataLengthL may have
                    // been reduced by the unit.
                    UpdateLEDStatus(CleanPacketL[CleanPacketL.length - 1]);
                }
            }
        }
    }

    private void UpdateWeight(String WeightStringP)
    {
        weightDisplay.setText(WeightStringP);
    }
    /**
     * Bits 0 to 3 drive tare, zero, count and battery. For example, 0x05 lights tare and count,
     * and because bit 3 is clear the AC indicator is also lit.
     */
    private void UpdateLEDStatus(Byte LedStatusByteP)
    {
        boolean TareONL = (LedStatusByteP & 0x01) != 0;
        boolean ZeroONL = (LedStatusByteP & 0x02) != 0;
        boolean CountONL = (LedStatusByteP & 0x04) != 0;
        boolean BattONL = (LedStatusByteP & 0x08) != 0;
        // AC is shown as on whenever the battery flag is clear
        boolean ACONL = (LedStatusByteP & 0x08) == 0;



        tareLed.setVisibility(TareONL ? View.VISIBLE:View.INVISIBLE);
        zeroLed.setVisibility(ZeroONL ? View.VISIBLE:View.INVISIBLE);
        countLed.setVisibility(CountONL ? View.VISIBLE:View.INVISIBLE);
        battLed.setVisibility(BattONL ? View.VISIBLE:View.INVISIBLE);
        acLed.setVisibility(ACONL ? View.VISIBLE:View.INVISIBLE);

        // Each label takes the active colour when its flag is set and the inactive colour
        // otherwise.
        int InactiveColorL = getResources().getColor(R.color.InactiveLedText);
        int ActiveColorL = getResources().getColor(R.color.ActiveLedText);

        if (TareONL)
            tareText.setTextColor(ActiveColorL);
        else
            tareText.setTextColor(InactiveColorL);

        if (ZeroONL)
            zeroText.setTextColor(ActiveColorL);
        else
            zeroText.setTextColor(InactiveColorL);

        if (CountONL)
            countText.setTextColor(ActiveColorL);
        else
            countText.setTextColor(InactiveColorL);

        if (BattONL)
            battText.setTextColor(ActiveColorL);
        else
            battText.setTextColor(InactiveColorL);

        if (ACONL)
            acText.setTextColor(ActiveColorL);
        else
            acText.setTextColor(InactiveColorL);
    }

    /**
     * Each button sends one ASCII digit: tare 1, M+ 2, zero 3, mode 4, print 5, SMPL 6.
     */
    public void OnTareClick(View view) {
        MainActivity.BLEControllerM.SendData("1");
    }

    public void OnZeroClick(View view) {
        MainActivity.BLEControllerM.SendData("3");
    }
    public void OnMPlusClick(View view) {
        MainActivity.BLEControllerM.SendData("2");
    }
    public void OnModeClick(View view) {
        MainActivity.BLEControllerM.SendData("4");
    }

    public void OnSMPLClick(View view) {
        MainActivity.BLEControllerM.SendData("6");
    }

    public void OnPrintClick(View view) {
        MainActivity.BLEControllerM.SendData("5");
    }
}
