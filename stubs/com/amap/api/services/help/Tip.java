/*
 * Stand-in for AMap's search SDK (its servers can't be had here): one address tip; the point is
 * null for a tip that names an area rather than a place.
 */
package com.amap.api.services.help;

import com.amap.api.services.core.LatLonPoint;

public class Tip {
    private final String poiID, name, district, address, typeCode;
    private final LatLonPoint point;

    public Tip(String poiID, String name, String district, String address, LatLonPoint point, String typeCode) {
        this.poiID = poiID;
        this.name = name;
        this.district = district;
        this.address = address;
        this.point = point;
        this.typeCode = typeCode;
    }

    public String getPoiID() { return poiID; }

    public String getName() { return name; }

    public String getDistrict() { return district; }

    public String getAddress() { return address; }

    public LatLonPoint getPoint() { return point; }

    public String getTypeCode() { return typeCode; }
}
