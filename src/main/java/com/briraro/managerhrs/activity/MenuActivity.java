/*
 * Hosts the main menu of four touchable panels and the radio connection, and decides at start
 * whether the user must log in. onCreate fills the panels and calls checkLogin. checkLogin goes to
 * syncAndOpenLogin when no user name is stored or when the version saved at the last login differs
 * from the installed one. syncAndOpenLogin first reads key/value rows from another app's content
 * provider, which may save a session or a radio address instead of opening LoginActivity. A
 * cancelled login result finishes this activity. The radio menu item prepares a shared
 * BluetoothConnector and a DeviceInfoTask, and the onAddressChanged callback executes that task.
 */
package com.briraro.managerhrs.activity;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.manager.ui.listener.CollectTouchListener;
import app.manager.ui.listener.ParamTouchListener;
import app.manager.ui.listener.RepeaterTouchListener;
import app.manager.ui.listener.WarmTouchListener;
import app.bluetooth.BluetoothListener;
import app.bluetooth.BluetoothManager;
import app.ui.AppUtils;
import app.ui.UserPreferences;
import app.connect.BluetoothConnector;
import app.model.Packet;
import app.device.command.DeviceInfoTask;

import com.briraro.managerhrs.R;

/**
 * The activity with list of menu items
 */
