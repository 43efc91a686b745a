package it.infofactory.core.wifi;

import it.infofactory.core.BaseCommand;
import it.infofactory.core.ByteArrayUtils;
import it.infofactory.core.ByteUtils;

/**
 * Base Command
 */
public abstract class WifiBaseCommand extends BaseCommand {
	/**
	 * Create command
	 * 
	 * @param pComId
	 * @return command bytes
	 */
	@Override
	protected byte[] createCommand(byte pComId, byte[] data, int protoVersion) {
		int length = data == null ? 0 : data.length;
		// Both sizes are 11, so an empty payload gives 11 bytes and 3 data bytes give 14.
		int lenghtCom = length == 0 ? WifiProtocolConstants.MIN_SIZE_FOR_MSG_WITHOUT_PAYLOAD + length : WifiProtocolConstants.MIN_SIZE_FOR_MSG_WITH_PAYLOAD + length;
		// create bytes for command
		byte[] command = super.createEmptyCommand(pComId, WifiProtocolConstants.POS_COMMAND_ID, lenghtCom);

		// set proto version
		command[WifiProtocolConstants.POS_PROTO_VERSION] = ByteUtils.getSingleByteValue(protoVersion);
		// set dest addr
		command[WifiProtocolConstants.POS_DEST_ADDR] = WifiProtocolConstants.DEFAULT_UNUSED_ADDRESS_VALUE;
		// set src addr
		command[WifiProtocolConstants.POS_SOURCE_ADDR] = WifiProtocolConstants.DEFAULT_UNUSED_ADDRESS_VALUE;
		// data length
		if (data != null && lenghtCom >= WifiProtocolConstants.MIN_SIZE_FOR_MSG_WITH_PAYLOAD) {
			// The byte at index 1 goes to position 6 and the byte at index 0 to position 7,
			// matching getMessageDataLenght.
			byte[] dataLenght = ByteArrayUtils.get2ByteValue(data.length);
			command[WifiProtocolConstants.POS_DATA_SIZE] = dataLenght[1];
			command[WifiProtocolConstants.POS_DATA_SIZE + 1] = dataLenght[0];
			for (int i = 0; i < data.length; i++) {
				// Data starts at position 8, right after the two length bytes.
				command[WifiProtocolConstants.POS_DATA_SIZE + 2 + i] = data[i];
			}
		}
		return command;
	}

	/**
	 * Create command with device type and checksum
	 * 
	 * @param pComId
	 * @return command bytes
	 */
	protected byte[] createCommand(byte pComId, byte[] data, int protoVersion, byte pDeviceType) {
		byte[] commandSeq = createCommand(pComId, data, protoVersion);
		// The device type is set before checkSum is called, so the array passed to checkSum
		// already holds it.
		commandSeq[WifiProtocolConstants.POS_DEVICE_TYPE] = pDeviceType;
		return ByteArrayUtils.checkSum(commandSeq);
	}
}
