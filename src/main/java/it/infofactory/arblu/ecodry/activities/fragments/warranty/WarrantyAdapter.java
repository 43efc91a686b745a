/*
 * Builds each row of the warranty list: the row shows the device's saved name, looked up by the
 * warranty's address, plus an activate control or a status marker chosen from the registration and
 * expiry state held in WarrantyManager. Rows are recycled through convertView, so each branch
 * below sets the visibility of both the activate control and the status image, overwriting
 * whatever a reused row last showed.
 */
package it.infofactory.arblu.ecodry.activities.fragments.warranty;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.arblu.ecodry.R;
import it.infofactory.arblu.ecodry.model.NameManager;
import it.infofactory.arblu.ecodry.model.warranty.Warranty;
import it.infofactory.arblu.ecodry.model.warranty.WarrantyManager;

import java.util.List;

public class WarrantyAdapter extends ArrayAdapter<Warranty> {

    /**
     * Field initializers run after the ArrayAdapter constructor returns, so getContext() here
     * already yields the context passed to the constructor.
     */
    WarrantyManager warrantyManager =  WarrantyManager.getInstance(getContext());

    public WarrantyAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<Warranty> objects) {
        super(context, resource, objects);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        if (convertView == null) {
            // Inflate only when no recycled row is offered; a reused row keeps its old views and
            // visibility until the code below rewrites them.
            convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.warranty_item, parent, false);
        }

        TextView name = (TextView) convertView.findViewById(R.id.guidedCookingName);
        // The address is the single key for both the name lookup and the WarrantyManager
        // registration and expiry checks.
        String kitchen = getItem(position).getAddress();
        // The default device name string is passed as the fallback argument for an address with no
        // saved name.
        String deviceName = NameManager.loadName(getContext(), kitchen, getContext().getString(R.string.default_device_name));
        View activateView = convertView.findViewById(R.id.activate_warranty);
        ImageView status = (ImageView) convertView.findViewById(R.id.warranty_status);

        // Registered rows hide the activate control and show ok or ko by expiry. Unregistered rows
        // show the activate control and hide the marker.
        if (warrantyManager.isRegistered(kitchen)) {
            activateView.setVisibility(View.GONE);
            if (warrantyManager.isExpired(kitchen)) {
                status.setVisibility(View.VISIBLE);
                status.setImageDrawable(getContext().getDrawable(R.drawable.ko_new));
            } else {
                status.setVisibility(View.VISIBLE);
                status.setImageDrawable(getContext().getDrawable(R.drawable.ok_new));
            }
        } else {
            activateView.setVisibility(View.VISIBLE);
            status.setVisibility(View.GONE);
        }

        name.setText(deviceName);

        return convertView;
    }
}
