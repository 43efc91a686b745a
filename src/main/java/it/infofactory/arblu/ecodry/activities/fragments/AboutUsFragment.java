/*
 * Shows a static about page: it inflates the layout, renders the about_us string resource as HTML
 * in the text view, and makes the left menu button open the main activity's drawer.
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

public class AboutUsFragment extends EcodyFragment {


    private static final String TAG = "AboutUsFragment";
    private ImageButton mLeftMenuButton;
    private TextView mTextView;

    @Override
    public String getFragmentName() {
        // Returns the runtime class's fully qualified name, so a subclass reports its own name.
        return this.getClass().getName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        View view =   inflater.inflate(R.layout.aboutus_fragment, container, false);
        mLeftMenuButton = (ImageButton)view.findViewById(R.id.left_menu_btn);
        mLeftMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().openDrawer();
            }
        });
        mTextView = (TextView)view.findViewById(R.id.about_us_text_view);
        // The string resource is parsed with Html.fromHtml, so any markup in it is shown as
        // formatted text, not as raw tags.
        mTextView.setText(Html.fromHtml(getString(R.string.about_us)));
        return view;
    }

}
