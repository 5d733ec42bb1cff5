/*
 * Saves the main window's docking layout to an XML file, rebuilds it from such a file, and opens
 * search, object and viewer tabs either docked or in their own stage. saveLayout walks
 * DockPane.dpMain recursively and writes nested dockPane, tabPane, tab, searchParam and divider
 * elements. loadLayout reads the same shape back: it resolves the referenced kinds, types and
 * favorites from KaisaServer one call at a time, and loads object tabs in background tasks. The
 * shared static loadResults list lets a watcher task wait until every object-tab load has
 * reported, and only then are empty dock panes pruned. addTab places each built DockTab into a new
 * Stage or into the dock pane that matches its type.
 */
package com.velmeria.kaisa.desktopClient.ui.docking;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.engine.AppEngine;
import com.velmeria.kaisa.desktopClient.model.DockTabLoadResult;
import com.velmeria.kaisa.desktopClient.model.ObjData;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.customFxml.CustomObjPane;
import com.velmeria.kaisa.desktopClient.ui.controllers.VideoViewerController;
import com.velmeria.kaisa.desktopClient.ui.controllers.customFxml.CustomFMXLController;
import com.velmeria.kaisa.desktopClient.ui.docking.object.GroupObjectPane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.ObjectPane;
import com.velmeria.kaisa.desktopClient.ui.docking.search.SearchPane;
import com.velmeria.kaisa.desktopClient.ui.docking.search.SearchResultsPane;
import com.velmeria.kaisa.desktopClient.ui.table.ObjectsListPane;
import com.velmeria.kaisa.desktopClient.util.CssUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.Favorite;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.ObjTypeKind;
import com.velmeria.kaisa.model.PublicAttribute;
import com.velmeria.kaisa.model.PublicAttributeGroup;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.model.SearchParamCollection;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.concurrent.Task;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds only static members, so the layout state, the tab counter and the current tab are shared
 * by every caller in the process.
 */
public class DockManager {

    public static Logger log = LogManager.getLogger(DockManager.class);

    /**
     * Number appended to search tab titles. getSearchTabTitle and addSearchTab both post-increment
     * it and nothing resets it, so titles run 1, 2, 3 across both methods.
     */
    private static int tabNumber = 1;

    /**
     * Only stored by setCurrentTab and returned by getCurrentTab; this class never reads it
     * otherwise.
     */
    private static Tab currentTab;

    /**
     * Holds one entry for each object tab queued during the current loadLayout. Each entry turns
     * true when its fetch ends, whether it succeeded or failed, and the watcher task polls these
     * entries until all are true.
     */
    private static List<DockTabLoadResult> loadResults = new ArrayList<>();


    /**
     * Returns true only when the DOM was built and the transformer wrote it to the file. If the
     * parser cannot be configured, doc stays null, the file is never opened and the result is
     * false.
     */
    public static boolean saveLayout(File file) {
        boolean res = false;
        Document doc = null;

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.newDocument();
        } catch (ParserConfigurationException e) {
            log.error("Error", e);
        }

