package app.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;

public class Connection {

    public StreamThread dataThread; // thread de flux du périphérique
    public BluetoothSocket socket; // socket de connexion
    public String address; // adresse bluetooth du périphérique

    /**
     * Contructeur avec passage en paramètre du nom et de l'adresse du périphérique
     *
     * @param deviceName      nom du périphérique
     * @param deviceAddress   adresse bluetooth du périphérique
     */
    public Connection(String deviceName, String deviceAddress) {
        // Only the address is kept. It is matched against broadcast device addresses when the link
        // drops.
        address = deviceAddress;
    }

    /**
     * Fermeture des flux et de la socket
     */
    public void disconnect() {
        try {
            if (dataThread != null) {
                // Closing under the stream lock waits for any read or write in BluetoothManager to
                // finish, so streams are not closed in the middle of a call.
                synchronized (dataThread.lock) {
                    try {
                        dataThread.bluetoothInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        dataThread.bluetoothOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // With keepAlive false, isConnected, read and write treat this connection as
                    // dead.
                    dataThread.keepAlive = false;
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The socket must have been set beforehand; BluetoothManager.connect assigns it right
            // after dataThread.
            socket.close();
            dataThread = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
