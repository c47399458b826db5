/*
 * Collects meter radio packets over a Bluetooth link and lists them on screen as they arrive. The
 * Start/Stop button reads the antenna address preference; startThreads then builds a WbCollectTask
 * and either connects the BluetoothConnector or calls onAddressChanged at once, which executes the
 * task and starts pollHandler. onCommand buffers packets and radio numbers under lock, and
 * pollHandler drains that buffer on the UI thread every 200 ms, decoding each packet into a
 * MeterReading. onRequest uses the recorded numbers so each radio is collected once per run, and
 * onConnected ends a run by dropping the task, which stops the handler loop.
 */
package com.briraro.managerhrs.activity;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.meter.ui.MeterListAdapter;
import app.bluetooth.BluetoothListener;
import app.bluetooth.BluetoothManager;
import app.connect.BluetoothConnector;
import app.model.MeterReading;
import app.model.Packet;
import app.device.command.WbCollectTask;
import app.ui.AppUtils;

import com.briraro.managerhrs.R;

import java.util.ArrayList;
import java.util.List;

public class CollectActivity extends AppCompatActivity implements BluetoothListener {
    /**
     * Set in onCreate and cleared in onDestroy; passed as the context for alerts, connector
     * registration and the collect task.
     */
    public static CollectActivity activeInstance;
    /**
     * Static, so one connector outlives a single start/stop cycle; created on the first start and
     * released only in onDestroy.
     */
    public static BluetoothConnector scanner;
    /**
     * Non-null only while a run is active; pollHandler keeps rescheduling itself only while this
     * is set, and startThreads refuses to start a second run.
     */
    public static WbCollectTask pollingTask;

    public static MeterListAdapter deviceAdapter;
    /**
     * Backing list of the adapter, filled only by pollHandler on the UI thread.
     */
    public ArrayList<MeterReading> devices;

    /**
     * Every radio number received in this run, read by onRequest to skip numbers already
     * collected.
     */
    public List<String> addresses = new ArrayList<String>();
    /**
     * Guards addresses and pendingReads, which onCommand fills and pollHandler and onRequest read.
     */
    public Object lock = new Object();
    public List<Packet> pendingReads = new ArrayList<Packet>();
    /**
     * True from onAddressChanged until onConnected; back navigation and the Up and search menu
     * items do nothing while it is set.
     */
    public static boolean polling;

    // Button [Start/Stop]
    public View.OnClickListener startStopListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a stored antenna address no run can start, so an empty preference shows an
            // alert and stops here.
            String iotrAdr = AppUtils.getPreference(getString(R.string.pref_licence_adr_iotr));
            if (iotrAdr.equals("")) {
                AppUtils.showAlert(CollectActivity.activeInstance, getString(R.string.msg_adr_antenne_non_def));
                return;
            }

