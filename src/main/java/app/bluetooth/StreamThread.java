package app.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds the socket streams and the lock shared by BluetoothManager.read, write and
 * Connection.disconnect.
 */
public class StreamThread extends Thread {

    /**
     * Cleared on any read or write IOException and by disconnect.
     */
    public volatile boolean keepAlive = true;
    public Object lock = new Object();
    public final InputStream bluetoothInputStream; // inputstream à utiliser en retour sur le périphérique
    public final OutputStream bluetoothOutputStream; // outputstream à utiliser en envoi sur le périphérique
    public BufferedInputStream inputStream;

    public StreamThread(BluetoothSocket socket) throws IOException {

        InputStream tmpIn = null;
        OutputStream tmpOut = null;
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown so BluetoothManager.connect closes the socket and reports failure.
            throw e;
        }

        // définition des différents stream et socket
        synchronized (lock) {
            bluetoothInputStream = tmpIn;
            bluetoothOutputStream = tmpOut;
            // Nothing is read through this wrapper. Its available() therefore mirrors the raw
            // stream that read() consumes.
            inputStream = new BufferedInputStream(bluetoothInputStream);
        }
    }

}
