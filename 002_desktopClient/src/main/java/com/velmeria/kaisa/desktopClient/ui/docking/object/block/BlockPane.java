/*
 * Builds the JavaFX content of one block in an object view, as rows of panes laid out from the
 * view settings, one row per attribute of a single group, or one advance form in place of the
 * whole layout. build picks the path and runs once. Each row passes through createSettingPane and
 * createSettingPaneContainer, which choose a pane from the type of the setting data, and this
 * nesting can recurse through titled sections. Every attribute pane, group pane, advance form and
 * relation pane created is recorded in the instance lists and map. The later bulk calls for
 * visibility, editing, refresh, multi-language, saving and dispose all reach the children through
 * these records. The editable flag is read while panes are created, so its value at build time
 * decides how new panes start.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.object.block;

import com.velmeria.kaisa.desktopClient.model.SettingContainer;
import com.velmeria.kaisa.desktopClient.model.SettingContainerDictionary;
import com.velmeria.kaisa.desktopClient.model.setting.SettingAttributeData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingBlockData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingGroupData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingPaneContainerData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingPaneData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingRelationData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingTitlePaneData;
import com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5.AF5;
import com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5.AF5Activity;
import com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5.AF5Condition;
import com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5.AF5NewPassport;
import com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5.AdvanceForm;
import com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5.model.AF5ServerName;
import com.velmeria.kaisa.desktopClient.ui.docking.object.BaseObjectPane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.ObjectPane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.attribute.AttributePane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.attribute.DateAttributePane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.attribute.DictionaryAttributePane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.attribute.FileAttributePane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.attribute.GroupPane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.attribute.MultyTextAttributePane;
import com.velmeria.kaisa.desktopClient.ui.docking.object.attribute.TextAttributePane;
import com.velmeria.kaisa.desktopClient.util.AF5Util;
import com.velmeria.kaisa.desktopClient.util.ClearUtil;
import com.velmeria.kaisa.desktopClient.util.ObjControlUtil;
import com.velmeria.kaisa.desktopClient.util.ObjTypeUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Block;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * A VBox-like container for one block; the constructor only prepares state, and no children exist
 * until build is called.
 */
public class BlockPane extends BaseBlockPane {

    /**
     * Plain attribute panes in creation order, registered only by createSettingAttribute; every
     * bulk operation below walks this list.
     */
    private final List<AttributePane> attributePanes;

    /**
     * Group panes keyed by the group id of their first attribute; a second group with the same id
     * replaces the first in the map, so only the newer one gets bulk calls, though both stay in
     * the layout.
     */
    private final LinkedHashMap<Long, GroupPane> groupMap;

    /**
     * When non-null, build shows only the attributes of this group; when null, the block's own
     * form or settings layout is used.
     */
    private final Long groupId;

    /**
     * Object lookup passed unchanged to every attribute and group pane this block creates.
     */
    private final HashMap<Long, Obj> objMap;
    /**
     * Read at pane creation, so panes built after setEditable(true) start in edit mode.
     */
    private boolean editable;
    /**
     * Set at the end of build so that later calls do nothing.
     */
    private boolean build;

    /**
     * Holds the block-level advance form and also any AF5Condition panes placed inside rows; these
     * receive refresh, cancelEdit and preSave.
     */
    private List<AdvanceForm> advanceForms;

    /**
     * Kept so dispose can unbind their titles and detach their content.
     */
    private List<TitledPane> relationTitledPanes = new ArrayList<>();
    private List<RelationBlockPane> relations = new ArrayList<>();

    private String databaseName;

    public BlockPane(Block block, HashMap<Long, Obj> objMap, BaseObjectPane objectPane, Long groupId) {
        super(objectPane, block);
        setPadding(new Insets(5));
        this.groupId = groupId;
        attributePanes = new ArrayList<>();
        groupMap = new LinkedHashMap<>();

        advanceForms = new ArrayList<>();
        this.objMap = objMap;

        this.databaseName = SettingsUtil.getApplicationProperty("databaseName");
    }