            Button button = findViewById(R.id.butStartStop);
            if (button != null) {
                String buttonText = button.getText().toString();
                // The button label is the run state: setRunning switches it, and a label equal to
                // the start text means no run is active.
                if (buttonText.equals(getResources().getString(R.string.lab_Demarrer))) {
                    startThreads(iotrAdr);
                } else {
                    stopThreads();
                }
            }
        }
    };
    public Handler pollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only the 0x28 message drives the loop; each pass reposts itself, so it ends as soon
            // as pollingTask becomes null.
            if (msg.what == 0x28) {
                if (pollingTask != null) {
                    String filter = "";
                    EditText filterField = findViewById(R.id.edtFiltre);
                    if (filterField != null)
                        filter = filterField.getText().toString().replace("*", "");

                    // Ajoute les derniers appareil collectes a la liste en affichage
                    ArrayList<Packet> reads = new ArrayList<Packet>();
                    // Copying and clearing under the lock keeps onCommand from adding to the list
                    // while it is read; decoding then runs without holding it.
                    synchronized (lock) {
                        for (Packet packet : pendingReads)
                            reads.add(packet);
                        pendingReads.clear();
                    }
                    if (reads.size() > 0) {
                        for (Packet packet : reads) {
                            // indexOf equal to 0 means the number starts with the filter, so
                            // "53221234" is listed under "5322" and "1532" is not.
                            if (packet.numRadio.indexOf(filter) == 0) {
                                MeterReading device = new MeterReading();
                                device.number = packet.numRadio;
                                device.rssi = packet.rssi;
                                device.persistence = false;
                                device.persistenceInProgress = false;
                                device.backflow = false;
                                device.fraud = false;
                                device.sensorFault = false;
                                // Status bits 1..5 of the second byte of frame 1
                                int bits = (0x3e & packet.frame1[1]);
                                if ((bits & 2) == 2) device.persistence = true;
                                if ((bits & 4) == 4) device.persistenceInProgress = true;
                                if ((bits & 8) == 8) device.backflow = true;
                                if ((bits & 16) == 16) device.fraud = true;
                                if ((bits & 32) == 32) device.sensorFault = true;
                                // Pulse weight from the low nibble of the first byte of frame 2
                                int mode = 0x0f & packet.frame2[0];
                                // Modes not listed below keep a pulse weight of 1.
                                device.pulseWeight = 1;
                                if (mode == 1 || mode == 3 || mode == 5) device.pulseWeight = 1;
                                if (mode == 6 || mode == 8) device.pulseWeight = 10;
                                if (mode == 9) device.pulseWeight = 100;
                                if (mode == 0x0a) device.pulseWeight = 1000;
                                if (mode == 0x0b) device.pulseWeight = 100;
                                // Index, big-endian, from bytes 2..5 of frame 2
                                device.index = 0;
                                // The 0xff mask on the lower three bytes keeps each in 0..255 so
                                // sign bits cannot spill into higher bytes; the top byte needs
                                // none because the shift by 24 drops them. Bytes 00 01 02 03 give
                                // 0x00010203, that is 66051.
                                int segment = packet.frame2[2];
                                device.index = device.index | (segment << 24);
                                segment = packet.frame2[3];
                                segment = (0xff & segment);
                                device.index = device.index | (segment << 16);
                                segment = packet.frame2[4];
                                segment = (0xff & segment);
                                device.index = device.index | (segment << 8);
                                segment = packet.frame2[5];
                                segment = (0xff & segment);
                                device.index = device.index | segment;
                                devices.add(device);
                            }
                        }
                    }
                    // The count and list refresh even when no packet passed the filter.
                    deviceAdapter.notifyDataSetChanged();
                    TextView txtAvancement = findViewById(R.id.txtAvancement);
                    if (txtAvancement != null) txtAvancement.setText(getString(R.string.lab_AvancementPolling) + " : " + String.valueOf(devices.size()));
                    sendEmptyMessageDelayed(0x28, 200);
                }
            }
        }
    };

    // Clear packet list and start polling
    private void startThreads(String address) {
        // Ignored while a run is active, so a second press cannot start a parallel task.
        if (pollingTask == null) {
            if (scanner == null) {
                scanner = new BluetoothConnector();
                scanner.register(activeInstance);
            }
            // Reset
            if (devices != null) devices.clear();
            if (deviceAdapter != null) deviceAdapter.clear();
            if (addresses != null) addresses.clear();
            if (pendingReads != null) pendingReads.clear();
            if (deviceAdapter != null) deviceAdapter.notifyDataSetChanged();
            pollingTask = new WbCollectTask(activeInstance, scanner, address);
            // With a live link the task starts at once through onAddressChanged; otherwise the
            // connector is asked to connect using the colon-separated form of the address.
            if (!BluetoothManager.getInstance().isConnected(0, address)) {
                scanner.connectDevice(AppUtils.toColonSeparated(address));
            } else ((BluetoothListener) scanner.activity).onAddressChanged(address);
        }
    }

    // Stop scan
    private void stopThreads() {
        // Only clears the task's collecting flag; the button and polling state are reset later,
        // when onConnected or onDisconnecting drops the task.
        if (pollingTask != null) pollingTask.collecting = false;
    }

    @Override
    public void onBackPressed() {
        if (polling) return;
        System.gc();
        getOnBackPressedDispatcher().onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect);
        activeInstance = this;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            String title = getResources().getString(R.string.menu_Collect);
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Valeur par defaut
        EditText filterField = findViewById(R.id.edtFiltre);
        if (filterField != null) {
            filterField.setText("5322*");
            filterField.setSelection(filterField.getText().length());
        }

        // Affichage de la liste
        devices = new ArrayList<MeterReading>();
        deviceAdapter = new MeterListAdapter(activeInstance, 0, devices);
        ListView listView = findViewById(R.id.listAppareils);
        if (listView != null) listView.setAdapter(deviceAdapter);

        // Start/Stop button
        Button button = findViewById(R.id.butStartStop);
        if (button != null) button.setOnClickListener(startStopListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        if (scanner != null) {
            scanner.release();
            scanner = null;
        }
        activeInstance = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int iID = item.getItemId();
        if (iID == android.R.id.home) {
            if (polling) return true;
            finish();
            return true;
        } else if (iID == R.id.menu_Recherche)
            if (polling) return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * Switches the button between its stop and start labels and shows or hides the spinner; the
     * click listener decides start or stop from this label.
     */
    public final void setRunning(boolean running) {
        Button button = findViewById(R.id.butStartStop);
        if (button != null) {
            if (running) {
                button.setText(getString(R.string.lab_Arreter));
                ProgressBar spinner = findViewById(R.id.progressBar);
                if (spinner != null) spinner.setVisibility(View.VISIBLE);
            }
            else {
                button.setText(getString(R.string.lab_Demarrer));
                ProgressBar spinner = findViewById(R.id.progressBar);
                if (spinner != null) spinner.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onConnected() {
        // Ends the run: clears the polling flag, restores the start label and drops the task, so
        // pollHandler stops reposting and the next press can build a new task.
        if (polling) {
            polling = false;
            setRunning(false);
        }
        if (pollingTask != null) pollingTask = null;
    }

    // The task has ended (stop or link lost): the screen goes back to Démarrer, as in onConnected.
    @Override
    public void onDisconnecting() {
        onConnected();
    }

    @Override
    public void onDisconnected() {
        runOnUiThread(new Runnable() {
            public void run() { }
        });
    }

    @Override
    public void onError(String msg) {
    }

    @Override
    public void onCommand(Packet packet) {
        // Both lists grow under the lock, so pollHandler later lists the packet and onRequest
        // rejects its number from now on.
        synchronized (lock) {
            pendingReads.add(packet);
            addresses.add(packet.numRadio);
        }
    }

    // Returns the address unless it has already been collected
    @Override
    public String onRequest(String address, String request) {
        // Returns the address when it has not been collected yet and an empty string when it has.
        boolean newer = true;
        synchronized (lock) {
            if (addresses.size() > 0)
                if (addresses.contains(address)) newer = false;
        }
        if (newer) return address;
        else return "";
    }

    @Override
    public void onAddressChanged(String address) {
        // Starts the task, then begins the list refresh after 500 ms and marks the screen as
        // running.
        if (pollingTask != null) {
            pollingTask.execute();
            pollHandler.sendEmptyMessageDelayed(0x28, 500);
            polling = true;
            setRunning(true);
        }
    }

    @Override
    public void onReset() {
        runOnUiThread(new Runnable() {
            public void run() { }
        });
    }
}
