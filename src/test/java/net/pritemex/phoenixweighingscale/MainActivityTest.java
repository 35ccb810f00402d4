package net.pritemex.phoenixweighingscale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.view.*;
import android.widget.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid("ffe1"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
    BluetoothDevice device;
    ShadowBluetoothGatt scale;
    ScaleControlActivity activity;

    static UUID uuid(String short16) {
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
    }

    @Before
    public void reset() {
        MainActivity.BLEControllerM = null;
    }

    ListView scan(String... names) {
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        for (String name : names) {
            device = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:0" + name.length());
            shadowOf(device).setName(name);
            adapter.getSingleLeScanCallback().onLeScan(device, -50, new byte[0]);
        }
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        return (ListView) shadowOf(main).getContentView();
    }

    void openScale() {
        scan("Phoenix").performItemClick(null, 0, 0);
        activity = Robolectric.buildActivity(ScaleControlActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        BluetoothGattService service = new BluetoothGattService(uuid("ffe0"), 0);
        characteristic.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), 0));
        service.addCharacteristic(characteristic);
        scale = Shadow.extract(shadowOf(device).getBluetoothGatts().get(0));
        scale.addDiscoverableService(service);
        scale.allowCharacteristicNotification(characteristic);
        scale.notifyConnection(device.getAddress());
    }

    void send(String packet) {
        characteristic.setValue(packet.getBytes());
        scale.getGattCallback().onCharacteristicChanged(null, characteristic);
        ShadowLooper.idleMainLooper();
    }

    void press(String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(android.R.id.content).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(found.size() - 1).performClick();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void scanShowsTheErrorWithBluetoothOffThenListsTheScalesFound() {
        Robolectric.setupActivity(MainActivity.class);
        assertEquals("Bluetooth is off", ShadowToast.getTextOfLatestToast());
        ListView list = scan("Phoenix", "Phoenix 2");
        assertEquals("2 scales found", ((MainActivity) list.getContext()).getTitle().toString());
        assertEquals(new HashSet<>(Arrays.asList("Phoenix", "Phoenix 2")),
                new HashSet<>(Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1))));
    }

    @Test
    public void tappingAScaleOpensItsScreenUntilTheLinkDrops() {
        openScale();
        assertEquals("Phoenix", activity.getTitle().toString());
        scale.notifyDisconnection(device.getAddress());
        press("Tare");
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, scale.getLatestWrittenBytes());
    }

    @Test
    public void packetsShowWeightUnitAndLeds() {
        openScale();
        send("!12.5 kg \u0005#");
        assertEquals("12.5", text(R.id.WtDisplay));
        assertEquals("kg", text(R.id.MuDisplay));
        assertTrue(activity.tareLed.isShown() && activity.countLed.isShown() && activity.acLed.isShown());
        assertFalse(activity.zeroLed.isShown() || activity.battLed.isShown());
        send("!12.5 kg #");
        assertEquals("12.5 kg ", text(R.id.WtDisplay));
        assertEquals("", text(R.id.MuDisplay));
        send("12.5");
        send("!1\u0005#");
        send("2.5 kg \u0005#");
        assertEquals("12.5 kg ", text(R.id.WtDisplay));
        send("!kg \u0005#");
        assertEquals("kg ", text(R.id.WtDisplay));
    }

    @Test
    public void keysSendTheirCommands() {
        openScale();
        String[] keys = {"Tare", "1", "Zero", "3", "M+", "2", "Mode", "4", "SMPL", "6", "Print", "5"};
        for (int i = 0; i < keys.length; i += 2) {
            press(keys[i]);
            assertEquals(keys[i + 1], new String(scale.getLatestWrittenBytes()));
        }
    }

    @Test
    public void upReturnsToTheListOfScales() {
        openScale();
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), activity.getSupportParentActivityIntent().getComponent().getClassName());
    }
}
