/*
 * Shows a device list and hands all Bluetooth work to BluetoothService through intents. A list tap
 * stores the item as the selection. The connect button saves it to the connectToDevice preference
 * and then sends a connect intent, so the service finds it there when it re-reads it. The test
 * button sends fixed text as textToPrint, and the exit button ends the process.
 */
package hr.dorvovik.bluetoothprinter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class MainActivity extends AppCompatActivity {
    ListView lv;
    private String selectedDevice = "";
    UIClass uiClass;
    private Context context;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        lv = findViewById(R.id.listView);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> myAdapter, View myView,
                                    int myItemInt, long mylng) {
                // The item must hold the device name and MAC on separate lines, since
                // PrintClass.connectTo splits it at the first line break. Nothing is selected
                // until a tap, so the connect button would save an empty string.
                selectedDevice = (String) (lv.getItemAtPosition(myItemInt));
            }
        });
        uiClass = new UIClass(this, this);
        // Kept for the listeners below, where this refers to the listener rather than the
        // activity.
        context = this;
        //gumb za pokretanje novog skeniranja/pretrage
        findViewById(R.id.traziButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                uiClass.discover();
            }
        });
        //gumb za spajanje na odabrani uredaj
        findViewById(R.id.spojiButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Discovery is stopped before connecting, as a running scan slows Bluetooth
                // connections.
                uiClass.cancelDiscovery();
                //spremanje odabranog uredaja u memoriju
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("connectToDevice", selectedDevice);
                // commit writes synchronously, so the preference holds the new device before the
                // service reads it back.
                editor.commit();
                //slanje intenta BluetoothService-u koji rukuje svim Bluetooth      radnjama
                Intent msgIntent = new Intent(context, BluetoothService.class);
                msgIntent.putExtra("connect", selectedDevice);
                startService(msgIntent);
            }
        });
        //presumjereno za TEST gumb, dobra za ispis bilo cega, i kao primjer
        findViewById(R.id.testButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                uiClass.cancelDiscovery();
                String strInputMsg = "TEST PRINT DATA\n";
                Intent msgIntent = new Intent(context, BluetoothService.class);
                msgIntent.putExtra("textToPrint", strInputMsg);
                startService(msgIntent);
            }
        });
        //Gasenje aplikacije
        findViewById(R.id.izadjiButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                uiClass.cancelDiscovery();
                finish(); System.exit(0);
            }
        });
    }
}
