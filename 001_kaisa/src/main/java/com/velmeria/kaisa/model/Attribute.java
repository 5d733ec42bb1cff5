/*
 * Describes one attribute of an object type: its kind as an integer type code, its display and
 * sort order, its input, output and search flags, its per-language titles and free-form
 * parameters. The two ObjType references are excluded from JSON, so setObjType,
 * setConnectedObjType and the long constructors copy their ids into objTypeId and
 * connectedObjTypeId, which are serialized. Display text is resolved from langValues, keyed by
 * language id, and falls back to systemName.
 */
package com.velmeria.kaisa.model;

import com.velmeria.kaisa.data.KaisaData;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.With;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The generated all-fields constructor, also used by the generated withSystemName copy, assigns
 * every field directly and does not derive the ids from the ObjType arguments.
 */
@AllArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
public class Attribute implements Serializable {
    public static final int TYPE_STRING = 1; //Строка
    public static final int TYPE_NUMBER = 2; //Число
    public static final int TYPE_DATE = 3; //Дата
    public static final int TYPE_CLOB = 4; //Текст
    public static final int TYPE_IMAGE = 5; //Изображение
    public static final int TYPE_PARENTRELATION = 6; //Вышестоящие связи
    public static final int TYPE_DICTIONARY = 8; //Справочник
    public static final int TYPE_REFERENCE = 9; //Ссылка
    public static final int TYPE_FILE = 10; //Файл
    public static final int TYPE_COMPOUND = 11; //Составной тип
    public static final int TYPE_MULTILANG = 3132;//Мультиязычный
    public static final int TYPE_MULTIDICT = 3133;//Мультисправочник

    private Long id;
    @JsonIgnore
    private ObjType objType;
    /**
     * Passing null to setObjType leaves the previous id in place rather than clearing it.
     */
    private Long objTypeId;
    @With
    private String systemName;
    private int attributeType;
    private int length;
    private Group group;
    @JsonIgnore
    private ObjType connectedObjType;
    private Long connectedObjTypeId;
    private Long idConnectedOTView;
    private boolean fNoInput;
    private boolean fNoOutput;
    private boolean fNoSearch;
    private boolean fMain;
    private int serialNum;
    private int serialNumInGroup;
    private int sortNumber;
    private String sortMode;
    private int groupSortNumber;
    private String groupSortMode;
    private String defaultValue;
    private int serialNumberInRequired;
    private int serialNumberInUnique;
    private SearchCondition defaultSearchCondition;
    private Long idStorage;
    private boolean searchDefault;
    private boolean editable;
    private boolean txtEditable;
    private String mask;
    /**
     * May be null, as the first three constructors set it; both lookups below check for that.
     */
    private HashMap<Long, String> langValues;
    private boolean fBulkEdit;
    private int rowLimit;
    /**
     * The long constructors never assign these, so their values here remain in effect.
     */
    private int defaultWidth = 100;
    private boolean defaultShow = true;
    private boolean advanceCombo = false;
    private boolean showHTMLEditor = false;
    /**
     * Initialized here so that setConnectedObjType can write into it during the long constructors.
     */
    private LinkedHashMap<String, String> params = new LinkedHashMap<>();
    private int hierarchyOrder = 0;
    
    private List<SearchCondition> availConditions = new ArrayList<>();

    /**
     * The id is set to -1000 and systemName to a non-null value, so the name fallbacks below never
     * return null.
     */
    public Attribute() {
        id = -1000L;
        langValues = null;
        systemName = "";
    }

    public Attribute(Long id, String systemName) {
        this.id = id;
        langValues = null;
        this.systemName = systemName;
    }

