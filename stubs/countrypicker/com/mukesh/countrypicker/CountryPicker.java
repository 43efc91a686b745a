/*
 * Stand-in for the country picker library, which no registry reachable here serves: a dialog
 * listing the JDK's ISO countries by name; the row the user taps is handed to the listener with
 * its ISO code and its dial code (from libphonenumber). There are no flags, so the flag id is 0.
 */
package com.mukesh.countrypicker;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CountryPicker extends DialogFragment {

    private CountryPickerListener listener;

    public static CountryPicker newInstance(String title) {
        CountryPicker picker = new CountryPicker();
        Bundle args = new Bundle();
        args.putString("title", title);
        picker.setArguments(args);
        return picker;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(getArguments().getString("title"));
        final List<Locale> countries = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            countries.add(new Locale("", code));
        }
        Collections.sort(countries, (a, b) -> a.getDisplayCountry().compareTo(b.getDisplayCountry()));
        for (Locale country : countries) {
            names.add(country.getDisplayCountry());
        }
        ListView list = new ListView(getActivity());
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Locale country = countries.get(position);
            int dialCode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(country.getCountry());
            if (listener != null) {
                listener.onSelectCountry(country.getDisplayCountry(), country.getCountry(), "+" + dialCode, 0);
            }
        });
        return list;
    }
}
