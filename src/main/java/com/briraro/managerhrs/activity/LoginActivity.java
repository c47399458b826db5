/*
 * Shows a login form that either hands the entered user name and password to a background
 * LoginTask or checks the password against the one stored in default shared preferences. onCreate
 * stores the activity in the static instance field, reads the IDENT_ON_WEB extra into identOnWeb,
 * and then wires the views through initViews. Both the login button and the keyboard's Done action
 * run attemptLogin. A login accepted locally finishes with RESULT_OK, and the back key finishes
 * with RESULT_CANCELED; the launching activity reads that result.
 */
package com.briraro.managerhrs.activity;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.AppUtils;
import app.device.command.LoginTask;

import com.google.android.material.textfield.TextInputEditText;
import com.briraro.managerhrs.R;

public class LoginActivity extends AppCompatActivity {
    /**
     * Set in onCreate and used by attemptLogin as the context for the content resolver,
     * preferences, resources, LoginTask and the toast, so attemptLogin relies on onCreate having
     * run first.
     */
    static public LoginActivity instance;
    /**
     * True sends attemptLogin down the background task path and false down the local
     * stored-password comparison; it stays true unless the launching intent carries extras.
     */
    public boolean identOnWeb = true;

    public final void initViews() {
    EditText edit;
    String version;
    TextView  label = null;
    Button    button;

        // Prefills the login field with the last stored user name, passed through nonNullOrEmpty
        // before it reaches setText.
        edit = findViewById(R.id.edtLogin);
        if (edit != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            edit.setText(AppUtils.nonNullOrEmpty(preferences.getString(getResources().getString(R.string.key_UtilisateurNom), "")));
        }

        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pinfo.versionName;
        } catch (Exception e) {
            version = "Unknown";
        }
        label = findViewById(R.id.txtVersion);
        if (label != null) label.setText("v" + version);

        button = findViewById(R.id.butLogin);
        if (button != null) button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                attemptLogin();
            }
        });

        // The Done key on the password field submits like the button; other editor actions return
        // false so their default handling goes on.
        edit = (TextInputEditText) findViewById(R.id.edtPassword);
        if (edit != null) {
            edit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    if (id == EditorInfo.IME_ACTION_DONE) {
                        attemptLogin();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    public void attemptLogin()
    {
    EditText   edit;
    String     nomUtilisateur;
    String     password;
    SharedPreferences preferences;

        edit = findViewById(R.id.edtLogin);
        nomUtilisateur = edit != null ? edit.getText().toString() : "";
        edit = (TextInputEditText)findViewById(R.id.edtPassword);
        password = edit != null ? edit.getText().toString() : "";

        // Both fields must be non-empty; if either is blank the code skips straight to the error
        // toast below.
        if ((nomUtilisateur.equals("")  ||
             password.equals("")) == false) {
            if (identOnWeb) {
                String serial = android.os.Build.SERIAL;
                String androidId = Settings.Secure.getString(instance.getContentResolver(), Settings.Secure.ANDROID_ID);
                // && binds tighter than ||, so the Android ID replaces the serial when the serial
                // reads "unknown" in any letter case, or when it is empty or "null" and the
                // Android ID is non-empty.
                if (serial.equalsIgnoreCase("unknown") ||
                    (serial.equals("") || serial.equals("null")) && !androidId.equals("")) serial = androidId;
                // Returns at once, so no toast is shown here; the outcome of the remote check is
                // left to LoginTask.
                new LoginTask(instance, nomUtilisateur, password, serial).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            } else {
                preferences = PreferenceManager.getDefaultSharedPreferences(instance);
                String utilisateurPass = AppUtils.nonNullOrEmpty(preferences.getString(instance.getResources().getString(R.string.key_UtilisateurPass), ""));
                // A wrong password falls through to the same error toast as an empty field.
                if (password.equals(utilisateurPass)) {
                    setResult(RESULT_OK, new Intent());
                    finish();
                    return;
                }
            }
        }
        Toast toast = Toast.makeText(instance, getString(R.string.err_saisie_invalide), Toast.LENGTH_LONG);
        View view = toast.getView();
        // getView can return null, and then the toast is shown with its default look.
        if (view != null) {
            view.getBackground().setColorFilter(instance.getResources().getColor(R.color.red500), PorterDuff.Mode.SRC_IN);
            TextView text = view.findViewById(android.R.id.message);
            text.setTextColor(instance.getResources().getColor(R.color.white));
        }
        toast.show();
    }

    @Override
    public void onBackPressed()
    {
        // The cancelled result makes MenuActivity finish as well, through its onActivityResult
        // check on request code 100.
        setResult(RESULT_CANCELED, new Intent());
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    Bundle extras;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        instance = this;
        extras = getIntent().getExtras();
        if (extras != null) {
            // When the intent has any extras, a missing IDENT_ON_WEB key makes getBoolean return
            // false, which switches attemptLogin to the local password check.
            identOnWeb = extras.getBoolean("IDENT_ON_WEB");
        }

        // Errors while wiring the views are only printed, so the form may be partly set up but the
        // activity stays open.
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
