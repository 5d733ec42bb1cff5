/*
 * Builds a paged panel listing the named entities recognised in one object (records of a
 * configured dictionary attribute group) and lets the user move each entity into a person,
 * geography or organisation index object, link it to an existing index object, or delete it. The
 * constructor reads the configuration in initDbStructure, computes the page count and renders page
 * 1 through init, which asks createContent for rows; createContent fetches records lazily through
 * getGroupRecords and caches them in groupRecordPages. Each row built by buildRow gets buttons
 * whose handlers run tasks that call processObject, which writes the index link, clears the entity
 * and context values for that serial number, saves, and may delete the entity's dictionary object.
 * On success disableHBoxRow greys out the row and marks the cached record as processed.
 * currentPage must match the page passed to init, because removal and marking only search the
 * cached records of currentPage.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.ner;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.engine.AppEngine;
import com.velmeria.kaisa.desktopClient.model.ObjData;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.DictionaryDialog;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.LocalizationTextField;
import com.velmeria.kaisa.desktopClient.ui.docking.DockManager;
import com.velmeria.kaisa.desktopClient.ui.docking.DockTab;
import com.velmeria.kaisa.desktopClient.ui.docking.task.WaitPaneTask;
import com.velmeria.kaisa.desktopClient.util.ComponentUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.AttributeValue;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.RelationHeader;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.model.SearchParamCollection;
import com.velmeria.kaisa.model.SearchResult;
import com.velmeria.kaisa.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Rows are laid out as: entity text field and remove button, the index-type combobox, new-object
 * button, existing-object button, and search button. Row controls share the record's serial number
 * as their id.
 */
public class NerSettingsPane extends VBox {

    private final Logger log = LogManager.getLogger(NerSettingsPane.class);
    private final NerSettingsController nerSettingsController;
    private VBox content;
    private final ObjType objType;
    /**
     * Each index type stays null when its property is empty, and a null type keeps its label out
     * of the combobox.
     */
    private ObjType personIndexObjType, geoIndexObjType, orgIndexObjType;
    /**
     * nerEntityAttr holds the recognised entity as a dictionary value. nerContextAttr is the
     * NERCONTEXT attribute of the same group and holds the surrounding text shown in the tooltip.
     */
    private Attribute nerEntityAttr, nerContextAttr;
    /**
     * Name attribute of each index type; it is used for match counting, for the search dialog and
     * to prefill a newly created index object.
     */
    private Attribute personIndexNameAttr, geoIndexNameAttr, orgIndexNameAttr;
    /**
     * Attributes of this object's type that receive the link to the chosen index object.
     */
    private Attribute personIndexObjAttr, geoIndexObjAttr, orgIndexObjAttr;
    private Obj obj;
    /**
     * Used both for the page count and as the page size of server requests, so the two stay
     * consistent.
     */
    private int nerObjPageSize = 10;
    /**
     * Page whose cached records markObjProcessed and removeNerEntityFromObj search. It changes
     * only through setCurrentPage.
     */
    private int currentPage = 1;
    private int pagesCount;
    /**
     * These labels are also the switch keys of the three getXFromComboBox methods. Any other value
     * maps to the person settings there.
     */
    static final String comboboxItem1 = "Персоны";
    static final String comboboxItem2 = "Географию";
    static final String comboboxItem3 = "Организации";
    
    /**
     * Cache keyed by group id, then by page number; it is taken from obj and filled by
     * getGroupRecords.
     */
    private Map<Long, Map<Integer, List<GroupRecord>>> groupRecordPages;    
    /**
     * Text fields of the rows now shown; refilled on every createContent and read by
     * initTooltipContext.
     */
    private List<TextField> currentTextFields = new ArrayList<>();

    public NerSettingsPane(NerSettingsController controller) {
        super(10);
        setPadding(new Insets(5, 0, 0, 0));

        nerSettingsController = controller;
        objType = controller.getObjType();
        obj = controller.getObj();
        // Must run before the next line, which needs nerEntityAttr to find the group whose records
        // are counted.
        initDbStructure(controller.getProperties());
        // For example, 23 records in the entity group give 3 pages.
        pagesCount = getNumberOfPages(obj.getGroupRecordCount(nerEntityAttr.getGroup().getId()));
        groupRecordPages = obj.getGroupRecordPages();
        init(1);
    }

