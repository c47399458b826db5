/*
 * Checks the login screen online and offline, and the session JSON parser. login() builds a
 * LoginActivity with the IDENT_ON_WEB extra and fills both fields, and loginToastAfterClick
 * presses the button and returns the toast once one appears, after checking that its text is
 * white. The web tests get their answers from IdentServer or from a local HttpServer on the port
 * of the configured web address, and the After hook stops IdentServer after every test.
 */
package com.briraro.managerhrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import app.auth.SessionInfo;
import app.auth.SessionParser;

import com.briraro.managerhrs.activity.LoginActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.IdentServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @After
    public void stopServer() {
        IdentServer.stop();
    }

    static LoginActivity login(boolean onWeb, String user, String password) {
        Intent intent = new Intent().putExtra("IDENT_ON_WEB", onWeb);
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.edtLogin)).setText(user);
        ((EditText) screen.findViewById(R.id.edtPassword)).setText(password);
        // Toasts are cleared here so that the wait in loginToastAfterClick only sees a toast
        // produced by the click, not one left over from setup or an earlier login.
        ShadowToast.reset();
        return screen;
    }

    static String loginToastAfterClick(LoginActivity screen) {
        screen.findViewById(R.id.butLogin).performClick();
        Screens.waitUntil(() -> ShadowToast.getLatestToast() != null);
        TextView text = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        assertEquals(Color.WHITE, text.getCurrentTextColor());
        return Screens.toast();
    }

    @Test
    public void webIdentificationIsRefusedByTheServerWithItsMappedMessage() throws Exception {
        Context app = Screens.fresh(false, false);
        IdentServer.start(app);
        LoginActivity screen = login(true, "jdupont", "secret");
        assertEquals(app.getString(R.string.err_http_username_password_invalid), loginToastAfterClick(screen));
        // A refused login must leave the stored user name empty and keep the screen open.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.key_UtilisateurNom), ""));
        assertTrue(!screen.isFinishing());
    }

    @Test
    public void anHttpErrorStatusIsNamedAndAnAnswerThatIsNotJsonIsAServerError() throws Exception {
        Context app = Screens.fresh(false, false);
        URL base = new URL(app.getString(R.string.web_adr_smartreleve));
        // The server binds to the port taken from the configured web address, so the app's
        // requests reach it without any setting being changed.
        HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", base.getPort()), 0);
        // The one-element array lets the handler see the page the test sets later. While it is
        // null the server answers 503 with no body (length −1); after that it answers 200 with the
        // page.
        byte[][] page = {null};
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(page[0] == null ? 503 : 200, page[0] == null ? -1 : page[0].length);
            if (page[0] != null) {
                exchange.getResponseBody().write(page[0]);
            }
            exchange.close();
        });
        failing.start();
        try {
            assertEquals("Erreur HTTP 503", loginToastAfterClick(login(true, "jdupont", "secret")));
            page[0] = "<html>Maintenance</html>".getBytes();
            // A 200 answer whose body is HTML instead of JSON is reported as a server error rather
            // than as an HTTP status.
            assertEquals(app.getString(R.string.err_http_serveur_err), loginToastAfterClick(login(true, "jdupont", "secret")));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            failing.stop(0);
        }
    }

    @Test
    public void emptyFieldGivesTheRedErrorToast() {
        Context app = Screens.fresh(false, false);
        assertEquals(app.getString(R.string.err_saisie_invalide), loginToastAfterClick(login(true, "jdupont", "")));
    }

    @Test
    public void offlineModeChecksTheStoredPassword() {
        // Offline, a wrong password gives the input error and keeps the screen, while the right
        // one finishes the screen with RESULT_OK without any toast being awaited.
        Context app = Screens.fresh(true, false);
        LoginActivity wrong = login(false, "jdupont", "other");
        assertEquals(app.getString(R.string.err_saisie_invalide), loginToastAfterClick(wrong));
        assertTrue(!wrong.isFinishing());

        LoginActivity right = login(false, "jdupont", "secret");
        right.findViewById(R.id.butLogin).performClick();
        assertTrue(right.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(right).getResultCode());
    }

    @Test
    public void sessionParserReadsTheKnownKeysAndRejectsBadJson() {
        Context app = Screens.fresh(false, false);
        // The known keys are read into the session and error stays empty for a valid answer; text
        // that is not JSON makes parseSession return null.
        SessionInfo session = SessionParser.parseSession(app, "{\"token\":\"T1\",\"identity\":\"Jean\",\"regie\":\"R\",\"expiration\":\"2027-01-01\"}");
        assertEquals("T1", session.getToken());
        assertEquals("Jean", session.identity);
        assertEquals("2027-01-01", session.expiration);
        assertEquals("", session.error);
        assertNull(SessionParser.parseSession(app, "not json"));
    }
}
