/*
 * Lists the device's stored timers and routes edits to them. updateTimers rebuilds the adapter
 * from the device's timer array, skipping empty slots, and shows the new-timer buttons only when
 * getFirstTimerAvailable reports a free slot. Tapping a row opens NewTimerFragment with that
 * timer's own slot index; the new-timer buttons open it with mNextPosition instead. As the
 * adapter's ITimerActions, the fragment turns toggle and delete requests into SetTimerCommands.
 * Each SUCCESS completion refreshes the list, and so does onResume.
 */
package it.infofactory.arblu.ecodry.activities.fragments.timer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import it.arblu.ecodry.R;
import it.infofactory.arblu.ecodry.activities.EcodyFragment;
import it.infofactory.arblu.ecodry.activities.fragments.deviceControl.DeviceHomeFragment;
import it.infofactory.arblu.ecodry.model.NameManager;
import it.infofactory.arblu.ecodry.model.Timer;
import it.infofactory.arblu.ecodry.rxBLE.SetTimerCommand;
import it.infofactory.core.ble.DeviceInfo;

import java.util.ArrayList;

public class TimerListFragment extends EcodyFragment implements ITimerActions {

    private static final String TAG = "if.TimerListFragment";
    private ImageButton mBackBtn;
    private ListView listView;
    private TimersAdapter adapter;
    private ImageButton mLeftMenuButton;
    private Button mNewTimerButton;
    private ImageButton mNewTimerImageButton;
    private TextView mDeviceName;
    /**
     * Free slot index cached by updateTimers; -1 means none is free, and the new-timer buttons are
     * then hidden.
     */
    private int mNextPosition = -1;

    private void onTimerSelected(int position, boolean isnew) {
        Log.d(TAG, "onTimerSelected with position " + position + " isnew " + isnew);
        EcodyFragment fragment = NewTimerFragment.newInstance(position, isnew);
        // Lets NewTimerFragment's cancel and save-success navigation return to this list.
        fragment.setBackFragment(this);
        getMainActivity().gotoFragment(fragment, false);
    }

    private void updateTimers(){
        // Rows and slots can differ, because skipped slots leave gaps: slots [A, null, B] give A
        // at row 0 and B at row 1. That is why callers map a row back to its slot through
        // getPosition().
        adapter.clear();
        for (Timer timer : getEcodryApplication().getEcodryDeviceinfo().getTimers()) {
            //mostro il timer solo se non è null e giorni != 0
            if (timer!=null && timer.getDays()!=0) {
                adapter.add(timer);
            }
        }
        adapter.notifyDataSetChanged();
        mNextPosition = getEcodryApplication().getEcodryDeviceinfo().getFirstTimerAvailable();
        // Both new-timer buttons are hidden together so neither can open a form with slot -1.
        if (mNextPosition == -1) {
            mNewTimerButton.setVisibility(View.GONE);
            mNewTimerImageButton.setVisibility(View.GONE);
        } else {
            mNewTimerButton.setVisibility(View.VISIBLE);
            mNewTimerImageButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void delete(final int position) {
        Log.d(TAG, "delete position " + position);
        // Nothing is sent unless the user confirms; cancelling only closes the dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setMessage(R.string.conferma_cancellazione_timer);
        alert.setPositiveButton(R.string.default_delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The row index is resolved when the user confirms, against whatever the adapter
                // holds at that moment.
                Timer old = adapter.getItem(position);
                //creo il timer con solo la posizione
                Timer newTimer= new Timer();
                newTimer.setPosition(old.getPosition());
                // The list is rebuilt only once the command reports SUCCESS.
                SetTimerCommand setTimer = new SetTimerCommand(getEcodryApplication().getEcodryDeviceinfo(), newTimer);
                getMainActivity().runCommand(setTimer, true);
            }
        });

        alert.setNegativeButton(R.string.default_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });
        alert.show();
    }

    @Override
    public String getFragmentName() {
        return getClass().getName();
    }

    @Override
    public void onCommandCompleted(String address, String event, Integer code) {
        super.onCommandCompleted(address, event, code);
        // Every successful timer command, whether toggle, delete or save, re-reads the timer
        // array.
        if (SetTimerCommand.SUCCESS.equalsIgnoreCase(event)) {
            Log.d(TAG, "onCommandCompleted in device with address [" + address + "]");
            updateTimers();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.timer_list_fragment, container, false);

        mBackBtn = (ImageButton) rootView.findViewById(R.id.back_button);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back opens a new DeviceHomeFragment rather than using a stored back fragment.
                DeviceHomeFragment fragment = new DeviceHomeFragment();
                getMainActivity().gotoFragment(fragment, false);
            }
        });

        listView = (ListView) rootView.findViewById(R.id.timer_list);
        // The adapter starts empty and is filled by updateTimers; passing this fragment routes row
        // button clicks to toggleState and delete.
        adapter = new TimersAdapter(getActivity(), R.layout.timer_item, new ArrayList<Timer>(), this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the timer's slot index, not the row index.
                onTimerSelected(adapter.getItem(position).getPosition(), false);
            }
        });


        mLeftMenuButton = (ImageButton)rootView.findViewById(R.id.left_menu_btn);
        mLeftMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDrawer();
            }
        });

        mNewTimerButton = (Button) rootView.findViewById(R.id.new_timer_button);
        mNewTimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the slot found by the last updateTimers call.
                onTimerSelected(mNextPosition, true);

            }
        });

        mNewTimerImageButton =(ImageButton)rootView.findViewById(R.id.new_timer_imgbtn);
        mNewTimerImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTimerSelected(mNextPosition, true);

            }
        });

        mDeviceName  = (TextView)rootView.findViewById(R.id.device_name);
        DeviceInfo deviceInfo = getEcodryApplication().getEcodryDeviceinfo();
        // The shown name comes from NameManager, using the device's address and its reported name.
        String nameToShow = NameManager.loadName(getContext(), deviceInfo.getAddress(), deviceInfo.getName());
        mDeviceName.setText(nameToShow);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTimers();
    }

    @Override
    public void toggleState(int position) {
        Log.d(TAG, "change state for timer in position " + position);
        // Toggles through a copy with the active flag flipped; the row shows the new state only
        // after the SUCCESS refresh.
        Timer old = adapter.getItem(position);
        Timer copy = old.copy();
        copy.setActive(!old.isActive());
        SetTimerCommand setTimer = new SetTimerCommand(getEcodryApplication().getEcodryDeviceinfo(), copy);
        getMainActivity().runCommand(setTimer, true);
    }
}