    /**
    * Инициализируем данные из настроек
    * 
    */
    private void initDbStructure(Map<String, String> properties) {
        // The nerEntityAttr property is required, because its group identifies the record block
        // and the context attribute.
        nerEntityAttr = objType.getAttributeBySystemName(properties.get("nerEntityAttr"));
        nerContextAttr = objType.getAttributeBySystemNameAndGroup("NERCONTEXT", nerEntityAttr.getGroup().getId());

        // Each index section is set up only when its type property is non-empty. The name
        // attribute is looked up on the index type, while the link attribute is looked up on this
        // object's type.
        if (StringUtils.isNotEmpty(properties.get("personIndexObjType"))) {
            personIndexObjType = KaisaServer.getObjectTypeBySystemName(properties.get("personIndexObjType"));
            personIndexNameAttr = personIndexObjType.getAttributeBySystemName(properties.get("personIndexNameAttr"));
            personIndexObjAttr = objType.getAttributeBySystemName(properties.get("personIndexObjAttr"));
        }
        if (StringUtils.isNotEmpty(properties.get("geoIndexObjType"))) {
            geoIndexObjType = KaisaServer.getObjectTypeBySystemName(properties.get("geoIndexObjType"));
            geoIndexNameAttr = geoIndexObjType.getAttributeBySystemName(properties.get("geoIndexNameAttr"));
            geoIndexObjAttr = objType.getAttributeBySystemName(properties.get("geoIndexObjAttr"));
        }
        if (StringUtils.isNotEmpty(properties.get("orgIndexObjType"))) {
            orgIndexObjType = KaisaServer.getObjectTypeBySystemName(properties.get("orgIndexObjType"));
            orgIndexNameAttr = orgIndexObjType.getAttributeBySystemName(properties.get("orgIndexNameAttr"));
            orgIndexObjAttr = objType.getAttributeBySystemName(properties.get("orgIndexObjAttr"));
        }
    }

    /**
     * Ceiling division by nerObjPageSize: 23 gives 23 / 10 = 2 with remainder 3, so 3 pages; 20
     * gives exactly 2; 0 gives 0.
     */
    private int getNumberOfPages(Long objCount) {
        int pagesCount = objCount.intValue() / nerObjPageSize;
        if (objCount.intValue() % nerObjPageSize != 0) {
            pagesCount++;
        }
        return pagesCount;
    }

    /**
    * Создаём тело скролл панельки
    * 
    */    
    public ScrollPane createContent(int page) {
        // Cleared first so that tooltips are built only for the fields of the page being shown.
        currentTextFields.clear();
        content = ComponentUtil.createDataVBox();
        content.setSpacing(8);

        List<GroupRecord> groupRecords = getGroupRecords(page);

        for (GroupRecord gr : groupRecords) {            
            AttributeValue value = gr.getAttributeValues().get(nerEntityAttr.getId());
            AttributeValue context = gr.getAttributeValues().get(nerContextAttr.getId());
            // Records whose entity value is missing or has no dictionary entry get no row.
            if (value != null && value.getDictionary() != null) {
                // A record with canDelete false, for example one already marked by
                // markObjProcessed, is drawn with all controls disabled.
                buildRow(value.getDictionary().getName(), context.getString(), gr.getSerialNum().toString(), !gr.isCanDelete());
            }
        }

        ScrollPane sp = new ScrollPane(content);
        sp.setFitToHeight(true);

        return sp;
    }
    
    /**
     * Rebuilds the panel for one page. Tooltips are created after createContent because that call
     * fills currentTextFields. currentPage is not changed here.
     */
    public void init(int page) {
        getChildren().clear();
        ScrollPane sp = createContent(page);        
        initTooltipContext();
        
        getChildren().add(sp);
    }
    
    /**
    * Получаем распознанные объекты с сервера
    * 
    */      
    private List<GroupRecord> getGroupRecords(int page) {
        // A page already cached for the entity group is returned without a server call, so
        // revisiting a page shows its cached state, including processed marks.
        Map<Integer, List<GroupRecord>> pages = groupRecordPages.get(nerEntityAttr.getGroup().getId());
        if (pages == null) {
            // A new inner map is stored in the cache only after a successful fetch.
            pages = new HashMap<>();
        } else {
            if (pages.containsKey(page)) {
                return pages.get(page);
            }
        }

        List<GroupRecord> records = new ArrayList<>();

        try {
            records = KaisaServer.getGroupRecordList(obj.getId(), obj.getObjTypeId(), objType.getObjectBlockByGroupId(nerEntityAttr.getGroup().getId()).getId(),
                        nerEntityAttr.getGroup().getId(), page, nerObjPageSize);
            pages.put(page, records);
            groupRecordPages.put(nerEntityAttr.getGroup().getId(), pages);
        } catch (Exception exception) {
            log.error("Не удалось получить групповые записи со страницы номер: " + page);
            log.error("Страниц всего: " + pagesCount);
        }
        return records;
    }

