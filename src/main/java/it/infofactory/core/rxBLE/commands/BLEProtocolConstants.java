/*
 * Byte offsets and sizes of the BLE frame layout that BLEBaseCommand uses to build and parse
 * frames, plus default address bytes.
 */
package it.infofactory.core.rxBLE.commands;

import it.infofactory.core.ProtocolConstants;

public class BLEProtocolConstants extends ProtocolConstants {
    public static int POS_PROTO_VERSION = 1;
    public static int POS_DEST_ADDR = 2;
    public static int POS_SOURCE_ADDR = 3;
    public static int POS_COMMAND_ID = 4;
    public static int POS_DATA_SIZE = 5;
    /**
     * In responses the ACK or NACK status is read from the command id slot.
     */
    public static int POS_ACK = POS_COMMAND_ID;
    /**
     * A frame with n payload bytes totals n + 9 bytes, e.g. 11 for n = 2.
     */
    public static int MIN_SIZE_FOR_MSG_WITH_PAYLOAD = 9;
    public static int MIN_SIZE_FOR_MSG_WITHOUT_PAYLOAD = 8;
    public static byte DEFAULT_SOURCE_ADDRESS_VALUE = (byte) -69;
    public static byte DEFAULT_DESTINATION_ADDRESS_VALUE = (byte) -52;
}
