/*
 * Lists every warranty that WarrantyManager holds and routes a tapped row by its state. A
 * registered warranty opens its details. An unregistered warranty whose address matches
 * getDeviceAddress() starts the registration steps. Any other row shows an error dialog. The
 * adapter starts empty in onCreateView and is refilled from the manager's map on each onResume, so
 * returning from the details or registration screens shows current data. Both screens opened from
 * here receive this fragment as their back target.
 */
package it.infofactory.arblu.ecodry.activities.fragments.warranty;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import it.arblu.ecodry.R;
import it.infofactory.arblu.ecodry.activities.EcodyFragment;
import it.infofactory.arblu.ecodry.model.warranty.Warranty;
import it.infofactory.arblu.ecodry.model.warranty.WarrantyManager;

import java.util.ArrayList;

public class WarrantyListFragment extends EcodyFragment {

    private static final String TAG = "TimerListFragment";
    private WarrantyAdapter adapter;
    private ListView listView;
    private ImageButton mLeftMenuButton;

    @Override
    public String getFragmentName() {
        return this.getClass().getName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.warranty_list_fragment, container, false);

        listView = (ListView) view.findViewById(R.id.guided_cooking_list);

        // Starts with an empty list; onResume supplies the rows.
        adapter = new WarrantyAdapter(getActivity(), R.layout.warranty_item, new ArrayList<Warranty>());
        listView.setAdapter(adapter);

        // Captured here because inside the anonymous listener `this` refers to the listener, not
        // the fragment.
        final WarrantyListFragment backFragment = this;


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Warranty warranty = adapter.getItem(position);

                WarrantyManager wm = WarrantyManager.getInstance(getEcodryApplication());

                // Compared ignoring case, so addresses such as "AbC" and "abc" count as the same
                // device.
                boolean isOwnDevice = getDeviceAddress().equalsIgnoreCase(warranty.getAddress());

                // Registration is checked first, so a registered warranty for the own device opens
                // the details and not the registration form.
                if(wm.isRegistered(warranty.getAddress())){

                    EcodyFragment newFragment = WarrantyDetailsFragment.newInstance(warranty.getAddress());
                    newFragment.setBackFragment(backFragment);
                    getMainActivity().gotoFragment(newFragment, false);

                }else if(isOwnDevice){

                    EcodyFragment newFragment = new WarrantyStepOneFragment();
                    newFragment.setBackFragment(backFragment);
                    getMainActivity().gotoFragment(newFragment, false);

                }
                else{
                    getMainActivity().showDialog(getResources().getString(R.string.warranty_list_error_title), getResources().getString(R.string.warranty_list_error_msg));
                }
            }
        });

        mLeftMenuButton = (ImageButton) view.findViewById(R.id.left_menu_btn);
        mLeftMenuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openDrawer();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing before addAll replaces the rows instead of appending a second copy on each
        // resume; rows follow the iteration order of the manager's map values.
        adapter.clear();
        adapter.addAll(WarrantyManager.getInstance(getEcodryApplication()).getWarranties().values());
        adapter.notifyDataSetChanged();
    }

}
