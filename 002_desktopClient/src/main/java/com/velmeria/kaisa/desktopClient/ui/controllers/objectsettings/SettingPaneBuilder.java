/*
 * Turns parsed setting data into JavaFX nodes for the object-settings form. build dispatches on
 * the concrete data class: attribute, group and relation data become container panes rebuilt from
 * the data. Title and view data become AdvancePanes with title, expanded and show-title state
 * applied and their rebuild deferred with Platform.runLater. buildSettingPane lays several built
 * nodes side by side in a SettingPane, with divider positions from their cumulative widths.
 * addSettingPane inserts such a pane, followed by an AddSettingPane, directly after a given parent
 * inside a VBox.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings;

import com.velmeria.kaisa.desktopClient.model.SettingContainerDictionary;
import com.velmeria.kaisa.desktopClient.model.setting.SettingAttributeData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingGroupData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingPaneContainerData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingPaneData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingRelationData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingTitlePaneData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingViewData;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.container.AdvancePane;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.container.AttributeSettingContainerPane;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.container.GroupSettingContainerPane;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.container.RelationSettingContainerPane;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.container.SettingContainerPane;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.util.StringUtils;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.layout.VBox;

/**
 * Построитель настройки панелей.
 */
public class SettingPaneBuilder {

    /**
     * Метод добавления панели в пользовательский интерфейс.
     *
     * @param nodeToAdd контейнер для добавления панели.
     * @param data      данные о панели.
     * @param parent    Родительская панель.
     * @param controller Контроллер для управления настрйками.
     */
    public static void addSettingPane(Node nodeToAdd, SettingPaneContainerData data, Node parent, ObjectSettingsController controller) {
        // Nothing is inserted when build yields null or when the target is not a VBox.
        Node node = build(data, controller);
        if (node != null && nodeToAdd instanceof VBox) {
            VBox vbox = (VBox) nodeToAdd;
            // Pre-incrementing the parent's index puts the new SettingPane right after the parent
            // and the AddSettingPane right after that; with the parent at index 2 they land at 3
            // and 4. If the parent is not a child, indexOf gives -1 and they go to 0 and 1.
            int i = vbox.getChildren().indexOf(parent);
            vbox.getChildren().add(++i, new SettingPane(node));
            vbox.getChildren().add(++i, new AddSettingPane(controller));
        }
    }

    /**
     * Метод для построения пользовательского отображения данных.
     *
     * @param data данные.
     * @param controller Контроллер для управления настрйками.
     */
    public static Node build(SettingPaneContainerData data, ObjectSettingsController controller) {
        // Data of any other class leaves node null, and null is returned.
        Node node = null;
        if (data instanceof SettingAttributeData) {
            node = buildAttributePane((SettingAttributeData) data, controller);
        } else if (data instanceof SettingGroupData) {
            node = buildGroupPane((SettingGroupData) data, controller);
        } else if (data instanceof SettingRelationData) {
            node = buildRelationPane((SettingRelationData) data, controller);
        } else if (data instanceof SettingTitlePaneData) {
            node = buildTitlePane((SettingTitlePaneData) data, controller);
        } else if (data instanceof SettingViewData) {
            node = buildViewPane((SettingViewData) data, controller);
        }
        return node;
    }

    /**
     * Метод для построения панели атрибута.
     *
     * @param data данные.
     * @param controller Контроллер для управления настрйками.
     */
    private static SettingContainerPane buildAttributePane(SettingAttributeData data, ObjectSettingsController controller) {
        // Each container pane is created around the data's setting container and then rebuilt from
        // the same data.
        AttributeSettingContainerPane attributePane = new AttributeSettingContainerPane(data.getSettingContainer(), controller);
        attributePane.rebuild(data);
        return attributePane;
    }

    /**
     * Метод для построения панели группы.
     *
     * @param data данные.
     * @param controller Контроллер для управления настрйками.
     */
    private static SettingContainerPane buildGroupPane(SettingGroupData data, ObjectSettingsController controller) {
        GroupSettingContainerPane containerPane = new GroupSettingContainerPane(data.getSettingContainer(), controller);
        containerPane.rebuild(data);
        return containerPane;
    }

