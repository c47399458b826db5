/*
 * Checks radio frame framing and reply decoding. frame() builds a frame between two 0x7E bytes
 * with an XOR checksum, the shape CommandBuilder.isValidFrame accepts, and statusA builds type A
 * status frames from it. The tests cover the frame check, how the meter number chooses the NAK
 * error table in DeviceCommandTask, how WarmStatusTask reads status fields, and the errors shown
 * for a corrupted magnet reply and for a repeater list that is too short.
 */
package com.briraro.managerhrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.device.command.DeviceCommandTask;
import app.device.command.WarmStatusTask;
import app.ui.AppUtils;
import app.util.CommandBuilder;

import com.briraro.managerhrs.activity.RepeteurActivity;
import com.briraro.managerhrs.activity.WarmActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    /**
     * The layout is 0x7E, the inner bytes, their XOR, then 0x7E; for example frame(1, 2, 0x33, 4)
     * has checksum 1 ^ 2 ^ 0x33 ^ 4 = 0x34 and is 7 bytes long.
     */
    static byte[] frame(int... inner) {
        byte[] frame = new byte[inner.length + 3];
        frame[0] = 0x7E;
        byte chk = 0;
        for (int i = 0; i < inner.length; i++) {
            frame[i + 1] = (byte) inner[i];
            chk ^= (byte) inner[i];
        }
        frame[inner.length + 1] = chk;
        frame[inner.length + 2] = 0x7E;
        return frame;
    }

    @Test
    public void frameCheck() {
        byte[] good = frame(1, 2, 0x33, 4);
        assertTrue(CommandBuilder.isValidFrame(good, 0, good.length));
        byte[] padded = new byte[good.length + 5];
        System.arraycopy(good, 0, padded, 3, good.length);
        // The frame is found in place at offset 3 of a larger buffer. One byte more ends on a
        // padding zero instead of 0x7E, and a length that runs past the buffer is refused.
        assertTrue(CommandBuilder.isValidFrame(padded, 3, good.length));
        assertFalse(CommandBuilder.isValidFrame(padded, 3, good.length + 1));
        assertFalse(CommandBuilder.isValidFrame(good, 0, good.length + 1));
        // Flipping one inner bit breaks the XOR. Restoring it and then zeroing the closing byte
        // breaks the framing instead.
        good[2] ^= 1;
        assertFalse(CommandBuilder.isValidFrame(good, 0, good.length));
        good[2] ^= 1;
        good[good.length - 1] = 0;
        assertFalse(CommandBuilder.isValidFrame(good, 0, good.length));
    }

    @Test
    public void frameTypeChoosesTheErrorTable() {
        // Only the first of these meter numbers passes isFrameTypeValid.
        assertTrue(AppUtils.isFrameTypeValid("5322400000000001"));
        assertFalse(AppUtils.isFrameTypeValid("5322500000000001"));
        assertFalse(AppUtils.isFrameTypeValid("0011223344556677"));
        Screens.fresh(true, true);
        WarmActivity warm = Screens.open(Screens.menu(), R.id.layMenuWarm, WarmActivity.class);
        DeviceCommandTask typeB = new DeviceCommandTask(warm, "at$tx=5322900000000007,6,0,2,12,02\r\n", 20, null, null);
        // The same NAK code 5 gives the configuration error for the 53229… meter and the
        // empty-list text for the 53221… meter, with the reply's RSSI appended. When the last
        // argument is true, the ACK reply gives the out-of-range advice instead, and a NAK reply
        // without RSSI still starts with the empty-list text.
        assertEquals("Résultat:Erreur de configuration métier\nNiveau RSSI : 20", typeB.buildResultMessage("x", "NAK:5 RSSI:20", false));
        DeviceCommandTask typeA = new DeviceCommandTask(warm, "at$tx=5322100000000007,6,0,2,12,02\r\n", 20, null, null);
        assertEquals("Résultat:Liste vide\nNiveau RSSI : 20", typeA.buildResultMessage("x", "NAK:5 RSSI:20", false));
        assertEquals("Répéteur de rue hors de portée, veuillez installer un répéteur de cave.", typeA.buildResultMessage("x", "ACK RSSI:2 9 FROM A", true));
        assertTrue(typeA.buildResultMessage("x", "NAK:5", false).startsWith("Résultat:Liste vide\n"));
    }

    /** A type A status frame: request type 131 at 36, then body byte `offset` set to `value`, in pairs. */
    static byte[] statusA(int... offsetValue) {
        // The frame has 68 inner bytes with inner[2] = 65 and inner[35] = 0x83. Body offsets count
        // from inner[35], so statusA(3, 5) writes 5 into inner[38].
        int[] inner = new int[68];
        inner[2] = 65;
        inner[35] = 0x83;
        for (int i = 0; i < offsetValue.length; i += 2) {
            inner[35 + offsetValue[i]] = offsetValue[i + 1];
        }
        return frame(inner);
    }

    @Test
    public void warmStatusFieldsAreReadAsWholeValues() {
        Screens.fresh(true, true);
        WarmStatusTask task = new WarmStatusTask(Screens.open(Screens.menu(), R.id.layMenuWarm, WarmActivity.class), "5322100000000042", 0);
        // WBDB with a valve (open), planning 3, anniversary event 2, FNinWB active on both channel bits
        String wbdb = task.parseWarmReply(statusA(3, 0x05, 31, 0x01, 16, 0x03, 19, 0x02, 32, 0x07), 0);
        assertTrue(wbdb, wbdb.contains("Présence électrovanne: ouverte\r\n"));
        assertTrue(wbdb, wbdb.contains("Plage horaire : 7j/7j de 24h/24h\r\n"));
        assertTrue(wbdb, wbdb.contains("(1 fois par 4 mois)\r\n"));
        assertTrue(wbdb, wbdb.endsWith("Mode FNinWB: Actif (canal 3)"));
        String net = task.parseWarmReply(statusA(21, 0x04), 0);
        assertTrue(net, net.contains("toutes les 3h00, index 'horaire' toutes les 1h15\r\n"));
    }

    @Test
    public void anInvalidMagnetFrameAndAShortRepeaterListAreReported() {
        Screens.fresh(true, true);
        RepeteurActivity screen = Screens.open(Screens.menu(), R.id.layMenuRepeteur, RepeteurActivity.class);
        DeviceCommandTask magnet = new DeviceCommandTask(screen, "at$c1\r\n", 12, null, screen.findViewById(R.id.edtNumWarm));
        magnet.responseText = "~";
        magnet.rawResponse = frame(0, 8, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8);
        // Flipping a byte inside the frame breaks its checksum, so onPostExecute shows the
        // incorrect-reply dialog.
        magnet.rawResponse[9] ^= 1;
        magnet.onPostExecute(null);
        assertEquals(screen.getString(R.string.msg_incorrect_reponse), Screens.message(ShadowDialog.getLatestDialog()));

        DeviceCommandTask list = new DeviceCommandTask(screen, "at$tx=5322F00000000001,2,0,6,20\r\n", 20, null, null);
        list.responseText = "INFO_SIT_MR_LIST RSSI:20 20\r\n";
        for (int i = 0; i < 12; i++) {
            list.warmIds.add("1000000001" + (10 + i));
        }
        // Twelve collected ids against 15 expected gives the wrong-count message and leaves
        // RepeteurActivity.devices empty.
        list.expectedCount = 15;
        list.onPostExecute(null);
        assertEquals(screen.getString(R.string.msg_nb_warm_incorrect), Screens.message(ShadowDialog.getLatestDialog()));
        assertEquals(0, RepeteurActivity.devices.size());
    }
}
