/*
 * Holds the fixed service UUID that ConnectThread passes when creating its socket.
 */
package app.bluetooth;

import java.util.UUID;

public class SppUuid {
    public static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
}
