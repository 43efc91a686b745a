/*
 * Backs the expandable list with one group per DeviceInfo and one child per non-null group. A set
 * of addresses kept next to the list makes add ignore a second entry with the same address. Group
 * rows show the name from NameManager and route taps to connect, disconnect, device control or
 * expand and collapse through IDeviceListConnection. Child rows offer rename and a timer button
 * that is enabled only for a connected device. The list passed in is used directly and changed by
 * add, addAll and clear, each of which notifies observers.
 */
package it.infofactory.arblu.ecodry.activities.fragments.deviceList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import it.arblu.ecodry.R;
import it.infofactory.arblu.ecodry.activities.MainActivity;
import it.infofactory.arblu.ecodry.model.NameManager;
import it.infofactory.core.ble.DeviceInfo;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DevicesListAdapter extends BaseExpandableListAdapter {

    private static final String TAG = "if.DevicesListAdapter";
    private Context mContext;
    private List<DeviceInfo> mDevices;
    /**
     * Mirrors the addresses in mDevices; every change to the list must update it too, or add would
     * accept duplicates or refuse new devices.
     */
    private Set<String> mAddesses = new HashSet<>();
    private MainActivity mMainActivity;
    private IDeviceListConnection mActions;

    public DevicesListAdapter(Context context, List<DeviceInfo> devices, MainActivity mainActivity, IDeviceListConnection actions) {
        this.mContext = context;
        // The caller's list is stored, not copied, so later changes made here also change the
        // caller's list.
        this.mDevices = devices;
        this.mMainActivity = mainActivity;
        mActions = actions;
    }

    public void add(DeviceInfo dev){
        // Duplicates are found by address alone; a null address counts as one entry, so a second
        // device with a null address is dropped.
        if( mAddesses.contains(dev.getAddress())){
            return;
        }
        mDevices.add(dev);
        mAddesses.add(dev.getAddress());
        notifyDataSetChanged();
    }

    public void addAll(Collection<DeviceInfo> devices){
        // Unlike add, this does not check for duplicates, so callers clear first.
        for(DeviceInfo dev : devices){
            mDevices.add(dev);
            mAddesses.add(dev.getAddress());
        }
        notifyDataSetChanged();
    }

    public void clear(){
        mDevices.clear();
        mAddesses.clear();
        notifyDataSetChanged();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // A group's only child is an action row for the same device, so it returns the group's
        // DeviceInfo.
        return this.mDevices.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return (groupPosition << 0) + childPosition;
    }


    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {

        final Context context = this.mContext;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.device_list_item, null);
        }
        DeviceInfo devInfo = (DeviceInfo) getChild(groupPosition, childPosition);
        final String address = devInfo.getAddress();
        // The name is captured here so the rename sheet's hint shows the name this row displays.
        final String name = NameManager.loadName(mContext, devInfo.getAddress(), devInfo.getName());

        View renameButton = convertView.findViewById(R.id.rename_button);
        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActions.rename(address, name);
            }
        });
        final DeviceInfo dev = devInfo;
        View timerButton = convertView.findViewById(R.id.timer_button);
        // The timer button works only for the connected device, and its image is swapped to match.
        timerButton.setEnabled(dev.isConnected());
        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActions.gotoTimerSettings();
            }
        });

        ImageView timerImage = (ImageView)convertView.findViewById(R.id.timer_image);
        if (dev.isConnected()){
            timerImage.setImageDrawable(mContext.getDrawable(R.drawable.timer_enabled));
        }else{
            timerImage.setImageDrawable(mContext.getDrawable(R.drawable.timer_disabled));
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each device has exactly one child row; a null entry gets none.
        if (this.mDevices.get(groupPosition) == null) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.mDevices.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.mDevices.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView,
                             ViewGroup parent) {

        final Context context = this.mContext;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.device_list_group, null);
        }
        final DeviceInfo dev = (DeviceInfo) getGroup(groupPosition);
        Button groupNameButton = (Button) convertView.findViewById(R.id.groupName);
        // The same displayed name is passed to connect from both the name button and the connect
        // button.
        final String groupName = NameManager.loadName(mContext, dev.getAddress(), dev.getName());
        groupNameButton.setText(groupName);
        groupNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the name opens device control when connected and otherwise starts a
                // connection.
                if (dev.isConnected()) {
                    mActions.gotoToDeviceControl();
                } else {
                    mActions.connect(dev.getAddress(), groupName);
                }
            }
        });

        ImageButton openButton = (ImageButton) convertView.findViewById(R.id.group_button_open);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The isExpanded captured here is the state when the row was drawn, and it decides
                // whether this tap collapses or expands the row.
                if (isExpanded){
                    mActions.collapse(groupPosition);
                }else {
                    mActions.expand(groupPosition);
                }
            }
        });


        ImageButton connectButton = (ImageButton) convertView.findViewById(R.id.bluetooth_connect_button);
        // The selected state reflects the connection, and the connect button uses it to toggle
        // between disconnect and connect.
        connectButton.setSelected(dev.isConnected());

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dev.isConnected()) {
                    mActions.disconnect();
                } else {
                    mActions.connect(dev.getAddress(), groupName);
                }
            }
        });
        openButton.setSelected(isExpanded);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
