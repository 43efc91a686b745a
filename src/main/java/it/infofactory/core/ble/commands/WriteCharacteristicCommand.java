/*
 * Builds framed protocol packets, sends them and reassembles the reply. createCommandFrame lays
 * out the start byte, version, destination, source, command, an optional length byte and data, a
 * two-byte checksum and the end byte, and execute writes the frame with notifications enabled.
 * addNotification appends incoming chunks to a fixed buffer, and isFrameCompleted decides from the
 * header when enough bytes have arrived. validateResponse then checks the checksum, ACK or NACK,
 * the command echo, the length and the end byte. Failed checks call retryCommand, which clears the
 * buffer and disables notification, before throwing.
 */
package it.infofactory.core.ble.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import it.infofactory.core.ble.DeviceUtils;
import it.infofactory.core.ble.IBLENotificationReceiver;
import it.infofactory.core.ble.protocol.InvalidChecksumMessage;
import it.infofactory.core.ble.protocol.InvalidMessageFormat;
import it.infofactory.core.ble.protocol.NACKException;

import java.util.UUID;

public class WriteCharacteristicCommand extends IBLECommand {
	private static final String TAG = "if."+WriteCharacteristicCommand.class.getSimpleName();
	public static final byte PROTO_VERSION = 0;
	public static final byte SOURCE_ADDR = (byte) 0xbb;      // byte reinterpretato come uint8
	public static final byte DEST_ADDR = (byte) 0xcc;     // byte reinterpretato come uint8 
	public static final byte PACKET_START = 0x02;
	public static final byte PACKET_END = 0x03;
	/**
	 * Index of the command byte in a frame; in replies it holds ACK, NACK or the echoed command.
	 */
	public static final int ACK_FIELD = 4;
	/**
	 * Index of the data-length byte, present only in frames that carry a length field.
	 */
	public static final int DATA_LENGTH_FIELD = 5;
	public static final byte ACK = (byte) 0xFF;
	public static final byte NACK = (byte) 0xFE;
	public static final byte GET_MEMORY_SIZE_CMD = 0x01;
	public static final byte LOAD_FRAME_CMD = 0x02;
	public static final byte GET_STATE_CMD = 0x03;
	public static final byte SET_CURR_TIME = 0x04;
    public static final byte SET_TIMER = 0x06;
    public static final byte GET_TIMER = 0x05;
    public static final byte GET_CYCLE_TIME_CMD = 0x06;
    public static final byte STOP_CMD = 0x02;
    public static final byte PAUSE_CMD = 0x04;
    public static final byte GET_SERIAL_CMD = 0x07;
    public static final byte GET_MACHINE_INFO_CMD = 0x09;
    public static final byte SET_MACHINE_INFO_CMD = 0x0a;
    public static final byte GET_RENT_INFO_CMD = 0x0b;
    public static final byte SET_RENT_INFO_CMD = 0x0c;
    public static final byte GET_MACHINE_COUNTERS_CMD = 0x0d;
    public static final byte RESET_COUNTERS_CMD = 0x0e;
    public static final byte GET_USER_CMD = 0x0f;
    public static final byte SET_USER_CMD = 0x10;
    public static final byte GET_USER_MAPPING_CMD = 0x11;
    public static final byte RESET_USER_MAPPING_CMD = 0x12;
    public static final byte GET_HISTORIC_DATA_CMD = 0x13;
    public static final byte GET_PROGRAM_CMD = 0x14;
    public static final byte SET_PROGRAM_CMD = 0x15;
    public static final byte SET_PHASE_TIME_CMD = 0x16;
    public static final byte RESET_RENT_COUNTER_CMD = 0x18;
    public static final byte CHANGE_USER_CMD = 0x17;
    public static final byte START_CMD = 0x01;
    
    
    /**
     * Size of a frame with a length byte and no data: start, version, destination, source,
     * command, length, two checksum bytes and end.
     */
    public static final int MIN_PACKET_SIZE = 9;
	
