package app.model;

public class Packet {
    public String text;
    public int code;
    public byte[] payload;
    public byte[] extra;
}
