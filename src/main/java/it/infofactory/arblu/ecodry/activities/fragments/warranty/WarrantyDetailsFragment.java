/*
 * Shows the stored details of one registered warranty: customer and retailer contacts, three
 * consent flags, the serial number and the expiry date, coloured by whether it has passed.
 * newInstance stores the device address in the arguments. onCreateView inflates the layout, binds
 * the views and wires the drawer and back buttons. onResume then looks the warranty up in
 * WarrantyManager's map by that address and fills the views, so the screen is refreshed each time
 * it returns to the foreground. The list screen opens it only for registered addresses.
 */
package it.infofactory.arblu.ecodry.activities.fragments.warranty;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import it.arblu.ecodry.R;
import it.infofactory.arblu.ecodry.activities.EcodyFragment;
import it.infofactory.arblu.ecodry.model.warranty.Warranty;
import it.infofactory.arblu.ecodry.model.warranty.WarrantyManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class WarrantyDetailsFragment  extends EcodyFragment {

    private static final String TAG = "WarrantyDetailsFragment";

    private TextView mCustomerName;
    private TextView mCustomerSurname;
    private TextView mCustomerEmail;
    private TextView mRetailerName;
    private TextView mRetailerEmail;
    private TextView mExpirationDateValue;
    private TextView mExpirationDateLabel;
    private ImageView mExpirationDateIcon;
    private ImageView mAuthorizationRemote;
    private ImageView mAuthorizationWarranty;
    private ImageView mAuthorizationPersonalData;
    private TextView mSerialNumber;
    private ImageButton mLeftMenuButton;
    private ImageButton mBackButton;
    private String mAddress;

    /**
     * Use this instead of the constructor, because onResume reads the "address" argument, and
     * Android restores a recreated fragment's arguments bundle.
     */
    public static WarrantyDetailsFragment newInstance(String address){
        WarrantyDetailsFragment f = new WarrantyDetailsFragment();

        // Supply the device address as an argument.
        Bundle args = new Bundle();
        args.putString("address", address);
        f.setArguments(args);

        return f;

    }

    @Override
    public String getFragmentName() {
        return this.getClass().getName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =   inflater.inflate(R.layout.warranty_details_fragment, container, false);
        mLeftMenuButton = (ImageButton) view.findViewById(R.id.left_menu_btn);
        mLeftMenuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getMainActivity().openDrawer();
            }
        });

        mBackButton = (ImageButton) view.findViewById(R.id.back_button);
        mBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Returns to the fragment that the opener registered through setBackFragment; the
                // list screen registers itself there.
                getMainActivity().gotoFragment(getBackFragment(), false);
            }
        });

        mCustomerName = (TextView) view.findViewById(R.id.name_value);
        mCustomerSurname = (TextView) view.findViewById(R.id.surname_value);
        mCustomerEmail = (TextView) view.findViewById(R.id.customer_email_value);
        mRetailerName = (TextView) view.findViewById(R.id.retailer_name_value);
        mRetailerEmail = (TextView) view.findViewById(R.id.retailer_email_value);
        mExpirationDateValue = (TextView) view.findViewById(R.id.expiration_date_value);
        mExpirationDateLabel = (TextView) view.findViewById(R.id.expiration_date_label);
        mExpirationDateIcon = (ImageView) view.findViewById(R.id.expiration_date_icon);
        mAuthorizationRemote = (ImageView) view.findViewById(R.id.authorization_remote);
        mAuthorizationWarranty= (ImageView) view.findViewById(R.id.authorization_warranty);
        mAuthorizationPersonalData= (ImageView) view.findViewById(R.id.authorization_personal_data);
        mSerialNumber = (TextView) view.findViewById(R.id.serialnumber);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();


        // The address must be a key in WarrantyManager's warranties map, because Map.get returns
        // null for an unknown key and the getRequest and getResponse calls below dereference the
        // result.
        String address = getArguments().getString("address");
        Warranty warranty = WarrantyManager.getInstance(getEcodryApplication()).getWarranties().get(address);
        mCustomerName.setText(warranty.getRequest().getFirstName());
        mCustomerSurname.setText(warranty.getRequest().getLastName());
        mCustomerEmail.setText(warranty.getRequest().getEmail());
        mRetailerName.setText(warranty.getRequest().getRetailer());
        mRetailerEmail.setText(warranty.getRequest().getRetailerEmail());

        // Formats the date as a zero-padded day and month and a four-digit year, separated by
        // slashes; SimpleDateFormat uses the device's default time zone.
        DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String formattedDate = sdf.format(warranty.getResponse().getExpiry());


        // Each consent flag picks a checked or unchecked box image: remote access goes to
        // mAuthorizationRemote, data processing to mAuthorizationWarranty and marketing
        // authorization to mAuthorizationPersonalData.
        if( warranty.getRequest().getRemoteAccess()){
            mAuthorizationRemote.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_checked));
        }
        else
            mAuthorizationRemote.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_unchecked));

        if( warranty.getRequest().getDataProcessing()){
            mAuthorizationWarranty.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_checked));
        }
        else
            mAuthorizationWarranty.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_unchecked));

        if( warranty.getRequest().getMarketingAuthorization()){
            mAuthorizationPersonalData.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_checked));
        }
        else
            mAuthorizationPersonalData.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_unchecked));


        // Both branches set the date text, colours, label and icon, so the expiry row matches the
        // current state on every resume; this static isExpired takes the warranty object, while
        // the list adapter calls the instance method with an address.
        if (WarrantyManager.isExpired(warranty)) {
            mExpirationDateValue.setTextColor(getResources().getColor(R.color.warranty_ko));
            mExpirationDateValue.setText(formattedDate);
            mExpirationDateLabel.setTextColor(getResources().getColor(R.color.warranty_ko));
            mExpirationDateLabel.setText(getString(R.string.warranty_detail_expired_the));
            mExpirationDateIcon.setImageDrawable(getResources().getDrawable(R.drawable.ko));
        }
        else{
            mExpirationDateValue.setTextColor(getResources().getColor(R.color.warranty_ok));
            mExpirationDateValue.setText(formattedDate);
            mExpirationDateLabel.setTextColor(getResources().getColor(R.color.warranty_ok));
            mExpirationDateLabel.setText(getString(R.string.warranty_detail_active_until));
            mExpirationDateIcon.setImageDrawable(getResources().getDrawable(R.drawable.ok));
        }

        // Shows the serial number from the request, prefixed with "S/N ".
        mSerialNumber.setText("S/N " +warranty.getRequest().getSerialNumber());
    }
}
