package app.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BluetoothManager {
	/**
	 * Created on the first getInstance call.
	 */
	public static BluetoothManager instance = null;

	public Context context; // context pour le connexion Bluetooth
	/**
	 * Must be set by the caller; connect returns false while it is null.
	 */
	public BluetoothAdapter adapter; // adapter Bluetooth
	public BluetoothListener listener; // listener pour la livraison des messages provenant du Bluetooth
	public List<Connection> connections = new ArrayList<>(); // liste des périphériques connectés

	// ecouteur des évènements Bluetooth
	public BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// recherche appareil bluetooth en cour
			if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

				// périphérique détecté
			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				device.getName();

				// demande de déconnexion
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				device.getName();

				// déconnexion
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				device.getName();
				// The loop breaks right after remove. Continuing to iterate would throw
				// ConcurrentModificationException.
				for (Connection connection : connections) {
					// Exact string match, unlike isConnected. The stored address must have the
					// same case and separators as getAddress().
					if (connection.address.contentEquals(device.getAddress())) {
						connection.disconnect();
						connections.remove(connection);
						break;
					}
				}
			}
		}
	};

	/**
	 * Connexion avec un périphérique Bluetooth
	 * 
	 * @param mac
	 *            adresse bluetooth du périphérique
	 * @return <code>True</code> si la connection a réussi, sinon <code>False
	 */
	@SuppressLint("MissingPermission")
	public boolean connect(String mac) {
		if (adapter == null) {
			return false;
		}

		// activation du bluetooth et attente
		if (!adapter.isEnabled()) {
			// Blocks the calling thread, polling every 2 s, ten times at most; an adapter still off
			// after that (the request refused or ignored) makes the connection fail.
			adapter.enable();
			int tries = 0;
			do {
				try {
					Thread.sleep(2000);
				} catch (Exception ex) {
				}
			} while (!adapter.isEnabled() && ++tries < 10);
			if (!adapter.isEnabled())
				return false;
		}

		// checkBluetoothAddress accepts only colon-separated upper-case hex, so lower-case input
		// falls into the error branch.
		if (BluetoothAdapter.checkBluetoothAddress(mac)) {
			BluetoothDevice device = adapter.getRemoteDevice(mac);

			// un peu d'attente
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (device != null) {
				ConnectThread connectThread = new ConnectThread(device);
				connectThread.start();

				// gestion attente
				for (int i = 0; i < 10; i++) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (connectThread.connecte)
						break;
				}

				// connection
				if (connectThread.connecte) {
					Connection connection = new Connection(device.getName(),mac);
					try {
						// If StreamThread cannot get the streams, the socket is closed and false
						// is returned.
						connection.dataThread = new StreamThread(connectThread.mmSocket);
						connection.socket = connectThread.mmSocket;
						// The position in connections is the index i that isConnected, read and
						// write expect.
						connections.add(connection);
						return true;
					} catch (Exception ex) {
						try {
							connectThread.mmSocket.close();
						} catch (IOException ex1) {
						}
					}
				}
				// erreur (no socket to close when its creation failed)
				else if (connectThread.mmSocket != null)
					try {
						connectThread.mmSocket.close();
					} catch (IOException e) {
					}
				return false;
			} else
				return true;
		}

		// erreur
		else if (adapter.isEnabled()) {
			// On an invalid address, Bluetooth is switched off and the call blocks until it is
			// off, then pauses 5 s before returning false.
			adapter.disable();
			do {
				try {
					Thread.sleep(2000);
				} catch (Exception ex) {
				}
			} while (adapter.isEnabled());
		}

		// attente
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Test si une adresse bluetooth existe dans la liste des périphériques connectés
	 * 
	 * @param i
	 *            index du périphérique
	 * @param mac
	 *            adresse bluetooth
	 * @return <code>True</code> si l'adresse existe dans la liste des connecxions
	 */
	public boolean isConnected(int i, String mac) {
		// An out-of-range index returns false.
		if (i < connections.size()) {
			// Ignores colons and case, so "aa:bb:cc" matches "AABBCC".
			if (connections.get(i).address.replace(":", "").toUpperCase()
					.equals(mac.replace(":", "").toUpperCase())) {
				if (connections.get(i).dataThread != null
						&& connections.get(i).dataThread.keepAlive)
					return true;
				else
					return false;
			} else {
				// A live connection at this index with a different address is disconnected but
				// stays in the list.
				if (connections.get(i).dataThread != null
						&& connections.get(i).dataThread.keepAlive)
					connections.get(i).disconnect();
				return false;
			}
		} else
			return false;
	}

	/**
	 * Lecture sur un périphérique Bluetooth
	 * 
	 * @param i
	 *            index du périphérique dans la liste des connexions
	 * @param data
	 *            tampon de réception
	 * @param size
	 *            nombre d'octets attendus
	 * @return nombre d'octets lus
	 */
	public int read(int i, byte[] data, int size) {
		// i must be a valid index; get throws otherwise.
		Connection connection = connections.get(i);
		if (connection.dataThread != null
				&& connection.dataThread.keepAlive) {
			StreamThread dataThread = connection.dataThread;
			try {
				long start = System.currentTimeMillis();
				synchronized (dataThread.lock) {
					// attente de données pendant 1 seconde au plus
					while (dataThread.inputStream.available() == 0 && System.currentTimeMillis() - start <= 1000) {
					}
					if (dataThread.inputStream.available() != 0) {
						// attente de la taille demandée ou de 150 ms sans nouvelles données
						long lastChange = System.currentTimeMillis();
						int lastAvailable = 0;
						while (true) {
							int available = dataThread.inputStream.available();
							// Returns once size bytes are available or 150 ms pass without the
							// count growing. The read may return fewer than size bytes, or -1 at
							// end of stream.
							if (available >= size || System.currentTimeMillis() - lastChange > 150) {
								return dataThread.bluetoothInputStream.read(data, 0, size);
							}
							if (available > lastAvailable) {
								lastChange = System.currentTimeMillis();
								lastAvailable = available;
							}
						}
					}
				}
			} catch (IOException e) {
				// A failed read marks the connection dead and falls through to return 0, the same
				// result as no data within 1 s.
				dataThread.keepAlive = false;
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Ecriture sur un périphérique Bluetooth
	 * 
	 * @param i
	 *            index du périphérique dans la liste des connexions
	 * @param data
	 *            data à envoyer
	 * @param size
	 *            taille des données à envoyer
	 */
	public void write(int i, byte[] data, int size) {
		Connection connection = connections.get(i);
		if (connection.dataThread != null
				&& connection.dataThread.keepAlive) {
			StreamThread dataThread = connection.dataThread;
			try {
				synchronized (dataThread.lock) {
					// The same lock as read and disconnect, so a write never overlaps them.
					dataThread.bluetoothOutputStream.write(data, 0, size);
				}
			} catch (IOException e) {
				e.printStackTrace();
				dataThread.keepAlive = false;
			}
		}
	}

    public static BluetoothManager getInstance() {
        if( instance == null ) {
            instance = new BluetoothManager();
        }
        return instance;
    }

}
