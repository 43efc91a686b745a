/*
 * Hosts one fragment at a time beside a right-hand drawer menu and forwards BLE, command and
 * warranty callbacks to whichever fragment is current. Startup runs onCreate, then SplashPage,
 * then the location permission request, then a Bluetooth enable check, then a two-second timer
 * that swaps in the device list. After a device connects, a handler sends a state query after
 * WATCHER_INITIAL_TIMEOUT and then every WATCHER_TIMEOUT. Running a command, an error, pausing or
 * disconnecting stops that polling, and a completed command restarts it. The activity keeps a
 * single busy indicator and a single dialog, and a warranty lookup retries each second until the
 * application has device info and is online.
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
import android.support.v7.app.AppCompatActivity;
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
import it.infofactory.arblu.ecodry.OldEcodryApplication;
import it.infofactory.arblu.ecodry.activities.fragments.AboutUsFragment;
import it.infofactory.arblu.ecodry.activities.fragments.EcodryDecriptionFragment;
import it.infofactory.arblu.ecodry.activities.fragments.SplashPage;
import it.infofactory.arblu.ecodry.activities.fragments.deviceList.DeviceListFragment;
import it.infofactory.arblu.ecodry.activities.fragments.warranty.WarrantyListFragment;
import it.infofactory.arblu.ecodry.model.EcodryDeviceInfo;
import it.infofactory.arblu.ecodry.model.warranty.IWarrantyRegistrationActions;
import it.infofactory.arblu.ecodry.model.warranty.WarrantyManager;
import it.infofactory.core.ByteUtils;
import it.infofactory.core.ble.BleDeviceManager;
import it.infofactory.core.ble.IBLENotificationReceiver;
import it.infofactory.core.ble.protocol.BaseCommand;
import it.infofactory.core.ble.protocol.GetStateCommand;

public class OldMainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, IBLENotificationReceiver, IWarrantyRegistrationActions {
    /**
     * Request code that onRequestPermissionsResult matches to pick out the location permission
     * answer.
     */
    private static final int REQUEST_ACCESS_COARSE_LOCATION = 1;
    /**
     * Request code that onActivityResult matches to pick out the answer to the Bluetooth enable
     * prompt.
     */
    private static final int REQUEST_ENABLE_BT = 2;

    private DrawerLayout mDrawer;
    private AlertDialog mDialog;
    /**
     * Busy indicator container, found in onCreate; showActivity and isShowingActivity need it
     * assigned.
     */
    private LinearLayout mActivity;
    /**
     * Fragment last committed by gotoFragment. BLE, command and back callbacks go to it, and it is
     * null until the first successful switch.
     */
    private EcodyFragment mCurrFragment;
    /**
     * Lets startUpdate ignore repeated connected or completed callbacks, so only one watcher chain
     * is posted; stopUpdate clears it.
     */
    private boolean updatesStarted = false;
    private Handler mWatcherHandler = new Handler();
    /**
     * Re-posts itself after each run, so a single post from startUpdate keeps a state query going
     * every WATCHER_TIMEOUT until stopUpdate removes it.
     */
    private Runnable mWatcherRunnable = new Runnable() {
        @Override
        public void run() {
            sendUpdateRequest();
            mWatcherHandler.postDelayed(mWatcherRunnable,OldEcodryApplication.WATCHER_TIMEOUT);
        }
    };

    private SplashPage mSplashPage = null;
    private Handler mSplashPageHandler = new Handler();
    /**
     * Runs once per post from startSplashPageTimer and replaces the splash with the device list
     * without storing the splash as its back target.
     */
    private Runnable mSplashPageRunnable = new Runnable() {
        @Override
        public void run() {
            gotoFragment(new DeviceListFragment(),false);
        }
    };

    private MenuAdapter mMenuListViewAdapter;
    private ListView mMenuListView;

    private ImageButton mCloseDrawerBtn;

    /*********************** Utils ************************/

    public OldEcodryApplication getEcodryApplication() {
        return (OldEcodryApplication) this.getApplication();
    }

    private static final String TAG = "if.MainActivity";
    private boolean permissionRequested = false;

    /**
     * On Android M and later, location is asked for at runtime and the flow continues in
     * onRequestPermissionsResult. Earlier versions grant it at install time, so the Bluetooth step
     * runs here directly.
     */
    private void requestPermission() {
        // Marshmallow+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.d(TAG, "Not using MARSHMALLOW or higher... skip location permission request...");
            // The Bluetooth prompt and splash timer apply only while the splash is current. With
            // another fragment showing, nothing happens below M.
            if(getCurrentFragment() instanceof SplashPage){
                Log.d(TAG, "Permission granted, checking if bluetooth is active");
                BluetoothAdapter mAdapter = getEcodryApplication().getBleDeviceManager().getAdapter();
                // A null adapter also takes the else branch, so the splash timer still starts.
                if (mAdapter != null && !mAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The user's choice returns in onActivityResult under REQUEST_ENABLE_BT.
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                } else {
                    Log.d(TAG,"Bluetooth already enabled, starting timer for splash page");
                    startSplashPageTimer();
                }
            }
        } else {

            // The answer arrives in onRequestPermissionsResult under
            // REQUEST_ACCESS_COARSE_LOCATION, at once when the permission is already granted.
            ActivityCompat.requestPermissions(OldMainActivity.this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_ACCESS_COARSE_LOCATION);
        }
    }

    private void sendUpdateRequest() {
        // Captured so the inner Runnable can pass the activity, not the Runnable itself, to
        // runCommand.
        final OldMainActivity instance = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"Update to get connection active");
                BleDeviceManager bleDeviceManager = getEcodryApplication().getBleDeviceManager();
                // Waiting commands and stored results are dropped before the state query is
                // queued, so the query is not sent behind older pending work.
                bleDeviceManager.clearAllCommandsWaiting();
                bleDeviceManager.clearResults();
                EcodryDeviceInfo ecodryDeviceinfo = getEcodryApplication().getEcodryDeviceinfo();
                GetStateCommand command = new GetStateCommand(
                        bleDeviceManager, ecodryDeviceinfo);
                getEcodryApplication().runCommand(instance,command);
            }
        });
    }

    /**
     * A second call while updates are running is ignored, so at most one watcher chain is pending.
     * The first query waits WATCHER_INITIAL_TIMEOUT and later ones wait WATCHER_TIMEOUT.
     */
    public void startUpdate(){
        if(updatesStarted)
            return;
        Log.d(TAG,"Requesting update requests in 5000 seconds");
        mWatcherHandler.postDelayed(mWatcherRunnable,OldEcodryApplication.WATCHER_INITIAL_TIMEOUT);
        updatesStarted = true;
    }
    /**
     * Removing callbacks when nothing is posted has no effect, so this may be called in any state.
     */
    public void stopUpdate(){
        Log.d(TAG,"Removing update requests");
        mWatcherHandler.removeCallbacks(mWatcherRunnable);
        updatesStarted = false;
    }

    /**
     * Two-second delay before the splash gives way to the device list. It is reached only once
     * Bluetooth is on or the enable prompt returned RESULT_OK.
     */
    private void startSplashPageTimer(){
        mSplashPageHandler.postDelayed (mSplashPageRunnable,2000);
    }

    private void stopSplashPageTimer(){
        mSplashPageHandler.removeCallbacks(mSplashPageRunnable);
    }

    @Override
    public void characteristicUpdated(String uuid, byte[] data) {
        // nothing to do with this...

    }

    @Override
    public void connected(String address) {
        // Address and name are read from the manager rather than the address argument, and the new
        // EcodryDeviceInfo is stored in the application, where the state query and warranty check
        // read it.
        BleDeviceManager mBleDeviceManager = getEcodryApplication().getBleDeviceManager();
            Log.i(TAG,"Setting connected device with address"+mBleDeviceManager.getDeviceAddress()+" and name "+mBleDeviceManager.getDeviceName());
        EcodryDeviceInfo ecodryDeviceInfo = new EcodryDeviceInfo();
        ecodryDeviceInfo.setAddress(mBleDeviceManager.getDeviceAddress());
        ecodryDeviceInfo.setName(mBleDeviceManager.getDeviceName());
        getEcodryApplication().setEcodryDeviceinfo(ecodryDeviceInfo);
        // The fragment is told only after the device info is stored, and polling starts last.
        EcodyFragment frag = getCurrentFragment();
        if(frag!=null)
            frag.didConnected(address);
        startUpdate();
    }

    @Override
    public void disconnected() {
        // The fragment is notified with a null address, and polling stops so no further state
        // query goes out.
        EcodyFragment frag = getCurrentFragment();
        if(frag!=null)
            frag.didDisconnected(null);
        stopUpdate();
    }

    public EcodyFragment getCurrentFragment() {
        return mCurrFragment;
    }

    /**
     * sovrascritto per limitarsi a scrivere nel log: l'activity non viene chiusa
     */
    @Override
    public void finish() {
        Log.d(TAG, "finish");
    }

    /**
     * Swaps the visible fragment. With loadCurrentAsBack true, the outgoing fragment becomes f's
     * back target, as for warranty, description and about. The device list and splash are opened
     * with false.
     */
    public void gotoFragment(final EcodyFragment f, boolean loadCurrentAsBack) {
        // revoca il timeout sul fragment attivo
        EcodyFragment curr = getCurrentFragment();
        // The outgoing fragment's connection timeout is revoked so it does not fire after that
        // fragment has been replaced.
        if (curr != null)
            curr.revokeConnectionTimeout();

        if(loadCurrentAsBack){
            f.setBackFragment(curr);
        }
        // vai al fragment
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.main_fragment, f, f.getFragmentName());
        // Each switch also goes on the FragmentManager back stack, although back presses are
        // handed to the current fragment instead.
        ft.addToBackStack(null);
        ft.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_NONE);
        try {
            // Allowed after the state has been saved too, so a switch due while the app is in
            // the background (the splash timer's) still happens.
            ft.commitAllowingStateLoss();
            // mCurrFragment changes only when the commit call returns normally; if it throws, the
            // old fragment stays current and f is dropped.
            mCurrFragment = f;
        } catch (Exception ex) {
            Log.e(TAG, "Error going to another fragment " + ex.getMessage(), ex);
            return;
        }

    }

    public boolean isShowingActivity() {
        // True while showActivity(true) is in effect.
        return mActivity.getVisibility() == View.VISIBLE;
    }

    @Override
    public void notRegistered() {
        showDialog(getString(R.string.default_warning), getString(R.string.warranty_not_registered));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == REQUEST_ENABLE_BT) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                Log.d(TAG,"Bluetooth enabled, starting splash timer.");
                startSplashPageTimer();
            }
        }
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        // Back handling is left entirely to the current fragment, and the activity's default
        // behaviour is not called.
        getCurrentFragment().onBackPressed();
    }

    @Override
    public void onCommandCompleted(String hexString) {
        // Hides the busy indicator and passes the reply, the manager's device address and -1 to
        // the fragment, then resumes the polling that runCommand stopped.
        showActivity(false);
        EcodyFragment frag = getCurrentFragment();
        if(frag!=null)
            frag.onCommandCompleted(getEcodryApplication().getBleDeviceManager().getDeviceAddress(),hexString,-1);

        startUpdate();
    }

    @Override
    public void onCommandError(String errorString) {
        // Polling stays stopped after an error until a later connect or completed command calls
        // startUpdate again.
        stopUpdate();
        showActivity(false);
        showDialog("Errore", "Impossibile eseguire comando");
        EcodyFragment frag = getCurrentFragment();
        if(frag!=null)
            frag.onCommandError(null,errorString,null,null,null);

    }

    @Override
    public void onCommandError(byte[] data) {
        stopUpdate();
        showActivity(false);
        showDialog("Errore", "Impossibile eseguire comando");
        EcodyFragment frag = getCurrentFragment();
        if(frag!=null)
            frag.onCommandError(null,null,null,null,data.length > 4 ? ByteUtils.getIntValue(data[4]) : null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_main);
        // Registers this activity with the application's GUI frame before the views are looked up.
        this.getEcodryApplication().InitGUIFrame(this);

        // gui stuff...

        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navView = (NavigationView) findViewById(R.id.nav_view);

        DisplayMetrics displayMetrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Drawer as wide as the screen
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams)
                navView.getLayoutParams();
        // The drawer is set to the full display width in pixels, for example 1080 on a
        // 1080-pixel-wide screen.
        params.width = displayMetrics.widthPixels;
        navView.setLayoutParams(params);
        navView.setNavigationItemSelectedListener(this);

        mSplashPage = new SplashPage();
        // The splash is shown first, with no back target. requestPermission below then decides
        // when it leaves.
        gotoFragment(mSplashPage,false);


        String[] menu_data = getResources().getStringArray(R.array.menu_items);
        mMenuListViewAdapter = new MenuAdapter(this, menu_data);
        mMenuListView = (ListView) findViewById(R.id.lst_menu_items);
        mMenuListView.setAdapter(mMenuListViewAdapter);
        // ListView Item Click Listener
        mMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Log.d(TAG, "setOnItemClickListener " + position + " " + id);
                mMenuListViewAdapter.setSelected(position);
                mMenuListViewAdapter.notifyDataSetChanged();

                // Positions follow the order of the menu_items array. Position 0 opens the device
                // list without a back target, and positions 1 to 3 keep the current fragment as
                // back. Other positions only close the drawer.
                switch (position){
                    case 0:
                        gotoFragment(new DeviceListFragment(),false);
                        break;
                    case 1:
                        gotoFragment(new WarrantyListFragment(),true);
                        break;
                    case 2:
                        gotoFragment(new EcodryDecriptionFragment(),true);
                        break;
                    case 3:
                        gotoFragment(new AboutUsFragment(),true);
                        break;
                }

                // close drawer
                mDrawer.closeDrawer(Gravity.RIGHT);
            }
        });

        // Scrim colour covers the content behind the open drawer.
        mDrawer.setScrimColor(Color.parseColor("#0091da"));

        mCloseDrawerBtn = (ImageButton)findViewById(R.id.closeDrawerBtn);
        // attach click listeners
        mCloseDrawerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawer.closeDrawer(Gravity.RIGHT);
            }

        });


        // Starts the permission, Bluetooth and splash timer chain. The splash must already be
        // current, because requestPermission and its result handler check for it.
        requestPermission();

        mActivity = (LinearLayout) findViewById(R.id.activity_indicator);

        // setting on screen
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


        // A reconnect is attempted only when a non-splash fragment is current and the manager
        // still holds a device address. It shows the busy indicator, connects, and starts the
        // fragment's connection timeout so a failed attempt is reported.
        boolean isSplash = (getCurrentFragment() instanceof SplashPage);
        Log.d(TAG, "isSplash ? " + isSplash);
        if(!isSplash && getEcodryApplication().getBleDeviceManager().getDeviceAddress() != null){
            showActivity(true);
            Log.d(TAG, "calling mBleDeviceManager.connect() in MainActivity.onResume");
            getEcodryApplication().getBleDeviceManager().connect();
            EcodyFragment curr = getCurrentFragment();
            if (curr != null)
                curr.startConnectionTimeout();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }




    @Override
    public void onDestroy(){
        // Destroying the activity also disconnects the BLE device and drops the pending splash
        // switch, warranty retry and dialog.
        getEcodryApplication().getBleDeviceManager().disconnect();
        stopSplashPageTimer();
        mWarrantyRequestHandler.removeCallbacks(mWarrantyRequestRunnable);
        if (mDialog != null) {
            mDialog.dismiss();
        }
        Log.d(TAG, "onDestroy");

        super.onDestroy();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // NavigationView items open the same two targets as list positions 0 and 1; other ids just
        // close the drawer.
        if (id == R.id.menu_devices_list) {

            gotoFragment(new DeviceListFragment(),false);

        } else if (id == R.id.menu_warranty) {
            gotoFragment(new WarrantyListFragment(),true);



        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.END);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item == null)
            return false;

        // Only the home button is handled, and it toggles the right-hand drawer. False is returned
        // in every case, so the event is never reported as consumed.
        switch (item.getItemId()) {
            case android.R.id.home:
                if(mDrawer.isDrawerOpen(Gravity.RIGHT)){
                    mDrawer.closeDrawer(Gravity.RIGHT);
                } else {
                    mDrawer.openDrawer(Gravity.RIGHT);
                }
        }
        return false;
    }

    @Override
    public void onPause() {

        super.onPause();
        Log.d(TAG, "onPause");
        permissionRequested = false;

        // Polling stops while paused. Resuming does not restart it; the next connect or completed
        // command does.
        stopUpdate();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ACCESS_COARSE_LOCATION: {
                // Acts only on a granted permission while the splash is current. A denial leaves
                // the splash showing with no timer started.
                if(grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED && (getCurrentFragment() instanceof SplashPage)){
                    Log.d(TAG, "Permission granted, checking if bluetooth is active");
                    BluetoothAdapter mAdapter = getEcodryApplication().getBleDeviceManager().getAdapter();
                    // Falls back to the system default adapter when the manager returns none.
                    if(mAdapter == null)
                        mAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (mAdapter != null && !mAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    } else {
                        Log.d(TAG,"Bluetooth already enabled, starting timer for splash page");
                        startSplashPageTimer();
                    }
                }

                return;
            }
        }
    }
    @Override
    public void onResume() {

        super.onResume();
        Log.d(TAG, "onResume");
        // Hands the resumed activity to the application on every resume.
        getEcodryApplication().setCurrentActivity(OldMainActivity.this, this);

        boolean isSplash = (getCurrentFragment() instanceof SplashPage);
        Log.d(TAG, "isSplash ? " + isSplash);
        // A warranty check requested through setCheckWarrantyOnResume runs once on the next
        // resume, and the flag is cleared first.
        if (checkWarrantyOnResume) {
            checkWarrantyOnResume = false;
            checkWarranty();
        }
    }

    public void openDrawer() {
        mDrawer.openDrawer(Gravity.RIGHT);
    }
    /**
     * Polling stops before the command is sent so the periodic state query does not run alongside
     * it. onCommandCompleted or onCommandError ends the wait and hides the indicator.
     */
    public void runCommand(BaseCommand command, boolean showProgress) {
        stopUpdate();
        if(showProgress)
            showActivity(true);
        this.getEcodryApplication().runCommand(OldMainActivity.this,command);
    }

    @Override
    public void serverConnectionEnd() {
        showActivity(false);
    }

    @Override
    public void serverConnectionStart() {
        showActivity(true);
    }

    // warranty identification

    private Handler mWarrantyRequestHandler = new Handler();
    private Runnable mWarrantyRequestRunnable = new Runnable() {
        @Override
        public void run() {
            checkWarranty();
        }
    };

    /**
     * Any pending check is removed before posting, so repeated calls leave a single retry with its
     * first try one second later.
     */
    public void startPeridioicWarrantyCheck() {
        mWarrantyRequestHandler.removeCallbacks(mWarrantyRequestRunnable);
        mWarrantyRequestHandler.postDelayed(mWarrantyRequestRunnable, 1000);
    }

    public void checkWarranty() {
        Log.d(TAG, "trying to check");

        // Retries every second until the application holds device info and reports online. The
        // chain ends only on success or when onDestroy removes it.
        if (getEcodryApplication() == null || getEcodryApplication().getEcodryDeviceinfo() == null || !getEcodryApplication().isOnline()) {
            mWarrantyRequestHandler.postDelayed(mWarrantyRequestRunnable, 1000);
            return;
        }
        Log.d(TAG, "ONLINE! requesting warranty");
        // The activity is passed as the IWarrantyRegistrationActions receiver, so notRegistered
        // and the server connection callbacks come back here.
        WarrantyManager.getInstance(getEcodryApplication()).notifyConnectedToAddress(getEcodryApplication(), getEcodryApplication().getEcodryDeviceinfo(), this);
        // Removes a retry that another chain, such as one started by startPeridioicWarrantyCheck,
        // may still have pending.
        mWarrantyRequestHandler.removeCallbacks(mWarrantyRequestRunnable);
    }

    private boolean checkWarrantyOnResume = false;

    public void setCheckWarrantyOnResume() {
        checkWarrantyOnResume = true;
    }

    /*********************** GUI Utils ***********************/

    /**
     * metodo utilizzato per mostrare/nascondere l'icona dell'attivita in corso
     *
     * @param show true per far apparire l'icona, false altrimenti
     */
    public void showActivity(boolean show) {
        // GONE rather than INVISIBLE, so the hidden indicator takes no layout space.
        if (show)
            mActivity.setVisibility(View.VISIBLE);
        else
            mActivity.setVisibility(View.GONE);
    }

    /**
     * metodo utilizzato per mostrare un messaggio di avviso
     *
     * @param title titolo dell'avviso
     * @param message testo dell'avviso
     */
    public void showDialog(String title, String message) {
        // Only one dialog is tracked. The previous one is dismissed before a new one replaces it in
        // mDialog.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        mDialog = builder.show();

    }

    /**
     * A button is added only when its string resource id is non-null, and a missing listener is
     * replaced by an empty one so the button just closes the dialog. With both ids null, the
     * dialog shows only title and message.
     */
    public void showDialog(String title, String message, Integer positiveString, DialogInterface.OnClickListener okListener, Integer negativeString, DialogInterface.OnClickListener noListener) {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        if (positiveString != null) {
            if (okListener == null) {
                okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };
            }
            builder.setPositiveButton(positiveString, okListener);
        }
        if (negativeString != null) {
            if (noListener == null) {
                noListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };
            }
            builder.setNegativeButton(negativeString, noListener);
        }
        mDialog = builder.show();

    }

    /**
     * Expects a dialog shown since the last closeDialog. The field is cleared so showDialog and
     * onDestroy do not dismiss it again.
     */
    public void closeDialog() {
        mDialog.dismiss();
        mDialog = null;
    }

}
