/*
 * Sends one command to a device over Bluetooth channel 0 in the background and turns the device's
 * reply into a message for the user. onPreExecute shows a progress dialog that cannot be cancelled
 * and takes the timeout from the command's fifth comma field. doInBackground writes a setup frame,
 * then the command, then reads about once a second until a reply arrives or timeoutSec + 3 seconds
 * pass, publishing the seconds left. For command number "6" it keeps reading, asks for more frames
 * with "at$c1" and collects IDs into warmIds, then sends "ath" and unregisters the listeners of
 * the open activity. onPostExecute formats responseText for each command number, mostly through
 * buildResultMessage, calls the activity's BluetoothListener.onError, and shows the text.
 * responseText, rawResponse, warmIds and expectedCount carry the result from the worker thread to
 * onPostExecute.
 */
package app.device.command;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.util.CommandBuilder;
import app.bluetooth.BluetoothListener;
import app.bluetooth.BluetoothManager;
import app.connect.BluetoothConnector;
import app.ui.AppUtils;

import com.briraro.managerhrs.R;
import com.briraro.managerhrs.activity.RepeteurActivity;
import com.briraro.managerhrs.activity.WarmActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Envoie une commande à l'appareil, attend la réponse pendant le timeout
// puis affiche le résultat dans le TextView ou dans une alerte.
public class DeviceCommandTask extends AsyncTask<Void, Integer, Void> {

    /**
     * Must also implement BluetoothListener, because onPostExecute casts it to report the result.
     */
    public Activity activity;
    public String   command     = ""; // trame de commande
    /**
     * Replaced in onPreExecute when the command has a fifth field; the read loop runs for
     * timeoutSec + 3 seconds from its last restart.
     */
    public int      timeoutSec  = 20; // timeout en secondes
    /**
     * When null, a non-empty result is shown in an alert instead.
     */
    public TextView statusView;    // TextView résultat (nullable)
    /**
     * Receives the 16-character hex source address that the default branch of onPostExecute reads
     * from a valid frame.
     */
    public EditText addressField;  // adresse saisie (nullable)
    /**
     * Holds only the text of the first chunk kept by the read loop; later chunks never replace it.
     */
    public String   responseText = "";
    /**
     * Replaced on every non-empty read after the first pass, so it holds the last chunk received,
     * not the whole reply.
     */
    public byte[]   rawResponse;
    public ProgressDialog progressDialog = null;
    /**
     * Kept so onProgressUpdate can rebuild the dialog text with the countdown.
     */
    public String   progressMessage = "";
    /**
     * Each entry is 12 hex characters built from 6 bytes; entries build up across every command-6
     * frame that passes the frame check.
     */
    public ArrayList<String> warmIds = new ArrayList<>();
    /**
     * Total count taken from the last valid command-6 frame; onPostExecute compares it with
     * warmIds.size().
     */
    public int expectedCount = 0;

    // ===========================================================
    // Constructeur
    // ===========================================================
    public DeviceCommandTask(Activity activity, String command, int timeout,
                             TextView statusView, EditText addressField) {
        this.activity     = activity;
        this.command      = command;
        this.timeoutSec   = timeout;
        this.statusView   = statusView;
        this.addressField = addressField;
    }

    // ----------------------------------------------------------
    // Découpe la commande par virgule.
    // Retourne le 4e champ (indice 3) = numéro de commande
    // ----------------------------------------------------------
    public final String getCommandArgument(String command) {
        // All "\r\n" pairs are removed before splitting; for example "AT=X,a,b,6,30\r\n" gives
        // "6", and a command with fewer than four fields gives "", which sends onPostExecute to
        // its default branch.
        String[] parts = command.replace("\r\n", "").split(",");
        String arg = (parts.length >= 4) ? parts[3] : "";
        return arg;
    }

