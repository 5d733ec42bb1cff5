package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.desktopClient.model.DownloadData;
import com.velmeria.kaisa.desktopClient.model.KaisaMenuAction;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.customFxml.CustomObjPane;
import com.velmeria.kaisa.desktopClient.ui.docking.DockPane;
import com.velmeria.kaisa.desktopClient.ui.docking.DockTab;
import com.velmeria.kaisa.desktopClient.ui.docking.object.ObjectPane;
import com.velmeria.kaisa.desktopClient.ui.file.DownloadPane;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

/**
 * Контроллер главного окна: рабочая область вкладок, меню "Вкладки", строка загрузки файла
 */
public class MainController {

    @FXML
    private DockPane dpMain;
    @FXML
    private Menu mSettings;
    @FXML
    private Menu mTabs;
    @FXML
    private CheckMenuItem miUseDefaultPrinter;
    @FXML
    private HBox hbDownload;

    private String resourceBundleName;

    //текущая загрузка в строке загрузки
    private DownloadPane downloadPane;

    //обработчики глобальных пунктов меню (хранятся здесь, так как пункты ссылаются на них слабо)
    private final List<EventHandler<ActionEvent>> handlers = new ArrayList<>();

    private EventHandler<ActionEvent> miUseDefaultPrinterHandler;

    public void init(Loader application, String resourceBundleName, ArrayList<KaisaMenuAction> kaisaMenuActions, Scene scene) {
        this.resourceBundleName = resourceBundleName;

        miUseDefaultPrinter.setSelected(Boolean.parseBoolean(SettingsUtil.getSetting(SettingsUtil.USE_DEFAULT_PRINTER, "false")));
        miUseDefaultPrinterHandler = event -> SettingsUtil.putSetting(SettingsUtil.USE_DEFAULT_PRINTER, String.valueOf(miUseDefaultPrinter.isSelected()));
        miUseDefaultPrinter.setOnAction(new WeakEventHandler<>(miUseDefaultPrinterHandler));

        setText();
    }

    public void setText() {
        ResourceBundle rb = MessageUtil.getResourceBundle(resourceBundleName);
        mSettings.setText(rb.getString("mSettings"));
        mTabs.setText(rb.getString("mTabs"));
        miUseDefaultPrinter.setText(rb.getString("miUseDefaultPrinter"));
    }

    /**
     * Меню открытых вкладок и окон (userData пункта - DockTab или Stage)
     */
    public Menu getmTabs() {
        return mTabs;
    }

    public void addTab(MenuItem miTab) {
        mTabs.getItems().add(miTab);
    }

    public void removeTab(DockTab tab) {
        mTabs.getItems().removeIf(menuItem -> menuItem.getUserData() == tab);
    }

    public DockPane getDpMain() {
        return dpMain;
    }

    /**
     * Панель, в которую добавляется новая вкладка: при автоматическом разделении сцены - панель с вкладками
     * того же типа, иначе - первая панель с вкладками; null - вкладок нет, нужна новая панель
     */
    public DockPane getDockPaneByType(String tabType) {
        boolean autoSplit = Boolean.parseBoolean(SettingsUtil.getUserData(SettingsUtil.USERPROPERTY)
                .getProperty(SettingsUtil.AUTO_SPLIT_SCREEN, "false"));
        return findDockPane(dpMain, autoSplit ? tabType : null);
    }

    private DockPane findDockPane(DockPane dockPane, String tabType) {
        for (Node item : dockPane.getItems()) {
            if (item instanceof TabPane) {
                for (Tab tab : ((TabPane) item).getTabs()) {
                    if (tabType == null || (tab instanceof DockTab && Objects.equals(((DockTab) tab).getType(), tabType))) {
                        return dockPane;
                    }
                }
            } else if (item instanceof DockPane) {
                DockPane found = findDockPane((DockPane) item, tabType);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Открытая вкладка (или окно) с карточкой объекта, null - не открыта
     */
    public DockTab getDockTabByObjectId(Long objId) {
        for (MenuItem menuItem : mTabs.getItems()) {
            if (menuItem.getUserData() instanceof DockTab) {
                DockTab dockTab = (DockTab) menuItem.getUserData();
                Node content = dockTab.getContent();
                if ((content instanceof ObjectPane && ((ObjectPane) content).getObj() != null
                        && Objects.equals(((ObjectPane) content).getObj().getId(), objId))
                        || (content instanceof CustomObjPane && Objects.equals(((CustomObjPane) content).getObjId(), objId))) {
                    return dockTab;
                }
            }
        }
        return null;
    }

    /**
     * Содержимое всех открытых вкладок и окон
     */
    public List<Node> getAllTabsNode() {
        List<Node> nodes = new ArrayList<>();
        for (MenuItem menuItem : mTabs.getItems()) {
            Node node = null;
            if (menuItem.getUserData() instanceof DockTab) {
                node = ((DockTab) menuItem.getUserData()).getContent();
            } else if (menuItem.getUserData() instanceof Stage) {
                Stage stage = (Stage) menuItem.getUserData();
                if (stage.getScene() != null && stage.getScene().getRoot() instanceof BorderPane) {
                    node = ((BorderPane) stage.getScene().getRoot()).getCenter();
                }
            }
            if (node != null) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * Показ загрузки файла в строке загрузки
     */
    public void setDownloadPane(DownloadData data) {
        downloadPane = new DownloadPane(data, false);
        hbDownload.getChildren().setAll(downloadPane);
    }

    public DownloadPane getDownloadPane() {
        return downloadPane;
    }

    public void clearDownloadPane() {
        hbDownload.getChildren().clear();
        downloadPane = null;
    }

    public List<EventHandler<ActionEvent>> getHandlers() {
        return handlers;
    }

    public CheckMenuItem getMiUseDefaultPrinter() {
        return miUseDefaultPrinter;
    }

    /**
     * Подписание файлов ответа ПФР в браузере (настройка miPfrSingInBrowser)
     */
    public boolean isPfrPrintInBrowser() {
        return Boolean.parseBoolean(SettingsUtil.getSetting(SettingsUtil.PFR_SIGN_IN_BROWSER, "false"));
    }
}
