/*
 * Hosts the settings screens, with headers loaded from the prefs_general resource and nested
 * fragments that show app info, radio configuration and the logged-in user name. The fragments and
 * updateSummary read the static instance set in onCreate for strings, preferences and dialogs, so
 * they depend on this activity having been created. updateSummary walks a preference tree and
 * writes each leaf's current value into its summary, masking password-like text. The radio address
 * preference opens a dialog whose save and cancel buttons are handled by SaveClickListener and
 * CancelClickListener.
 */
package com.briraro.managerhrs.activity;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.widget.Button;

import app.manager.ui.listener.CancelClickListener;
import app.manager.ui.listener.SaveClickListener;
import app.ui.AppUtils;
import app.ui.StyledDialog;

import com.briraro.managerhrs.R;

import java.util.List;

/**
 * Activity launched while settings has been clicked
 */
public class PrefsActivity extends PreferenceActivity {

    /**
     * Set in onCreate and not cleared by this class; the nested fragments and updateSummary use it
     * as their context and string source.
     */
    public static PrefsActivity instance = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        instance = this;
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(R.string.menu_Parametres);
            // The up arrow is handled in onOptionsItemSelected, which finishes the activity.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean isValidFragment(String fragmentName)
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // Back finishes the activity directly instead of going through the default back handling.
        finish();
    }

    @Override
    public void onBuildHeaders(List<Header> target)
    {
        loadHeadersFromResource(R.xml.prefs_general, target);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /* **************************************************************************
                                PrefsInfos

       ************************************************************************** */
    public static class PrefsInfos extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String  version;

            addPreferencesFromResource(R.xml.infos_preferences);
            // Appends a screen to the loaded resource that shows the installed version name, or
            // "Unknown" if the package info can't be read.
            PreferenceScreen prefs = getPreferenceScreen();
            PreferenceScreen infoApp = getPreferenceManager().createPreferenceScreen(getActivity());
            infoApp.setTitle(getResources().getString(R.string.msg_versionApp));
            try {
                PackageInfo pinfo = this.getActivity().getPackageManager().getPackageInfo(this.getActivity().getPackageName(), 0);
                version = pinfo.versionName;
            } catch (Exception e) {
                version = "Unknown";
            }
            infoApp.setSummary(version);
            prefs.addPreference(infoApp);
        }
    }

    /* **************************************************************************
                                PrefsConfig

       ************************************************************************** */
    public static class PrefsConfig extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.config_preferences);
            // Summaries are filled before the click listener is attached, so the radio address row
            // shows the stored value as soon as the screen opens.
            updateSummary(getPreferenceScreen());
            /* Paramétrage du système Radio */
            String key  = instance.getApplicationContext().getString(R.string.pref_licence_adr_iotr);
            final Preference pref = findPreference(instance.getString(R.string.pref_licence_adr_iotr));
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    Dialog dialog = new StyledDialog(instance);
                    dialog.setContentView(R.layout.dlg_config_antenne);
                    dialog.setTitle(R.string.title_dlg_config_antenne);
                    // Back presses and outside touches cannot dismiss the dialog, which leaves
                    // closing it to the listeners on its two buttons.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    Button but_valider = dialog.findViewById(R.id.but_valider);
                    Button but_annuler = dialog.findViewById(R.id.but_annuler);
                    but_valider.setOnClickListener(new SaveClickListener(pref, key, dialog));
                    but_annuler.setOnClickListener(new CancelClickListener(dialog));
                    dialog.show();
                    // Returning true marks the click as handled.
                    return  true;
                }
            });

        }
    }

    /* **************************************************************************
                                    Utilitaires

       ************************************************************************** */

    /**
     * Sets the summary of each preference (recursively through groups) from its current value.
     */
    public static void updateSummary(Preference target) {

        // Groups, including the root screen, are walked child by child, so only leaf preferences
        // get summaries.
        if (target instanceof PreferenceGroup) {
            PreferenceGroup group = (PreferenceGroup) target;
            for (int i=0; i<group.getPreferenceCount(); i++) {
                updateSummary(group.getPreference(i));
            }
        } else {
            if (target instanceof ListPreference) {
                target.setSummary(((ListPreference) target).getValue());
            }
            if (target instanceof EditTextPreference) {
                String text = ((EditTextPreference) target).getText();
                // A key containing "assword", such as "userPassword" or "Password", gets six
                // asterisks as its summary instead of the stored text.
                if (target.getKey().contains("assword")) text = "******";
                target.setSummary(text);
            }
            if (target instanceof MultiSelectListPreference) {
                // The summary is the set's toString; for example, values a and b show as "[a, b]"
                // in the set's iteration order.
                target.setSummary(((MultiSelectListPreference) target).getValues().toString());
            }
            // This check applies to every leaf and runs last, so for the radio address key the
            // stored preference value replaces any summary set above.
            if (target instanceof Preference) {
                if (target.getKey().equals(instance.getString(R.string.pref_licence_adr_iotr)))   target.setSummary(AppUtils.getPreference(instance.getString(R.string.pref_licence_adr_iotr)));
            }
        }

    }

    /* **************************************************************************
                                PrefsUser

       ************************************************************************** */
    public static class PrefsUser extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String  nomUtilisateur;

            addPreferencesFromResource(R.xml.user_preferences);
            PreferenceScreen prefs = getPreferenceScreen();
            // Appends a screen titled with the user-name label whose summary is the stored user
            // name.
            PreferenceScreen userName = getPreferenceManager().createPreferenceScreen(getActivity());
            userName.setTitle(getResources().getString(R.string.msg_userName));
            try {
                // Any failure reading the preference leaves an empty summary.
                nomUtilisateur = PreferenceManager.getDefaultSharedPreferences(instance).getString(instance.getResources().getString(R.string.key_UtilisateurNom), "");
            } catch (Exception e) {
                nomUtilisateur = "";
            }
            userName.setSummary(nomUtilisateur);
            prefs.addPreference(userName);
        }
    }
}