    /**
     * When blocks is null, the object type's own blocks are scanned instead; the blocks argument
     * is used only on the group path.
     */
    public void build(ArrayList<Block> blocks) {
        if (!build) {
            if (groupId != null) {
                // Ids already emitted; because peek records each id right after the filter for the
                // same element, a group attribute that occurs in two blocks yields only one row.
                Set<Long> attributes = new HashSet<>();
                (Objects.nonNull(blocks) ? blocks : objectPane.getObjType().getObjectBlocks()).stream()
                      .flatMap(block -> block.getAttributes().stream())
                      .filter(attribute -> attribute.getGroup() != null && attribute.getGroup().getId().equals(groupId) && !attributes.contains(attribute.getId()))
                      .peek(attribute -> attributes.add(attribute.getId()))
                      .map(attr -> {
                          // Each attribute is wrapped in a one-container row so it takes the same
                          // createSettingPane path as settings rows; with size 1 no width binding
                          // is applied.
                          SettingPaneData data = new SettingPaneData();
                          data.getSettingPaneContainerDatas().add(new SettingAttributeData(new SettingContainer(attr)));
                          return data;
                      })
                      .map(this::createSettingPane)
                      .forEach(data -> getChildren().add(data));
            } else {

                // A non-empty form system name means an advance form replaces the settings layout
                // entirely.
                if (StringUtils.isNotEmpty(block.getFormSystemName())) {
                    AdvanceForm advanceForm = createAdvanceForm(block.getFormSystemName());
                    // An unrecognised form name gives null, and the block is left with no
                    // children.
                    if (advanceForm != null) {
                        advanceForms.add(advanceForm);
                        getChildren().add((Node) advanceForm);
                    }
                } else {
                    // The block's layout is looked up by its system name in the block data map for
                    // the current view setting.
                    SettingBlockData blockData = objectPane.getViewService().getSettingBlockData(objectPane.getViewSetting()).get(block.getSystemName());
                    blockData.getSettingPaneDataList().stream()
                            .map(this::createSettingPane)
                            .forEach(hBox -> getChildren().add(hBox));
                }
            }

            // Also set when nothing was added, so a repeated call never builds a second time, even
            // with different blocks.
            build = true;
        }
    }

    /**
     * Names match case-insensitively; each branch casts objectPane to ObjectPane, so this path
     * needs the owner to be an ObjectPane.
     */
    private AdvanceForm createAdvanceForm(String systemName) {
        if (systemName.equalsIgnoreCase("AF5")) {
            return new AF5((ObjectPane) objectPane, AF5ServerName.LOGAV);
        } else if (systemName.equalsIgnoreCase("AF5NewPassport")) {
            return new AF5NewPassport((ObjectPane) objectPane, block);
        } else if (systemName.equalsIgnoreCase("AF5ACTIVITY")) {
            return new AF5Activity((ObjectPane) objectPane, block);
        }

        return null;
    }

    /**
     * Builds one horizontal row. With two or more containers each is capped at row width times its
     * width fraction: in an 800px row, containers with fractions 0.25 and 0.75 are capped at 200px
     * and 600px. A lone container is not capped and grows via Hgrow.
     */
    private HBox createSettingPane(SettingPaneData settingPaneData) {
        HBox hBox = new HBox(2);
        HBox.setHgrow(hBox, Priority.ALWAYS);
        int size = settingPaneData.getSettingPaneContainerDatas().size();
        settingPaneData.getSettingPaneContainerDatas().forEach(data -> {
            // The AF5 condition check runs first, so a matching container becomes an AF5Condition
            // and never reaches the normal dispatch.
            if (isAF5PhysicalCondition(data)) {
                AF5Condition af5Condition = new AF5Condition((ObjectPane) objectPane, AF5ServerName.LOGAV, data);
                advanceForms.add(af5Condition);
                hBox.getChildren().add(af5Condition);
                if (size > 1)
                    af5Condition.maxWidthProperty().bind(hBox.widthProperty().multiply(data.getWidth()));
            } else {
                Region region = createSettingPaneContainer(data);
                hBox.getChildren().add(region);
                if (size > 1)
                    region.maxWidthProperty().bind(hBox.widthProperty().multiply(data.getWidth()));
            }
        });
        return hBox;
    }

