/*
 * Stand-in for the iOTR radio box, a device: not the real box. It sits at the far end of the
 * Bluetooth socket the app opens under Robolectric (see RadioBoxSocketShadow), one thread for the
 * whole conversation, and answers each line the app sends with replies computed from the request and
 * from what earlier requests set: the modules programmed, the repeaters' lists, the collect state.
 * The radio modules it talks to are part of the stand-in too; a few are set below.
 */
package stubs;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class RadioBox {

    /** A radio module the box can reach, with what programming stored in it. */
    public static final class Module {
        public boolean network; // command 1 (network) or 2 (collect)
        public int businessKey; // 1: 1 L, 2: 10 L, 3: 100 L per pulse
        public boolean highMatrix;
        public long index;
        public String stamp = ""; // dd_MM_yy_w_HH_mm_ss of the programming
        public String memoryDate = ""; // d_M
        public int alarms; // status bits 0x02..0x20
        public int valve; // valve status byte of a type B module: 0x80 fitted, low bits its state

        Module(boolean network, int businessKey, long index, int alarms) {
            this.network = network;
            this.businessKey = businessKey;
            this.index = index;
            this.alarms = alarms;
        }
    }

    // Settings of the stand-in
    public static String version = "iOTR V2.31";
    public static String serial = "00A1B2C3D4E5";
    public static int batteryMillivolts;
    /** The module that the magnet wakes (at$c1). */
    public static String magnetModule;
    /** Modules in reach, by address. */
    public static final Map<String, Module> modules = new LinkedHashMap<>();
    /** Repeaters in reach, by address, with the Warms they hold (the 12 digits after 5322). */
    public static final Map<String, List<String>> repeaters = new LinkedHashMap<>();
    public static final int REPEATER_CAPACITY = 24;

    static {
        reset();
    }

    /** Back to the modules set in the stand-in. */
    public static synchronized void reset() {
        batteryMillivolts = 3850;
        magnetModule = "5322100000000042";
        modules.clear();
        modules.put("5322300000000101", new Module(false, 2, 12345, 0));
        modules.put("5322300000000102", new Module(false, 3, 250, 0x02 | 0x10));
        modules.put("0A1B000000000077", new Module(false, 1, 999, 0));
        repeaters.clear();
        List<String> held = new ArrayList<>();
        held.add("300000000101");
        repeaters.put("5322F00000000001", held);
    }

    static Conversation attach(PipedOutputStream toApp, PipedInputStream fromApp) {
        Conversation conversation = new Conversation(toApp, fromApp);
        conversation.start();
        return conversation;
    }

    /** One connection: reads the app's lines and sends the replies when they are due. */
    static final class Conversation extends Thread {
        final PipedOutputStream toApp;
        final PipedInputStream fromApp;
        volatile boolean open = true;
        final StringBuilder line = new StringBuilder();
        final List<Object[]> pending = new ArrayList<>(); // {due time, bytes}
        final List<byte[]> listFrames = new ArrayList<>(); // command 6 frames still to send
        boolean collecting;
        int collectStep;
        long nextRecord;

        Conversation(PipedOutputStream toApp, PipedInputStream fromApp) {
            super("RadioBox");
            setDaemon(true);
            this.toApp = toApp;
            this.fromApp = fromApp;
        }

        @Override
        public void run() {
            try {
                while (open) {
                    int available = fromApp.available();
                    if (available > 0) {
                        byte[] bytes = new byte[available];
                        int n = fromApp.read(bytes, 0, available);
                        for (int i = 0; i < n; i++) {
                            char c = (char) (bytes[i] & 0xff);
                            if (c == '\n') {
                                handle(line.toString().trim());
                                line.setLength(0);
                            } else {
                                line.append(c);
                            }
                        }
                    }
                    long now = System.currentTimeMillis();
                    if (collecting && now >= nextRecord) {
                        nextRecord = now + 150;
                        send(0, collectRecord());
                    }
                    for (Iterator<Object[]> it = pending.iterator(); it.hasNext(); ) {
                        Object[] item = it.next();
                        if ((Long) item[0] <= now) {
                            toApp.write((byte[]) item[1]);
                            toApp.flush();
                            it.remove();
                        }
                    }
                    Thread.sleep(10);
                }
            } catch (IOException | InterruptedException e) {
                // the app closed its end of the link
            }
        }

        void send(long delayMs, byte[] bytes) {
            pending.add(new Object[] {System.currentTimeMillis() + delayMs, bytes});
        }

        void send(long delayMs, String text) {
            send(delayMs, bytes(text));
        }

        void handle(String command) {
            synchronized (RadioBox.class) {
                if (command.startsWith("at$tx=")) {
                    send(0, "OK\r\n");
                    send(500, radio(command.substring(6).split(",")));
                } else if (command.equals("at$c1")) {
                    if (!listFrames.isEmpty()) {
                        send(300, listFrames.remove(0));
                    } else {
                        send(0, "OK\r\n");
                        send(600, frame(magnetModule, new byte[0]));
                    }
                } else if (command.equals("ati1")) {
                    send(0, version + "\r\n");
                } else if (command.equals("ati2")) {
                    send(0, serial + "\r\n");
                } else if (command.equals("ati5")) {
                    send(0, batteryMillivolts + "\r\n");
                } else if (command.startsWith("at$wb=")) {
                    collecting = command.startsWith("at$wb=1");
                    collectStep = 0;
                    nextRecord = System.currentTimeMillis() + 200;
                    pending.clear();
                    send(0, "OK\r\n");
                } else if (command.startsWith("at")) { // at$apc=..., ath
                    send(0, "OK\r\n");
                } else if (!command.isEmpty()) {
                    send(0, "ERROR\r\n");
                }
            }
        }

        /** The radio answer of the addressed module to an at$tx request. */
        byte[] radio(String[] fields) {
            String address = fields[0];
            int channel = fields.length > 1 ? parse(fields[1], 0) : 0;
            String command = fields.length > 3 ? fields[3] : "";
            int rssi = rssi(address, channel);
            List<String> held = repeaters.get(address);
            Module module = modules.get(address);
            String ack = "ACK RSSI:" + rssi + " FROM " + address + "\r\n";
            String repeaterAck = "ACK RSSI:" + rssi + " " + rssi(serial, channel) + " FROM " + address + "\r\n";
            switch (command) {
                case "1":
                case "2": {
                    boolean network = command.equals("1");
                    int businessKey = fields.length < (network ? 11 : 14) ? -1 : parse(fields[5], -1);
                    if (businessKey < 1 || businessKey > 3) {
                        return nak(typeA(address) ? "3" : "5", rssi);
                    }
                    long index = parse(fields[network ? 9 : 8], -1L);
                    if (index < 0) {
                        return nak(typeA(address) ? "3" : "14", rssi);
                    }
                    Module programmed = new Module(network, businessKey, index, 0);
                    programmed.highMatrix = fields[6].equals("1");
                    programmed.stamp = fields[network ? 8 : 7];
                    programmed.memoryDate = network ? "" : fields[11];
                    modules.put(address, programmed);
                    return bytes(ack);
                }
                case "3":
                    if (module == null) {
                        return bytes("NO DATA\r\n");
                    }
                    byte[] status = frame(address, typeA(address) ? statusA(module) : statusB(module));
                    return concat(bytes("INFO_SIT_WARM RSSI:" + rssi + "\r\n"), status);
                case "5":
                    return bytes(module == null ? "NO DATA\r\n" : ack);
                case "6":
                    if (held == null) {
                        return bytes("NO DATA\r\n");
                    }
                    listFrames.clear();
                    for (int first = 0, number = 1; first < held.size() || number == 1; first += 12, number++) {
                        listFrames.add(listFrame(address, held, first, number));
                    }
                    return concat(bytes("INFO_SIT_MR_LIST RSSI:" + rssi + " " + rssi(serial, channel) + "\r\n"), listFrames.remove(0));
                case "7":
                case "8": {
                    if (held == null) {
                        return bytes("NO DATA\r\n");
                    }
                    String warm = fields.length > 5 ? fields[5] : "";
                    if (warm.length() != 16 || !warm.startsWith("5322")) {
                        return nak("3", rssi);
                    }
                    String id = warm.substring(4);
                    if (command.equals("7")) {
                        if (!held.remove(id)) {
                            return nak("7", rssi);
                        }
                    } else if (held.contains(id)) {
                        return nak("6", rssi);
                    } else if (held.size() >= REPEATER_CAPACITY) {
                        return nak("4", rssi);
                    } else {
                        held.add(id);
                    }
                    return bytes(repeaterAck);
                }
                case "10":
                    return bytes(held == null ? "NO DATA\r\n" : repeaterAck);
                default:
                    return held == null && module == null ? bytes("NO DATA\r\n") : nak("1", rssi);
            }
        }

        /** The collect stream: the box status, then frames 1 and 2 of each module, round and round. */
        String collectRecord() {
            List<String> addresses = new ArrayList<>(modules.keySet());
            int step = collectStep++ % (1 + 2 * addresses.size());
            if (step == 0) {
                byte[] status = new byte[20];
                status[17] = (byte) batteryMillivolts;
                status[18] = (byte) (batteryMillivolts >> 8);
                return "ST " + serial + " " + hex(status) + "\r\n";
            }
            String address = addresses.get((step - 1) / 2);
            Module module = modules.get(address);
            byte[] data = new byte[8];
            int number = (step - 1) % 2 + 1;
            if (number == 1) {
                data[0] = 0x44;
                data[1] = (byte) module.alarms;
            } else {
                data[0] = (byte) new int[] {1, 1, 6, 9}[module.businessKey];
                for (int i = 0; i < 4; i++) {
                    data[2 + i] = (byte) (module.index >> (24 - 8 * i));
                }
            }
            return "WB " + address + " " + number + " " + -(40 + rssi(address, 0)) + " " + hex(data) + "\r\n";
        }
    }

    static byte[] nak(String code, int rssi) {
        return bytes("NAK:" + code + " RSSI:" + rssi + "\r\n");
    }

    /** Frame layout read by the app for modules of types 1 to 4 (after the 5322 marker). */
    static boolean typeA(String address) {
        String rest = address.replace("5322", "");
        return !rest.isEmpty() && "1234".indexOf(rest.charAt(0)) >= 0;
    }

    static byte[] statusA(Module module) {
        byte[] body = new byte[33];
        body[0] = (byte) 0x83;
        body[3] = (byte) ((module.network ? 0 : 0x01) | 0x02);
        body[4] = (byte) ((module.businessKey & 0x0f) | (module.highMatrix ? 0x20 : 0));
        String[] stamp = module.stamp.split("_");
        int[] at = {5, 6, 7, -1, 9, 10, 11};
        for (int i = 0; i < at.length && stamp.length == at.length; i++) {
            if (at[i] >= 0) {
                body[at[i]] = (byte) parse(stamp[i], 0);
            }
        }
        String[] memory = module.memoryDate.split("_");
        if (memory.length == 2) {
            body[17] = (byte) parse(memory[0], 0);
            body[18] = (byte) parse(memory[1], 0);
        }
        body[16] = 0x02;
        body[20] = (byte) module.alarms;
        body[23] = 0x12;
        body[24] = 0x31;
        for (int i = 0; i < 4; i++) {
            body[27 + i] = (byte) (module.index >> (24 - 8 * i));
        }
        return body;
    }

    static byte[] statusB(Module module) {
        byte[] body = new byte[84];
        body[0] = (byte) 0x83;
        body[2] = 0x12;
        body[3] = 0x31;
        long seconds = 0;
        try {
            // seconds since the reference the app counts from (1 Jan 2012, shifted by the zone offset)
            SimpleDateFormat format = new SimpleDateFormat("dd_MM_yy_HH_mm_ss", Locale.FRANCE);
            long base = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.FRANCE).parse("01/01/2012 00:00:00").getTime();
            Calendar february = Calendar.getInstance();
            february.set(2012, Calendar.FEBRUARY, 1, 0, 0, 0);
            base -= february.get(Calendar.ZONE_OFFSET) + february.get(Calendar.DST_OFFSET);
            String[] stamp = module.stamp.split("_");
            if (stamp.length == 7) {
                String time = stamp[0] + "_" + stamp[1] + "_" + stamp[2] + "_" + stamp[4] + "_" + stamp[5] + "_" + stamp[6];
                seconds = (format.parse(time).getTime() - base) / 1000;
            }
        } catch (ParseException e) {
            seconds = 0;
        }
        for (int i = 0; i < 4; i++) {
            body[17 + i] = (byte) (seconds >> (8 * i));
            body[80 + i] = (byte) (module.index >> (8 * i));
        }
        body[16] = (byte) module.valve;
        body[22] = (byte) (module.network ? 0x01 : 0x02);
        body[26] = (byte) (module.highMatrix ? 0x01 : 0);
        body[27] = (byte) module.businessKey;
        return body;
    }

    /** Frame number `number` of a repeater's list: up to 12 Warms from `first`. */
    static byte[] listFrame(String repeater, List<String> held, int first, int number) {
        int count = Math.max(0, Math.min(12, held.size() - first));
        byte[] body = new byte[14 + 7 * count];
        body[0] = (byte) 0x86;
        body[2] = (byte) held.size();
        body[3] = (byte) count;
        body[5] = (byte) number;
        for (int i = 0; i < count; i++) {
            byte[] id = unhex(held.get(first + i));
            System.arraycopy(id, 0, body, 14 + 7 * i, 6);
        }
        return frame(repeater, body);
    }

    /**
     * A radio frame: 0x7E, length byte at 3 (total minus 6), source address at 6, the box at 14, the
     * body from 36, then the XOR of the bytes between the first 0x7E and itself, and 0x7E.
     */
    static byte[] frame(String source, byte[] body) {
        byte[] frame = new byte[36 + body.length + 2];
        frame[0] = 0x7E;
        frame[3] = (byte) (frame.length - 6);
        System.arraycopy(unhex(source), 0, frame, 6, 8);
        System.arraycopy(unhex(serial), 0, frame, 16, 6);
        System.arraycopy(body, 0, frame, 36, body.length);
        byte chk = 0;
        for (int i = 1; i < frame.length - 2; i++) {
            chk ^= frame[i];
        }
        frame[frame.length - 2] = chk;
        frame[frame.length - 1] = 0x7E;
        return frame;
    }

    /** A level that depends on the module and the channel, as a radio link would. */
    static int rssi(String address, int channel) {
        return 10 + Math.abs(address.hashCode() + channel * 7) % 30;
    }

    static long parse(String text, long otherwise) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    static int parse(String text, int otherwise) {
        return (int) parse(text, (long) otherwise);
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] both = new byte[a.length + b.length];
        System.arraycopy(a, 0, both, 0, a.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b & 0xff));
        }
        return text.toString();
    }

    static byte[] unhex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
