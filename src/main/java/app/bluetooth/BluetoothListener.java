package app.bluetooth;

import app.model.Packet;

/**
 * Interface servant à gérer la communication entre le gestionnaire Bluetooth et les activités et fragments liés
 */
public interface BluetoothListener {

    /**
     * Réception d'une commande
     */
    void onCommand(Packet packet);

    /**
     * Réception d'une requête avec réponse attendue
     *
     * @param type    type de la requête
     * @param request requête complétée
     * @return réponse à la requête
     *
     */
    String onRequest(String type, String request);

    /**
     * Réception d'une erreur (perte de connexion, erreur de communication, ...)
     *
     * @param message message associé à l'erreur
     */
    void onError(String message);

    /**
     * Réception d'une commande de type RESET
     */
    void onReset();

    /**
     * Réception d'un changement d'adresse bluetooth
     *
     * @param bluetoothAddress nouvele adresse bluetooth
     */
    void onAddressChanged(String bluetoothAddress);

    /**
     * Réception d'une connexion d'un capteur
     */
    void onConnected();

    /**
     * Début de la déconnexion d'un capteur
     */
    void onDisconnecting();

    /**
     * Réception d'une déconnexion d'un capteur
     */
    void onDisconnected();
}
