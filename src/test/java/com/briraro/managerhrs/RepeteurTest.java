/*
 * Tests the repeater screen against RadioBox: listing, adding and removing Warms, the control and
 * test requests, refusals by the form and by the box, and filling the address fields. Each test
 * first calls Screens.fresh, then opens the screen through repeteur(). It presses device buttons
 * through send(), where the first tap connects and the second returns the text of the alert the
 * request ends with. The expected values follow from RadioBox.reset: repeater 5322F00000000001
 * holds the single Warm 300000000101, module 5322300000000101 answers, and addresses RadioBox does
 * not know get NO DATA.
 */
package com.briraro.managerhrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briraro.managerhrs.activity.RepeteurActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.RadioBox;

@RunWith(RobolectricTestRunner.class)
public class RepeteurTest {
    /**
     * RadioBox.reset registers this repeater with one held Warm, so list, add, remove and control
     * requests addressed to it get real answers.
     */
    static final String MR = "5322F00000000001";

    /**
     * Each call builds a fresh menu, taps the repeater panel and builds the activity from the
     * intent that tap started. The two fields are filled only after the screen exists, so a test
     * can pass a malformed or empty address to reach the form's own refusals.
     */
    static RepeteurActivity repeteur(String mr, String warm) {
        RepeteurActivity screen = Screens.open(Screens.menu(), R.id.layMenuRepeteur, RepeteurActivity.class);
        ((EditText) screen.findViewById(R.id.edtNumMR)).setText(mr);
        ((EditText) screen.findViewById(R.id.edtNumWarm)).setText(warm);
        return screen;
    }

    /**
     * Hands the button's performClick to WarmTest.twoTaps. The first click opens the link and
     * waits for the connected toast; the second sends the request, and its alert message is
     * returned.
     */
    static String send(RepeteurActivity screen, int button) {
        return WarmTest.twoTaps(screen.findViewById(button)::performClick);
    }

