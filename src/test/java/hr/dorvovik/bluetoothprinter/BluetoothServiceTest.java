package hr.dorvovik.bluetoothprinter;

import static hr.dorvovik.bluetoothprinter.MainActivityTest.device;
import static hr.dorvovik.bluetoothprinter.MainActivityTest.found;
import static hr.dorvovik.bluetoothprinter.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3-7: connect, pair, test print, remembered printer and stop, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
    private static final String PRINTER = "Printer\n00:11:22:33:44:55";
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice printer = device("Printer", "00:11:22:33:44:55");
    private final BluetoothDevice phone = device("Phone", "66:77:88:99:AA:BB");
    private BluetoothSocket socket;
    private ServiceController<BluetoothService> service;

    @Before
    public void setUp() throws Exception {
        shadowOf(adapter).setEnabled(true);
        // The shadow hands every device the same socket: the printer's end of the link.
        socket = printer.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    private void bond(BluetoothDevice... devices) {
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(devices)));
    }

    private void save(String device) {
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", 0).edit()
                .putString("connectToDevice", device).commit();
    }

    /** Scans, finds the printer and taps its row, as the user does before Spoji. */
    private static void choose(MainActivity activity, BluetoothDevice device) {
        activity.findViewById(R.id.traziButton).performClick();
        found(activity, device);
        ListView lv = activity.findViewById(R.id.listView);
        lv.performItemClick(null, 0, 0);
    }

    /** Android's part: hands the intent that the activity started to the service, created if not running. */
    private void handOn(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedService();
        if (service == null) {
            service = Robolectric.buildService(BluetoothService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
    }

    private String printed() throws Exception {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes);
    }

    @Test
    public void spojiLinksToTheChosenBondedPrinterWithoutPrintingAndStopClosesTheLink() throws Exception {
        bond(phone, printer);
        MainActivity activity = start();
        choose(activity, printer);
        activity.findViewById(R.id.spojiButton).performClick();

        assertFalse(adapter.isDiscovering());
        assertEquals(PRINTER, activity.getSharedPreferences("MyPref", 0).getString("connectToDevice", ""));
        assertEquals(PRINTER, shadowOf(activity).peekNextStartedService().getStringExtra("connect"));
        handOn(activity);
        assertTrue(socket.isConnected());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Bluetooth printer spojen!", ShadowToast.getTextOfLatestToast());
        assertEquals("", printed());

        // Stop: destroying the service closes the link.
        service.destroy();
        assertFalse(socket.isConnected());
    }

    @Test
    public void aPrinterNotBondedIsFoundBondedAndLinkedOnceAndGetsTheWaitingPrint() throws Exception {
        bond(phone);
        MainActivity activity = start();
        choose(activity, printer);
        activity.findViewById(R.id.spojiButton).performClick();
        handOn(activity);
        assertTrue(adapter.isDiscovering());

        // A print before the link is open reconnects, and waits for the link.
        activity.findViewById(R.id.testButton).performClick();
        handOn(activity);
        found(activity, device(null, "12:34:56:78:9A:BC"));
        found(activity, printer);
        found(activity, printer);
        bond(phone, printer);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertFalse(socket.isConnected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));

        assertTrue(socket.isConnected());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("TEST PRINT DATA\n", printed());
    }

    @Test
    public void testPrintReconnectsWhenBluetoothWasOffAtConnectAndPrintsOnce() throws Exception {
        bond(printer);
        MainActivity activity = start();
        choose(activity, printer);
        shadowOf(adapter).setEnabled(false);
        activity.findViewById(R.id.spojiButton).performClick();
        handOn(activity);
        assertFalse(socket.isConnected());

        shadowOf(adapter).setEnabled(true);
        activity.findViewById(R.id.testButton).performClick();
        handOn(activity);
        assertEquals("TEST PRINT DATA\n", printed());
        activity.findViewById(R.id.testButton).performClick();
        handOn(activity);
        assertEquals("TEST PRINT DATA\n", printed());
    }

    @Test
    public void aPrintOverALinkThatDidNotOpenToastsPrintFailed() throws Exception {
        bond(printer);
        save(PRINTER);
        socket.close();
        MainActivity activity = start();
        activity.findViewById(R.id.testButton).performClick();
        handOn(activity);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Print failed"));
    }

    @Test
    public void aServiceRestartedWithNoIntentRelinksToTheSavedPrinterOrDoesNothing() {
        bond(printer);
        ServiceController<BluetoothService> nothingSaved = Robolectric.buildService(BluetoothService.class).create();
        nothingSaved.get().onStartCommand(null, 0, 1);
        assertFalse(socket.isConnected());
        assertEquals(0, ShadowToast.shownToastCount());

        save(PRINTER);
        Robolectric.buildService(BluetoothService.class).create().get().onStartCommand(null, 0, 1);
        assertTrue(socket.isConnected());
        assertEquals("Bluetooth printer spojen!", ShadowToast.getTextOfLatestToast());
    }
}