    private boolean isAF5PhysicalCondition(SettingPaneContainerData settingPaneContainerData) {
        // The property defaults to "false"; only the value "true", in any case, enables the
        // AF5Util check.
        if (!SettingsUtil.getApplicationProperty("calculateAf5Condition", "false").equalsIgnoreCase("true")) return false;
        return AF5Util.isAF5PhysicalCondition(objectPane, settingPaneContainerData);
    }

    /**
     * Dispatch by runtime type; any container that is not a group, titled or relation item is cast
     * to SettingAttributeData, so other subtypes would fail with ClassCastException.
     */
    private Region createSettingPaneContainer(SettingPaneContainerData settingPaneContainerData) {
        if (settingPaneContainerData instanceof SettingGroupData) {
            return createSettingGroup((SettingGroupData) settingPaneContainerData);
        } else if (settingPaneContainerData instanceof SettingTitlePaneData) {
            // Titled sections backed by a dictionary container are filled by ObjControlUtil
            // instead of by nested rows.
            if (settingPaneContainerData.getSettingContainer() instanceof SettingContainerDictionary) {
                return createSettingViewTitled(objectPane, (SettingTitlePaneData) settingPaneContainerData);
            } else {
                return createSettingTitled((SettingTitlePaneData) settingPaneContainerData);
            }
        } else if (settingPaneContainerData instanceof SettingRelationData) {
            return createSettingRelation((SettingRelationData) settingPaneContainerData);
        } else {
            return createSettingAttribute((SettingAttributeData) settingPaneContainerData);
        }
    }

    private Region createSettingAttribute(SettingAttributeData data) {
        AttributePane attributePane;
        Attribute attr = data.getAttribute();
        // Type codes are checked in this order, so a code matched by an earlier branch never
        // reaches the ObjTypeUtil.isFileAttribute check. Codes that match no branch and are not
        // file attributes get a TextAttributePane.
        if (attr.getAttributeType() == 1 || attr.getAttributeType() == 4) {
            attributePane = new MultyTextAttributePane(data, objMap, this);
        } else if (attr.getAttributeType() == 3) {
            attributePane = new DateAttributePane(data, objMap, this);
        } else if (attr.getAttributeType() == 8
                || attr.getAttributeType() == 6
                || attr.getAttributeType() == 3133) {
            attributePane = new DictionaryAttributePane(data, objMap, this);
        } else if (attr.getAttributeType() == 10
                || attr.getAttributeType() == 5
                || ObjTypeUtil.isFileAttribute(attr)) {
            attributePane = new FileAttributePane(data, objMap, this);
        } else {
            attributePane = new TextAttributePane(data, objMap, this);
        }

        // Only switches editing on; when the flag is false the pane keeps whatever default its
        // constructor set.
        if (editable) {
            attributePane.setEditable(true);
        }
        HBox.setHgrow(attributePane, Priority.ALWAYS);
        // Registration is what lets visibility, refresh and dispose reach this pane later.
        attributePanes.add(attributePane);

        return attributePane;
    }

    /**
     * Requires a non-empty attribute list whose first element is an Attribute with a group, since
     * its group id becomes the map key.
     */
    private Region createSettingGroup(SettingGroupData data) {
        Attribute attribute = (Attribute) data.getSettingContainer().getAttributeList().get(0);
        GroupPane groupPane = new GroupPane(data, this, objMap);
        // Mirrors setEditable(true), which both enables and starts editing on every group pane.
        if (editable) {
            groupPane.setEditable(true);
            groupPane.startEdit();
        }
        HBox.setHgrow(groupPane, Priority.ALWAYS);
        groupMap.put(attribute.getGroup().getId(), groupPane);
        return groupPane;
    }

