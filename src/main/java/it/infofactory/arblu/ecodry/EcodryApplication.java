/*
 * Application subclass built on BleApplication that keeps app-wide state for the activities. At
 * startup it turns on crash reporting, reads the last connected device address from private
 * preferences and loads that device's name through NameManager. It holds the current device info,
 * a map of discovered devices keyed by address, and GUI frame metrics. Call InitGUIFrame before
 * Scale or getMediumTextSize, because both multiply by m_fFrameS, which stays 0 until then. It
 * also offers bitmap scaling and connectivity helpers.
 */
package it.infofactory.arblu.ecodry;

import android.app.Activity;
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
import it.infofactory.core.ble.DeviceInfo;
import it.infofactory.core.ble.IBLENotificationReceiver;
import it.infofactory.core.ble.protocol.BaseCommand;
import it.infofactory.core.rxBLE.activities.BleApplication;

import java.util.HashMap;
import java.util.Map;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports go through ACRA in toast mode with the crash_toast_text resource; nothing is
 * reported until ACRA.init runs in onCreate.
 */
@ReportsCrashes(formKey = "", mode = ReportingInteractionMode.TOAST, resToastText = R.string.crash_toast_text, mailTo = "crashes@mail.example", forceCloseDialogAfterToast = false)
public class EcodryApplication extends BleApplication {

	private static final String TAG = "if." + EcodryApplication.class.getSimpleName();
	private static final boolean DEVELOPER_MODE = false;
	private static final boolean SET_DEBUG = true;
	public static final String VDS_PREFS = "VDS_PREFS";
	public static final String ADDRESS_PREFS = "ADDRESS_PREFS";
	public static final int INITIAL_CONNECTION_TIMEOUT = 15000;
	public static final int CONNECTION_RETRY_TIMEOUT = 30000;
	public static final int WATCHER_INITIAL_TIMEOUT = 5000; // Time to return a value for command
	public static final int WATCHER_TIMEOUT = 5000; // Time to return a value for command

	public static final boolean TEST_MODE = false;


	private EcodryDeviceInfo mEcodryDeviceinfo = null;
	/**
	 * Keyed by device address; addDiscoveredDevices keeps the first DeviceInfo seen for each
	 * address.
	 */
	private Map<String, DeviceInfo> mDiscoveredDevices = new HashMap<String, DeviceInfo>();
	private SharedPreferences sharedPref;
	/**
	 * Filled by InitGUIFrame from the activity's display; all stay 0 until it runs.
	 */
	public float m_fFrameS=0.0f;
	public int m_nFrameW=0, m_nFrameH=0, m_nTotalW=0, m_nTotalH=0,
			   m_nPaddingX=0, m_nPaddingY=0;

	// Set the dest of commands to the notification
	private IBLENotificationReceiver notificationReceiver;

	// Help to detect if a command was executed by the service
	private BaseCommand currCommand = null;


	@Override
	public void onCreate() {
		super.onCreate();
		super.onCreate();

		// The following line triggers the initialization of ACRA
		ACRA.init(this);

		Log.d(TAG, "onCreate");

		Log.d(TAG, "Starting onCreate");

		// Returns null on first run, since no address has been stored yet; that null goes to
		// NameManager together with the default name resource.
		String deviceAddress = getLastDeviceConnected();
		Log.i(TAG, "Last used deviceAddress [" + deviceAddress + "]");

		NameManager.loadName(this, deviceAddress, getString(R.string.default_device_name));
	}


	public void addDiscoveredDevices(DeviceInfo deviceInfo) {
		// A repeated address is ignored, so a later scan never replaces the stored entry.
		if (!mDiscoveredDevices.containsKey(deviceInfo.getAddress())) {
			mDiscoveredDevices.put(deviceInfo.getAddress(), deviceInfo);
		}
	}

	public String getLastDeviceConnected() {
		sharedPref = getApplicationContext().getSharedPreferences(VDS_PREFS, Context.MODE_PRIVATE);
		return sharedPref.getString(ADDRESS_PREFS, null);
	}

	public void setLastDeviceConnected(String deviceAddress) {
		sharedPref = getApplicationContext().getSharedPreferences(VDS_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(ADDRESS_PREFS, deviceAddress);
		// commit writes synchronously, so the address is stored before this method returns.
		editor.commit();
	}

	public boolean isRunningCommand() {
		return currCommand != null;
	}

	@Override
	public void onTerminate() {
		Log.d(TAG, "onTerminate");
		super.onTerminate();
	}

	private static void Debug(String tag, String str){
		Log.d(tag, str);
	}

	public int GetPercent(int p, int total) // get percent for total
	{
		// Multiplies first so integer division loses less: GetPercent(25, 640) = 16000/100 = 160,
		// while GetPercent(33, 10) = 330/100 = 3, truncated.
		return (total*p)/100;
	}

	public void InitGUIFrame(Activity activity) // init GUI Frame with DisplayMetrics
	{
		DisplayMetrics mymetrics=new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(mymetrics);
		// Layout is designed for a 640x960 reference frame.
		final float GUIW=640,GUIH=960;
		m_nTotalW=mymetrics.widthPixels; m_nTotalH=mymetrics.heightPixels;
		// Scale comes from width only: a 1080-pixel-wide screen gives 1080/640 = 1.6875, so the
		// frame height is 1620. Padding X is 0 because the frame width equals the total width.
		m_fFrameS=m_nTotalW/GUIW;
		m_nFrameW=m_nTotalW; m_nFrameH=(int)(m_fFrameS*GUIH); //Assume we don't need scale for height
		m_nPaddingY=0; m_nPaddingX=(m_nTotalW-m_nFrameW)/2;
		Debug(TAG, "InitGUIFrame: frame:"+m_nFrameW+"x"+m_nFrameH+" Scale:"+m_fFrameS);
	}

	public int Scale(int v) // scale by frame scale
	{
		float fx=v*m_fFrameS; int v2=(int)fx;
		// Rounds half up. With scale 1.5, Scale(3) gives 4.5, truncated to 4 and bumped to 5. With
		// scale 1.6875, Scale(16) gives exactly 27.
		if(fx-v2>=0.5) v2++;
		return v2;
	}

	public int getMediumTextSize() {
		return Scale(16);
	}

	public int Px2DIP(int v) // scale by density
	{
		final float scale = this.getResources().getDisplayMetrics().density;
		// Multiplies by screen density and truncates, so the value is treated as dp and returned
		// in pixels: density 2.0 and v=10 give 20.
		return (int)(v*scale);
	}

	public Bitmap getScaledBitmap(Context context, float sx, float sy, int resId) //get scaled bitmap
	{
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),resId);
		Matrix m = new Matrix();
		m.postScale(sx, sy);
		m.postRotate(0);
		// The filter flag set to true smooths pixels when the image is scaled up or down.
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
		// getActiveNetworkInfo returns null when no network is active, which counts as offline.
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
