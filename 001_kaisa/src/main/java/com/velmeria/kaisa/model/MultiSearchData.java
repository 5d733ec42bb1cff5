/*
 * Serializable search request made of an id, an object type name and a list of SearchParam. equals
 * and hashCode are written out over all three fields, so Lombok's @Data adds only accessors and
 * toString. The serialVersionUID is fixed, so adding methods does not change the stream identity.
 */
package com.velmeria.kaisa.model;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@Data
@NoArgsConstructor
public class MultiSearchData implements Serializable {
    // UID, вычисленный до появления hashCode: объект передаётся серверу в прежнем виде
    private static final long serialVersionUID = -8136862299969635467L;
    private String id;

    private String objectType;
    /**
     * Starts empty for the no-arg and two-argument constructors. The three-argument constructor
     * may store null, and equals treats two null lists as equal.
     */
    private List<SearchParam> searchParams = new ArrayList<>();


    public MultiSearchData(String id, String objectType) {
        this.id = id;
        this.objectType = objectType;
    }

    public MultiSearchData(String id, String objectType, List<SearchParam> searchParams) {
        this.id = id;
        this.objectType = objectType;
        this.searchParams = searchParams;
    }

    /**
     * canEqual lets a subclass that overrides it refuse equality with a plain MultiSearchData,
     * which keeps equals symmetric. The list comparison depends on order and on
     * SearchParam.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof MultiSearchData)) {
            return false;
        }
        MultiSearchData other = (MultiSearchData) o;
        if (!other.canEqual(this)) {
            return false;
        }
        if (!Objects.equals(getId(), other.getId())) {
            return false;
        }
        if (!Objects.equals(getObjectType(), other.getObjectType())) {
            return false;
        }
        return Objects.equals(getSearchParams(), other.getSearchParams());
    }

    /**
     * Hashes the same three fields that equals compares, so equal objects give equal hashes. The
     * value changes whenever a field or the list contents change.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getId(), getObjectType(), getSearchParams());
    }

    protected boolean canEqual(Object other) {
        return other instanceof MultiSearchData;
    }
}
