/*
 * Keeps a named, ordered list of search conditions that compares and hashes by its conditions
 * alone, so two collections with different ids or titles but the same conditions in the same order
 * are equal.
 */
package com.velmeria.kaisa.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

/*
 * Коллекция условий поиска
 */
@Getter
@Setter
public class SearchParamCollection implements Serializable {
    // UID, вычисленный до появления hashCode: объект передаётся серверу в прежнем виде
    private static final long serialVersionUID = 2462360808248102816L;
    
    private Long id;
    private String title;
    private ArrayList<SearchParam> searchParams;

    /**
     * Both constructors create the list, so addSearchParam can be called right away.
     */
    public SearchParamCollection() {
        this.searchParams = new ArrayList<>();
    }

    public SearchParamCollection(Long id, String title) {
        this.id = id;
        this.title = title;
        this.searchParams = new ArrayList<>();
    }

    public void addSearchParam(SearchParam searchParam){
        // Appends without checking for duplicates, so equal conditions may appear twice.
        searchParams.add(searchParam);
    }

    @Override
    public String toString() {
        // The title is the text form, and it is null when no title was set.
        return title;
    }

    // сравниваются только условия поиска
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SearchParamCollection)) {
            return false;
        }
        SearchParamCollection other = (SearchParamCollection) o;
        if (!other.canEqual(this)) {
            return false;
        }
        // ArrayList equality is ordered and element by element through SearchParam.equals, so the
        // same conditions in another order make two collections unequal.
        return Objects.equals(getSearchParams(), other.getSearchParams());
    }

    protected boolean canEqual(Object other) {
        return other instanceof SearchParamCollection;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getSearchParams());
    }
}
