/*
 * Turns a JSON session reply into a SessionInfo by walking each top-level key and comparing it
 * with key names held in string resources. Matching values are copied into the session's fields,
 * and unmatched keys are ignored.
 */
package app.auth;

import android.content.Context;

import com.briraro.managerhrs.R;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionParser {
    public static SessionInfo parseSession(Context context, String json) {
        SessionInfo session = new SessionInfo();
        try {
            JSONObject mainObject = new JSONObject(json);
            Iterator<String> keys = mainObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // The resource strings are looked up again for every key, so the keys in the reply
                // may come in any order.
                if (key.equals(context.getString(R.string.json_error))) {
                    session.error = mainObject.getString(key);
                } else if (key.equals(context.getString(R.string.json_ident_token))) {
                    session.token = mainObject.getString(key);
                } else if (key.equals(context.getString(R.string.json_ident_releveur_identity))) {
                    session.identity = mainObject.getString(key);
                } else if (key.equals(context.getString(R.string.json_ident_regie_name))) {
                    // read but not stored
                    mainObject.getString(key);
                } else if (key.equals(context.getString(R.string.json_ident_expiration))) {
                    session.expiration = mainObject.getString(key);
                }
            }
            // Any field whose key was absent from the reply keeps its empty default.
            return session;
        } catch (JSONException e) {
            return null;
        }
    }
}