    public Attribute(Long id, ObjType objType, String systemName, int attributeType, int length, Group group, ObjType connectedObjType, Long idConnectedOTView, boolean fNoInput, boolean fNoOutput, boolean fNoSearch, boolean fMain, int serialNum, int serialNumInGroup, int sortNumber, String sortMode,
            int groupSortNumber, String groupSortMode, String defaultValue, int serialNumberInRequired, int serialNumberInUnique, SearchCondition defaultSearchCondition, Long idStorage, boolean searchDefault, boolean editable, boolean txtEditable, String mask,
            HashMap<Long, String> langValues, boolean fBulkEdit, int rowLimit) {
        super();
        this.id = id;
        this.objType = objType;
        if (objType != null) {
            objTypeId = objType.getId();
        }
        this.systemName = systemName;
        this.attributeType = attributeType;
        this.length = length;
        this.group = group;
        // Called through the setter rather than assigned directly, so the id and the params entry
        // are derived at once.
        setConnectedObjType(connectedObjType);
        this.idConnectedOTView = idConnectedOTView;
        this.fNoInput = fNoInput;
        this.fNoOutput = fNoOutput;
        this.fNoSearch = fNoSearch;
        this.fMain = fMain;
        this.serialNum = serialNum;
        this.serialNumInGroup = serialNumInGroup;
        this.sortNumber = sortNumber;
        this.sortMode = sortMode;
        this.groupSortNumber = groupSortNumber;
        this.groupSortMode = groupSortMode;
        this.defaultValue = defaultValue;
        this.serialNumberInRequired = serialNumberInRequired;
        this.serialNumberInUnique = serialNumberInUnique;
        this.defaultSearchCondition = defaultSearchCondition;
        this.idStorage = idStorage;
        this.searchDefault = searchDefault;
        this.editable = editable;
        this.txtEditable = txtEditable;
        this.mask = mask;
        this.langValues = langValues;
        this.fBulkEdit = fBulkEdit;
        this.rowLimit = rowLimit;
    }

    public Attribute(Long id, ObjType objType, String systemName, int attributeType, int length, Group group, ObjType connectedObjType, Long idConnectedOTView, boolean fNoInput, boolean fNoOutput, boolean fNoSearch, boolean fMain, int serialNum, int serialNumInGroup, int sortNumber, String sortMode,
            int groupSortNumber, String groupSortMode, String defaultValue, int serialNumberInRequired, int serialNumberInUnique, SearchCondition defaultSearchCondition, Long idStorage, boolean searchDefault, boolean editable, boolean txtEditable, String mask,
            HashMap<Long, String> langValues, boolean fBulkEdit, int rowLimit, LinkedHashMap params) {
        this(id, objType, systemName, attributeType, length, group, connectedObjType, idConnectedOTView, fNoInput, fNoOutput, fNoSearch, fMain, serialNum, serialNumInGroup, sortNumber, sortMode,
                groupSortNumber, groupSortMode, defaultValue, serialNumberInRequired, serialNumberInUnique, defaultSearchCondition, idStorage, searchDefault, editable, txtEditable, mask,
                langValues, fBulkEdit, rowLimit);

        // The map passed in replaces the default one.
        this.params = params;
        // Repeated because the first call, made by the delegated constructor, wrote its entry into
        // the default map that was just discarded.
        setConnectedObjType(connectedObjType);
    }

    public void setObjType(ObjType objType) {
        this.objType = objType;
        if (objType != null) {
            objTypeId = objType.getId();
        }
    }

    /**
     * Besides copying the id, records the connected type's default-search flag as the text "true"
     * or "false" under a fixed params key. A null argument clears the reference but leaves both
     * the old id and the old params entry in place.
     */
    public void setConnectedObjType(ObjType connectedObjType) {
        this.connectedObjType = connectedObjType;
        if (connectedObjType != null) {
            connectedObjTypeId = connectedObjType.getId();
            params.put("connectedObjTypeSearchDefault", String.valueOf((connectedObjType).isDefaultSearch()));
        }
    }

    /**
     * Returns the title stored for the given language, or systemName when the map is null or has
     * no entry. A stored empty string is returned as it is, unlike in toString. For example, with
     * langValues {1=Price} and systemName "price", id 1 gives "Price" and id 2 gives "price".
     */
    public String getLangValue(Long idLanguage) {
        String langValue = langValues != null ? langValues.get(idLanguage) : null;
        if (langValue == null) {
            langValue = systemName;
        }
        return langValue;
    }

    @Override
    public String toString() {
        // Uses the global current language, so the same object can print differently after that
        // language changes. Empty titles are skipped as well as missing ones.
        if (langValues != null && KaisaData.language != null) {
            String title = langValues.get(KaisaData.language.getId());
            if (title != null && !title.isEmpty()) {
                return title;
            }
        }
        return systemName;
    }

    public String getGroupAndAttributeName() {
        // Joins the group's string form and this attribute's localized title. A group "Main" and
        // title "Price" give "Main. Price"; with no group, only the title is returned.
        return getGroup() != null ? getGroup() + ". " + this : toString();
    }
}
