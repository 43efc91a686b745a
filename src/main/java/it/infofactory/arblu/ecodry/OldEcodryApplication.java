/*
 * Application that owns the BLE link through a BleDeviceManager and receives its events itself. It
 * passes those events on to the activity and receiver pair last registered through
 * setCurrentActivity. onCreate reads the stored address and name, builds the manager, binds its
 * service and registers this object; onTerminate disconnects and unbinds. runCommand stores the
 * command as current, connects if needed and runs it on the UI thread. Later notifications are
 * handed to that command and then to the receiver. Most events that arrive while no activity is
 * set are dropped, but onCommandCompleted still clears the current command. GUI, preference and
 * connectivity helpers are also kept here.
 */
package it.infofactory.arblu.ecodry;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;

import it.arblu.ecodry.R;
import it.infofactory.arblu.ecodry.model.EcodryDeviceInfo;
import it.infofactory.arblu.ecodry.model.NameManager;
import it.infofactory.core.ble.BleDeviceManager;
import it.infofactory.core.ble.DeviceInfo;
import it.infofactory.core.ble.DeviceUtils;
import it.infofactory.core.ble.GattAttributes;
import it.infofactory.core.ble.IBLENotificationReceiver;
import it.infofactory.core.ble.protocol.BaseCommand;

import java.util.HashMap;
import java.util.Map;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports go through ACRA in toast mode with the crash_toast_text resource, enabled by
 * ACRA.init in onCreate.
 */
@ReportsCrashes(formKey = "", mode = ReportingInteractionMode.TOAST, resToastText = R.string.crash_toast_text, mailTo = "crashes@mail.example", forceCloseDialogAfterToast = false)
public class OldEcodryApplication extends Application implements IBLENotificationReceiver {

	private static final String TAG = "if." + OldEcodryApplication.class.getSimpleName();
	private static final boolean DEVELOPER_MODE = false;
	private static final boolean SET_DEBUG = true;
	public static final String VDS_PREFS = "VDS_PREFS";
	public static final String ADDRESS_PREFS = "ADDRESS_PREFS";
	public static final int INITIAL_CONNECTION_TIMEOUT = 15000;
	public static final int CONNECTION_RETRY_TIMEOUT = 30000;
	public static final int WATCHER_INITIAL_TIMEOUT = 5000; // Time to return a value for command
	public static final int WATCHER_TIMEOUT = 5000; // Time to return a value for command

	private EcodryDeviceInfo mEcodryDeviceinfo = null;
	/**
	 * Keyed by device address; the first DeviceInfo seen for an address is kept.
	 */
	private Map<String, DeviceInfo> mDiscoveredDevices = new HashMap<String, DeviceInfo>();
	private SharedPreferences sharedPref;
	/**
	 * Set by InitGUIFrame; Scale returns 0 for any input before it runs.
	 */
	public float m_fFrameS=0.0f;
	public int m_nFrameW=0, m_nFrameH=0, m_nTotalW=0, m_nTotalH=0,
			   m_nPaddingX=0, m_nPaddingY=0;

	// Set the dest of commands to the notification
	private IBLENotificationReceiver notificationReceiver;
	/**
	 * Created in onCreate; null before that.
	 */
	private BleDeviceManager mBleDeviceManager;

	// Help to detect if a command was executed by the service
	private BaseCommand currCommand = null;

	/**
	 * Set by setCurrentActivity; callbacks post their work to this activity's UI thread.
	 */
	private Activity mCurrentActivity = null;

	/*
	 * Got the notification from the service: let the running command handle the response,
	 * then forward it to the current receiver on the UI thread.
	 */
	@Override
	public void characteristicUpdated(final String characteristic, final byte[] arg) {
		// With no activity, the notification is lost entirely: it is not even handed to the
		// running command.
		if (mCurrentActivity == null) {
			return;
		}
		mCurrentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "received characteristicUpdated notification, redirecting to " + notificationReceiver);
				if (currCommand != null) {
					// The command turns the raw bytes into a status string. If it ends in "ERROR"
					// (any case), the receiver gets onCommandError; if it ends in "SUCCESSIFUL",
					// the result is only logged. Either way onCommandCompleted then follows with
					// the same string, which may be null. For example, "WRITE_ERROR" triggers both
					// calls in that order.
					String serviceNotification = currCommand.notifyResponse(arg);
					if (notificationReceiver != null && serviceNotification != null && serviceNotification.toUpperCase().endsWith("ERROR")) {
						Log.d(TAG, "Sending error notification for " + serviceNotification);
						notificationReceiver.onCommandError(serviceNotification);
					} else if (notificationReceiver != null && serviceNotification != null && serviceNotification.toUpperCase().endsWith("SUCCESSIFUL")) {
						Log.d(TAG, "Sending successiful notification for " + serviceNotification);
					}
					if (notificationReceiver != null) {
						notificationReceiver.onCommandCompleted(serviceNotification);
					}
				}
				// The raw notification reaches the receiver whether or not a command was running.
				if (notificationReceiver != null) {
					notificationReceiver.characteristicUpdated(characteristic, arg);;
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		super.onCreate();

		// The following line triggers the initialization of ACRA
		ACRA.init(this);
		Log.d(TAG, "onCreate");

		Log.d(TAG, "Starting onCreate");

		String deviceAddress = getLastDeviceConnected();
		Log.i(TAG, "Last used deviceAddress [" + deviceAddress + "]");

		String deviceName = NameManager.loadName(this, deviceAddress, getString(R.string.default_device_name));

		// The manager gets the stored address, which is null on first run, and the loaded name.
		// This object is registered both as receiver and as UI notification manager, so service
		// events reach the callbacks below.
		mBleDeviceManager = new BleDeviceManager(deviceAddress, deviceName);
		mBleDeviceManager.bindService(this);
		mBleDeviceManager.registerReceiver(this);
		mBleDeviceManager.setUiNotificationManager(this);
	}