    /**
    * Создаём строку для одного объекта
    * 
    */      
    private void buildRow(String title, String context, String serialNum, boolean processed) {
        HBox mainHBox = ComponentUtil.createHBox();

        HBox nerObjHBox = ComponentUtil.createHBox();
        nerObjHBox.setPadding(new Insets(0, 43, 0, 0));

        TextField tfNerEntity = getTextField(title, context, serialNum, processed);
        Button removeButton = getRemoveButton(serialNum, processed);
        nerObjHBox.getChildren().addAll(tfNerEntity, removeButton);

        mainHBox.getChildren().add(nerObjHBox);

        HBox indexesHBox = ComponentUtil.createHBox();
        indexesHBox.setPadding(new Insets(0, 43, 0, 0));
        // The combobox and existing-object button are created before the listener is attached,
        // because the listener refers to both.
        ComboBox<String> indexes = getIndexComboBox(processed);
        Button existedIndexObjBtn = getExistedIndexObjBtn(serialNum, processed, tfNerEntity, indexes);
        // Changing the index type recounts matches for the current entity text in the newly chosen
        // index and retitles the existing-object button.
        indexes.setOnAction(event -> refreshSearchButtonTitle(tfNerEntity.getText(), existedIndexObjBtn, indexes.getSelectionModel().getSelectedItem()));

        Text text = new Text("Перенести в");
        indexesHBox.getChildren().addAll(text, indexes);

        mainHBox.getChildren().add(indexesHBox);
                        
        Button newObjectButton = getNewObjectButton(serialNum, processed, indexes);
        mainHBox.getChildren().add(newObjectButton);

        text = new Text("или");
        mainHBox.getChildren().addAll(text, existedIndexObjBtn);

        text = new Text("или");
        mainHBox.getChildren().add(text);

        Button searchIndexObjBtn = getSearchIndexObjBtn(serialNum, processed, tfNerEntity, indexes, existedIndexObjBtn);
        mainHBox.getChildren().add(searchIndexObjBtn);

        content.getChildren().add(mainHBox);
    }

    /**
     * Opens a search dialog on the selected index type using only the first word of the entity
     * text. For example, "Volga region" searches for "Volga". Code 12 is passed as the search
     * condition, unlike the 3413 used for counting.
     */
    private Button getSearchIndexObjBtn(String serialNum, boolean processed, TextField tfNerEntity, ComboBox<String> indexes, Button existedIndexObjBtn) {
        Button searchIndexObjBtn = new Button("Найти объект");
        searchIndexObjBtn.setId(serialNum);

        EventHandler<ActionEvent> findIndexObjectEvent = event -> {
            String searchText = tfNerEntity.getText().trim().split(" ")[0];
            ObjType indexObjType = getObjTypeFromComboBox(indexes.getSelectionModel().getSelectedItem());
            Attribute indexNameAttr = getIndexAttrFromComboBox(indexes.getSelectionModel().getSelectedItem());

            SearchParamCollection searchParamCollection = new SearchParamCollection();
            searchParamCollection.addSearchParam(new SearchParam(indexNameAttr.getId(), 12L, searchText));

            DictionaryDialog dlg = new DictionaryDialog(indexObjType);
            dlg.setSearchParams(searchParamCollection.getSearchParams());

            dlg.build();
            dlg.getTab().setOpenDictionaryDialogNewWindow(true);
            
            // The result is read right after build, and the first key of its map is taken as the
            // chosen index object id.
            HashMap<Long, Object> res = dlg.getResult();
            Long foundObjId = res.keySet().iterator().next();
            // The searched word, not the full entity text, is passed on as the name of the linked
            // value.
            addFoundIndexObjToObject(existedIndexObjBtn, foundObjId, searchText, indexes.getSelectionModel().getSelectedItem());
        };
        searchIndexObjBtn.setOnAction(findIndexObjectEvent);
        searchIndexObjBtn.setDisable(processed);

        return searchIndexObjBtn;
    }

