/*
 * Builds AT-style text commands from two 16-digit hex addresses and channel spinners, and sends
 * them over Bluetooth to an antenna whose address is stored in preferences. Each button listener
 * reads that preference, removes '/' and '.' from the typed address, requires 16 characters of 0-9
 * or A-F, reads a channel spinner and passes an at$tx= line to sendCommand. sendCommand stores a
 * DeviceCommandTask in a static field, then either starts a Bluetooth connection or, when already
 * connected, calls onAddressChanged on the connector's listener; when that listener is this
 * activity, onAddressChanged runs the task. The options menu either fills the focused address
 * field from a barcode scan or clears it and sends at$c1. Static fields hold the current activity,
 * connector, pending task and list data; onCreate sets them and onDestroy releases them.
 */
package com.briraro.managerhrs.activity;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.manager.ui.listener.RepeteurItemClickListener;
import app.bluetooth.BluetoothListener;
import app.bluetooth.BluetoothManager;
import app.ui.AppUtils;
import app.connect.BluetoothConnector;
import app.model.Packet;
import app.device.command.DeviceCommandTask;

import com.briraro.managerhrs.R;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receives the BluetoothListener callbacks below; of these, only onAddressChanged runs a pending
 * command and only onConnected clears it.
 */
public class RepeteurActivity extends AppCompatActivity implements BluetoothListener {

    /**
     * Set in onCreate and nulled in onDestroy. The click listeners pass it to toasts and alerts,
     * so they depend on onCreate having run.
     */
    public static RepeteurActivity instance;
    /**
     * Created lazily by the first sendCommand and reused after that. onDestroy releases it and
     * sets it to null, so a recreated screen builds a new connector.
     */
    public static BluetoothConnector connection;
    /**
     * Each sendCommand replaces this, so only the latest command is pending. onAddressChanged
     * executes it and onConnected clears it.
     */
    public static DeviceCommandTask task;
    /**
     * Rows backing deviceAdapter. A row is shown only through its "Warm" key, which the adapter
     * binds to itemAdrWarm.
     */
    public static ArrayList<HashMap<String, String>> devices;
    public static SimpleAdapter deviceAdapter;

