/*
 * Single activity that hosts the EcodyFragment screens in R.id.main_fragment, with a right-side
 * drawer menu, a loading indicator and one tracked dialog; the BLE connection manager is
 * registered in onCreate. Startup shows the splash screen, asks for location permission on API 23+
 * and for Bluetooth to be enabled, then a 2 s timer switches to the device list. BLE callbacks
 * store device info and are forwarded to the current fragment. While connected, a watcher chain
 * periodically enqueues GetStateCommand; runCommand pauses it and the fragment handlers restart
 * it. Warranty checks retry every second until the app is online and a device is known.
 */
package it.infofactory.arblu.ecodry.activities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import it.arblu.ecodry.R;
import it.infofactory.arblu.ecodry.EcodryApplication;
import it.infofactory.arblu.ecodry.activities.fragments.AboutUsFragment;
import it.infofactory.arblu.ecodry.activities.fragments.EcodryDecriptionFragment;
import it.infofactory.arblu.ecodry.activities.fragments.SplashPage;
import it.infofactory.arblu.ecodry.activities.fragments.deviceList.DeviceListFragment;
import it.infofactory.arblu.ecodry.activities.fragments.warranty.WarrantyListFragment;
import it.infofactory.arblu.ecodry.model.EcodryDeviceInfo;
import it.infofactory.arblu.ecodry.model.NameManager;
import it.infofactory.arblu.ecodry.model.warranty.IWarrantyRegistrationActions;
import it.infofactory.arblu.ecodry.model.warranty.WarrantyManager;
import it.infofactory.arblu.ecodry.rxBLE.GetStateCommand;
import it.infofactory.core.ICommand;
import it.infofactory.core.ble.protocol.BaseCommand;
import it.infofactory.core.rxBLE.activities.BleAppCompatActivity;
import it.infofactory.core.rxBLE.activities.BleConnectionManager;
import it.infofactory.core.rxBLE.activities.UIMessageInterface;

import java.util.UUID;

