/*
 * Queries a connected Bluetooth device for its version, serial and battery reading, and shows the
 * answers as one report in an alert. onPreExecute puts up a blocking progress dialog.
 * doInBackground sends each command on channel 0 and builds the report field. onPostExecute
 * dismisses the dialog and shows that field, which AsyncTask hands from the worker thread to the
 * UI thread. Each query is a write followed by one read into the same 255-byte buffer, so the
 * order of the commands is the order of the lines in the report.
 */
package app.device.command;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import app.bluetooth.BluetoothManager;
import app.ui.AppUtils;
import app.util.CommandBuilder;

import com.briraro.managerhrs.R;
import com.briraro.managerhrs.activity.MenuActivity;

public class DeviceInfoTask extends AsyncTask<Void, Integer, Void> {

    public Activity        activity    = null;
    public ProgressDialog  progressDialog = null;
    public String          report      = "";

    public DeviceInfoTask(FragmentActivity activity) {
        this.activity       = activity;
    }

    @Override
    public void onPreExecute() {
        try {
            // The dialog can't be cancelled by a touch or by back, so it stays up until
            // onPostExecute dismisses it. Any failure here is swallowed, and the task then runs on
            // without a dialog.
            this.progressDialog	        = new ProgressDialog(activity);
            this.progressDialog.setMessage(this.activity.getString(R.string.msg_send_command));
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }
        catch(Exception ex) {
        }
    }

    @Override
    public Void doInBackground(Void... params) {

        byte[] buffer       = new byte[255];
        report              = "";

        String result 	    = "";

        // Sends the mode frame before the queries. Its reply is read into result, but nothing uses
        // it before the next read replaces it.
        byte[] trame        = CommandBuilder.getSocketToModeAPCFrame(false).getBytes();

        BluetoothManager.getInstance().write(0, trame, trame.length);

        try {
            BluetoothManager.getInstance().read(0, buffer, buffer.length);
            result = new String(buffer);
        }
        catch(Exception ex) {
            result        = "";
        }

        {
            //version
            trame = "ati1\r\n".getBytes();

            BluetoothManager.getInstance().write(0, trame, trame.length);

            // Zeroing the buffer before each read keeps the bytes of a longer earlier reply from
            // trailing a shorter one. The NULs left after the reply are then stripped by trim,
            // which removes every char at or below U+0020.
            int i=0;
            while(i < 255) {
                buffer[i] = 0; i++;
            }

            try {
                BluetoothManager.getInstance().read(0, buffer, buffer.length);
                result      = new String(buffer).trim();
                // A failed read skips only this line; the report keeps whatever lines were already
                // added.
                report      += this.activity.getString(R.string.lab_Info_Version) + " " + result.replace("\r\n", "") + this.activity.getString(R.string.lab_FinLigne);
            }
            catch (Exception ex) {
            }
        }

        {
            //SN Touch
            trame = "ati2\r\n".getBytes();

            BluetoothManager.getInstance().write(0, trame, trame.length);

            int i=0;
            while(i < 255) {
                buffer[i] = 0; i++;
            }

            try {
                BluetoothManager.getInstance().read(0, buffer, buffer.length);
                result      = new String(buffer).trim();
                report      += this.activity.getString(R.string.lab_Info_SN) + " " + result.replace("\r\n", "") + this.activity.getString(R.string.lab_FinLigne);
            }
            catch (Exception ex) {
            }
        }

        {
            //batterie
            trame = "ati5\r\n".getBytes();

            BluetoothManager.getInstance().write(0, trame, trame.length);

            int i=0;
            while(i < 255) {
                buffer[i] = 0; i++;
            }

            try {
                BluetoothManager.getInstance().read(0, buffer, buffer.length);

                String value        = new String(buffer);
                result              = value.replace("\r\n", "").trim();

                int batterie        = 0;

                try {
                    // Only the digits are kept before parsing, so "V3712" becomes "3712". An
                    // answer with no digits, or with too many digits for an int, throws
                    // NumberFormatException and counts as 0.
                    batterie        = Integer.parseInt(result.replaceAll("[^0-9]", ""));
                }
                catch (NumberFormatException nfe) {
                    batterie        = 0;
                }

                int intBatterie         = batterie;
                double dPourcentage     = 0;

                // Maps the reading to a percentage with five linear pieces: at or below 3080 it is
                // 0, and above 4100 it is 100. For example, 3600 falls in the third piece and
                // gives 3600*0.127 - 442.07 + 0.5 = 15.63.
                if (intBatterie <= 3080) {
                    dPourcentage = 0;
                }
                else if ((intBatterie > 3080) && (intBatterie <= 3540)) {
                    dPourcentage = (float)(intBatterie * 0.0171 - 52.67 + 0.5);
                }
                else if ((intBatterie > 3540) && (intBatterie <= 3690)) {
                    dPourcentage = (float)(intBatterie * 0.127 - 442.07 + 0.5);
                }
                else if ((intBatterie > 3690) && (intBatterie <= 3740)) {
                    dPourcentage = (float)(intBatterie * 0.5566 - 2025.63 + 0.5);
                }
                else if ((intBatterie > 3740) && (intBatterie <= 4100)) {
                    dPourcentage = (float)(intBatterie * 0.1239 - 407.98 + 0.5);
                }
                else {
                    dPourcentage = 100; // juger full plus rien trouver
                }

                // The cast truncates, so together with the 0.5 added above, the value rounds to
                // the nearest whole percent. For example, 4000 gives 87.62 + 0.5 = 88.12, shown as
                // 88.
                batterie    = (int)dPourcentage;

                // This last line has no end-of-line label, unlike the two before it.
                report      += this.activity.getString(R.string.lab_Info_Batterie) + " " +  result + " " + this.activity.getString(R.string.lab_Tension) + " (" + batterie + "%)";
            }
            catch (Exception ex) {
            }
        }

        // The heading and two line breaks are added only when at least one query answered, so a
        // run where every query failed shows an empty report.
        if(!report.equals("")) {
            report  = this.activity.getString(R.string.lab_CompteRendu) + this.activity.getString(R.string.lab_FinLigne) + this.activity.getString(R.string.lab_FinLigne) + report;
        }

        // The radio controller's listeners are unregistered once the queries are done, and only
        // when both static references are set.
        if (MenuActivity.instance != null) {
            if(MenuActivity.radioController != null) {
                MenuActivity.radioController.unregisterListeners();
            }
        }

        return null;
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    public void onPostExecute(Void result) {

        // Only a dialog that onPreExecute managed to create and show is dismissed.
        if((this.progressDialog != null) && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        //Affiche le compte rendu
        AppUtils.showAlert(activity, report);
    }

}
