/*
 * Base JavaFX row for editing one attribute of an object, kept as one object per language id in
 * objMap, with subclasses supplying the actual editor through the abstract hooks. The constructor
 * picks the attribute, builds the handlers and then calls the hooks in a fixed order. Edits reach
 * changed(), which sets lastChanged, runs the onChangeMethod56 server call and tells the owning
 * block or custom pane. When focus-change firing is enabled, a later loss of focus runs the
 * onChangeMethod57 and onChangeMethod58 calls. Double-clicks and action buttons open related
 * objects as docked tabs or windows, or run commands through CommandService.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.object.attribute;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.engine.AppEngine;
import com.velmeria.kaisa.desktopClient.model.ActionParameters;
import com.velmeria.kaisa.desktopClient.model.AttributeAction;
import com.velmeria.kaisa.desktopClient.model.ObjData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingPaneContainerData;
import com.velmeria.kaisa.desktopClient.service.CommandService;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.customFxml.CustomObjPane;
import com.velmeria.kaisa.desktopClient.ui.component.dictionary.IDictionaryPane;
import com.velmeria.kaisa.desktopClient.ui.docking.DockManager;
import com.velmeria.kaisa.desktopClient.ui.docking.DockTab;
import com.velmeria.kaisa.desktopClient.ui.docking.object.BaseObjectPane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.ObjectPane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.block.BlockPane;
import com.velmeria.kaisa.desktopClient.ui.docking.task.WaitPaneTask;
import com.velmeria.kaisa.desktopClient.util.ActionMetaUtil;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.ClearUtil;
import com.velmeria.kaisa.desktopClient.util.ImageUtil;
import com.velmeria.kaisa.model.ActionMeta;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;

@SuppressWarnings("serial")
public abstract class AttributePane  extends HBox {
    /**
     * Owning block; null checks on it decide whether server results and actions reach the
     * surrounding object pane.
     */
    BlockPane blockPane;
    CustomObjPane customObjPane;
    /**
     * Objects of the edited record keyed by language id; every lookup here uses
     * KaisaData.language.getId() as the key.
     */
    protected HashMap<Long, Obj> objMap;
    protected Attribute attribute;
    VBox contentVBox;
    VBox labelVBox;
    protected SettingPaneContainerData data;
    /**
     * Strong references to the action-button handlers; the buttons only hold WeakEventHandler
     * wrappers, so without this list the handlers could be garbage-collected and the buttons would
     * stop reacting.
     */
    private List<EventHandler<ActionEvent>> handlers = new ArrayList<EventHandler<ActionEvent>>();
    EventHandler<MouseEvent> mouseClickHandler;
    private ChangeListener<Boolean> focusLostListener;
    /**
     * Starts false, so lostFocus does nothing until setFireFocusChange(true) is called.
     */
    private Boolean fireFocusChange = false;
    /**
     * Set by changed() and reset by lostFocus(), so one edit triggers the focus-loss server calls
     * at most once.
     */
    private Boolean lastChanged = false;

    public AttributePane() {
        super();
        // Only this constructor creates its own empty map; the others share the caller's map.
        this.objMap = new HashMap<>();
    }

    AttributePane(SettingPaneContainerData data, BlockPane blockPane, HashMap<Long, Obj> objMap) {
        this(data, blockPane, objMap, null);
    }

    AttributePane(SettingPaneContainerData data, BlockPane blockPane, HashMap<Long, Obj> objMap, CustomObjPane customObjPane) {
        this.data = data;
        this.blockPane = blockPane;
        this.objMap = objMap;
        this.customObjPane = customObjPane;
        final Attribute attribute;
        // A single attribute wins over a list; with a list only element 0 is used, an empty list
        // throws, and if both are null the attribute stays null.
        if (data.getSettingContainer().getAttribute() != null) {
            attribute = this.data.getSettingContainer().getAttribute();
            this.attribute = attribute;
        } else if (data.getSettingContainer().getAttributeList() != null) {
            this.attribute = attribute = data.getSettingContainer().getAttributeList().get(0);
        }

        // Runs before the subclass hooks below, so mouseClickHandler is already set when
        // preparePane and createContent run.
        this.createHandlers();

        this.preparePane();

        this.setPadding(new Insets(2));
        this.setSpacing(1);
        this.setMaxWidth(Double.MAX_VALUE);

        contentVBox = new VBox();
        contentVBox.setSpacing(1);
        HBox.setHgrow(contentVBox, Priority.ALWAYS);

        // contentVBox must exist before this call, since createContent is expected to fill it; the
        // pane then starts read-only and setText loads the value last.
        this.createContent();
        this.setEditable(false);

        getChildren().add(contentVBox);
        this.setText();
    }

    void createHandlers() {
        // Reacts only to a primary-button double click with Ctrl released, and opens whatever
        // value this attribute currently holds in the current-language object.
        this.mouseClickHandler = (mouseEvent) -> {
            if ((mouseEvent.getButton().equals(MouseButton.PRIMARY)) && (mouseEvent.getClickCount() == 2)) {
                if (!mouseEvent.isControlDown()) {
                    Obj langObj = objMap.get(KaisaData.language.getId());
                    Object value = langObj.getEditedValue(this.attribute.getId());
                    openDictionary(value);
                }
            }
        };
    }

    void openDictionary(Object value) {
        openDictionary(value, false, null);
    }

    /**
     * A Dictionary value with an id opens that entry, with the given edit flag; a null value opens
     * the connected type with no id and edit forced to false; any other non-null value, or a
     * Dictionary without id, does nothing.
     */
    void openDictionary(Object value, boolean edit, String sreachText) {
        if (value != null) {
            if (value instanceof Dictionary) {
                Dictionary dictionary = (Dictionary) value;
                Long id = dictionary.getId();
                if (id != null) {
                    createDictionaryObjectPane(id, attribute.getConnectedObjType(), edit, sreachText);
                }
            }
        } else {
            createDictionaryObjectPane(null, attribute.getConnectedObjType(), false, sreachText);
        }
    }

    protected abstract void preparePane();

    public abstract void createContent();

    public abstract void addMultiLang();

    public abstract void deleteMultiLang();

    public abstract void refresh();

    public abstract void setEditable(boolean editable);

    /**
     * Order matters: lastChanged is set first so a later lostFocus runs its server calls, the
     * onChangeMethod56 call runs on every edit, and only then are the block and custom pane told
     * about the change.
     */
    protected void changed() {
        lastChanged = true;
        callOnChange();
        if (blockPane != null) {
            blockPane.changed();
        }
        if (customObjPane != null) {
            customObjPane.setChangeProperty(true);
        }
    }

    /**
     * Builds the right-aligned caption, fixed to the container's title width.
     */
    HBox getLabelTextFlow(Long languageId) {
        HBox hBox = new HBox();
        //добавим звездочку обязательно для заполнения
        TextFlow startText = new TextFlow();
        // When the attribute belongs to a group and the current-language object is not a
        // GroupRecord, the group's caption is shown instead of the attribute's own.
        if (this.attribute.getGroup() != null && !(objMap.get(KaisaData.language.getId()) instanceof GroupRecord)) {
            startText.getChildren().add(new Text(this.attribute.getGroup().getLangValue(languageId) + ":"));
        } else {
            // Markers are collected in order: a marker character for read-only, "!" for a non-zero
            // unique serial, "*" plus the required serial; e.g. an editable attribute with unique
            // serial 0 and required serial 3 gives caption, small "*3", then ":".
            StringBuilder sb = new StringBuilder();
            if (!attribute.isEditable()) {
                sb.append("\u02df");
            }
            if (this.attribute.getSerialNumberInUnique() != 0) {
                sb.append("!");
            }
            if (this.attribute.getSerialNumberInRequired() != 0) {
                sb.append("*").append(this.attribute.getSerialNumberInRequired());
            }
            // The markers go into a separate 10-point Text so they render smaller than the
            // caption.
            if (StringUtils.isNotEmpty(sb.toString())) {
                startText.getChildren().addAll(new Text(this.attribute.getLangValue(languageId)), getTextComp(sb.toString()), new Text(":"));
            } else {
                startText.getChildren().add(new Text(this.attribute.getLangValue(languageId) + ":"));
            }

        }
        hBox.getChildren().addAll(startText);
        startText.setTextAlignment(TextAlignment.RIGHT);
        hBox.setAlignment(Pos.CENTER_RIGHT);
        hBox.setMaxWidth(data.getTitleWidth());
        hBox.setMinWidth(data.getTitleWidth());
        return hBox;
    }

    /**
     * Detaches the caption box from its parent Pane but keeps the field, so it can still be read
     * or disposed.
     */
    public void makeLabelCompact() {
        if (labelVBox != null) {
            if (labelVBox.getParent() instanceof Pane) {
                ((Pane) labelVBox.getParent()).getChildren().removeAll(labelVBox);
            }
        }
    }

    /**
     * Clears ActionMetaUtil's error-shown flag, then parses the attribute's "action" parameter
     * into one icon button per ActionMeta; a missing or empty parameter gives an empty list.
     */
    protected List<Button> createActionButtons() {
        ActionMetaUtil.setErrorShown(false);
        List<Button> buttons = new ArrayList<>();
        String listAction = (String) this.attribute.getParams().get("action");
        if (listAction != null && !listAction.isEmpty()) {
            List<ActionMeta> actionMetas = ActionMetaUtil.generateActionList(listAction);
            for (ActionMeta actionMeta : actionMetas) {
                Button button = new Button();
                button.setTooltip(ButtonUtil.getTooltip(actionMeta.getText()));
                button.setGraphic(ImageUtil.createImageView(actionMeta.getUrl()));
                // Each handler captures its own actionMeta, so every button runs its own action.
                EventHandler<ActionEvent> handler = (event) -> processAction(actionMeta);
                handlers.add(handler);
                button.setOnAction(new WeakEventHandler<>(handler));
                buttons.add(button);
            }
        }
        return buttons;
    }

    /**
     * Runs only when the pane sits in a block; the command gets the current-language object's id
     * and type plus an AttributeAction wrapping this pane.
     */
    private void processAction(ActionMeta action) {
        if (this.blockPane != null) {
            BaseObjectPane objectPane = blockPane.getObjectPane();
            Obj obj = objMap.get(KaisaData.language.getId());

            ActionParameters actionParameters = new ActionParameters();
            AttributeAction attributeAction = new AttributeAction(this);
            actionParameters.setAttributeAction(attributeAction);
            CommandService.processAction(action, obj.getId(), obj.getObjTypeId(), objectPane, actionParameters);
        }
    }

    private Text getTextComp(String value) {
        Text text = new Text(value);
        text.setFont(new Font(10));
        return text;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public abstract void setText();

    public abstract boolean isEmpty();

    /**
     * After this the action buttons lose their handlers, because the list that kept the weakly
     * referenced handlers alive is cleared.
     */
    public void dispose() {
        blockPane = null;
        customObjPane = null;
        if (handlers != null) {
            handlers.clear();
            handlers = null;
        }
        if (labelVBox != null) {
            clearTitleVBox(labelVBox);
        }
        ClearUtil.clearFields(this);
        ClearUtil.clearFields(this, AttributePane.class);
    }

    /**
     * Empties three levels: TextFlows inside each HBox, then the HBoxes, then the box itself;
     * children that are not HBoxes are only removed by the last step.
     */
    void clearTitleVBox(VBox vBox) {
        vBox.getChildren().forEach((hbox) -> {
            if (hbox instanceof HBox) {
                ((HBox) hbox).getChildren().forEach((textFlow) -> {
                    if (textFlow instanceof TextFlow) {
                        ((TextFlow) textFlow).getChildren().clear();
                    }
                });
                ((HBox) hbox).getChildren().clear();
            }
        });
        vBox.getChildren().clear();
    }

    void createDictionaryObjectPane(Long id, ObjType objType) {
        createDictionaryObjectPane(id, objType, false, null);
    }

    /**
     * Fetches the object data in the background and shows it as an OBJECT dock tab; if this pane
     * is an IDictionaryPane, the tab is linked back to it.
     */
    public void createDictionaryObjectPane(Long id, ObjType objType, boolean edit, String sreachText) {
        boolean dictionary = this instanceof IDictionaryPane;
        // A null id means no particular object and still proceeds; the null check comes first, so
        // -1 is the only id skipped and no null is unboxed.
        if (id == null || id != -1L) {
            // The wait indicator goes on the custom pane if there is one, otherwise on the block's
            // object pane, so one of the two must be set.
            Task<ObjData> task = new WaitPaneTask<ObjData>(customObjPane != null ? customObjPane : blockPane.getObjectPane()) {
                @Override
                protected void succeeded() {
                    super.succeeded();
                    if (getValue() != null) {
                        DockTab dockTab = new DockTab("OBJECT");
                        if (getValue() != null) {
                            dockTab.setObjType(getValue().getObjType());
                        }
                        ObjData objData = getValue();
                        // A non-empty search text pre-fills the main list attribute of the loaded
                        // object, but only for attribute types 4, 1 or 3132 and only when that
                        // value is still null.
                        if (StringUtils.isNotEmpty(sreachText)) {
                            Attribute attribute = objData.getObjType().getMainListAttribute();
                            if (attribute.getAttributeType() == 4 || attribute.getAttributeType() == 1
                                    || attribute.getAttributeType() == 3132) {
                                if (objData.getObj().getValue(attribute.getId()) == null) {
                                    objData.getObj().setValue(attribute.getId(), sreachText);
                                }
                            }
                        }
                        dockTab.setObjData(objData);
                        dockTab.setCreateMenuItem(true);
                        if (dictionary) {
                            dockTab.setDictionaryPane((IDictionaryPane) AttributePane.this);
                        }
                        // Window-or-tab mode follows the owning object pane's setting and falls
                        // back to tabs when there is no block or object pane.
                        boolean showWindowsInsteadTabs = AttributePane.this.blockPane != null && AttributePane.this.blockPane.getObjectPane() != null && AttributePane.this.blockPane.getObjectPane().isShowWindowsInsteadTabs();
                        DockTab tab = DockManager.addTab(dockTab.build(), AttributePane.this, showWindowsInsteadTabs, true);
                        // Editing expects the new tab's content to be an ObjectPane.
                        if (edit) {
                            ObjectPane op = (ObjectPane) tab.getContent();
                            op.edit();
                        }
                    }
                }

                @Override
                protected ObjData call() throws Exception {
                    // Passes the type id, or null when no type is given, together with the search
                    // text.
                    return AppEngine.getInstance().getObjectService().getObjectData(id, objType != null ? objType.getId() : null, null, null, sreachText);
                }
            };
            // When DockManager.openObjectTab returns true for this id, the fetch task is never
            // started.
            boolean notShow = DockManager.openObjectTab(id);
            if (!notShow) {
                Loader.execute(task);
            }
        }
    }

    /**
     * Created once and cached, so callers always get the same listener instance and can remove
     * what they added.
     */
    public ChangeListener<Boolean> getFocusLostListener() {
        if (this.focusLostListener == null) {
            this.focusLostListener = (observable, oldValue, newValue) -> {
                // Any new focus value other than TRUE, including null, counts as a loss of focus.
                if (newValue == null || !newValue.equals(Boolean.TRUE)) {
                    this.lostFocus();
                }
            };
        }
        return this.focusLostListener;
    }

    public void gotFocus() {
        if (getFireFocusChange()) {
            if (lastChanged) {
            }
        }
    }

    /**
     * Runs only if focus firing is enabled and an edit happened since the last run; lastChanged is
     * cleared first, so 57 and 58 run once per edit.
     */
    public void lostFocus() {
        if (getFireFocusChange()) {
            if (lastChanged) {
                lastChanged = false;
                if (this.attribute.getParams().get("onChangeMethod57") != null) {
                    Map<String, String> res = new HashMap<>();
                    Obj src = this.objMap.get(KaisaData.language.getId());
                    // Serial defaults to 1; for a GroupRecord its own serial number is sent
                    // instead.
                    Long serial = 1L;
                    if (src instanceof GroupRecord) {
                        serial = ((GroupRecord) src).getSerialNum();
                    }
                    // A failing call is only printed, and res stays the empty map, so no pane or
                    // column changes.
                    try {
                        res = KaisaServer.process57Action(src, serial, this.attribute.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (blockPane != null) {
                        // Expects the block's object pane to be an ObjectPane, and applies the
                        // result to every block in it.
                        ObjectPane objectPane = (ObjectPane) blockPane.getObjectPane();
                        for (BlockPane pb : objectPane.getBlockArrayList()) {
                            for (AttributePane ap : pb.getAttributePanes()) {
                                // Result keys are attribute ids as strings and values are flags
                                // read case-insensitively: empty or null hides, disables and locks
                                // the field, "e" alone allows editing but hides it, "v" alone
                                // shows it read-only, both show it editable; e.g. "EV" gives
                                // visible and editable, while a value with neither letter leaves
                                // the pane unchanged.
                                if (res.containsKey(ap.getAttribute().getId().toString())) {
                                    String val = res.get(ap.getAttribute().getId().toString());
                                    if (val == null || val.isEmpty()) {
                                        ap.setEditable(false);
                                        ap.setDisable(true);
                                        ap.setVisible(false);
                                    }
                                    if (val != null && val.toLowerCase().contains("e") && !val.toLowerCase().contains("v")) {
                                        ap.setEditable(true);
                                        ap.setDisable(false);
                                        ap.setVisible(false);
                                    }
                                    if (val != null && val.toLowerCase().contains("v") && !val.toLowerCase().contains("e")) {
                                        ap.setVisible(true);
                                        ap.setEditable(false);
                                        ap.setDisable(true);
                                    }
                                    if (val != null && val.toLowerCase().contains("e") && val.toLowerCase().contains("v")) {
                                        ap.setEditable(true);
                                        ap.setDisable(false);
                                        ap.setVisible(true);
                                    }
                                }
                            }
                            // The same flags apply to group table columns found through an
                            // Attribute in their user data; columns have no disabled state, so
                            // only edit and visibility change.
                            for (GroupPane gp : pb.getGroupMap().values()) {
                                for (TableColumn<Obj, ?> tc : gp.getObjectsListPane().getTvValues().getColumns()) {
                                    Object o = tc.getUserData();
                                    if (o instanceof Attribute) {
                                        Long attributeId = ((Attribute) o).getId();
                                        if (res.containsKey(attributeId.toString())) {
                                            String val = res.get(attributeId.toString());
                                            if (val == null || val.isEmpty()) {
                                                tc.setEditable(false);
                                                tc.setVisible(false);
                                            }
                                            if (val != null && val.toLowerCase().contains("e") && !val.toLowerCase().contains("v")) {
                                                tc.setEditable(true);
                                                tc.setVisible(false);
                                            }
                                            if (val != null && val.toLowerCase().contains("v") && !val.toLowerCase().contains("e")) {
                                                tc.setVisible(true);
                                                tc.setEditable(false);
                                            }
                                            if (val != null && val.toLowerCase().contains("e") && val.toLowerCase().contains("v")) {
                                                tc.setEditable(true);
                                                tc.setVisible(true);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Runs after the 57 call; the server returns an Obj whose values are pushed back
                // through CommandService; after a failure the result stays null.
                if (this.attribute.getParams().get("onChangeMethod58") != null) {
                    Obj res = null;
                    Long serial = 1L;
                    Obj src = this.objMap.get(KaisaData.language.getId());
                    if (src instanceof GroupRecord) {
                        serial = ((GroupRecord) src).getSerialNum();
                    }
                    try {
                        res = KaisaServer.process58Action(src, serial, this.attribute.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (blockPane != null) {
                        BaseObjectPane objectPane = blockPane.getObjectPane();
                        CommandService.getInstance().setPane(objectPane).updateAttributes(res, null);
                    }
                }
            }
        }
    }

    public Boolean getFireFocusChange() {
        return fireFocusChange;
    }

    public void setFireFocusChange(Boolean fireFocusChange) {
        this.fireFocusChange = fireFocusChange;
    }

    /**
     * Unlike 57 and 58, this runs on every change and does not wait for focus loss or check
     * fireFocusChange.
     */
    public void callOnChange() {
        if (this.attribute.getParams().get("onChangeMethod56") != null) {
            Obj res = null;
            Long serial = 1L;
            // Same source and serial rule as lostFocus: the current-language object, with serial 1
            // unless it is a GroupRecord.
            Obj src = this.objMap.get(KaisaData.language.getId());
            if (src instanceof GroupRecord) {
                serial = ((GroupRecord) src).getSerialNum();
            }
            try {
                // On an exception only the stack trace is printed, and updateAttributes is then
                // called with null.
                res = KaisaServer.process56Action(src, serial, this.attribute.getId());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The result is only applied when the pane belongs to a block.
            if (blockPane != null) {
                BaseObjectPane objectPane = blockPane.getObjectPane();
                CommandService.getInstance().setPane(objectPane).updateAttributes(res, null);
            }
        }
    }

    public void setCustomObjPane(CustomObjPane customObjPane) {
        this.customObjPane = customObjPane;
    }

    public BlockPane getBlockPane() {
        return this.blockPane;
    }

    public CustomObjPane getCustomObjPane() {
        return customObjPane;
    }

    public HashMap<Long, Obj> getObjMap() {
        return objMap;
    }

    public VBox getLabelVBox() {
        return labelVBox;
    }

    public SettingPaneContainerData getData() {
        return data;
    }

    /**
     * Returns the live list that keeps the action-button handlers reachable; it is null after
     * dispose.
     */
    public List<EventHandler<ActionEvent>> getHandlers() {
        return handlers;
    }

    public EventHandler<MouseEvent> getMouseClickHandler() {
        return mouseClickHandler;
    }

    public Boolean getLastChanged() {
        return lastChanged;
    }

    public void setBlockPane(BlockPane blockPane) {
        this.blockPane = blockPane;
    }

    /**
     * Replaces the language-keyed map that every later lookup in this class reads.
     */
    public void setObjMap(HashMap<Long, Obj> objMap) {
        this.objMap = objMap;
    }

    public void setAttribute(Attribute attribute) {
        this.attribute = attribute;
    }

    public void setContentVBox(VBox contentVBox) {
        this.contentVBox = contentVBox;
    }

    public void setLabelVBox(VBox labelVBox) {
        this.labelVBox = labelVBox;
    }

    public void setData(SettingPaneContainerData data) {
        this.data = data;
    }

    /**
     * Swapping this list changes which handlers stay reachable, because the buttons hold them only
     * through weak wrappers.
     */
    public void setHandlers(List<EventHandler<ActionEvent>> handlers) {
        this.handlers = handlers;
    }

    public void setMouseClickHandler(EventHandler<MouseEvent> mouseClickHandler) {
        this.mouseClickHandler = mouseClickHandler;
    }

    /**
     * Replaces the cached instance, so getFocusLostListener returns this one from now on.
     */
    public void setFocusLostListener(ChangeListener<Boolean> focusLostListener) {
        this.focusLostListener = focusLostListener;
    }

    /**
     * Setting true makes the next qualifying focus loss run the 57 and 58 calls even without an
     * edit.
     */
    public void setLastChanged(Boolean lastChanged) {
        this.lastChanged = lastChanged;
    }

    public VBox getContentVBox() {
        return contentVBox;
    }

}
