/*
 * Edits one slot of the device's timer array. onCreateView wires two 24-hour pickers, a day
 * spinner and cancel/save buttons, and reads the slot index and new/edit flag from the arguments
 * that newInstance stores. onResume fills the form from the timer already in that slot, if there
 * is one. saveTimer builds the timer to store and hands a SetTimerCommand to the main activity;
 * only a SUCCESS completion returns to the back fragment. Both picker listeners share
 * mDisableTimePickerListener, so a change one listener makes to the other picker doesn't trigger a
 * second round of adjustments.
 */
package it.infofactory.arblu.ecodry.activities.fragments.timer;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import it.arblu.ecodry.R;
import it.infofactory.arblu.ecodry.activities.EcodyFragment;
import it.infofactory.arblu.ecodry.model.EcodryDeviceInfo;
import it.infofactory.arblu.ecodry.model.Timer;
import it.infofactory.arblu.ecodry.rxBLE.SetTimerCommand;

public class NewTimerFragment extends EcodyFragment {

    private static final String TAG = "if.NewTimerFragment";

    /**
     * Slot index into the device's timer array; onResume and saveTimer index the array with it, so
     * it must come from the "position" argument before either runs.
     */
    private int mPosition = -1;
    private boolean mIsNew = true;
    TextView mTimerTitleLabel;
    TimePicker mTimePickerFrom;
    TimePicker mTimePickerTo;
    Spinner mSelectDaySpinner;
    Button mCancelTimerBtn, mSaveTimerBtn;
    private ImageButton mLeftMenuButton;

    // maps the spinner position to the day bit mask sent to the device
    private byte getSelectedDayValue(int position) {
        switch (position) {
            case 0:
                // Position 0 maps to the high bit (0x80, which is -128 as a signed byte), and
                // positions 1 to 7 map to single bits 1 through 64; any other position gives 0,
                // and TimerListFragment hides timers whose days value is 0.
                return -128;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 4;
            case 4:
                return 8;
            case 5:
                return 16;
            case 6:
                return 32;
            case 7:
                return 64;
        }
        return 0;
    }

