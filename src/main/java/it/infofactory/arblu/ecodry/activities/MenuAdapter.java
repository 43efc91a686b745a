/*
 * Feeds a ListView with string labels, inflating a row layout for each item and tinting the one
 * row whose position equals the stored selection. setSelected moves that position and asks the
 * list to redraw.
 */
package it.infofactory.arblu.ecodry.activities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.arblu.ecodry.R;

public class MenuAdapter extends ArrayAdapter<String> {
    /**
     * Highlighted row position. It starts at 0, so the first item is marked before any tap, and a
     * value outside the list highlights no row.
     */
    private int selectedItem = 0;

    public MenuAdapter(Context context, String[] items) {
        // Resource id 0 is passed because getView inflates R.layout.menu_item itself.
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
// Get the data item for this position
        String label = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.menu_item, parent, false);
        }
        // Both branches set a background because a recycled convertView may still carry the
        // highlight of the row it showed before.
        if(position == selectedItem){
            // highlight the selected item
            convertView.setBackgroundColor(Color.parseColor("#330095d8"));
        }else{
            convertView.setBackgroundColor(Color.parseColor("#00000000"));
        }

        TextView menuLabel = (TextView) convertView.findViewById(R.id.menu_item_label);
        // Typeface, spacing and size are reapplied on every bind, so a recycled row never keeps
        // other styling.
        menuLabel.setTypeface(null, Typeface.NORMAL);
        menuLabel.setLetterSpacing(0);
        menuLabel.setTextSize(16f);


        menuLabel.setText(label);
        return convertView;
    }

    public void setSelected(int pos){
        selectedItem = pos;
        // Redraws the visible rows so the old row loses the tint and the new one gains it.
        notifyDataSetChanged();
    }


}
