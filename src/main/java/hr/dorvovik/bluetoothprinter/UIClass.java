/*
 * Runs a Bluetooth scan for MainActivity and fills its list with what the scan finds. The
 * constructor binds a fresh ArrayAdapter to activity.lv, so the activity's lv must exist before a
 * UIClass is built. discover asks for Bluetooth to be enabled if it is off, clears the list,
 * registers the ACTION_FOUND receiver once per object and starts discovery. The receiver then adds
 * one row per distinct name-and-address line as broadcasts arrive. cancelDiscovery only stops the
 * scan and leaves the receiver registered.
 */
package hr.dorvovik.bluetoothprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ArrayAdapter;

/**
 * Scans for Bluetooth devices and lists each one found once in the activity's list, as its name
 * and MAC on two lines, the format that PrintClass.connectTo splits.
 */
public class UIClass {
    private Context context;
    private MainActivity activity;
    private BluetoothAdapter bluetoothAdapter;
    private ArrayAdapter<String> mArrayAdapter;
    /**
     * Set once and never reset, so repeated discover calls do not register the same receiver
     * again.
     */
    private boolean receiverRegistered = false;

    public UIClass(Context currentContext, MainActivity currentActivity){
        this.context = currentContext;
        this.activity = currentActivity;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); //inicijalizacija BluetoothAdaptera
        mArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        activity.lv.setAdapter(mArrayAdapter);
    }
    public void discover(){
        if (!bluetoothAdapter.isEnabled()) {                //ako Bluetooth nije ukljucen, prvo ga ukljuci
            Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The enable request is only started here, and discover goes on without waiting for
            // its result, so startDiscovery can run while Bluetooth is still off.
            activity.startActivityForResult(enableBluetooth, 0);
        }
        // Clearing on every scan means duplicates are only suppressed within one scan; a rescan
        // lists a device again.
        mArrayAdapter.clear();
        if (!receiverRegistered) {
            context.registerReceiver(discoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            receiverRegistered = true;
        }
        bluetoothAdapter.startDiscovery();
    }
    public void cancelDiscovery(){
        bluetoothAdapter.cancelDiscovery();
    }
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The name and address are joined with a newline, so "Printer" at
                // 00:11:22:33:44:55 becomes "Printer\n00:11:22:33:44:55". A device with no name
                // gives "null" as its first line, by Java string concatenation.
                String item = device.getName() + "\n" + device.getAddress();
                //svaki uredaj samo jednom na listi
                if (mArrayAdapter.getPosition(item) < 0) {
                    mArrayAdapter.add(item);
                }
            }
        }
    };
}