    /**
     * Keys "position" and "isNew" must match those read back in onCreateView.
     */
    public static NewTimerFragment newInstance(int position, boolean isNew) {
        NewTimerFragment myFragment = new NewTimerFragment();

        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putBoolean("isNew", isNew);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public String getFragmentName() {
        return getClass().getName();
    }

    @Override
    public void onCommandCompleted(String address, String event, Integer code) {
        super.onCommandCompleted(address, event, code);
        // Only SUCCESS leaves the form; any other event keeps it open so the user can retry.
        if (SetTimerCommand.SUCCESS.equalsIgnoreCase(event)) {
            Log.d(TAG, "onCommandCompleted in device with address [" + address + "]");
            getMainActivity().gotoFragment(getBackFragment(), false);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.timer_set, container, false);

        mTimerTitleLabel = (TextView) rootView.findViewById(R.id.timer_title);


        mTimePickerFrom = (TimePicker) rootView.findViewById(R.id.timePickerFrom);
        mTimePickerFrom.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Set calls made below fire the other picker's listener, which returns here
                // because the flag is already raised.
                if (mDisableTimePickerListener) return;
                mDisableTimePickerListener = true;
                // Keeps To after From: To's hour is raised to From's, then To is pushed one minute
                // past From when the hours match (into the next hour from minute 59; at 23:59,
                // the pair becomes 23:58-23:59).
                if (mTimePickerTo.getCurrentHour() < view.getCurrentHour()) {
                    mTimePickerTo.setCurrentHour(view.getCurrentHour());
                }
                // Example: From becomes 9:59 while To is 9:40, so To becomes 10:00.
                if (mTimePickerTo.getCurrentHour() == view.getCurrentHour() &&
                        mTimePickerTo.getCurrentMinute() <= view.getCurrentMinute()) {
                    if (view.getCurrentMinute() < 59) {
                        mTimePickerTo.setCurrentMinute(view.getCurrentMinute() + 1);
                    } else if (view.getCurrentHour() < 23) {
                        mTimePickerTo.setCurrentHour(view.getCurrentHour() + 1);
                        mTimePickerTo.setCurrentMinute(0);
                    } else {
                        view.setCurrentMinute(58);
                        mTimePickerTo.setCurrentMinute(59);
                    }
                }
                // Cleared only after both adjustments, so later user edits are handled again.
                mDisableTimePickerListener = false;
            }
        });
        // From's listener reads this field only when a time changes, by which point it has been
        // assigned.
        mTimePickerTo = (TimePicker) rootView.findViewById(R.id.timePickerTo);
        mTimePickerTo.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                if (mDisableTimePickerListener) return;
                mDisableTimePickerListener = true;
                // Mirror of the From listener: From is pulled back so it stays strictly before To
                // (into the previous hour from minute 0; at 0:00, the pair becomes 0:00-0:01).
                if (mTimePickerFrom.getCurrentHour() > view.getCurrentHour()) {
                    mTimePickerFrom.setCurrentHour(view.getCurrentHour());
                }
                if (mTimePickerFrom.getCurrentHour() == view.getCurrentHour() &&
                        mTimePickerFrom.getCurrentMinute() >= view.getCurrentMinute()) {
                    if (view.getCurrentMinute() > 0) {
                        mTimePickerFrom.setCurrentMinute(view.getCurrentMinute() - 1);
                    } else if (view.getCurrentHour() > 0) {
                        mTimePickerFrom.setCurrentHour(view.getCurrentHour() - 1);
                        mTimePickerFrom.setCurrentMinute(59);
                    } else {
                        view.setCurrentMinute(1);
                        mTimePickerFrom.setCurrentMinute(0);
                    }
                }
                mDisableTimePickerListener = false;
            }
        });

        mSelectDaySpinner = (Spinner) rootView.findViewById(R.id.select_day);

        mCancelTimerBtn = (Button) rootView.findViewById(R.id.timer_cancel_button);
        mCancelTimerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().gotoFragment(getBackFragment(), false);
            }
        });

        mSaveTimerBtn = (Button) rootView.findViewById(R.id.timer_save_button);
        mSaveTimerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTimer();
            }
        });

        // Starts To one minute after From's default so that a fresh form opens in order; this
        // fires To's listener, which finds the pair already ordered.
        mTimePickerTo.setCurrentMinute(mTimePickerFrom.getCurrentMinute() + 1);


        // Default -1 only applies if the argument is missing; newInstance always supplies it.
        mPosition = getArguments().getInt("position", -1);
        mIsNew = getArguments().getBoolean("isNew");

        mTimePickerTo.setIs24HourView(true);
        mTimePickerFrom.setIs24HourView(true);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: position " + mPosition + " isnew " + mIsNew);
        // A null slot keeps the picker defaults and spinner selection, which is the case for a
        // brand-new timer.
        Timer timer = getEcodryApplication().getEcodryDeviceinfo().getTimers()[mPosition];
        if (timer != null) {
            mTimePickerFrom.setCurrentHour(timer.getFromHour());
            mTimePickerFrom.setCurrentMinute(timer.getFromMinute());
            mTimePickerTo.setCurrentHour(timer.getToHour());
            mTimePickerTo.setCurrentMinute(timer.getToMinute());
            // The spinner index is derived from the stored day value by EcodryDeviceInfo.getDays.
            mSelectDaySpinner.setSelection(EcodryDeviceInfo.getDays(timer.getDays()));
        }
        if (mIsNew) {
            mTimerTitleLabel.setText(getResources().getString(R.string.timer_new_title));
        } else {
            mTimerTitleLabel.setText(getResources().getString(R.string.timer_title));
        }
    }

    /**
     * Shared by both picker listeners to block re-entry while one adjusts the other.
     */
    private boolean mDisableTimePickerListener = false;

    public void saveTimer(){
        // Reads the slot again at save time; an empty slot gets a new Timer tagged with the slot
        // index, and an occupied one is edited through copy().
        Timer timer = getEcodryApplication().getEcodryDeviceinfo().getTimers()[mPosition];
        Timer timerToSave;
        if (timer==null){
            timerToSave= new Timer();
            timerToSave.setPosition(mPosition);
        }else{
            timerToSave= timer.copy();
        }
        // Spinner position is turned into the day bit mask by getSelectedDayValue.
        timerToSave.setDays(getSelectedDayValue(mSelectDaySpinner.getSelectedItemPosition()));
        timerToSave.setFromHour(mTimePickerFrom.getCurrentHour());
        timerToSave.setFromMinute(mTimePickerFrom.getCurrentMinute());
        timerToSave.setToHour(mTimePickerTo.getCurrentHour());
        timerToSave.setToMinute(mTimePickerTo.getCurrentMinute());
        // A saved timer is always active, even when the timer being edited was off.
        timerToSave.setActive(true);

        // build the new Timer and send a command
        SetTimerCommand setTimer = new SetTimerCommand(getEcodryApplication().getEcodryDeviceinfo(), timerToSave);
        // The device's reply arrives in onCommandCompleted, which navigates back on SUCCESS.
        getMainActivity().runCommand(setTimer, true);
    }
}
