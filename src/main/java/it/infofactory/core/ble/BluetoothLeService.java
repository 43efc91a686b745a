/*
 * An Android bound service that owns one GATT connection and runs BLE operations one at a time
 * through a FIFO command queue. The public read, write, notification, connect, close and
 * disconnect methods post their Unsafe counterparts to the main looper; the Unsafe command methods
 * build an IBLECommand and enqueue it, and the command runs at once if the queue was empty. GATT
 * callbacks feed notification bytes into the head command, validate completed frames, broadcast
 * results as intents and advance the queue through executeNextCommand, while a 2000 ms timer
 * retries a head that waits too long. Connection state changes drive reconnects, including delayed
 * retries on status 133, and a text log of each response builds up in results.
 */
package it.infofactory.core.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import it.infofactory.core.ble.commands.DisableNotificationCommand;
import it.infofactory.core.ble.commands.EnableNotificationCommand;
import it.infofactory.core.ble.commands.IBLECommand;
import it.infofactory.core.ble.commands.ReadCharacteristicCommand;
import it.infofactory.core.ble.commands.WriteCharacteristicCommand;
import it.infofactory.core.ble.protocol.InvalidChecksumMessage;
import it.infofactory.core.ble.protocol.InvalidMessageFormat;
import it.infofactory.core.ble.protocol.NACKException;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Bound through LocalBinder, so callers in the same process get this instance and call its methods
 * directly.
 */
public class BluetoothLeService extends Service {
	/**
	 * Intent actions sent with sendBroadcast. ACTION_DATA_AVAILABLE carries EXTRA_DATA with the
	 * response bytes and EXTRA_UUID with the characteristic UUID string.
	 */
	public static final String ACTION_DATA_AVAILABLE = "it.sixtus.bluetooth.le.ACTION_DATA_AVAILABLE";
	public static final String ACTION_GATT_CONNECTED = "it.sixtus.bluetooth.le.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "it.sixtus.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "it.sixtus.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String EXTRA_DATA = "it.sixtus.bluetooth.le.EXTRA_DATA";
	public static final String EXTRA_UUID = "it.sixtus.bluetooth.le.EXTRA_UUID";
	private static final String TAG = "if.BluetoothLeService";
	/**
	 * Milliseconds that a command waiting for a notification may stay at the queue head. It is
	 * also the delay before mTimeoutManager checks that head.
	 */
	private static final long TIMEOUT = 2000;
	/**
	 * Broadcast when a command can no longer be retried. It carries the last response bytes, and
	 * EXTRA_UUID holds "RESPONSE".
	 */
	public static final String COMMAND_ERROR = "it.sixtus.bluetooth.le.ACTION_COMMAND_ERROR";
	public static final boolean VERBOSE_MODE = true;
	public static final String SET_COMMAND = "it.sixtus.bluetooth.le.commands.SET";
	public static final String PAUSE_COMMAND = "it.sixtus.bluetooth.le.commands.PAUSE";
	public static final String START_COMMAND = "it.sixtus.bluetooth.le.commands.START";
	public static final String STOP_COMMAND = "it.sixtus.bluetooth.le.commands.STOP";
	public static final String GET_STATUS_COMMAND = "it.sixtus.bluetooth.le.commands.GET_STATUS";
	public static final String READ_COMMAND = "it.sixtus.bluetooth.le.commands.READ";
	public static final String TIME_REMAINING_COMMAND = "it.sixtus.bluetooth.le.commands.TIME_REMAINING";

	// BLE TIMING
	public static final long RETRY_WAIT_TIME = 200; // ms

