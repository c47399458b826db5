/*
 * Drives the collect screen end to end and checks its decoding steps on their own. The end-to-end
 * tests open the screen from the menu, connect through Screens, start polling with the start/stop
 * button, wait on the status line and the device list, and stop again by waiting until the static
 * CollectActivity.pollingTask is cleared. The other tests push Packets into the screen's
 * pendingReads and its poll handler, or call WbCollectTask.mergeFrame and buildStatusText
 * directly. Together they check how frames 1 and 2 turn into MeterReading alarm flags, pulse
 * weight and index.
 */
package com.briraro.managerhrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.device.command.WbCollectTask;
import app.model.MeterReading;
import app.model.Packet;

import com.briraro.managerhrs.activity.CollectActivity;
import com.briraro.managerhrs.activity.MenuActivity;
import com.briraro.managerhrs.structures.TrameDataWB;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CollectTest {

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The first click goes through Screens.connect, and the button must then read Démarrer; a
     * second click starts polling and turns its text to Arrêter.
     */
    static void start(CollectActivity screen) {
        Button button = screen.findViewById(R.id.butStartStop);
        Screens.connect(button::performClick);
        assertEquals("Démarrer", button.getText().toString());
        button.performClick();
        assertEquals("Arrêter", button.getText().toString());
    }

    static void stop(CollectActivity screen) {
        screen.findViewById(R.id.butStartStop).performClick();
        // Stopping completes asynchronously, so the test waits for the static pollingTask to
        // become null before it checks the button text.
        Screens.waitUntil(() -> CollectActivity.pollingTask == null);
        assertEquals("Démarrer", ((Button) screen.findViewById(R.id.butStartStop)).getText().toString());
    }

    @Test
    public void collectListsTheMetersTheBoxHearsOnceEach() {
        Screens.fresh(true, true);
        CollectActivity screen = Screens.open(Screens.menu(), R.id.layMenuCollect, CollectActivity.class);
        // The filter field opens preset to 5322*; later it is changed to 0A1B* and only the meter
        // whose number starts that way is listed.
        assertEquals("5322*", ((EditText) screen.findViewById(R.id.edtFiltre)).getText().toString());
        start(screen);
        TextView status = screen.findViewById(R.id.txtStatus);
        // 3850 mV: 3850 × 0.1239 − 407.98 + 0.5 = 69.5 %
        Screens.waitUntil(() -> status.getText().toString().equals("iOTR: 00.A1/B2.C3.D4.E5 (69%)"));
        ListView list = screen.findViewById(R.id.listAppareils);
        Screens.waitUntil(() -> list.getAdapter().getCount() == 2);
        // three rounds of the box's six frames later, each meter is still listed once
        Screens.waitUntil(() -> status.getText().toString().matches("(1[89]|[2-9]\\d|\\d{3,}) trames reçues"));
        Screens.idle();
        assertEquals(2, list.getAdapter().getCount());

        // Back and the home item are both pressed while polling runs, and the screen must stay
        // open; once polling has stopped, the same back press finishes it.
        screen.onBackPressed();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertFalse(screen.isFinishing());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("5322300000000101", text(first, R.id.txtNumCompteur));
        assertEquals("123.45 m3", text(first, R.id.txtIndexCourant));
        assertTrue(text(first, R.id.txtDateHeure).matches("\\d\\d/\\d\\d/\\d\\d RSSI:-\\d+"));
        assertEquals("", text(first, R.id.txtDefaults));
        // A reading with no defaults gets the OK colour, while the second reading's defaults are
        // joined with "+" and it gets the error colour.
        assertEquals(screen.getResources().getColor(R.color.listItemWarmOK), ((ColorDrawable) first.getBackground()).getColor());
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("25.0 m3", text(second, R.id.txtIndexCourant));
        assertEquals("Persistance+Fraude", text(second, R.id.txtDefaults));
        assertEquals(screen.getResources().getColor(R.color.listItemWarmError), ((ColorDrawable) second.getBackground()).getColor());
        assertEquals("Compteurs collectés : 2", ((TextView) screen.findViewById(R.id.txtAvancement)).getText().toString());

        stop(screen);
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());
        ((EditText) screen.findViewById(R.id.edtFiltre)).setText("0A1B*");
        start(screen);
        Screens.waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("0A1B000000000077", text(list.getAdapter().getView(0, null, list), R.id.txtNumCompteur));
        stop(screen);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void leavingTheScreenWhileCollectingEndsTheCollect() {
        Screens.fresh(true, true);
        MenuActivity menu = Screens.menu();
        Screens.touch(menu.findViewById(R.id.layMenuCollect));
        // The activity is built from the intent the menu really started, so destroy() can be
        // driven through its ActivityController.
        ActivityController<CollectActivity> screen = Robolectric.buildActivity(CollectActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        start(screen.get());
        screen.destroy();
        // Destroying the screen in the middle of a collect must clear both the static pollingTask
        // and the static polling flag.
        assertTrue(CollectActivity.pollingTask == null && !CollectActivity.polling);
    }

    @Test
    public void alarmBitsAndPulseWeightModes() {
        Screens.fresh(true, true);
        CollectActivity screen = Screens.open(Screens.menu(), R.id.layMenuCollect, CollectActivity.class);
        // pollingTask is static and so shared with other tests in the same JVM; it is set only
        // around the handled message and set back to null right after.
        CollectActivity.pollingTask = new WbCollectTask(screen, null, Screens.ANTENNA);
        // Each mode is the first byte of frame 2, and the matching scales entry is the expected
        // pulse weight; for example mode 6 gives 10 and 0x1a gives 1000.
        int[] modes = {1, 3, 5, 6, 8, 9, 0x0a, 0x0b, 0x0c, 0x1a};
        int[] scales = {1, 1, 1, 10, 10, 100, 1000, 100, 1, 1000};
        for (int i = 0; i < modes.length; i++) {
            Packet packet = new Packet();
            packet.numRadio = "5322" + i;
            // Byte 1 of frame 1 carries one bit, 1 << (i % 6). Bit 0 sets no flag, and bits 1 to 5
            // set persistence, persistence in progress, backflow, fraud and sensor fault in that
            // order. At i = 6 the bit wraps back to bit 0.
            packet.frame1 = new byte[] {0x44, (byte) (1 << (i % 6))};
            // Bytes 2 to 5 are 0x80, 0, 0, 1; the expected index 0x80000001 shows they are read
            // high byte first with the top bit kept, which makes the int negative.
            packet.frame2 = new byte[] {(byte) modes[i], 0, (byte) 0x80, 0, 0, 1};
            screen.pendingReads.add(packet);
        }
        // Handling this one message empties pendingReads into screen.devices in the order the
        // packets were added, which is why devices.get(i) matches packet i.
        screen.pollHandler.handleMessage(Message.obtain(screen.pollHandler, 0x28));
        CollectActivity.pollingTask = null;
        for (int i = 0; i < modes.length; i++) {
            MeterReading reading = screen.devices.get(i);
            assertEquals(scales[i], reading.pulseWeight);
            assertEquals(0x80000001, reading.index);
            boolean[] bits = {reading.persistence, reading.persistenceInProgress, reading.backflow, reading.fraud, reading.sensorFault};
            for (int bit = 0; bit < 5; bit++) {
                assertEquals(i % 6 == bit + 1, bits[bit]);
            }
        }
    }

    /**
     * sa, numTrame and RSSI are written by reflection, and only the raw bytes go through
     * setTrameBrute.
     */
    static TrameDataWB frame(String address, int number, int rssi, byte[] bytes) {
        TrameDataWB frame = new TrameDataWB();
        ReflectionHelpers.setField(frame, "sa", address);
        ReflectionHelpers.setField(frame, "numTrame", number);
        ReflectionHelpers.setField(frame, "RSSI", rssi);
        frame.setTrameBrute(bytes);
        return frame;
    }

    @Test
    public void framesOneAndTwoMergeIntoOneReadingAndANewFrameOneStartsAgain() {
        Screens.fresh(true, true);
        CollectActivity screen = Screens.open(Screens.menu(), R.id.layMenuCollect, CollectActivity.class);
        WbCollectTask task = new WbCollectTask(screen, null, Screens.ANTENNA);
        List<Packet> waiting = new ArrayList<>();
        byte[] one = {0x44, 0x02};
        byte[] two = {6, 0, 0, 0, 0x30, 0x39};
        // A's frame 2 and B's frame 1 each open a waiting entry. A's later frame 1 starts A again
        // instead of completing it, so the count stays at 2. B's frame 2 then completes B: the
        // packet leaves the waiting list and lands in pendingReads with the RSSI of its frame 1
        // (−61) and the very same byte arrays.
        task.mergeFrame(waiting, frame("5322A", 2, -60, two));
        task.mergeFrame(waiting, frame("5322B", 1, -61, one));
        assertEquals(2, waiting.size());
        assertTrue(screen.pendingReads.isEmpty());

        task.mergeFrame(waiting, frame("5322A", 1, -62, one));
        assertEquals(2, waiting.size());
        task.mergeFrame(waiting, frame("5322B", 2, -63, two));
        assertEquals(1, waiting.size());
        assertEquals("5322A", waiting.get(0).numRadio);
        assertEquals(1, screen.pendingReads.size());
        Packet merged = screen.pendingReads.get(0);
        assertEquals("5322B", merged.numRadio);
        assertEquals(-61, merged.rssi);
        assertTrue(merged.frame1 == one && merged.frame2 == two);
    }

    @Test
    public void statusTextGivesTheBoxSerialAndBatteryPercentage() {
        Screens.fresh(true, true);
        CollectActivity screen = Screens.open(Screens.menu(), R.id.layMenuCollect, CollectActivity.class);
        WbCollectTask task = new WbCollectTask(screen, null, Screens.ANTENNA);
        int[] millivolts = {3000, 3400, 3600, 3720, 4000, 4200};
        String[] expected = {"0", "5", "15", "45", "88", "100"};
        for (int i = 0; i < millivolts.length; i++) {
            byte[] status = new byte[20];
            status[17] = (byte) millivolts[i];
            status[18] = (byte) (millivolts[i] >> 8);
            assertEquals("iOTR: 11.22/33.44.55.66 (" + expected[i] + "%)", task.buildStatusText("112233445566", status));
        }
    }
}
