/*
 * Drives one connected device: a rotary knob sets a run time in minutes, a bottom sheet sets a
 * start delay, and a switch sends start or stop commands. Knob, delay and switch write into the
 * application's EcodryDeviceInfo, and updateState reads it back to pick one of four displays:
 * delay pending, running, weekly timer or idle. Resume, switch changes and command completions all
 * go through updateState. The activity's stopUpdate is called before a start, and startUpdate is
 * called again on resume or when a start or stop reports success.
 */
package it.infofactory.arblu.ecodry.activities.fragments.deviceControl;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import it.arblu.ecodry.R;
import it.infofactory.android.utils.RoundKnobButton;
import it.infofactory.arblu.ecodry.activities.EcodyFragment;
import it.infofactory.arblu.ecodry.activities.MainActivity;
import it.infofactory.arblu.ecodry.activities.fragments.deviceList.DeviceListFragment;
import it.infofactory.arblu.ecodry.activities.fragments.timer.TimerListFragment;
import it.infofactory.arblu.ecodry.model.EcodryDeviceInfo;
import it.infofactory.arblu.ecodry.model.NameManager;
import it.infofactory.arblu.ecodry.rxBLE.StartCommand;
import it.infofactory.arblu.ecodry.rxBLE.StopCommand;

import java.text.DecimalFormat;

public class DeviceHomeFragment extends EcodyFragment implements ISetDelayAction {

    private static final String TAG = "if.DeviceHomeFragment";

    private RoundKnobButton minuteKnob;
    private RelativeLayout mTimeMainContainer;
    private RelativeLayout mTimeMinuteKnobContainer;
    private RelativeLayout mTimeHourKnobContainer;
    private ImageButton mLeftMenuButton;
    private ImageButton mBackBtn;

    private TextView mTimerTitleLabel;
    private TextView mTimeKnobLabel;

    private TextView mDelayedStartValue;

    /**
     * Run time chosen on the knob, in minutes; 0 means no time set, and a start is then refused.
     */
    private int mTimerDuration=0;
    /**
     * Start delay in minutes, set through setDelay and sent with the start command.
     */
    private int mDelayedStartDuration =0;
    private TextView mTimeKnobMinuteValue;
    private TextView mTimeKnobHourValue;

    /**
     * Pads the minute field to two digits, e.g. 5 becomes "05".
     */
    DecimalFormat mIntegerFormat = new DecimalFormat("00");
    private Switch mStartButton;
    private View mDelayedView;
    /**
     * True only in the idle display; while false, taps on the delay view are ignored.
     */
    private boolean canChangeDelay=true;
    /**
     * Set while code calls setChecked on the switch, so the listener returns early and sends no
     * command for that change.
     */
    private boolean mSkipChangeStateEvent=false;

    private TextView mDelayerdStateTitle;

    private TextView mDeviceName;
    private boolean mPulseVisible =true;
    private Handler mPulseHandler = new Handler();
    private TextView mHourMinuteSeparator;
    /**
     * Guards against posting the pulse runnable twice, which would stack callbacks and make the
     * separator blink faster.
     */
    private boolean mPulseAlreadyStarted=false;


    private void setDelayLabel( int delayTime )  {
        mTimerTitleLabel.setText(R.string.timer);

        int hours = delayTime/60;
        int minutes = delayTime %60;

        String strTime;

        // Formats minutes as HH:MM, e.g. 125 gives "02:05"; the hours grow past two digits above
        // 99 hours.
        strTime = String.format("%02d",hours)+":"+String.format("%02d",minutes);

        mDelayedStartValue.setText( strTime);
    }


    /**
     * Maps a duration in minutes to a knob angle: 0 maps to 0 degrees, 90 is pinned at 359 just
     * short of a full turn, and any other value moves one angle step per minute above
     * MIM_TIMER_MINUTE, so the minimum itself sits at one step.
     */
    private void setRotor( int duration) {
        if ( duration == 0 ) {
            minuteKnob.setRotorPosAngle( 0);
        }
        else if ( duration == 90 ) {
            minuteKnob.setRotorPosAngle( 359);
        }
        else {
            float angleStep = 360.0f/ EcodryDeviceInfo.getTimeMinuteDiff();

            float angle = angleStep * ( duration - EcodryDeviceInfo.MIM_TIMER_MINUTE + 1.0f );
            minuteKnob.setRotorPosAngle( angle );
        }
    }

    private void setTimeLabel(int duration ) {
        // Splits minutes for the knob display, e.g. 75 shows hour "1" and minute "15"; only the
        // minute is zero-padded.
        int minute = duration %60;
        String minuteStr = mIntegerFormat.format(minute);
        mTimeKnobMinuteValue.setText(minuteStr);
        int hour = duration /60;
        mTimeKnobHourValue.setText(hour+"");
    }

