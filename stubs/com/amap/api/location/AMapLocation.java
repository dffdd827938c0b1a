// Stand-in for the AMap location SDK (not served by any registry): a location result, with the
// address that android.location.Geocoder gives for it when it answers.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.IOException;
import java.util.List;

public class AMapLocation extends Location {
    /** No fix arrived before the GPS first-fix timeout. */
    public static final int ERROR_CODE_FAILURE_LOCATION = 4;

    private final int errorCode;
    private String address;
    private String country;
    private String province;
    private String city;
    private String district;
    private String poiName;

    AMapLocation(Location fix, int errorCode) {
        super(fix);
        this.errorCode = errorCode;
    }

    static AMapLocation fromFix(Context context, Location fix) {
        AMapLocation location = new AMapLocation(fix, 0);
        try {
            // The address fields come only from the platform Geocoder and stay null when it has no
            // answer. The AMap SDK fills them from its own service.
            List<Address> found = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            if (found != null && !found.isEmpty()) {
                Address first = found.get(0);
                location.address = first.getAddressLine(0);
                location.country = first.getCountryName();
                location.province = first.getAdminArea();
                location.city = first.getLocality();
                location.district = first.getSubLocality();
                location.poiName = first.getFeatureName();
            }
        } catch (IOException | IllegalArgumentException e) {
            // no geocoder answer: the fix keeps no address
        }
        return location;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getAddress() {
        return address;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getPoiName() {
        return poiName;
    }

    /** No platform source gives a city code. */
    public String getCityCode() {
        return null;
    }

    /** No platform source gives an area code. */
    public String getAdCode() {
        return null;
    }
}