	/**
	 * Size of a frame with no length byte; also the smallest reply that isFrameCompleted can
	 * accept.
	 */
	public static final int MIN_PACKET_NOTIFICATION_SIZE = 8;
	
	private byte[] command;
	/**
	 * Fixed reply buffer of responseBufferLenght bytes, filled by addNotification and zeroed by
	 * retryCommand.
	 */
	private byte[] response;
	/**
	 * Count of valid bytes in response, reset to 0 on retry.
	 */
	private int responseLenght;
	/**
	 * Upper bound on the expected reply size, equal to the buffer length.
	 */
	private int maxFrameSize;

	public WriteCharacteristicCommand(UUID service, UUID characteristic, byte[] command, BluetoothGatt bluetoothGatt,
			int responseBufferLenght, IBLENotificationReceiver uiNotificationReceiver) {
		super(service, characteristic, bluetoothGatt, true, responseBufferLenght, TAG, uiNotificationReceiver);
		this.command = command;
		this.response = new byte[responseBufferLenght];
		this.responseLenght = 0;
		this.maxFrameSize = responseBufferLenght;
	}

	/**
	 * Sums bytes 1 through packetLength-4 as unsigned values, skipping the start byte and the
	 * trailing checksum and end bytes; the short wraps modulo 65536. Example: for a frame with
	 * bytes 1 to 4 equal to 00 cc bb 01, the sum is 0+204+187+1 = 392, which is 0x0188.
	 */
	private static short calculateChecksum(byte[] packet, int packetLength) {
		short checksum = 0;
		for (int i = 1; i < packetLength - 3; i++) {
			checksum += (packet[i] & 0xFF);
		}
		return checksum;
	}

	private void checkSum() {
		this.command = checkSum(this.command);
	}
	
	private static byte[] checkSum(byte[] command) {
		short checksum = calculateChecksum(command, command.length);
		// The high byte goes at length-3 and the low byte at length-2, leaving the last byte for
		// PACKET_END; the array is changed in place and returned.
		command[(command.length - 3)] = (byte) ((checksum & 0xFF00) >> 8);
		command[(command.length - 2)] = (byte) (checksum & 0xFF);
		return command;
	}
	 
	public static byte[] createCommandFrame(byte cmd) {
		// Eight bytes: header at 0 to 4, checksum at 5 and 6, end at 7, and no length byte.
		byte[] packet = new byte[MIN_PACKET_SIZE -1];
		packet[0] = PACKET_START;
		packet[1] = PROTO_VERSION;
		packet[2] = DEST_ADDR;   // dest
		packet[3] = SOURCE_ADDR;     // source
		packet[4] = cmd;
		// checksum
		// la lunghezza dei dati non la inseriamo, non ci sono dati
		packet[packet.length -1] = PACKET_END;
		
		return checkSum(packet);
	}
	
	public static byte[] createCommandFrame(byte cmd, byte[] data) {
		// For n data bytes the frame is 9+n long: length at 5, data from 6, checksum at 6+n and
		// 7+n, end at 8+n. With empty data, index 5 stays 0.
		byte[] packet = new byte[MIN_PACKET_SIZE + data.length];
		packet[0] = PACKET_START;
		packet[1] = PROTO_VERSION;
		packet[2] = DEST_ADDR;   // dest
		packet[3] = SOURCE_ADDR;     // source
		packet[4] = cmd;
		if (data.length > 0) {
			packet[5] = (byte)data.length;
		}
		packet[packet.length -1] = PACKET_END;
		for (int i = 0; i < data.length;i++) {
			packet[i+6] = data[i];
		}
		return checkSum(packet);
	}
	