    // ===========================================================
    // doInBackground
    // ===========================================================
    @Override
    public Void doInBackground(Void... params) {

        // One 255-byte buffer is reused for every read, so each chunk is at most 255 bytes and
        // must be copied out before the next read.
        byte[] buffer = new byte[255];
        responseText = "";

        // 1. Envoie la commande d'initialisation et lit la réponse
        byte[] apcFrame = CommandBuilder.getSocketToModeAPCFrame(true).getBytes();
        // The reply to this setup frame is read once and thrown away, and read errors are ignored,
        // so the loop below only sees replies to the main command.
        BluetoothManager.getInstance().write(0, apcFrame, apcFrame.length);

        try {
            BluetoothManager.getInstance().read(0, buffer, 255);
        } catch (Exception e) {
        }

        // 2. Envoie la commande principale
        byte[] byteCmd = command.getBytes();
        BluetoothManager.getInstance().write(0, byteCmd, byteCmd.length);

        // Worked out once here; it decides whether the loop stops at the first reply or goes on
        // collecting command-6 frames.
        String commandNo = getCommandArgument(command);
        // Clears IDs left from an earlier run before any new frame adds to the list.
        warmIds.clear();

        long start_time = 0;
        int bytesRead = 0;
        long current_time;

        do {
            // Lecture réponse
            try {
                bytesRead = BluetoothManager.getInstance().read(0, buffer, 255);
            } catch (Exception e) {
                // A failed read counts as "no data", so the loop keeps waiting until the timeout.
                bytesRead = 0;
            }

            // The first pass only starts the clock; any bytes read in that pass are neither stored
            // nor used to end the wait.
            if (start_time <= 0) {
                start_time = new Date().getTime();
            } else if (bytesRead > 0) {
                // Only the first chunk sets the text, which keeps the response marker for
                // onPostExecute even after later frames.
                if (responseText.equals("")) {
                    responseText = new String(buffer, 0, bytesRead);
                }
                rawResponse = new byte[bytesRead];
                for (int i = 0; i < bytesRead; i++) {
                    rawResponse[i] = buffer[i];
                }

                // Seule la commande 6 attend plusieurs trames
                if (!commandNo.equals("6")) {
                    // For any other command number, the first non-empty read after the first pass
                    // ends the wait.
                    break;
                }

                // --------------------------------------------------
                // Commande 6 : liste des Warms associés au répéteur
                // --------------------------------------------------
                String str = new String(buffer, 0, bytesRead);
                // Chunks containing "at$c1" are skipped, so the echo of a frame request is not
                // parsed as list data.
                if (str.indexOf("at$c1") < 0) {
                    int startMR = 0;
                    int iIndex = str.indexOf("_MR_LIST");
                    if (iIndex > -1) {
                        // The frame begins two bytes after the "\r" that follows "_MR_LIST"; for
                        // example, marker at 10 and "\r" at 20 gives startMR 22, and with no
                        // marker the frame is read from byte 0.
                        startMR = str.indexOf("\r", iIndex) + 2;
                    }
                    if (startMR > -1) {
                        byte[] byteMsg = rawResponse;
                        int last_index = byteMsg.length - 1;
                        boolean frameValide = false;
                        // The frame is accepted only if it starts and ends with 0x7E, the byte at
                        // startMR+3 equals the length minus startMR minus 6, and the XOR of bytes
                        // startMR+1 to startMR+ph+3 equals the byte before last; for example,
                        // startMR 0 and length 20 need ph 14, the XOR of bytes 1..17 equal to byte
                        // 18, and byte 19 equal to 0x7E.
                        if (startMR + 3 < byteMsg.length &&
                            byteMsg[startMR] == 0x7E &&
                            byteMsg[last_index] == 0x7E) {
                            byte ph = byteMsg[startMR + 3];
                            if ((ph & 0xFF) == (byteMsg.length - startMR - 6)) {
                                int l = (ph & 0xFF) + 3;
                                byte chk = 0;
                                for (int i = 1; i <= l; i++) {
                                    chk ^= byteMsg[i + startMR];
                                }
                                frameValide = (chk == byteMsg[byteMsg.length - 2]);
                            }
                        }
                        if (frameValide
                            && startMR + 6 + 8 + 8 + 1 + 1 + 12 + 2 + 3 < rawResponse.length) {
                            byte[] val6 = rawResponse;
                            // The sum 6+8+8+1+1+12+2 is 38, so the count bytes sit at startMR+38
                            // and startMR+39; the condition above makes sure hdr6+3 is inside the
                            // array.
                            int hdr6 = startMR + 6 + 8 + 8 + 1 + 1 + 12 + 2;
                            byte byte2_6 = val6[hdr6 + 1];
                            ArrayList<String> addr6 = new ArrayList<>();
                            int nb6 = 0xff & byte2_6;
                            // The first entry starts 12 bytes after hdr6. Each entry is 6 bytes
                            // followed by one skipped byte, a stride of 7; for example, with hdr6
                            // 38 the entries start at 50, 57 and 64.
                            int nb_byte6 = hdr6 + 1 + 1 + 1 + 1 + 8;
                            // Stops early when an entry would run past the end of the frame, so
                            // fewer than nb6 IDs may be added.
                            for (int i = 0; i < nb6 && nb_byte6 + 6 <= val6.length; i++) {
                                String ch6 = "";
                                for (int j = 0; j < 6; j++) {
                                    ch6 += String.format("%02X", val6[nb_byte6]);
                                    nb_byte6++;
                                }
                                addr6.add(ch6);
                                nb_byte6++;
                            }
                            for (String a : addr6) {
                                warmIds.add(a);
                            }
                            int iNB = val6[hdr6] & 0xff;
                            int nbW6 = val6[hdr6 + 1] & 0xff;
                            expectedCount = iNB;
                            // Redemande la trame suivante tant que la liste n'est pas complète
                            boolean fini = !(iNB > nbW6 && (val6[hdr6 + 1 + 1 + 1] & 0xff) * 12 < iNB);
                            if (fini) {
                                break;
                            }
                            byte[] auc6 = "at$c1\n".getBytes();
                            BluetoothManager.getInstance().write(0, auc6, auc6.length);
                            // Restarting the clock gives each requested frame the full timeout
                            // again.
                            start_time = new Date().getTime();
                        }
                    }
                }
            }

            // The one-second sleep sets the pace of both polling and the countdown.
            SystemClock.sleep(1000);
            current_time = new Date().getTime();
            long time_out  = (timeoutSec + 3) * 1000;

            // Remaining seconds; for example, timeoutSec 20 gives 23000 ms, and after 5000 ms have
            // passed 18 is published.
            publishProgress((int)((time_out - (current_time - start_time)) / 1000));

        } while ((current_time - start_time) < ((timeoutSec + 3) * 1000));

        // 3. Raccroche la connexion virtuelle (ath)
        byte[] byteHangUp = "ath\n".getBytes();
        // Sent whether or not a reply came, including after a timeout.
        BluetoothManager.getInstance().write(0, byteHangUp, byteHangUp.length);

        // RepeteurActivity is checked first through its static fields, so WarmActivity's connector
        // is released only when no RepeteurActivity instance is set.
        if (RepeteurActivity.instance != null) {
            BluetoothConnector rc = RepeteurActivity.connection;
            if (rc != null) {
                rc.unregisterListeners();
            }
        } else if (WarmActivity.instance != null) {
            BluetoothConnector wc = WarmActivity.connector;
            if (wc != null) {
                wc.unregisterListeners();
            }
        }

        return null;
    }

