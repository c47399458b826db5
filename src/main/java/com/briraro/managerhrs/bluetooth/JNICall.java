/*
 * Bridges a native library and the Bluetooth layer. Native methods start, stop and fetch frame
 * collection, and the Java methods read, write and purge bytes on the BluetoothManager singleton's
 * connections. Reads and writes always use connection index 0. One shared instance is created
 * lazily.
 */
package com.briraro.managerhrs.bluetooth;

import app.bluetooth.BluetoothManager;
import app.bluetooth.Connection;
import app.bluetooth.StreamThread;

import com.briraro.managerhrs.structures.TrameDataWB;

import java.io.IOException;

public class JNICall {

    public static JNICall instance;

    static {
        // Runs once at class initialisation, so the library is loaded before any native method is
        // called. A load failure throws, and the class is then unusable.
        System.loadLibrary("ndkmain");
    }


    //singleton
    public static JNICall getInstance()
    {
        // Created on the first call only; later calls return the same object.
        if(instance==null)
        {
            instance=new JNICall();
        }
        return instance;
    }

    //JNI bridge call
    public native String HRStartCollectWB(boolean LQI);
    public native String HRStopCollectWB();
    public native String HRGetCollectWB(TrameDataWB dataWB);

    //bridge to get trame received from bluetooth
    public int ReceiveTrame(byte[] buffer, int length) {
        // Returns BluetoothManager's result for reading up to length bytes from connection 0 into
        // buffer.
        return BluetoothManager.getInstance().read(0, buffer, length);
    }

    public void SendTrame(byte[] buffer, int length) {
        BluetoothManager.getInstance().write(0, buffer, length);
    }

    // Drains whatever is pending on each running connection's input stream
    public void PurgeBuffer() {
        for (Connection connection : BluetoothManager.getInstance().connections) {

            // Only connections whose stream thread exists and is still alive are drained.
            if (connection.dataThread != null && connection.dataThread.keepAlive) {
                StreamThread streamThread = connection.dataThread;
                int buffersize = 256;
                try {
                    byte tempBuffer[] = new byte[buffersize];
                    // Holding the thread's lock means other code locking on it can't consume bytes
                    // mid-drain.
                    synchronized (streamThread.lock) {
                    while (true) {
                        int available = streamThread.inputStream.available();
                        if (available <= 0) {
                            break;
                        }
                        // Reads at most 256 bytes per pass and discards them. For example, with
                        // 600 bytes available it reads 256, 256, then 88, and the loop ends once
                        // available reaches 0.
                        streamThread.bluetoothInputStream.read(tempBuffer, 0, available > buffersize ? buffersize : available);
                    }
                }

                } catch (IOException ex) {
                    // Marks the stream dead, so later purges skip this connection.
                    streamThread.keepAlive = false;
                    ex.printStackTrace();
                }
            }
        }
    }



}
