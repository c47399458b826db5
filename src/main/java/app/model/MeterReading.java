package app.model;

/**
 * Relevé d'un compteur collecté : numéro, RSSI, alarmes, poids d'impulsion et index.
 */
public class MeterReading {
    public String number; // numéro du compteur
    public int rssi; // RSSI
    public boolean persistence; // persistance
    public boolean persistenceInProgress; // persistance en cours
    public boolean backflow; // retour d'eau
    public boolean fraud; // fraude
    public boolean sensorFault; // défaut capteur
    public int pulseWeight; // poids d'impulsion
    public int index; // index
}
