/*
 * Bottom sheet that lets the user pick a start delay in hours and minutes; the delay goes in and
 * comes out as a total count of minutes. The caller builds it with newInstance, registers a
 * callback with setActions, and receives the choice through ISetDelayAction.setDelay when Save is
 * pressed.
 */
package it.infofactory.arblu.ecodry.activities.fragments.deviceControl;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TimePicker;

import it.arblu.ecodry.R;
import it.infofactory.android.utils.TimePickerUtils;

public class DelayStartSheetDialogFragment extends BottomSheetDialogFragment
{
    public static DelayStartSheetDialogFragment newInstance( int delay) {
        DelayStartSheetDialogFragment f = new DelayStartSheetDialogFragment();

        Bundle args = new Bundle();
        // The delay is kept in the arguments bundle, so onCreateView reads it from there rather
        // than from a field.
        args.putInt("delay", delay);
        f.setArguments(args);

        return f;
    }
    private TimePicker mTimePicker;

    private ISetDelayAction mActions;

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState)
    {
        View contentView = inflater.inflate( R.layout.control_device_delayed_start, container, false);
        mTimePicker = (TimePicker) contentView.findViewById(R.id.delayed_time);

        int delay = getArguments().getInt("delay",0);

        mTimePicker.setIs24HourView(true);
        
        // Splits total minutes into picker fields, e.g. 135 becomes hour 2 and minute 15.
        mTimePicker.setCurrentHour(delay/60);
        mTimePicker.setCurrentMinute(delay%60);
        TimePickerUtils.setTimePickerInterval(mTimePicker, 1, 0, 1,0,59);

        Button cancelButton = (Button) contentView.findViewById(R.id.delayed_start_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DelayStartSheetDialogFragment.this.dismiss();
            }
        });
        Button confirmButton = (Button) contentView.findViewById(R.id.delayed_start_save);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( mActions != null)
                    mActions.setDelay( mTimePicker.getCurrentHour()*60+mTimePicker.getCurrentMinute());
                DelayStartSheetDialogFragment.this.dismiss();
            }
        });

        return contentView;
    }


    public void setActions( ISetDelayAction actions ) {
        mActions = actions;
    }
}
