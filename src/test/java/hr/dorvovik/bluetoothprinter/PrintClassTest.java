/*
 * Checks parts of PrintClass outside the service: the colour dialog, receiver cleanup, and
 * connectTo given text without a line break. Each test builds PrintClass directly on an activity
 * or on the application and reads the effects through Robolectric shadows.
 */
package hr.dorvovik.bluetoothprinter;

import static hr.dorvovik.bluetoothprinter.MainActivityTest.device;
import static hr.dorvovik.bluetoothprinter.MainActivityTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** showDialog, closeReceivers, and what connectTo does with text that is no device. */
@RunWith(RobolectricTestRunner.class)
public class PrintClassTest {

    @Test
    public void showDialogListsFourColours() {
        // Built on a started activity, because an alert dialog needs an activity context.
        new PrintClass(start()).showDialog();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Pick a color", dialog.getTitle());
        assertArrayEquals(new CharSequence[] {"red", "green", "blue", "black"}, dialog.getItems());
    }

    @Test
    public void closeReceiversUnregistersEveryReceiverOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // Enabled so that connectTo goes past the enable request that a disabled adapter triggers.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice printer = device("Printer", "00:11:22:33:44:55");
        PrintClass printClass = new PrintClass(app);
        printClass.connectTo("Printer\n00:11:22:33:44:55");
        printClass.connectTo("Printer\n00:11:22:33:44:55");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        shadowOf(Looper.getMainLooper()).idle();
        // After two connects to the same printer and one found broadcast, two receivers are
        // registered, and closeReceivers has to remove all of them.
        assertEquals(2, shadowOf(app).getRegisteredReceivers().size());

        printClass.closeReceivers();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void connectToWithNoLineBreakThrowsToItsCaller() {
        PrintClass printClass = new PrintClass(RuntimeEnvironment.getApplication());
        // connectTo reads the MAC from the second line; "Printer" has no second line, so the array
        // index fails and the exception is not caught inside connectTo.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> printClass.connectTo("Printer"));
    }
}
