package com.zalrebex.zangi.core.model.contact;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An address-book contact (extId = the device contact id) with its numbers. Sent to and read from
 * the contact endpoints as JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZangiContact implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long extId;
    private String name;
    private List<ZangiNumber> numbers = new ArrayList<ZangiNumber>();
    private boolean internal;

    public ZangiContact() {
    }

    public Long getExtId() {
        return extId;
    }

    public void setExtId(Long extId) {
        this.extId = extId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ZangiNumber> getNumbers() {
        return numbers;
    }

    public void setNumbers(List<ZangiNumber> numbers) {
        this.numbers = numbers == null ? new ArrayList<ZangiNumber>() : numbers;
    }

    /** True when one of the numbers belongs to an app user. */
    public boolean isZangi() {
        for (ZangiNumber n : numbers) {
            if (n != null && n.isZangi()) {
                return true;
            }
        }
        return false;
    }

    /** True for contacts made by the app itself (not from the device address book). */
    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }
}
