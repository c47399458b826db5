/*
 * Checks the preferences screen reached from the Paramètres panel. header() opens it from the menu
 * and checks request code 10, the subtitle and the three headers. It then clicks one header and
 * returns the fragment that header shows. The tests read preference summaries or drive the antenna
 * address dialog through that fragment.
 */
package com.briraro.managerhrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;

import app.ui.AppUtils;

import com.briraro.managerhrs.activity.MenuActivity;
import com.briraro.managerhrs.activity.PrefsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    /** Opens the Paramètres panel, then the header at `position`; returns its fragment. */
    static PreferenceFragment header(int position) {
        MenuActivity menu = Screens.menu();
        Screens.touch(menu.findViewById(R.id.layMenuParam));
        ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(10, started.requestCode);
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, started.intent).setup().get();
        assertEquals("Paramètres", prefs.getActionBar().getSubtitle());
        assertEquals(3, prefs.getListAdapter().getCount());
        prefs.onHeaderClick((PreferenceActivity.Header) prefs.getListAdapter().getItem(position), position);
        // Fragment transactions run asynchronously, so they are executed here; otherwise
        // getFragments() might not yet contain the header's fragment.
        prefs.getFragmentManager().executePendingTransactions();
        return (PreferenceFragment) prefs.getFragmentManager().getFragments().get(0);
    }

    @Test
    public void infosAndUserShowTheVersionAndTheStoredName() {
        Screens.fresh(true, false);
        // Header 0 shows the version and header 2 shows the stored user name.
        assertEquals("1.0", header(0).getPreferenceScreen().getPreference(0).getSummary());
        assertEquals("jdupont", header(2).getPreferenceScreen().getPreference(0).getSummary());
    }

    @Test
    public void antennaAddressKeepsTwelveCharactersUpperCased() {
        Context app = Screens.fresh(true, false);
        Preference address = header(1).findPreference(app.getString(R.string.pref_licence_adr_iotr));
        address.getOnPreferenceClickListener().onPreferenceClick(address);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.txtAdrMacAntenne);

        // Six characters are too short: validation shows an error toast and the dialog stays open.
        field.setText("00a1b2");
        dialog.findViewById(R.id.but_valider).performClick();
        assertEquals(app.getString(R.string.err_add_antenne_saisie_adr), Screens.toast());
        assertTrue(dialog.isShowing());
        // toColonSeparated splits the text into pairs and leaves an odd trailing character on its
        // own, so 00a1b becomes 00:a1:b.
        assertEquals("00:a1:b", AppUtils.toColonSeparated("00a1b"));

        // Twelve characters are accepted: the dialog closes, and the address is stored and shown
        // upper-cased, both as the summary and in the shared preferences.
        field.setText("00a1b2c3d4e5");
        dialog.findViewById(R.id.but_valider).performClick();
        Screens.idle();
        assertFalse(dialog.isShowing());
        assertEquals("00A1B2C3D4E5", address.getSummary());
        assertEquals("00A1B2C3D4E5", PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.pref_licence_adr_iotr), ""));

        address.getOnPreferenceClickListener().onPreferenceClick(address);
        Dialog second = ShadowDialog.getLatestDialog();
        ((EditText) second.findViewById(R.id.txtAdrMacAntenne)).setText("FFFFFFFFFFFF");
        // Cancel closes the dialog without writing, so the stored address stays the one validated
        // before.
        second.findViewById(R.id.but_annuler).performClick();
        Screens.idle();
        assertFalse(second.isShowing());
        assertEquals("00A1B2C3D4E5", PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.pref_licence_adr_iotr), ""));
    }
}
