/*
 * Wraps an untyped list of request values and hands them out in order through a cursor, giving
 * null past the end or when there is no list.
 */
package com.velmeria.kaisa.model;

import java.util.List;

public class RequestDataList {

    private List<Object> params;

    private int count = 0;

    public RequestDataList(Object params) {
        this.params = (List<Object>) params;
    }

    public int size() {
        return (params != null) ? params.size() : 0;
    }

    public <T> T next() {
        // The cursor moves forward even when null comes back.
        return get(count++);
    }

    public <T> T get(int index) {
        return (params != null && index < size()) ? (T) params.get(index) : null;
    }
}