    /**
     * Redraws controls from EcodryDeviceInfo; changeRotorState is false when the knob should keep
     * its current position, as after a local switch toggle or on resume.
     */
    private void updateState(boolean changeRotorState) {
        mSkipChangeStateEvent=true;

        if ( getMainActivity() == null )
            return;
        EcodryDeviceInfo info = getMainActivity().getEcodryApplication().getEcodryDeviceinfo();



        if ( info != null) {
            info.hasActiveTimers();
            // A pending delay takes priority over the on checks below, so a device waiting to
            // start shows the delay countdown and the queued run time.
            if ( info.getRemainingDelayTime() > 0 ){
                /** cooking while dealy */


                mTimerDuration = info.getRemainingTurnOnTime();
                mDelayedStartValue.setVisibility(View.VISIBLE);
                mStartButton.setChecked(true);
                setTimeLabel( info.getRemainingTurnOnTime());
                mDelayerdStateTitle.setText(getString(R.string.device_control_delayed_start_state));
                setDelayLabel(info.getRemainingDelayTime());
                if ( changeRotorState )
                    setRotor(info.getRemainingTurnOnTime());
                canChangeDelay=false;
                minuteKnob.setEnabled(false);

                // The pulse is posted only on the first non-idle update; later refreshes leave the
                // running loop alone.
                if ( !mPulseAlreadyStarted ) {
                    mPulseAlreadyStarted=true;
                    mPulseHandler.postDelayed( mPulseRunnaable,1000);
                }

            }
            else if ( info.isOn() && (info.getRemainingTurnOnTime() > 0 ) ) {
                /** cooking */

                mTimerDuration = info.getRemainingTurnOnTime();
                // Running with a countdown: the delay value is hidden, so the remaining time
                // written into it by setDelayLabel is not seen.
                mStartButton.setChecked(true);
                setTimeLabel( info.getRemainingTurnOnTime());
                mDelayedStartValue.setVisibility(View.INVISIBLE);
                mDelayerdStateTitle.setText(R.string.device_control_ecodry_attivo);
                setDelayLabel(info.getRemainingTurnOnTime());
                if ( changeRotorState )
                    setRotor(info.getRemainingTurnOnTime());
                canChangeDelay=false;
                minuteKnob.setEnabled(false);

                if ( !mPulseAlreadyStarted ) {
                    mPulseAlreadyStarted=true;
                    mPulseHandler.postDelayed( mPulseRunnaable,1000);
                }

            }
            else if ( info.isOn() && (info.getRemainingDelayTime() == 0) && ( info.getRemainingTurnOnTime() == 0))  {
                /** weekly timer */


                mTimerDuration = info.getRemainingTurnOnTime();
                // On with no delay and no remaining time is treated as a weekly timer run; the
                // delay value ends blank and the timer title shows the weekly timer text.
                mStartButton.setChecked(true);
                setTimeLabel( info.getRemainingTurnOnTime());
                mDelayerdStateTitle.setText(getString(R.string.device_control_delayed_stop_state));
                setDelayLabel(info.getRemainingTurnOnTime());
                if ( changeRotorState )
                    setRotor(info.getRemainingTurnOnTime());
                mDelayedStartValue.setText("");
                mDelayerdStateTitle.setText(R.string.device_control_ecodry_attivo);
                mTimerTitleLabel.setText(R.string.device_control_timer_settimanale);
                canChangeDelay=false;
                minuteKnob.setEnabled(false);

                if ( !mPulseAlreadyStarted ) {
                    mPulseAlreadyStarted=true;
                    mPulseHandler.postDelayed( mPulseRunnaable,1000);
                }

            }
            else {
                /** not cooking set timer */
                mDelayedStartValue.setVisibility(View.VISIBLE);
                // Idle: the knob shows the locally chosen duration, not the device's remaining
                // time.
                setTimeLabel(mTimerDuration);
                // Goes through setDelay, so the device's stored delay is also copied into
                // mDelayedStartDuration and written back to the device info.
                setDelay(info.getDelay());
                mStartButton.setChecked(false);
                mDelayedView.setEnabled(true);
                mDelayerdStateTitle.setText(getString(R.string.device_control_delayed_start_title));
                canChangeDelay=true;
                minuteKnob.setEnabled(true);

                // Stops the blinking and leaves the separator visible, since the runnable may have
                // stopped on a hidden frame.
                mPulseHandler.removeCallbacks(mPulseRunnaable);
                mPulseAlreadyStarted=false;
                mHourMinuteSeparator.setVisibility(View.VISIBLE);
            }

            // The knob's look follows the device's on flag in every branch, including idle.
            if( info.isOn() )
                minuteKnob.SetState(true);
            else
                minuteKnob.SetState(false);



        }

        mSkipChangeStateEvent=false;
    }


