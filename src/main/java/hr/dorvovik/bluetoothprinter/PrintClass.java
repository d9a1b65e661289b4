/*
 * Manages one Bluetooth printer connection. connectTo splits the saved selection into name and
 * MAC. It takes a bonded device that matches both, or else scans, bonds the match and waits for
 * its ACL connection; either way openBT then opens an RFCOMM socket on the worker HandlerThread.
 * print queues a write through ConnectedThread on that same thread. When no device is known yet,
 * print marks the text pending and reconnects, so openBT prints it once the socket is up.
 * Receivers registered on the way are listed for closeReceivers to unregister.
 */
package hr.dorvovik.bluetoothprinter;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class PrintClass {
    private List<BroadcastReceiver> mReceivers = new ArrayList<BroadcastReceiver>();
    /**
     * Static, so each new instance replaces the context that every instance uses for receivers,
     * dialogs and toasts.
     */
    private static Context context;
    private BluetoothSocket BTsocket;
    private BluetoothDevice BTdevice;
    private BluetoothAdapter bluetoothAdapter;
    private OutputStream BTOutputStream;
    private InputStream BTInputStream;
    private ConnectedThread connectedThread;
    /**
     * Set when print finds no device yet; openBT prints printable and clears the flag once
     * connected.
     */
    private boolean dataPendingFlag = false;
    /**
     * Overwritten by each print call, so if several calls arrive before the connection, only the
     * latest text is replayed.
     */
    private String printable = "PRINTER IS READY \n";
    private MainActivity activity;
    SharedPreferences.Editor editor;
    SharedPreferences prefs;
    List<String> mArrayAdapter = new ArrayList<String>();
    private String deviceName = "";
    private String deviceMac = "";
    /**
     * Runs openBT and printData in order on a thread of their own, so that the blocking connect
     * does not hold up the main thread.
     */
    Handler worker;


    /**
     * The worker thread lives until BluetoothService.onDestroy quits its looper. openBT and
     * printData run on it one at a time, in the order they come due.
     */
    public PrintClass(Context currentContext){
        this.context = currentContext;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); //inicijalizacija BluetoothAdaptera
        HandlerThread thread = new HandlerThread("PrintClass");
        thread.start();
        worker = new Handler(thread.getLooper());
    }
    public void refresh(){
    }
    /**
     * Registers the receiver and records it so closeReceivers can unregister it. A receiver
     * already registered is not registered and recorded again.
     */
    private void addReceiver(BroadcastReceiver receiver, final String[] actions) {
        if (mReceivers.contains(receiver)) {return;}
        final IntentFilter filter = new IntentFilter();
        for (final String action : actions) {
            filter.addAction(action);
        }
        PrintClass.context.registerReceiver(receiver, filter);
        mReceivers.add(receiver);
    }
    public void closeReceivers() {
        // Removes receivers from the front until the list is empty, through the same static
        // context that registered them, so a second call does nothing.
        while (mReceivers.isEmpty() == false) {
            PrintClass.context.unregisterReceiver(mReceivers.remove(0));
        }
    }
    public void showDialog() {
        final CharSequence[] items = {"red", "green", "blue", "black"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle("Pick a color");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            }
        });
        builder.show();
    }
    public void connectTo(String s){
        // Example: "P\r\nM" gives name P and MAC M. Text with no line break throws
        // ArrayIndexOutOfBoundsException on lines[1], outside the try, so the caller sees it.
        String[] lines = s.split("\\r?\\n"); //split string po novom redu: ime uredaja je u prvnom retku, Mac adresa u drugom
        deviceName = lines[0];
        deviceMac = lines[1];
        try{
            // The enable request does not wait for the user; the code goes on to read bonded
            // devices at once.
            if (!bluetoothAdapter.isEnabled()) {                //ako Bluetooth nije ukljucen, prvo ga ukljuci
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                if (this.context instanceof Activity) {
                    ((Activity)this.context).startActivityForResult(enableBluetooth, 0);
                } else {
                    this.context.startActivity(enableBluetooth.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            // Discovery starts whenever no bonded device matches both name and MAC.
            if(pairedDevices.size() > 0) {
                for(BluetoothDevice bt : pairedDevices) {
                    if (bt.getName().equals(deviceName) && bt.getAddress().equals(deviceMac)){
                        BTdevice = bt;
                        worker.post(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    openBT();
                                }catch (Exception e){
                                }
                            }
                        });
                        // Returning here skips discovery; openBT runs later on the worker thread.
                        return;
                    }
                }
            }
            //ako nema uparenog uredaja s tim imenom i MAC adresom, onda idi na trazenje
            final String[] actions = {BluetoothDevice.ACTION_FOUND};
            // addReceiver ignores a receiver already registered, so repeated calls do not add
            // duplicates.
            addReceiver(quietDiscoveryReceiver, actions);
            bluetoothAdapter.startDiscovery();
        } catch (Exception e){
            // Any failure in the lookup or in starting the scan closes whatever connection is
            // open.
            closeBT();
        }
    }
    /**
     * Called for each found device while discovery runs; discovery is not cancelled on a match.
     */
    private final BroadcastReceiver quietDiscoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Matches on both name and MAC, as for bonded devices; a device with no name is no match.
                if(deviceName.equals(device.getName()) && device.getAddress().equals(deviceMac)){
                    BTdevice  = device;
                    try{
                        final String[] actions = {
                                BluetoothDevice.ACTION_PAIRING_REQUEST,
                                BluetoothDevice.ACTION_ACL_CONNECTED
                        };
                        addReceiver(pinReceiver, actions);
                        // Bonding is only started here; the connection opens when pinReceiver sees
                        // ACL_CONNECTED.
                        BTdevice.createBond();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    private final BroadcastReceiver pinReceiver = new BroadcastReceiver() {
        /**
         * Once the device is connected, opens the Bluetooth connection after a short delay.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Other actions, including the pairing request it is also registered for, do nothing
            // here.
            if ((BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))) {
                try{
                    // openBT runs on the worker thread after 1000 ms.
                    worker.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                openBT();
                            }catch (Exception e){
                            }
                        }
                    }, 1000);
                }catch (Exception e){
                }
            }
        }
    };
    /**
     * Reads the selection the activity saved and runs the whole lookup again, which is how a print
     * before any device is known starts a connection.
     */
    public void reconnect(){
        prefs = this.context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        editor = prefs.edit();
        String s = prefs.getString("connectToDevice", "");
        connectTo(s);
    }
    public void print(final String sToPrint){
        printable = sToPrint;
        // BTdevice stays null until a bonded or found device matches, so an early print only
        // stores the text and starts a connection.
        if (BTdevice == null){
            dataPendingFlag=true;
            reconnect();
        } else {
            // Posting to the worker runs the write after tasks queued before it, such as an openBT
            // posted by connectTo.
            worker.post(new Runnable() {
                @Override
                public void run() {
                    printData(sToPrint);
                }
            });
        }
    }
    private void printData(String sToPrint) {
        try {
            // Writes the text in the platform's default encoding, with no flush and no reply read.
            connectedThread.write(sToPrint.getBytes());
        } catch (Exception ex) {
            Toast.makeText(context, "Print failed " + ex.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Closes the socket, the streams and the thread in that order. An IOException skips the
     * remaining steps, and no field is reset to null.
     */
    public void closeBT() {
        try {
            if(BTsocket != null) {BTsocket.close();}
            if(BTOutputStream != null) {BTOutputStream.close();}
            if(BTInputStream != null) {BTInputStream.close();}
            if(connectedThread != null) {connectedThread.close();}
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    void openBT() throws IOException {
        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); //Standard SerialPortService ID
        try {
            // Closing first releases a socket left by an earlier attempt before a new one is made.
            closeBT();
            BTsocket = BTdevice.createRfcommSocketToServiceRecord(uuid);
            // connect blocks until the link is up or fails. On failure the catch closes the socket,
            // and no thread is started.
            BTsocket.connect(); //Spajanje za BT printer
            BTOutputStream = BTsocket.getOutputStream();
            BTInputStream = BTsocket.getInputStream();
            // ConnectedThread defines no run, so the started thread ends at once; printData calls
            // its write directly on the worker thread.
            connectedThread = new ConnectedThread(BTsocket);
            connectedThread.start();
            Toast.makeText(context, "Bluetooth printer spojen!", Toast.LENGTH_LONG).show();
            // By now BTdevice is set, so print queues the write instead of reconnecting.
            if (dataPendingFlag) {
                // print sees BTdevice set and posts printData, which runs after this openBT
                // returns.
                print(printable);
                dataPendingFlag = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            closeBT();
        }
    }

    /**
     * Holds the socket and the output stream taken from it. It is static, so it keeps no reference
     * to PrintClass.
     */
    private static class ConnectedThread extends Thread{
        private final BluetoothSocket CTSocket;
        private final OutputStream CTOutStream;
        public ConnectedThread(BluetoothSocket socket) {
            CTSocket = socket;
            OutputStream tmpOut = null;
            try {
                // If this fails, the stream stays null for the thread's life.
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            CTOutStream = tmpOut;
        }
        public void write(byte[] bytes) {
            try {
                CTOutStream.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        /**
         * Closes only the socket; close below also closes the stream.
         */
        public void cancel() { try { CTSocket.close(); } catch (IOException e) {} }

        public void close() {
            try {
                // closeBT calls this after closing the same socket and stream itself, so here they
                // are closed again.
                if(CTSocket != null) {CTSocket.close();}
                if(CTOutStream != null) {CTOutStream.close();}
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
