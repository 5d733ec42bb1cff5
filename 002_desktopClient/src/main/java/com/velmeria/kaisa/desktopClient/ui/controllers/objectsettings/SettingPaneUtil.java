/*
 * Turns the JavaFX panes of an object-settings layout back into setting data objects, and also
 * builds that data from a SettingContainer or from table columns. buildSettingPaneDatasFromNode
 * walks a VBox of SettingPane children, and buildSettingPaneContainerDataFromNode picks a builder
 * for each item by its pane type. Each builder copies sizes and titles, then the shared flags
 * through processSetting. Titled panes recurse into their content VBox, so nested layouts become
 * nested data. Widths are stored as fractions of the enclosing SplitPane, taken from its divider
 * positions.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings;

import com.velmeria.kaisa.desktopClient.model.SettingContainer;
import com.velmeria.kaisa.desktopClient.model.SettingContainerDictionary;
import com.velmeria.kaisa.desktopClient.model.setting.SettingAttributeData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingGroupData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingPaneContainerData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingPaneData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingPaneSetting;
import com.velmeria.kaisa.desktopClient.model.setting.SettingRelationData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingTitlePaneData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingViewData;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.container.AdvancePane;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.container.AttributeSettingContainerPane;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.container.GroupSettingContainerPane;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.container.RelationSettingContainerPane;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Block;
import com.velmeria.kaisa.model.Group;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.ViewSetting;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.DataFormat;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class SettingPaneUtil {

    /**
     * JavaFX rejects a second DataFormat with an identifier that is already registered, so this
     * key is created once here and reused wherever the format is needed.
     */
    public static final javafx.scene.input.DataFormat SETTING_CONTAINER = new DataFormat("SETTING_CONTAINER");

    /**
     * The checks run in priority order: a new-panel flag wins over an attribute, and an attribute
     * wins over a relation block. For example, a container holding both an attribute and a
     * relation block yields SettingAttributeData. Anything matching none of these becomes group
     * data.
     */
    static SettingPaneContainerData buildFromSettingContainer(SettingContainer settingContainer) {
        if (settingContainer.isNewPanel())
            return new SettingTitlePaneData(settingContainer);
        if (settingContainer.getAttribute() != null)
            return new SettingAttributeData(settingContainer);
        if (settingContainer.getRelationBlock() != null)
            return new SettingRelationData(settingContainer);
        return new SettingGroupData(settingContainer);
    }

    /**
     * AdvancePane covers two cases: a dictionary container becomes view data, and any other
     * container becomes titled-pane data. A node of any type not listed here yields null, which
     * callers receive unchanged.
     */
    public static SettingPaneContainerData buildSettingPaneContainerDataFromNode(Node node) {
        if (node instanceof AttributeSettingContainerPane)
            return buildSettingAttributeDataFromNode((AttributeSettingContainerPane) node);
        if (node instanceof GroupSettingContainerPane)
            return buildSettingGroupDataFromNode((GroupSettingContainerPane) node);
        if (node instanceof AdvancePane) {
            if (((AdvancePane) node).getSettingContainer() instanceof SettingContainerDictionary)
                return buildSettingViewDataFromNode((AdvancePane) node);
            else
                return buildSettingTitledPaneDataFromNode((AdvancePane) node);
        }
        if (node instanceof RelationSettingContainerPane)
            return buildSettingRelationPaneDataFromNode((RelationSettingContainerPane) node);
        return null;
    }

    /**
     * In the dictionary case, the pane's current attribute and view setting are written onto the
     * shared container before the SettingViewData is built around that same container.
     */
    private static SettingViewData buildSettingViewDataFromNode(AdvancePane pane) {
        if (pane.getSettingContainer() instanceof SettingContainerDictionary) {
            SettingContainerDictionary settingContainerDictionary = (SettingContainerDictionary) pane.getSettingContainer();
            ViewSetting viewSetting = pane.getViewSetting();
            Attribute attribute = pane.getAttribute();
            ObjType objType = attribute == null ? null : attribute.getConnectedObjType();

            settingContainerDictionary.setCurrentAttribute(attribute);
            settingContainerDictionary.setCurrentViewSetting(viewSetting);
        }

        SettingViewData data = new SettingViewData(pane.getSettingContainer());
        data.setTitle(pane.getTitle());
        data.setExpanded(pane.isExpanded());
        data.setShowTitle(pane.isShowTitle());
        data.setWidth(computeWidth(pane));
        processSetting(data, pane.getSetting());
        return data;
    }

    private static SettingAttributeData buildSettingAttributeDataFromNode(AttributeSettingContainerPane pane) {
        SettingAttributeData data = new SettingAttributeData(pane.getSettingContainer());
        data.setWidth(computeWidth(pane));
        // Attribute panes keep their text-area height as the stored height. Group and relation
        // panes use their table height instead.
        data.setHeight(pane.getTextAreaHeight());
        processSetting(data, pane.getSetting());
        return data;
    }

    private static SettingGroupData buildSettingGroupDataFromNode(GroupSettingContainerPane pane) {
        SettingGroupData data = new SettingGroupData(pane.getSettingContainer());
        data.setHeight(pane.getTableHeight());
        // The per-attribute data comes straight from the pane, so column widths inside the group
        // are kept as the pane holds them.
        data.setSettingAttributeDatas(pane.getAttributeDatas());
        data.setWidth(computeWidth(pane));
        processSetting(data, pane.getSetting());
        return data;
    }

    private static SettingTitlePaneData buildSettingTitledPaneDataFromNode(AdvancePane pane) {
        SettingTitlePaneData data = new SettingTitlePaneData(pane.getSettingContainer());
        data.setTitle(pane.getTitle());
        data.setExpanded(pane.isExpanded());
        data.setShowTitle(pane.isShowTitle());
        data.setWidth(computeWidth(pane));
        // This call recurses through buildSettingPaneDatasFromNode, so SettingPanes nested inside
        // the titled pane become a nested list of SettingPaneData.
        data.setSettingPanes(buildSettingPaneDatasFromNode(pane.getVbContent()));
        processSetting(data, pane.getSetting());
        return data;
    }

    private static SettingPaneContainerData buildSettingRelationPaneDataFromNode(RelationSettingContainerPane pane) {
        SettingRelationData data = new SettingRelationData(pane.getSettingContainer());
        data.setWidth(computeWidth(pane));
        data.setHeight(pane.getTableHeight());
        processSetting(data, pane.getSetting());
        return data;
    }

    /**
     * Every builder ends here to copy the same three flags. The pane's setting must not be null.
     */
    private static void processSetting(SettingPaneContainerData data, SettingPaneSetting setting) {
        data.setUseDefaultHeight(setting.isDefaultHeight());
        data.setShowButton(setting.isShowButton());
        data.setTitleWidth(setting.getTitleWidth());
    }

    public static List<SettingPaneData> buildSettingPaneDatasFromNode(VBox vBox) {
        List<SettingPaneData> settingPaneDatas = new ArrayList<>();
        // Nothing is collected unless the VBox has at least two children. A VBox with a single
        // SettingPane yields an empty list, and children that are not SettingPanes are skipped.
        if (vBox.getChildren().size() > 1) {
            for (Node node : vBox.getChildren()) {
                if (node instanceof SettingPane) {
                    SettingPaneData settingPaneData = new SettingPaneData();
                    ((SettingPane) node).getItems().forEach(n -> settingPaneData.getSettingPaneContainerDatas().add(buildSettingPaneContainerDataFromNode(n)));
                    settingPaneDatas.add(settingPaneData);
                }
            }
        }
        return settingPaneDatas;
    }

    /**
     * One SettingPaneData is added per column, in column order. It stays empty when the column's
     * user data matches none of the branches below, or when the block has no matching attributes.
     */
    public static List<SettingPaneData> buildSettingPaneDatasFromTable(TableView<?> tableView, ObjType objType, Block blockData) {
        List<SettingPaneData> settingPaneDatas = new ArrayList<>();
        if (!tableView.getColumns().isEmpty())
            for (TableColumn<?, ?> tc : tableView.getColumns()) {
                SettingPaneData settingPaneData = new SettingPaneData();
                // An attribute column is kept only if the block has an attribute with the same id.
                // The data is built from the column's own attribute object, not from the block's
                // copy.
                if (tc.getUserData() instanceof Attribute) {
                    Attribute attribute = (Attribute) tc.getUserData();
                    blockData.getAttributes().stream()
                            .filter(it -> it.getId().equals(attribute.getId()))
                            .findFirst()
                            .ifPresent(it -> {
                                SettingAttributeData data = new SettingAttributeData(new SettingContainer(attribute));
                                data.setWidth(tc.getWidth());
                                settingPaneData.getSettingPaneContainerDatas().add(data);
                            });
                } else if (tc.getUserData() instanceof Group) {
                    Group group = (Group) tc.getUserData();
                    List<Attribute> attributes = new ArrayList<>();
                    // The group's container holds the block's attributes whose group id matches.
                    // The per-attribute widths, however, come from the column's sub-columns, each
                    // of which must carry an Attribute as user data.
                    blockData.getAttributes().stream().filter(attr -> attr.getGroup() != null && attr.getGroup().getId().equals(group.getId()))
                            .forEach(attributes::add);
                    if (!attributes.isEmpty()) {
                        SettingGroupData data = new SettingGroupData(new SettingContainer(attributes));
                        List<SettingAttributeData> attrDatas = new ArrayList<>();
                        tc.getColumns().forEach(col -> {
                            Attribute attribute = (Attribute) col.getUserData();
                            SettingAttributeData attributeData = new SettingAttributeData(new SettingContainer(attribute));
                            attributeData.setWidth(col.getWidth());
                            attrDatas.add(attributeData);
                        });
                        data.setSettingAttributeDatas(attrDatas);
                        settingPaneData.getSettingPaneContainerDatas().add(data);
                    }
                } else if (tc.getUserData() instanceof SettingGroupData) {
                    SettingGroupData settingGroupData = (SettingGroupData) tc.getUserData();
                    // The column width minus 29 is split evenly across the group's attributes. For
                    // example, a 329-wide column with 3 attributes gives (329 - 29) / 3 = 100
                    // each. This changes the SettingGroupData held as the column's user data, and
                    // that same object is then added.
                    double attributeColumnWidth = (tc.getWidth() - 29) / settingGroupData.getSettingAttributeDatas().size();
                    settingGroupData.getSettingAttributeDatas().forEach(settingAttributeData -> settingAttributeData.setWidth(attributeColumnWidth));
                    settingGroupData.setWidth(tc.getWidth());
                    settingPaneData.getSettingPaneContainerDatas().add(settingGroupData);
                }
                settingPaneDatas.add(settingPaneData);
            }
        return settingPaneDatas;
    }

    /**
     * Returns the node's share of its SplitPane as a fraction, found by checking the grandparent
     * node. It returns 1 when the node or its parent is missing, when the grandparent is not a
     * SplitPane, or when that SplitPane has a single item.
     */
    private static double computeWidth(Node node) {
        double width = 1;
        if (node == null || node.getParent() == null)
            return width;
        Node parent = node.getParent().getParent();
        if (parent instanceof SplitPane) {
            SplitPane splitPane = (SplitPane) parent;
            if (splitPane.getItems().size() > 1) {
                double[] dividerPositions = splitPane.getDividerPositions();
                int index = splitPane.getItems().indexOf(node);
                // With dividers [0.3, 0.7] and three items: the first item gets 0.3, the last gets
                // 1 - 0.7 = 0.3, and the middle gets 0.7 - 0.3 = 0.4.
                if (index == 0)
                    width = dividerPositions[0];
                else if (index == splitPane.getItems().size() - 1)
                    width = 1 - dividerPositions[dividerPositions.length - 1];
                else
                    width = dividerPositions[index] - dividerPositions[index - 1];
            }
        }
        return width;
    }

    /**
     * The width is measured from an unattached Text node, plus 5. The height is 25 times the
     * configured font size. The label is placed in a throwaway Scene only so it can be snapshot,
     * which JavaFX requires to happen on the FX application thread.
     */
    public static Image textToImage(String text) {
        int w = (int) new Text(text).getLayoutBounds().getWidth() + 5;
        Label label = new Label(text);
        Scene scene = new Scene(new javafx.scene.Group(label));
        WritableImage img = new WritableImage(w, (int) (25 * SettingsUtil.getFontSize()));
        scene.snapshot(img);
        return img;
    }
}
