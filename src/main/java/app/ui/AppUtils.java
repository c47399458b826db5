/*
 * Static helpers shared by the UI. They show a one-button alert, format addresses with colons, map
 * numeric error codes to string resources using two separate tables, check a frame type, read a
 * preference, and attach a hex-only upper-case input filter to text fields. No helper keeps state
 * of its own, but getPreference depends on the static instance fields of the activities.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.briraro.managerhrs.R;
import com.briraro.managerhrs.activity.CollectActivity;
import com.briraro.managerhrs.activity.MenuActivity;
import com.briraro.managerhrs.activity.RepeteurActivity;
import com.briraro.managerhrs.activity.WarmActivity;

public class AppUtils {

    public static void showAlert(Context context, String message) {
        AlertDialog.Builder res = new AlertDialog.Builder(context, R.style.alertDialogStyle);
        res.setMessage(message);
        // The listener does nothing; pressing the button just closes the dialog, which AlertDialog
        // does on its own.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        res.setPositiveButton(res.getContext().getText (R.string.but_valider), dialogClickListener);
        res.create().show();
    }

    /**
     * Puts a colon after every two characters: "A1B2C3" becomes "A1:B2:C3", an odd length leaves
     * one character at the end ("ABC" gives "AB:C"), and an empty string stays empty.
     */
    public static String toColonSeparated(String address) {
        String res = "";
        for (int i = 0; i < address.length(); i += 2) {
            res = res + address.substring(i, Math.min(i + 2, address.length())) + ":";
        }
        // Removes the colon that the loop appended after the last group.
        if(res.length() > 0) {
            return res.substring(0, res.length()-1);
        }
        return res;
    }

    /**
     * Codes are compared as exact strings, so "01" or " 1" find no match. Codes with no entry,
     * such as 8 or 9, return "NAK:" followed by the code, and a null code throws
     * NullPointerException.
     */
    public static String getErrorMessage(Activity activity, String errorCode) {
        if(errorCode.equals("0")) {
            return activity.getString(R.string.err_aucune_info_fournie);
        }
        if (errorCode.equals("1")) {
            return activity.getString(R.string.err_trame_non_traitee);
        }
        if (errorCode.equals("2")) {
            return activity.getString(R.string.err_securite);
        }
        if (errorCode.equals("3")) {
            return activity.getString(R.string.err_param_invalide);
        }
        if (errorCode.equals("4")) {
            return activity.getString(R.string.err_depassement_taille_liste);
        }
        if (errorCode.equals("5")) {
            return activity.getString(R.string.err_lite_vide);
        }
        if (errorCode.equals("6")) {
            return activity.getString(R.string.err_periph_deja_dans_liste);
        }
        if (errorCode.equals("7")) {
            return activity.getString(R.string.err_periphe_inconnu);
        }
        if (errorCode.equals("10")) {
            return activity.getString(R.string.err_mauvaise_config);
        }
        if (errorCode.equals("11")) {
            return activity.getString(R.string.err_mauvaise_install);
        }
        return "NAK:" + errorCode;
    }

    /**
     * Uses its own table, separate from getErrorMessage: "1" maps to err_securite here but to
     * err_trame_non_traitee there. Codes 12 to 15 exist only here, and anything else falls back to
     * "NAK:" plus the code.
     */
    public static String getDeviceErrorMessage(Activity activity, String errorCode) {
        if(errorCode.equals("0")) {
            return activity.getString(R.string.err_aucune_info_fournie);
        }
        if (errorCode.equals("1")) {
            return activity.getString(R.string.err_securite);
        }
        if (errorCode.equals("2")) {
            return activity.getString(R.string.err_crc);
        }
        if (errorCode.equals("3")) {
            return activity.getString(R.string.err_authnetification);
        }
        if (errorCode.equals("4")) {
            return activity.getString(R.string.err_num_seuence);
        }
        if (errorCode.equals("5")) {
            return activity.getString(R.string.err_config_metier);
        }
        if (errorCode.equals("6")) {
            return activity.getString(R.string.err_config_radio);
        }
        if (errorCode.equals("7")) {
            return activity.getString(R.string.err_ev);
        }
        if (errorCode.equals("10")) {
            return activity.getString(R.string.err_code_pin);
        }
        if (errorCode.equals("11")) {
            return activity.getString(R.string.err_dataflash);
        }
        if (errorCode.equals("12")) {
            return activity.getString(R.string.err_cpt_non_arrime);
        }
        if (errorCode.equals("13")) {
            return activity.getString(R.string.err_trame_non_traitee);
        }
        if (errorCode.equals("14")) {
            return activity.getString(R.string.err_echec_exe_cmd);
        }
        if (errorCode.equals("15")) {
            return activity.getString(R.string.err_trame_hors_context);
        }
        return "NAK:" + errorCode;
    }

    public static String nonNullOrEmpty(String text) {
        if(text != null) {
            return text;
        } else {
            return "";
        }
    }

    /**
     * Every occurrence of the marker is removed, not just a leading one, and the first remaining
     * character must be 1 to 4. For example, "53223AB" gives type "3" and returns true. An id that
     * is empty after the removal makes substring throw.
     */
    public static boolean isFrameTypeValid(String frameId) {
        // first character after removing the "5322" marker gives the frame type
        String frameType = frameId.replace("5322", "").substring(0, 1);
        return (frameType.equals("1") ||
                frameType.equals("2") ||
                frameType.equals("3") ||
                frameType.equals("4"));
    }

    /**
     * Takes the first non-null instance in this order: MenuActivity, WarmActivity,
     * RepeteurActivity. Otherwise it uses CollectActivity.activeInstance even if that is null. A
     * key that has not been stored yields "".
     */
    public static String getPreference(String key) {
        Context context = null;
        if(MenuActivity.instance != null) {
            context = MenuActivity.instance;
        } else if(WarmActivity.instance != null) {
            context = WarmActivity.instance;
        } else if(RepeteurActivity.instance != null) {
            context = RepeteurActivity.instance;
        } else {
            context = CollectActivity.activeInstance;
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPref != null) {
            return sharedPref.getString(key, "");
        }
        return "";
    }

    public static void setHexInputFilter(EditText editText, int size) {
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // If any character in the inserted chunk is not a hex digit, returning "" rejects
                // the whole chunk; returning null accepts it unchanged.
                for (int i = start; i < end; i++) {
                    if (!String.valueOf(source.charAt(i)).matches("[a-fA-F0-9]+")) {
                        return "";
                    }
                }
                return null;
            }
        };
        // Filters run in array order, so lowercase a-f pass the hex check and are then
        // upper-cased. A negative size means no length limit, while a size of 0 would allow no
        // text at all.
        if(size < 0) {
            editText.setFilters(new InputFilter[]{filter, new InputFilter.AllCaps()});
        } else {
            editText.setFilters(new InputFilter[]{filter, new InputFilter.AllCaps(), new InputFilter.LengthFilter(size)});
        }
    }

}
