/*
 * Second step of a warranty registration. It collects the retailer name, email, country, city and
 * three consent checkboxes, validates them, and copies them into a WarrantyRequest handed in
 * through setWarrantyRequest. It then sends that request on a background task and routes on the
 * backend response code: success moves to step three, and the other codes show a dialog.
 * setWarrantyRequest must run before the user picks a country or presses next, because setCountry
 * and completeSetRequest write into that object. The next button is disabled while a request is in
 * flight and re-enabled when the response has been handled.
 */
package it.infofactory.arblu.ecodry.activities.fragments.warranty;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mukesh.countrypicker.CountryPicker;
import com.mukesh.countrypicker.CountryPickerListener;

import it.arblu.ecodry.R;
import it.infofactory.arblu.ecodry.activities.EcodyFragment;
import it.infofactory.arblu.ecodry.model.warranty.BackendResponseCode;
import it.infofactory.arblu.ecodry.model.warranty.WarrantyManager;
import it.infofactory.arblu.ecodry.model.warranty.WarrantyNetworkManager;
import it.infofactory.arblu.ecodry.model.warranty.WarrantyRequest;
import it.infofactory.arblu.ecodry.model.warranty.WarrantyResponse;
import it.infofactory.core.ble.DeviceInfo;

import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WarrantyStepTwoFragment extends EcodyFragment {

    public static final String TAG = "WarrantyStepTwoFragment";


    private TextView m_companyTextEdit;

    private TextView m_emailTextEdit;

    /**
     * Shows the chosen country's display name; the code from the picker goes into the request
     * instead of being read back from this field.
     */
    private TextView m_countryTextView;

    private TextView m_cityTextView;

    private CheckBox m_remoteAccessAuth;

    private CheckBox m_warrantyDataAuth;

    private CheckBox m_marketingDataAuth;

    private Button m_cancelButton;

    private Button m_nextButton;

    private BroadcastReceiver m_receiver;

    /**
     * Null until setWarrantyRequest is called; also read after the response arrives, for the
     * serial number in error messages and for the registration notice.
     */
    private WarrantyRequest m_warrantyRequest;

    /*
    *returns the fragment name
     */
    @Override
    public String getFragmentName() {
        // Returns the fully qualified class name, so the value includes the package as well as
        // WarrantyStepTwoFragment.
        return this.getClass().getName();
    }

    /**
     * Declare the country picker
     */
    private CountryPicker mCountryPicker = null;


    /**
     * Copies the current form values into the shared request just before sending. The country is
     * absent here because setCountry already stored its code at selection time. The email text is
     * copied as typed, without a pattern check.
     */
    private void completeSetRequest() {
        m_warrantyRequest.setRetailer(m_companyTextEdit.getText().toString());
        m_warrantyRequest.setRetailerEmail(m_emailTextEdit.getText().toString());
        m_warrantyRequest.setRemoteAccess(m_remoteAccessAuth.isChecked());
        m_warrantyRequest.setDataProcessing(m_warrantyDataAuth.isChecked());
        m_warrantyRequest.setMarketingAuthorization(m_marketingDataAuth.isChecked());
        m_warrantyRequest.setCity(m_cityTextView.getText().toString());

    }

    /**
     * Dismisses the picker, puts the country name in the field and stores the code in the request.
     * The name in the field is what validate later checks for emptiness.
     */
    private void setCountry(String name, String code, String dialCode, int flagDrawableResID){
        mCountryPicker.dismiss();
        m_countryTextView.setText(name);
        m_warrantyRequest.setCountry(code);
        Log.d(TAG, "setCountry "+name+" code "+code);

    }
    /**
     * Builds a fresh picker, routes its selection to setCountry, and shows it through the main
     * activity's support fragment manager under the tag COUNTRY_PICKER.
     */
    private void showCountryPicker(){
        mCountryPicker = CountryPicker.newInstance("Select Country");


        mCountryPicker.setListener(new CountryPickerListener() {
            @Override
            public void onSelectCountry(String name, String code, String dialCode,
                                        int flagDrawableResID) {
                setCountry(name, code, dialCode, flagDrawableResID);
            }
        });

        mCountryPicker.show(this.getMainActivity().getSupportFragmentManager(), "COUNTRY_PICKER");
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.warranty_step_2, container, false);

        m_companyTextEdit = (TextView)view.findViewById(R.id.warrantyResellerName);
        m_emailTextEdit = (TextView)view.findViewById(R.id.warrantyResellerEmail);
        m_countryTextView = (TextView)view.findViewById(R.id.warrantyCountry);
        // Both this focus listener and the click listener below open the picker. It therefore
        // appears whether a tap moves focus to the field or lands on a field that already has
        // focus.
        m_countryTextView.setOnFocusChangeListener(new  View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCountryPicker();
                }
            }
        });
        m_cityTextView= (TextView)view.findViewById(R.id.warrantyCity);

        m_countryTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCountryPicker();
            }
        });

        m_remoteAccessAuth = (CheckBox)view.findViewById(R.id.warrantyRemoteAccessAuth);
        m_warrantyDataAuth = (CheckBox)view.findViewById(R.id.warrantyDataAuth);
        m_marketingDataAuth = (CheckBox)view.findViewById(R.id.warrantyMarketingDataAuth);

        m_nextButton = (Button) view.findViewById(R.id.warranty_go_to_step2);
        m_nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // validate never returns null and returns an empty string when every check passes.
                // For example, an empty retailer name plus an unchecked remote-access box yields
                // two newline-terminated messages, both shown together in one dialog.
                String error = validate();
                if(error != null && error.length()!=0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.warranty_error_dialog_title)
                            .setMessage(error)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })

                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                }
                else {
                    // Disabling the button before sending blocks a second tap from starting a
                    // duplicate request; onPostExecute turns it back on whatever the outcome.
                    m_nextButton.setEnabled(false);
                    completeSetRequest();
                    //send the request
                    new SendRequestIO().execute(m_warrantyRequest);

                }
            }
        });

        m_cancelButton = (Button) view.findViewById(R.id.warranty_cancel);

        m_cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Returns to the previous fragment when one is available, otherwise falls back to
                // the warranty list.
                if(canGoBack()) {
                    getMainActivity().gotoFragment(getBackFragment(), false);
                } else {
                    WarrantyListFragment fragment = new WarrantyListFragment();
                    getMainActivity().gotoFragment(fragment,false);
                }

            }
        });

        // Toggling a checkbox hides the soft keyboard. When nothing has focus, a new detached View
        // is created only so getWindowToken has a receiver; such a view has no window token, so in
        // that case nothing is hidden.
        m_warrantyDataAuth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(
                    CompoundButton buttonView, boolean isChecked) {
                InputMethodManager imm = (InputMethodManager)getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = getActivity().getCurrentFocus();
                if (view == null) {
                    view = new View(getActivity());
                }
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });

        // Same keyboard-hiding handling as the data-processing checkbox.
        m_remoteAccessAuth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(
                    CompoundButton buttonView, boolean isChecked) {
                InputMethodManager imm = (InputMethodManager)getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = getActivity().getCurrentFocus();
                if (view == null) {
                    view = new View(getActivity());
                }
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });

        // Same keyboard-hiding handling as the other two checkboxes.
        m_marketingDataAuth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(
                    CompoundButton buttonView, boolean isChecked) {
                InputMethodManager imm = (InputMethodManager)getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = getActivity().getCurrentFocus();
                if (view == null) {
                    view = new View(getActivity());
                }
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });

        // The new view is not attached yet, so the keyboard is hidden through its container's window.
        InputMethodManager imm = (InputMethodManager)getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(container.getWindowToken(), 0);

        return view;
    }


    /**
     * Shows an error with two exits: the positive button just closes it and leaves the user on
     * this step to correct and resend, while the neutral button abandons registration by going to
     * the warranty list.
     */
    private void showDialog(String title, String text) {
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })

                .setNeutralButton(R.string.warranty_cancel_registration_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                getMainActivity().gotoFragment(new WarrantyListFragment(), false);
                            }
                        }
                )

                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }


    /*
    *Validate the form input, returning the collected error messages
     */
    private String validate() {
        // Messages accumulate in a fixed order: name, remote access, data processing, country. The
        // email, the city and the marketing consent are not checked here, so the marketing box may
        // stay unchecked.
        String errormsg = "";
        if(m_companyTextEdit.getText() == null || m_companyTextEdit.getText().length() == 0) {
            errormsg += getString(R.string.warranty_error_name_missing)+"\n";
        }

        if(!m_remoteAccessAuth.isChecked()) {
            errormsg += getString(R.string.warranty_error_warranty_remote_auth_required)+"\n";
        }

        if(!m_warrantyDataAuth.isChecked()) {
            errormsg += getString(R.string.warranty_error_warranty_data_auth_required)+"\n";
        }

        if(m_countryTextView.getText() == null || m_countryTextView.getText().length() == 0) {
            errormsg += getString(R.string.warranty_error_server_no_country)+"\n";
        }


        return errormsg;
    }
    /**
     * The pattern used to validate further the email.
     */
    public static final Pattern VALID_EMAIL_ADDRESS_REGEX = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);


    /**
     * Used to validate further the email with its regex
     * @param emailStr the email address to check
     * @return true if the address matches the pattern
     */
    private boolean validateEmail(String emailStr) {
        // Because the pattern is anchored with ^ and $, find succeeds only when the whole string
        // matches; a null argument would throw from matcher.
        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(emailStr);
        return matcher.find();
    }

    /**
     * doInBackground runs the network call off the main thread, and onPostExecute runs back on the
     * UI thread, where dialogs and fragment changes are allowed.
     */
    private class SendRequestIO extends AsyncTask<WarrantyRequest, Integer, WarrantyResponse> {
        /**
         * Only the first request passed to execute is sent, with a new network manager created for
         * each call.
         */
        protected WarrantyResponse doInBackground(WarrantyRequest... reguest) {
            WarrantyNetworkManager warrantyManager = new WarrantyNetworkManager();
            WarrantyResponse resp=warrantyManager.send(reguest[0]);
            return resp;
        }

        protected void onPostExecute(WarrantyResponse respMsg) {

            // A second manager is created only for its serializer, so the response can be logged
            // as JSON after it has been handled.
            WarrantyNetworkManager warrantyManager = new WarrantyNetworkManager();
            String jsonmsg = warrantyManager.getSerializer().toJson(respMsg);
            // respMsg must be non-null here, since its response code is read before any branch
            // runs.
            switch(respMsg.getBackendResponseCode()) {
                case REGISTERED:
                    // On success, the current device's address is recorded with the request and
                    // response through WarrantyManager before moving to step three.
                    DeviceInfo dinfo = getEcodryApplication().getEcodryDeviceinfo();


                    WarrantyManager.getInstance(getEcodryApplication()).notifyWarrantyRegistered(
                            getEcodryApplication(),
                            dinfo.getAddress(),
                            m_warrantyRequest,
                            respMsg);

                    WarrantyStepThreeFragment fragment = new WarrantyStepThreeFragment();
                    getMainActivity().gotoFragment(fragment, false);
                    break;
                case INVALID_REQUEST:
                    // The localized text is used as a MessageFormat pattern whose argument 0 is
                    // the server's message.
                    MessageFormat invalidRequestFormat = new MessageFormat(getString(R.string.warranty_error_server_invalid_request_msg));
                    Object[] invalidRequestArguments = new Object[] {respMsg.getServerMessage()};
                    showDialog(getString(R.string.warranty_error_server_invalid_request_title), invalidRequestFormat.format(invalidRequestArguments));
                    break;
                case ALREADY_REGISTERED:
                    MessageFormat alreadyRegisteredFormat = new MessageFormat(getString(R.string.warranty_error_server_already_registered_msg));
                    // Argument 0 is the request's serial number and argument 1 is the registration
                    // date reported by the server.
                    Object[] alreadyRegisteredArguments = new Object[]{m_warrantyRequest.getSerialNumber(), respMsg.getDateRegistered()};

                    // Built inline instead of through showDialog because the positive button uses
                    // the warranty OK label; the neutral button leaves for the warranty list in
                    // the same way.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.warranty_error_server_already_registered_title)
                            .setMessage(alreadyRegisteredFormat.format(alreadyRegisteredArguments))
                            .setPositiveButton(R.string.warranty_ok_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })

                            .setNeutralButton(R.string.warranty_cancel_registration_button,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            getMainActivity().gotoFragment(new WarrantyListFragment(), false);
                                        }
                                    }
                            )

                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    break;
                case NO_AGREE_FIELDS:
                    showDialog(getString(R.string.warranty_error_server_no_agree_field_title), getString(R.string.warranty_error_server_no_agree_field_msg));
                    break;
                case NO_RESPONSE:
                    showDialog(getString(R.string.warranty_error_server_no_response_title), getString(R.string.warranty_error_server_no_response_msg));
                    break;
                case INVALID_SERIAL_NUMBER:
                    MessageFormat invalidSerialNumberFormat = new MessageFormat(getString(R.string.warranty_error_server_invalid_serialnumber_msg));
                    Object[] invalidSerialNumberArguments = new Object[] {m_warrantyRequest.getSerialNumber()};
                    showDialog(getString(R.string.warranty_error_server_invalid_serialnumber_title), invalidSerialNumberFormat.format(invalidSerialNumberArguments));
                    break;

                case SERVER_ERROR:
                    showDialog(getString(R.string.warranty_error_server_error_title), respMsg.getServerMessage());
                    break;
                // Any other response code shows nothing; the button is still re-enabled below.
                default:
                    break;
            }

            // Runs after every branch, including REGISTERED, where the fragment has already
            // requested navigation away.
            m_nextButton.setEnabled(true);
            Log.i(TAG, jsonmsg);
            return;
        }

    }

    /**
     * Keeps the caller's object rather than a copy of it, so setCountry and completeSetRequest
     * fill in the same request the caller passed.
     */
    public void setWarrantyRequest(WarrantyRequest warrantyRequest) {
        m_warrantyRequest = warrantyRequest;
    }
}
