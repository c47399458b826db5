/*
 * Covers the menu screen: its version line, subtitle and four panel titles; the login it starts
 * when there is no session or the stored version differs; the exit confirmation reached from back
 * and from the home item; the box report behind the radio menu item; and giving up when Bluetooth
 * stays off. Screens.fresh sets the starting state of each test and Screens.menu opens the menu.
 * The last test only checks that LoadActivity inflates one layout.
 */
package com.briraro.managerhrs;

import static com.briraro.managerhrs.Screens.alertAfter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.briraro.managerhrs.activity.LoadActivity;
import com.briraro.managerhrs.activity.LoginActivity;
import com.briraro.managerhrs.activity.MenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import stubs.RadioBox;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void startShowsTheMenuBehindTheLogin() {
        Context app = Screens.fresh(true, false);
        MenuActivity menu = Screens.menu();
        assertEquals("Version 1.0", ((TextView) menu.findViewById(R.id.txtVersion)).getText().toString());
        assertEquals(app.getString(R.string.copyrightBriraro), menu.getSupportActionBar().getSubtitle());
        int[] panels = {R.id.layMenuWarm, R.id.layMenuRepeteur, R.id.layMenuCollect, R.id.layMenuParam};
        String[] titles = {"Warm", "Répéteur", "Collecte", "Paramètres"};
        for (int i = 0; i < panels.length; i++) {
            assertEquals(titles[i], ((TextView) menu.findViewById(panels[i]).findViewById(R.id.txtItem)).getText().toString());
        }
        // With a session in place the menu starts nothing, so no login screen is pushed.
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void withoutSessionOrWithAnotherVersionTheLoginOpensAndCancellingItClosesTheMenu() {
        Context app = Screens.fresh(false, false);
        MenuActivity menu = Screens.menu();
        ShadowActivity.IntentForResult login = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // The login is started for a result with request code 100 and web identification on; back
        // on the login returns RESULT_CANCELED, and when that result is fed to the menu, the menu
        // finishes.
        assertEquals(100, login.requestCode);
        assertTrue(login.intent.getBooleanExtra("IDENT_ON_WEB", false));

        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
        screen.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        shadowOf(menu).receiveResult(login.intent, Activity.RESULT_CANCELED, new Intent());
        assertTrue(menu.isFinishing());

        Screens.fresh(true, false);
        // With everything else as in the first test, a stored version of 0.9 against the displayed
        // 1.0 is enough to send the user to the login again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.key_UtilisateurVersion), "0.9").commit();
        assertEquals(LoginActivity.class.getName(), shadowOf(Screens.menu()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exitAsksToConfirm() {
        Screens.fresh(true, false);
        MenuActivity menu = Screens.menu();
        menu.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(menu.getString(R.string.msg_close_app), Screens.message(dialog));
        // The negative button closes the dialog and keeps the app open. The home item brings up
        // the same confirmation, and its positive button finishes the menu. idle() lets each click
        // be processed before the checks.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.idle();
        assertFalse(dialog.isShowing());
        assertFalse(menu.isFinishing());

        shadowOf(menu).clickMenuItem(android.R.id.home);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void boxInformationNeedsTheAntennaAddressThenShowsTheBoxReport() {
        Screens.fresh(true, false);
        MenuActivity menu = Screens.menu();
        // With the second flag of fresh false, the radio item stops at the alert saying the
        // antenna address is not defined.
        assertEquals(menu.getString(R.string.msg_adr_antenne_non_def), alertAfter(() -> shadowOf(menu).clickMenuItem(R.id.menu_radio)));

        Screens.fresh(true, true);
        MenuActivity connected = Screens.menu();
        // The box reports 3700 mV; the first click goes through Screens.connect and the second one
        // produces the report text checked below.
        RadioBox.batteryMillivolts = 3700;
        Screens.connect(() -> shadowOf(connected).clickMenuItem(R.id.menu_radio));
        String report = alertAfter(() -> shadowOf(connected).clickMenuItem(R.id.menu_radio));
        assertTrue(report, report.startsWith("Compte rendu\n\nVersion : " + RadioBox.version));
        assertTrue(report, report.contains("N° de série : " + RadioBox.serial));
        // 3700 mV: 3700 × 0.5566 − 2025.63 + 0.5 = 34.3 %
        assertTrue(report, report.contains("Batterie : 3700") && report.endsWith("mV (34%)"));
    }

    /** A Bluetooth adapter that is off and whose owner refuses to switch it on. */
    @Implements(BluetoothAdapter.class)
    public static class AdapterLeftOff extends ShadowBluetoothAdapter {
        /**
         * enable() always returns false, so a request to turn Bluetooth on fails and the adapter
         * stays off.
         */
        @Implementation
        protected boolean enable() {
            return false;
        }
    }

    @Test
    @Config(shadows = AdapterLeftOff.class)
    public void withBluetoothLeftOffTheConnectionGivesUp() {
        Screens.fresh(true, true);
        MenuActivity menu = Screens.menu();
        // The adapter is off and cannot be turned on, so the radio item must end with the
        // connection-impossible toast.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(menu).clickMenuItem(R.id.menu_radio);
        Screens.waitUntil(() -> menu.getString(R.string.msg_ConnexionImpossible).equals(Screens.toast()));
    }

    @Test
    public void loadScreenShowsItsLayout() {
        LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
        assertNotNull(load.findViewById(android.R.id.content));
        // The content root holds exactly one child, the inflated layout.
        assertEquals(1, ((android.view.ViewGroup) load.findViewById(android.R.id.content)).getChildCount());
    }
}
