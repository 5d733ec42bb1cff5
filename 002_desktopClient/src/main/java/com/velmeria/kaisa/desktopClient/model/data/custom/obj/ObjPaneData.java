/*
 * Mutable holder that bundles an Obj with its type and data, the JavaFX panes, buttons and menu
 * items tied to it, two services and several mode flags, so that code working on the same object
 * can pass around and share one instance. It has no logic of its own; all reads and writes go
 * through the accessors Lombok generates.
 */
package com.velmeria.kaisa.desktopClient.model.data.custom.obj;

import com.velmeria.kaisa.desktopClient.model.ObjData;
import com.velmeria.kaisa.desktopClient.service.ObjectService;
import com.velmeria.kaisa.desktopClient.service.ViewService;
import com.velmeria.kaisa.desktopClient.ui.component.customFxml.CustomObjPane;
import com.velmeria.kaisa.desktopClient.ui.component.dictionary.IDictionaryPane;
import com.velmeria.kaisa.desktopClient.ui.docking.DockTab;
import com.velmeria.kaisa.desktopClient.ui.docking.object.ObjectPane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.block.BlockPane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.block.RelationBlockPane;
import com.velmeria.kaisa.desktopClient.ui.docking.search.SearchResultsPane;
import com.velmeria.kaisa.desktopClient.ui.table.TablePane;
import com.velmeria.kaisa.model.ActionMeta;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.RelationHeader;
import com.velmeria.kaisa.model.ViewSetting;

import java.util.List;
import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ToggleButton;

import lombok.Data;

/**
 * Lombok generates getters, setters, toString, equals and hashCode over every field, plus a
 * constructor for final fields; since none are final, it takes no arguments.
 */
@Data
public class ObjPaneData {

    /**
     * This is the only Boolean wrapper given an initial value; the other Boolean fields start as
     * null, so reading them into a boolean needs a null check first.
     */
    private Boolean customObjCalled = false;
    private ObjCommandInterface commandInterface;

    private Obj obj;
    private ObjType objType;
    private ObjData objData;
    private Map<Long, Obj> objMap;

    /**
     * Being primitive, this flag starts as false rather than null.
     */
    private boolean changePropertyValue;
    private ObjectPane objectPane;
    private TablePane objectsListPane;
    private CustomObjPane customObjPane;
    private ActionMeta actionMeta;
    private Boolean saveAndSelect;
    private Boolean multiLangInput;
    private DockTab dockTab;
    private List<BlockPane> blockArrayList;

    private Obj disableObj;
    private ToggleButton btnEdit;
    private ToggleButton miEmptyAttribute;
    private Button btnRefresh;
    private Button btnDelete;
    private Button btnPrevObject;
    private Button btnNextObject;
    private MenuItem btnAddFavorites;
    private MenuItem miMergeObjects;
    private MenuItem miReplaceLinks;
    private MenuItem miPrintBarcode;

    private Map<String, String> navigationObjects;
    /**
     * For a Boolean wrapper Lombok keeps the prefix, giving getIsDialog and setIsDialog; isNew
     * works the same way.
     */
    private Boolean isDialog;
    private Boolean forEdit;
    private List<RelationHeader> relationHeaders;
    private List<RelationBlockPane> relationBlockArrayList;

    private ViewService viewService;
    private ObjectService objectService;

    private ComboBox<ViewSetting> cbViewSetting;
    private IDictionaryPane dictionaryAttributePane;
    private SearchResultsPane searchResultsPane;
    private Boolean isNew;
    private Boolean defaultValuesDialog;
}
