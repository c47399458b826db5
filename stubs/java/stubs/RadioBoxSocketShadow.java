/*
 * Host glue, not app code: when the app connects its Bluetooth socket under Robolectric, the radio
 * box stand-in (RadioBox) takes the far end of that socket, and leaves it when the app closes it.
 * Registered in robolectric.properties for the tests and the start.
 */
package stubs;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothSocket.class)
public class RadioBoxSocketShadow extends ShadowBluetoothSocket {
    private RadioBox.Conversation conversation;

    @Implementation
    protected void connect() throws IOException {
        super.connect();
        conversation = RadioBox.attach(getInputStreamFeeder(), getOutputStreamSink());
    }

    @Implementation
    protected void close() throws IOException {
        if (conversation != null) {
            conversation.open = false;
        }
        super.close();
    }
}
