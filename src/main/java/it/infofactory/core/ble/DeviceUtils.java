package it.infofactory.core.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.util.List;

/**
 * Static helpers for packing and unpacking BLE byte values and for logging devices, services and
 * characteristics.
 */
public class DeviceUtils {

	/**
	 * Copies bytes from startIndex up to the first zero byte or maxLength bytes, whichever comes
	 * first. The zero itself is never copied. For {0x41,0x42,0x00} with startIndex 0 and maxLength
	 * 8 the result is the 2 bytes {0x41,0x42}. ba must hold startIndex+maxLength bytes unless a
	 * zero comes earlier, otherwise the scan runs past its end.
	 */
	public static byte[] copyStrByteArray(byte[] ba, int startIndex, int maxLength) {
		int i = 0;
		while (i < maxLength && ba[startIndex + i] != 0)   // find first '0' starting from given index value
			i++;

		byte[] b_str = new byte[i]; 

		for (i = 0; i < b_str.length; i++) 
			b_str[i] = ba[startIndex+i];
		
		return b_str;
	}


	/** returns 2 bytes orred from the int passed (int is assumed to be 2 bytes) **/
	public static byte[] get2ByteValue(int singleIntValue) {
		// The high byte goes first and bits above 16 are dropped: 0x1234 gives {0x12,0x34}.
		byte[] value = {
			  	(byte) (( singleIntValue & 0xFFFF) >> 8 ),
			  	(byte) (( singleIntValue & 0xFF ))
			  	};
		return value;
	}

	/** returns 2 bytes orred from the int passed (int is assumed to be 2 bytes)
			least significant byte first **/
	public static byte[] get2ByteValueBigEndian(int singleIntValue) {
		// The low byte goes to index 0: 0x1234 gives {0x34,0x12}.
		byte[] value = new byte[2];
		value[1] = (byte) ((singleIntValue & 0xFFFF) >> 8);
		value[0] = (byte) (singleIntValue & 0xFF);
		return value;
	}

	/** returns 4 bytes orred from a long value (assuming it's 4 bytes) **/
	public static byte[] get4ByteValue(long singleLongValue) {
		// The high byte goes first: 0x12345678 gives {0x12,0x34,0x56,0x78}. Bits above 32 are
		// dropped.
		byte[] value = {
			  	(byte) (( singleLongValue & 0xFFFFFFFFL) >> 24 ),
			  	(byte) (( singleLongValue & 0xFFFFFFL) >> 16 ),
			  	(byte) (( singleLongValue & 0xFFFFL) >> 8 ),
			  	(byte) (( singleLongValue & 0xFFL))
			  	};
		return value;
	}

	/** returns a byte array with the byte value of the int passed as parameter **/
	public static byte[] getByteValue(int singleIntValue) {
		byte[] value = { (byte) (singleIntValue & 0xff) };
		return value;
	}

	/** returns the int value of the byte passed **/
	public static int getIntValue(byte byteValue) {
		// Masking reads the byte as unsigned, so (byte)0xFF gives 255 rather than -1.
		return byteValue & 0xff;
	}

	/** returns the int value of the bytes at startIndex and startIndex+1 **/
	public static int getIntValue(byte[] values, int startIndex) {
		// The first byte is the high one: {0x12,0x34} gives 0x1234 (4660).
		return (((values[startIndex]&0xff) << 8) + (values[startIndex+1]&0xff));
	}

	/** returns from 2 bytes in big-ending format (stored as 1 then 0 byte) **/
	public static int getIntValueBigEndian(byte[] values, int startIndex) {
		// The second byte is the high one: {0x34,0x12} gives 0x1234.
		return (((values[startIndex+1]&0xff) << 8) + (values[startIndex]&0xff));
	}

	/** Starts from an array of 3 bytes **/
	public static int getIntValueFrom3Byte(byte[] values, int startIndex) {
		// The result is 0 to 0xFFFFFF and never negative, since every byte is masked before
		// shifting.
		return (((values[startIndex]&0xff) << 16) + ((values[startIndex+1]&0xff) << 8) + (values[startIndex+2] & 0xff) );
	}

	/** Starts from an array of 3 bytes in big-ending format (stored as 2 then 1 then 0 byte) **/
	public static int getIntValueFrom3ByteBigEndian(byte[] values, int startIndex) {
		return (((values[startIndex+2]&0xff) << 16) + ((values[startIndex+1]&0xff) << 8) + (values[startIndex] & 0xff) );
	}