	private void validateChecksum(BluetoothGatt bluetoothGatt, byte[] data, int dataLenght) throws InvalidChecksumMessage {
		// cs = ( byte[dataLenght -3] << 8 ) + byte[dataLenght-2]
		short cs = (short) ((data[dataLenght - 3] & 0xFF) << 8);
		short cs2 = (short) (data[dataLenght - 2] & 0xFF);
		cs += cs2;

		// adesso calcoliamo la checksum vera del pacchetto.
		short calcCs = calculateChecksum(data, dataLenght);
		if (calcCs != cs) {
			// Resets the buffer and flags before throwing, so the command can be sent again.
			retryCommand(bluetoothGatt);
			throw new InvalidChecksumMessage(cs, calcCs, data, dataLenght);
		}
	}
	
	
	public void addNotification(byte[] data) {
		// Data is appended even when the command is not launched; only a warning is logged.
		if (!isLaunched())
			Log.w(TAG, "Notification received but command not launched! Thread " + Thread.currentThread().getName());
		int count = data.length;
		int available = response.length - responseLenght;
		// Bytes beyond the buffer are dropped: with a 20-byte buffer, 15 bytes held and an 8-byte
		// chunk, 5 bytes are copied and responseLenght becomes 20.
		if (count > available) {
			Log.w(TAG, "Notification of " + data.length + " bytes exceeds response buffer, " + available + " bytes available Thread " + Thread.currentThread().getName());
			count = available;
		}
		for (int i = 0; i < count; i++) {
			response[i + responseLenght] = data[i];
		}
		responseLenght += count;
		
		Log.v(TAG, "Response lenght " + responseLenght + " Thread " + Thread.currentThread().getName());
		Log.v(TAG, "Response: " + DeviceUtils.printBytesinHexStr(response) + " Thread " + Thread.currentThread().getName());
	}

	@Override
	public boolean execute(BluetoothGatt bluetoothGatt) {
		if (bluetoothGatt == null || bluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized Thread " + Thread.currentThread().getName());
			return false;
		}
		BluetoothGattService s = bluetoothGatt.getService(service);
		if (s == null) {
			Log.w(TAG, "No service " + service.toString() + " found Thread " + Thread.currentThread().getName());
			return false;
		}

		BluetoothGattCharacteristic ch = s.getCharacteristic(characteristic);
		// Notification is turned on before the write so the reply can arrive as notifications;
		// retryCommand turns it off again.
		bluetoothGatt.setCharacteristicNotification(ch, true);
		ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		ch.setValue(command);
		Log.v(TAG, "Writing [" + DeviceUtils.printBytesinHexStr(command) + "], packet size=" + command.length + " Thread " + Thread.currentThread().getName());
		// The result only says whether the write was started; on false, executeSafe marks the
		// attempt failed and resets the command.
		return bluetoothGatt.writeCharacteristic(ch);
	}

	public byte[] getCommand() {
		return command;
	}

	@Override
	public byte[] getResponse() {
		// Returns a new array holding only the valid bytes, so later appends or a retry do not
		// change it.
		byte[] copy = new byte[responseLenght];
		for (int i = 0; i < responseLenght; i++)
			copy[i] = response[i];
		return copy;
	}

	public boolean isFrameCompleted() {
		// Fewer than 8 bytes can never be a whole frame.
		if (responseLenght < MIN_PACKET_NOTIFICATION_SIZE)
			return false;
		if (responseLenght < ACK_FIELD)
			return false;

		int currFrameSize = 0;
		// ACK and NACK replies carry no length byte and are 8 bytes long. Otherwise the expected
		// size is the length byte, plus one for the length byte itself, plus 8; for example, a
		// length of 3 gives 12.
		if ((response[ACK_FIELD] == ACK) || (response[ACK_FIELD] == NACK)) {
			currFrameSize = 0;
		} else {
			byte[] lenBytes = new byte[1];
			lenBytes[0] = response[ACK_FIELD];
			currFrameSize = (response[DATA_LENGTH_FIELD] & 0xFF) + 1;
		}

		Log.v(TAG, "currFrameSize " + currFrameSize);

		// currFrameSize contiene la lunghezza del frame a meno della lunghezza della parte standard del frame della smart card (8 byte).
		currFrameSize += MIN_PACKET_NOTIFICATION_SIZE;

		// se la lunghezza del frame calcolato e' maggiore della lunghezza massima della risposta allora vuol dire che ho sicuramente un errore.
		// mi regolo sulla lunhgezza piu' piccola di sicurezza (9 byte)
		if (currFrameSize > maxFrameSize) {
			Log.w(TAG, "Expected frame size is bigger than MAX FRAME SIZE Thread " + Thread.currentThread().getName());
			currFrameSize = MIN_PACKET_SIZE;
		}

		// se non ho ancora ricevuto tutto il pacchetto
		if (responseLenght < currFrameSize)
			return false;
		else {
			Log.v(TAG, "Received " + responseLenght + " bytes of " + currFrameSize + " Thread " + Thread.currentThread().getName());
			// Marks the command notified and terminated, but not successiful.
			setNotified();
			setExecuteComplete();
			return true;
		}
	}