    // ===========================================================
    // onPreExecute
    // ===========================================================
    @Override
    public void onPreExecute() {
        if (statusView != null) {
            statusView.setText("");
        }
        // Commands containing "at$c1" get their own waiting message, and only they show the
        // countdown in onProgressUpdate.
        if (command.indexOf("at$c1") > -1) {
            progressMessage = activity.getString(R.string.msg_attente_aimant);
        } else {
            progressMessage = activity.getString(R.string.msg_send_command);
        }
        try {
            // If showing the dialog throws, the error is ignored and the task goes on;
            // onPostExecute dismisses the dialog only if it is showing.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(progressMessage);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {
        }
        // Timeout = 5e champ de la commande
        String[] parts = command.replace("\r\n", "").split(",");
        // Runs before doInBackground, so the loop uses this value; for example, "…,6,30" gives 30
        // and a 33-second wait. A fifth field that is not an integer makes Integer.parseInt throw
        // NumberFormatException.
        timeoutSec = (parts.length >= 5) ? Integer.parseInt(parts[4]) : timeoutSec;
    }

    // ===========================================================
    // onProgressUpdate
    // ===========================================================
    @Override
    public void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (command.indexOf("at$c1") > -1) {
            progressDialog.setMessage(progressMessage + "\r\n" + values[0] + " sec.");
        }
    }

    // ===========================================================
    // onPostExecute
    // Retourne les résultats dans le TextView statusView
    // ===========================================================
    @Override
    public void onPostExecute(Void result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Stays empty unless command 1 or 2 gets a success message, and is passed to onError
        // either way.
        String commande_valide  = "";
        String commandNo = getCommandArgument(command);

        if (!responseText.equals("")) {
            // Only the first line of the first chunk is analysed.
            int last_index = responseText.indexOf("\r\n");
            responseText = (last_index > -1)
                ? responseText.substring(0, last_index)
                : responseText;

            switch (commandNo) {
                case "1":
                    responseText = buildResultMessage(
                        activity.getString(R.string.lab_cmd_warm_param_fn),
                        responseText, false);
                    // Matches only the " a réussi !" wording that buildResultMessage produces on
                    // success.
                    if (responseText.indexOf("réussi") > -1) {
                        commande_valide = command;
                    }
                    break;

                case "2":
                    responseText = buildResultMessage(
                        activity.getString(R.string.lab_cmd_warm_param_wb),
                        responseText, false);
                    if (responseText.indexOf("réussi") > -1) {
                        commande_valide = command;
                    }
                    break;

                case "5":
                    responseText = buildResultMessage(
                        activity.getString(R.string.lab_cmd_repeteur_warm_test_com),
                        responseText, false);
                    RepeteurActivity ra = RepeteurActivity.instance;
                    if (ra != null) {
                        String mrAddr = ra.getMrAddress();
                        // The repeater address is added only when the open RepeteurActivity
                        // returns a non-empty one.
                        if (!mrAddr.equals("")) {
                            responseText += "\r\n" + activity.getString(R.string.menu_Repeteur) + ": " + mrAddr;
                        }
                    }
                    break;

                case "6":
                    // Without this marker, the first line of the reply is shown unchanged.
                    if (responseText.indexOf("INFO_SIT_MR_LIST") > -1) {
                        if (warmIds.size() <= 0) {
                            responseText += activity.getString(R.string.msg_incorrect_reponse);
                        } else if (expectedCount == warmIds.size()) {
                            responseText = buildResultMessage(
                                activity.getString(R.string.lab_cmd_repeteur_list_warm),
                                responseText, true);
                            RepeteurActivity ra6 = RepeteurActivity.instance;
                            if (ra6 != null) {
                                RepeteurActivity.devices.clear();
                                for (String warmId : warmIds) {
                                    HashMap<String, String> item = new HashMap<>();
                                    // Each stored entry is the collected hex ID with the fixed
                                    // prefix "5322".
                                    item.put("Warm", "5322" + warmId);
                                    RepeteurActivity.devices.add(item);
                                }
                                // The adapter must be told after the static list is rebuilt, or
                                // the screen keeps showing the old rows.
                                RepeteurActivity.deviceAdapter.notifyDataSetChanged();
                                TextView tv = ra6.findViewById(R.id.txtNbWarmInRep);
                                if (tv != null) {
                                    if (RepeteurActivity.devices.size() > 0) {
                                        tv.setVisibility(View.VISIBLE);
                                        tv.setText(ra6.getResources().getString(R.string.lab_NbWarm)
                                                   + " " + RepeteurActivity.devices.size());
                                    } else {
                                        tv.setVisibility(View.GONE);
                                    }
                                }
                            }
                        } else {
                            responseText = activity.getString(R.string.msg_nb_warm_incorrect);
                        }
                    }
                    break;

                case "7":
                    responseText = buildResultMessage(
                        activity.getString(R.string.lab_cmd_repeteur_suppr_warm),
                        responseText, true);
                    break;

                case "8":
                    responseText = buildResultMessage(
                        activity.getString(R.string.lab_cmd_repeteur_add_warm),
                        responseText, true);
                    break;

                case "10":
                    responseText = buildResultMessage(
                        activity.getString(R.string.lab_cmd_repeteur_test_com),
                        responseText, true);
                    break;

                // --------------------------------------------------
                // Autres commandes : vérifie la trame et lit l'adresse source
                // --------------------------------------------------
                default: {
                    boolean frameValide = false;
                    // For the default branch the frame is checked from byte 0 with the same rules
                    // as command 6; for example, length 20 and byte 3 equal to 14 give l = 20,
                    // bytes 0 and 19 must be 0x7E, and the XOR of bytes 1..17 must equal byte 18.
                    int l = (rawResponse.length > 3) ? rawResponse[3] + 6 : 0;
                    if (l >= 1 && l <= rawResponse.length &&
                        rawResponse[0] == 0x7E &&
                        rawResponse[l - 1] == 0x7E) {
                        byte ph = rawResponse[3];
                        if ((ph & 0xFF) == (rawResponse.length - 6)) {
                            int check_length = (ph & 0xFF) + 3;
                            byte chk = 0;
                            for (int i = 1; i <= check_length; i++) {
                                chk ^= rawResponse[i];
                            }
                            frameValide = (chk == rawResponse[rawResponse.length - 2]);
                        }
                    }
                    // On success, bytes 6 to 13 become a 16-character hex address and the text is
                    // cleared, so with no statusView no alert is shown.
                    if (frameValide && rawResponse.length >= 6 + 8) {
                        responseText = "";
                        byte[] val7 = rawResponse;
                        String source = "";
                        for (int i = 0; i < 8; i++) {
                            source += String.format("%02X", val7[6 + i]);
                        }
                        if (addressField != null) {
                            addressField.setText(source);
                        }
                    } else {
                        responseText = activity.getString(R.string.msg_incorrect_reponse);
                    }
                    break;
                }
            }
        } else {
            // An empty reply, after a timeout or failed reads, shows the generic error message.
            responseText = activity.getString(R.string.msg_erreur_dialog);
        }

        // Notifie l'activité parente
        ((BluetoothListener) activity).onError(commande_valide);

        // Affiche le résultat dans le TextView ou dans une alerte
        if (statusView != null) {
            statusView.setText(responseText);
        } else if (!responseText.equals("")) {
            AppUtils.showAlert(activity, responseText);
        }
    }

    // ===========================================================
    // buildResultMessage
    // Construit le message de résultat sur 2 lignes.
    // ===========================================================
    public final String buildResultMessage(String cmdLabel, String response,
                                      boolean fromRepeater) {
        // Picks the wording from markers in the response and returns it; strResult stays "", so
        // branches that fall back to it return an empty string.
        String strResult = "";
        String strErreur = "";
        String strAnalyseWarm;

        // && binds tighter than ||, so this is true for "ACK" without "NO ACK", or for either list
        // marker on its own.
        if (response.indexOf("ACK") > -1 && response.indexOf("NO ACK") < 0
            || response.indexOf("INFO_SIT_MR_LIST") > -1
            || response.indexOf("INSTAL_WARM") > -1) {

            // Text from "FROM" onward and up to the first ":" is dropped before numbers are looked
            // for.
            int iIndex = response.indexOf("FROM");
            String strAnalyse = (iIndex > -1)
                ? response.substring(0, iIndex)
                : response;

            int startNiveauRssi = strAnalyse.indexOf(":");
            if (startNiveauRssi > -1) {
                strAnalyse = strAnalyse.substring(startNiveauRssi + 1);
            }

            // Premier nombre = s2, dernier nombre suivant = s3
            Pattern pnum = Pattern.compile("\\d+");
            // s2 is the first run of digits and s3 the last of any later ones; for example, "12 /
            // 5" gives 12 and 5, and "12 / 5 / 8" gives 12 and 8.
            Matcher msrnum = pnum.matcher(strAnalyse);
            int num_index = 0;
            String s2 = "";
            String s3 = "";
            while (msrnum.find()) {
                if (num_index == 0) s2 = msrnum.group();
                else                s3 = msrnum.group();
                num_index++;
            }

            if (!s2.equals("") && !s3.equals("")) {
                int value_rssi_ma = Integer.parseInt(s2.replace(" ", ""));
                int value_rssi_mr = Integer.parseInt(s3.replace(" ", ""));
                // Both levels must be at least 3 for success; for example, 12 and 2 gives the
                // out-of-range advice.
                if (value_rssi_ma >= 3 && value_rssi_mr >= 3) {
                    strAnalyseWarm = cmdLabel + " a réussi !"
                        + "\r\n" + "Niveau RSSI: " + value_rssi_ma
                        + " - " + value_rssi_mr;
                } else if (value_rssi_ma < 3 || value_rssi_mr < 3) {
                    strAnalyseWarm = "Répéteur de rue hors de portée, "
                        + "veuillez installer un répéteur de cave.";
                } else {
                    strAnalyseWarm = strResult;
                }
            } else if (!s2.equals("")) {
                // A single number is reported as one level with the success wording.
                int value_rssi = Integer.parseInt(s2.replace(" ", ""));
                strAnalyseWarm = cmdLabel + " a réussi !"
                    + "\r\n" + "Niveau RSSI: " + value_rssi;
            } else {
                strAnalyseWarm = strResult;
            }

        } else if (response.indexOf("NO DATA") > -1) {
            // fromRepeater true selects the repeater wording, false the Warm wording.
            if (fromRepeater) {
                strAnalyseWarm = "Le répéteur ne répond pas !";
            } else {
                strAnalyseWarm = "Le Warm ne répond pas !";
            }
        } else if (response.indexOf("NAK") > -1) {
            if (fromRepeater) {
                // Répéteur : code résultat, puis niveau RSSI après le second ":"
                int startResultat = response.indexOf(":") + 1;
                String tempAnalyse = response.substring(startResultat);
                int index = tempAnalyse.indexOf(" ");
                String strAnalyseResult = (index > -1)
                    ? tempAnalyse.substring(0, index)
                    : tempAnalyse;
                startResultat = response.indexOf(":", startResultat);
                if (startResultat > -1) {
                    tempAnalyse = response.substring(startResultat + 1);
                    int result1 = Integer.parseInt(strAnalyseResult.replace(" ", ""));
                    int result2 = Integer.parseInt(tempAnalyse.replace(" ", ""));
                    strAnalyseWarm = (result1 == 4) ? "La liste du répéteur est pleine" :
                                     (result1 != 4) ? "Une erreur s'est produite" : strResult;
                    strAnalyseWarm += "\r\n" + "Niveau RSSI: " + result2;
                } else {
                    // With no second ":", the code value is reported as the level with the success
                    // wording.
                    int result1 = Integer.parseInt(strAnalyseResult.replace(" ", ""));
                    strAnalyseWarm = cmdLabel + " a réussi !"
                        + "\r\n" + "Niveau RSSI: " + result1;
                }
            } else {
                // Warm : code d'erreur avant l'espace, niveau RSSI après le ":" suivant
                String tempAnalyse2;
                String tempAnalyse3;
                // The error code runs from after the first ":" up to the next space (or the end),
                // and the level follows the next ":".
                int startResultat = response.indexOf(":") + 1;
                // Two copies of the text after the first ":" are taken, one cut at the space for
                // the code and one cut after its ":" for the level; for example, "NAK:3 RSSI:9"
                // gives code "3" and level "9".
                tempAnalyse2 = response.substring(startResultat);
                tempAnalyse3 = response.substring(startResultat);
                startResultat = tempAnalyse2.indexOf(" ");
                tempAnalyse2 = (startResultat > -1) ? tempAnalyse2.substring(0, startResultat) : tempAnalyse2;
                startResultat = tempAnalyse3.indexOf(":") + 1;
                String tempAnalyse1 = tempAnalyse3.substring(startResultat);
                String strCodeErr = tempAnalyse2.replace(" ", "");
                String strNivRssi = tempAnalyse1.replace(" ", "");

                // Type de trame = valeur après "=" dans le premier champ de la commande
                String frameId = "";
                // The frame type is the first comma field after its "="; for example, "AT=X,…"
                // gives "X", and AppUtils.isFrameTypeValid on it decides which error table
                // translates the code.
                String commandSansCrLf = command.replace("\r\n", "");
                String[] partsErr = commandSansCrLf.split(",");
                if (partsErr.length >= 1) {
                    frameId = partsErr[0];
                    int indexCmd = frameId.indexOf("=");
                    if (indexCmd > -1) {
                        frameId = frameId.substring(indexCmd + 1);
                    }
                }
                if (AppUtils.isFrameTypeValid(frameId)) {
                    strErreur = AppUtils.getErrorMessage(activity, strCodeErr);
                } else {
                    strErreur = AppUtils.getDeviceErrorMessage(activity, strCodeErr);
                }
                // Built from string resources, so the labels follow the app's language, unlike the
                // fixed French messages above.
                strAnalyseWarm = activity.getString(R.string.lab_resultat)
                    + ":" + strErreur
                    + activity.getString(R.string.lab_FinLigne)
                    + activity.getString(R.string.lab_niveau_rssi)
                    + strNivRssi;
            }
        } else {
            // A response with none of the markers, including one with only "NO ACK", is returned
            // unchanged.
            strAnalyseWarm = response;
        }

        return strAnalyseWarm;
    }

}