	/** returns the least significant byte of a short variable **/
	public static byte getLeastSignificantByte(short value) {
		return (byte) ((value & 0x00FF)     );
	}

	/** returns the long value of the four bytes starting at startIndex **/
	public static long getLongValue(byte[] values, int startIndex) {
		// Long masks keep the result unsigned: four 0xFF bytes give 4294967295, not -1.
		return (((values[startIndex]&0xffl) << 24) 
				+ ((values[startIndex+1]&0xffl) << 16) 
				+ ((values[startIndex+2]&0xffl) << 8)
				+(values[startIndex+3]&0xffl) );
	}

	/** returns the long value of four bytes in BigEndian format **/
	public static long getLongValueBigEndian(byte[] values, int startIndex) {
		return (((values[startIndex+3]&0xffl) << 24) 
				+ ((values[startIndex+2]&0xffl) << 16) 
				+ ((values[startIndex+1]&0xffl) << 8) 
				+   (values[startIndex+0]&0xffl) );
	}


	/** returns the most significant byte of a short variable **/
	public static byte getMostSignificantByte(short value) {
		return (byte) ((value & 0xFF00) >> 8);
	}

	/** returns the single byte value of the int passed **/
	public static byte getSingleByteValue(int singleIntValue) {
		return (byte) (( singleIntValue & 0xFF ));
	}
	

	/** generates a string with hex representation of the passed byte array
	 * @param byteArray
	 * @return the string
	 */
	public static String printBytesinHexStr(byte[] byteArray) {
		if (byteArray == null) return "NULL Value!";
		if (byteArray.length == 0) return "Empty value!";
		StringBuilder sb = new StringBuilder();
		for (byte b: byteArray) {
			// Each byte becomes two upper-case hex digits plus a space, so {0x0A,0xFF} gives "0A
			// FF " with a trailing space.
			sb.append(String.format("%02X ", b));
		}
		return sb.toString();
	}


	/** prints the passed characteristic to LogCat
	 * 
	 * @param TAG
	 * @param characteristic
	 */
	public static void printCharacteristic(String TAG, BluetoothGattCharacteristic characteristic) {
		Log.v(TAG, "--------------------");
		Log.v(TAG, "Characteristic UUID= " + characteristic.getUuid() + " PERMISSIONS=" + characteristic.getPermissions());
		Log.v(TAG, "Characteristic UUID= " + characteristic.getUuid() + " VALUE=" + printBytesinHexStr(characteristic.getValue()));
		Log.v(TAG, "--------------------");
	}

	/** prints device information as well as its Services and Characteristics
	 * 
	 * @param TAG to use for logging
	 * @param someBluetoothDevice to be printed
	 */
	public static void printDeviceInfo(String TAG, Context ctx, BluetoothDevice someBluetoothDevice) {

		Log.i(TAG, "FOUND device!");
		Log.i(TAG, "NAME: " + someBluetoothDevice.getName());
		Log.i(TAG, "TYPE: " + someBluetoothDevice.getType());
		Log.i(TAG, "UUIDS: " + someBluetoothDevice.getUuids());
		Log.i(TAG, "ADDRESS: " + someBluetoothDevice.getAddress());

		// The connection is made with autoConnect false. GattCallBack starts service discovery
		// once the link is up and prints the services once they are discovered.
		BluetoothGatt bluetoothGatt = someBluetoothDevice.connectGatt(ctx, false, new GattCallBack(ctx));

	}

	/** prints the list of bluetooth services passed as param to LogCat
	 * 
	 * @param TAG to use for logging
	 * @param services to be printed
	 */
	public static void printDeviceServices(String TAG, List<BluetoothGattService> services) {

		Log.v(TAG, " Found " + services.size() + " Services in device");
		for(BluetoothGattService service : services) {
			Log.v(TAG, "Service UUID= " + service.getUuid() +" TYPE=" +service.getType());
			Log.v(TAG, "Service.toString: " + service.toString());
			Log.v(TAG, "INCLUDED Services....");
			// Recurses into included services, so nested services are logged under their parent
			// before its characteristics.
			printDeviceServices(TAG, service.getIncludedServices());
			printServiceCharacteristics(TAG, service);
		}

	}

	/** prints the list of characteristics in the passed service to LogCat
	 * 
	 * @param TAG to use for logging
	 * @param service
	 */
	public static void printServiceCharacteristics(String TAG, BluetoothGattService service) {
		Log.v(TAG, " Found " + service.getCharacteristics().size() + " Characteristics in service");
		for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
			printCharacteristic(TAG, characteristic);
	}



}
