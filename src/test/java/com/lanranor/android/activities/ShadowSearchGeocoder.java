package com.lanranor.android.activities;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for android.location.Geocoder's name search, in place of Robolectric's
 * ShadowGeocoder: that one answers only the listener form of getFromLocationName, while on SDK 35
 * the blocking form the map editor calls goes on to the platform's geocoding service and times
 * out. This answers the blocking form with the addresses a test sets.
 */
@Implements(Geocoder.class)
public class ShadowSearchGeocoder {

    static List<Address> sAddresses = new ArrayList<Address>();

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        return new ArrayList<Address>(sAddresses.subList(0, Math.min(maxResults, sAddresses.size())));
    }
}
