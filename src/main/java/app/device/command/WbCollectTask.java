/*
 * Runs a wireless collection over a Bluetooth link, reading frames through JNICall until the link
 * drops, the start fails, an exception occurs or collecting is cleared. doInBackground first stops
 * and restarts collection, then polls one frame per pass. Status frames rebuild the status text;
 * data frames are counted, checked with the activity and paired by mergeFrame; other results only
 * tick the progress. The volatile fields carry the status text and the stop flag between threads,
 * and onProgressUpdate copies statusText into the txtStatus view. The activity must implement
 * BluetoothListener, since the code casts it to call onRequest and onCommand.
 */
package app.device.command;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.TextView;

import app.bluetooth.BluetoothListener;
import app.bluetooth.BluetoothManager;
import app.connect.BluetoothConnector;
import app.model.Packet;

import com.briraro.managerhrs.R;
import com.briraro.managerhrs.bluetooth.JNICall;
import com.briraro.managerhrs.structures.TrameDataWB;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WbCollectTask extends AsyncTask<Void, Integer, Void> {

    public Activity                activity;
    public BluetoothConnector      connector;
    /**
     * Written on the worker thread and read by onProgressUpdate on the UI thread; volatile makes
     * each new value visible there.
     */
    public volatile String         statusText      = "";
    /**
     * The loop flag. Clearing it from any thread ends doInBackground after the current pass, and
     * collection is then stopped.
     */
    public volatile boolean        collecting      = true;
    /**
     * Empty after a successful start. Any other text returned by HRStartCollectWB stays here and
     * ends the loop.
     */
    public volatile String         startResult     = "";
    public String                  deviceAddress   = "";

    public WbCollectTask(Activity activity, BluetoothConnector connector, String deviceAddress) {
        this.activity           = activity;
        this.connector          = connector;
        this.deviceAddress      = deviceAddress;
    }

    @Override
    public Void doInBackground(Void... params) {

        // --- Init Collecte Wireless ---- //

        boolean isInitRequired                  = true;
        int iNbStatus                           = 0;
        int iNbTrame                            = 0;

        List<Packet> wdList                     = new ArrayList<>();

        while (collecting) {

            try {

                if (BluetoothManager.getInstance().isConnected(0, deviceAddress)) {

                    if (isInitRequired) {

                        // Stops any running collection before a new one is started.
                        JNICall.getInstance().HRStopCollectWB();

                        startResult     = JNICall.getInstance().HRStartCollectWB(true);

                        if (startResult.equals("")) {

                            statusText              = activity.getString(R.string.msg_init_collect_ok);
                            // The code passed to publishProgress isn't read by onProgressUpdate,
                            // which only shows statusText; here that text is the init-ok message.
                            publishProgress(1);

                            isInitRequired          = false;
                        }
                        else {
                            this.collecting = false;
                        }

                    }
                    else {

                        TrameDataWB trameReceived = new TrameDataWB();

                        String requestResult = JNICall.getInstance().HRGetCollectWB(trameReceived);

                        if (requestResult.equals("STATUS")) {

                            buildStatusText(trameReceived.getNumRadio(), trameReceived.getTrameBrute());
                            publishProgress(2);
                        }
                        else if (requestResult.equals("DATA_WB") || requestResult.equals("DATA_WB_EXT")) {

                            iNbTrame++;

                            // Alternates codes 3 and 4 by the parity of the frame count. Since
                            // onProgressUpdate ignores the code, each data frame just refreshes
                            // the text.
                            if ((iNbTrame % 2) == 0) {
                                publishProgress(3);
                            }
                            else {
                                publishProgress(4);
                            }

                            // The activity is asked about this radio number. Only a non-empty
                            // answer lets the frame be merged; otherwise the frame is only
                            // counted.
                            String newAddress   = ((BluetoothListener) this.activity).onRequest(trameReceived.getNumRadio(), "");

                            if (!newAddress.equals("")) {

                                wdList      = mergeFrame(wdList, trameReceived);
                            }

                            // Every "X" in the message resource becomes the running frame count.
                            statusText      = this.activity.getString(R.string.msg_count_trames).replace("X", String.valueOf(iNbTrame));
                        }
                        else {

                            // Any other result only increments the counter and alternates the
                            // progress code.
                            iNbStatus++;

                            if ((iNbStatus % 2) == 0) {
                                publishProgress(4);
                            }
                            else {
                                publishProgress(2);
                            }
                        }
                    }
                }
                else if (!BluetoothManager.getInstance().isConnected(0, deviceAddress)) {
                    this.collecting = false;
                }

            } catch (Exception e) {
                // Any exception ends collection; this includes a status frame shorter than 19
                // bytes and an activity that isn't a BluetoothListener.
                e.printStackTrace();
                this.collecting = false;
            }
        }

        // Runs after the loop whichever way it ended, so the native collection is stopped before
        // the task finishes.
        JNICall.getInstance().HRStopCollectWB();

        return null;
    }

    // --- Fusionne les trames ---- //

    public final List<Packet> mergeFrame(List<Packet> list, TrameDataWB frame) {

        // Pairs part 1 and part 2 of a radio's frames into one Packet. list holds the packets
        // still waiting for a part; it is changed in place and also returned.
        Packet target   = null;
        int index       = 0;
        boolean found   = false;

        // Finds the position of the pending packet for this radio. When none matches, found stays
        // false.
        for(Iterator<Packet> iter = list.iterator(); iter.hasNext();) {

            Packet elt      = iter.next();
            if(elt.numRadio.equals(frame.getNumRadio())) {
                found       = true;
                break;
            }
            else {
                index++;
            }
        }

        if(found) {

            // A part 1 for a radio that already has a pending packet drops the old packet; a fresh
            // packet is then built below and appended.
            if(frame.getNumTrame() == 1) { //nouveau sondage. ancien ne peux plus être fuionnée

                list.remove(index);
            }
            else {
                target  = list.get(index);
            }
        }

        // A new packet takes its radio number and RSSI from this frame, while a pending packet
        // keeps the RSSI of its earlier frame.
        if(target == null) {

            index   =-1;
            target  = new Packet();

            target.numRadio = frame.getNumRadio();
            target.rssi     = frame.getRSSI();
        }

        // Part numbers other than 1 and 2 set no frame.
        switch(frame.getNumTrame()) {

            case 1:
                target.frame1   = frame.getTrameBrute();
                break;

            case 2:
                target.frame2   = frame.getTrameBrute();
                break;

            default:
                break;
        }

        boolean send    = false;

        // Once both parts are present, the packet goes to the activity and leaves the list. For
        // example, part 1 then part 2 sends on the second call, while a lone part 2 is dropped
        // when a part 1 for that radio arrives.
        if(target.frame1 != null && target.frame2 != null) {

            send        = true;
            ((BluetoothListener) this.activity).onCommand(target);
        }

        // index is -1 for a new packet, which holds only one part and so is appended. An existing
        // packet is removed once sent, or replaced by its updated copy.
        if(index > -1) {

            if(send) {
                list.remove(index);
            }
            else {
                list.set(index, target);
            }
        }
        else {
            list.add(target);
        }

        return list;
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        // The view is looked up on each update; if the activity has no txtStatus, the update is
        // skipped.
        TextView txtStatus  = activity.findViewById(R.id.txtStatus);

        if(txtStatus != null) {

            txtStatus.setText(statusText);
        }
    }

    @Override
    public void onPostExecute(Void result) {

        // The connector's listeners are unregistered once the loop has ended.
        connector.unregisterListeners();
    }

    /**
     * Formats the radio number in pairs of digits and appends the battery percentage read from the
     * status frame, storing the text in statusText and also returning it. For example, "12345678"
     * becomes "12.34/56.78".
     */
    public final String buildStatusText(String sNumTr, byte[] trameStatus) {

        String serial   = "";
        for (int i = 0; i < sNumTr.length(); i = i + 2) {

            if (i == 2) {
                serial += sNumTr.substring(i, i + 2) + "/";
            }
            else {
                if (i <= sNumTr.length() - 4) {
                    serial += sNumTr.substring(i, i + 2) + ".";
                }
                else {
                    serial += sNumTr.substring(i);
                }
            }
        }

        // Reads a 16-bit little-endian value from bytes 17 and 18, with the masks removing sign
        // extension. For example, bytes 0x80 and 0x0E give 0x0E80 = 3712.
        int intBatterie         = (trameStatus[17] & 0x00FF) | (trameStatus[18] << 8 & 0xFF00);
        double dPourcentage     = 0;

        // Uses the same five-piece mapping as the device info report, and the added 0.5 makes the
        // later int cast round. For example, 3712 falls in the 3690 to 3740 piece: 3712*0.5566 -
        // 2025.63 + 0.5 = 40.97, shown as 40.
        if (intBatterie <= 3080) {
            dPourcentage = 0;
        }
        else if ((intBatterie > 3080) && (intBatterie <= 3540)) {
            dPourcentage = (float) intBatterie * 0.0171 - 52.67 + 0.5;
        }
        else if ((intBatterie > 3540) && (intBatterie <= 3690)) {
            dPourcentage = (float) intBatterie * 0.127 - 442.07 + 0.5;
        }
        else if ((intBatterie > 3690) && (intBatterie <= 3740)) {
            dPourcentage = (float) intBatterie * 0.5566 - 2025.63 + 0.5;
        }
        else if ((intBatterie > 3740) && (intBatterie <= 4100)) {
            dPourcentage = (float) intBatterie * 0.1239 - 407.98 + 0.5;
        }
        else {
            dPourcentage = 100; // juger full plus rien trouver
        }

        statusText              = "iOTR: " + serial + " (" + (int)dPourcentage + "%)";

        return statusText;
    }
}
