/*
 * Turns each Timer into a list row showing its days, a "from H:MM to H:MM" line, and toggle and
 * delete buttons. Button clicks pass the row position to the ITimerActions given at construction,
 * which sends the device commands.
 */
package it.infofactory.arblu.ecodry.activities.fragments.timer;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import it.arblu.ecodry.R;
import it.infofactory.arblu.ecodry.model.EcodryDeviceInfo;
import it.infofactory.arblu.ecodry.model.Timer;

import java.text.DecimalFormat;
import java.util.List;

public class TimersAdapter extends ArrayAdapter<Timer> {
    private static final String TAG = "if.TimersAdapter";

    /**
     * Pads minutes to two digits while hours stay unpadded, e.g. "from 9:07 to 10:30".
     */
    private DecimalFormat mIntegerFormat = new DecimalFormat("00");

    private ITimerActions mActions;

    public TimersAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<Timer> objects, ITimerActions actions) {
        super(context, resource, objects);
        mActions = actions;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Log.d(TAG, "getView with position " + position);
        // Recycled rows are reused; only a null convertView inflates timer_item, whatever resource
        // was passed to the constructor.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.timer_item, parent, false);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.timerDays);

        Timer timer = getItem(position);
        textView.setText(EcodryDeviceInfo.getDays(getContext(), timer.getDays()));

        TextView infoTextView = (TextView) convertView.findViewById(R.id.timer_info);
        String info = getContext().getString(R.string.timer_from).toLowerCase() + " ";
        info += timer.getFromHour() + ":" + mIntegerFormat.format(timer.getFromMinute());
        info += " " + getContext().getString(R.string.timer_to).toLowerCase();
        info += " " + timer.getToHour() + ":" + mIntegerFormat.format(timer.getToMinute());
        infoTextView.setText(info);

        ImageButton stateBtn = (ImageButton) convertView.findViewById(R.id.timer_enabled);
        // The selected state mirrors the timer's active flag.
        stateBtn.setSelected(timer.isActive());
        // Listeners are replaced on every bind so a recycled row reports its current position, not
        // the one it had before.
        stateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mActions.toggleState(position);

            }
        });

        ImageButton deleteBtn = (ImageButton) convertView.findViewById(R.id.delete_timer);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Deletion confirmation and the device command are left to the ITimerActions
                // implementation.
                mActions.delete(position);

            }
        });
        return convertView;
    }
}