public class MainActivity extends BleAppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener ,
        UIMessageInterface ,
        IWarrantyRegistrationActions
{
    private static final String TAG = "if.MainActivity";

    /**
     * Parsed into COMMANDS_CHARACTERISTICS_UUID when the class initialises; since neither field is
     * final, reassigning the string later does not change the UUID.
     */
    public static String COMMANDS_CHARACTERISTICS = "e7add780-b042-4876-aae1-112855353cc1";
    public static UUID COMMANDS_CHARACTERISTICS_UUID = UUID.fromString(COMMANDS_CHARACTERISTICS);


    /**
     * Updated only after a successful commit in gotoFragment; null until onCreate's first
     * gotoFragment to the splash page.
     */
    private EcodyFragment mCurrFragment;
    private DrawerLayout mDrawer;
    private ListView mMenuListView;
    private MenuAdapter mMenuListViewAdapter;
    private ImageButton mCloseDrawerBtn;
    /**
     * The activity indicator layout, not an Activity; assigned in onCreate, and showActivity and
     * isShowingActivity depend on it.
     */
    private LinearLayout mActivity;

    /**
     * Guards startUpdate so repeated calls do not start a second self-rescheduling watcher chain.
     */
    private boolean updatesStarted = false;
    private Handler mWatcherHandler = new Handler();
    /**
     * Self-rescheduling: each run enqueues a state request and posts itself again after
     * WATCHER_TIMEOUT, so the chain lasts until stopUpdate removes the callback.
     */
    private Runnable mWatcherRunnable = new Runnable() {
        public void run() {
            sendUpdateRequest();
            mWatcherHandler.postDelayed(mWatcherRunnable, EcodryApplication.WATCHER_TIMEOUT);
        }
    };

    private SplashPage mSplashPage = null;
    private Handler mSplashPageHandler = new Handler();
    /**
     * Fired once by startSplashPageTimer; replaces the splash page with the device list without a
     * back reference.
     */
    private Runnable mSplashPageRunnable = new Runnable() {
        public void run() {
            gotoFragment(new DeviceListFragment(),false);
        }
    };



    /**
     * Request codes matched again in onRequestPermissionsResult (1) and onActivityResult (2).
     */
    private static final int REQUEST_ACCESS_COARSE_LOCATION = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    /**
     * The only dialog tracked; each showDialog dismisses the previous one, and onDestroy dismisses
     * the last.
     */
    private AlertDialog mDialog;


    @Override
    public void onError(String address, Integer  errorCode, String errorMessage,Integer commandId){
        Log.d(TAG, "UNIMPLEMENTED METHOD: onError");
    }
    /**
     * The device info, holding the saved name or the default one, must be stored in the
     * application before forwarding, because the fragment's didConnected builds LoadMachineCommand
     * from it. The order matters: the fragment's runCommand calls stopUpdate, and startUpdate
     * afterwards turns polling back on, with the first request after WATCHER_INITIAL_TIMEOUT.
     */
    @Override
    public void didConnected(String address) {
        EcodryDeviceInfo deviceInfo = new EcodryDeviceInfo();
        deviceInfo.setAddress(address);
        deviceInfo.setName(NameManager.loadName(this,address,getString(R.string.default_device_name)));
        getEcodryApplication().setEcodryDeviceinfo(deviceInfo);


        showActivity(false);
        if(getCurrentFragment()!=null) {
            getCurrentFragment().didConnected(address);
        }
        startUpdate();
    }

    @Override
    public void didDisconnected(String address) {
        showActivity(false);
        if(getCurrentFragment()!=null) {
            getCurrentFragment().didDisconnected(address);
        }
    }

    @Override
    public void didUpdated(String address) {
        Log.d(TAG, "UNIMPLEMENTED METHOD: didUpdated");
    }



    /**
     * Bluetooth is checked only while the splash page is current; onCreate commits the splash page
     * before calling this, so the check runs on startup.
     */
    private void requestPermission() {
        // Marshmallow ++
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.d(TAG, "Not using MARSHMALLOW or higher... skip location permission request...");
            if(getCurrentFragment() instanceof SplashPage) {
                Log.d(TAG, "Permission granted, checking if bluetooth is active");
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if(adapter != null && !adapter.isEnabled()){
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                } else {
                    Log.d(TAG, "Bluetooth already enabled, starting timer for splash page");
                    startSplashPageTimer();
                }
            }
            return;
        }else{
            // On API 23+ the location permission is always requested: when it is already
            // granted the answer comes at once. The splash timer then starts from
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_ACCESS_COARSE_LOCATION);
        }
    }

    /**
     * Posted to the UI thread; device info is read at each run, so the request targets whichever
     * device last connected.
     */
    private void sendUpdateRequest(){
        runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "sendUpdateRequest: Update to get connection active");
                EcodryDeviceInfo deviceInfo = getEcodryApplication().getEcodryDeviceinfo();
                GetStateCommand command =new GetStateCommand(deviceInfo);
                enqueue(command);
            }
        });
    }

    /**
     * 2000 ms delay before the splash page gives way to the device list.
     */
    private void startSplashPageTimer(){
        mSplashPageHandler.postDelayed(
                mSplashPageRunnable,2000);
    }

    private void stopSplashPageTimer(){
        mSplashPageHandler.removeCallbacks(mSplashPageRunnable);
    }

    private boolean permissionRequested = false;

    /**
     * Overridden without calling super, so calls to finish() only log and the activity stays open.
     */
    @Override
    public void finish() {
        Log.d(TAG,"finish");
    }


    public EcodyFragment getCurrentFragment() {
        return mCurrFragment;
    }

    /**
     * Only RESULT_OK starts the splash timer; if the user refuses Bluetooth, the splash page stays
     * up.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if(requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "Bluetooth enabled, starting splash timer.");
                startSplashPageTimer();
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ACCESS_COARSE_LOCATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(getCurrentFragment() instanceof SplashPage) {
                        Log.d(TAG, "Permission granted, checking if bluetooth is active");
                        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                        if(adapter == null) {adapter = BluetoothAdapter.getDefaultAdapter();}
                        if(adapter != null && !adapter.isEnabled()){
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                        } else {
                            Log.d(TAG, "Bluetooth already enabled, starting timer for splash page");
                            startSplashPageTimer();
                        }

                    }
                }
            }
        }

    }
    /**
     * One-shot warranty check: the flag set by setCheckWarrantyOnResume is cleared before checking
     * so it runs once.
     */
    public   void onResume(){
        super.onResume();
        Log.d(TAG, "onResume");
        Log.d(TAG, "isSplash ? " + (getCurrentFragment() instanceof SplashPage));
        if (checkWarrantyOnResume) {
            checkWarrantyOnResume = false;
            checkWarranty();
        }
    }

    /**
     * Polling is stopped here and onResume does not restart it.
     */
    public void onPause(){
        super.onPause();
        Log.d(TAG, "onPause");
        permissionRequested = false;
        stopUpdate();
    }

    public   void onDestroy() {
        Log.d(TAG,"onDestroy");
        // The BLE link, once a device was chosen, is dropped whenever the activity is destroyed,
        // with the pending splash switch, warranty retry and dialog.
        if (getDevice() != null) {
            disconnect();
        }
        stopSplashPageTimer();
        mWarrantyRequestHandler.removeCallbacks(mWarrantyRequestRunnable);
        if (mDialog != null) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * The old screen's connection timeout is revoked so it cannot fire after leaving. With
     * keepBackReference false the new fragment's back link is left as it was, which is null for a
     * fresh instance.
     */
    public void gotoFragment(EcodyFragment fragment, boolean keepBackReference){
        EcodyFragment oldFragment = getCurrentFragment();
        if(oldFragment != null){
            oldFragment.revokeConnectionTimeout();
        }
        if(keepBackReference) {
            fragment.setBackFragment(oldFragment);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.main_fragment, fragment,fragment.getFragmentName());
        // The transaction goes on the back stack, but the back key is routed to
        // EcodyFragment.onBackPressed rather than to the fragment manager.
        transaction.addToBackStack(null);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        try {
            // Allowed after state is saved too, so a switch due while the app is in the
            // background (the splash timer's) still happens.
            transaction.commitAllowingStateLoss();
            // Set only if the commit did not throw, so after a failure the old fragment stays
            // current.
            mCurrFragment = fragment;
        }catch(Exception e){
            Log.e(TAG, "Error going to another fragment " + e.getMessage(),e);
        }
    }

    public EcodryApplication getEcodryApplication(){
        return (EcodryApplication)getApplication();
    }

    /**
     * Cancels any pending check before posting, so repeated calls restart the 1 s delay instead of
     * stacking runs.
     */
    public void startPeridioicWarrantyCheck(){
        mWarrantyRequestHandler.removeCallbacks(mWarrantyRequestRunnable);
        mWarrantyRequestHandler.postDelayed(mWarrantyRequestRunnable, 1000);
    }

    private Handler mWarrantyRequestHandler = new Handler();
    private Runnable mWarrantyRequestRunnable = new Runnable() {
        public void run() {
            checkWarranty();
        }
    };

    private boolean checkWarrantyOnResume = false;
    public void setCheckWarrantyOnResume(){checkWarrantyOnResume = true;}

    /**
     * When online with a known device, it hands the device to WarrantyManager with this activity
     * as the callback for serverConnectionStart/End and notRegistered, then cancels pending
     * retries. Otherwise it retries in 1000 ms, repeating until the conditions hold or onDestroy
     * removes the callback.
     */
    public void checkWarranty(){
        Log.d(TAG, "trying to check");
        if(getEcodryApplication() != null && getEcodryApplication().getEcodryDeviceinfo() != null &&  getEcodryApplication().isOnline()){
            Log.d(TAG, "ONLINE! requesting warranty");
            WarrantyManager.getInstance(getEcodryApplication()).notifyConnectedToAddress(getEcodryApplication(),getEcodryApplication().getEcodryDeviceinfo(),this);
            mWarrantyRequestHandler.removeCallbacks(mWarrantyRequestRunnable);
        }else{
            mWarrantyRequestHandler.postDelayed(mWarrantyRequestRunnable, 1000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Called before any view lookup.
        getEcodryApplication().InitGUIFrame(this);

        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams)navigationView.getLayoutParams();
        // The navigation view is widened to the full screen width in pixels.
        params.width = metrics.widthPixels;
        navigationView.setLayoutParams(params);
        navigationView.setNavigationItemSelectedListener(this);

        mSplashPage = new SplashPage();

        // The splash page must be current before requestPermission below, since both the
        // permission and Bluetooth paths test for it.
        gotoFragment(mSplashPage,false);


        String[] itemsString = getResources().getStringArray(R.array.menu_items);
        mMenuListViewAdapter = new MenuAdapter(this, itemsString);

        mMenuListView = (ListView)findViewById(R.id.lst_menu_items);
        mMenuListView.setAdapter(mMenuListViewAdapter);
        mMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Log.d(TAG, "setOnItemClickListener " + position + " "+id);
                mMenuListViewAdapter.setSelected(position);

                mMenuListViewAdapter.notifyDataSetChanged();
                // Positions follow the order of R.array.menu_items: 0 opens the device list with
                // no back link; 1 to 3 keep a back reference to the current screen.
                switch (position){
                    case 0: gotoFragment(new DeviceListFragment(), false);break;
                    case 1: gotoFragment(new WarrantyListFragment(), true);break;
                    case 2: gotoFragment(new EcodryDecriptionFragment(), true);break;
                    case 3: gotoFragment(new AboutUsFragment(), true);break;
                    default:break;
                }
                // The drawer sits on the right, so it is opened and closed with Gravity.RIGHT
                // throughout.
                mDrawer.closeDrawer(Gravity.RIGHT);

            }
        });
        mDrawer.setScrimColor(Color.parseColor("#0091da"));

        mCloseDrawerBtn = (ImageButton)findViewById(R.id.closeDrawerBtn);
        mCloseDrawerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawer.closeDrawer(Gravity.RIGHT);
            }
        });
        requestPermission();
        mActivity = (LinearLayout)findViewById(R.id.activity_indicator);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Log.d(TAG, "isSplash ? " + (getCurrentFragment() instanceof SplashPage));

        // From here the BleConnectionManager delivers the connection and command callbacks
        // overridden in this class.
        registerActivityActions(new BleConnectionManager(this,this,10));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG,"onBackPressed");
        // super is not called, so the system back key neither pops the back stack nor closes the
        // activity; the current fragment decides.
        getCurrentFragment().onBackPressed();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.menu_devices_list) {
            gotoFragment(new DeviceListFragment(), false);
        } else if (id == R.id.menu_warranty) {
            gotoFragment(new WarrantyListFragment(), true);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.END);
        return true;
    }

    /**
     * The home button toggles the right drawer; false is returned in every case.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item!=null && item.getItemId() == android.R.id.home) {
            if(mDrawer.isDrawerOpen(Gravity.RIGHT)) {
                mDrawer.closeDrawer(Gravity.RIGHT);
            }
            else {
                mDrawer.openDrawer(Gravity.RIGHT);
            }
        }
        return false;
    }

    public void openDrawer() {
        mDrawer.openDrawer(Gravity.RIGHT);
    }

    /**
     * No-op while a chain is already running, so repeated connections or error handlers cannot
     * double the request rate.
     */
    public void startUpdate() {
        if(updatesStarted){
            return;
        }
        Log.d(TAG, "Requesting update requests in "+EcodryApplication.WATCHER_INITIAL_TIMEOUT+" seconds");
        mWatcherHandler.postDelayed(mWatcherRunnable, EcodryApplication.WATCHER_INITIAL_TIMEOUT);
        updatesStarted = true;
    }
    public void stopUpdate(){
        Log.d(TAG, "Removing update requests");
        mWatcherHandler.removeCallbacks(mWatcherRunnable);
        updatesStarted = false;
    }

    @Override
    public void onCommandSuccessiful(String macAddress, String command, byte[] payload) {
        EcodyFragment currentFragment = getCurrentFragment();
        if(currentFragment!=null) {
            currentFragment.onCommandCompleted(macAddress,command,0);
        }
    }

    @Override
    public void onCommandFailed(String address, String command, byte[] payload) {
        EcodyFragment currentFragment = getCurrentFragment();
        if(currentFragment!=null) {
            currentFragment.onCommandError(address,command,0,null,0);
        }
    }

    @Override
    public void onCommandProgress(String deviceAddress, String commandName, byte[] data, int currentCmdIndex, int totCommandsToSend) {

    }

    @Override
    public void onConnectionFailure(String address, Throwable throwable) {
        showActivity(false);
        showDialog(getString(R.string.default_error), getString(R.string.connection_error));
        didDisconnected(address);
    }



    /**
     * Polling is paused so state requests stop while the command runs, and it is not resumed here.
     * The default EcodyFragment.onCommandError resumes it unless the action is
     * StartCommand.FAILED, and didConnected resumes it after a connection.
     */
    public void runCommand(ICommand command, boolean withDialog){
        stopUpdate();
        if(withDialog){
            showActivity(true);
        }
        enqueue(command);

    }
    @Deprecated
    public void runCommand(BaseCommand command, boolean withDialog) {
    }


    public boolean isShowingActivity() {
        return mActivity.getVisibility() == View.VISIBLE;
    }
    /**
     * Needs a dialog to be showing; clearing the field lets the next showDialog skip the dismiss.
     */
    public void closeDialog() {
        mDialog.dismiss();
        mDialog = null;
    }
    public void showDialog(String title, String message){
        // Only one dialog is tracked in mDialog; the previous one is dismissed before a new one is
        // shown.
        if(mDialog!=null){
            mDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        mDialog = builder.show();
    }
    /**
     * Button texts are string resource ids. A null id leaves that button out, and a null listener
     * is replaced by a no-op one so the button is still added.
     */
    public   void showDialog(String title, String message, Integer positiveButtonText, DialogInterface.OnClickListener positive  , Integer negativeButtonText, DialogInterface.OnClickListener negative){
        if(mDialog!=null){
            mDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        if(positiveButtonText != null){
            if(positive == null){
                positive = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };
            }
            builder.setPositiveButton(positiveButtonText,positive);

        }

        if(negativeButtonText != null){
            if(negative == null){
                negative = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };
            }
            builder.setNegativeButton(negativeButtonText, negative);
        }

        mDialog = builder.show();
    }
    /**
     * GONE rather than INVISIBLE, so the hidden indicator takes no layout space; isShowingActivity
     * reads the same visibility back.
     */
    public void showActivity(boolean visible) {
        if(visible) {
            mActivity.setVisibility(View.VISIBLE);
        }else{
            mActivity.setVisibility(View.GONE);
        }
    }
    /**
     * Posted through runOnUiThread so this can be called from any thread.
     */
    public void serverConnectionStart() {
        runOnUiThread(new Runnable() {
            public void run() {
                showActivity(true);
            }
        });
    }
    public void serverConnectionEnd() {
        runOnUiThread(new Runnable() {
            public void run() {
                showActivity(false);
            }
        });
    }

    /**
     * Shows a warning dialog that the device's warranty is not registered.
     */
    public void notRegistered() {
        showDialog(getString(R.string.default_warning), getString(R.string.warranty_not_registered));
    }

}