    /**
     * Interrogate button: empties the shown device list, then sends an interrogation frame to the
     * MR address on the MR channel.
     */
    public View.OnClickListener interrogateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String adrPRT = AppUtils.getPreference(getString(R.string.pref_licence_adr_iotr));
            // An empty antenna address stops here with an alert, and nothing is sent.
            if (adrPRT.equals("")) {
                AppUtils.showAlert(instance, getString(R.string.msg_adr_antenne_non_def));

            } else {
                String adrMR = getMrAddress();
                adrMR = adrMR.replace("/", "");
                adrMR = adrMR.replace(".", "");
                // Example: "0123.4567/89AB.CDEF" becomes "0123456789ABCDEF", which passes the
                // check. Lowercase letters or any length other than 16 fail it, and only a toast
                // is shown.
                if (adrMR.length() != 16 || !adrMR.matches("[0-9A-F]+")) {
                    Toast.makeText(instance, getString(R.string.msg_mr_adr_incorrect), Toast.LENGTH_SHORT).show();
                } else {
                    Spinner spinnerCanalRx = findViewById(R.id.spinMRCanalRx);
                    if (spinnerCanalRx == null) return;
                    // Assumes the selected spinner entry is the text of a decimal integer, because
                    // parseInt throws otherwise.
                    int canalRX = Integer.parseInt(spinnerCanalRx.getSelectedItem().toString());

                    TextView txtNbWarmInRep = findViewById(R.id.txtNbWarmInRep);
                    if (txtNbWarmInRep != null) {
                        txtNbWarmInRep.setVisibility(View.GONE);
                    }
                    // The list is cleared before the command goes out, so rows from an earlier
                    // interrogation are not left on screen.
                    devices.clear();
                    deviceAdapter.notifyDataSetChanged();
                    String command = "at$tx=";
                    // With channel 2 this gives "at$tx=0123456789ABCDEF,2,0,6,20\r\n". The
                    // repeated replace calls change nothing, because the separators are already
                    // gone.
                    command = command + adrMR.replace("/", "").replace(".", "") + "," + canalRX + "," + "0," + "6," + "20\r\n";
                    sendCommand(instance, adrPRT, command, 20, null, null);
                }
            }
        }
    };

    /**
     * Control button: same antenna, address and channel checks as interrogate, but the device list
     * is left as it is and the trailing fields are "0,10,6".
     */
    public View.OnClickListener controlListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String adrPRT = AppUtils.getPreference(getString(R.string.pref_licence_adr_iotr));
            if (adrPRT.equals("")) {
                AppUtils.showAlert(instance, getString(R.string.msg_adr_antenne_non_def));

            } else {
                String adrMR = getMrAddress();
                adrMR = adrMR.replace("/", "");
                adrMR = adrMR.replace(".", "");
                if (adrMR.length() != 16 || !adrMR.matches("[0-9A-F]+")) {
                    Toast.makeText(instance, getString(R.string.msg_mr_adr_incorrect), Toast.LENGTH_SHORT).show();
                } else {
                    Spinner spinnerCanalRx = findViewById(R.id.spinMRCanalRx);
                    if (spinnerCanalRx == null) return;
                    int canalRX = Integer.parseInt(spinnerCanalRx.getSelectedItem().toString());

                    String command = "at$tx=" + adrMR.replace("/", "").replace(".", "") + "," + canalRX + ",";
                    command = command + "0," + "10," + "6\r\n";
                    sendCommand(instance, adrPRT, command, 20, null, null);
                }
            }
        }
    };

    /**
     * Add button: needs both a valid MR address and a valid Warm address. The MR address is
     * checked first, so if both are bad only the MR message appears.
     */
    public View.OnClickListener addWarmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String adrPRT = AppUtils.getPreference(getString(R.string.pref_licence_adr_iotr));
            if (adrPRT.equals("")) {
                AppUtils.showAlert(instance, getString(R.string.msg_adr_antenne_non_def));

            } else {
                String adrMR = getMrAddress();
                adrMR = adrMR.replace("/", "");
                adrMR = adrMR.replace(".", "");
                if (adrMR.length() != 16 || !adrMR.matches("[0-9A-F]+")) {
                    Toast.makeText(instance, getString(R.string.msg_mr_adr_incorrect), Toast.LENGTH_SHORT).show();
                } else {
                    String adrWarm = getWarmAddress(RepeteurActivity.this);
                    adrWarm = adrWarm.replace("/", "");
                    adrWarm = adrWarm.replace(".", "");
                    if (adrWarm.length() != 16 || !adrWarm.matches("[0-9A-F]+")) {
                        Toast.makeText(instance, getString(R.string.msg_warm_adr_incorrect), Toast.LENGTH_SHORT).show();
                    } else {
                        Spinner spinnerCanalRx = findViewById(R.id.spinMRCanalRx);
                        if (spinnerCanalRx == null) return;
                        int canalRX = Integer.parseInt(spinnerCanalRx.getSelectedItem().toString());

                        String command = "at$tx=" + adrMR.replace("/", "").replace(".", "") + "," + canalRX + ",";
                        command = command + "0," + "8,";
                        command = command + "12,";
                        // Result shape: "at$tx=<MR>,<channel>,0,8,12,<Warm>\r\n", sent on the MR
                        // channel.
                        command = command + adrWarm.replace("/", "").replace(".", "") + "\r\n";
                        sendCommand(instance, adrPRT, command, 20, null, null);
                    }
                }
            }
        }
    };

    /**
     * Delete button: identical to the add button except that the field after 0 is 7 instead of 8.
     */
    public View.OnClickListener deleteWarmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String adrPRT = AppUtils.getPreference(getString(R.string.pref_licence_adr_iotr));
            if (adrPRT.equals("")) {
                AppUtils.showAlert(instance, getString(R.string.msg_adr_antenne_non_def));

            } else {
                String adrMR = getMrAddress();
                adrMR = adrMR.replace("/", "");
                adrMR = adrMR.replace(".", "");
                if (adrMR.length() != 16 || !adrMR.matches("[0-9A-F]+")) {
                    Toast.makeText(instance, getString(R.string.msg_mr_adr_incorrect), Toast.LENGTH_SHORT).show();
                } else {
                    String adrWarm = getWarmAddress(RepeteurActivity.this);
                    adrWarm = adrWarm.replace("/", "");
                    adrWarm = adrWarm.replace(".", "");
                    if (adrWarm.length() != 16 || !adrWarm.matches("[0-9A-F]+")) {
                        Toast.makeText(instance, getString(R.string.msg_warm_adr_incorrect), Toast.LENGTH_SHORT).show();
                    } else {
                        Spinner spinnerCanalRx = findViewById(R.id.spinMRCanalRx);
                        if (spinnerCanalRx == null) return;
                        int canalRX = Integer.parseInt(spinnerCanalRx.getSelectedItem().toString());

                        String command = "at$tx=" + adrMR.replace("/", "").replace(".", "") + "," + canalRX + ",";
                        command = command + "0," + "7,";
                        command = command + "12,";
                        command = command + adrWarm.replace("/", "").replace(".", "") + "\r\n";
                        sendCommand(instance, adrPRT, command, 20, null, null);
                    }
                }
            }
        }
    };

    /**
     * Test button: addresses the Warm module directly, so it ignores the MR address and uses the
     * Warm channel spinner.
     */
    public View.OnClickListener testWarmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String adrPRT = AppUtils.getPreference(getString(R.string.pref_licence_adr_iotr));
            if (adrPRT.equals("")) {
                AppUtils.showAlert(instance, getString(R.string.msg_adr_antenne_non_def));

            } else {
                String adrWarm = getWarmAddress(RepeteurActivity.this);
                adrWarm = adrWarm.replace("/", "");
                adrWarm = adrWarm.replace(".", "");
                if (adrWarm.length() != 16 || !adrWarm.matches("[0-9A-F]+")) {
                    Toast.makeText(instance, getString(R.string.msg_warm_adr_incorrect), Toast.LENGTH_SHORT).show();
                } else {
                    Spinner spinnerCanalRx = findViewById(R.id.spinWarmCanalRx);
                    if (spinnerCanalRx == null) return;
                    int canalRX = Integer.parseInt(spinnerCanalRx.getSelectedItem().toString());

                    // With Warm address "FEDCBA9876543210" and channel 6 this builds
                    // "at$tx=FEDCBA9876543210,6,0,5,30,1\r\n".
                    String command = "at$tx=" + adrWarm.replace("/", "").replace(".", "") + "," + canalRX + ",";
                    command = command + "0," + "5,";
                    command = command + "30,";
                    command = command + "1";
                    command = command + "\r\n";
                    sendCommand(instance, adrPRT, command, 20, null, null);
                }
            }
        }
    };

    /**
     * Entry point for every command on this screen. The address is the antenna address without
     * separators, and the timeout is passed through to the task.
     */
    public void sendCommand(final Activity act, final String address, String command, int timeout, final TextView txtResult, final EditText edtAddress) {
        // The task is created before any connection attempt, so it is already in the static field
        // when a connection callback arrives.
        task = new DeviceCommandTask(act, command, timeout, null, edtAddress);

        if (connection == null) {
            connection = new BluetoothConnector();
            connection.register(act);
        }
			/* Connect or send command */
        if (!BluetoothManager.getInstance().isConnected(0, address)) {
            connection.connectDevice(AppUtils.toColonSeparated(address));
        } else
            ((BluetoothListener) connection.activity).onAddressChanged(address);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // parseActivityResult returns null for request codes that did not come from the scanner,
        // so other activity results fall through untouched.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            String contents = result.getContents();
            // Contents are null when the scan is cancelled; in that case no toast is shown and no
            // field changes.
            if (contents != null) {
                Toast toast = Toast.makeText(instance, contents, Toast.LENGTH_LONG);
                // On newer Android versions text toasts can return no view, and the dark
                // background and white text are then skipped.
                View toastView = toast.getView(); //This'll return the default View of the Toast, if any.
                if (toastView != null) {
                    toastView.getBackground().setColorFilter(instance.getResources().getColor(R.color.grey900), PorterDuff.Mode.SRC_IN);
                    TextView toastMessage = toastView.findViewById(android.R.id.message);
                    toastMessage.setTextColor(instance.getResources().getColor(R.color.white));
                }
                toast.show();

                // Puts the scanned text into whichever address field has focus; if neither has
                // focus, nothing changes.
                setFocusedAddress(contents);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving the screen goes through the activity's back dispatch.
        System.gc();
        // Handing the back press to the dispatcher gives the default back behaviour unless other
        // callbacks are registered there.
        getOnBackPressedDispatcher().onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repeteur);

        instance = this;

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(getResources().getString(R.string.menu_Repeteur));
            ab.setDisplayHomeAsUpEnabled(true);
        }

        EditText editText = findViewById(R.id.edtNumMR);
        if (editText != null) {
            editText.setHint(R.string.hint_numWarm);
            // Limits entry to 16 hex characters, the same length that the listeners later require
            // after removing separators.
            AppUtils.setHexInputFilter(editText, 16);
            editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }

        Spinner dropdown = findViewById(R.id.spinMRCanalRx);
        if (dropdown != null) {
            // Preselects the second entry of the MR channel list; the Warm spinner below starts on
            // its sixth entry.
            dropdown.setSelection(1);
        }
        editText = findViewById(R.id.edtNumWarm);
        if (editText != null) {
            editText.setHint(R.string.hint_numWarm);
            AppUtils.setHexInputFilter(editText, 16);
            editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }

        dropdown = findViewById(R.id.spinWarmCanalRx);
        if (dropdown != null) {
            dropdown.setSelection(5);
        }

        devices = new ArrayList<HashMap<String, String>>();
        // A new list and adapter are made on every creation, replacing the static ones left by an
        // earlier instance.
        deviceAdapter = new SimpleAdapter(instance, devices, R.layout.item_warm, new String[]{"Warm"}, new int[]{R.id.itemAdrWarm});

        ListView lv = findViewById(R.id.listAppareils);
        if (lv != null) {
            lv.setAdapter(deviceAdapter);
            // By this point editText points to the Warm field, so list item clicks are given the
            // Warm address field.
            lv.setOnItemClickListener(new RepeteurItemClickListener(this, editText, lv));
        }

        // Each button is wired only if it exists in the layout, so a layout without one of them
        // still loads.
        Button button = findViewById(R.id.butInterroger);
        if (button != null) button.setOnClickListener(interrogateListener);
        button = findViewById(R.id.butControler);
        if (button != null) button.setOnClickListener(controlListener);
        button = findViewById(R.id.butAddWarm);
        if (button != null) button.setOnClickListener(addWarmListener);
        button = findViewById(R.id.butSupprWarm);
        if (button != null) button.setOnClickListener(deleteWarmListener);
        button = findViewById(R.id.butTestWarm);
        if (button != null) button.setOnClickListener(testWarmListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_repeteur, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home closes the screen and consumes the event; the barcode and magnet branches continue
        // on to the super call.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.menu_barcode) {
            IntentIntegrator integrator = new IntentIntegrator(instance);
            // A null format list asks the scanner to accept every barcode format; the extras below
            // set the prompt, camera, beep and orientation lock.
            integrator.setDesiredBarcodeFormats((java.util.Collection<String>) null);
            String prompt = getString(R.string.lab_lecture_code_barre);
            if (prompt != null) {
                integrator.addExtra("PROMPT_MESSAGE", prompt);
            }
            integrator.addExtra("SCAN_CAMERA_ID", Integer.valueOf(0));
            integrator.addExtra("BEEP_ENABLED", Boolean.TRUE);
            integrator.addExtra("BARCODE_IMAGE_ENABLED", Boolean.FALSE);
            integrator.addExtra("SCAN_ORIENTATION_LOCKED", Boolean.TRUE);
            integrator.initiateScan();
        } else if (id == R.id.menu_magnet) {
            String adrPRT = AppUtils.getPreference(getString(R.string.pref_licence_adr_iotr));
            if (adrPRT.equals("")) {
                AppUtils.showAlert(instance, getString(R.string.msg_adr_antenne_non_def));

            } else {
                // Clears the focused address field and returns it, or returns null when neither
                // field has focus.
                EditText focus = setFocusedAddress("");
                if ((focus != null) && (MenuActivity.instance != null)) {
                    String command = "at$c1\r\n";
                    // The command is sent only when an address field has focus and MenuActivity
                    // has a live instance. This uses a 12 timeout instead of 20 and hands the
                    // cleared field to the task.
                    sendCommand(instance, adrPRT, command, 12, null, focus);
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The MR field is checked before the Warm field, so it takes priority if both report focus. A
     * null return tells callers that nothing was written.
     */
    public EditText setFocusedAddress(String address) {
        EditText focus = findViewById(R.id.edtNumMR);
        if ((focus != null) && focus.hasFocus()) {
            focus.setText(address);
            return focus;
        }
        focus = findViewById(R.id.edtNumWarm);
        if ((focus != null) && focus.hasFocus()) {
            focus.setText(address);
            return focus;
        }
        return null;
    }

    /**
     * Returns an empty string when the field is missing, which then fails the 16-character check
     * in the callers.
     */
    public static String getWarmAddress(RepeteurActivity instance) {
        EditText edtNumWarm = instance.findViewById(R.id.edtNumWarm);
        if (edtNumWarm != null) {
            return edtNumWarm.getText().toString();
        } else {
            return "";
        }
    }

    /**
     * Same contract as getWarmAddress, but for the MR field on this instance.
     */
    public String getMrAddress() {
        EditText edtNumMR = findViewById(R.id.edtNumMR);
        if (edtNumMR != null) {
            return edtNumMR.getText().toString();
        } else {
            return "";
        }
    }

    @Override
    public void onDestroy() {
        if (connection != null) {
            // Releasing and nulling the shared connector means the next sendCommand, possibly from
            // a new instance, registers a fresh one.
            connection.release();
            connection = null;
        }
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onConnected() {
        // Drops the pending task once a connection is reported, so onAddressChanged will not
        // execute it afterwards.
        if (task != null) {
            task = null;
        }
    }

    @Override
    public void onDisconnecting() {
    }

    @Override
    public void onDisconnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onAddressChanged(String deviceAddr) {
        // Runs the task stored by the most recent sendCommand; does nothing if onConnected has
        // already cleared it.
        if (task != null) task.execute();
    }

    @Override
    public void onReset() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onCommand(Packet packet) {
    }

    @Override
    public void onError(String error) {
    }

    @Override
    public String onRequest(String type, String request) {
        // Answers every request with an empty string, whatever the type.
        return "";
    }

}