        if (doc != null) {
            // The root element is named docPane. parseDockPane reaches it through getFirstChild
            // and never checks its name, so only its attributes and children matter on load.
            Element dpElement = doc.createElement("docPane");
            doc.appendChild(dpElement);

            processDockPane(doc, DockPane.dpMain, dpElement);

            try (BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(file))) {
                TransformerFactory tFactory = TransformerFactory.newInstance();
                Transformer transformer = tFactory.newTransformer();

                DOMSource source = new DOMSource(doc);
                StreamResult result = new StreamResult(bout);

                transformer.transform(source, result);

                res = true;
            } catch (TransformerException | IOException e) {
                log.error("Error", e);
            }
        }

        return res;
    }

    /**
     * Recursively writes an orientation attribute, then one child element per item in item order,
     * then one divider element per divider position. A nested DockPane is skipped entirely when
     * dockPaneIsEmpty finds nothing restorable in it, while a TabPane is always written. For
     * example, a horizontal pane holding a TabPane and a non-empty DockPane produces tabPane,
     * dockPane and divider pos="0.5" children.
     */
    private static void processDockPane(Document doc, DockPane dockPane, Element element) {
        if (dockPane != null) {
            // Every orientation other than HORIZONTAL is stored as VERTICAL. parseDockPane
            // likewise maps any value other than HORIZONTAL back to VERTICAL.
            element.setAttribute("orientation", dockPane.getOrientation() == Orientation.HORIZONTAL ? "HORIZONTAL" : "VERTICAL");

            for (Node node : dockPane.getItems()) {

                if (node instanceof DockPane) {
                    if (!dockPaneIsEmpty((DockPane) node)) {
                        Element dpElement = doc.createElement("dockPane");
                        element.appendChild(dpElement);
                        processDockPane(doc, (DockPane) node, dpElement);
                    }
                } else if (node instanceof TabPane) {
                    Element tpElement = doc.createElement("tabPane");
                    element.appendChild(tpElement);
                    processTabPane(doc, (TabPane) node, tpElement);
                }
            }

            // Dividers are written after the children. On load, the divider elements are therefore
            // reached after the panes they separate have been added.
            if (dockPane.getDividerPositions().length > 0) {
                for (double pos : dockPane.getDividerPositions()) {
                    Element dvElement = doc.createElement("divider");
                    dvElement.setAttribute("pos", String.valueOf(pos));
                    element.appendChild(dvElement);
                }
            }
        }
    }

    /**
     * Returns false as soon as any tab below this pane, at any depth, holds a SearchPane, or an
     * ObjectPane whose object has both an id and a type id. These are the tabs processTab saves
     * with restorable data. A null pane, a pane with no items, or panes holding only other content
     * count as empty.
     */
    private static boolean dockPaneIsEmpty(DockPane dockPane) {
        if (dockPane != null) {
            for (Node node : dockPane.getItems()) {

                if (node instanceof DockPane) {
                    if (!dockPaneIsEmpty((DockPane) node)) {
                        return false;
                    }
                } else if (node instanceof TabPane) {
                    for (Tab tab : ((TabPane) node).getTabs()) {
                        if (tab.getContent() != null) {
                            if (tab.getContent() instanceof SearchPane) {
                                return false;
                            }

                            if (tab.getContent() instanceof ObjectPane) {
                                ObjectPane objectPane = (ObjectPane) tab.getContent();
                                if (objectPane.getObj() != null && objectPane.getObj().getId() != null && objectPane.getObj().getObjTypeId() != null) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    private static void processTabPane(Document doc, TabPane tabPane, Element element) {
        // Only SELECTED_TAB is kept as is; every other policy, for example ALL_TABS, is written as
        // UNAVAILABLE.
        element.setAttribute("closingPolicy", tabPane.getTabClosingPolicy() == TabPane.TabClosingPolicy.SELECTED_TAB ? "SELECTED_TAB" : "UNAVAILABLE");

        for (Tab tab : tabPane.getTabs()) {
            Element tabElement = doc.createElement("tab");
            element.appendChild(tabElement);
            // The cast requires every tab in a saved tab pane to be a DockTab.
            processTab(doc, (DockTab) tab, tabElement);
        }
    }

    /**
     * Always writes title and selected, but writes type only when the tab has content. For search
     * content, the type gets a suffix from the selected toggle: a SEARCH tab with the simple
     * toggle on becomes SEARCH_SIMPLE, which parseTab matches exactly. Typed searches also record
     * the ids of the selected kind, type and favorite.
     */
    private static void processTab(Document doc, DockTab tab, Element element) {

        element.setAttribute("title", tab.getTitle());
        // Concatenating the boolean gives "true" or "false", which getAttributeBooleanValue reads
        // back with Boolean.parseBoolean.
        element.setAttribute("selected", "" + tab.isSelected());

        if (tab.getContent() != null) {
            // Starts from the tab's own type, such as SEARCH or OBJECT. parseTab checks the base
            // with contains, so the appended suffix still matches.
            StringBuilder tabType = new StringBuilder(tab.getType());
            if (tab.getContent() instanceof SearchPane) {
                SearchPane searchPane = ((SearchPane) tab.getContent());
                if (searchPane.getTbCommonSimple().isSelected()) {
                    tabType.append("_SIMPLE");
                } else if (searchPane.getTbCommonAdvanced().isSelected()) {
                    tabType.append("_ADVANCED");
                } else {
                    tabType.append("_TYPED");
                    if (searchPane.getCbObjectTypeKinds().getSelectionModel().getSelectedItem() != null) {
                        element.setAttribute("objTypeKindID", ((ObjTypeKind) searchPane.getCbObjectTypeKinds().getSelectionModel().getSelectedItem()).getId().toString());
                    }
                    if (searchPane.getCbObjectTypes().getSelectionModel().getSelectedItem() != null) {
                        element.setAttribute("objTypeID", ((ObjType) searchPane.getCbObjectTypes().getSelectionModel().getSelectedItem()).getId().toString());
                    }
                    if (searchPane.getFavorite() != null && searchPane.getFavorite().getId() != null) {
                        element.setAttribute("favoriteID", searchPane.getFavorite().getId().toString());
                    }
                }

                // defaultSearch is written whenever the results border pane exists, even before it
                // shows anything. page and pageSize are added only once a results pane is its
                // center, and that center is cast to SearchResultsPane.
                if (searchPane.getBpSearchResults() != null) {
                    element.setAttribute("defaultSearch", Boolean.TRUE.toString());
                    if (searchPane.getBpSearchResults().getCenter() != null) {
                        SearchResultsPane srp = (SearchResultsPane) searchPane.getBpSearchResults().getCenter();
                        if (srp.getObjectsListPane() != null) {
                            element.setAttribute("page", String.valueOf(srp.getObjectsListPane().getPage()));
                            element.setAttribute("pageSize", String.valueOf(srp.getObjectsListPane().getPageSize()));
                        }

                    }
                }

                // Each parameter becomes a searchParam child. Its id, attribute id and condition
                // id go through toString and so must be non-null; the dictionary id is optional.
                if (searchPane.getSearchParamCollection() != null && searchPane.getSearchParamCollection().getSearchParams() != null) {
                    for (SearchParam searchParam : searchPane.getSearchParamCollection().getSearchParams()) {
                        Element spElement = doc.createElement("searchParam");
                        spElement.setAttribute("searchId", searchParam.getId().toString());
                        spElement.setAttribute("attributeID", searchParam.getAttributeId().toString());
                        spElement.setAttribute("searchConditionID", searchParam.getSearchConditionId().toString());
                        spElement.setAttribute("value", searchParam.getValue());
                        if (searchParam.getDictionaryId() != null) {
                            spElement.setAttribute("dictionary", searchParam.getDictionaryId().toString());
                        }
                        element.appendChild(spElement);
                    }
                }
            } else if (tab.getContent() instanceof ObjectPane) {
                ObjectPane objectPane = (ObjectPane) tab.getContent();
                if (objectPane.getObj() != null && objectPane.getObj().getId() != null && objectPane.getObj().getObjTypeId() != null) {
                    element.setAttribute("objTypeID", objectPane.getObj().getObjTypeId().toString());
                    element.setAttribute("objID", objectPane.getObj().getId().toString());
                }
            }
            element.setAttribute("type", tabType.toString());
        }
    }

    /**
     * Parses the file, rebuilds panes and tabs into DockPane.dpMain right away, then starts a
     * watcher for the deferred object tabs. It returns true as soon as that setup is done, before
     * the object tabs arrive. A parse failure returns false and leaves the layout untouched. The
     * rebuilt panes are added to dpMain's items without clearing them here.
     */
    public static boolean loadLayout(File file) {
        boolean res = false;
        Document doc = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // layout files never contain a DOCTYPE; refusing it blocks external entities
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(file);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            log.error("Error", e);
        }

        if (doc != null) {
            // Cleared before parsing so the watcher waits only for object tabs queued by this
            // load.
            loadResults.clear();
            parseDockPane(DockPane.dpMain, doc.getFirstChild());

            // call polls every 100 ms until every result is true, so an empty list ends it at
            // once. Task runs succeeded and failed on the JavaFX application thread, so the
            // pruning in finish runs there, whichever way the wait ended.
            Task<Void> task = new Task<Void>() {
                private void finish() {
                    removeEmptyDocPane(DockPane.dpMain);
                }

                @Override
                protected void failed() {
                    super.failed();
                    finish();
                }

                @Override
                protected void succeeded() {
                    super.succeeded();
                    finish();
                }

                @Override
                protected Void call() throws Exception {
                    while (loadResults.stream().anyMatch(r -> !r.isResult())) {
                        Loader.sleep(100L);
                    }

                    return null;
                }
            };

            Loader.execute(task);

            res = true;
        }

        return res;
    }

    /**
     * Returns true when the pane holds nothing worth keeping, and removes such nested panes on the
     * way. A pane whose tab pane has tabs is kept at once. For example, items holding one nested
     * DockPane with no items: the nested pane returns true and is removed, this pane's list
     * becomes empty, and this pane reports true to its own parent. loadLayout ignores the result
     * for dpMain itself.
     */
    private static boolean removeEmptyDocPane(DockPane dockPane) {
        if (dockPane.getTabPane() != null && !dockPane.getTabPane().getTabs().isEmpty()) {
            return false;
        }

        if (!dockPane.getItems().isEmpty()) {
            // A lone empty TabPane is reported as empty but left in place, because the caller
            // removes this whole pane instead.
            if(dockPane.getItems().size() == 1 && dockPane.getItems().get(0) instanceof TabPane && ((TabPane) dockPane.getItems().get(0)).getTabs().isEmpty()){
                return true;
            }
            // The filter prunes grandchildren first through recursion. Collecting into a list
            // before removeAll keeps this pane's items from changing while the stream reads them.
            dockPane.getItems().removeAll(
                    dockPane.getItems().stream().filter(item -> item instanceof DockPane && removeEmptyDocPane((DockPane) item)).collect(Collectors.toList())
            );

            return dockPane.getItems().isEmpty();
        } else {
            return true;
        }
    }

    /**
     * Applies the orientation, then handles the children in document order. A nested dockPane
     * becomes a new DockPane, added to the items before its own children are parsed. A tabPane is
     * created through createTabPane. Whitespace text nodes match none of the names and are
     * skipped.
     */
    private static void parseDockPane(DockPane dockPane, org.w3c.dom.Node node) {
        String orientation = getAttributeStringValue(node, "orientation", null);
        if (orientation != null) {
            dockPane.setOrientation(orientation.equalsIgnoreCase("HORIZONTAL") ? Orientation.HORIZONTAL : Orientation.VERTICAL);
        }

        // Counts every divider element, including ones with an empty pos, so indexes stay aligned.
        // For example, pos="" followed by pos="0.7" leaves index 0 unchanged and sets index 1 to
        // 0.7.
        int dividerIndex = 0;

        NodeList nodeList = node.getChildNodes();
        if (nodeList != null) {
            for (int i = 0; i < nodeList.getLength(); i++) {
                org.w3c.dom.Node childNode = nodeList.item(i);
                if (childNode.getNodeName().equalsIgnoreCase("dockPane")) {
                    DockPane dp = new DockPane();
                    dockPane.getItems().add(dp);
                    parseDockPane(dp, childNode);
                } else if (childNode.getNodeName().equalsIgnoreCase("tabPane")) {
                    TabPane tabPane = dockPane.createTabPane();
                    parseTabPane(dockPane, tabPane, childNode);
                } else if (childNode.getNodeName().equalsIgnoreCase("divider")) {
                    String strPos = getAttributeStringValue(childNode, "pos", null);
                    if (strPos != null && !strPos.isEmpty()) {
                        dockPane.setDividerPosition(dividerIndex, Double.parseDouble(strPos));
                    }
                    dividerIndex++;
                }
            }
        }
    }

    /**
     * The tabPane argument only receives the closing policy. Each tab is handed to parseTab with
     * the dock pane, which adds it through dockPane.addTab.
     */
    private static void parseTabPane(DockPane dockPane, TabPane tabPane, org.w3c.dom.Node node) {
        String closingPolicy = getAttributeStringValue(node, "closingPolicy", null);
        if (closingPolicy != null) {
            tabPane.setTabClosingPolicy(closingPolicy.equalsIgnoreCase("SELECTED_TAB") ? TabPane.TabClosingPolicy.SELECTED_TAB : TabPane.TabClosingPolicy.UNAVAILABLE);
        }
        NodeList nodeList = node.getChildNodes();
        if (nodeList != null) {
            for (int i = 0; i < nodeList.getLength(); i++) {
                org.w3c.dom.Node childNode = nodeList.item(i);
                if (childNode.getNodeName().equalsIgnoreCase("tab")) {
                    parseTab(dockPane, childNode);
                }
            }
        }
    }

    /**
     * Reads attributes with defaults: page 1, pageSize 15, not selected. It then resolves the
     * referenced kind, type and favorite with blocking server calls. Each failed lookup is logged
     * and leaves that reference null, so the tab is still built without it. Search tabs are
     * created right away; object tabs are created later by a background task.
     */
    private static void parseTab(DockPane dockPane, org.w3c.dom.Node node) {
        String title = getAttributeStringValue(node, "title", null);
        boolean selected = getAttributeBooleanValue(node, "selected", false);

        DockTab tab;

        String tabType = getAttributeStringValue(node, "type", "");

        Long objTypeKindID = getAttributeLongValue(node, "objTypeKindID", null);
        Long objTypeID = getAttributeLongValue(node, "objTypeID", null);
        Long favoriteID = getAttributeLongValue(node, "favoriteID", null);

        boolean defaultSearch = getAttributeBooleanValue(node, "defaultSearch", false);
        int page = getAttributeIntValue(node, "page", 1);
        int pageSize = getAttributeIntValue(node, "pageSize", 15);

        ObjTypeKind objTypeKind = null;
        ObjType objType = null;
        Favorite favorite = null;

        // The kind is found by comparing ids against the whole kind list. An id that is not in the
        // list leaves objTypeKind null.
        if (objTypeKindID != null) {
            try {
                List<ObjTypeKind> objTypeKinds = KaisaServer.getObjTypeKinds(null);
                for (ObjTypeKind kind : objTypeKinds) {
                    if (objTypeKindID.equals(kind.getId())) {
                        objTypeKind = kind;
                        break;
                    }
                }
            } catch (Exception e) {
                log.error("Error", e);
            }
        }

        if (objTypeID != null) {
            try {
                objType = KaisaServer.getObjType(objTypeID, null);
            } catch (Exception e) {
                log.error("Error", e);
            }
        }

        // Favorites are listed per object type, so both ids are needed. The list fetched with flag
        // true is searched first, and the list with flag false only when no match was found.
        if (favoriteID != null && objTypeID != null) {
            try {
                List<Favorite> favorites = KaisaServer.getFavoriteList(objTypeID, true);
                for (Favorite f : favorites) {
                    if (f.getId().equals(favoriteID)) {
                        favorite = f;
                        break;
                    }
                }
                if (favorite == null) {
                    favorites = KaisaServer.getFavoriteList(objTypeID, false);
                    for (Favorite f : favorites) {
                        if (f.getId().equals(favoriteID)) {
                            favorite = f;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                log.error("Error", e);
            }
        }

        Long objID = getAttributeLongValue(node, "objID", null);

        // contains matches plain SEARCH and all three suffixed forms. Search type 2 is set only
        // when both the kind and the type were resolved; otherwise the DockTab keeps whatever
        // search type it starts with.
        if (tabType.contains("SEARCH")) {
            tab = new DockTab(title, "SEARCH", objTypeKind, objType, true, true, favorite);

            List<PublicAttribute> publicAttributes = new ArrayList<>();

            if (tabType.equalsIgnoreCase("SEARCH_SIMPLE")) {
                tab.setSearchType(0);
            } else if (tabType.equalsIgnoreCase("SEARCH_ADVANCED")) {
                tab.setSearchType(1);
            } else if (tabType.equalsIgnoreCase("SEARCH_TYPED") && objTypeKind != null && objType != null) {
                tab.setSearchType(2);
            }

            // The attribute groups map is keyed 0 for the simple search and 1 for the advanced
            // one, the same numbers passed to setSearchType.
            if (tabType.equalsIgnoreCase("SEARCH_SIMPLE") || tabType.equalsIgnoreCase("SEARCH_ADVANCED")) {
                try {
                    HashMap<Integer, PublicAttributeGroup> map = KaisaServer.getPublicAttributesGroups();
                    PublicAttributeGroup group = map.get(tabType.equalsIgnoreCase("SEARCH_SIMPLE") ? 0 : 1);
                    if (group != null && group.getPublicAttributes() != null) {
                        publicAttributes.addAll(group.getPublicAttributes());
                    }
                } catch (Exception e) {
                    log.error("Error", e);
                }
            }

            // A searchParam missing attributeID or searchConditionID is skipped. searchId defaults
            // to 1, and the fourth constructor argument is always 1L.
            SearchParamCollection searchParamCollection = new SearchParamCollection();

            NodeList nodeList = node.getChildNodes();
            if (nodeList != null) {
                for (int i = 0; i < nodeList.getLength(); i++) {
                    org.w3c.dom.Node childNode = nodeList.item(i);
                    if (childNode.getNodeName().equalsIgnoreCase("searchParam")) {
                        Long attributeID = getAttributeLongValue(childNode, "attributeID", null);
                        if (attributeID != null) {
                            Long searchConditionID = getAttributeLongValue(childNode, "searchConditionID", null);
                            if (searchConditionID != null) {
                                Long searchId = getAttributeLongValue(childNode, "searchId", 1L);
                                String value = getAttributeStringValue(childNode, "value", null);
                                Long dictionary = getAttributeLongValue(childNode, "dictionary", null);
                                searchParamCollection.addSearchParam(new SearchParam(searchId, attributeID, searchConditionID, 1L, value, dictionary));
                            }
                        }
                    }
                }
            }

            // All saved settings are applied before build() is called, and the tab returned by
            // build() is what gets added.
            tab.setPage(page);
            tab.setPageSize(pageSize);
            tab.setSearchParams(searchParamCollection.getSearchParams());
            tab.setDefaultSearch(defaultSearch);

            dockPane.addTab(tab.build());

            if (selected) {
                dockPane.getTabPane().getSelectionModel().select(tab);
            }
        } else if (tabType.contains("OBJECT") && objID != null) {
            ObjType finalObjType = objType;
            // The result is registered before the task starts so the watcher counts it. Every
            // outcome, including failure and null data, marks it true, which lets the watcher
            // finish.
            DockTabLoadResult result = new DockTabLoadResult();
            loadResults.add(result);

            Task<ObjData> task = new Task<ObjData>() {
                @Override
                protected void failed() {
                    super.failed();
                    result.setResult(true);
                }

                @Override
                protected void succeeded() {
                    super.succeeded();
                    if (getValue() != null && getValue().getObj() != null) {
                        DockTab dockTab = new DockTab("OBJECT");
                        dockPane.addTab(dockTab);
                        result.setResult(true);
                        if (selected) {
                            dockPane.getTabPane().getSelectionModel().select(dockTab);
                        }

                        dockTab.setObjType(finalObjType);
                        dockTab.setObjData(getValue());
                        dockTab.setCreateMenuItem(true);
                        dockTab.build();
                    } else {
                        result.setResult(true);
                    }
                }

                @Override
                protected ObjData call() throws Exception {
                    // Runs on the background thread that Loader.execute supplies; succeeded then
                    // builds the tab on the FX thread.
                    return AppEngine.getInstance().getObjectService().getObjectData(objID, null, null);
                }
            };

            Loader.execute(task);
        }
    }

    /**
     * A missing attribute map, a missing attribute or an empty value gives the default; for
     * example page="" yields 1. Any other value is parsed, and a non-numeric value throws
     * NumberFormatException.
     */
    private static int getAttributeIntValue(org.w3c.dom.Node node, String name, int defaultValue) {
        return node.getAttributes() != null && node.getAttributes().getNamedItem(name) != null
                && node.getAttributes().getNamedItem(name).getNodeValue() != null && !node.getAttributes().getNamedItem(name).getNodeValue().isEmpty() ?
                Integer.valueOf(node.getAttributes().getNamedItem(name).getNodeValue())
                : defaultValue;
    }

    /**
     * parseBoolean gives true only for "true", ignoring case. Any other non-empty value, such as
     * "yes", gives false, not the default.
     */
    private static boolean getAttributeBooleanValue(org.w3c.dom.Node node, String name, boolean defaultValue) {
        return node.getAttributes() != null && node.getAttributes().getNamedItem(name) != null
                && node.getAttributes().getNamedItem(name).getNodeValue() != null && !node.getAttributes().getNamedItem(name).getNodeValue().isEmpty() ?
                Boolean.parseBoolean(node.getAttributes().getNamedItem(name).getNodeValue())
                : defaultValue;
    }

    /**
     * Unlike the other helpers, an empty value is returned as "" rather than replaced by the
     * default.
     */
    private static String getAttributeStringValue(org.w3c.dom.Node node, String name, String defaultValue) {
        return node.getAttributes() != null && node.getAttributes().getNamedItem(name) != null ?
                node.getAttributes().getNamedItem(name).getNodeValue()
                : defaultValue;
    }

    private static Long getAttributeLongValue(org.w3c.dom.Node node, String name, Long defaultValue) {
        return node.getAttributes() != null && node.getAttributes().getNamedItem(name) != null
                && node.getAttributes().getNamedItem(name).getNodeValue() != null && !node.getAttributes().getNamedItem(name).getNodeValue().isEmpty() ?
                Long.valueOf(node.getAttributes().getNamedItem(name).getNodeValue())
                : defaultValue;
    }

    /**
     * Same as the four-argument form, with no favorite.
     */
    public static DockTab addSearchTab(Node node, ObjTypeKind objTypeKind, ObjType objType) {
        return addSearchTab(node, objTypeKind, objType, null);
    }

    /**
     * Advances the shared counter: with tabNumber at 3 it returns the localized search label
     * followed by " 3:", and the next title uses 4.
     */
    public static String getSearchTabTitle() {
        return MessageUtil.getMessage("mainStageMessages", "mSearch") + " " + tabNumber++ + ":";
    }

    public static DockTab addSearchTab(Node node, ObjTypeKind objTypeKind, ObjType objType, Favorite favorite) {
        String title = MessageUtil.getMessage("mainStageMessages", "mSearch") + " " + tabNumber++ + ":";
        DockTab tab = new DockTab(title, "SEARCH", objTypeKind, objType, true, true, favorite).build();
        return addTab(tab, node, false, false);
    }

    /**
     * isDialog is true only in window mode when no title is given. For example, window mode with a
     * null title opens a dialog, while window mode with a title opens a plain window.
     */
    public static DockTab addObjectTab(Node node, ObjType objType, ObjData objData, Obj parentObject, HashMap<Long, Obj> objMap, ObjectsListPane objectsListPane, boolean showWindowsInsteadTabs, String title, boolean isDraft) {
        boolean isDialog = title == null && showWindowsInsteadTabs;
        DockTab tab = new DockTab(title, "OBJECT", true, null, objType, parentObject, objMap, objectsListPane, !showWindowsInsteadTabs, isDialog, null);

        tab.setObjData(objData);

        tab.build();

        return addTab(tab, node, showWindowsInsteadTabs, isDialog);
    }

    public static DockTab addTab(DockTab tab) {
        return addTab(tab, null, false, false);
    }

    /**
     * Resolves the parent tab first so a docked tab can be inserted next to it. In window mode it
     * builds a Stage and blocks in showAndWait until the window closes. Otherwise it places the
     * tab in the dock pane that matches its type. Both paths end with a 50 ms sleep before
     * returning the tab.
     */
    public static DockTab addTab(DockTab tab, Node node, boolean showWindowsInsteadTabs, boolean isDialog) {
        DockTab parentTab = null;
        if (node != null) {
            parentTab = getParent(node);
        }

        tab.setShowWindowsInsteadTabs(showWindowsInsteadTabs);
        if (showWindowsInsteadTabs) {
            final Stage stage = new Stage();
            BorderPane bp = new BorderPane();
            CssUtil.addMainCss(bp);

            Scene scene;
            // For a video viewer the content itself, cast to StackPane, becomes the scene root at
            // a fixed 640x480 in a non-modal window.
            if (Objects.equals(tab.getType(), "TYPE_VIDEO_VIEWER")) {
                scene = new Scene(((StackPane) tab.getContent()), 640, 480);
                stage.initModality(Modality.NONE);
            } else if (Objects.equals(tab.getType(), "TYPE_IMAGE_VIEWER")) {
                bp.setCenter(tab.getContent());
                scene = new Scene(bp);
                stage.initModality(Modality.NONE);

                // The image viewer restores its maximized flag, size and position from settings,
                // clamped to the primary screen's visual bounds. On a 1920x1040 area, a saved
                // width of 2000 at x 100 becomes width 1920, and then x + width is 2020, which is
                // past 1920, so x becomes 0.
                stage.setMaximized(Boolean.parseBoolean(SettingsUtil.getSetting("imageViewerMaximized", "true")));

                if (!stage.isMaximized()) {
                    double height = Double.parseDouble(SettingsUtil.getSetting("imageViewerHeight", "480"));
                    double width = Double.parseDouble(SettingsUtil.getSetting("imageViewerWidth", "640"));
                    double x = Double.parseDouble(SettingsUtil.getSetting("imageViewerX", "0"));
                    double y = Double.parseDouble(SettingsUtil.getSetting("imageViewerY", "0"));

                    double windowHeight = Screen.getPrimary().getVisualBounds().getHeight();
                    double windowWidth = Screen.getPrimary().getVisualBounds().getWidth();

                    if (width > windowWidth) {
                        width = windowWidth;
                    }
                    if (height > windowHeight) {
                        height = windowHeight;
                    }

                    if (x + width > windowWidth) {
                        x = windowWidth - width;
                    }
                    if (y + height > windowHeight) {
                        y = windowHeight - height;
                    }

                    stage.setWidth(width);
                    stage.setHeight(height);
                    stage.setX(x);
                    stage.setY(y);
                }
            } else {
                // A non-dialog window sets setDefaultValuesDialog(true) on its ObjectPane. Every
                // windowed ObjectPane is also told it is shown in a window.
                if (!isDialog && tab.getContent() instanceof ObjectPane) {
                    ObjectPane objectPane = (ObjectPane) tab.getContent();
                    objectPane.setDefaultValuesDialog(true);
                }

                if (tab.getContent() instanceof ObjectPane) {
                    ObjectPane objectPane = ((ObjectPane) tab.getContent());
                    objectPane.setShowWindowsInsteadTabs(true);
                }

                bp.setCenter(tab.getContent());

                // Other content opens at 800x600, owned by the main stage and application-modal,
                // so other windows take no input while it is open.
                scene = new Scene(bp, 800, 600);
                stage.initOwner(Loader.getMainStage());
                stage.initModality(Modality.APPLICATION_MODAL);
            }
            stage.setTitle(tab.getTitle());
            stage.setScene(scene);

            // The image viewer keeps the size restored from settings; every other window is sized
            // to its scene.
            if (!Objects.equals(tab.getType(), "TYPE_IMAGE_VIEWER")) {
                stage.sizeToScene();
            }

            // Releases resources according to the content, checking in this order: ObjectPane,
            // GroupObjectPane, video type, image type, CustomObjPane. Then, for every window, it
            // removes the tab from the main controller, disposes it, detaches the content from the
            // border pane and clears this handler.
            stage.setOnCloseRequest((WindowEvent event) -> {
                if (tab.getContent() instanceof ObjectPane) {
                    ObjectPane objectPane = (ObjectPane) tab.getContent();
                    objectPane.unBlockObject();
                    objectPane.dispose();
                } else if (tab.getContent() instanceof GroupObjectPane) {
                    GroupObjectPane objectPane = (GroupObjectPane) tab.getContent();
                    objectPane.dispose();
                } else if (Objects.equals(tab.getType(), "TYPE_VIDEO_VIEWER")) {
                    VideoViewerController controller = (VideoViewerController) tab.getController();
                    controller.dispose();
                } else if (Objects.equals(tab.getType(), "TYPE_IMAGE_VIEWER")) {
                    // The image viewer saves its geometry on close, which the branch above reads
                    // back the next time one opens.
                    SettingsUtil.putSetting("imageViewerMaximized", "" + stage.isMaximized());
                    SettingsUtil.putSetting("imageViewerHeight", "" + stage.getHeight());
                    SettingsUtil.putSetting("imageViewerWidth", "" + stage.getWidth());
                    SettingsUtil.putSetting("imageViewerX", "" + stage.getX());
                    SettingsUtil.putSetting("imageViewerY", "" + stage.getY());
                } else if (tab.getContent() instanceof CustomObjPane) {
                    CustomFMXLController controller = (CustomFMXLController) tab.getController();
                    controller.unBlockObject();
                    controller.dispose();
                }
                Loader.getMainController().removeTab(tab);
                tab.dispose();
                bp.setCenter(null);
                stage.setOnCloseRequest(null);
            });
            if (Objects.equals(tab.getType(), "TYPE_VIDEO_VIEWER")) {
                VideoViewerController controller = (VideoViewerController) tab.getController();
                controller.setStage(stage);
            }
            // Blocks until the window closes, so the caller gets the tab back only after the
            // window is gone.
            stage.showAndWait();
        } else {
            // The pane is chosen by tab type. If the parent tab is in that pane, the new tab goes
            // in at the parent's index; otherwise indexOf gives -1 and the tab is appended. If no
            // pane exists for the type, a new DockPane wrapping the tab is added to the main pane.
            DockPane dockPane = Loader.getMainController().getDockPaneByType(tab.getType());
            if (dockPane != null) {
                int index = -1;
                if (parentTab != null) {
                    index = dockPane.getTabPane().getTabs().indexOf(parentTab);
                }
                if (index != -1) {
                    dockPane.addTab(tab, index);
                } else {
                    dockPane.addTab(tab);
                }

                // buildTab runs only after the video tab is in the pane.
                if (Objects.equals(tab.getType(), "TYPE_VIDEO_VIEWER")) {
                    VideoViewerController controller = (VideoViewerController) tab.getController();
                    controller.buildTab();
                }

                dockPane.getTabPane().getSelectionModel().select(tab);
            } else {
                Loader.getMainController().getDpMain().getItems().add(new DockPane(tab));
            }
        }

        Loader.sleep(50L);

        return tab;
    }

    /**
     * Walks up from the node, collecting ancestors, and stops at the first DockPane. With that
     * DockPane last in the list, it takes the ancestor three from the end as the TabPane and the
     * one five from the end as the tab content, then returns the tab whose content is that node.
     * It returns null when fewer than five ancestors were collected, when no tab matches, or when
     * no DockPane is above the node.
     */
    public static DockTab getParent(Node node) {
        List<Parent> parents = new ArrayList<>();

        Parent parent = node.getParent();
        while (parent != null) {
            parents.add(parent);
            if (parent instanceof DockPane) {
                if (parents.size() >= 5) {
                    TabPane tabPane = (TabPane) parents.get(parents.size() - 3);
                    Node content = parents.get(parents.size() - 5);
                    for (Tab tab : tabPane.getTabs()) {
                        if (tab.getContent().equals(content)) {
                            return (DockTab) tab;
                        }
                    }
                }
                break;
            }

            parent = parent.getParent();
        }

        return null;
    }

    /**
     * If a tab for the object id is already open, selects it, calls showAttention and returns
     * true. Otherwise it returns false and opens nothing.
     */
    public static boolean openObjectTab(Long id) {
        DockTab dockTab = Loader.getMainController().getDockTabByObjectId(id);
        if (dockTab != null) {
            dockTab.getTabPane().getSelectionModel().select(dockTab);
            dockTab.showAttention();
            return true;
        } else {
            return false;
        }

    }

    public static Tab getCurrentTab() {
        return currentTab;
    }

    public static void setCurrentTab(Tab currentTab) {
        DockManager.currentTab = currentTab;
    }
}
