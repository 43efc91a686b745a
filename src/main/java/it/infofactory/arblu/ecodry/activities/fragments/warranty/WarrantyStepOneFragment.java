/*
 * First registration step: it collects a first name, a last name and an email entered twice, then
 * validates them. When they are valid, it copies them, with the connected device's serial number,
 * into a WarrantyRequest handed to step two. Validation gathers every problem into one message
 * shown in an alert, and the request is filled only after validation passes. Cancel returns to the
 * back fragment, or opens a fresh warranty list when canGoBack() is false. The request lives in a
 * field that setWarrantyRequest can replace, and step two receives this same instance.
 */
package it.infofactory.arblu.ecodry.activities.fragments.warranty;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import it.arblu.ecodry.R;
import it.infofactory.arblu.ecodry.activities.EcodyFragment;
import it.infofactory.arblu.ecodry.model.warranty.WarrantyRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WarrantyStepOneFragment extends EcodyFragment {

    public final static String TAG = "WarrantyStepOneFragment";
    public static final Pattern VALID_EMAIL_ADDRESS_REGEX =
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

    private Button m_nextButton;
    private Button m_cancelButton;

    private TextView m_nameTextEdit;
    private TextView m_surnameTextEdit;
    private TextView m_emailTextEdit;
    private TextView m_confirmEmailTextEdit;

    /**
     * Created once per fragment instance, so going back from step two and pressing next again
     * overwrites the fields of the same object.
     */
    private WarrantyRequest m_warrantyRequest = new WarrantyRequest();


    /**
     * The serial number is read from the application's device info at the moment next is accepted,
     * not when the form opens.
     */
    private void completeSetRequest(){
        m_warrantyRequest.setSerialNumber(getMainActivity().getEcodryApplication().getEcodryDeviceinfo().getSerialNumber());
        m_warrantyRequest.setFirstName(m_nameTextEdit.getText().toString());
        m_warrantyRequest.setLastName(m_surnameTextEdit.getText().toString());
        m_warrantyRequest.setEmail(m_emailTextEdit.getText().toString());
    }

    /**
     * Returns an empty string when every check passes, otherwise the concatenated messages; the
     * name message is assigned rather than appended because it is the first check.
     */
    private String validate(){
        String validationErrors = "";
        if(m_nameTextEdit.getText() == null || m_nameTextEdit.getText().length() == 0)
            validationErrors = getString(R.string.warranty_error_name_missing)+"\n";
        if(m_surnameTextEdit.getText() == null || m_surnameTextEdit.getText().length()  == 0)
            validationErrors = validationErrors +getString(R.string.warranty_error_surname_missing)+"\n";
        // An empty field short-circuits before the regex; the untrimmed text is matched, so a
        // trailing space fails the anchored pattern.
        if(m_emailTextEdit.getText() == null || m_emailTextEdit.getText().length()  == 0 || !validateEmail(m_emailTextEdit.getText().toString()))
            validationErrors = validationErrors +getString(R.string.warranty_error_invalid_email);

          if(!m_emailTextEdit.getText().toString().trim().equalsIgnoreCase(m_confirmEmailTextEdit.getText().toString().trim()))
            validationErrors = validationErrors +getString(R.string.warranty_error_email_match);

        return validationErrors;
    }

    private boolean validateEmail(String emailStr) {
        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX .matcher(emailStr);
        // Without the MULTILINE flag, the ^ and $ anchors make find() require the whole string to
        // match.
        return matcher.find();
    }

    @Override
    public String getFragmentName() {
        return this.getClass().getName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =   inflater.inflate(R.layout.warranty_step_1, container, false);

        m_nameTextEdit = (TextView) view.findViewById(R.id.warrantyCustomerName);
        m_surnameTextEdit = (TextView) view.findViewById(R.id.warrantyCustomerSurname);
        m_emailTextEdit = (TextView) view.findViewById(R.id.warrantyCustomerEmail);

        final WarrantyStepOneFragment stepOne = this;

        m_nextButton = (Button) view.findViewById(R.id.warranty_go_to_step2);
        m_nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String validationErrors = validate();

                if (validationErrors != null && validationErrors.length() != 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.warranty_error_dialog_title)
                            .setMessage(validationErrors)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                // The button only dismisses the dialog and leaves the user on the
                                // form to correct the input.
                                public void onClick(DialogInterface dialog, int which) { }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                else {

                    WarrantyStepTwoFragment newFragment = new WarrantyStepTwoFragment();
                    // The request is filled here, after validation, and before it is passed on.
                    completeSetRequest();
                    newFragment.setBackFragment(stepOne);
                    newFragment.setWarrantyRequest(m_warrantyRequest);
                    getMainActivity().gotoFragment(newFragment, false);
                }
            }
        });

        m_cancelButton = (Button) view.findViewById(R.id.warranty_cancel);
        m_cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // With a back target set, such as the list that opened this step, cancel returns
                // there; otherwise it opens a new list.
                if (canGoBack()) {
                    getMainActivity().gotoFragment(getBackFragment(), false);
                } else {
                    WarrantyListFragment newFragment = new WarrantyListFragment();
                    getMainActivity().gotoFragment(newFragment, false);
                }
            }
        });
        // Bound after the listeners are attached, but still before any click can run validate,
        // which reads this field.
        m_confirmEmailTextEdit = (TextView) view.findViewById(R.id.warrantyConfirmCustomerEmail) ;

        return view;
    }

    public void setWarrantyRequest(WarrantyRequest m_warrantyRequest) {
        this.m_warrantyRequest = m_warrantyRequest;
    }

}
