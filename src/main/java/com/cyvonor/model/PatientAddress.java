/*
 * Read-only holder for one address: contact name and mobile, province, city and county names each
 * paired with a Long id, a free-text address line and a default flag. There are no setters or
 * constructor, so values arrive only through deserialization or reflection.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class PatientAddress implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String address;
    private Long addressId;
    private String city;
    private Long cityId;
    private String contactMobile;
    private String contactName;
    private String county;
    private Long countyId;
    /**
     * Boxed Boolean, so an address without the flag yields null, and unboxing it in a condition
     * such as if (getDefaultAddress()) throws NullPointerException.
     */
    private Boolean defaultAddress;
    private String province;
    private Long provinceId;

    public String getAddress() {
        return address;
    }

    public Long getAddressId() {
        return addressId;
    }

    public String getCity() {
        return city;
    }

    public Long getCityId() {
        return cityId;
    }

    public String getContactMobile() {
        return contactMobile;
    }

    public String getContactName() {
        return contactName;
    }

    public String getCounty() {
        return county;
    }

    public Long getCountyId() {
        return countyId;
    }

    public Boolean getDefaultAddress() {
        return defaultAddress;
    }

    public String getProvince() {
        return province;
    }

    public Long getProvinceId() {
        return provinceId;
    }
}
