/*
 * Drives MainActivity and BluetoothService under Robolectric through the printer flow the app
 * offers: choosing a scanned device, Spoji, test print, restart with a saved printer, and stop.
 * Each test clicks the activity's buttons. handOn then forwards the service intent the activity
 * started to a single ServiceController kept in a field, and work drains the PrintClass worker
 * looper so connecting and printing have finished before anything is asserted. The shadow socket
 * stands for the printer's end of the link: its connected state shows the link, and printed reads
 * what the app wrote. The toast count shows that a link is reported once.
 */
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
import android.content.Context;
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
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/** Connect, pair, test print, remembered printer and stop, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
    /**
     * A list row in the two-line form; after Spoji, the activity saves the same string and passes
     * it as the "connect" extra.
     */
    private static final String PRINTER = "Printer\n00:11:22:33:44:55";
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice printer = device("Printer", "00:11:22:33:44:55");
    private final BluetoothDevice phone = device("Phone", "66:77:88:99:AA:BB");
    private BluetoothSocket socket;
    /**
     * Null until the first handOn, then reused, so later intents reach the same running service
     * rather than a new one.
     */
    private ServiceController<BluetoothService> service;

    @Before
    public void setUp() throws Exception {
        // Most tests need the adapter on; the test that covers Bluetooth being off switches it off
        // itself.
        shadowOf(adapter).setEnabled(true);
        // The shadow hands every device the same socket, the printer's end of the link, until
        // ShadowBluetoothDevice.reset() makes the next one new.
        socket = printer.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    private void bond(BluetoothDevice... devices) {
        // Replaces the whole bonded set on each call, so bond(phone) followed by bond(phone,
        // printer) models the printer becoming bonded.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(devices)));
    }

    private void save(String device) {
        // commit writes synchronously, so the saved printer is in place before the activity or
        // service reads the same "MyPref" file and "connectToDevice" key.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                .putString("connectToDevice", device).commit();
    }

    /** Scans, finds the printer and taps its row, as the user does before Spoji. */
    private static void choose(MainActivity activity, BluetoothDevice device) {
        activity.findViewById(R.id.traziButton).performClick();
        found(activity, device);
        ListView lv = activity.findViewById(R.id.listView);
        // Position 0 is the chosen device, because the scan click cleared the list and only that
        // device was found.
        lv.performItemClick(null, 0, 0);
    }

    /** Android's part: hands the intent that the activity started to the service, created if not running. */
    private void handOn(MainActivity activity) {
        // getNextStartedService removes the intent it returns, so each click is handed to the
        // service exactly once.
        Intent intent = shadowOf(activity).getNextStartedService();
        if (service == null) {
            // Only the first intent creates the service; every intent, the first included, is then
            // delivered through startCommand with flags 0 and start id 1.
            service = Robolectric.buildService(BluetoothService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
        work(service.get());
    }

    /** Waits until the service's PrintClass has done what it was handed on its worker thread. */
    private static void work(BluetoothService service) {
        // Idling runs everything posted to the worker's looper on this thread; without it, the
        // assertions would race the background connect or write.
        shadowOf(service.printClass.worker.getLooper()).idle();
    }

    private String printed() throws Exception {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // available() covers every byte written so far, and reading consumes them, so each call
        // returns only what was printed since the previous call.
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

        // The scan that choose started is cancelled by Spoji.
        assertFalse(adapter.isDiscovering());
        assertEquals(PRINTER, activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getString("connectToDevice", ""));
        assertEquals(PRINTER, shadowOf(activity).peekNextStartedService().getStringExtra("connect"));
        handOn(activity);
        assertTrue(socket.isConnected());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Bluetooth printer spojen!", ShadowToast.getTextOfLatestToast());
        // Connecting alone writes nothing to the printer.
        assertEquals("", printed());

        // Spoji to another printer closes the first link and opens a new one.
        ShadowBluetoothDevice.reset();
        BluetoothDevice other = device("Other", "AA:BB:CC:DD:EE:FF");
        BluetoothSocket otherSocket = other.createRfcommSocketToServiceRecord(UUID.randomUUID());
        bond(phone, printer, other);
        choose(activity, other);
        activity.findViewById(R.id.spojiButton).performClick();
        handOn(activity);
        // Spoji to a second device closes the first socket before the new link opens.
        assertFalse(socket.isConnected());
        assertTrue(otherSocket.isConnected());

        // Stop: destroying the service closes the link.
        service.destroy();
        assertFalse(otherSocket.isConnected());
    }

    @Test
    public void aPrinterNotBondedIsFoundBondedAndLinkedOnceAndGetsTheWaitingPrint() throws Exception {
        bond(phone);
        MainActivity activity = start();
        choose(activity, printer);
        activity.findViewById(R.id.spojiButton).performClick();
        handOn(activity);
        // The printer is not bonded, so the service starts its own discovery to find it.
        assertTrue(adapter.isDiscovering());

        // A print before the link is open reconnects, and waits for the link.
        activity.findViewById(R.id.testButton).performClick();
        handOn(activity);
        // A nameless device with a different MAC must not be linked, and the printer found twice
        // must still be linked only once, as the single toast checks.
        found(activity, device(null, "12:34:56:78:9A:BC"));
        found(activity, printer);
        found(activity, printer);
        bond(phone, printer);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        // The link opens 1000 ms after the ACL_CONNECTED broadcast: at 999 ms the socket is still
        // closed, and one more millisecond opens it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertFalse(socket.isConnected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        work(service.get());

        assertTrue(socket.isConnected());
        assertEquals(1, ShadowToast.shownToastCount());
        // The test print queued before the link existed is written exactly once.
        assertEquals("TEST PRINT DATA\n", printed());
    }

    @Test
    public void testPrintReconnectsWhenBluetoothWasOffAtConnectAndPrintsOnce() throws Exception {
        MainActivity activity = start();
        choose(activity, printer);
        // With Bluetooth off, Android lists no bonded devices.
        shadowOf(adapter).setEnabled(false);
        activity.findViewById(R.id.spojiButton).performClick();
        handOn(activity);
        // The service asks for Bluetooth through an activity started from the application context,
        // not from MainActivity.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertFalse(socket.isConnected());

        shadowOf(adapter).setEnabled(true);
        bond(printer);
        activity.findViewById(R.id.testButton).performClick();
        handOn(activity);
        assertEquals("TEST PRINT DATA\n", printed());
        activity.findViewById(R.id.testButton).performClick();
        handOn(activity);
        // The second print yields one copy, since the first was already read, so no earlier print
        // was repeated.
        assertEquals("TEST PRINT DATA\n", printed());
    }

    @Test
    public void aPrintOverALinkThatDidNotOpenToastsPrintFailed() throws Exception {
        bond(printer);
        save(PRINTER);
        // The socket is closed before the app starts, so the printer saved earlier is picked up
        // without Spoji and the write over it cannot succeed.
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
        // A null intent, as on a restart by the system; with nothing saved, the service neither
        // links nor toasts.
        nothingSaved.get().onStartCommand(null, 0, 1);
        assertFalse(socket.isConnected());
        assertEquals(0, ShadowToast.shownToastCount());

        save(PRINTER);
        // The connect runs off the main thread: creating the service returns while the printer is
        // slow. Without that, this thread waits for the unblocker, and the toast is shown too soon.
        shadowOf(socket).blockConnect();
        Thread unblocker = new Thread(() -> {
            try {
                // A backstop: if the connect ran on this thread, it would still end after 2000 ms.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            shadowOf(socket).unblockConnect();
        });
        unblocker.setDaemon(true);
        unblocker.start();
        BluetoothService restarted = Robolectric.buildService(BluetoothService.class).create().get();
        restarted.onStartCommand(null, 0, 1);
        // While the connect is blocked, no toast may appear yet.
        assertEquals(0, ShadowToast.shownToastCount());
        // Unblocked at once instead of waiting for the backstop thread.
        shadowOf(socket).unblockConnect();
        work(restarted);
        assertTrue(socket.isConnected());
        assertEquals("Bluetooth printer spojen!", ShadowToast.getTextOfLatestToast());
    }
}
