package com.taldelin.android;

import java.util.Comparator;

class ProfileNameComparator implements Comparator<XboxProfile> {
    final ProfilesActivity activity;
    ProfileNameComparator(ProfilesActivity activity){this.activity=activity;}

    @Override
    public int compare(XboxProfile xboxProfile, XboxProfile t1) {
        // Both names are upper-cased first, so the natural ordering ignores case.
        return UiUtils.compareNatural(xboxProfile.getProfileName().toUpperCase(), t1.getProfileName().toUpperCase());
    }
}
