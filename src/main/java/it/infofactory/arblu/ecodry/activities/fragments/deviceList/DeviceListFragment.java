/*
 * Scans for Bluetooth LE devices for a fixed period and keeps only those whose advertised name
 * equals "ecodry", ignoring case. It shows them in an expandable list backed by DevicesListAdapter
 * and copies each entry into the application's discovered-devices map, so the list can be rebuilt
 * on resume without a new scan. The adapter's row buttons call back into this fragment through
 * IDeviceListConnection to connect, disconnect, rename, expand or open a device screen. Connection
 * events arriving in didConnected, didDisconnected and onCommandCompleted update the connected
 * flag of the stored DeviceInfo and refresh the list. Before the device or timer screen opens, the
 * scan is stopped and warranty registration of the current device is checked.
 */
package it.infofactory.arblu.ecodry.activities.fragments.deviceList;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import it.arblu.ecodry.R;
import it.infofactory.arblu.ecodry.activities.EcodyFragment;
import it.infofactory.arblu.ecodry.activities.MainActivity;
import it.infofactory.arblu.ecodry.activities.fragments.deviceControl.DeviceHomeFragment;
import it.infofactory.arblu.ecodry.activities.fragments.timer.TimerListFragment;
import it.infofactory.arblu.ecodry.activities.fragments.warranty.WarrantyListFragment;
import it.infofactory.arblu.ecodry.model.warranty.WarrantyManager;
import it.infofactory.arblu.ecodry.rxBLE.LoadMachineCommand;
import it.infofactory.core.ble.DeviceInfo;

import java.util.ArrayList;

/**
 * A fragment showing the list of discovered Ecodry devices.
 */
public class DeviceListFragment extends EcodyFragment implements IDeviceListConnection {
        private static final String TAG = "if.DeviceListFragment";
    /**
     * Duration of a BLE scan, in milliseconds.
     */
    private static final long SCAN_PERIOD = 10000;
    /**
     * Holds the most recent rename sheet; each rename call replaces it with a new instance.
     */
    RenameDeviceSheetDialogFragment bottomSheetDialog;
    private DevicesListAdapter adapter;
    /**
     * Bound to the thread that creates the fragment; used only to post the delayed end of a scan,
     * which scanLeDevice cancels before every start or stop.
     */
    private Handler mHandler = new Handler();
    /**
     * Placeholder shown while nothing is listed; every place that fills the list hides it and
     * shows listView instead.
     */
    private View emptyList;
    private TextView locationServiceNotEnabled;
    private ImageButton mLeftMenuButton;
    private ExpandableListView listView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * When true, didDisconnected only revokes the connection timeout and leaves the stored device
     * state and the list untouched.
     */
    private boolean mIgnoreDisconnect = false;

