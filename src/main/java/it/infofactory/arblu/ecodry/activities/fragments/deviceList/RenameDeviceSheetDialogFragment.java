/*
 * Bottom sheet that renames a device. newInstance stores the address and current name in the
 * fragment arguments, and onCreateView reads them back and shows the name as a hint. Save stores
 * the typed text through NameManager under the address, asks the list to refresh if an actions
 * listener was set, and closes the sheet; Cancel only closes it. setActions must be called after
 * newInstance and before the sheet shows for the refresh to happen. The listener lives only in a
 * field, so a sheet recreated by the system has none and only saves.
 */
package it.infofactory.arblu.ecodry.activities.fragments.deviceList;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import it.arblu.ecodry.R;
import it.infofactory.arblu.ecodry.model.NameManager;

public class RenameDeviceSheetDialogFragment extends BottomSheetDialogFragment {
    private String mAddress;
    private String mName;
    private IDeviceListConnection mActions;

    static public RenameDeviceSheetDialogFragment newInstance(String address, String name) {
        RenameDeviceSheetDialogFragment bottomSheetFragment = new RenameDeviceSheetDialogFragment();
        // Values go in the arguments bundle rather than fields, so they survive the fragment being
        // recreated.
        Bundle args = new Bundle();
        args.putString("address", address);
        args.putString("name", name);
        bottomSheetFragment.setArguments(args);
        return bottomSheetFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.device_list_rename_dialog_fragment, container, false);
        mAddress = getArguments().getString("address");
        mName = getArguments().getString("name");
        final EditText deviceName = (EditText)view.findViewById(R.id.device_name);
        // The old name is a hint, not text, so the field starts empty and saving without typing
        // stores an empty string.
        deviceName.setHint(mName);
        Button button = (Button)view.findViewById(R.id.rename_device_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        button = (Button)view.findViewById(R.id.rename_device_save);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NameManager.saveName(getContext(), mAddress, deviceName.getText().toString());
                // Without an actions listener the name is still saved, but the list is not told to
                // refresh.
                if (mActions != null) {
                    mActions.updateList();
                }
                dismiss();
            }
        });
        return view;
    }

    public void setActions(IDeviceListConnection actions) {
        mActions = actions;
    }
}
