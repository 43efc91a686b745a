/*
 * Final registration screen: its done button opens a fresh warranty list, which reloads the
 * warranties in its onResume, and building the view also hides the soft keyboard.
 */
package it.infofactory.arblu.ecodry.activities.fragments.warranty;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import it.arblu.ecodry.R;
import it.infofactory.arblu.ecodry.activities.EcodyFragment;

public class WarrantyStepThreeFragment extends EcodyFragment {

    public final static String TAG = "WarrantyStepOneFragment";

    private Button m_nextButton;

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
        View view =   inflater.inflate(R.layout.warranty_step_3, container, false);

        m_nextButton = (Button) view.findViewById(R.id.warranty_done_button);
        m_nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a new list rather than the back fragment, so the user lands on the list
                // instead of stepping back through the form.
                WarrantyListFragment newFragment = new WarrantyListFragment();
                getMainActivity().gotoFragment(newFragment, false);
            }
        });

        // The keyboard may still be open from the text fields of the earlier steps. The new view
        // is not attached yet, so it is hidden through its container's window.
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // The flag value 0 hides the keyboard with no extra conditions.
        inputManager.hideSoftInputFromWindow(container.getWindowToken(), 0);

        return view;
    }
}