    /**
     * Nested rows are built recursively through createSettingPane, so a section may itself hold
     * groups, relations or further sections.
     */
    private Region createSettingTitled(SettingTitlePaneData data) {
        VBox vBox = new VBox(2);
        HBox.setHgrow(vBox, Priority.ALWAYS);
        data.getSettingPanes().forEach(settingPaneData -> vBox.getChildren().add(createSettingPane(settingPaneData)));
        // Without a title the bare VBox is returned and cannot be collapsed.
        if (data.isShowTitle()) {
            TitledPane titledPane = new TitledPane(data.getTitle(), vBox);
            titledPane.setPadding(new Insets(5, 0, 5, 0));
            titledPane.setExpanded(data.isExpanded());
            HBox.setHgrow(titledPane, Priority.ALWAYS);
            return titledPane;
        } else {
            return vBox;
        }
    }

    /**
     * The parameter shadows the field of the same name; callers pass the field, so both refer to
     * the same pane.
     */
    private Region createSettingViewTitled(BaseObjectPane objectPane, SettingTitlePaneData data) {
        VBox vBox = new VBox(2);
        HBox.setHgrow(vBox, Priority.ALWAYS);
        SettingContainerDictionary localData;
        if (data.getSettingContainer() instanceof SettingContainerDictionary) {
            localData = (SettingContainerDictionary) data.getSettingContainer();
            // A new ObjectPane built with null arguments is handed to ObjControlUtil together with
            // the target VBox, which it fills.
            ObjectPane refObjPane = new ObjectPane(null, null);
            ObjControlUtil.processReferredDictionaryObjectPane(localData, objectPane, refObjPane, objMap, vBox);
        }
        if (data.isShowTitle()) {
            TitledPane titledPane = new TitledPane(data.getTitle(), vBox);
            titledPane.setPadding(new Insets(5, 0, 5, 0));
            titledPane.setExpanded(data.isExpanded());
            HBox.setHgrow(titledPane, Priority.ALWAYS);
            return titledPane;
        } else {
            return vBox;
        }
    }


    /**
     * Shows a relation block inside a titled pane. The height is 500 when the default is
     * requested, otherwise the configured height, used as both minimum and preferred.
     */
    private Region createSettingRelation(SettingRelationData data) {
        TitledPane titledPane = new TitledPane();
        if (data.isUseDefaultHeight()) {
            titledPane.setMinHeight(500);
            titledPane.setPrefHeight(500);
        } else {
            titledPane.setMinHeight(data.getHeight());
            titledPane.setPrefHeight(data.getHeight());
        }
        VBox.setVgrow(titledPane, Priority.ALWAYS);
        Block block = data.getSettingContainer().getRelationBlock();
        // The relation pane is built for the current object and loads its first page at once.
        RelationBlockPane relationBlockPane = new RelationBlockPane(block, objectPane.getObj(), (ObjectPane) objectPane);
        relationBlockPane.setTab(false);
        relationBlockPane.showFirstPage();
        relationBlockPane.setShowButtons(data.isShowButton());
        ((ObjectPane) objectPane).getRelationBlockArrayList().add(relationBlockPane);
        relations.add(relationBlockPane);
        titledPane.setContent(relationBlockPane);
        HBox.setHgrow(titledPane, Priority.ALWAYS);
        // The header follows the relation pane's title; dispose unbinds it before detaching the
        // content.
        titledPane.textProperty().bind(relationBlockPane.titleProperty());
        relationTitledPanes.add(titledPane);
        return titledPane;
    }

    /**
     * Only managed panes are made visible; panes unmanaged because they were hidden as empty stay
     * hidden.
     */
    public void setVisibledAll() {
        setVisible(true);
        attributePanes.stream().filter(Node::isManaged).forEach(attributePane -> {
            attributePane.setVisible(true);
        });
        groupMap.values().stream().filter(Node::isManaged).forEach(groupPane -> groupPane.setVisible(true));
    }

    public void setNotVisibledAll() {
        setVisible(false);
        attributePanes.stream().filter(Node::isManaged).forEach(attributePane -> {
            attributePane.setVisible(false);
        });
        groupMap.values().stream().filter(Node::isManaged).forEach(gp -> gp.setVisible(false));
    }

