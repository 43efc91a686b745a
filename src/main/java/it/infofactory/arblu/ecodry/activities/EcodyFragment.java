/*
 * Base class for the app's screens, each shown by MainActivity. It keeps a link to a previous
 * screen for back navigation, a 30-second connection timeout, and default handlers for the
 * connection and command events that MainActivity forwards to its current fragment.
 * startConnectionTimeout arms the timeout. Each connection and command callback here cancels it,
 * and so does MainActivity.gotoFragment when leaving the screen. Subclasses supply
 * getFragmentName, which serves as the fragment tag and as the key for the device-list check in
 * didDisconnected.
 */
package it.infofactory.arblu.ecodry.activities;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.polidea.rxandroidble.RxBleDevice;

import it.arblu.ecodry.R;
import it.infofactory.arblu.ecodry.EcodryApplication;
import it.infofactory.arblu.ecodry.activities.fragments.deviceList.DeviceListFragment;
import it.infofactory.arblu.ecodry.rxBLE.LoadMachineCommand;
import it.infofactory.arblu.ecodry.rxBLE.StartCommand;
import it.infofactory.core.ble.BleDeviceManager;

public abstract class EcodyFragment extends Fragment {
    private static final String TAG = "if.EcodyFragment";
    /**
     * Milliseconds passed to postDelayed, so the timeout fires after 30 seconds.
     */
    private static final int CONNECTION_TIMEOUT = 30000;
    /**
     * Set only through setBackFragment, which gotoFragment calls when keepBackReference is true;
     * while null, onBackPressed does nothing.
     */
    private EcodyFragment mBackFragment = null;

    /**
     * new Handler() binds to the Looper of the thread that constructs the fragment, so the timeout
     * runnable runs on that thread.
     */
    private Handler mConnectionTimeoutHandler = new Handler();
    /**
     * Runs only if no revoke happened within CONNECTION_TIMEOUT: it drops the link, hides the
     * activity indicator and shows a connection error dialog.
     */
    private Runnable mConnectionTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG, "Connection timeout EVENT");
            getMainActivity().disconnect();
            getMainActivity().showActivity(false);
            getMainActivity().showDialog(getString(R.string.default_error), getString(R.string.connection_error));
        }
    };

    @Deprecated
    public BleDeviceManager getBleDeviceManager(){return null;}

    protected boolean canGoBack(){
        return mBackFragment !=null;
    }
    /**
     * MainActivity.onBackPressed delegates here without calling super, so a screen with no back
     * fragment ignores the back key entirely.
     */
    public void onBackPressed(){
        if(mBackFragment != null) {
            MainActivity mainActivity = getMainActivity();
            if(mainActivity!=null){
                mainActivity.gotoFragment(mBackFragment,false);
            }
        }
    }

    protected String getDeviceAddress(){
        RxBleDevice ecoDryDevice = getMainActivity().getDevice();
        return ecoDryDevice!=null?ecoDryDevice.getMacAddress():null;
    }

    /**
     * Revoking first keeps at most one pending timeout; a second call restarts the full 30 s
     * countdown instead of adding another.
     */
    public void startConnectionTimeout(){
        revokeConnectionTimeout();
        Log.d(TAG, "Starting connection timeout");
        mConnectionTimeoutHandler.postDelayed(mConnectionTimeoutRunnable,CONNECTION_TIMEOUT);
    }
    public void revokeConnectionTimeout(){
        Log.d(TAG,"Revoking connection timeout");
        mConnectionTimeoutHandler.removeCallbacks(mConnectionTimeoutRunnable);
    }

    /**
     * MainActivity.didConnected stores the device info in the application before calling this, so
     * LoadMachineCommand gets the newly connected device; runCommand with true shows the indicator
     * and pauses state polling.
     */
    public void didConnected(String address){
        Log.d(TAG, "default didConnected device with address ["+address+"], revoking connection timeout");
        revokeConnectionTimeout();
        getMainActivity().runCommand(new LoadMachineCommand(getEcodryApplication().getEcodryDeviceinfo()),true);
    }
    /**
     * Pauses polling and hides the indicator, then returns to the device list unless the current
     * screen's name already matches DeviceListFragment's class name (case-insensitive).
     */
    public void didDisconnected(String address){
        Log.d(TAG, "default didDisconnected device with address ["+address+"]");
        revokeConnectionTimeout();
        MainActivity mainActivity = getMainActivity();
        if(mainActivity!=null){
            mainActivity.stopUpdate();
            getMainActivity().showActivity(false);
            if(!DeviceListFragment.class.getName().equalsIgnoreCase(getMainActivity().getCurrentFragment().getFragmentName()) ) {
                getMainActivity().gotoFragment(new DeviceListFragment(), false);
            }
        }
    }


    /**
     * The action is only logged; every completed command just hides the indicator. MainActivity
     * passes 0 as commandID.
     */
    public void onCommandCompleted(String address, String action, Integer commandID){
        Log.d(TAG, "default onCommandCompleted in device with address ["+address+"], action [" + action + "]");
        revokeConnectionTimeout();
        MainActivity mainActivity = getMainActivity();
        if(mainActivity != null) {
            mainActivity.showActivity(false);
        }
    }
    /**
     * The nullable details are only logged. Then, if the action equals StartCommand.FAILED
     * ignoring case, the link is dropped and polling stops. Any other failed action restarts the
     * polling that runCommand had paused. The error dialog shows the action name after the generic
     * message.
     */
    public void onCommandError(String address, String action, Integer  errorCode, String errorMessage,Integer commandID){
        revokeConnectionTimeout();
        Log.d(TAG, "default onCommandError in device with address ["+address+"]");
        if(errorCode != null){
            Log.w(TAG, "errorCode ["+errorCode+"]");
        }
        if(action != null){
            Log.w(TAG, "action ["+action+"]");
        }
        if(errorMessage!= null){
            Log.w(TAG, "error message ["+errorMessage+"]");
        }
        if(commandID != null){
            Log.w(TAG,"commandId ["+commandID+"]");
        }
        MainActivity mainActivity = getMainActivity();
        if(mainActivity != null) {
            if (StartCommand.FAILED.equalsIgnoreCase(action)) {
                mainActivity.disconnect();
                Log.w(TAG, "STOPPING update thread");
                mainActivity.stopUpdate();
            } else {
                mainActivity.startUpdate();
            }
            mainActivity.showActivity(false);
            mainActivity.showDialog(getString(R.string.default_error), getString(R.string.command_error) + " " + action);
        }
    }

    protected void openDrawer(){
        getMainActivity().openDrawer();
    }
    public void setBackFragment(EcodyFragment backFragment){this.mBackFragment = backFragment;}
    protected EcodyFragment getBackFragment(){return mBackFragment;}
    protected String getSelectedEcoDryName() {return null;}
    /**
     * The cast assumes the host is MainActivity; getActivity() gives null while detached, which
     * some callers here check for.
     */
    protected MainActivity getMainActivity(){ return (MainActivity) getActivity();}
    /**
     * Returns null while the fragment is detached from its activity.
     */
    protected EcodryApplication getEcodryApplication(){
        return getMainActivity()!=null?getMainActivity().getEcodryApplication():null;
    }
    /**
     * Used as the fragment transaction tag in MainActivity.gotoFragment and compared in
     * didDisconnected.
     */
    public abstract String getFragmentName();
}
