/*
 * Saves the MAC address typed into the dialog's txtAdrMacAntenne field under the given preference
 * key, but only when it is exactly 12 characters long. A valid value is uppercased with the French
 * locale, stored, shown as the preference summary, and the dialog is closed. Anything else shows
 * an error toast and leaves the dialog open for correction.
 */
package app.manager.ui.listener;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.briraro.managerhrs.R;
import com.briraro.managerhrs.activity.PrefsActivity;

import java.util.Locale;

/**
 *SaveClickListener : Permet l'enregistrement des adresses Mac spécifique au emetteurs reseaux
 */
public final class SaveClickListener implements View.OnClickListener{
/**
 * Instance de la preference
 */
public final Preference preference;
/**
 * Clé de la preference
 */
public final String key;
/**
 * Instance du dialog.
 */
public final Dialog dialog;

/**
 * Constructeur
 * @param preference
 * @param key
 * @param dialog
 */
public SaveClickListener(final Preference preference, final String key, final Dialog dialog){
        super();
        this.preference = preference;
        this.key = key;
        this.dialog = dialog;
}

@Override
public void onClick(View v) {
	final String emetteurId = ((EditText) dialog.findViewById(R.id.txtAdrMacAntenne)).getText().toString();
	boolean saved = true;
	// L'adresse doit comporter 12 caractères
	if (!emetteurId.equals("") && emetteurId.length() == 12) {
		// Only the length is checked, not which characters are used; for example "ab12cd34ef56" is
		// stored as "AB12CD34EF56".
		final String upperId = emetteurId.toUpperCase(Locale.FRANCE);
		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PrefsActivity.instance).edit();
		editor.putString(key, upperId);
		// apply() updates the in-memory preferences at once and writes them to disk in the
		// background.
		editor.apply();
		preference.setSummary(upperId);
	} else {
		final PrefsActivity instance = PrefsActivity.instance;
		Toast.makeText(instance, instance.getResources().getString(R.string.err_add_antenne_saisie_adr), Toast.LENGTH_LONG).show();
		saved = false;
	}
	if (saved) {
		dialog.dismiss();
	}
}
}