    /**
     * An unknown group id is ignored.
     */
    public void refreshGroupPane(Long groupID) {
        GroupPane groupPane = groupMap.get(groupID);
        if (groupPane != null)
            groupPane.refresh();
    }

    /**
     * True only for a block whose form is "AF5". If several AF5 forms are in the list, the answer
     * comes from the last one.
     */
    public boolean isAF5AndHasValues() {
        boolean isAf5 = getBlock() != null && Objects.equals(getBlock().getFormSystemName(), "AF5");
        boolean af5HasValues = false;
        if (isAf5) {
            for (AdvanceForm advanceForm : advanceForms) {
                if (advanceForm != null && advanceForm instanceof AF5) {
                    af5HasValues = ((AF5) advanceForm).hasAnyValues();
                }
            }

        }
        return af5HasValues;
    }

    /**
     * With an AF5 form that has values, every hidden pane is shown whatever value is. Otherwise
     * true shows every unmanaged pane, and false hides empty managed panes and shows non-empty
     * invisible ones.
     */
    public void showEmptyAttribute(boolean value) {
        if (isAF5AndHasValues()) {
            attributePanes.forEach(attributePane -> {
                if (!attributePane.isManaged()) {
                    attributePane.setManaged(true);
                    attributePane.setVisible(true);
                }
            });
            groupMap.values().forEach(groupPane -> {
                if (!groupPane.isManaged()) {
                    groupPane.setManaged(true);
                    groupPane.setVisible(true);
                }
            });
        } else {
            if (value) {
                attributePanes.forEach(attributePane -> {
                    if (!attributePane.isManaged()) {
                        attributePane.setManaged(true);
                        attributePane.setVisible(true);
                    }
                });
                groupMap.values().forEach(groupPane -> {
                    if (!groupPane.isManaged()) {
                        groupPane.setManaged(true);
                        groupPane.setVisible(true);
                    }
                });
            } else {
                attributePanes.forEach(attributePane -> {
                    if (attributePane.isManaged() && attributePane.isEmpty()) {
                        attributePane.setManaged(false);
                        attributePane.setVisible(false);
                    } else if (!attributePane.isVisible() && !attributePane.isEmpty()) {
                        attributePane.setManaged(true);
                        attributePane.setVisible(true);
                    }
                });
                groupMap.values().forEach(groupPane -> {
                    if (groupPane.isManaged() && groupPane.isEmpty()) {
                        groupPane.setManaged(false);
                        groupPane.setVisible(false);
                    } else if (!groupPane.isVisible() && !groupPane.isEmpty()) {
                        groupPane.setManaged(true);
                        groupPane.setVisible(true);
                    }
                });
            }
        }
    }

    /**
     * Reports whether any pane changed state; the one-element array lets the lambdas set the flag.
     */
    public boolean refreshEmptyAttribute() {
        boolean[] result = new boolean[]{false};
        attributePanes.forEach(attributePane -> {
            if (refreshEmptyAttributePane(attributePane)) {
                result[0] = true;
            }
        });
        groupMap.values().forEach(groupPane -> {
            if (refreshEmptyAttributePane(groupPane)) {
                result[0] = true;
            }
        });
        return result[0];
    }

    /**
     * Toggles on the managed state: an empty shown pane is hidden, a non-empty hidden pane is
     * shown, and true is returned only when something changed.
     */
    private boolean refreshEmptyAttributePane(AttributePane attributePane) {
        if (attributePane.isManaged() && attributePane.isEmpty()) {
            attributePane.setManaged(false);
            attributePane.setVisible(false);
            return true;
        } else if (!attributePane.isManaged() && !attributePane.isEmpty()) {
            attributePane.setManaged(true);
            attributePane.setVisible(true);
            return true;
        }
        return false;
    }

    /**
     * Only attribute and group panes count; advance forms and relation panes do not make a block
     * shown.
     */
    @Override
    public boolean isShow() {
        return attributePanes.stream().anyMatch(ap -> !ap.isEmpty()) ||
                groupMap.values().stream().anyMatch(gp -> !gp.isEmpty());
    }

