/*
 * Runs the printer link as a started service: creation builds a PrintClass and connects to the
 * device saved under connectToDevice, and each start intent may reconnect or send text to print.
 * The saved preference is shared with the activity that writes it.
 */
package hr.dorvovik.bluetoothprinter;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

public class BluetoothService extends Service {
    public String poruka = "";
    private boolean isRunning = false;
    PrintClass printClass;
    SharedPreferences.Editor editor;
    SharedPreferences prefs;
    String connectedTo = "";



    @Override
    public void onCreate() {
        this.isRunning = true;
        printClass = new PrintClass(this);
        prefs = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        editor = prefs.edit();
        try {
            // With nothing saved, connectTo throws on the missing MAC line, and the catch leaves
            // connectedTo empty.
            String s = prefs.getString("connectToDevice", "");
            printClass.connectTo(s);
            connectedTo=s;
        } catch (Exception e){
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            String newConnection = intent.getStringExtra("connect");
            // A missing extra or a null intent throws here and skips only this block. The target
            // is re-read from the preference, not taken from the extra.
            if (!newConnection.equals("") && !newConnection.equals(connectedTo)){
                String s = prefs.getString("connectToDevice", "");
                printClass.connectTo(s);
                connectedTo=s;
            }
        } catch (Exception e){

        }
        try {
            String printMessage = intent.getStringExtra("textToPrint");
            if (printMessage != null) {printClass.print(printMessage);}
        } catch (Exception e){
        }
        return Service.START_STICKY;
    }
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
    @Override
    public void onDestroy() {
        this.isRunning = false;
        printClass.closeBT();
        printClass.closeReceivers();
        printClass.worker.getLooper().quit();
    }
}
