// Stand-in for the address wheel picker library (com.github.wzq.wheel), which no package registry
// serves. It replaces the library's picked address: province, city, district and its zip code.
package com.github.wzq.wheel.models;

public class Address {
    private final String province, city, district, zip;

    public Address(String province, String city, String district, String zip) {
        this.province = province;
        this.city = city;
        this.district = district;
        this.zip = zip;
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

    public String getZip() {
        return zip;
    }
}