    /**
     * Stores the flag for panes created later. Enabling also starts editing on groups; disabling
     * cancels group edits and advance-form edits, while advance forms get no call when editing
     * starts.
     */
    public void setEditable(boolean value) {
        this.editable = value;
        attributePanes.forEach(attributePane -> attributePane.setEditable(value));
        groupMap.values().forEach(pane -> pane.setEditable(value));
        if (value) {
            groupMap.values().forEach(GroupPane::startEdit);
        } else {
            groupMap.values().forEach(GroupPane::cancelEdit);
            advanceForms.forEach(AdvanceForm::cancelEdit);
        }
    }

    public void addMultiLang() {
        attributePanes.forEach(AttributePane::addMultiLang);
        groupMap.values().forEach(GroupPane::addMultiLang);
    }

    public void deleteMultiLang() {
        attributePanes.forEach(AttributePane::deleteMultiLang);
        groupMap.values().forEach(GroupPane::deleteMultiLang);
    }

    /**
     * Cancels pending group edits before reloading, so unsaved group changes are dropped.
     */
    public void groupRefresh() {
        groupMap.values().forEach(gp -> {
            gp.cancelEdit();
            gp.refresh();
        });
    }

    /**
     * Reloads groups but leaves them editable, for refreshing while the object is still in edit
     * mode.
     */
    public void groupEDITRefresh() {
        groupMap.values().forEach(gp -> {
            gp.refresh();
            gp.setEditable(true);
        });
    }

    private void advanceFormRefresh() {
        advanceForms.forEach(AdvanceForm::refresh);
    }

    public void attributeRefresh() {
        attributePanes.forEach(AttributePane::refresh);
    }

    /**
     * Attribute panes are refreshed first, then group panes, then advance forms.
     */
    public void refresh() {
        attributeRefresh();
        groupRefresh();
        advanceFormRefresh();
    }

    public void refreshEdit() {
        attributeRefresh();
        groupEDITRefresh();
        advanceFormRefresh();
    }

    /**
     * Every registered group pane receives the same object list.
     */
    public void updateGroup(ArrayList<Obj> objs) {
        groupMap.values().forEach(gp -> gp.updateObjects(objs));
    }

    public void setText() {
        attributePanes.forEach(AttributePane::setText);
        // Group panes are treated as attribute panes here, as in dispose.
        groupMap.values().forEach(AttributePane::setText);
    }

    /**
     * Marks the owning object pane as changed.
     */
    public void changed() {
        objectPane.setChangeProperty(true);
    }

    public BaseObjectPane getObjectPane() {
        return objectPane;
    }

    public GroupPane getGroupPane(Long groupId) {
        return groupMap.get(groupId);
    }

    /**
     * Children are disposed and relation headers unbound first; ClearUtil.clearFields runs last,
     * after the lists are no longer needed.
     */
    public void dispose() {
        if (attributePanes != null) {
            attributePanes.forEach(AttributePane::dispose);
        }
        if (groupMap != null) {
            groupMap.values().forEach(AttributePane::dispose);
        }
        if (relationTitledPanes != null) {
            relationTitledPanes.forEach(pane -> {
                pane.textProperty().unbind();
                pane.setContent(null);
            });
        }
        if (relations != null) {
            relations.forEach(RelationBlockPane::dispose);
        }
        ClearUtil.clearFields(this);
    }

    public Long getGroupId() {
        return groupId;
    }

    /**
     * Lets each advance form, including AF5Condition panes inside rows, prepare before the object
     * is saved.
     */
    public void preSave() {
        advanceForms.forEach(AdvanceForm::preSave);
    }

    /**
     * Returns the live list itself; changes to it affect every bulk operation.
     */
    public List<AttributePane> getAttributePanes() {
        return attributePanes;
    }

    /**
     * Returns the live map; keys are group ids as set in createSettingGroup.
     */
    public LinkedHashMap<Long, GroupPane> getGroupMap() {
        return groupMap;
    }

}
