/*
 * Groups an id with an ObjType and a SearchParamCollection. Unlike MultiSearchData, it is not
 * Serializable. Equality and hashing are written out over all three fields, using the canEqual
 * pattern so subclasses can opt out.
 */
package com.velmeria.kaisa.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.Objects;

@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class MultiSearchProviderData {
    private String id;
    private ObjType objType;
    private SearchParamCollection searchParamCollection;

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof MultiSearchProviderData)) {
            return false;
        }
        MultiSearchProviderData other = (MultiSearchProviderData) o;
        if (!other.canEqual(this)) {
            return false;
        }
        // The comparison stops at the first field that differs, in the order id, objType,
        // collection. It relies on the equals of ObjType and SearchParamCollection.
        return Objects.equals(getId(), other.getId()) && Objects.equals(getObjType(), other.getObjType())
                && Objects.equals(getSearchParamCollection(), other.getSearchParamCollection());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), getObjType(), getSearchParamCollection());
    }

    protected boolean canEqual(Object other) {
        return other instanceof MultiSearchProviderData;
    }
}