    private Button getNewObjectButton(String serialNum, boolean processed, ComboBox<String> indexes) {
        Button newObjectButton = new Button("Новый объект");
        newObjectButton.setId(serialNum);

        // The combobox selection is read when the button is clicked, not when the row is built.
        EventHandler<ActionEvent> createEvent = event -> saveNewIndexObject(newObjectButton, indexes.getSelectionModel().getSelectedItem());
        newObjectButton.setOnAction(createEvent);
        newObjectButton.setDisable(processed);
        return newObjectButton;
    }

    /**
     * Labels are added only for configured index types. The default selection follows the entity
     * attribute: NERLOCATION selects the geography label and NERORGANIZATION the organisation
     * label. indexOf returns -1 when that label is absent, and Math.max turns it into 0. For
     * example, with only person and organisation configured, NERLOCATION selects index 0.
     */
    private ComboBox<String> getIndexComboBox(boolean processed) {
        ComboBox<String> indexes = new ComboBox<>();
        if (personIndexObjType != null) {
            indexes.getItems().add(comboboxItem1);
        }
        if (geoIndexObjType != null) {
            indexes.getItems().add(comboboxItem2);
        }
        if (orgIndexObjType != null) {
            indexes.getItems().add(comboboxItem3);
        }
        switch (nerEntityAttr.getSystemName()) {
            case "NERLOCATION":
                indexes.getSelectionModel().select(Math.max(0, indexes.getItems().indexOf(comboboxItem2)));
                break;
            case "NERORGANIZATION":
                indexes.getSelectionModel().select(Math.max(0, indexes.getItems().indexOf(comboboxItem3)));
                break;
            default:
                indexes.getSelectionModel().select(0);
        }
        indexes.setDisable(processed);

        return indexes;
    }

    /**
     * The initial match count uses the label derived from the entity attribute's system name, not
     * the combobox selection. Later refreshes come from refreshSearchButtonTitle.
     */
    private Button getExistedIndexObjBtn(String serialNum, boolean processed, TextField tfNerEntity, ComboBox<String> cb) {
        String currentComboboxValue = "";
        switch (nerEntityAttr.getSystemName()) {
            case "NERLOCATION":
                currentComboboxValue = comboboxItem2;
                break;
            case "NERORGANIZATION":
                currentComboboxValue = comboboxItem3;
                break;
            default:
                currentComboboxValue = comboboxItem1;
        }
        Long existedIndexObjsCount = getNumberOfExistedIndexObjs(tfNerEntity.getText(), currentComboboxValue);
        String btnTitle = getExistedIndexObjTitle(existedIndexObjsCount, tfNerEntity.getText());
        Button existedIndexObjBtn = new Button(btnTitle);
        existedIndexObjBtn.setId(serialNum);
        // Disabled when nothing matches, so the click handler only runs with at least one match
        // unless a refresh re-enables it.
        existedIndexObjBtn.setDisable(existedIndexObjsCount == 0 || processed);

        EventHandler<ActionEvent> addFoundIndexObjectEvent = event -> {
            String buttonName = existedIndexObjBtn.getText();
            // The name is recovered from the title by cutting at the first "(": "Volga(3)" gives
            // "Volga", and a single-match title is used as is.
            String personName = buttonName.contains("(") ? buttonName.substring(0, buttonName.indexOf("(")) : buttonName;
            ObjType indexObjType = getObjTypeFromComboBox(cb.getSelectionModel().getSelectedItem());
            Attribute indexNameAttr = getIndexAttrFromComboBox(cb.getSelectionModel().getSelectedItem());

            SearchParamCollection searchParamCollection = new SearchParamCollection();
            searchParamCollection.addSearchParam(new SearchParam(indexNameAttr.getId(), 3413L, personName));

            DictionaryDialog dlg = new DictionaryDialog(indexObjType);
            dlg.setSearchParams(searchParamCollection.getSearchParams());

            dlg.build();
            dlg.getTab().setOpenDictionaryDialogNewWindow(true);

            HashMap<Long, Object> res = dlg.getResult();
            Long foundObjId = res.keySet().iterator().next();
            addFoundIndexObjToObject(existedIndexObjBtn, foundObjId, personName, cb.getSelectionModel().getSelectedItem());
        };
        existedIndexObjBtn.setOnAction(addFoundIndexObjectEvent);
        // Same fixed width as the entity text field.
        ComponentUtil.setNodeWidth(existedIndexObjBtn, 210);

        return existedIndexObjBtn;
    }

