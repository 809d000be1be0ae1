/*
 * Orders profiles by UiUtils.compareNatural on upper-cased names, so letter case does not change
 * the order.
 */
package com.taldelin.android;

import java.util.Comparator;

class ProfileNameComparator implements Comparator<XboxProfile> {
    final ProfilesActivity activity;
    ProfileNameComparator(ProfilesActivity activity){this.activity=activity;}

    @Override
    public int compare(XboxProfile first, XboxProfile second) {
        return UiUtils.compareNatural(first.getProfileName().toUpperCase(), second.getProfileName().toUpperCase());
    }
}
