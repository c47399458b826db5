/*
 * Connects to a Bluetooth device address off the UI thread. onPreExecute shows a progress dialog.
 * The background step locks the activity's current orientation and asks the BluetoothManager to
 * connect, storing the result in connected. onPostExecute then uses that flag on the UI thread to
 * choose the toast and to decide whether to tell the listener about the new connection and
 * address.
 */
package app.connect;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.widget.Toast;

import app.bluetooth.BluetoothListener;
import app.bluetooth.BluetoothManager;

import com.briraro.managerhrs.R;

public class ConnectTask extends AsyncTask<Void, Void, Void> {

    public ProgressDialog progressDialog = null;
    public BluetoothConnector callback;
    public BluetoothManager manager;
    public boolean connected = false;
    public String address = "";
    public Activity activity;

    public ConnectTask(Activity activity, BluetoothConnector callback, String address) {
        this.activity = activity;
        this.callback = callback;
        this.address = address;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        manager = BluetoothManager.getInstance();
        // The final true makes the dialog indeterminate; it stays on screen until onPostExecute
        // dismisses it.
        progressDialog = ProgressDialog.show(activity.getWindow().getContext(), activity.getResources().getString(R.string.msg_DetectBluetooth), activity.getResources().getString(R.string.msg_PatientezRecherchePRT), true);
    }

    @Override
    public Void doInBackground(Void... params) {
        // The requested orientation is pinned to the current one, so a rotation does not recreate
        // the activity while the dialog and the task still refer to it.
        if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // try to connect to PRT
        if(address != null && !address.equals("")) {
            // An exception thrown by connect is only printed, so connected keeps its false default
            // and the failure toast is shown.
            try {
                connected = manager.connect(address);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            connected = false;
        }
        return null;
    }

    @Override
    public void onPostExecute(Void data) {
        if(progressDialog != null)
            progressDialog.dismiss();
        if(connected) {
            Toast.makeText(activity, activity.getResources().getString(R.string.msg_PRTConnecte), Toast.LENGTH_SHORT).show();
            // Notifications go to the connector's activity, which must implement
            // BluetoothListener, and are skipped entirely when no connector was given.
            if(callback != null) {
                ((BluetoothListener) callback.activity).onConnected();
                ((BluetoothListener) callback.activity).onAddressChanged(address);
            }
        } else {
            Toast.makeText(activity, activity.getResources().getString(R.string.msg_ConnexionImpossible), Toast.LENGTH_SHORT).show();
        }
    }

}
