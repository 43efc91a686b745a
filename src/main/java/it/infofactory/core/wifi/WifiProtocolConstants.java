/*
 * Byte offsets of the frame header fields and frame sizes; because both minimum sizes are 11, a
 * frame's length is 11 plus its data size.
 */
package it.infofactory.core.wifi;

import it.infofactory.core.ProtocolConstants;

public class WifiProtocolConstants extends ProtocolConstants {
	public static int POS_DEVICE_TYPE = 1;
	public static int POS_PROTO_VERSION = 2;
	public static int POS_DEST_ADDR = 3;
	public static int POS_SOURCE_ADDR = 4;
	public static int POS_COMMAND_ID = 5;
	public static int POS_DATA_SIZE = 6;

	public static int MIN_SIZE_FOR_MSG_WITH_PAYLOAD = 11;
	public static int MIN_SIZE_FOR_MSG_WITHOUT_PAYLOAD = 11;
	public static byte DEFAULT_UNUSED_ADDRESS_VALUE = (byte) 255;
}
