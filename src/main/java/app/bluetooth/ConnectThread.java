/*
 * Opens an RFCOMM socket to one device on its own thread and reports success through connecte,
 * which BluetoothManager.connect polls for up to ten seconds before taking mmSocket. If the first
 * connect fails within 500 ms, run closes the socket and retries with one obtained by reflection
 * on channel 1.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ConnectThread extends Thread {

    public BluetoothSocket mmSocket = null; // classe permettant l'échange avec le périphérique
    /**
     * Volatile because it is written here and read by the thread polling in
     * BluetoothManager.connect.
     */
    public volatile boolean connecte = false; // état de la connexion
    public BluetoothDevice device = null; // periphérique connecté

    public ConnectThread(BluetoothDevice device) {
        this.device = device;

        try {
            // On IOException mmSocket stays null and run exits without connecting.
            mmSocket = device.createInsecureRfcommSocketToServiceRecord(SppUuid.SPP_UUID);
        } catch (IOException e) {
        }
    }

    public final void connectReflective() throws IOException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class device_class = device.getClass();
        Class[] cArgs = new Class[1];
        cArgs[0] = Integer.TYPE;

        Method m = device_class.getMethod("createInsecureRfcommSocket", cArgs);
        try {
            mmSocket = (BluetoothSocket) m.invoke(device, 1);
        } catch (Exception ex) {
            throw ex;
        }
        mmSocket.connect();
    }

    @Override
    public void run() {

        setName("ConnectThread");

        // arrêt du scan Bluetooth
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

        if (mmSocket == null) {
            return;
        }

        boolean failed = false;
        long l = System.currentTimeMillis();

        try {
            mmSocket.connect();
        } catch (IOException e) {

            // échec rapide : nouvelle tentative par réflexion
            try {
                // A failure after 200 ms is retried; one after 800 ms ends the attempt with
                // connecte still false.
                if ((System.currentTimeMillis() - l) < 500) {
                    mmSocket.close();
                    connectReflective();
                } else {
                    failed = true;
                }
            } catch (Exception ex) {
                failed = true;
            }
            if (failed)
                return;
        }

        // Reached only when a connect call returned normally.
        connecte = true;

    }
}
