/*
 * Fixed byte values that frame each command and mark a reply as accepted or refused.
 */
package it.infofactory.core;

public class ProtocolConstants {
    public static final byte START_BYTE = 0x02;
    public static final byte END_BYTE = 0x03;
    /**
     * Any byte other than ACK or NACK in the length slot means the reply carries a payload.
     */
    public static final byte ACK = (byte) 0xFF;
    public static final byte NACK = (byte) 0xFE;
}