	@Override
	public void retryCommand(BluetoothGatt bluetoothGatt) {
		Log.v(TAG, "Resetting command and clearing notifications Thread " + Thread.currentThread().getName());
		super.retryCommand(bluetoothGatt);
		responseLenght = 0;
		for (int i = 0; i < response.length; i++)
			response[i] = (byte) 0x00;
		setNotification(bluetoothGatt, false);
	}

	@Override
	public boolean validateResponse(BluetoothGatt bluetoothGatt) throws InvalidChecksumMessage, NACKException,
			InvalidMessageFormat {
		
		// se riceviamo un comando unhandled skippiamo
		if (response[2] == 0x77) {
			Log.w(TAG, "Skipping message " + DeviceUtils.printBytesinHexStr(response));
			// Returns false without resetting the command or the buffer.
			return false;
		}
		validateChecksum(bluetoothGatt, response, responseLenght);

		int frameFinalSize = 0;

		// se e' un ack
		if ((response[ACK_FIELD] == ACK) && (responseLenght != MIN_PACKET_SIZE - 1)) {
			retryCommand(bluetoothGatt);
			throw new InvalidMessageFormat("Invalid message length: was " + responseLenght + " instead of " + (MIN_PACKET_SIZE - 1) + " Thread "
					+ Thread.currentThread().getName());
		} else if ((response[ACK_FIELD] == ACK) && (responseLenght == MIN_PACKET_SIZE - 1)) {
			return true;
		}

		if (response[ACK_FIELD] == NACK) {
			retryCommand(bluetoothGatt);
			throw new NACKException(response[ACK_FIELD]);
		}

		// A data reply must echo the command byte that was sent at the same index; a mismatch is
		// reported as a NACK carrying the received byte.
		if (response[ACK_FIELD] != command[ACK_FIELD]) {
			retryCommand(bluetoothGatt);
			throw new NACKException(response[ACK_FIELD]);
		}

		if (response[ACK_FIELD] == command[ACK_FIELD]) {
			frameFinalSize = DeviceUtils.getIntValue(response[DATA_LENGTH_FIELD]);
			frameFinalSize++;   // calcoliamo per aggiunto il campo dati_lenght
			// The expected size is the length byte, plus 1, plus 8: for a length of 3 that is 12,
			// which matches the 9+n layout of createCommandFrame.
			frameFinalSize += MIN_PACKET_SIZE - 1;
		}

		if (frameFinalSize != responseLenght) {
			retryCommand(bluetoothGatt);
			throw new InvalidMessageFormat("Invalid message length: was " + responseLenght + " instead of " + frameFinalSize + " Thread "
					+ Thread.currentThread().getName());
		}

		// The final valid byte must be PACKET_END.
		if (response[responseLenght - 1] != PACKET_END) {
			retryCommand(bluetoothGatt);
			throw new InvalidMessageFormat("Invalid message termination Thread " + Thread.currentThread().getName());
		}

		return true;
	}
}