    /**
     * Check if the application has the location services enabled and if not invite the user to turn on them.
     */
    private void checkLocationServices(){
        final LocationManager manager = (LocationManager) getContext().getSystemService( Context.LOCATION_SERVICE );
        boolean GPSEnabled = false;
        // Each provider is queried in its own try block, so a failure on one leaves that flag
        // false and the other is still checked.
        try{
            GPSEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }catch(Exception ex){}
        boolean NetworkEnabled = false;
        try {
            NetworkEnabled = manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
        }catch(Exception ex){}
        // The prompt appears only when both GPS and network providers are off; either one enabled
        // hides the error label.
        if( !GPSEnabled && !NetworkEnabled ){
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(getContext().getResources().getString(R.string.gps_network_not_enabled));
            builder.setPositiveButton(getContext().getResources().getString(R.string.open_location_settings),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // Opens the system location settings; the label stays visible until
                            // onResume runs this check again after the user returns.
                            DeviceListFragment.this.startActivityForResult(intent, 100);
                        }
                    });
            builder.setNegativeButton(getContext().getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
            locationServiceNotEnabled.setVisibility(View.VISIBLE);
        }else{
            locationServiceNotEnabled.setVisibility(View.GONE);
        }
    }

    /**
     * Scan results arrive off the UI thread, so each is posted to the UI thread before the adapter
     * and views are touched. A device with no name gets the string resource label instead, and
     * only names equal to "ecodry" ignoring case are kept: "EcoDry" passes, "Ecodry-2" does not.
     * Repeated reports of one address are dropped by the adapter's address set, but
     * addDiscoveredDevices is still called for each report.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[]
                        scanRecord) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "Found device " + device.getAddress() + " with name " + device.getName());
                            DeviceInfo info = new DeviceInfo();
                            info.setAddress(device.getAddress());
                            if (device.getName() == null) {
                                info.setName(getString(R.string.device_list_unknow_device));
                            } else {
                                info.setName(device.getName());
                            }
                            if ("ecodry".equalsIgnoreCase(info.getName())){
                                adapter.add(info);
                                getEcodryApplication().addDiscoveredDevices(info);
                                emptyList.setVisibility(View.GONE);
                                listView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            };
    /**
     * With true, clears both the adapter and the application map, re-adds the currently connected
     * device so it stays listed even if the scan never reports it, starts the scan, and schedules
     * a stop after SCAN_PERIOD that also hides the spinner. With false, it ends the scan and the
     * spinner at once. Calling it with true twice restarts the full 10-second window, because the
     * earlier pending stop is removed first.
     */
    private void scanLeDevice(final boolean enable) {
        Log.d(TAG, "scanning? " + enable);
        // A stop still pending from an earlier scan is dropped, so it cannot end a newer one.
        mHandler.removeCallbacksAndMessages(null);
        if (enable) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BluetoothAdapter.getDefaultAdapter().stopLeScan(mLeScanCallback);
                    mSwipeRefreshLayout.setRefreshing(false);

                }
            }, SCAN_PERIOD);
            adapter.clear();
            getEcodryApplication().getDiscoveredDevices().clear();
            if (getMainActivity().isConnected()) {
                DeviceInfo info = new DeviceInfo();
                // While connected but with no device object, the entry is listed with a null
                // address.
                info.setAddress( getMainActivity().getDevice() != null ? getMainActivity().getDevice().getMacAddress() : null);
                info.setName(getEcodryApplication().getEcodryDeviceinfo().getName());
                adapter.add(info);
                getEcodryApplication().addDiscoveredDevices(info);
                emptyList.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }

            BluetoothAdapter.getDefaultAdapter().startLeScan(mLeScanCallback);
            // The spinner is shown only when the activity reports no progress display of its own,
            // so the two indicators never appear together.
            if (!getMainActivity().isShowingActivity()){
                Log.d(TAG, "No dialog opened, can show the refreshing spinner");
                mSwipeRefreshLayout.setRefreshing(true);
            }
        } else {
            BluetoothAdapter.getDefaultAdapter().stopLeScan(mLeScanCallback);
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public String getFragmentName() {
        return this.getClass().getName();
    }

    @Override
    public boolean isDeviceConnected(String address) {
        if( address == null ){
            return false;
        }
        if (getMainActivity().isConnected() && getMainActivity().getDevice() != null) {
            String currAddress = getMainActivity().getDevice().getMacAddress();
            boolean connected =  address.equalsIgnoreCase(currAddress);
            Log.d(TAG, "isDeviceConnected ????? "+connected+" currAddress=["+address+"] connected addresss=["+currAddress+"]");
            return connected;
        }
        return false;
    }

    @Override
    public void rename(String address, String name) {
        // Registers this fragment on the sheet so that a save can call updateList.
        bottomSheetDialog = RenameDeviceSheetDialogFragment.newInstance(address, name);
        bottomSheetDialog.setActions(this);
        bottomSheetDialog.show(getMainActivity().getSupportFragmentManager(), "");
    }

    @Override
    public void gotoTimerSettings() {
        // The warranty check uses the application's current device info, not a row's address. For
        // an unregistered device, an online app shows a warning whose button opens the warranty
        // list, while an offline app shows a warning and starts the periodic check. Only a
        // registered device reaches the timer list.
        scanLeDevice(false);
        if( !WarrantyManager.getInstance(getContext()).isRegistered(getEcodryApplication().getEcodryDeviceinfo().getAddress()) ){
            if( getEcodryApplication().isOnline() ){
                getMainActivity().showDialog(getString(R.string.default_warning), getString(R.string.warranty_not_registered),
                        R.string.warranty_ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getMainActivity().gotoFragment( new WarrantyListFragment(), true );
                            }
                        }, null, null);
            }else {
                getMainActivity().showDialog(getString(R.string.default_warning), getString(R.string.warranty_not_verified));
                getMainActivity().startPeridioicWarrantyCheck();
            }
        }else{
            getMainActivity().gotoFragment(new TimerListFragment(), true);
        }
    }

    @Override
    public void gotoToDeviceControl() {
        scanLeDevice(false);
        if( !WarrantyManager.getInstance(getContext()).isRegistered(getEcodryApplication().getEcodryDeviceinfo().getAddress()) ){
            if( getEcodryApplication().isOnline() ){
                getMainActivity().showDialog(getString(R.string.default_warning), getString(R.string.warranty_not_registered),
                        R.string.warranty_ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getMainActivity().gotoFragment( new WarrantyListFragment(), true );
                            }
                        }, null, null);
            }else {
                getMainActivity().showDialog(getString(R.string.default_warning), getString(R.string.warranty_not_verified));
                getMainActivity().startPeridioicWarrantyCheck();
            }
        }else{
            getMainActivity().gotoFragment(new DeviceHomeFragment(), true);
        }
    }

    @Override
    public void expand(int pos) {
        listView.expandGroup(pos);
    }

    @Override
    public void collapse(int pos) {
        listView.collapseGroup(pos);
    }

    @Override
    public void disconnect() {
        getMainActivity().disconnect();
    }

    @Override
    public void connect(String address, String name) {
        // The order matters. The scan and spinner stop first and any existing connection is
        // dropped, so that one device is connected at a time. The activity's progress display then
        // opens, which also keeps scanLeDevice from showing the spinner. The timeout is started
        // before the connect request goes out.
        scanLeDevice(false);
        mSwipeRefreshLayout.setRefreshing(false);
        if (getMainActivity().isConnected()){
            getMainActivity().disconnect();
        }
        MainActivity act = (MainActivity)getActivity();
        getMainActivity().showActivity(true);
        startConnectionTimeout();
        act.connect(address, MainActivity.COMMANDS_CHARACTERISTICS_UUID);
    }

    @Override
    public void updateList() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCommandError(String address, String action, Integer errorCode, String errorMessage, Integer commandID) {
        // After the base handling, any command error drops the current connection; if the
        // application object is null, it only logs.
        super.onCommandError(address, action, errorCode, errorMessage, commandID);
        if( getEcodryApplication() != null) {
            Log.w(TAG, "disconnecting from device");
            getMainActivity().disconnect();
        }else{
            Log.d(TAG, "onCommandError: NULL EcodryApplication on disconnect");
        }
    }

    @Override
    public void didDisconnected(String address) {
        if( mIgnoreDisconnect ){
            Log.d(TAG, "didDisconnected device with address ["+address+"], IGNORING disconnect");
            revokeConnectionTimeout();
        }else {
            super.didDisconnected(address);
            if( getEcodryApplication() != null && getEcodryApplication().getDiscoveredDevices() != null &&
                    getEcodryApplication().getDiscoveredDevices().get(address) != null ){
                getEcodryApplication().getDiscoveredDevices().get(address).setConnected(false);
            }
            Log.d(TAG, "didDisconnected device with address ["+address+"]");
            if( adapter != null ) {
                Log.d(TAG, "didDisconnected notifying dataset changed");
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void didConnected(String address) {
        super.didConnected(address);
        Log.d(TAG, "didConnected device with address ["+address+"]");
        if (getMainActivity().isConnected()){
            // A connection to a device missing from the map, for example one that was not found by
            // a scan, gets a new entry built from getDeviceAddress and the application's device
            // name. If the address is already listed, adapter.add ignores the entry and the shared
            // object shows the new connected state.
            DeviceInfo info = getEcodryApplication().getDiscoveredDevices().get(address);
            if( info == null ) {
                info = new DeviceInfo();
                info.setAddress(getDeviceAddress());
                info.setName(getEcodryApplication().getEcodryDeviceinfo().getName());
            }
            info.setConnected(true);
            adapter.add(info);
            getEcodryApplication().addDiscoveredDevices(info);
            emptyList.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }

        MainActivity mainActivity = getMainActivity();
        if( mainActivity != null) {
            // Updates are stopped on connect and restarted in onCommandCompleted once
            // LoadMachineCommand reports success.
            mainActivity.stopUpdate();
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCommandCompleted(String address, String action, Integer commandType) {
        super.onCommandCompleted(address, action, commandType);
        Log.d(TAG, "onCommandCompleted: action " + action);
        // Only a successful machine load notifies the warranty manager, records the address as the
        // last connected device and restarts the updates stopped in didConnected.
        if( LoadMachineCommand.SUCCESS.equalsIgnoreCase(action)){
            WarrantyManager.getInstance(getEcodryApplication()).notifyConnectedToAddress(getEcodryApplication(), getEcodryApplication().getEcodryDeviceinfo(), getMainActivity());
            getEcodryApplication().setLastDeviceConnected(address);
            MainActivity mainActivity = getMainActivity();
            if( mainActivity != null) {
                mainActivity.startUpdate();
            }
        }
    }

    @Override
    public void onBackPressed() {
        MainActivity mainActivity = getMainActivity();
        if( mainActivity != null) {
            mainActivity.moveTaskToBack(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.device_list_fragment, container, false);
        listView = (ExpandableListView) v.findViewById(R.id.vacook_device_list);
        // The adapter gets a copy of the map's values, so list membership and map membership can
        // diverge while the DeviceInfo objects stay shared.
        ArrayList<DeviceInfo> devices = new ArrayList<>(getEcodryApplication().getDiscoveredDevices().values());
        adapter = new DevicesListAdapter(getActivity(), devices, getMainActivity(), this);
        listView.setAdapter(adapter);

        mLeftMenuButton = (ImageButton) v.findViewById(R.id.left_menu_btn);
        mLeftMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDrawer();
            }
        });

        locationServiceNotEnabled = (TextView)v.findViewById(R.id.device_list_location_service_error);
        emptyList = v.findViewById(R.id.empty_device_list);
        locationServiceNotEnabled.setVisibility(View.GONE);
        // The empty placeholder always starts visible; onResume switches to the list when the map
        // already holds devices.
        emptyList.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);

        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Pulling to refresh starts a new scan, which clears and rebuilds both the
                        // list and the map.
                        scanLeDevice(true);
                    }
                }
        );
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // From Android 6, BLE scan results also need location services to be on, so only those
        // versions check and prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkLocationServices();
        }

        // An empty map triggers a scan; otherwise the list is rebuilt from the map without
        // scanning. The clear comes first because addAll does not skip addresses that are already
        // listed.
        if (getEcodryApplication().getDiscoveredDevices().size() == 0) {
            scanLeDevice(true);
        }else{
            adapter.clear();
            adapter.addAll(getEcodryApplication().getDiscoveredDevices().values());
            locationServiceNotEnabled.setVisibility(View.GONE);
            emptyList.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onDestroyView() {
        // The scan ends with the list's views, so no result arrives for a fragment without views
        // or activity.
        scanLeDevice(false);
        super.onDestroyView();
    }
}