    /**
     * Builds one comparable string from the list rows and the count label, for example
     * "5322300000000101 | Nombre de Warms : 1" for the initial list.
     */
    static String shown(RepeteurActivity screen) {
        ListView list = screen.findViewById(R.id.listAppareils);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a map, and only its "Warm" value is read; the trailing space
            // from the last append is removed by trim.
            rows.append(((java.util.Map<?, ?>) list.getAdapter().getItem(i)).get("Warm")).append(' ');
        }
        return rows.toString().trim() + " | " + ((TextView) screen.findViewById(R.id.txtNbWarmInRep)).getText();
    }

    @Test
    public void listAddRemoveAndPickAWarm() {
        Screens.fresh(true, true);
        RepeteurActivity screen = repeteur(MR, "5322100000000042");
        // Interrogation asks RadioBox for the repeater's list, and the held 12-digit id
        // 300000000101 comes back displayed with its 5322 prefix.
        assertTrue(send(screen, R.id.butInterroger).startsWith("Liste des Warms a réussi !\r\nNiveau RSSI: "));
        assertEquals("5322300000000101 | Nombre de Warms : 1", shown(screen));

        // RadioBox strips the 5322 prefix from the added address and appends the remaining 12
        // digits to the held list.
        assertTrue(send(screen, R.id.butAddWarm).startsWith("Ajout du Warm a réussi !\r\nNiveau RSSI: "));
        // The list is interrogated again so the rows reflect the box after the add; appended ids
        // come last, hence the order 0101 then 0042.
        send(screen, R.id.butInterroger);
        assertEquals("5322300000000101 5322100000000042 | Nombre de Warms : 2", shown(screen));

        ListView list = screen.findViewById(R.id.listAppareils);
        // A ListView creates its child views only during layout, so without measure and layout
        // getChildAt(0) would be null; 800 pixels leaves room for both rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // The click on position 0 copies that row's Warm into the Warm field and gives the row the
        // highlight colour, which the next two assertions check.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("5322300000000101", ((EditText) screen.findViewById(R.id.edtNumWarm)).getText().toString());
        assertEquals(screen.getResources().getColor(R.color.grey_white), ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());

        // Removal drops the picked Warm from RadioBox's held list; after the next interrogation
        // only 5322100000000042 remains.
        assertTrue(send(screen, R.id.butSupprWarm).startsWith("Suppression du Warm a réussi !"));
        send(screen, R.id.butInterroger);
        assertEquals("5322100000000042 | Nombre de Warms : 1", shown(screen));
    }

    @Test
    public void aLongListComesInSeveralFrames() {
        Screens.fresh(true, true);
        // Pads RadioBox's own list for MR from 1 to 15 ids: i runs from 2 to 15, so the last added
        // id is 100000000115, shown as 5322100000000115.
        List<String> held = RadioBox.repeaters.get(MR);
        for (int i = 2; held.size() < 15; i++) {
            held.add(String.format("1000000001%02d", i));
        }
        RepeteurActivity screen = repeteur(MR, "");
        // With 15 held ids, RadioBox answers with a first frame of 12 ids and queues a frame with
        // the remaining 3, sent only after the app's next at$c1. A count of 15 therefore shows
        // that the app collected both frames before its alert.
        send(screen, R.id.butInterroger);
        assertEquals(15, ((ListView) screen.findViewById(R.id.listAppareils)).getAdapter().getCount());
        assertTrue(shown(screen), shown(screen).endsWith("5322100000000115 | Nombre de Warms : 15"));

        // scrolled down the list, a tap picks and highlights the row tapped
        ListView list = screen.findViewById(R.id.listAppareils);
        // The selection of row 10 in a list 300 pixels high scrolls past row 0, which the check on
        // first confirms.
        list.setSelection(10);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 300);
        int first = list.getFirstVisiblePosition();
        assertTrue(first > 0);
        // Child views are indexed from the first visible row, so child 2 stands for adapter
        // position first + 2. The assertion expects the Warm at that adapter position, not at
        // position 2.
        list.performItemClick(list.getChildAt(2), first + 2, 0);
        assertEquals(((java.util.Map<?, ?>) list.getAdapter().getItem(first + 2)).get("Warm"), ((EditText) screen.findViewById(R.id.edtNumWarm)).getText().toString());
        assertEquals(screen.getResources().getColor(R.color.grey_white), ((ColorDrawable) list.getChildAt(2).getBackground()).getColor());
    }

    @Test
    public void controlTestAndTheBoxRefusals() {
        Context app = Screens.fresh(true, true);
        // The 12-character MR address is refused by the form before any connection, so a plain
        // click and a toast suffice and no send() is needed.
        RepeteurActivity screen = repeteur("5322F0000000", "5322300000000101");
        screen.findViewById(R.id.butInterroger).performClick();
        assertEquals(app.getString(R.string.msg_mr_adr_incorrect), Screens.toast());
        ((EditText) screen.findViewById(R.id.edtNumMR)).setText(MR);
        ((EditText) screen.findViewById(R.id.edtNumWarm)).setText("53223000");
        screen.findViewById(R.id.butAddWarm).performClick();
        assertEquals(app.getString(R.string.msg_warm_adr_incorrect), Screens.toast());
        ((EditText) screen.findViewById(R.id.edtNumWarm)).setText("5322300000000101");

        // Control of a known repeater answers with two RSSI levels, one for the repeater and one
        // for the box, hence the "\d+ - \d+" pattern.
        assertTrue(send(screen, R.id.butControler).matches("Contrôle du répéteur a réussi !\r\nNiveau RSSI: \\d+ - \\d+"));
        // Module 5322300000000101 exists in RadioBox, so the Warm test gets an acknowledgement
        // that names the repeater.
        assertTrue(send(screen, R.id.butTestWarm).matches("Test du Warm a réussi !\r\nNiveau RSSI: \\d+\r\nRépéteur: " + MR));
        // This Warm is already held by MR, so RadioBox refuses the add with NAK:6, which the app
        // shows as its generic error.
        assertTrue(send(screen, R.id.butAddWarm).matches("Une erreur s'est produite\r\nNiveau RSSI: \\d+"));

        ((EditText) screen.findViewById(R.id.edtNumMR)).setText("5322F00000000002");
        ((EditText) screen.findViewById(R.id.edtNumWarm)).setText("5322300000000109");
        // RadioBox knows neither repeater 5322F00000000002 nor module 5322300000000109, so both
        // requests get NO DATA, shown as no answer.
        assertEquals("Le répéteur ne répond pas !", send(screen, R.id.butControler));
        assertEquals("Le Warm ne répond pas !\r\nRépéteur: 5322F00000000002", send(screen, R.id.butTestWarm));
    }

    @Test
    public void aFullListIsRefused() {
        Screens.fresh(true, true);
        List<String> held = RadioBox.repeaters.get(MR);
        // Fills the held list to RadioBox.REPEATER_CAPACITY (24), so adding a new id hits the
        // capacity check and gets NAK:4.
        for (int i = 2; held.size() < RadioBox.REPEATER_CAPACITY; i++) {
            held.add(String.format("1000000001%02d", i));
        }
        RepeteurActivity screen = repeteur(MR, "5322100000000042");
        assertTrue(send(screen, R.id.butAddWarm).startsWith("La liste du répéteur est pleine\r\nNiveau RSSI: "));
    }

    @Test
    public void magnetAndBarcodeFillTheFocusedAddress() {
        Screens.fresh(true, true);
        RepeteurActivity screen = repeteur("", "");
        EditText mr = screen.findViewById(R.id.edtNumMR);
        EditText warm = screen.findViewById(R.id.edtNumWarm);
        warm.requestFocus();
        // The first magnet tap only connects. The second sends at$c1, to which RadioBox replies OK
        // and, 600 ms later, a frame from magnetModule. The wait lets the main looper run until
        // the focused Warm field holds that address.
        Screens.connect(() -> shadowOf(screen).clickMenuItem(R.id.menu_magnet));
        shadowOf(screen).clickMenuItem(R.id.menu_magnet);
        Screens.waitUntil(() -> warm.getText().toString().equals(RadioBox.magnetModule));

        mr.requestFocus();
        // The barcode item starts a scan activity for a result; feeding that result with MR toasts
        // the code and fills only the focused MR field, leaving the Warm field as the magnet left
        // it.
        shadowOf(screen).clickMenuItem(R.id.menu_barcode);
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", MR));
        assertEquals(MR, Screens.toast());
        assertEquals(MR, mr.getText().toString());
        assertEquals(RadioBox.magnetModule, warm.getText().toString());
    }
}
