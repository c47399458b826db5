/*
 * Signs the user in against a web service in two HTTP steps and, on success, stores the session
 * and closes the login screen. doInBackground posts the credentials and device details as a form
 * and turns the reply into a SessionInfo. It then fetches the configuration with the returned
 * token, only to check it for an error entry. The outcome is left in errorMessage and loginResult,
 * where an empty errorMessage means success. onPostExecute reads these on the UI thread and either
 * shows a red error toast, or saves the session, shows a success toast and finishes LoginActivity.
 */
package app.device.command;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.auth.SessionInfo;
import app.auth.SessionParser;
import app.auth.TextHolder;
import app.ui.AppUtils;
import app.ui.UserPreferences;
import app.util.CommandBuilder;

import com.briraro.managerhrs.R;
import com.briraro.managerhrs.activity.LoginActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<Void, Integer, Void> {

    /**
     * Built in the constructor so that it exists before onPreExecute shows it. It can't be
     * cancelled and stays up until onPostExecute.
     */
    public final ProgressDialog progressDialog;

    public Context context;
    public String login;
    public String password;
    public String deviceId;
    /**
     * Stays empty on success. The failure paths in doInBackground put a message here, and
     * onPostExecute branches only on whether it is empty.
     */
    public String errorMessage = "";
    public SessionInfo loginResult = null;

    public LoginTask(Context context, String login, String password, String deviceId) {

        this.context        = context;
        this.login          = login;
        this.password       = password;
        this.deviceId       = deviceId;

        progressDialog = new ProgressDialog(context);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context.getString(R.string.msg_send_http_ident));
    }

    @Override
    public void onPreExecute() {
        progressDialog.show();
    }

    @Override
    public Void doInBackground(Void... params) {

        String versionName  = "";
        String brand        = Build.MANUFACTURER;
        String model        = Build.MODEL;

        // Builds the device label so the maker name isn't doubled: maker "Maker" with model "Maker
        // Z5" gives "MAKER Z5", and with model "Z5" it gives "MAKER Z5" too.
        if (model.startsWith(brand)) {
            brand           = model.toUpperCase();
        }
        else {
            brand           = brand.toUpperCase() + " " + model;
        }

        String version      = Build.VERSION.RELEASE;

        // A missing package entry leaves the version name empty instead of failing the login.
        try {
            PackageInfo pInfo   = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            if (pInfo != null) {
                versionName     = pInfo.versionName;
            }
        }
        catch (PackageManager.NameNotFoundException e) {
        }

        try {
            StringBuffer sb = new StringBuffer("");

            HttpURLConnection connection = (HttpURLConnection) new URL(
                    this.context.getResources().getString(R.string.web_adr_smartreleve) +
                            this.context.getString(R.string.web_ident)).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            connection.connect();

            // The form body comes from a template whose spaces become field separators. Login and
            // password are URL-encoded into their placeholders; the device id, app version, OS
            // release and device label replace the other placeholders as they are.
            String trame = this.context.getString(R.string.web_http_post_ident).replace(" ", "&");
            trame = trame.replace("XXX", URLEncoder.encode(this.login, "UTF-8"));
            trame = trame.replace("YYY", URLEncoder.encode(this.password, "UTF-8"));
            trame = trame.replace("ZZZ", this.deviceId);
            trame = trame.replace("AAA", versionName);
            trame = trame.replace("BBB", version);
            trame = trame.replace("CCC", brand);

            OutputStreamWriter writer   = new OutputStreamWriter(connection.getOutputStream());

            writer.write(trame);
            writer.flush();

            String line;
            SessionInfo objRet 	= null;
            // Asking for the response code sends the written body and waits for the server's
            // status.
            int HttpResult      = connection.getResponseCode();

            if (HttpResult == HttpURLConnection.HTTP_OK) {

                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                // The lines are joined with no separator before parsing.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                objRet              = SessionParser.parseSession(this.context, sb.toString());
                // an answer that is not JSON is a server error
                errorMessage        = (objRet != null) ? AppUtils.nonNullOrEmpty(objRet.error) : context.getString(R.string.err_http_serveur_err);

                // Known numeric error codes from the server are mapped to local messages. Any
                // other non-empty error text is shown as sent, and an empty one means the
                // credentials were accepted.
                if(errorMessage.equals("100")) {
                    errorMessage    = context.getString(R.string.err_http_serveur_err);
                }
                else if(errorMessage.equals("101")) {
                    errorMessage    = context.getString(R.string.err_http_username_password_invalid);
                }
                else if(errorMessage.equals("102")) {
                    errorMessage    = context.getString(R.string.err_http_licence_utilisee);
                }
                else if(errorMessage.equals("103")) {
                    errorMessage    = context.getString(R.string.err_http_compte_expire);
                }
                else if(errorMessage.equals("104")) {
                    errorMessage    = context.getString(R.string.err_http_app_invalid);
                }
                else if(errorMessage.equals("206")) {
                    errorMessage    = context.getString(R.string.err_http_tournee_invalide);
                }
            }
            else {
                // A non-200 status is turned into a message by its code, and loginResult stays
                // null because objRet was never set.
                errorMessage    = CommandBuilder.getHttpErrorMessage(context, HttpResult);
            }

            writer.close();
            connection.disconnect();

            loginResult     = objRet;
        }
        catch (IOException e) {
            // A network failure ends the first step with the exception's message, or with its
            // class name when it has none. loginResult stays null, and the non-empty message also
            // skips the second step.
            errorMessage = (e.getMessage() != null) ? e.getMessage() : e.toString();
        }

        // The configuration request runs only when the first step left no error and produced a
        // session.
        if(errorMessage.equals("")) {
            if(loginResult != null) {

                String sessionId = loginResult.getToken();

                String rslt = "";
                StringBuffer sb = new StringBuffer("");

                try {
                    // The token is appended straight onto the configuration path as the last part
                    // of the URL.
                    String link = this.context.getResources().getString(R.string.web_adr_smartreleve) +
                            context.getString(R.string.web_chargement_config) + sessionId;

                    HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();

                    connection.setRequestMethod("GET");

                    connection.connect();

                    String line;
                    int HttpResult = connection.getResponseCode();

                    if (HttpResult == HttpURLConnection.HTTP_OK) {

                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));

                        while ((line = reader.readLine()) != null) {
                            // Each line gets a CRLF ending here, unlike the lines of the first
                            // request.
                            sb.append(line + "\r\n");
                        }
                        rslt 	    = sb.toString();
                        TextHolder t = null;
                        try {

                            // Only the key that matches the error resource name is read, and the
                            // rest of the body isn't kept. A body that isn't a JSON object leaves
                            // t null, and the login still counts as successful.
                            JSONObject json_rslt    = new JSONObject(rslt);
                            Iterator<?> keys        = json_rslt.keys();
                            t                       = new TextHolder();

                            while(keys.hasNext()) {
                                String key  = (String)keys.next();
                                if(key.equals(context.getString(R.string.json_error))) {
                                    t.value          = json_rslt.getString(key);
                                }
                            }
                        } catch (JSONException ex) { t = null; }

                        // A non-empty error value in the configuration reply turns the whole login
                        // into a failure, even though a session was already obtained.
                        if (t != null && !AppUtils.nonNullOrEmpty(t.value).equals("")) {
                            errorMessage = t.value;
                        }
                    }
                    else {
                        errorMessage = CommandBuilder.getHttpErrorMessage(context, HttpResult);
                    }

                    connection.disconnect();
                }
                catch (IOException e) {
                    // A network failure in this second step also fails the login, even though the
                    // session was parsed.
                    errorMessage = (e.getMessage() != null) ? e.getMessage() : e.toString();
                }
            }
        }

        return null;
    }

    @Override
    public void onPostExecute(Void value) {

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        String token        = "";
        String expiration   = "";

        if(!errorMessage.equals("")) {

            Toast toast = Toast.makeText(this.context, errorMessage, Toast.LENGTH_LONG);
            View view   = toast.getView();
            // text toasts have no view of their own for apps that target SDK 30 or later
            if (view != null) {
                // SRC_IN tints only the toast's background shape red, keeping its outline, and the
                // message text is set to white.
                view.getBackground().setColorFilter(this.context.getResources().getColor(R.color.red500), PorterDuff.Mode.SRC_IN);
                TextView text = view.findViewById(android.R.id.message);
                text.setTextColor(this.context.getResources().getColor(R.color.white));
            }
            toast.show();

        }
        else {
            // The guard keeps token and expiration empty, instead of throwing, if no session
            // object is present.
            if(loginResult != null) {
                token       = loginResult.getToken();
                expiration  = AppUtils.nonNullOrEmpty(loginResult.expiration);
            }

            String versionName  = "";

            // The version name is read again because doInBackground kept it only in a local
            // variable.
            try {
                PackageInfo pInfo   = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
                if (pInfo != null) {
                    versionName     = pInfo.versionName;
                }
            }
            catch (PackageManager.NameNotFoundException e) {
            }

            // Login, password, app version, device id, token and expiration are stored together
            // before the login screen is closed.
            UserPreferences.saveUserSession(this.context, this.login, this.password,
                    versionName,
                    this.deviceId, token, expiration);

            Toast toast = Toast.makeText(this.context, this.context.getString(R.string.msg_login_success), Toast.LENGTH_LONG);
            View view   = toast.getView();
            if (view != null) {
                view.getBackground().setColorFilter(this.context.getResources().getColor(R.color.grey900), PorterDuff.Mode.SRC_IN);
                TextView text = view.findViewById(android.R.id.message);
                text.setTextColor(this.context.getResources().getColor(R.color.white));
            }
            toast.show();

            // When the login screen still exists, it gets RESULT_OK with an empty intent and is
            // finished. Otherwise, only the toast and the stored session remain.
            if (LoginActivity.instance != null) {

                Intent intent = new Intent();
                LoginActivity.instance.setResult(Activity.RESULT_OK, intent);
                LoginActivity.instance.finish();
            }
        }

    }

}