    /**
     * Метод для построения панели связи.
     *
     * @param data данные.
     * @param controller Контроллер для управления настрйками.
     */
    private static SettingContainerPane buildRelationPane(SettingRelationData data, ObjectSettingsController controller) {
        RelationSettingContainerPane containerPane = new RelationSettingContainerPane(data.getSettingContainer(), controller);
        containerPane.rebuild(data);
        return containerPane;
    }

    /**
     * Метод для построения развертываемой панели.
     *
     * @param data данные.
     * @param controller Контроллер для управления настрйками.
     */
    private static AdvancePane buildTitlePane(SettingTitlePaneData data, ObjectSettingsController controller) {
        AdvancePane advancePane = new AdvancePane(data.getSettingContainer(), controller);
        // A dictionary container with an empty title gets the localized default title, written
        // back into the data object itself.
        if (data.getSettingContainer() instanceof SettingContainerDictionary && StringUtils.isEmpty(data.getTitle())) {
            data.setTitle(MessageUtil.getMessage("objectSettingsStageMessages", "paneDictionaryTitle"));
        }
        advancePane.setTitle(data.getTitle());
        advancePane.setExpanded(data.isExpanded());
        advancePane.setShowTitle(data.isShowTitle());
        // Each nested setting pane with at least one container becomes a SettingPane followed by
        // an AddSettingPane; empty ones are skipped.
        data.getSettingPanes().forEach(settingPaneData -> {
            // Если настройка содержимого панели не пустая.
            if (!settingPaneData.getSettingPaneContainerDatas().isEmpty()) {
                advancePane.getVbContent().getChildren().addAll(buildSettingPane(settingPaneData, controller), new AddSettingPane(controller));
            }
        });
        // rebuild runs in a later JavaFX callback, after this method has returned the pane and the
        // nested content above has been added.
        Platform.runLater(() -> advancePane.rebuild(data));
        return advancePane;
    }

    /**
     * Метод для построения развертываемой панели дополнительных данных.
     *
     * @param data данные.
     * @param controller Контроллер для управления настрйками.
     */
    private static AdvancePane buildViewPane(SettingViewData data, ObjectSettingsController controller) {
        AdvancePane advancePane = new AdvancePane(data.getSettingContainer(), controller);
        if (data.getSettingContainer() instanceof SettingContainerDictionary && StringUtils.isEmpty(data.getTitle())) {
            data.setTitle(MessageUtil.getMessage("objectSettingsStageMessages", "paneDictionaryTitle"));
        }
        advancePane.setTitle(data.getTitle());
        advancePane.setExpanded(data.isExpanded());
        advancePane.setShowTitle(data.isShowTitle());
        // Unlike the title pane, a view pane gets no nested setting panes here; only its deferred
        // rebuild.
        Platform.runLater(() -> advancePane.rebuild(data));
        return advancePane;
    }

    /**
     * Метод для отображения панели настройки.
     *
     * @param settingPaneData данные о настройки.
     * @param controller Контроллер для управления настрйками.
     */
    public static SettingPane buildSettingPane(SettingPaneData settingPaneData, ObjectSettingsController controller) {
        // Starts with no items; every container data is built and added in list order.
        SettingPane settingPane = new SettingPane();
        settingPaneData.getSettingPaneContainerDatas().forEach(settingPaneContainerData -> settingPane.getItems().add(build(settingPaneContainerData, controller)));
        // Dividers are set only for two or more containers, and there are one fewer dividers than
        // containers.
        if (settingPaneData.getSettingPaneContainerDatas().size() > 1) {
            double sum = 0;
            double[] doubles = new double[settingPaneData.getSettingPaneContainerDatas().size() - 1];
            for (int i = 0; i < settingPaneData.getSettingPaneContainerDatas().size() - 1; ++i) {
                SettingPaneContainerData settingPaneContainerData = settingPaneData.getSettingPaneContainerDatas().get(i);
                // Each divider sits at the running sum of the widths before it. SplitPane
                // positions are fractions of the whole, so widths 0.25, 0.5 and 0.25 give
                // positions 0.25 and 0.75; the last width is never read.
                sum += settingPaneContainerData.getWidth();
                doubles[i] = sum;
            }
            // The positions are applied in a later JavaFX callback rather than while the pane is
            // still being built.
            Platform.runLater(() -> settingPane.setDividerPositions(doubles));
        }
        return settingPane;
    }

}