    /**
     * On disconnect the screen is replaced by a new device list.
     */
    @Override
    public void didDisconnected(String deviceAddress) {
        super.didDisconnected(deviceAddress);
        Log.d(TAG,"didDisconnected device with address ["+deviceAddress+"]");
        DeviceListFragment fragment = new DeviceListFragment();

        getMainActivity().gotoFragment( fragment, false );
    }

    @Override
    public String getFragmentName() {
        return this.getClass().getName();
    }

    @Override
    public void onCommandCompleted(String macAddress, String result, Integer status) {
        super.onCommandCompleted(macAddress, result, status);

        // Redraws first, moving the rotor to the device's remaining time, whatever the result.
        updateState( true );

        // Polling restarts only when the result matches a start or stop success string, ignoring
        // case; other results leave it as the switch left it.
        if ( StartCommand.SUCCESS.equalsIgnoreCase(result)
              ||  StopCommand.SUCCESS.equalsIgnoreCase(result) ) {

            getMainActivity().startUpdate();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        View view =   inflater.inflate(R.layout.instant_cook_fragment, container, false);

        mLeftMenuButton = (ImageButton)view.findViewById(R.id.left_menu_btn);
        mLeftMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDrawer();
            }
        });

        mTimerTitleLabel = (TextView)view.findViewById(R.id.timer_title);
        mBackBtn = (ImageButton)view.findViewById(R.id.back_button);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TimerListFragment fragment = new TimerListFragment();
                getMainActivity().gotoFragment( fragment, true );

            }
        });

        mTimeMainContainer = (RelativeLayout)view.findViewById(R.id.time_knob_block);
        mTimeMinuteKnobContainer = (RelativeLayout)view.findViewById(R.id.time_minute);

        mTimeKnobHourValue = (TextView)view.findViewById(R.id.knob_data_time_hour_value);
        mTimeKnobMinuteValue= (TextView)view.findViewById(R.id.knob_data_time_minute_value);

        mTimeKnobLabel = (TextView)view.findViewById(R.id.knob_data_label);

        // The knob is built in code and sized through the application's Scale(400), then added
        // into the minute container from the layout.
        minuteKnob = new RoundKnobButton(this.getActivity(),R.drawable.rotor_background,R.drawable.rotor_controller_blu,R.drawable.rotor_controller_grigio,getEcodryApplication().Scale(400),getEcodryApplication().Scale(400));
        // Tapping is disabled, so only rotation changes the duration.
        minuteKnob.setDisableTap(true);

        minuteKnob.SetState(false);
        mTimeMinuteKnobContainer.addView(minuteKnob);

        minuteKnob.SetListener(new RoundKnobButton.RoundKnobButtonListener() {
            @Override
            public void onRotate(int percentage) {
                Log.d(TAG,"onRotate "+percentage);

                // Turns the knob's percentage into minutes: 0 gives MIM_TIMER_MINUTE, 50 gives the
                // minimum plus half of (getTimeMinuteDiff() + 1), rounded.
                int minutes = Math.round(EcodryDeviceInfo.MIM_TIMER_MINUTE+percentage*(EcodryDeviceInfo.getTimeMinuteDiff()+1.0f)/100.0f);
                mTimerDuration = minutes;
                // Stored on the device info right away, so onResume reads it back through
                // getDuration.
                getEcodryApplication().getEcodryDeviceinfo().setDuration(minutes);
                setRotor(mTimerDuration);
                setTimeLabel(mTimerDuration);

            }

            @Override
            public void onStateChange(boolean newstate) {
                Log.d(TAG,"onStateChange newstate"+newstate);

            }
        });




        mStartButton = (Switch) view.findViewById( R.id.startButton );
        mStartButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                EcodryDeviceInfo info = getEcodryApplication().getEcodryDeviceinfo();

                if ( info != null) {

                    if ( isChecked ) {

                        if ( mSkipChangeStateEvent)
                            return;

                        // stopUpdate is called only on the start path, before the duration check;
                        // the no-duration path calls startUpdate again.
                        getMainActivity().stopUpdate();
                        // With no duration set, a notice shows for 3 seconds, polling resumes and
                        // the switch reverts without a stop being sent.
                        if ( mTimerDuration == 0 ) {

                            final MainActivity mainActivity = getMainActivity();
                            if ( mainActivity != null ) {
                                mainActivity.showDialog("",mainActivity.getString(R.string.device_timer_not_set));

                                Runnable dismissDialogTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        mainActivity.closeDialog();
                                    }
                                };
                                Handler closeDialogHandler = new Handler();
                                closeDialogHandler.postDelayed(dismissDialogTask,3000);
                                mainActivity.startUpdate();

                            }
                            mSkipChangeStateEvent=true;
                            mStartButton.setChecked(false);
                            mSkipChangeStateEvent=false;
                            info.setOn(false);
                        }
                        else {

                            // The device info is updated at once, before any reply, so the
                            // updateState call below already draws the running display.
                            StartCommand cmd = new StartCommand(getEcodryApplication().getEcodryDeviceinfo(),mTimerDuration,mDelayedStartDuration);
                            getMainActivity().runCommand(cmd,true);
                            info.setRemainingTurnOnTime(mTimerDuration);
                            info.setOn( true);
                        }

                    }
                    else {
                        // Ignores the unchecked event that updateState causes, as above.
                        if ( mSkipChangeStateEvent)
                            return;
                        StopCommand cmd = new StopCommand(getEcodryApplication().getEcodryDeviceinfo());
                        getMainActivity().runCommand(cmd,true);
                        info.setOn( false);


                    }
                    // Redraws without moving the rotor, so the knob stays where the user left it.
                    updateState(false);
                }

            }
        });

        // Keeps a reference to the fragment, because inside the anonymous listener "this" is the
        // listener.
        DeviceHomeFragment instance = this;
        mDelayedView = view.findViewById(R.id.delayed_start_view);
        mDelayedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if( !canChangeDelay )
                    return;

                // The sheet opens on the device's stored delay and reports back through this
                // fragment's setDelay.
                DelayStartSheetDialogFragment del = DelayStartSheetDialogFragment.newInstance(getEcodryApplication().getEcodryDeviceinfo().getDelay());

                del.setActions( instance );
                del.show(getMainActivity().getSupportFragmentManager(),"");
            }
        });


        mDelayedStartValue = (TextView)view.findViewById( R.id.delay_start_value );

        mDelayerdStateTitle = (TextView)view.findViewById( R.id.delayed_state_title );

        mDeviceName = (TextView) view.findViewById(R.id.device_name);

        mHourMinuteSeparator = (TextView)view.findViewById(R.id.knob_data_time_separator_value);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"onResume event");

        // The duration is reloaded from the device info, so a value set on the knob survives
        // leaving and returning to the screen.
        mTimerDuration = getEcodryApplication().getEcodryDeviceinfo().getDuration();

        updateState(false);
        // The rotor is set through post, so it runs after the view hierarchy is attached rather
        // than during onResume.
        mTimeMainContainer.post(new Runnable() {
            @Override
            public void run() {
                setRotor(mTimerDuration);

            }
        });

        // Shows the stored name for this device's address, or the ecodry string when none is
        // saved.
        mDeviceName.setText(NameManager.loadName(getContext(),getEcodryApplication().getEcodryDeviceinfo().getAddress(),getString(R.string.ecodry)));

        setTimeLabel(mTimerDuration);

        // Guarded because the fragment may not be attached to the main activity.
        if ( getMainActivity() != null )
            getMainActivity().startUpdate();

        Log.d(TAG,"onResume event end");
    }

    @Override
    public void onPause() {
        super.onPause();
        // The blinking stops off screen; updateState starts it again on resume.
        mPulseHandler.removeCallbacks(mPulseRunnaable);
        mPulseAlreadyStarted=false;
    }

    /**
     * Callback from the delay sheet, also used by the idle branch of updateState; it takes
     * minutes, stores them locally and on the device info, and shows them as HH:MM.
     */
    @Override
    public void setDelay(int delay) {
        mDelayedStartDuration = delay;
        getEcodryApplication().getEcodryDeviceinfo().setDelay(mDelayedStartDuration);

        setDelayLabel(mDelayedStartDuration);
    }



    /** Blinks the hour/minute separator once per second while the device is running. */
    private Runnable mPulseRunnaable = new Runnable() {
        @Override
        public void run() {

            if (  mPulseVisible ) {
                mHourMinuteSeparator.setVisibility(View.VISIBLE);
            }
            else {
                mHourMinuteSeparator.setVisibility(View.INVISIBLE);
            }

            mPulseVisible = !mPulseVisible;

            // Reschedules itself every second until updateState removes it in the idle branch or
            // the screen pauses, giving one second visible and one second hidden.
            mPulseHandler.postDelayed(mPulseRunnaable,1000);
        }
    };

}
