/*
 * Tests the Warm programming screen against RadioBox. Programming in network or collect mode
 * stores a RadioBox.Module that a later control request reports back through the app's frame
 * decoding. Malformed form input gives a toast without connecting, and refusals or silence from
 * the box are shown as alerts. The magnet and barcode menu items fill the focused field, and the
 * form helpers switch layouts, colour index digits and split the index into digits. twoTaps is
 * also used by RepeteurTest.
 */
package com.briraro.managerhrs;

import static com.briraro.managerhrs.Screens.alertAfter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.briraro.managerhrs.activity.WarmActivity;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.RadioBox;

@RunWith(RobolectricTestRunner.class)
public class WarmTest {

    static WarmActivity warm() {
        return Screens.open(Screens.menu(), R.id.layMenuWarm, WarmActivity.class);
    }

    /**
     * businessKey is a zero-based spinner position: position 1 is stored by RadioBox as key 2 and
     * shown as 10 L/impulsion, and position 2 as 100 L.
     */
    static void fill(WarmActivity warm, String address, String index, int businessKey) {
        ((EditText) warm.findViewById(R.id.edtNumWarm)).setText(address);
        ((EditText) warm.findViewById(R.id.edtIndex)).setText(index);
        ((Spinner) warm.findViewById(R.id.spinCleMetier)).setSelection(businessKey);
    }

    /** First tap connects, the next one sends: returns the alert of the second. */
    static String twoTaps(Runnable tap) {
        // The tap runs twice: once under connect, which waits for the connected toast, and once
        // under alertAfter, which returns the message of the alert the request ends with.
        Screens.connect(tap);
        return alertAfter(tap);
    }

