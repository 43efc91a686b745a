/*
 * Shows the splash layout with no logic of its own; onResume only defers to the superclass.
 */
package it.infofactory.arblu.ecodry.activities.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.arblu.ecodry.R;
import it.infofactory.arblu.ecodry.activities.EcodyFragment;

public class SplashPage extends EcodyFragment {


    @Override
    public String getFragmentName() {
        return this.getClass().getName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        // Only inflates the layout; no views are looked up or wired.
        return   inflater.inflate(R.layout.splash_page_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
