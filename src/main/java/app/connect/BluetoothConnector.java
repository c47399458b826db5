/*
 * Ties an activity to the shared BluetoothManager singleton. register stores the application
 * context and registers the manager's receiver for discovery and ACL events. It also sets the
 * default adapter and makes the activity the listener. release undoes the registration and
 * disconnects every connection. connectDevice starts a ConnectTask for an address. register must
 * run first, because the other methods use the stored activity and the manager's context.
 */
package app.connect;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;

import app.bluetooth.BluetoothListener;
import app.bluetooth.BluetoothManager;
import app.bluetooth.Connection;

public class BluetoothConnector {
  public Activity activity;

    public void release() {
        unregisterListeners();
        BluetoothManager manager = BluetoothManager.getInstance();
        // This call needs a receiver registered through register on the same context;
        // manager.context is cleared at the end, so each release must follow its own register.
        manager.context.unregisterReceiver(manager.receiver);
        for(Connection connection : manager.connections) {
            connection.disconnect();
        }
        manager.context = null;
    }

    public void register(Activity activity) {
        this.activity = activity;
        BluetoothManager manager = BluetoothManager.getInstance();
        manager.context = activity.getApplicationContext();
        manager.context.registerReceiver(manager.receiver, new IntentFilter("android.bluetooth.adapter.action.DISCOVERY_STARTED"));
        manager.context.registerReceiver(manager.receiver, new IntentFilter("android.bluetooth.adapter.action.DISCOVERY_FINISHED"));
        manager.context.registerReceiver(manager.receiver, new IntentFilter("android.bluetooth.device.action.FOUND"));
        manager.context.registerReceiver(manager.receiver, new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED"));
        manager.context.registerReceiver(manager.receiver, new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECTED"));
        manager.adapter = BluetoothAdapter.getDefaultAdapter();
        // The cast requires the activity to implement BluetoothListener; the same cast is used for
        // the callbacks in unregisterListeners and ConnectTask.
        manager.listener = (BluetoothListener) activity;
    }

    /**
     * Calls onDisconnecting, then disconnects and removes at most the first connection, then calls
     * onDisconnected; an empty list still produces both callbacks.
     */
    public void unregisterListeners() {
        ((BluetoothListener)activity).onDisconnecting();
        BluetoothManager manager = BluetoothManager.getInstance();
        for(Connection connection : manager.connections) {
            connection.disconnect();
            manager.connections.remove(connection);
            // The loop breaks right after remove, as in BluetoothManager's receiver.
            break;
        }
        ((BluetoothListener)activity).onDisconnected();
    }

    public void connectDevice(String address) {
        new ConnectTask(activity, this, address).execute();
    }


}
