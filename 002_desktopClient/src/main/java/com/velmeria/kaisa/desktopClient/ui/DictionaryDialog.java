/*
 * Shows a modal search window over one dictionary object type and hands the user's choice back to
 * the caller. The setters for object, attribute, serial and search parameters are read only inside
 * build(), so they must be called before it. build() lays out the window, creates a SearchPane for
 * the given type or for a configured multi-dictionary type, and seeds its parameters. When the
 * pane reports it is ready, a listener captures the results pane and links it back to this dialog.
 * getResult or getResultList then block in showAndWait until OK, Select all, Cancel or a window
 * close, and every close path ends in dispose.
 */
package com.velmeria.kaisa.desktopClient.ui;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.ui.docking.DockTab;
import com.velmeria.kaisa.desktopClient.ui.docking.WaitPane;
import com.velmeria.kaisa.desktopClient.ui.docking.search.SearchPane;
import com.velmeria.kaisa.desktopClient.ui.docking.search.SearchResultsPane;
import com.velmeria.kaisa.desktopClient.ui.docking.task.WaitPaneTask;
import com.velmeria.kaisa.desktopClient.util.ClearUtil;
import com.velmeria.kaisa.desktopClient.util.CssUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Block;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.ObjTypeKind;
import com.velmeria.kaisa.model.SearchCondition;
import com.velmeria.kaisa.model.SearchParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DictionaryDialog extends Stage {

    /**
     * Used only by getOTKind to log lookup failures.
     */
    public static Logger log = LogManager.getLogger(DictionaryDialog.class);

    private final ObjType objType;
    private final ObjType parentObjType;

    /**
     * Picked during build: the first attribute of the type, replaced by a main-flagged attribute
     * when one exists.
     */
    private Attribute attrMain = null;
    /**
     * Single-choice result mapping the chosen object's id to its name; null after Cancel or when
     * OK was never accepted.
     */
    private HashMap<Long, Object> result;
    /**
     * Multi-choice result, filled by selectAndClose when a parent type is set, or by selectAll.
     */
    private List<Obj> resultList = new ArrayList<>();

    private SearchPane searchPane;
    /**
     * Set by the center-property listener once search results are shown; null before that.
     */
    private SearchResultsPane srp;
    private WaitPane waitPane;
    private Attribute attribute;
    /**
     * Passed to the server together with the attribute id when advance-combo search parameters are
     * fetched.
     */
    private Long serial = 1L;

    private Obj obj;
    private Obj parentObj;


    /**
     * Preset parameters, applied only when the attribute is not an advance combo.
     */
    private List<SearchParam> searchParams;

    private boolean selectAll;

    private DockTab tab;

    /**
     * The listeners and handlers below are kept in fields because they are registered through weak
     * wrappers; without a strong reference here they could be garbage collected and stop firing.
     */
    private ChangeListener<Boolean> changeListener;
    private ChangeListener<Node> centerPropertyListener;
    private EventHandler<ActionEvent> btnSelectAllEventHandler;
    private EventHandler<ActionEvent> btnCancelEventHandler;
    private EventHandler<ActionEvent> btnOKEventHandler;
    private EventHandler<WindowEvent> closeHandler;

    /**
     * Single-type form: no parent filter and no Select all button.
     */
    public DictionaryDialog(ObjType objType) {
        this(objType, null, null, false);
    }

    /**
     * A non-null parentObjType switches OK to returning the whole selection, and selectAll adds
     * the Select all button.
     */
    public DictionaryDialog(ObjType objType, Obj parentObj, ObjType parentObjType, boolean selectAll) {
        this.objType = objType;
        this.parentObjType = parentObjType;
        this.parentObj = parentObj;
        this.selectAll = selectAll;
    }

    /**
     * Builds the window and returns this so creation can be chained; call once, before getResult
     * or getResultList.
     */
    public DictionaryDialog build() {

        // The window takes 80% of the primary screen's visible width and 95% of its height; on a
        // 1920-pixel-wide screen the width is 1536.
        int width = (int) (Screen.getPrimary().getVisualBounds().getWidth() * 0.8);
        int height = (int) (Screen.getPrimary().getVisualBounds().getHeight() * 0.95);

        waitPane = new WaitPane();
        waitPane.setShowCancelButton(true);

        // Closing through the title bar, Cancel, OK or Select all all pass through this handler,
        // because close() fires a close request.
        closeHandler = event -> dispose();
        setOnCloseRequest(new WeakEventHandler(closeHandler));

        BorderPane bpMain = new BorderPane();
        bpMain.setPadding(new Insets(10));
        CssUtil.setFontSize(bpMain);
        CssUtil.addMainCss(bpMain);
        // The main pane sits inside the wait pane so background tasks such as selectAll can
        // overlay it.
        waitPane.getChildren().add(bpMain);

        List<Attribute> attributes = new ArrayList<>();
        if (objType != null) {
            for (Block block : objType.getListBlocks()) {
                attributes.addAll(block.getAttributes());
                // Within each block the loop stops at the first main-flagged attribute; a later
                // block with its own main-flagged attribute overwrites the choice, and with none
                // flagged the type's first attribute stays.
                for (Attribute attr : block.getAttributes()) {
                    if (attrMain == null) {
                        attrMain = attr;
                    }
                    if (attr.isFMain()) {
                        attrMain = attr;
                        break;
                    }
                }
            }
        }

        HBox hbButtons = new HBox(5d);
        hbButtons.setAlignment(Pos.CENTER_RIGHT);
        hbButtons.setPadding(new Insets(10, 0, 0, 0));
        Button btnOK = new Button(MessageUtil.getMessage("searchTabMessages", "btnSelect"));
        btnOK.setPrefWidth(120 * SettingsUtil.getFontSize());
        btnOKEventHandler = event -> selectAndClose();
        btnOK.setOnAction(new WeakEventHandler<>(btnOKEventHandler));
        // As default button, OK is also triggered by Enter.
        btnOK.setDefaultButton(true);
        hbButtons.getChildren().add(btnOK);

        if (selectAll) {
            Button btnSelectAll = new Button(MessageUtil.getMessage("searchTabMessages", "btnSelectAll"));
            btnSelectAll.setPrefWidth(120 * SettingsUtil.getFontSize());
            btnSelectAllEventHandler = event -> selectAll();
            btnSelectAll.setOnAction(new WeakEventHandler<>(btnSelectAllEventHandler));
            hbButtons.getChildren().add(btnSelectAll);
        }

        Button btnCancel = new Button(MessageUtil.getMessage("searchTabMessages", "btnCancel"));
        btnCancel.setPrefWidth(120 * SettingsUtil.getFontSize());
        // Clearing result makes getResult return null after Cancel.
        btnCancelEventHandler = event -> {
            result = null;
            close();
        };
        btnCancel.setOnAction(new WeakEventHandler<>(btnCancelEventHandler));
        hbButtons.getChildren().add(btnCancel);

        bpMain.setBottom(hbButtons);

        Scene sceneValues = new Scene(waitPane, width, height);
        setTitle(objType != null ? objType.toString() : "");
        initOwner(Loader.getMainStage());
        // Application-modal with the main stage as owner, so the other windows take no input while
        // showAndWait blocks.
        initModality(Modality.APPLICATION_MODAL);
        setScene(sceneValues);

        ObjTypeKind objTypeKind = null;
        if (objType != null) {
            objTypeKind = getOTKind(objType.getId());
        }
        tab = new DockTab("search: 4", "SEARCH", false, false);
        // When no type is given, the search falls back to the type named by the "multidictOT"
        // property, limited to the ids listed in "multidictOTIDS".
        ObjType multiDictDefault = KaisaServer.getObjectTypeBySystemName(SettingsUtil.getApplicationProperty("multidictOT"));
        ObjTypeKind multiDictDefaultOTK = null;
        ArrayList<Long> ots = new ArrayList<>();
        ArrayList<Long> otks = new ArrayList<>();
        if (multiDictDefault != null && objType == null) {
            multiDictDefaultOTK = getOTKind(multiDictDefault.getId());
            String otString = SettingsUtil.getApplicationProperty("multidictOTIDS");
            if (otString != null && !otString.isEmpty()) {
                // For example "12,15" gives ots [12, 15] and otks holds their kinds; a non-numeric
                // entry throws NumberFormatException, and an id whose kind is not found makes
                // getOTKind return null so the getId call throws.
                String[] otIdString = otString.split(",");
                for (String s : otIdString) {
                    ots.add(Long.parseLong(s));
                    otks.add(getOTKind(Long.parseLong(s)).getId());
                }
            }
        }
        if (objType != null) {
            searchPane = new SearchPane(tab, objTypeKind, objType, false, null);
        } else {
            searchPane = new SearchPane(tab, multiDictDefaultOTK, multiDictDefault, false, null, ots, otks);
        }
        // For an advance-combo attribute the server supplies parameters for the edited object,
        // unwrapped from a GroupRecord if needed, and the dialog's serial.
        if (attribute != null && attribute.isAdvanceCombo()) {
            Obj sendObj = obj instanceof GroupRecord ? ((GroupRecord)obj).getObj() : obj;
            searchPane.setSearchParams(KaisaServer.getAdvanceComboSearchParams(sendObj, serial, attribute.getId()));
            List<Long> searchParamsAttributeIds = new ArrayList<>();
            for (SearchParam sp : searchPane.getSearchParams()) {
                searchParamsAttributeIds.add(sp.getAttributeId());
            }
            // Search-default attributes not already covered get a parameter with a null value,
            // using their default condition or else the first available one.
            if (!searchPane.getSearchParams().isEmpty()) {
                attributes.stream()
                        .filter(Attribute::isSearchDefault)
                        .filter(attr -> !searchParamsAttributeIds.contains(attr.getId()))
                        .forEach(attr -> {
                            SearchCondition sc = attr.getDefaultSearchCondition() != null ? attr.getDefaultSearchCondition() : attr.getAvailConditions().get(0);
                            searchPane.getSearchParams().add(new SearchParam(attr.getId(), sc.getId(), null));
                        });
            }
        } else if (searchParams != null && !searchParams.isEmpty()) {
            searchPane.setSearchParams(searchParams);
        }
        bpMain.setCenter(searchPane);

        // Acts only when the ready flag turns true and the pane has an object type selected.
        changeListener = (observable, oldValue, newValue) -> {
            ObjType newObjType = searchPane.getCbObjectTypes().getValue();
            if (newValue && newObjType != null) {
                if (objType != null) {
                    // With a fixed type the top of the parameter area is removed.
                    searchPane.getBpSearchParams().setTop(null);
                }
                // Each time the results area gets a new center that is a SearchResultsPane, it is
                // stored in srp and linked to this dialog, so OK and Select all use the latest
                // results.
                centerPropertyListener = (nodeObservable, oldNode, newNode) -> {
                    if (newNode != null) {
                        if (searchPane.getBpSearchResults().getCenter() instanceof SearchResultsPane) {
                            srp = (SearchResultsPane) searchPane.getBpSearchResults().getCenter();
                            srp.setDictionaryDialog(this);
                        }
                    }
                };
                searchPane.getBpSearchResults().centerProperty().addListener(new WeakChangeListener<>(centerPropertyListener));
                // With a parent, the first attribute connected to the parent type gets a parameter
                // using that attribute type's search condition keyed 11, the parent's main-list
                // text in the current language, and the parent's id.
                if (parentObjType != null) {
                    for (Attribute attribute : attributes) {
                        if (attribute.getConnectedObjType() != null && attribute.getConnectedObjType().getId().equals(parentObjType.getId())) {
                            HashMap<Long, SearchCondition> hashMap = KaisaServer.getAllMetaData().getSearchConditions().get(attribute.getAttributeType());
                            SearchCondition searchCondition = hashMap.get(11L);
                            String title = parentObj.getStringValue(parentObjType.getMainListAttribute().getId());
                            List<SearchParam> searchParamList = searchPane.getSearchParams();
                            if (searchParamList == null) {
                                searchParamList = new ArrayList<>();
                                searchPane.setSearchParams(searchParamList);
                            }
                            searchParamList.add(new SearchParam(1L, attribute.getId(), searchCondition.getId(), KaisaData.language.getId(), title, parentObj.getId()));
                            break;
                        }
                    }
                }
            }
        };

        // Registered before build(), so any change of the ready flag made while building reaches
        // the listener.
        searchPane.dictionaryDialogReadyProperty().addListener(new WeakChangeListener<>(changeListener));
        searchPane.setDefaultSearch(true);
        searchPane.build();

        return this;
    }

    /**
     * Asks the server for all kinds and then for each kind's types, one call per kind, and returns
     * the first kind whose types include the id; returns null when none match or when a server
     * call throws, the exception being logged.
     */
    public ObjTypeKind getOTKind(Long idOT) {
        ObjTypeKind objTypeKind = null;
        try {
            List<ObjTypeKind> objTypeKindsList = KaisaServer.getObjTypeKinds(null);
            for (ObjTypeKind otk : objTypeKindsList) {
                List<ObjType> objTypes = KaisaServer.getObjTypes(otk, null);
                for (ObjType ot : objTypes) {
                    if (ot.getId().equals(idOT)) {
                        objTypeKind = otk;
                        break;
                    }
                }
                if (objTypeKind != null) {
                    return objTypeKind;
                }
            }
        } catch (Exception e) {
            log.error("Error", e);
        }
        return objTypeKind;
    }

    /**
     * Shows the dialog and blocks until it closes, then returns the single-choice map.
     */
    public HashMap<Long, Object> getResult() {
        showAndWait();
        return result;
    }

    /**
     * Shows the dialog and blocks, then returns the multi-choice list.
     */
    public List<Obj> getResultList() {
        showAndWait();
        return resultList;
    }

    @Override
    public void close() {
        fireEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    /**
     * With a parent type the whole selection is kept; otherwise only the first selected object's
     * id and name. An empty selection leaves the dialog open.
     */
    public void selectAndClose() {
        if (parentObjType != null) {
            resultList = srp.getSelectedItems();
            if (!resultList.isEmpty()) {
                close();
            }
        } else {
            List<Obj> objs = srp.getSelectedItems();
            if (!objs.isEmpty()) {
                result = new HashMap<>();
                result.put(objs.get(0).getId(), objs.get(0).getName());
                close();
            }
        }
    }

    /**
     * Loads every object matching the current search in the background, then stores the list and
     * closes.
     */
    private void selectAll() {
        Task<List<Obj>> task = new WaitPaneTask<List<Obj>>(waitPane) {

            @Override
            protected void succeeded() {
                super.succeeded();
                resultList = getValue();
                DictionaryDialog.this.close();
            }

            @Override
            protected List<Obj> call() throws Exception {
                // Requests page 1 with size Integer.MAX_VALUE using the results pane's current
                // parameters, fetching only the main list attribute; with no results pane yet the
                // task returns null, and resultList becomes null.
                if (srp != null && srp.getObjectsListPane() != null) {
                    return KaisaServer.getObjectsList(
                            objType, 1, Integer.MAX_VALUE, srp.getObjectsListPane().getSearchParamCollection(),
                            null, "SIMPLE", Collections.singletonList(objType.getMainListAttribute().getId())
                    );
                }
                return null;
            }

        };

        Loader.execute(task);

    }

    public Obj getObj() {
        return obj;
    }

    public void setObj(Obj obj) {
        this.obj = obj;
    }

    public Long getSerial() {
        return serial;
    }

    public void setSerial(Long serial) {
        this.serial = serial;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public void setAttribute(Attribute attribute) {
        this.attribute = attribute;
    }

    public List<SearchParam> getSearchParams() {
        return searchParams;
    }

    public void setSearchParams(List<SearchParam> searchParams) {
        this.searchParams = searchParams;
    }

    /**
     * Removes the close handler first, then releases the scene and search pane and hands the
     * dialog to ClearUtil.clearFields.
     */
    public void dispose() {
        setOnCloseRequest(null);
        setScene(null);
        if (searchPane != null) {
            searchPane.dispose();
        }
        ClearUtil.clearFields(this);
    }

    public DockTab getTab() {
        return tab;
    }

    /**
     * Does what the Cancel button's handler does: clears the result and closes.
     */
    private void cancel(ActionEvent event) {
        result = null;
        close();
    }
}