public class MenuActivity extends AppCompatActivity
                          implements BluetoothListener {

    /**
     * Set in onCreate and nulled in onDestroy; checkLogin returns false while it is null, and it
     * serves as the context for the login intent and the radio objects.
     */
    public static MenuActivity instance      = null;
    /**
     * Created lazily on the first radio menu request, registered with this activity, and released
     * in onDestroy.
     */
    public static BluetoothConnector  radioController = null;
    /**
     * Replaced on each radio menu request; executed by onAddressChanged and dropped by
     * onConnected.
     */
    public static DeviceInfoTask      connectTask     = null;


    public final void showExitDialog()
    {
    AlertDialog.Builder builder;

        // Yes closes this activity and the ones below it in the task via finishAffinity; No only
        // dismisses the dialog.
        builder = new AlertDialog.Builder(this, R.style.alertDialogStyle);
        builder.setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.msg_close_app))
                .setPositiveButton(getString(R.string.lab_Oui),
                                   new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which) {
                                           System.gc();
                                           finishAffinity();
                                       }
                })
                .setNegativeButton(getString(R.string.lab_Non),
                                   new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which) {
                                           dialog.cancel();
                                       }
                })
        .show();
    }

    /**
     * Returns false only when the provider supplies the radio address row, and then the login
     * screen is not opened; otherwise it starts LoginActivity for request code 100 and returns
     * true. identOnWeb is forwarded as the IDENT_ON_WEB extra.
     */
    public final boolean syncAndOpenLogin(boolean identOnWeb)
    {
    Cursor cursor;
    String key;
    String user;
    String version;
    int i, posValue;
    SharedPreferences preferences;

    /* Accés au client */
        cursor = getContentResolver().query(Uri.parse("content://com.briraro.easyreleve.provider"), null, null, null, null);
        // The first query's cursor is closed unused, and the provider is queried again for the
        // rows that are actually read.
        if (cursor != null) cursor.close();
        cursor = getContentResolver().query(Uri.parse("content://com.briraro.easyreleve.provider"), null, null, null, null);
        if (cursor != null) {
            // Rows are walked by count, so an empty cursor skips the loop and goes straight on to
            // open the login screen.
            cursor.moveToFirst();
            for (i=0; i<cursor.getCount(); i++) {
                key = cursor.getString(cursor.getColumnIndexOrThrow("key"));
                posValue = cursor.getColumnIndexOrThrow("value");
                if (key.equals("user")) {
                    /* Tentative de récupération de la dernière session */
                    user = cursor.getString(posValue);
                    try {
                        PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                        version = (info != null ? info.versionName : "");
                    } catch (PackageManager.NameNotFoundException e) {
                        version = "";
                    }
                    String serial = Build.SERIAL;
                    String androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
                    // Same identifier rule as LoginActivity: the Android ID replaces a serial
                    // reading "unknown", or an empty or "null" serial when the Android ID is
                    // non-empty.
                    if (serial.equalsIgnoreCase("unknown") ||
                        (serial.equals("") || serial.equals("null")) && !androidId.equals("")) serial = androidId;
                    // Saves a session for the provider's user with the fixed password "0000", the
                    // installed version name and the chosen device identifier. The loop then
                    // continues, so a later radio address row can still keep the login screen from
                    // opening.
                    UserPreferences.saveUserSession(this, user, "0000", version, serial, "", "");
                } else
                if (key.equals("Homerider")) {
                    /* Récupération de l'adresse du module Radio */
                    user = cursor.getString(posValue);
                    // Stores the value as the radio address preference, then closes the cursor and
                    // returns false without opening the login screen, leaving any later rows
                    // unread.
                    preferences = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(getString(R.string.pref_licence_adr_iotr), user);
                    editor.apply();
                    cursor.close();
                    return false;
                }
                cursor.moveToNext();
            }
            cursor.close();
        }

        Intent intent = new Intent(instance, LoginActivity.class);
        intent.putExtra("IDENT_ON_WEB", identOnWeb);
        startActivityForResult(intent, 100);

        return true;
    }

    /**
     * Returns true when syncAndOpenLogin was called with an empty stored name or returned true,
     * and false when the session is kept, when syncAndOpenLogin returns false, or when instance is
     * null.
     */
    public boolean checkLogin()
    {
    SharedPreferences preferences;
    PackageInfo       pinfo;
    String            version;
    String            currentVersion;

        if (instance == null) return false;

        /* Vérification de la connexion */
        preferences = PreferenceManager.getDefaultSharedPreferences(instance);
        // With no stored user name, true is returned whatever syncAndOpenLogin did, even when it
        // only stored a radio address and did not open the login screen.
        if (preferences.getString(instance.getResources().getString(R.string.key_UtilisateurNom), "").equals("")) {
            /* Tentative de récupération de la dernière session via le client.
               En cas de problème Ouverture de l'activité de connexion */
            syncAndOpenLogin(true);
            return true;
        } else {
            /* version de l'application lors de la dernière connexion */
            version = PreferenceManager.getDefaultSharedPreferences(instance).getString(instance.getResources().getString(R.string.key_UtilisateurVersion), "");
            // An empty saved version skips the comparison and falls through to syncAndOpenLogin.
            // An installed version name that cannot be read becomes "", which never equals a
            // non-empty saved version, so it falls through too.
            if (version.equals("") == false) {
                /* Version actuel */
                currentVersion = "";
                try {
                    pinfo = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
                    if (pinfo != null) currentVersion = pinfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    currentVersion = "";
                }
                // Only a saved version equal to the installed one keeps the current session
                // without showing the login screen.
                if (version.equals(currentVersion)) return false;
            }
        }

        /* Version inconnue ou changée (mise à jour) : ouverture de l'activité de connexion */
        return syncAndOpenLogin(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    PackageInfo pinfo;
    String      version;
    TextView    label = null;
    ActionBar   actionBar = null;
    LinearLayout layout   = null;
    ImageView   image     = null;
    TextView    labItem   = null;
    TextView    labSubItem= null;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        instance = this;
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(getResources().getString(R.string.copyrightBriraro));
        }

        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pinfo.versionName;
        } catch (Exception e) {
            version = "Unknown";
        }
        label = findViewById(R.id.txtVersion);
        if (label != null) {
            String str =  getString(R.string.lab_Version) + " " + version;
            label.setText(str);
        }
        /* panel Warm */
        layout = findViewById(R.id.layMenuWarm);
        if (layout != null) {
            image = layout.findViewById(R.id.imgItem);
            if (image != null) image.setImageResource(R.drawable.load32);
            labItem = layout.findViewById(R.id.txtItem);
            if (labItem != null) labItem.setText(R.string.menu_Warm);
            labSubItem = layout.findViewById(R.id.txtSubItem);
            if (labSubItem != null) labSubItem.setText(R.string.subMenu_Warm);
            // The touch listener receives both the activity and its own panel; the other three
            // panels follow the same pattern with their own listener class.
            layout.setOnTouchListener(new WarmTouchListener(instance, layout));
        }
        /* panel Repeater */
        layout = findViewById(R.id.layMenuRepeteur);
        if (layout != null) {
            image = layout.findViewById(R.id.imgItem);
            if (image != null) image.setImageResource(R.drawable.share32);
            labItem = layout.findViewById(R.id.txtItem);
            if (labItem != null) labItem.setText(R.string.menu_Repeteur);
            labSubItem = layout.findViewById(R.id.txtSubItem);
            if (labSubItem != null) labSubItem.setText(R.string.subMenu_Repeteur);
            layout.setOnTouchListener(new RepeaterTouchListener(instance, layout));
        }
        /* panel Collect */
        layout = findViewById(R.id.layMenuCollect);
        if (layout != null) {
            image = layout.findViewById(R.id.imgItem);
            if (image != null) image.setImageResource(R.drawable.radio32);
            labItem = layout.findViewById(R.id.txtItem);
            if (labItem != null) labItem.setText(R.string.menu_Collect);
            labSubItem = layout.findViewById(R.id.txtSubItem);
            if (labSubItem != null) labSubItem.setText(R.string.subMenu_Collect);
            layout.setOnTouchListener(new CollectTouchListener(instance, layout));
        }
        /* panel Param */
        layout = findViewById(R.id.layMenuParam);
        if (layout != null) {
            image = layout.findViewById(R.id.imgItem);
            if (image != null) image.setImageResource(R.drawable.param32);
            labItem = layout.findViewById(R.id.txtItem);
            if (labItem != null) labItem.setText(R.string.menu_Param);
            labSubItem = layout.findViewById(R.id.txtSubItem);
            if (labSubItem != null) labSubItem.setText(R.string.subMenu_Param);
            layout.setOnTouchListener(new ParamTouchListener(instance, layout));
        }

        // Any exception from checkLogin is discarded so the menu still shows.
        try {
            checkLogin();
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed()
    {
        showExitDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    String adr    = "";

        switch (item.getItemId()) {
            case R.id.menu_radio :
                /* Connexion au module Radio */
                adr = AppUtils.getPreference(getString(R.string.pref_licence_adr_iotr));
                if (adr.equals("")) AppUtils.showAlert(instance, getString(R.string.msg_adr_antenne_non_def));
                else {
                    if (radioController == null) {
                        radioController = new BluetoothConnector();
                        radioController.register(instance);
                    }
                    connectTask = new DeviceInfoTask(instance);
                    // When the device is not connected, the address is converted with
                    // toColonSeparated and a connection is requested. When it is already
                    // connected, onAddressChanged is called directly on the connector's activity,
                    // which runs connectTask without reconnecting.
                    if (BluetoothManager.getInstance().isConnected(0, adr) == false) radioController.connectDevice(AppUtils.toColonSeparated(adr));
                    else ((BluetoothListener)radioController.activity).onAddressChanged(adr);
                }
                // After the radio case, control goes on to the superclass handler rather than
                // returning true.
                break;
            case android.R.id.home :
                showExitDialog();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /* *********************************************************************
                        BluetoothListener implementation
       ********************************************************************* */
    @Override
    public void onAddressChanged(String address)
    {
        // Runs the DeviceInfoTask prepared by the last radio menu request; nothing happens if none
        // is pending.
        if (connectTask != null) connectTask.execute();
    }

    @Override
    public void onConnected()
    {
        // Dropping the reference keeps a later address change from executing the same task again,
        // since an AsyncTask can be executed only once.
        if (connectTask != null) connectTask = null;
    }

    @Override
    public void onError(String errorMessage)
    {
    }

    @Override
    public void onCommand(Packet packet)
    {
    }

    @Override
    public void onDisconnecting()
    {
    }

    @Override
    public void onDisconnected()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
            }
        });
    }

    @Override
    public void onReset()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
            }
        });
    }

    @Override
    public String onRequest(String type, String request)
    {
        return "";
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 is the one used by syncAndOpenLogin, so a cancelled login, such as back
        // pressed in LoginActivity, closes the menu too.
        if (requestCode == 100) {
            if (resultCode == RESULT_CANCELED) finish();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_menu, menu);
        return true;
    }

    @Override
    public void onDestroy()
    {
        // Releasing and nulling the shared connector lets the next radio request build a fresh
        // one.
        if (radioController != null) {
            radioController.release();
            radioController = null;
        }

        // Clearing the static reference makes checkLogin return false until onCreate runs again.
        instance = null;

        super.onDestroy();
    }
}
