package app.model;

/**
 * Relevé d'un compteur collecté : numéro, RSSI, alarmes, poids d'impulsion et index.
 */
public class MeterReading {
    public String text; // numéro du compteur
    public int code; // RSSI
    public boolean bit1; // persistance
    public boolean bit2; // persistance en cours
    public boolean bit3; // retour d'eau
    public boolean bit4; // fraude
    public boolean bit5; // défaut capteur
    public int scale; // poids d'impulsion
    public int serial; // index
}
