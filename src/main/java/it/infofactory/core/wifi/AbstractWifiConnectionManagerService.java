/*
 * Android service that tracks devices heard over Wi-Fi, in a concurrent map keyed by address
 * string, and reports events as broadcast intents that all share one action and differ in the
 * "msg" extra. Incoming bytes go through didReceivedMessage, then validateMessage (length, start
 * and end bytes, checksum, device type), then updateModel. updateModel parses through the
 * subclass-set mMessageResponseFactory; when that factory is null, valid messages only refresh
 * timestamps. An unknown sender is stored hidden and given to mReadState, and it becomes visible
 * once mReadState reports it discovered. After startCheckDisconnectedDevices, a Handler-driven
 * loop drops devices that have gone silent.
 */
package it.infofactory.core.wifi;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import it.infofactory.core.ByteArrayUtils;
import it.infofactory.core.ByteUtils;
import it.infofactory.core.ICommand;
import it.infofactory.core.InvalidMessageException;
import it.infofactory.core.SendCommandException;
import it.infofactory.core.ble.DeviceInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractWifiConnectionManagerService extends Service {
	private static final String TAG = "AbstractWifiConnMngr";
	private final IBinder mBinder = new WifiConnectionManagerBinder();
	/**
	 * Holds hidden and visible devices alike; only getDiscoveredDevicesList filters out the hidden
	 * ones.
	 */
	private ConcurrentHashMap<String, DeviceInfo> mDiscoveredDevices = new ConcurrentHashMap<String, DeviceInfo>();
	/**
	 * Address of the chosen device; the disconnect check clears it when that device times out.
	 */
	private String selectedDevice = null;

	// messages
	public static final String WIFI_CONNECTION_MANAGER = "WifiConnectionManagerNotification";
	public static final String DEVICE_DISCOVERED = "deviceDiscovered";
	public static final String DEVICE_DISCONNECTED = "deviceDisconected";
	public static final String UPDATE_HISTORY = "updateHistory";
	public static final String UPDATE_MODEL = "updateModel";
	public static final String ACK = "ackMessage";
	public static final String NACK = "nackMessage";

	protected abstract DeviceInfo createDeviceInfo(String address, int port);

	protected abstract boolean isValidDeviceType(byte deviceType);

	public abstract byte getSelectedDeviceType();

	//
	// private
	//
	protected MessageResponseFactory mMessageResponseFactory;

	/**
	 * Optional; while null, devices first seen through incoming messages stay hidden because
	 * nothing ever reports them discovered.
	 */
	private IReadState mReadState = null;
	/**
	 * With the 30000 ms interval, a device last heard at t=0 passes the check at t=60 s (60000 is
	 * not > 60000) and is removed at t=90 s.
	 */
	private long mCheckDisconnectedDevicesTimeout = 60000; // timeout after last
															// msg to
															// disconnected
															// device
	private long mCheckDisconnectedDevicesInterval = 30000;
	/**
	 * Runs the check on the looper of the thread that built the service, so the loop shares that
	 * thread with the other callbacks.
	 */
	Handler mCheckDisconnectedDevicesHandler = new Handler();
	Runnable mCheckDisconnectedDevicesRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "Checking disconnected devices");
			long now = new Date().getTime();
			// The ConcurrentHashMap iterator tolerates the remove below during the loop.
			for (DeviceInfo di : mDiscoveredDevices.values()) {
				if ((now - di.getTimestamp().getTime()) > mCheckDisconnectedDevicesTimeout) {
					String deviceId = di.getAddress();
					mDiscoveredDevices.remove(deviceId);
					if (selectedDevice != null && selectedDevice.equalsIgnoreCase(deviceId)) {
						selectedDevice = null;
					}
					sendBroadCast(DEVICE_DISCONNECTED, deviceId);
					Log.i(TAG, "device " + deviceId + " no more available: DISCONNECTED");
				}
			}
			// Reposting itself keeps the check periodic until stopCheckDisconnectedDevices removes
			// it.
			mCheckDisconnectedDevicesHandler.postDelayed(mCheckDisconnectedDevicesRunnable, mCheckDisconnectedDevicesInterval);
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Service started");
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "Service stopped");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Binder giving access to the service instance
	 */
	public class WifiConnectionManagerBinder extends Binder {
		public AbstractWifiConnectionManagerService getService() {
			return AbstractWifiConnectionManagerService.this;
		}
	}

	/**
	 * Each call posts another copy of the runnable, so two calls run two loops;
	 * stopCheckDisconnectedDevices removes every pending copy.
	 */
	public void startCheckDisconnectedDevices() {
		mCheckDisconnectedDevicesHandler.postDelayed(mCheckDisconnectedDevicesRunnable, mCheckDisconnectedDevicesInterval);
	}

	public void stopCheckDisconnectedDevices() {
		mCheckDisconnectedDevicesHandler.removeCallbacks(mCheckDisconnectedDevicesRunnable);
	}

	/**
	 * The two size bytes are passed in reverse position order, matching WifiBaseCommand, which
	 * writes get2ByteValue's element 1 at POS_DATA_SIZE and element 0 after it.
	 */
	public static int getMessageDataLenght(byte[] message) {
		byte b1 = message[WifiProtocolConstants.POS_DATA_SIZE + 1];
		byte b2 = message[WifiProtocolConstants.POS_DATA_SIZE];
		return ByteUtils.getIntValue(b1, b2);
	}

	public void setReadState(IReadState pReadState) {
		this.mReadState = pReadState;
	}

	public void didReceivedMessage(String address, byte[] msg) {
		Log.d(TAG, "didReceivedMessage: for address " + address + " value " + msg);
		if (address.equalsIgnoreCase("0.0.0.0")) {
			Log.w(TAG, "Ignoring packets from 0.0.0.0 address");
			return;
		}
		try {
			// Validation runs first, so an invalid packet neither registers a device nor refreshes
			// a timestamp.
			validateMessage(msg);
			// unknown address: register it as a hidden device until it is
			// discovered
			DeviceInfo device = mDiscoveredDevices.get(address);
			if (device == null) {
				// The new entry uses the configured port, not the sender's, and is handed to the
				// read state with command id 0.
				device = createDeviceInfo(address, WifiConfiguration.getInstance().port);
				device.setHidden(true);
				mDiscoveredDevices.put(address, device);
				if (mReadState != null) {
					mReadState.addToDiscover(address, (byte) 0);
				}
			}
			// This timestamp is what the disconnect check compares against; it is set before
			// parsing, so a message that then fails parsing still keeps the device alive.
			device.setTimestamp(new Date());
			updateModel(address, msg, device);
		} catch (InvalidMessageException e) {
			Log.e(TAG, "Discarding invalid message " + e.getMessage(), e);
		}
	}

	/**
	 * @param pDestination
	 * @param pCommandId
	 * @param pError
	 *            - NACK Error Code
	 */
	public void forceNack(String pDestination, Integer pCommandId, Integer pError) {
		// Null arguments are left out; the error goes in as a string so it has the same extra type
		// as the NACK broadcast from updateModel.
		Intent intent = new Intent(WIFI_CONNECTION_MANAGER);
		intent.putExtra("msg", NACK);
		if (pDestination != null) {
			intent.putExtra("address", pDestination);
		}
		if (pError != null) {
			intent.putExtra("error", "" + pError);
		}
		if (pCommandId != null) {
			intent.putExtra("commandId", pCommandId);
		}
		sendBroadcast(intent);
	}

	protected void updateModel(String pAddress, byte[] msg, DeviceInfo device) throws InvalidMessageException {
		Log.d(TAG, "Updating internal model for address " + pAddress);
		if (mMessageResponseFactory != null) {
			// The factory picks a parser from the message bytes; parse then writes the decoded
			// values into the device.
			IResponse commandResponse = mMessageResponseFactory.getResponseParser(msg);
			commandResponse.parse(msg, device);
			Log.d(TAG, "Updated device " + device);
			// The flags are independent, so one message can trigger several broadcasts, always in
			// the order model, history, ack, nack.
			if (commandResponse.updateModel()) {
				sendBroadCast(UPDATE_MODEL, pAddress);
			}
			if (commandResponse.updateHistory()) {
				sendBroadCast(UPDATE_HISTORY, pAddress);
			}
			if (commandResponse.ack()) {
				sendBroadCast(ACK, pAddress, commandResponse.getCommandId());
			}
			if (commandResponse.nack() != null) {
				sendBroadCast(NACK, pAddress, commandResponse.nack());
			}
			// notify the read state for a hidden device and make it visible
			// once it is discovered
			if (device.isHidden() && mReadState != null) {
				// The read state receives the raw command byte from the frame, not the parser's
				// getCommandId.
				byte commandId = msg[WifiProtocolConstants.POS_COMMAND_ID];
				mReadState.notifyAck(pAddress, commandId);
				// Once discovered, the device leaves the read state and is unhidden, so this block
				// and the DEVICE_DISCOVERED broadcast run once per device.
				if (mReadState.isDiscovered(pAddress)) {
					mReadState.remove(pAddress);
					mDiscoveredDevices.get(pAddress).setHidden(false);
					sendBroadCast(DEVICE_DISCOVERED, pAddress);
				}
			}
		} else {
			Log.e(TAG, "Invalid NULL MessageResponseFactory!!!");
		}
	}

	protected void validateMessage(byte[] msg) throws InvalidMessageException {
		// The length check comes first so that the index reads below stay inside the array.
		validateMessageLenght(msg);
		// A frame must begin with byte 2 and end with byte 3; the checksum then covers the full
		// length.
		if (msg[0] != 2) {
			throw new InvalidMessageException("Invalid message start byte " + ByteUtils.hexToString(msg[0]));
		}
		if (msg[msg.length - 1] != 3) {
			throw new InvalidMessageException("Invalid message end byte " + ByteUtils.hexToString(msg[msg.length - 1]));
		}
		ByteArrayUtils.validateChecksumOrThrow(msg, msg.length);

		if (!isValidDeviceType(msg[WifiProtocolConstants.POS_DEVICE_TYPE])) {
			throw new InvalidMessageException("Invalid supported device: founded=[" + ByteUtils.hexToString(msg[WifiProtocolConstants.POS_DEVICE_TYPE]) + "]");
		}
	}

	/**
	 * Validate message lenght
	 * 
	 * @param msg
	 * @throws InvalidMessageException
	 */
	protected void validateMessageLenght(byte[] msg) throws InvalidMessageException {
		// Both minimum sizes are 11, so a frame with a payload whose data size is 4 must be
		// exactly 15 bytes, one without a payload exactly 11, and anything shorter is rejected.
		if (msg.length >= WifiProtocolConstants.MIN_SIZE_FOR_MSG_WITHOUT_PAYLOAD) {
			// ByteArrayUtils decides whether a payload is expected from the byte at the command id
			// position.
			if (ByteArrayUtils.responseWithPayload(msg, WifiProtocolConstants.POS_COMMAND_ID)) {
				int messageDataLenght = getMessageDataLenght(msg);
				if (msg.length != (WifiProtocolConstants.MIN_SIZE_FOR_MSG_WITH_PAYLOAD + messageDataLenght)) {
					throw new InvalidMessageException("Invalid message lenght: expected=[" + (WifiProtocolConstants.MIN_SIZE_FOR_MSG_WITH_PAYLOAD + messageDataLenght) + "] but founded=[" + msg.length + "]");
				}
			} else {
				if (msg.length != WifiProtocolConstants.MIN_SIZE_FOR_MSG_WITHOUT_PAYLOAD) {
					throw new InvalidMessageException("Invalid message lenght: expected=[" + WifiProtocolConstants.MIN_SIZE_FOR_MSG_WITHOUT_PAYLOAD + "] but founded=[" + msg.length + "]");
				}
			}
		} else {
			throw new InvalidMessageException("Invalid message lenght: expected>" + WifiProtocolConstants.MIN_SIZE_FOR_MSG_WITHOUT_PAYLOAD + " but founded=[" + msg.length + "]");
		}
	}

	// device list
	public Collection<DeviceInfo> getDiscoveredDevicesList() {
		// return only devices which are not hidden
		ArrayList<DeviceInfo> filteredValues = new ArrayList<DeviceInfo>();
		// Builds a new list, so later map changes do not show up in the returned collection.
		for (DeviceInfo deviceInfo : mDiscoveredDevices.values()) {
			if (!deviceInfo.isHidden()) {
				filteredValues.add(deviceInfo);
			}
		}
		return filteredValues;
	}

	public void resetDiscoveredDeviceList() {
		// Hidden entries go too, but selectedDevice and the read state are left alone, so
		// getSelectedDeviceInfo returns null until that address is seen again.
		mDiscoveredDevices.clear();
	}

	/**
	 * 
	 * @param pDeviceId
	 * @return device info for the given address
	 */
	public DeviceInfo getDeviceInfo(String pDeviceId) {
		return mDiscoveredDevices.get(pDeviceId);
	}

	/**
	 * address of the selected device
	 * 
	 * @return selectedDevice
	 */
	public String getSelectedDevice() {
		return selectedDevice;
	}

	/**
	 * address of the selected device
	 * 
	 * @param pDeviceId
	 */
	public void setSelectedDevice(String pDeviceId) {
		// Not checked against the map; an unknown address makes getSelectedDeviceInfo return null.
		selectedDevice = pDeviceId;
	}

	/**
	 * 
	 * @return selected device info
	 */
	public DeviceInfo getSelectedDeviceInfo() {
		// Needed because ConcurrentHashMap.get throws on a null key.
		if (selectedDevice == null) {
			return null;
		}
		return mDiscoveredDevices.get(selectedDevice);
	}

	//
	// Send commands with socket
	//
	/**
	 * Send a command asincronously
	 * 
	 * @param command
	 * @param address
	 * @param destPort
	 */

	public void send(final ICommand command, final String address, final int destPort) {
		// Each send gets its own thread, because Android forbids network I/O on the main thread;
		// failures are only logged, so the caller never learns the outcome.
		Runnable sendTask = new Runnable() {
			public void run() {
				try {
					sendCommand(command.getCommand(), address, destPort);
				} catch (SendCommandException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		};
		new Thread(sendTask).start();

	}

	protected void sendCommand(byte[] command, String ip, int port) throws SendCommandException {
		DatagramSocket client = null;
		try {
			// A fresh socket on an ephemeral local port is opened per command and always closed in
			// the finally block.
			client = new DatagramSocket();
			InetAddress IPAddress = null;
			IPAddress = InetAddress.getByName(ip);
			DatagramPacket sendPacket = new DatagramPacket(command, command.length, IPAddress, port);
			client.send(sendPacket);
			Log.d(TAG, ByteArrayUtils.printBytesinHexStr(command) + " wrote to " + ip);
		} catch (SocketException se) {
			throw new SendCommandException("Unable to open Socket - " + se.getMessage(), se);
		} catch (UnknownHostException uhe) {
			throw new SendCommandException("Unknow host " + ip + " - " + uhe.getMessage(), uhe);
		} catch (IOException ioe) {
			throw new SendCommandException("Unable to write command to " + ip + " - " + ioe.getMessage(), ioe);
		} finally {
			if (client != null) {
				client.close();
			}
		}
	}

	protected void sendBroadCast(String msg, String address) {
		Intent intent = new Intent(WIFI_CONNECTION_MANAGER);
		intent.putExtra("msg", msg);
		intent.putExtra("address", address);
		sendBroadcast(intent);
	}

	/**
	 * The byte command id from IResponse is widened with its sign, so 0xFF arrives as the int -1.
	 */
	protected void sendBroadCast(String msg, String address, int commandId) {
		Intent intent = new Intent(WIFI_CONNECTION_MANAGER);
		intent.putExtra("msg", msg);
		intent.putExtra("address", address);
		intent.putExtra("commandId", commandId);
		sendBroadcast(intent);
	}

	protected void sendBroadCast(String msg, String address, String error) {
		Intent intent = new Intent(WIFI_CONNECTION_MANAGER);
		intent.putExtra("msg", msg);
		intent.putExtra("address", address);
		intent.putExtra("error", error);
		sendBroadcast(intent);
	}

}