    @Test
    public void programmingInNetworkModeThenControlShowsWhatWasProgrammed() {
        Screens.fresh(true, true);
        WarmActivity warm = warm();
        fill(warm, "5322100000000042", "12345", 1);
        // Selects the high alarm matrix, which RadioBox reads from field 6 of the at$tx request.
        warm.findViewById(R.id.rdMatriceHaute).performClick();
        View program = warm.findViewById(R.id.butProgrammer);
        String result = twoTaps(program::performClick);
        assertTrue(result, result.startsWith("Programmation réseau a réussi !\r\nNiveau RSSI: "));
        // RadioBox replaces the module entry on every successful programming, so these values come
        // only from the request just sent.
        RadioBox.Module stored = RadioBox.modules.get("5322100000000042");
        assertEquals(12345, stored.index);
        assertEquals(2, stored.businessKey);
        assertTrue(stored.network && stored.highMatrix);

        // Address 5322100000000042 has a 1 after 5322, so RadioBox answers the control with its
        // statusA layout, encoding the mode, key, matrix, stamp and index that the app decodes
        // back.
        String status = twoTaps(warm.findViewById(R.id.butControler)::performClick);
        assertTrue(status, status.contains("Type Warm: NET\r\nEtat Warm: installé"));
        assertTrue(status, status.contains("Clé métier: 10 L/impulsion\r\nMatrice alarme: Haute"));
        assertTrue(status, status.contains("Index courant: 12345"));
        // The stamp is dd_MM_yy_w_HH_mm_ss; the expected text skips part 3, the weekday, and joins
        // date and time with " - ".
        String[] stamp = stored.stamp.split("_");
        assertTrue(status, status.contains("Date/heure: " + stamp[0] + "/" + stamp[1] + "/" + stamp[2] + " - " + stamp[4] + ":" + stamp[5] + ":" + stamp[6]));

        warm.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(warm).getResultCode());
        // The result holds the at$tx command that was sent. After the prefix, the fields are the
        // address, channel 6, 0, command 1 (network), 12, business key 02, high matrix 1 and 1;
        // the stamp follows at field 8 and the index at field 9, the fields RadioBox reads.
        assertTrue(shadowOf(warm).getResultIntent().getStringExtra("managerhrs_result_write").startsWith("at$tx=5322100000000042,6,0,1,12,02,1,1,"));
    }

    @Test
    public void programmingInCollectModeThenControlOfTheOtherLayout() {
        Screens.fresh(true, true);
        WarmActivity warm = warm();
        warm.findViewById(R.id.rdCollecte).performClick();
        // 5322900000000007 has a 9 after 5322, so its control answer uses RadioBox's statusB
        // layout instead of statusA.
        fill(warm, "5322900000000007", "777", 2);
        String result = twoTaps(warm.findViewById(R.id.butProgrammer)::performClick);
        assertTrue(result, result.startsWith("Programmation collecte a réussi !"));
        RadioBox.Module stored = RadioBox.modules.get("5322900000000007");
        // Collect programming is command 2, from which RadioBox takes the memory date at field 11,
        // the stamp at field 7 and the index at field 8.
        assertEquals("1_1", stored.memoryDate);
        assertTrue(!stored.network);
        // Set after programming because programming replaces the module object with valve 0. 0x83
        // is 0x80 (valve fitted) with low bits 3, which the app shows as the intermediate
        // position.
        stored.valve = 0x83;

        String status = twoTaps(warm.findViewById(R.id.butControler)::performClick);
        assertTrue(status, status.contains("Clé métier: 100 L/impulsion"));
        assertTrue(status, status.contains("Index courant: 777"));
        assertTrue(status, status.contains("Mode radio activés: WB/DB"));
        assertTrue(status, status.contains("Electrovanne en position intermédiaire\r\n"));
        String[] stamp = stored.stamp.split("_");
        // statusB sends the stamp as seconds since its reference, so the app rebuilds the date
        // with a four-digit year, "20" plus yy, and without seconds.
        assertTrue(status, status.contains("Date/heure: " + stamp[0] + "/" + stamp[1] + "/20" + stamp[2] + " " + stamp[4] + ":" + stamp[5]));
    }

    @Test
    public void formChecksAndRefusals() {
        Context app = Screens.fresh(true, true);
        WarmActivity warm = warm();
        // A 7-character address fails the app's check, so both buttons toast and nothing connects;
        // plain clicks are enough.
        fill(warm, "5322ABC", "1", 0);
        warm.findViewById(R.id.butProgrammer).performClick();
        assertEquals(app.getString(R.string.msg_warm_adr_incorrect), Screens.toast());
        warm.findViewById(R.id.butControler).performClick();
        assertEquals(app.getString(R.string.msg_warm_adr_incorrect), Screens.toast());
        // A valid address with an empty index is refused with the offset message, before any
        // connection.
        fill(warm, "5322100000000042", "", 0);
        warm.findViewById(R.id.butProgrammer).performClick();
        assertEquals(app.getString(R.string.msg_offest_non_def), Screens.toast());

        // the box refuses an index that is not a number, and a module that isn't there doesn't answer
        fill(warm, "5322100000000042", "12A", 0);
        String refusal = twoTaps(warm.findViewById(R.id.butProgrammer)::performClick);
        assertTrue(refusal, refusal.matches("Résultat:Paramètre invalide\nNiveau RSSI : \\d+"));
        // No module 5322100000000043 exists in RadioBox, so the control answer is NO DATA, shown
        // as is.
        fill(warm, "5322100000000043", "1", 0);
        assertEquals("NO DATA", twoTaps(warm.findViewById(R.id.butControler)::performClick));
    }

    @Test
    public void magnetReadFillsTheFocusedNumber() {
        Screens.fresh(true, true);
        WarmActivity warm = warm();
        EditText number = warm.findViewById(R.id.edtNumWarm);
        number.setText("1234");
        number.requestFocus();
        Screens.connect(() -> shadowOf(warm).clickMenuItem(R.id.menu_magnet));
        // Set after connecting but before the sending tap, since RadioBox reads magnetModule only
        // when at$c1 arrives.
        RadioBox.magnetModule = "5322100000000077";
        shadowOf(warm).clickMenuItem(R.id.menu_magnet);
        // The focused field is emptied as soon as the tap sends, before RadioBox's frame arrives
        // 600 ms later.
        assertEquals("", number.getText().toString());
        Screens.waitUntil(() -> number.getText().toString().equals("5322100000000077"));
    }

    @Test
    public void barcodeScanIsToastedAndFillsTheFocusedNumber() {
        Screens.fresh(true, true);
        WarmActivity warm = warm();
        EditText number = warm.findViewById(R.id.edtNumWarm);
        shadowOf(warm).clickMenuItem(R.id.menu_barcode);
        ShadowActivity.IntentForResult scan = shadowOf(warm).getNextStartedActivityForResult();
        // The scan is started through IntentIntegrator, so its action, request code and prompt are
        // those of the zxing scanner intent.
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        assertEquals(warm.getString(R.string.lab_lecture_code_barre), scan.intent.getStringExtra("PROMPT_MESSAGE"));

        // No field has focus yet, so the scanned code is only toasted and the Warm number stays
        // empty.
        shadowOf(warm).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "5322100000000099"));
        assertEquals("5322100000000099", Screens.toast());
        assertEquals("", number.getText().toString());

        number.requestFocus();
        shadowOf(warm).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "5322100000000098"));
        assertEquals("5322100000000098", number.getText().toString());

        ShadowToast.reset();
        // A cancelled scan gives no toast and leaves the field as it was.
        shadowOf(warm).receiveResult(scan.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("5322100000000098", number.getText().toString());
    }

    static int colour(WarmActivity warm, int id) {
        // Assumes the view's background is a ColorDrawable, as the digit views' backgrounds are on
        // this screen.
        return ((ColorDrawable) warm.findViewById(id).getBackground()).getColor();
    }

    static String digits(WarmActivity warm) {
        // Listed from digit 8 down to digit 1, so the string reads most significant digit first.
        int[] ids = {R.id.txtIdxNum8, R.id.txtIdxNum7, R.id.txtIdxNum6, R.id.txtIdxNum5, R.id.txtIdxNum4, R.id.txtIdxNum3, R.id.txtIdxNum2, R.id.txtIdxNum1};
        StringBuilder shown = new StringBuilder();
        for (int id : ids) {
            shown.append(((TextView) warm.findViewById(id)).getText());
        }
        return shown.toString();
    }

    @Test
    public void formHelpers() {
        Screens.fresh(true, true);
        WarmActivity warm = warm();
        warm.findViewById(R.id.rdCollecte).performClick();
        assertEquals(View.VISIBLE, warm.findViewById(R.id.layWarmCollect).getVisibility());
        assertEquals(View.GONE, warm.findViewById(R.id.layWarmReseau).getVisibility());
        warm.findViewById(R.id.rdReseau).performClick();
        assertEquals(View.GONE, warm.findViewById(R.id.layWarmCollect).getVisibility());
        assertEquals(View.VISIBLE, warm.findViewById(R.id.layWarmReseau).getVisibility());

        int red = warm.getResources().getColor(R.color.red);
        int black = warm.getResources().getColor(R.color.black);
        // Row = spinner position (1, 10 or 100 L per pulse); columns = digits 1 to 3. The larger
        // the key, the fewer low digits are red.
        int[][] expected = {{red, red, red}, {red, red, black}, {red, black, black}};
        for (int weight = 0; weight < 3; weight++) {
            ((Spinner) warm.findViewById(R.id.spinCleMetier)).setSelection(weight);
            // Lets posted work such as the spinner's selection callback run before the colours are
            // read.
            Screens.idle();
            assertEquals(expected[weight][0], colour(warm, R.id.txtIdxNum1));
            assertEquals(expected[weight][1], colour(warm, R.id.txtIdxNum2));
            assertEquals(expected[weight][2], colour(warm, R.id.txtIdxNum3));
        }

        EditText index = warm.findViewById(R.id.edtIndex);
        index.setText("12345");
        // The index is shown over eight digit views, zero-padded on the left: "12345" becomes
        // 00012345.
        assertEquals("00012345", digits(warm));
        index.setText("7");
        assertEquals("00000007", digits(warm));
        // Replacing the single "7" leaves a 10-digit index, and only its last eight digits,
        // 34567890, are shown.
        index.getText().replace(0, 1, "1234567890");
        assertEquals("34567890", digits(warm));
    }
}
