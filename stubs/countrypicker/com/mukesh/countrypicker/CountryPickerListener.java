/*
 * Stand-in for the country picker library, which no registry reachable here serves: the one
 * callback that WarrantyStepTwoFragment implements.
 */
package com.mukesh.countrypicker;

public interface CountryPickerListener {
    void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID);
}
