/*
 * Holds one page of extracted PDF text, with its page numbers, the ids that link it to stored
 * records, and the content points that fall on it. Callers build a Page through one of the
 * constructors, then fill in ids and points through the setters and addContentPoint.
 */
package com.velmeria.kaisa.model.process.pdf;

import java.util.LinkedHashMap;
import java.util.Map;

public class Page {
    private int      pageNo;
    private String   pageText;
    private String   fullPageText;
    /**
     * Stays 0 until setPageID is called, as no constructor takes it.
     */
    private long     pageID     = 0;
    private long     tomeID     = 0;
    /**
     * Stays null unless setPageNoBook is called, as no constructor sets it.
     */
    private Integer  pageNoBook;
    /**
     * Keyed by tree id; LinkedHashMap keeps points in the order they were first added.
     */
    private Map<Integer, ContentPoint> relevantContentPoints = new LinkedHashMap<>();

    /**
     * Leaves fullPageText null and tomeID at 0.
     */
    public Page(int pageNo, String pageText) {
        this.pageNo   = pageNo;
        this.pageText = pageText;
        this.tomeID   = 0;
    }

    public Page(int pageNo, String pageText, String fullPageText) {
        this.pageNo       = pageNo;
        this.pageText     = pageText;
        this.fullPageText = fullPageText;
        this.tomeID       = 0;
    }

    public Page(int pageNo, String pageText, long tomeID) {
        this.pageNo   = pageNo;
        this.pageText = pageText;
        this.tomeID   = tomeID;
    }

    public Page(int pageNo, String pageText, String fullPageText, long tomeID) {
        this.pageNo       = pageNo;
        this.pageText     = pageText;
        this.fullPageText = fullPageText;
        this.tomeID       = tomeID;
    }

    public void addContentPoint(ContentPoint contentPoint) {
        // The long tree id is narrowed to an int key, and putIfAbsent keeps the first point added
        // for each key. For example, adding two points whose tree id is 7 stores only the first
        // one.
        relevantContentPoints.putIfAbsent((int) contentPoint.getTreeID(), contentPoint);
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public String getPageText() {
        return pageText;
    }

    public void setPageText(String pageText) {
        this.pageText = pageText;
    }

    public String getFullPageText() {
        return fullPageText;
    }

    public void setFullPageText(String fullPageText) {
        this.fullPageText = fullPageText;
    }

    public long getPageID() {
        return pageID;
    }

    public void setPageID(long pageID) {
        this.pageID = pageID;
    }

    public long getTomeID() {
        return tomeID;
    }

    public void setTomeID(long tomeID) {
        this.tomeID = tomeID;
    }

    public Integer getPageNoBook() {
        return pageNoBook;
    }

    public void setPageNoBook(Integer pageNoBook) {
        this.pageNoBook = pageNoBook;
    }

    /**
     * Returns the map field itself, so changes made by a caller show up in this page.
     */
    public Map<Integer, ContentPoint> getRelevantContentPoints() {
        return relevantContentPoints;
    }
}
