/*
 * A value object for an address made of an index string and address text, plus a serial. Equality
 * and hashCode use only index and addr. As a result, two instances with different serials but the
 * same index and addr count as equal, and a HashSet keeps just one of them.
 */
package com.velmeria.kaisa.desktopClient.model;

import java.util.Objects;

public class RQAddress {

    private Long serial;
    private String index;
    private String addr;

    /**
     * Joins index and addr with a space, and a null part prints as null. For example, a null index
     * and addr "x" give "null x".
     */
    @Override
    public String toString() {
        return index + " " + addr;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RQAddress rqAddress = (RQAddress) o;
        // The serial is left out on purpose, and Objects.equals treats two null fields as equal.
        return Objects.equals(index, rqAddress.index) && Objects.equals(addr, rqAddress.addr);
    }

    @Override
    public int hashCode() {
        return Objects.hash(index, addr);
    }

    public Long getSerial() {
        return serial;
    }

    public String getIndex() {
        return index;
    }

    public String getAddr() {
        return addr;
    }

    public void setSerial(Long serial) {
        this.serial = serial;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }
}
