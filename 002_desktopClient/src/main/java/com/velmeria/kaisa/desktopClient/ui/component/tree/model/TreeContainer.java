/*
 * Holds the data carried by one tree node in the search results. A node is either a single object,
 * or a group such as a main search or a relation, along with the search and sort parameters and
 * the paging state needed to reload it. The constructors fill different subsets of fields, and
 * everything else is set through plain setters. toString builds the node label from these fields:
 * the object's display text when an object is present and no relation ID is set, otherwise a group
 * name followed by a count or page range.
 */
package com.velmeria.kaisa.desktopClient.ui.component.tree.model;

import com.velmeria.kaisa.desktopClient.ui.docking.search.SearchResultsPane;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.RelationHeader;
import com.velmeria.kaisa.model.SearchParamCollection;
import com.velmeria.kaisa.model.SortParam;

import java.util.ArrayList;
import java.util.ResourceBundle;

/**
 * Class for storing data in tree elements
 */
public class TreeContainer {

    private ObjType objType; // object type
    private SearchParamCollection searchParams; // search parameters
    private ArrayList<SortParam> sortParams; // sort parameters
    private Obj obj; // current object
    /**
     * Besides identifying the relation, a non-null value makes toString show the relation name and
     * counts even when an object is set.
     */
    private Long relationID; // ID of the relation, null for main search
    private String relationName; // relation name
    /**
     * toString treats the page as 1-based, so page 1 covers items 1 to pageSize.
     */
    private int page; // page number
    private int pageSize; // page size
    private long totalItems; // total number of objects in the result set
    private Long favoriteID; // ID of the favorite
    private boolean dictionary; // true if this object type is used for dictionary
    private SearchResultsPane searchResultsPane; // search Results pane
    private RelationHeader relationHeader;//relation header
    
    /**
     * Constructor
     *
     * @param searchResultsPane reference to the search result pane
     * @param objType object type
     */
    public TreeContainer(SearchResultsPane searchResultsPane, ObjType objType) {
        // Paging fields stay at zero, so toString on such a group node shows the type name with "
        // (0)" until setTotalItems and setPageSize are called.
        this.searchResultsPane = searchResultsPane;
        this.objType = objType;
    }

    /**
     * Constructor
     *
     * @param searchResultsPane reference to SearchResultsPane
     * @param objType object type
     * @param obj object header to be displayed in the node
     */
    public TreeContainer(SearchResultsPane searchResultsPane, ObjType objType, Obj obj) {
        // With obj set and relationID left null, this node renders as the object's display text.
        this.searchResultsPane = searchResultsPane;
        this.objType = objType;
        this.obj = obj;
    }
    
    public TreeContainer(SearchResultsPane searchResultsPane, ObjType objType, SearchParamCollection searchParams,
            ArrayList<SortParam> sortParams, Obj obj, Long relationID, String relationName, int page, int pageSize,
            long totalItems, Long favoriteID, boolean dictionary) {
        this.searchResultsPane = searchResultsPane;
        this.objType = objType;
        this.searchParams = searchParams;
        this.sortParams = sortParams;
        this.obj = obj;
        this.relationID = relationID;
        this.relationName = relationName;
        this.page = page;
        this.pageSize = pageSize;
        this.totalItems = totalItems;
        this.favoriteID = favoriteID;
        this.dictionary = dictionary;
    }    

    @Override
    public String toString() {
        // Loaded on every call, though only the page-range label uses it.
        ResourceBundle rbSearchTabMessages = MessageUtil.getResourceBundle("searchTabMessages");
        if (obj != null && objType != null && relationID == null) {
            String strValue = null;
            // The object's own name wins; only a null or empty name falls back to the type's main
            // list attribute, and with neither the label becomes empty.
            if (obj.getName() != null && !obj.getName().isEmpty()) {
                strValue = obj.getName();
            } else {
                Attribute attrMain = objType.getMainListAttribute();
                if (attrMain != null) {
                    strValue = obj.getStringValue(attrMain.getId());
                }
            }
            // The non-greedy pattern removes each tag separately, so "<b>Box</b> 12" becomes "Box
            // 12" rather than losing the text between tags.
            String shortStrValue = strValue != null ? strValue.replaceAll("\\<.*?>", "") : "";//Strip html tags
            //Short value if it is too long
            int pos = shortStrValue.indexOf("\n");
            // Cuts at 50 characters, or earlier at a first line break within the first 50. A
            // 60-character single-line value keeps its first 50 characters plus "...", while a
            // newline at index 10 keeps indices 0 to 8 plus "...". A newline at index 0 is ignored
            // here.
            if (shortStrValue.length() > 50 || (pos > 0 && pos <= 50)) {
                shortStrValue = shortStrValue.substring(0, (pos > 0 && pos <= 50) ? pos - 1 : 50) + "...";
            }
            return shortStrValue;
        } else {
            StringBuilder sb = new StringBuilder();
            // If this is a relation, display the relation name, otherwise the object type name
            sb.append(relationID != null ? relationName : objType != null ? objType.toString() : "");
            // Add the number of rows to the name/type
            if (totalItems <= pageSize) {
                sb.append(" (").append(totalItems).append(")");
            } else {
                sb.append(" (");
                // Otherwise a range is shown, with the end capped at totalItems and the joining
                // word taken from the localized lblOf message. For example, 120 items, page size
                // 50 and page 3 give " (101-120 of 120)".
                sb.append(totalItems == 0 ? 0 : (page - 1) * pageSize + 1);
                sb.append("-");
                sb.append(page * pageSize > totalItems ? totalItems : page * pageSize);
                sb.append(" ");
                sb.append(rbSearchTabMessages.getString("lblOf"));
                sb.append(" ");
                sb.append(totalItems);
                sb.append(")");
            }
            return sb.toString();
        }
    }

    public ObjType getObjType() {
        return objType;
    }

    public void setObjType(ObjType objType) {
        this.objType = objType;
    }

    public SearchParamCollection getSearchParams() {
        return searchParams;
    }

    public void setSearchParams(SearchParamCollection searchParams) {
        this.searchParams = searchParams;
    }

    public ArrayList<SortParam> getSortParams() {
        return sortParams;
    }

    public void setSortParams(ArrayList<SortParam> sortParams) {
        this.sortParams = sortParams;
    }

    public Obj getObj() {
        return obj;
    }

    public void setObj(Obj obj) {
        this.obj = obj;
    }

    public Long getRelationID() {
        return relationID;
    }

    public void setRelationID(Long relationID) {
        this.relationID = relationID;
    }

    public String getRelationName() {
        return relationName;
    }

    public void setRelationName(String relationName) {
        this.relationName = relationName;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public long getTotalItems() {
        return totalItems;
    }

    public void setTotalItems(long totalItems) {
        this.totalItems = totalItems;
    }

    public Long getFavoriteID() {
        return favoriteID;
    }

    public void setFavoriteID(Long favoriteID) {
        this.favoriteID = favoriteID;
    }

    public boolean isDictionary() {
        return dictionary;
    }

    public void setDictionary(boolean dictionary) {
        this.dictionary = dictionary;
    }

    public SearchResultsPane getSearchResultsPane() {
        return searchResultsPane;
    }

    public void setSearchResultsPane(SearchResultsPane searchResultsPane) {
        this.searchResultsPane = searchResultsPane;
    }

    public RelationHeader getRelationHeader() {
        return relationHeader;
    }

    public void setRelationHeader(RelationHeader relationHeader) {
        this.relationHeader = relationHeader;
    }
    
}
