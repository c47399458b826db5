/*
 * Plain data holder for a numRadio, an rssi value and two byte frames.
 */
package app.model;

public class Packet {
    public String numRadio;
    public int rssi;
    public byte[] frame1;
    public byte[] frame2;
}
