/*
 * Holds one received frame: its raw bytes, frame number, RSSI and the sa string. Only the raw
 * bytes have a setter here.
 */
package com.briraro.managerhrs.structures;

public class TrameDataWB {

    private int RSSI;
    private byte[] trameBrute;
    private int numTrame;
    private String sa;


    public void display()
    {
        new StringBuilder("--Releve--:").append(sa).append("-").append(numTrame).append("-").append(trameBrute).toString();
    }


    public void init()
    {
        // Resets only sa; the other fields keep their values.
        sa="";
    }

    //Getters & Setters

    public byte [] getTrameBrute() {
        return trameBrute;
    }
    /**
     * Returns the sa field.
     */
    public String getNumRadio() {
        return sa;
    }

    public int getNumTrame() {
        return numTrame;
    }

    public int getRSSI() {
        return RSSI;
    }

    public void setTrameBrute(byte [] trameBrute) {this.trameBrute = trameBrute;}

}
