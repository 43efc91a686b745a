/*
 * Shows a static description page: it inflates its layout, renders the ecodry_description string
 * resource as HTML, and makes the left menu button open the main activity's drawer.
 */
package it.infofactory.arblu.ecodry.activities.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import it.arblu.ecodry.R;
import it.infofactory.arblu.ecodry.activities.EcodyFragment;

public class EcodryDecriptionFragment extends EcodyFragment {


    private static final String TAG = "AboutUsFragment";
    private ImageButton mLeftMenuButton;
    private TextView mTextView;

    @Override
    public String getFragmentName() {
        return this.getClass().getName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        View view =   inflater.inflate(R.layout.ecodry_fragment, container, false);
        mLeftMenuButton = (ImageButton)view.findViewById(R.id.left_menu_btn);
        mLeftMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().openDrawer();
            }
        });
        // The text view id is the same one the about page uses, so the ecodry_fragment layout must
        // declare a view with that id or the cast and setText fail.
        mTextView = (TextView)view.findViewById(R.id.about_us_text_view);
        mTextView.setText(Html.fromHtml(getString(R.string.ecodry_description)));
        return view;
    }

}
