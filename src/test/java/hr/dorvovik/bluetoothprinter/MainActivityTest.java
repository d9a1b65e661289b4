/*
 * Holds the helpers that the other test classes import statically, and tests MainActivity's
 * layout, its scan list and its exit. start resolves the package's launcher intent and runs the
 * activity through setup. device builds a shadow device with a chosen name and MAC. found delivers
 * an ACTION_FOUND broadcast and idles the main looper, so receivers have run before the caller
 * asserts.
 */
package hr.dorvovik.bluetoothprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import java.security.Permission;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Start, scan and exit, from the launcher's start of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Launches the app as Android does: the launcher intent of the package, then MainActivity. */
    static MainActivity start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("hr.dorvovik.bluetoothprinter");
        // Checks that the launcher entry resolves to MainActivity, so a manifest change fails here
        // first.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume and makes it visible before
        // it is returned.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    static BluetoothDevice device(String name, String mac) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        // The name may be null; BluetoothServiceTest passes null for a nameless device.
        shadowOf(device).setName(name);
        return device;
    }

    static void found(MainActivity activity, BluetoothDevice device) {
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Broadcasts are queued on the main looper, and idle delivers them to every registered
        // receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheListAndFourButtonsUnderAnActionBar() {
        MainActivity activity = start();
        assertTrue(activity.findViewById(R.id.listView) instanceof ListView);
        for (int id : new int[] {R.id.traziButton, R.id.spojiButton, R.id.testButton, R.id.izadjiButton}) {
            assertTrue(activity.findViewById(id) instanceof Button);
        }
        assertNotNull(activity.getSupportActionBar());
    }

    @Test
    public void scanAsksToEnableBluetoothThenListsEachDeviceFoundOnce() {
        MainActivity activity = start();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Disabled before the first click, so discover starts the enable request, which is read
        // back as an activity started for a result.
        shadowOf(adapter).setEnabled(false);
        activity.findViewById(R.id.traziButton).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        shadowOf(adapter).setEnabled(true);
        activity.findViewById(R.id.traziButton).performClick();
        // Discovery is running after the click with the adapter on.
        assertTrue(adapter.isDiscovering());
        found(activity, device("Printer", "00:11:22:33:44:55"));
        found(activity, device("Phone", "66:77:88:99:AA:BB"));
        found(activity, device("Printer", "00:11:22:33:44:55"));
        ListView lv = activity.findViewById(R.id.listView);
        // The third broadcast repeats the printer's row text and is dropped, leaving two rows in
        // the order found.
        assertEquals(2, lv.getCount());
        assertEquals("Printer\n00:11:22:33:44:55", lv.getItemAtPosition(0));
        assertEquals("Phone\n66:77:88:99:AA:BB", lv.getItemAtPosition(1));

        // A new scan starts with an empty list.
        activity.findViewById(R.id.traziButton).performClick();
        found(activity, device("Phone", "66:77:88:99:AA:BB"));
        assertEquals(1, lv.getCount());
    }

    @Test
    public void exitCancelsDiscoveryFinishesAndEndsTheProcess() {
        MainActivity activity = start();
        activity.findViewById(R.id.traziButton).performClick();
        // Saved and restored in finally, so later tests in the same JVM can exit normally.
        SecurityManager previous = System.getSecurityManager();
        // checkPermission allows everything, so only exit is intercepted; checkExit turns
        // System.exit into a SecurityException whose message carries the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.findViewById(R.id.izadjiButton).performClick();
            // Reached only if the click returns without calling System.exit.
            fail("System.exit was not called");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // Both are checked after the intercepted exit, so the scan was cancelled and finish was
        // called before System.exit(0).
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertTrue(activity.isFinishing());
    }
}
