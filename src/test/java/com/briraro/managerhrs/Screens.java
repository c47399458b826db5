/*
 * Drives the app under Robolectric: fresh() clears the static fields of the app's screens and
 * RadioBox and writes the preferences a signed-in, licensed device would hold. menu(), open() and
 * next() build each screen from the intent the previous one started. connect() and alertAfter()
 * run a tap, then pump the main looper through waitUntil until a toast or a new alert appears.
 * Tests call fresh first, then open a screen, then connect before sending any request, because the
 * first device tap only connects.
 */
package com.briraro.managerhrs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.bluetooth.BluetoothManager;

import com.briraro.managerhrs.activity.CollectActivity;
import com.briraro.managerhrs.activity.LoginActivity;
import com.briraro.managerhrs.activity.MenuActivity;
import com.briraro.managerhrs.activity.PrefsActivity;
import com.briraro.managerhrs.activity.RepeteurActivity;
import com.briraro.managerhrs.activity.WarmActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.RadioBox;

/** Drives the app as a user and the device's host would: the screens, their taps, the waits. */
public final class Screens {
    /**
     * The same value as RadioBox.serial, which the box reports for ati2; fresh stores it as the
     * licence antenna address.
     */
    public static final String ANTENNA = "00A1B2C3D4E5";

    /** A fresh device: the app's static state of an earlier test gone, the box's modules as set. */
    public static Context fresh(boolean session, boolean antenna) {
        // Static fields keep their values from one test to the next in the same runner, so each
        // one is nulled here; a screen added later with its own static state needs a line here
        // too.
        BluetoothManager.instance = null;
        MenuActivity.instance = null;
        MenuActivity.radioController = null;
        MenuActivity.connectTask = null;
        LoginActivity.instance = null;
        PrefsActivity.instance = null;
        WarmActivity.instance = null;
        WarmActivity.connector = null;
        WarmActivity.sendTask = null;
        WarmActivity.readTask = null;
        RepeteurActivity.instance = null;
        RepeteurActivity.connection = null;
        RepeteurActivity.task = null;
        CollectActivity.activeInstance = null;
        CollectActivity.scanner = null;
        CollectActivity.pollingTask = null;
        CollectActivity.polling = false;
        // Undoes what tests change in RadioBox: the modules, the repeater list, the magnet module
        // and the battery level.
        RadioBox.reset();
        Context app = RuntimeEnvironment.getApplication();
        // Gives every test the same device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
        // commit writes synchronously, so the user name, password and version are stored before
        // the next screen is built and reads them.
        if (session) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(app.getString(R.string.key_UtilisateurNom), "jdupont")
                    .putString(app.getString(R.string.key_UtilisateurPass), "secret")
                    .putString(app.getString(R.string.key_UtilisateurVersion), "1.0").commit();
        }
        // Without this key the licence antenna address is absent; tests pass false to see how the
        // app behaves then.
        if (antenna) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(app.getString(R.string.pref_licence_adr_iotr), ANTENNA).commit();
        }
        return app;
    }

    public static MenuActivity menu() {
        return Robolectric.buildActivity(MenuActivity.class).setup().get();
    }

    /** Taps a menu panel and opens the screen it starts. */
    public static <T extends Activity> T open(MenuActivity menu, int panel, Class<T> type) {
        // Sends a down/up touch pair rather than a click, then builds the activity whose intent
        // the menu recorded.
        touch(menu.findViewById(panel));
        return next(menu, type);
    }

    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // Each call consumes one recorded intent, so open() and next() must follow exactly one
        // screen start each.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static void touch(View view) {
        // Both events are at coordinates 0,0 with equal times, which forms a tap for touch
        // listeners and click handling alike.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    public static void idle() {
        // Runs only the work already due on the main looper; it does not advance the looper's
        // clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app run, its main looper's clock following the real one, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        // The limit is 60 seconds of wall clock. Each round sleeps 50 ms and then advances the
        // looper clock by 50 ms, so the app's delayed posts keep pace with RadioBox's thread,
        // whose replies are due in real milliseconds (for example 500 ms after an at$tx).
        long end = System.currentTimeMillis() + 60000;
        // Idling once first lets a condition met by work already posted return without sleeping.
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than being swallowed and looping on.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The first tap of a device button connects to the box: waits for the connected toast. */
    public static void connect(Runnable tap) {
        String connected = RuntimeEnvironment.getApplication().getString(R.string.msg_PRTConnecte);
        // Clearing earlier toasts stops a connected toast from a previous tap from ending the wait
        // at once.
        ShadowToast.reset();
        tap.run();
        waitUntil(() -> connected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Runs a tap and waits for the alert it ends with; returns the alert's message. */
    public static String alertAfter(Runnable tap) {
        // The dialog shown before the tap is remembered, so only a new AlertDialog ends the wait;
        // a leftover alert from an earlier request does not.
        Dialog before = ShadowDialog.getLatestDialog();
        tap.run();
        // Only androidx AlertDialog instances count, so a platform dialog shown in between does
        // not end the wait.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != before);
        return message(ShadowDialog.getLatestDialog());
    }

    public static String message(Dialog dialog) {
        // Reads the message through the platform's android.R.id.message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