	// Connection states
	public static final int STATE_CONNECTED = 2;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_DISCONNECTED = 0;

	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Last address for which connectUnsafe created a new gatt. Reconnects use it, and it is the
	 * key for looking up the BLEDevice in BLEService.
	 */
	private String mBluetoothDeviceAddress;
	/**
	 * Null before the first connect and after close or disconnect. Commands are built with, and
	 * executed against, whatever value it holds at that moment.
	 */
	private BluetoothGatt mBluetoothGatt;
	private BluetoothManager mBluetoothManager;
	/**
	 * Set to CONNECTING in connectUnsafe and to CONNECTED by the callback. It drops to
	 * DISCONNECTED on a full disconnect, in disconnectUnsafe, and when a delayed 133 reconnect
	 * fires.
	 */
	private int mConnectionState = STATE_DISCONNECTED;
	/**
	 * Guards the command queue across the GATT callbacks, enqueueCommand, the timeout runnable and
	 * connectUnsafe.
	 */
	private final Object lock = new Object();
	private final Object lockReconnect = new Object();
	/**
	 * The head is the command in flight. It stays at the head until it is finished; then
	 * executeNextCommand removes it and starts the next one.
	 */
	private Queue<IBLECommand> commandQueue = new LinkedBlockingQueue<IBLECommand>();
	private int frameMaxLenght = 20;
	/**
	 * Counts reconnects made after a connected event with status 133. It is capped at 8 and reset
	 * to 0 by a connected event with any other status.
	 */
	private int maxReconnects = 0;
	/**
	 * Set true only by a connected event whose status is not 133, and cleared by disconnectUnsafe.
	 * While it is false, each connected event resets the BLEDevice.
	 */
	private boolean servicesFound = false;
	/**
	 * One line per response: its hex bytes, then OK, CRC ERR, NACK ERR, FORMAT ERR or TIMEOUT.
	 * clearResults empties it.
	 */
	private String results = "";

	private Handler mTimeoutHandler = new Handler();
	/**
	 * Only a head with a starting time other than -1, and past its deadline, is retried; otherwise
	 * the run only logs. Example: a head started at 10000 has its deadline at 12000, so a check at
	 * 12001 logs it as 1 ms over and calls onNotificationTimeout.
	 */
	private Runnable mTimeoutManager = new Runnable() {

		@Override
		public void run() {
			// Runs on the main looper, so it takes the lock the GATT callbacks hold while they
			// handle the same head command.
			synchronized (lock) {
				if (!commandQueue.isEmpty()) {
					long cmdTime = commandQueue.element().getStartingTime();
					if (cmdTime != -1) {
						if (System.currentTimeMillis() > (cmdTime + TIMEOUT)) {
							Log.w(TAG, "notification timeout " + cmdTime
									+ " is overtime " + (System.currentTimeMillis() - cmdTime - TIMEOUT) + " -> killing command");
							onNotificationTimeout();
						} else {
							Log.d(TAG, "Notification waiting");
						}
					}
				}
			}
		}
		
	};
	
	/**
	 * Runs 5000 ms after a disconnect with status 133. It marks the link disconnected and
	 * reconnects to the last address. onConnectionStateChange and disconnectUnsafe remove any
	 * pending run.
	 */
	private Handler mGattErro133Handler = new Handler();
	private Runnable mGattErro133Manager = new Runnable() {

		@Override
		public void run() {
			Log.d(TAG, "trying to reconnect");
			mConnectionState = STATE_DISCONNECTED;
			Log.d(TAG, "calling BluetoothLeService.connect() in mGattErro133Manager");
			connect(mBluetoothDeviceAddress);
		}
		
	};

