/*
 * Saves a signed-in user's session details to the app's default shared preferences, one string per
 * value. The keys come from string resources, so readers such as AppUtils.getPreference can find
 * them under the same names.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.briraro.managerhrs.R;

public class UserPreferences {

    public static void saveUserSession(Context context, String login, String pass, String version, String tabletId, String token, String expiration) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(context.getString(R.string.key_UtilisateurNom), login);
        editor.putString(context.getString(R.string.key_UtilisateurPass), pass);
        editor.putString(context.getString(R.string.key_UtilisateurVersion), version);
        editor.putString(context.getString(R.string.key_UtilisateurIdTablette), tabletId);
        editor.putString(context.getString(R.string.key_UtilisateurWebToken), token);
        editor.putString(context.getString(R.string.key_UtilisateurDateExpiration), expiration);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // all six values become visible together when this call returns.
        editor.apply();
    }
}