    private Button getRemoveButton(String serialNum, boolean processed) {
        Button removeButton = new Button("X");
        removeButton.setId(serialNum);
        removeButton.setTooltip(new Tooltip("Удалить"));
        // The button is passed in so that processObject can read the serial number from its id.
        EventHandler<ActionEvent> removeEvent = event -> removeNerObject(removeButton);
        removeButton.setOnAction(removeEvent);
        removeButton.setDisable(processed);

        return removeButton;
    }

    private TextField getTextField(String title, String context, String serialNum, boolean processed) {
        // The title is trimmed before display, and the trimmed text is what later searches and
        // links use.
        TextField tfNerEntity = new LocalizationTextField(title.trim());
        ComponentUtil.setNodeWidth(tfNerEntity, 210);
        // The context travels in user data for initTooltipContext, and the serial number in the
        // id, like the row's buttons.
        tfNerEntity.setUserData(context);
        tfNerEntity.setId(serialNum);
        tfNerEntity.setDisable(processed);
        currentTextFields.add(tfNerEntity);
        return tfNerEntity;
    }
    
    /**
     * For each shown field, builds a tooltip holding a WebView with JavaScript disabled. The first
     * word of the field is marked bold-italic at its first occurrence in the context. For example,
     * the context "near the Volga river" with the field "Volga region" renders as "near the
     * <b><i>Volga</i></b> river". When the word is not found, the plain escaped context is shown.
     */
    public void initTooltipContext() {
        for (TextField textField : currentTextFields) {
            WebView web = new WebView();
            WebEngine webEngine = web.getEngine();
            webEngine.setJavaScriptEnabled(false);
            String markText = textField.getText().trim().split(" ")[0];
            String context = (String)textField.getUserData();             
            if (context.contains(markText)) {
                String beforeMarkedEntity = context.substring(0, context.indexOf(markText));
                String afterMarkedEntity  = context.substring(context.indexOf(markText)+markText.length());
                // Each piece is escaped separately so that only the inserted b and i tags act as
                // markup.
                webEngine.loadContent(escapeHtml(beforeMarkedEntity)+"<b><i>"+escapeHtml(markText)+"</i></b>"+escapeHtml(afterMarkedEntity));
            } else {
                webEngine.loadContent(escapeHtml(context));
            }
            web.setMaxSize(400, 200);
            Tooltip tooltip = new Tooltip();            
            tooltip.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);                
            tooltip.setGraphic(web);
            tooltip.setMaxSize(400, 200);
            textField.setTooltip(tooltip);    
        }
    }

    /**
     * Replaces the five HTML-special characters with entities: "a<b & c" becomes "a&lt;b &amp; c".
     * Other characters pass through unchanged.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the first TextField inside the first child of the button's parent row, or null if
     * there is none. This relies on buildRow putting the entity box first in the main row.
     */
    private TextField getRelatedTextField(Button button) {
        HBox parentHBox = (HBox) button.getParent();
        HBox textHBox = (HBox) parentHBox.getChildren().get(0);
        TextField entityTextField = null;

        for (Node node : textHBox.getChildren()) {
            if (node instanceof TextField) {
                entityTextField = (TextField) node;
                break;
            }
        }
        return entityTextField;
    }

    /**
     * A button inside the nested entity box, such as the remove button, climbs one level so the
     * whole row is disabled. A button placed directly in the row stops there, because the row's
     * parent is the content VBox.
     */
    private void disableHBoxRow(Button btn) {
        HBox parentHBox = (HBox) btn.getParent();

        if (parentHBox.getParent() != null && parentHBox.getParent() instanceof HBox) {
            parentHBox = (HBox) parentHBox.getParent();
        }

        for (Node node : parentHBox.getChildren()) {
            node.setDisable(true);
        }
        // The button id is the record's serial number, so it must parse as a Long.
        markObjProcessed(Long.valueOf(btn.getId()));
    }

    /**
     * Searches only the cached list of currentPage. Setting canDelete to false makes the row
     * render disabled when that page is rebuilt from the cache.
     */
    private void markObjProcessed(Long serialNum) {
        List<GroupRecord> currentPageGr = groupRecordPages.get(nerEntityAttr.getGroup().getId()).get(currentPage);
        GroupRecord foundGroupRecord = currentPageGr.stream().filter(gr -> gr.getSerialNum().equals(serialNum)).findFirst().orElse(null);
        
        if (foundGroupRecord != null) {
            foundGroupRecord.setCanDelete(false);
        }
    }

    /**
     * Does nothing when the index link attribute is not configured. Otherwise it sets a dictionary
     * value pointing at objId, labelled with value, in the attribute's group with serial number
     * -1.
     */
    private void addIndexObject(Long objId, String value, Attribute indexObjectAttr, Obj saveObj) {
        Long groupId = indexObjectAttr != null ? indexObjectAttr.getGroup().getId() : null;
        if (groupId != null) {
            saveObj.setValue(indexObjectAttr.getId(), groupId, -1L, new Dictionary(objId, value));
        }
    }

    /**
     * Finds the record on currentPage whose serial number string equals the button id. Both its
     * entity and context values are set to null on saveObj. Returns the entity's dictionary id for
     * later deletion, or null when no record matches, in which case saveObj is left unchanged.
     */
    private Long removeNerEntityFromObj(String serialNum, Obj saveObj) {
        Map<Integer, List<GroupRecord>> groupRecords = groupRecordPages.get(nerEntityAttr.getGroup().getId());
        GroupRecord deleteGroupRecord = null;
        if (groupRecords != null && !groupRecords.isEmpty()) {
            List<GroupRecord> groupRecordsPage = groupRecords.get(currentPage);
            for (GroupRecord gr : groupRecordsPage) {
                if (gr.getSerialNum().toString().equals(serialNum)) {
                    deleteGroupRecord = gr;
                    break;
                }
            }
        }

        if (deleteGroupRecord != null) {
            Long removedObjId = deleteGroupRecord.getAttributeValues().get(nerEntityAttr.getId()).getDictionary().getId();
            saveObj.setValue(nerEntityAttr.getId(), nerEntityAttr.getGroup().getId(), deleteGroupRecord.getSerialNum(), null);
            saveObj.setValue(nerContextAttr.getId(), nerContextAttr.getGroup().getId(), deleteGroupRecord.getSerialNum(), null);

            return removedObjId;
        }

        return null;
    }

    /**
     * Looks up relation headers of the entity's dictionary object and takes the first one for this
     * object's type. The object is deleted only when that header reports a count of 0; with no
     * such header nothing is deleted.
     */
    private void deleteNerEntity(Long objId) {
        try {
            List<RelationHeader> headers = KaisaServer.getRelationHeaderList(objId, null, null);
            RelationHeader relationHeader = null;
            for (RelationHeader rh : headers) {
                if (rh.getObjectTypeId().equals(objType.getId())) {
                    relationHeader = rh;
                    break;
                }
            }
            if (relationHeader != null && relationHeader.getCount() == 0) {
                Obj deleteObj = new Obj();
                deleteObj.setId(objId);
                KaisaServer.deleteObject(deleteObj);
            }
        } catch (Exception exception) {
            log.error("Не удалось удалить объект", exception);
        }
    }
    
    /**
    * Ищем количество существующих объектов-упоминаний в соответствии с введенным критериев поиска 
    * 
    */ 
    private Long getNumberOfExistedIndexObjs(String indexName, String comboboxValue) {
        // Returns the quantity from the first search result for the name under condition 3413. It
        // returns 0 when the name attribute is not configured, when there are no results, or when
        // the search fails.
        Long foundIndexObjsCount = 0L;        
        ObjType indexObjType = getObjTypeFromComboBox(comboboxValue);
        Attribute indexNameAttr = getIndexAttrFromComboBox(comboboxValue);
        
        if (indexNameAttr != null) {
            SearchParamCollection searchParamCollection = new SearchParamCollection();
            searchParamCollection.addSearchParam(new SearchParam(indexNameAttr.getId(), 3413L, indexName));

            try {
                List<SearchResult> searchResults = KaisaServer.getSearchResults(indexObjType, searchParamCollection, null);
                if (!searchResults.isEmpty()) {
                    foundIndexObjsCount = searchResults.get(0).getQty();
                }
            } catch (Exception e) {
                log.error("Ошибка при получении количества объектов", e);
            }
        }
        return foundIndexObjsCount;
    }

    /**
     * 0 matches give the not-found title, 1 gives the bare value, and 3 give "value(3)".
     */
    private String getExistedIndexObjTitle(Long count, String value) {
        String title = "Не найдено";
        if (count == 1) {
            title = value;
        } else if (count > 1) {
            title = value+"("+count+")";
        }
        return title;
    }
    
    /**
    * Добавляем в объект-упоминание индексный объект, найденный через поиск
    * 
    */ 
    public void addFoundIndexObjToObject(Button existedIndexObjBtn, Long foundObjId, String indexObjName, String comboboxValue) {
        // call links the chosen object through processObject and records any problem as the task
        // message. succeeded shows that message as a warning, or disables the row when there is
        // none. A null, -1 or 0 result is treated as a failed save even without an error message.
        Task<Result> task;                
        task = new WaitPaneTask<Result>(nerSettingsController.wpMain) {
            @Override
            protected void succeeded() {
                super.succeeded();
                if (StringUtils.isNotEmpty(getMessage())) {
                    Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), getMessage());
                } else {
                    disableHBoxRow(existedIndexObjBtn);
                }
            }
            @Override
            protected Result call() {
                try {
                    if (foundObjId != null) {
                        Result result = processObject(foundObjId, indexObjName, existedIndexObjBtn, false, getIndexObjectAttrFromComboBox(comboboxValue));                        
                        if (result.getErrorMessage() != null && !result.getErrorMessage().trim().isEmpty()) {
                            updateMessage(result.getErrorMessage());
                        } else if (result.getResult() == null || result.getResult() == -1 || result.getResult() == 0) {
                            updateMessage("Ошибка сохранения объекта!");
                        }
                    } else {
                        updateMessage("Объект в указателе не найден");
                    }
                } catch (Exception e) {
                    log.error("Ошибка сохранения объекта: ", e);
                    updateMessage("Ошибка сохранения объекта!");
                }
                return null;
            }
        };
        Loader.execute(task);
    }
    
    /**
     * Builds a fresh Obj carrying only the identity fields of obj, so the save sends just the
     * values set here. When onlyDelete is true the index link is skipped. The entity record is
     * always cleared.
     */
    private Result processObject(Long newObjId, String value, Button connectedButton, boolean onlyDelete, Attribute indexObjectAttr) throws Exception {
        Obj saveObj = new Obj(obj.getId(), obj.getParentId(), obj.getLanguageId(), obj.getObjTypeId(), obj.isEditable());
        
        if (!onlyDelete) {
            addIndexObject(newObjId, value, indexObjectAttr, saveObj);
        }

        Long removedObjId = removeNerEntityFromObj(connectedButton.getId(), saveObj);        
        Result result = KaisaServer.saveObject(saveObj);

        // The entity's dictionary object is considered for deletion only after a successful save
        // that actually removed a record.
        if (result.isSuccess() && removedObjId != null) {
            deleteNerEntity(removedObjId);
        }
        return result;
    }
    
    /**
    * Удаляем данные о распознанной сущности  
    * 
    */ 
    public void removeNerObject(Button button) {
        Task<Result> task;                
        task = new WaitPaneTask<Result>(nerSettingsController.wpMain) {
            @Override
            protected void succeeded() {
                super.succeeded();
                if (StringUtils.isNotEmpty(getMessage())) {
                    Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), getMessage());
                } else {
                    disableHBoxRow(button);
                }
            }
            @Override
            protected Result call() {
                try {                    
                    // With onlyDelete true the null id, value and attribute are never used.
                    Result result = processObject(null, null, button, true, null);                      
                    if (result.getErrorMessage() != null && !result.getErrorMessage().trim().isEmpty()) {
                        updateMessage(result.getErrorMessage());
                    } else if (result.getResult() == null || result.getResult() == -1 || result.getResult() == 0) {
                        updateMessage("Ошибка удаления распознанной сущности!");
                    }
                } catch (Exception e) {
                    log.error("Ошибка удаления распознанной сущности: ", e);
                    updateMessage("Ошибка удаления распознанной сущности:!");
                }
                return null;
            }
        };
        Loader.execute(task);
    }
    
    /**
    * Сохраняем новый индексный объект, заполняя индексное значение из распознанной сущности  
    * 
    */ 
    public void saveNewIndexObject(Button newObjectButton, String comboboxValue) {
        Task<ObjData> task;
        task = new WaitPaneTask<ObjData>(nerSettingsController.wpMain) {
            @Override
            protected void succeeded() {
                super.succeeded();
                if (getValue() != null) {
                    DockTab dockTab = new DockTab("OBJECT");

                    ObjType indexObjType = getObjTypeFromComboBox(comboboxValue);
                    Attribute indexObjectAttr = getIndexObjectAttrFromComboBox(comboboxValue);
                    
                    dockTab.setObjType(indexObjType);
                    dockTab.setObjData(getValue());
                    dockTab.setCreateMenuItem(false);
                    // The tab is opened before getObjId is read, so the id depends on the tab
                    // having produced an object.
                    dockTab.setShowWindowsInsteadTabs(true);
                    DockManager.addTab(dockTab.build(), null, true, true);
                    Long newObjId = dockTab.getObjId();

                    TextField namedEntityTextField = getRelatedTextField(newObjectButton);

                    String namedEntityName = namedEntityTextField.getText();
                    if (newObjId != null && namedEntityName != null) {
                        try {
                            Result result = processObject(newObjId, namedEntityName, newObjectButton, false, indexObjectAttr);    
                                                     
                            if (result.getErrorMessage() != null && !result.getErrorMessage().trim().isEmpty()) {
                                Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), result.getErrorMessage());
                            } else if (result.getResult() == null || result.getResult() == -1 || result.getResult() == 0) {
                                Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), "Ошибка сохранения объекта!");
                            }
                            // Disabling is driven by isSuccess alone, separately from the warnings
                            // above.
                            if (result.isSuccess()) {                                 
                                disableHBoxRow(newObjectButton);
                            }
                        } catch (Exception e) {
                            log.error("Ошибка сохранения объекта: ", e);
                            Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), "Ошибка сохранения объекта!");
                        }
                    } else {    
                        Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), "Не удалось создать объект в указателе");
                    }
                }
            }
            @Override
            protected ObjData call() throws Exception {     
                ObjType indexObjType = getObjTypeFromComboBox(comboboxValue);
                Attribute indexNameAttr = getIndexAttrFromComboBox(comboboxValue);
                ObjData objData = AppEngine.getInstance().getObjectService().getObjectData(null, indexObjType.getId(), null);
                TextField namedEntityTextField = getRelatedTextField(newObjectButton);
                if (indexNameAttr != null && namedEntityTextField != null) {
                    objData.getObj().setValue(indexNameAttr.getId(), namedEntityTextField.getText());
                }
                return objData;
            }
        };
        Loader.execute(task);
    }    
    
    /**
     * Recounts matches in the chosen index. The button is disabled when the count is 0, and the
     * new title is applied in succeeded.
     */
    public void refreshSearchButtonTitle(String nerEntityName, Button searchButton, String comboboxValue) {
        Task<String> task = new WaitPaneTask<String>(nerSettingsController.wpMain) {
            @Override
            protected void succeeded() {
                super.succeeded();
                if (getValue() != null) {
                    searchButton.setText(getValue());
                }
            }
            @Override
            protected String call() throws Exception {
                Long existedIndexObjsCount = getNumberOfExistedIndexObjs(nerEntityName, comboboxValue);
                searchButton.setDisable(existedIndexObjsCount == 0);
                String btnTitle = getExistedIndexObjTitle(existedIndexObjsCount, nerEntityName);
                return btnTitle;
            }
        };
        Loader.execute(task);
    }
    
    /**
     * The geography and organisation labels select their own types, and any other label selects
     * the person type. The two following methods use the same mapping for the name and link
     * attributes.
     */
    private ObjType getObjTypeFromComboBox(String comboboxValue) {
        switch (comboboxValue) {
            case comboboxItem2:
                return geoIndexObjType;
            case comboboxItem3:
                return orgIndexObjType;
            default:
                return personIndexObjType;
        }
    }
    
    private Attribute getIndexAttrFromComboBox(String comboboxValue) {
        switch (comboboxValue) {
            case comboboxItem2:
                return geoIndexNameAttr;
            case comboboxItem3:
                return orgIndexNameAttr;
            default:
                return personIndexNameAttr;
        }
    }
    
    private Attribute getIndexObjectAttrFromComboBox(String comboboxValue) {
        switch (comboboxValue) {
            case comboboxItem2:
                return geoIndexObjAttr;
            case comboboxItem3:
                return orgIndexObjAttr;
            default:
                return personIndexObjAttr;
        }
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Callers should set this to the page they pass to init, because it is not updated there.
     */
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getPagesCount() {
        return pagesCount;
    }
    
}