	// Implements callback methods for GATT events that the app cares about. For
	// example,connection change and services discovered.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
			synchronized (lock) {
				Log.v(
						TAG,
						"Notification received for uuid "
								+ characteristic.getUuid() + " value: "
								+ DeviceUtils.printBytesinHexStr(characteristic
								.getValue()));
				addNotification(characteristic.getValue());
				
				// The peek check must come first: addNotification tolerates an empty queue, but
				// isFrameCompleted calls element(), which throws when the queue is empty.
				if (commandQueue.peek() == null || !isFrameCompleted()) {
					return;
				}
				results += DeviceUtils.printBytesinHexStr(commandQueue.element().getResponse());
				try {
					// Returns whether the response should be broadcast. It signals bad responses
					// through the three exceptions handled below.
					boolean shouldBroadcast = commandQueue.element().validateResponse(gatt);
					results += " OK\n";
					if (shouldBroadcast)
						broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic
								.getUuid().toString(), commandQueue.element()
								.getResponse());
					else
						Log.d(TAG, "Skipping message");
					// executeNextCommand removes this head only if it reports notified or its
					// starting time is not positive; otherwise the head stays in place.
					executeNextCommand();
				} catch (InvalidChecksumMessage e) {
					e.printStackTrace();
					results += " CRC ERR\n";
					retryCommand();
				} catch (NACKException e) {
					e.printStackTrace();
					results += " NACK ERR\n";
					retryCommand();
				} catch (InvalidMessageFormat e) {
					e.printStackTrace();
					results += " FORMAT ERR\n";
					retryCommand();
				}
			}
		}
	
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			synchronized (lock) {
				super.onCharacteristicWrite(gatt, characteristic, status);
				Log.d(TAG, "onCharacteristicWrite -> STATUS=" + status);
				Log.d(TAG, "Is characteristic null? " + (characteristic == null));
				Log.d(TAG, "Is BluetoothGatt null? " + (gatt == null));
				// A null value counts as a 0-byte write in the log.
				int wrote_size = characteristic.getValue() != null ? characteristic.getValue().length : 0;
				Log.d(TAG, "onCharacteristicWrite -> WROTE = " + DeviceUtils.printBytesinHexStr(characteristic.getValue()) + " packet size= " + wrote_size);
				Log.v(TAG, "onCharacteristicWrite -> executeNextCommand");
				executeNextCommand();
			}
		}
		
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			synchronized (lock) {
				// Cancelling first keeps at most one delayed 133 reconnect pending.
				mGattErro133Handler.removeCallbacks(mGattErro133Manager );
				Log.d(TAG, "onConnectionStateChange -> STATUS=" + status + " NEW STATE=" + newState + " gatt=" + gatt);
				String intentAction;
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					intentAction = ACTION_GATT_CONNECTED;
					mConnectionState = STATE_CONNECTED;
					broadcastUpdate(intentAction);
					Log.i(TAG, "Connected to GATT server. Services found? "+servicesFound);
					if (!servicesFound) {
						Log.w(TAG, "Services not founded: forcing reload");
						BLEService.getInstance().getDevice(mBluetoothDeviceAddress).resetDevice();
					}
					// 133 is the generic GATT error status
					if (status != 133) {
						// Discovery starts only when the BLEDevice has no cached services, so a
						// reconnect reuses the services already known.
						BLEDevice device = BLEService.getInstance().getDevice(mBluetoothDeviceAddress);
						if (device.getServices() == null || device.getServices().size() == 0) {
							Log.i(TAG, "Attempting to start service discovery:" + gatt.discoverServices());
						}
						servicesFound = true;
						maxReconnects = 0;
					} else if (maxReconnects < 8) {
						Log.i(TAG, "Attempting to reconnect. Attempt "+maxReconnects+"/8");
						if (!servicesFound) {
							servicesFound = false;
							BLEDevice device = BLEService.getInstance().getDevice(mBluetoothDeviceAddress);
							if (device.getServices() == null || device.getServices().size() == 0) {
								Log.i(TAG, "Attempting to start service discovery:" + gatt.discoverServices());
							}
						}
						maxReconnects++;
						Log.d(TAG, "calling BluetoothLeService.connect() in onConnectionStateChange on GATT 133 status");
						connect(mBluetoothDeviceAddress);
					}
					return;
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					intentAction = ACTION_GATT_DISCONNECTED;
					// Status 133 on disconnect changes no state and closes nothing; a reconnect is
					// scheduled after 5000 ms instead.
					if(status == 133) {
						Log.d(TAG, "requesting new delayed connection...");
						mGattErro133Handler.postDelayed(mGattErro133Manager , 5000);
						return;
					}
					
					// Full teardown: the callback's gatt and the stored gatt are both refreshed
					// and closed, and the field is cleared. The next connectUnsafe therefore
					// creates a new gatt instead of reusing this one.
					mConnectionState = STATE_DISCONNECTED;
					refreshDeviceCache(gatt);
					refreshDeviceCache(mBluetoothGatt);
					mBluetoothGatt.close();
					gatt.close();
					refreshDeviceCache(gatt);
					refreshDeviceCache(mBluetoothGatt);
					mBluetoothGatt = null;
					// The BLEDevice for this address is reset before listeners are told of the
					// disconnect.
					BLEService.getInstance().getDevice(mBluetoothDeviceAddress).resetDevice();
					Log.i(TAG, "Disconnected from GATT server.");
					broadcastUpdate(intentAction);
					return;
				}
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			synchronized (lock) {
				super.onDescriptorRead(gatt, descriptor, status);
				Log.i(
						TAG,
						"char UUID "
								+ descriptor.getCharacteristic().getUuid()
								+ " value "
								+ DeviceUtils.printBytesinHexStr(descriptor
								.getValue())
								+ " uuid "
								+ descriptor.getUuid());
				Log.v(TAG, "onDescriptorRead -> executeNextCommand");
				// As in onDescriptorWrite, marking the head notified lets executeNextCommand remove it.
				commandQueue.element().notificationReceived();
				// Cancels the timer that was started when the descriptor command was sent.
				stopNotificationTimeout();
				executeNextCommand();
			}
			
		}
		
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			synchronized (lock) {
				super.onDescriptorWrite(gatt, descriptor, status);
				Log.d(
						TAG,
						"onDescriptorWrite -> STATUS="
								+ status
								+ " char UUID "
								+ descriptor.getCharacteristic().getUuid()
								+ " value "
								+ DeviceUtils.printBytesinHexStr(descriptor
								.getValue())
								+ " uuid "
								+ descriptor.getUuid());
				// A descriptor write ends an enable or disable notification command. Marking it
				// notified and stopping the timer lets executeNextCommand drop it and start the
				// next command.
				commandQueue.element().notificationReceived();
				stopNotificationTimeout();
				executeNextCommand();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Runs outside the lock. A failed discovery is only logged; nothing here retries it.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}
	};

	private final IBinder mBinder = new LocalBinder();

	private void addNotification(byte[] data) {
		if (commandQueue.isEmpty()) {
			Log.w(TAG,"trying to add notification data "+DeviceUtils.printBytesinHexStr(data)+" but command queue is empty");
		} else {
			commandQueue.element().addNotification(data);
		}
	}
	
	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_DATA, characteristic.getValue());
		intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
		sendBroadcast(intent);
	}
	
	/**
	 * Used for both data and error broadcasts. The id is a characteristic UUID string, or
	 * "RESPONSE" for COMMAND_ERROR.
	 */
	private void broadcastUpdate(final String action, String id, final byte[] data) {
		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_DATA, data);
		intent.putExtra(EXTRA_UUID, id);
		sendBroadcast(intent);
	}

	private void enqueueCommand(IBLECommand command) {
		// Under the GATT callbacks' lock, so a callback cannot remove the head between the empty
		// check and the add.
		synchronized (lock) {
			// Only a command that finds the queue empty runs here; later commands wait until a
			// callback calls executeNextCommand. If it needs no notification, or executeSafe
			// reports failure, executeNextCommand immediately decides whether it can be removed.
			boolean shouldRun = commandQueue.isEmpty();
			commandQueue.add(command);
			if (shouldRun) {
				Log.v(TAG, "enqueueCommand -> Empty queue command -> executing asap");
				boolean res = command.executeSafe(mBluetoothGatt);
				Log.v(TAG, "command success? " + res);
				if (command.hasToWaitForNotification() && res) {
					startNotificationTimeout();
				} else {
					executeNextCommand();
				}
			}
			Log.v(TAG, "enqueueCommand(post) -> Queue lenght: " + commandQueue.size());
		}
	}

	private void executeNextCommand() {
		// Removes the finished head and starts the next command. The recursion walks through a run
		// of commands that need no notification, removing each in turn, until one has to wait or
		// the queue is empty.
		if (commandQueue.isEmpty()) {
			Log.v(TAG, "executeNextCommand -> No other commands to execute");
			return;
		}
		Log.v(TAG, "executeNextCommand -> Is command notified? " + commandQueue.element().isNotified());
		// A head that is not notified but has a positive starting time is still waiting for its
		// response, so it is kept. A head that is notified, or has a time of 0 or less, is
		// dropped.
		if (!commandQueue.element().isNotified() && commandQueue.element().getStartingTime() > 0) {
			Log.v(TAG, "Response not complete: do not remove command from queue");
			return;
		}

		commandQueue.remove();
		if (!commandQueue.isEmpty()) {
			IBLECommand nextCmd = commandQueue.element();
			// Only a link that is not up is reconnected. connect only posts to the main looper, so
			// the connection attempt runs after executeSafe below, not before it.
			if (mConnectionState != STATE_CONNECTED) {
				Log.d(TAG, "calling BluetoothLeService.connect() in BluetoothLeService.executeNextCommand()");
				connect(mBluetoothDeviceAddress);
			}
			nextCmd.executeSafe(mBluetoothGatt);
			if(!nextCmd.hasToWaitForNotification()) {
				executeNextCommand();
			} else {
				startNotificationTimeout();
			}
		}
		Log.v(TAG, "executeNextCommand(post) -> Queue lenght: " + commandQueue.size());
	}

	private boolean isFrameCompleted() {
		// The timer stops as soon as the frame is whole, before validation. A retry then restarts
		// the timer if the command waits for a notification.
		boolean frameCompleted = commandQueue.element().isFrameCompleted();
		if(frameCompleted) {
			stopNotificationTimeout();
		}
		return frameCompleted;
	}
	
	/**
	 * Calls BluetoothGatt's non-public refresh method through reflection. Any failure, including a
	 * null gatt, is logged and gives false.
	 */
	private boolean refreshDeviceCache(BluetoothGatt gatt){
	    try {
	        Method refreshMethod = gatt.getClass().getMethod("refresh");
	        if (refreshMethod != null) {
	            return ((Boolean) refreshMethod.invoke(gatt))
	                    .booleanValue();
	        }
	    }
	    catch (Exception e) {
	        Log.e(TAG,
	                "An exception occured while refreshing device");
	    }
	    return false;
	}
	
	/**
	 * Sleeps, then executes the head again if canRetryCommand allows it. Otherwise it broadcasts
	 * COMMAND_ERROR with the last response, removes the head and calls executeNextCommand.
	 */
	private void retryCommand() {
		Log.v(TAG, "Waiting " + RETRY_WAIT_TIME + " ms command execution");
		try {
			Thread.sleep(RETRY_WAIT_TIME);
		} catch (InterruptedException e) {

		}
		Log.v(TAG, "Retrying command execution");
		if (commandQueue == null) {
			return;
		}
		IBLECommand cmdToRetry = commandQueue.element();
		if (cmdToRetry == null) {
			Log.w(TAG, "The command to retry has been removed from queue");
			return;
		}
		if (!cmdToRetry.canRetryCommand()) {
			broadcastUpdate(COMMAND_ERROR, "RESPONSE", commandQueue.element().getResponse());
			Log.w(TAG, "Failed to retry the command: removing from queue");
			commandQueue.remove();
			executeNextCommand();
			return;
		}
		cmdToRetry.executeSafe(mBluetoothGatt);
		Log.v(TAG, "Command execution retryed");
		if(!cmdToRetry.hasToWaitForNotification()) {
			executeNextCommand();
		} else {
			startNotificationTimeout();
		}
	}
	
	/**
	 * Each call posts another check. stopNotificationTimeout removes every pending post of
	 * mTimeoutManager.
	 */
	private void startNotificationTimeout() {
		Log.d(TAG, "Notification Timeout started");
		mTimeoutHandler.postDelayed(mTimeoutManager , TIMEOUT);
	}
	
	private void stopNotificationTimeout() {
		Log.d(TAG, "Notification Timeout revoked");
		mTimeoutHandler.removeCallbacks(mTimeoutManager );
	}
	
	/**
	 * Drops every queued command, including the one in flight. A pending timeout still fires, but
	 * finds the queue empty and returns.
	 */
	public void clearAllCommandsWainting() {
		commandQueue.clear();
	}
	
	public void clearResults(){
		results = "";
	}
	
	public synchronized void close() {
		// The methods without the Unsafe suffix post their Unsafe counterpart to the main looper
		// and return at once. The work therefore runs later, in posting order, on the main thread.
		new Handler(this.getMainLooper()).post(new Runnable(){

			@Override
			public void run() {
				BluetoothLeService.this.closeUnsafe();
			}
			
		});
	}
	
	/**
	 * Closes without disconnecting and leaves mConnectionState unchanged. Commands created
	 * afterwards get a null gatt until the next connect.
	 */
	public synchronized void closeUnsafe() {
		Log.d(TAG, "trying to CLOSE GATT... (before lock)");
		if (mBluetoothGatt == null) {
			Log.d(TAG, "mBluetoothGatt NULL on close");
			Log.d(TAG, "CLOSE GATT interrupted... (going out of lock)");
			return;
		}
		mBluetoothGatt.close();
		mBluetoothGatt = null;
		Log.d(TAG, "CLOSE GATT terminated... (after lock)");
	}

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 *
	 * @param address
	 *            The device address of the destination device.
	 */
	public void connect(final String address) {
		// Because the work is posted, callers never see connectUnsafe's boolean result.
		new Handler(this.getMainLooper()).post(new Runnable(){

			@Override
			public void run() {
				BluetoothLeService.this.connectUnsafe(address);
			}
			
		});
	}
	/**
	 * Returning true means a connection attempt was started, not that the link is up;
	 * STATE_CONNECTED arrives later through onConnectionStateChange.
	 */
	public boolean connectUnsafe(final String address) {
		Log.d(TAG, "trying to connect... (before lock)");
		synchronized (lock) {
			// Retries getting the adapter when initialize obtained a manager but no adapter.
			if (mBluetoothManager != null && mBluetoothAdapter == null) {
				mBluetoothAdapter = mBluetoothManager.getAdapter();
			}
			if (mBluetoothAdapter == null || address == null) {
				Log.w(TAG,
						"BluetoothAdapter not initialized or unspecified address in connect.");
				Log.d(TAG, "mBluetoothAdapter is " + mBluetoothAdapter + " and mBluetoothManager is " + mBluetoothManager);
				Log.d(TAG, "connect interrupted null adapter or address... (going out of lock)");
				return false;
			}
			// Previously connected device. Try to reconnect.
			if (mBluetoothDeviceAddress != null
					&& address.equals(mBluetoothDeviceAddress)
					&& mBluetoothGatt != null) {
				Log.d(TAG,
						"Trying to use an existing mBluetoothGatt for connection.");
				if (mBluetoothGatt.connect()) {
					mConnectionState = STATE_CONNECTING;
					Log.d(TAG, "connecting to device... (going out of lock)");
					return true;
				} else {
					Log.d(TAG, "connect interrupted... (going out of lock)");
					return false;
				}
			}
			final BluetoothDevice device = mBluetoothAdapter
					.getRemoteDevice(address);
			if (device == null) {
				Log.w(TAG, "Device not found.  Unable to connect.");
				Log.d(TAG, "connect interrupted: device not found... (going out of lock)");
				return false;
			}
			// We want to directly connect to the device, so we are setting the
			// autoConnect
			// parameter to false.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
			} else {
				mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
			}
			Log.d(TAG,
					"Trying to create a new connection. mBluetoothGatt is "
							+ mBluetoothGatt);
			// The address is recorded only when a new gatt is created.
			mBluetoothDeviceAddress = address;
			mConnectionState = STATE_CONNECTING;
		}
		Log.d(TAG, "connect finished... (after lock)");
		return true;
	}

	public synchronized void disconnect() {
		new Handler(this.getMainLooper()).post(new Runnable(){

			@Override
			public void run() {
				BluetoothLeService.this.disconnectUnsafe();
			}
			
		});
	}
	/**
	 * Clearing servicesFound makes the next connection reset the device. The closed gatt gets no
	 * more callbacks, so it is dropped here and the state set to disconnected; the next connect
	 * opens a new gatt.
	 */
	public synchronized void disconnectUnsafe() {
		Log.d(TAG, "trying to disconnect... (before lock)");
		mGattErro133Handler.removeCallbacks(mGattErro133Manager );
		servicesFound = false;
		
		// servicesFound is cleared and the 133 retry cancelled even when there is nothing to
		// close.
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized on disconnect");
			Log.d(TAG, "mBluetoothAdapter is " + mBluetoothAdapter + " and mBluetoothGatt is " + mBluetoothGatt);
			Log.d(TAG, "disconnect interrupted... (going out of lock)");
			return;
		}
		// Each step has its own try, so a failed disconnect still lets close run and the field be
		// cleared.
		try { 
			mBluetoothGatt.disconnect();
		} catch(Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		try { 
			mBluetoothGatt.close();
		} catch(Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		mBluetoothGatt = null;
		mConnectionState = STATE_DISCONNECTED;
		Log.i(TAG, "Disconnected");
		Log.d(TAG, "disconnect finished... (after lock)");
	}

	public BluetoothAdapter getAdapter() {
		return mBluetoothAdapter;
	}
	
	public long getCommandTime() {
		// Returns -1 for an empty queue, otherwise the head's starting time.
		if (commandQueue.isEmpty()) {
			return -1;
		}
		return commandQueue.element().getStartingTime();
	}

	public BluetoothGatt getGatt() {
		return mBluetoothGatt;
	}
	
	public String getResults() {
		return results;
	}

	/**
	 * Retrieves a list of supported GATT services on the connected device. This
	 * should be invoked only after {@code BluetoothGatt#discoverServices()}
	 * completes successfully.
	 *
	 * @return A {@code List} of supported services.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		// Null before the first connect and after close or disconnect.
		if (mBluetoothGatt == null) {
			return null;
		}

		return mBluetoothGatt.getServices();
	}

	/**
	 * Until this succeeds, connectUnsafe returns false unless it can get the adapter itself.
	 */
	public boolean initialize() {
		// Get a reference to BluetoothAdapter through BluetoothManager.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		} 
		if (mBluetoothManager == null) {
			Log.e(TAG, "Unable to initialize BluetoothManager.");
			return false;
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}

	public boolean isConnected() {
		Log.d(TAG, "mConnectionState = " + mConnectionState);
		return mConnectionState == STATE_CONNECTED;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		// Both calls are posted. disconnectUnsafe runs first and clears the gatt, so closeUnsafe
		// then finds it null and returns.
		disconnect();
		close();
		super.onDestroy();
	}
	/**
	 * Reached with the lock held, from mTimeoutManager. It records TIMEOUT in results and calls
	 * the head's retryCommand hook through element and again through cmd, ignoring any exception.
	 * It then runs the service's retryCommand, which re-executes the head or drops it.
	 */
	public void onNotificationTimeout() {
		if (commandQueue.isEmpty()) {
			return;
		}
		try {
			Log.w(TAG, "Command reached the timeout: incomplete notification!");
			results += DeviceUtils.printBytesinHexStr(commandQueue.element().getResponse()) + " TIMEOUT\n";
			commandQueue.element().retryCommand(mBluetoothGatt);
			IBLECommand cmd = commandQueue.element();
			if (cmd != null) {
				cmd.retryCommand(mBluetoothGatt);
			}
		} catch(Exception e) {
			
		}
		retryCommand();
	}
	

	@Override
	public boolean onUnbind(Intent intent) {
		// After using a given device, you should make sure that
		// BluetoothGatt.close()
		// is called such that resources are cleaned up properly. Here
		// close() is invoked when the UI is disconnected from the Service.
		disconnect();
		close();
		return super.onUnbind(intent);
	}
	
	public class LocalBinder extends Binder {
		/**
		 * Package-private, so only classes in this package can obtain the service instance from
		 * the binder.
		 */
		BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	public void readCharacteristic(final UUID service, final UUID characteristic, final IBLENotificationReceiver notificationReceiver) {
		new Handler(this.getMainLooper()).post(new Runnable(){

			@Override
			public void run() {
				BluetoothLeService.this.readCharacteristicUnsafe(service, characteristic, notificationReceiver);
			}
			
		});
	}

	public void readCharacteristicUnsafe(UUID service, UUID characteristic, IBLENotificationReceiver notificationReceiver) {
		// The command captures the gatt field as it is when the posted work runs, not when
		// readCharacteristic was called.
		ReadCharacteristicCommand cmd = new ReadCharacteristicCommand(service,
				characteristic, mBluetoothGatt, frameMaxLenght, notificationReceiver);
		enqueueCommand(cmd);
	}
	
	public void restartCommands() {
		// Runs outside the lock. A head that is not in flight is dropped and the next command is
		// started.
		executeNextCommand();
	}

	public void setCharacteristicNotification(final UUID service, final UUID characteristic, final boolean enabled, final IBLENotificationReceiver notificationReceiver) {
		new Handler(this.getMainLooper()).post(new Runnable(){

			@Override
			public void run() {
				BluetoothLeService.this.setCharacteristicNotificationUnsafe(service, characteristic, enabled, notificationReceiver);
			}
			
		});
	}
	public void setCharacteristicNotificationUnsafe(UUID service, UUID characteristic, boolean enabled, IBLENotificationReceiver notificationReceiver) {
		// enabled chooses between the Enable and Disable notification commands; both are queued
		// the same way.
		IBLECommand command = enabled ? new EnableNotificationCommand( service, characteristic, mBluetoothGatt, frameMaxLenght, notificationReceiver) 
				: new DisableNotificationCommand(service, characteristic, mBluetoothGatt, frameMaxLenght, notificationReceiver);
		enqueueCommand(command);
	}

	public boolean writeCharacteristic(final UUID service, final UUID characteristic, final byte[] dataToWrite, final IBLENotificationReceiver notificationReceiver) {
		new Handler(this.getMainLooper()).post(new Runnable(){

			@Override
			public void run() {
				BluetoothLeService.this.writeCharacteristicUnsafe(service, characteristic, dataToWrite, notificationReceiver);
			}
			
		});
		// Always true, because the write has only been posted.
		return true;
	}
	public boolean writeCharacteristicUnsafe(UUID service, UUID characteristic, byte[] dataToWrite, IBLENotificationReceiver notificationReceiver) {
		// connect only posts its work, so the command below is built and enqueued with the gatt
		// field as it is now, which is null in this case.
		if (mBluetoothGatt == null) {
			// Force reconnect if we're disconnected
			Log.d(TAG, "calling BluetoothLeService.connect() in BluetoothLeService.writeCharacteristic()");
			connect(mBluetoothDeviceAddress);
		}
		WriteCharacteristicCommand cmd = new WriteCharacteristicCommand(service, characteristic, dataToWrite, mBluetoothGatt, frameMaxLenght, notificationReceiver);
		enqueueCommand(cmd);
		// Always true; enqueueCommand reports no outcome.
		return true;
	}

}