	@Override
	public void connected(final String address) {
		if (mCurrentActivity == null) {
			return;
		}
		mCurrentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Notifications are enabled as soon as the link is up, before the receiver hears
				// of the connection.
				mBleDeviceManager.setCharacteristicNotification(true);
				if (notificationReceiver != null) {
					notificationReceiver.connected(address);
				}
			}
		});
	}


	public void runCommand(final Activity activity, final BaseCommand command) {
		Log.d(TAG, "runCommand: Executing command " + command.getClass().getName());
		// Set before posting, so isRunningCommand is true at once and any response that arrives is
		// routed to this command. It is cleared in onCommandCompleted.
		currCommand = command;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "running command " + command);
				// When disconnected, it requests a connection and enables notifications on the
				// command characteristic. The command then runs in the same UI-thread task,
				// without waiting for the connected callback.
				if (!mBleDeviceManager.isConnected()) {
					Log.d(TAG, "BLE not connected, creating new connection " + command);
					Log.d(TAG, "calling mBleDeviceManager.connect() in EcodryActivity.runCommand");
					mBleDeviceManager.connect();
					mBleDeviceManager.setCharacteristicNotification(GattAttributes.SIXTUS_SERVICE_UUID, GattAttributes.SIXTUS_COMMANDS_CHARACTERISTICS_UUID, true);
				}
				try {
					// Runs whatever currCommand holds when the task executes, which is a newer
					// command if runCommand was called again before the task ran. Exceptions are
					// logged and swallowed, and currCommand stays set.
					currCommand.run();
				} catch (Exception e) {
					Log.w(TAG, e.getMessage(), e);
				}
			}
		});
	}


	public void addDiscoveredDevices(DeviceInfo deviceInfo) {
		// A duplicate address is ignored, so the earlier entry survives.
		if (!mDiscoveredDevices.containsKey(deviceInfo.getAddress())) {
			mDiscoveredDevices.put(deviceInfo.getAddress(), deviceInfo);
		}
	}

	public String getLastDeviceConnected() {
		// Returns null when no address has been saved.
		sharedPref = getApplicationContext().getSharedPreferences(VDS_PREFS, Context.MODE_PRIVATE);
		return sharedPref.getString(ADDRESS_PREFS, null);
	}

	public void setLastDeviceConnected(String deviceAddress) {
		sharedPref = getApplicationContext().getSharedPreferences(VDS_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(ADDRESS_PREFS, deviceAddress);
		// commit writes synchronously, before this method returns.
		editor.commit();
	}

	/**
	 * The activity and receiver are replaced together; while the activity is null, connection,
	 * notification and error events are not delivered.
	 */
	public void setCurrentActivity(Activity currentActivity, IBLENotificationReceiver notificationReceiver) {
		this.mCurrentActivity = currentActivity;
		this.notificationReceiver = notificationReceiver;
	}

	public BleDeviceManager getBleDeviceManager() {
		return mBleDeviceManager;
	}

	public boolean isRunningCommand() {
		return currCommand != null;
	}

	@Override
	public void disconnected() {
		// Dropped when no activity is set, as notifications are.
		if (mCurrentActivity == null) {
			return;
		}
		mCurrentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (notificationReceiver != null) {
					notificationReceiver.disconnected();
				}
			}
		});
	}


	/**
	 * Manage the notification sent when the currently running command is finished remotely
	 * @param action the notification
	 */
	@Override
	public void onCommandCompleted(final String action) {
		// Delivered only while an activity is set to post on; the command is cleared either way.
		if (mCurrentActivity != null) mCurrentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (notificationReceiver != null) {
					notificationReceiver.onCommandCompleted(action);
				}
			}
		});
		// Cleared even when no activity is set, so isRunningCommand turns false either way.
		currCommand = null;
	}

	
	@Override
	public void onCommandError(final String action) {
		// Dropped when no activity is set, as notifications are.
		if (mCurrentActivity == null) {
			return;
		}
		mCurrentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Pending commands are dropped and the link closed before the receiver is told;
				// currCommand is left as it is.
				mBleDeviceManager.clearAllCommandsWaiting();
				mBleDeviceManager.disconnect();
				Log.e(TAG, "Unable to complete command " + action);
				if (notificationReceiver != null) {
					notificationReceiver.onCommandError(action);
				}
			}
		});
	}

	/**
	 * Manage an error response from the device: the waiting commands are dropped,
	 * the device is disconnected and the response is forwarded to the receiver.
	 * @param notification the error notification
	 */
	@Override
	public void onCommandError(final byte[] notification) {
		if (mCurrentActivity == null) {
			return;
		}
		mCurrentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mBleDeviceManager.clearAllCommandsWaiting();
				mBleDeviceManager.disconnect();
				Log.e(TAG, "Unable to complete command " + DeviceUtils.printBytesinHexStr(notification));
				if (notificationReceiver != null) {
					// The receiver first gets the raw bytes as a characteristic update with an
					// empty characteristic name, then the error callback.
					notificationReceiver.characteristicUpdated("", notification);
					notificationReceiver.onCommandError(notification);
				}
			}
		});
	}


	@Override
	public void onTerminate() {
		Log.d(TAG, "onTerminate");
		// Shutdown order: disconnect first, then unbind the service and unregister this object,
		// then the framework's own teardown.
		mBleDeviceManager.disconnect();
		mBleDeviceManager.unbindService(this);
		mBleDeviceManager.unregisterReceiver(this);
		super.onTerminate();
	}

	@Override
	public void finish() {
		// The finish request is forwarded only when a receiver is registered.
		if (notificationReceiver != null) {
			notificationReceiver.finish();
		}
	}

	private static void Debug(String tag, String str){
		Log.d(tag, str);
	}

	public int GetPercent(int p, int total) // get percent for total
	{
		// Integer math, multiplying first: GetPercent(50, 960) = 48000/100 = 480; GetPercent(33,
		// 10) truncates to 3.
		return (total*p)/100;
	}

	public void InitGUIFrame(Activity activity) // init GUI Frame with DisplayMetrics
	{
		DisplayMetrics mymetrics=new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(mymetrics);
		final float GUIW=640,GUIH=960;
		m_nTotalW=mymetrics.widthPixels; m_nTotalH=mymetrics.heightPixels;
		// Scale depends on width alone: 720 pixels wide gives 1.125, so the frame height is 1080
		// and the horizontal padding is 0.
		m_fFrameS=m_nTotalW/GUIW;
		m_nFrameW=m_nTotalW; m_nFrameH=(int)(m_fFrameS*GUIH); //Assume we don't need scale for height
		m_nPaddingY=0; m_nPaddingX=(m_nTotalW-m_nFrameW)/2;
		Debug(TAG, "InitGUIFrame: frame:"+m_nFrameW+"x"+m_nFrameH+" Scale:"+m_fFrameS);
	}

	public int Scale(int v) // scale by frame scale
	{
		float fx=v*m_fFrameS; int v2=(int)fx;
		// Rounds half up: with scale 1.125, Scale(16) = 18.0 gives 18, and Scale(4) = 4.5 gives 5.
		if(fx-v2>=0.5) v2++;
		return v2;
	}

	public int getMediumTextSize() {
		// The medium text size is 16 reference units scaled to this screen.
		return Scale(16);
	}

	public int Px2DIP(int v) // scale by density
	{
		final float scale = this.getResources().getDisplayMetrics().density;
		// Multiplies by density and truncates: density 1.5 and v=7 give 10.5, returned as 10.
		return (int)(v*scale);
	}

	public Bitmap getScaledBitmap(Context context, float sx, float sy, int resId) //get scaled bitmap
	{
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),resId);
		Matrix m = new Matrix();
		m.postScale(sx, sy);
		m.postRotate(0);
		Bitmap scaledBitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(), m, true);
		return scaledBitmap;
	}//end getScaledBitmap

	public Drawable getScaledDrawable(Context context, float sx, float sy, int resId) //get scaled drawable
	{
		Bitmap scaledBitmap = getScaledBitmap(context, sx, sy, resId);
		Drawable scaledDrawable = new BitmapDrawable(context.getResources(), scaledBitmap);
		return scaledDrawable;
	}//end getScaledDrawable

	//Network
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A null NetworkInfo means no active network and returns false.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
	}

	/**
	 * @return the current EcodryDevice associated to the application
	 */
	public EcodryDeviceInfo getEcodryDeviceinfo() {
		return mEcodryDeviceinfo;
	}

	public void setEcodryDeviceinfo(EcodryDeviceInfo ecodryDeviceinfo) {
		this.mEcodryDeviceinfo = ecodryDeviceinfo;
	}

	public Map<String, DeviceInfo> getDiscoveredDevices() {
		return mDiscoveredDevices;
	}

	public void setDiscoveredDevices(Map<String, DeviceInfo> discoveredDevices) {
		this.mDiscoveredDevices = discoveredDevices;
	}


}
