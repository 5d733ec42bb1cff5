/*
 * Drives the main window's menu bar item by item. The main window is shown once per class, so
 * every test reads menus from the same main stage and its shared state, and tests switch
 * languages, flags and font back after checking them. Helpers find a menu item by fx:id through
 * nested menus and click it, setting check or radio selection before firing. They then poll
 * Window.getWindows on the FX thread for the modal stage the handler opens, which is why items
 * that open dialogs are fired with Platform.runLater. Results are checked through the dock tabs,
 * the server's user data, SettingsUtil settings and static client state.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.ServerTestBase;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.engine.AppEngine;
import com.velmeria.kaisa.desktopClient.model.ObjData;
import com.velmeria.kaisa.desktopClient.service.SessionService;
import com.velmeria.kaisa.desktopClient.ui.Language;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.docking.DockTab;
import com.velmeria.kaisa.desktopClient.ui.docking.object.ObjectPane;
import com.velmeria.kaisa.desktopClient.ui.docking.search.SearchPane;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.ObjControlUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjTypeKind;
import com.velmeria.kaisa.model.ReportInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.apache.logging.log4j.LogManager;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Главное меню: каждый пункт через обработчик MainController против заглушки сервера
 */
public class MainControllerTest extends ServerTestBase {

    @BeforeClass
    public static void showMain() throws Exception {
        // Runs once for the whole class; all tests below share this main stage and whatever state
        // earlier tests leave behind.
        showMainWindow();
    }

    @Test
    public void typeMenuAndSearchOpenSearchTabs() throws Exception {
        // The first entry of the object-types menu is a kind submenu, and its first item opens a
        // search tab for the type carried as that item's user data.
        Menu kind = (Menu) ((Menu) item("mObjTypes")).getItems().get(0);
        MenuItem typeItem = kind.getItems().get(0);
        // The click and the tab lookup run in one FX call, so the tab is read right after the
        // handler adds it.
        DockTab tab = onFx(() -> {
            click(typeItem);
            return lastTab();
        });
        assertEquals(DockTab.TYPE_SEARCH, tab.getType());
        // assertSame requires the tab to hold the very ObjType instance stored on the menu item.
        assertSame(typeItem.getUserData(), tab.getObjType());
        assertTrue(tab.getContent() instanceof SearchPane);

        tab = onFx(() -> {
            click(item("miNewSearch"));
            return lastTab();
        });
        assertEquals(DockTab.TYPE_SEARCH, tab.getType());
        // A search opened from New Search is not tied to a type, so its type is null.
        assertNull(tab.getObjType());
    }

    @Test
    public void openObjectByIdOpensCard() throws Exception {
        Stage stage = open("miOpenObjectByID", "tfObjectID");
        onFx(() -> {
            ((TextField) stage.getScene().lookup("#tfObjectID")).setText("1001");
            ((Button) stage.getScene().lookup("#btnOpen")).fire();
            return null;
        });
        // Waits up to 500 × 20 ms for the dialog to close after the id is submitted, then expects
        // the card for object 1001 among the dock tabs.
        for (int i = 0; i < 500 && stage.isShowing(); i++) {
            Thread.sleep(20);
        }
        assertFalse(stage.isShowing());
        assertTrue(onFx(() -> Loader.getMainController().getDockTabByObjectId(1001L).getContent()) instanceof ObjectPane);
    }

    @Test
    public void draftOpensCardInEditMode() throws Exception {
        // Builds a draft: object 1002 gets an edited value on its main list attribute, is stored
        // under the current data language in draft/1002.dat, and is registered under that file
        // name so the drafts menu can list it.
        ObjData data = AppEngine.getInstance().getObjectService().getObjectData(1002L, null, null);
        Long attributeId = data.getObjType().getMainListAttribute().getId();
        data.getObj().setEditedValue(attributeId, "Изменено в черновике");
        HashMap<Long, Obj> objMap = new HashMap<>();
        objMap.put(KaisaData.language.getId(), data.getObj());
        new File("draft").mkdirs();
        ObjControlUtil.saveDraft(new File("draft", "1002.dat"), data.getObjType(), objMap, LogManager.getLogger());
        Loader.saveDraftData("1002.dat", "Черновик 1002");
        try {
            onFx(() -> {
                Menu mFile = (Menu) item("mFile");
                // The File menu is shown and hidden first, so whatever runs when it opens has run
                // before the drafts submenu is searched by user data.
                mFile.show();
                mFile.hide();
                ((Menu) item("mDrafts")).getItems().stream().filter(mi -> "1002.dat".equals(mi.getUserData())).findFirst().get().fire();
                return null;
            });
            DockTab tab = null;
            // Polls the dock tabs for object 1002 up to 500 times at 20 ms.
            for (int i = 0; i < 500 && tab == null; i++) {
                Thread.sleep(20);
                tab = onFx(() -> Loader.getMainController().getDockTabByObjectId(1002L));
            }
            assertTrue(tab.isDraft());
            assertEquals("Изменено в черновике", ((ObjectPane) tab.getContent()).getObj().getEditedValue(attributeId));
        } finally {
            // Cleanup sits in finally, so a failed assertion neither leaves the draft registered
            // nor its file on disk.
            Loader.deleteDraftData("1002.dat");
            new File("draft", "1002.dat").delete();
        }
    }

    @Test
    public void draftFromChosenFileOpensCard() throws Exception {
        // файл, записанный кнопкой "Сохранить черновик" карточки, открывается пунктом "Черновики - Открыть из файла"
        ObjData data = AppEngine.getInstance().getObjectService().getObjectData(1003L, null, null);
        Long attributeId = data.getObjType().getMainListAttribute().getId();
        data.getObj().setEditedValue(attributeId, "Черновик в файле");
        HashMap<Long, Obj> objMap = new HashMap<>();
        objMap.put(KaisaData.language.getId(), data.getObj());
        File file = File.createTempFile("draft", ".dat");
        ObjControlUtil.saveDraft(file, data.getObjType(), objMap, LogManager.getLogger());
        // openDraft is private, so it is reached by reflection; this lets the test pass the temp
        // file directly and invoke it on the FX thread.
        Method openDraft = MainController.class.getDeclaredMethod("openDraft", File.class);
        openDraft.setAccessible(true);
        onFx(() -> openDraft.invoke(Loader.getMainController(), file));
        DockTab tab = null;
        for (int i = 0; i < 500 && tab == null; i++) {
            Thread.sleep(20);
            tab = onFx(() -> Loader.getMainController().getDockTabByObjectId(1003L));
        }
        assertTrue(tab.isDraft());
        // карточка в режиме редактирования: кнопки записи и отмены на панели
        assertTrue(((ObjectPane) tab.getContent()).editProperty().get());
        assertEquals("Черновик в файле", ((ObjectPane) tab.getContent()).getObj().getEditedValue(attributeId));
        file.delete();
    }

    @Test
    public void windowsOfFileSettingsAndHelpMenus() throws Exception {
        // Each pair is a menu item id and an fx:id expected only in the window that item opens;
        // open waits for a stage holding that node and close shuts it, so every window must appear
        // within the wait of window().
        String[][] windows = {
                {"miStartPage", "lblWelcome"}, {"miFileHistory", "vbContent"}, {"miFavorites", "tbFavorites"},
                {"miServerParams", "tvServerParams"}, {"miPasswordChange", "tfOldPassword"},
                {"miChooseCertificate", "lvStorages"}, {"mHelpWhatsNew", "wvUpdateDescription"}, {"miAbout", "lblLicence"}};
        for (String[] window : windows) {
            close(open(window[0], window[1]));
        }
    }

    @Test
    public void reportsMenuHoldsGlobalReportsOfDataLanguage() throws Exception {
        // глобальный отчет - в кэше списка для второго языка данных (в данных заглушки глобальных отчетов нет)
        List<MenuItem> languages = ((Menu) item("mDataLanguage")).getItems();
        // Takes the id of the second data language; the report is cached under that language, so
        // it should show only once that language is selected.
        Long languageId = ((com.velmeria.kaisa.model.Language) languages.get(1).getUserData()).getId();
        HashMap<Long, String> names = new HashMap<>();
        names.put(languageId, "Summary");
        ReportInfo report = new ReportInfo(7L, null, "summary", ReportInfo.REPORT_TYPE_COMMON, 1, names);
        if (KaisaData.reportList == null) {
            KaisaData.reportList = new HashMap<>();
        }
        // Adds the report to KaisaData.reportList under outer key 2 and then the language id,
        // creating either map as needed.
        KaisaData.reportList.computeIfAbsent(2, k -> new HashMap<>()).computeIfAbsent(languageId, k -> new ArrayList<>()).add(report);
        // Switching to the second data language is what the test expects to refill the reports
        // menu; the loop below polls for the item.
        onFx(() -> click(languages.get(1)));
        try {
            MenuItem reportItem = null;
            for (int i = 0; i < 500 && reportItem == null; i++) {
                Thread.sleep(20);
                // The item is matched by identity with the report object placed in the cache.
                reportItem = onFx(() -> ((Menu) item("mReports")).getItems().stream().filter(mi -> mi.getUserData() == report).findFirst().orElse(null));
            }
            assertEquals("Summary", reportItem.getText());
            assertFalse(Loader.getMainController().getHandlers().isEmpty());
        } finally {
            // finally switches back to the first data language, so later tests see the default
            // one.
            onFx(() -> click(languages.get(0)));
        }
    }

    @Test
    public void languagesOfInterfaceAndData() throws Exception {
        // A search tab is opened before switching the interface language, so its title can be
        // checked to follow the switch.
        DockTab search = onFx(() -> {
            click(item("miNewSearch"));
            click(item("miEnglish"));
            return lastTab();
        });
        assertEquals(Language.ENGLISH, MessageUtil.getLanguage());
        // The interface language choice is expected on the server as a user data property, and
        // switching back to Russian must update it again.
        assertEquals("english", KaisaServer.getUserData(SettingsUtil.LANGUAGEPROPERTY).getProperty("application_language"));
        assertEquals("Settings", item("mSettings").getText());
        assertTrue(search.getTitle().startsWith("Search"));
        onFx(() -> click(item("miRussian")));
        assertEquals(Language.RUSSIAN, MessageUtil.getLanguage());
        assertEquals("russian", KaisaServer.getUserData(SettingsUtil.LANGUAGEPROPERTY).getProperty("application_language"));

        List<MenuItem> languages = ((Menu) item("mDataLanguage")).getItems();
        Menu kind = (Menu) ((Menu) item("mObjTypes")).getItems().get(0);
        // For each data language, clicking must make it KaisaData.language (the same instance),
        // store its id as db_language, and retitle the kind menu with the kind's value for that
        // language id.
        for (MenuItem language : languages) {
            onFx(() -> click(language));
            com.velmeria.kaisa.model.Language selected = (com.velmeria.kaisa.model.Language) language.getUserData();
            assertSame(selected, KaisaData.language);
            assertEquals(String.valueOf(selected.getId()), KaisaServer.getUserData(SettingsUtil.LANGUAGEPROPERTY).getProperty("db_language"));
            assertEquals(((ObjTypeKind) kind.getUserData()).getLangValues().get(selected.getId()), kind.getText());
        }
        // Restores the first data language after the loop.
        onFx(() -> click(languages.get(0)));
    }

    @Test
    public void preferenceFlagsAreSaved() throws Exception {
        // For these flags the new selection must equal the server-side user property named by the
        // item's user data; each flag is toggled back right after.
        for (String id : new String[]{"miShowIdObject", "miShowImageInList", "miOpenLinkOnCtrlClick", "miShowOpenObject",
                "miAutoGenerateDraft", "miShowImageViewInWindow"}) {
            CheckMenuItem item = (CheckMenuItem) item(id);
            onFx(() -> click(item));
            assertEquals(id, String.valueOf(item.isSelected()), KaisaServer.getUserData(SettingsUtil.USERPROPERTY).getProperty((String) item.getUserData()));
            onFx(() -> click(item));
        }
        // These flags are stored as local settings instead, so they are read with
        // SettingsUtil.getSetting.
        for (String id : new String[]{"miAutoSign", "miUseDefaultPrinter", "miPfrSignInBrowser"}) {
            CheckMenuItem item = (CheckMenuItem) item(id);
            onFx(() -> click(item));
            assertEquals(id, String.valueOf(item.isSelected()), SettingsUtil.getSetting((String) item.getUserData()));
            onFx(() -> click(item));
        }
        // Checked after the toggles above have restored the item, so the controller must agree
        // with the item's current state.
        assertEquals(((CheckMenuItem) item("miPfrSignInBrowser")).isSelected(), Loader.getMainController().isPfrPrintInBrowser());

        // Remembers the selected font toggle so it can be restored after the big font is checked.
        RadioMenuItem fontSize = (RadioMenuItem) ((RadioMenuItem) item("miFontNormal")).getToggleGroup().getSelectedToggle();
        onFx(() -> click(item("miFontBig")));
        assertEquals("1.25", SettingsUtil.getSetting(SettingsUtil.FONT_SIZE));
        // The big font is expected as setting 1.25 and as the pane-font-big style class on the
        // main scene's root.
        assertTrue(Loader.getMainStage().getScene().getRoot().getStyleClass().contains("pane-font-big"));
        onFx(() -> click(fontSize));
    }

    @Test
    public void defaultCertificateNotSetIsReported() throws Exception {
        // Saves the current default certificate, then blanks it so the menu item reports that none
        // is set.
        String certificate = SettingsUtil.getSetting(SettingsUtil.DEFAULT_CERTIFICATE);
        SettingsUtil.putSetting(SettingsUtil.DEFAULT_CERTIFICATE, "");
        try {
            // Fired with Platform.runLater rather than onFx, so this thread stays free to find and
            // close the window the click opens, matched by its localized title.
            Platform.runLater(() -> click(item("miShowCertificate")));
            close(window(stage -> MessageUtil.getMessage("signStageMessages", "notSetCertificateTitle").equals(stage.getTitle())));
        } finally {
            // Restored only when a value was saved before; otherwise the setting stays blank.
            if (certificate != null) {
                SettingsUtil.putSetting(SettingsUtil.DEFAULT_CERTIFICATE, certificate);
            }
        }
    }

    @Test
    public void debugDbSendsDebugName() throws Exception {
        // debugName is a static field of SessionService, so it is read by reflection with a null
        // owner.
        Field debugName = SessionService.class.getDeclaredField("debugName");
        debugName.setAccessible(true);
        onFx(() -> click(item("miDebugDB")));
        // The first click sets the name to the login and server title joined by an underscore; the
        // second click clears it to null.
        assertEquals(LOGIN + "_" + serverParam.getTitle(), debugName.get(null));
        onFx(() -> click(item("miDebugDB")));
        assertNull(debugName.get(null));
    }

    @Test
    public void notificationReachesUsers() throws Exception {
        // Opens the notification form, enters text and sends it; the same text must then appear in
        // a window's lblText label, and the sending form must be closed.
        Stage stage = open("miCreateNotification", "taText");
        onFx(() -> {
            ((TextArea) stage.getScene().lookup("#taText")).setText("Проверка уведомления");
            ((Button) stage.getScene().lookup("#btnSend")).fire();
            return null;
        });
        close(window(window -> window.getScene().lookup("#lblText") instanceof Label
                && "Проверка уведомления".equals(((Label) window.getScene().lookup("#lblText")).getText())));
        assertFalse(stage.isShowing());
    }

    @Test
    public void exitAndRestartAskFirst() throws Exception {
        for (String[] item : new String[][]{{"miExit", "exitDlgText"}, {"miRestart", "restartDlgText"}}) {
            // The expected label text is the localized message for each key, used to recognize the
            // confirmation window of each item.
            String text = MessageUtil.getMessage("mainStageMessages", item[1]);
            Platform.runLater(() -> click(item(item[0])));
            // окно подтверждения закрыто без "Да" - программа работает дальше
            close(window(window -> window.getScene().lookup("#lblText") instanceof Label
                    && text.equals(((Label) window.getScene().lookup("#lblText")).getText())));
        }
        // перед вопросом выход сохраняет разметку и просмотренные объекты
        new File(serverParam.getTitle() + "_" + LOGIN + "_layout.xml").delete();
        // The second file's name uses only the server title, while the layout file's name also
        // includes the login.
        new File(serverParam.getTitle() + "_showObjects.dat").delete();
    }

    private static MenuItem item(String id) {
        // The menu bar is the top of the main stage's BorderPane root; find then searches all its
        // menus.
        MenuBar menuBar = (MenuBar) ((BorderPane) Loader.getMainStage().getScene().getRoot()).getTop();
        return find(menuBar.getMenus(), id);
    }

    /**
     * Depth-first search that descends into submenus and returns the first item with the id in
     * menu order, or null when none matches.
     */
    private static MenuItem find(List<? extends MenuItem> items, String id) {
        for (MenuItem item : items) {
            MenuItem found = id.equals(item.getId()) ? item : item instanceof Menu ? find(((Menu) item).getItems(), id) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Щелчок по пункту меню: флажок переключается, затем действие */
    private static Void click(MenuItem item) {
        // fire() only raises the action event and leaves selection alone, so a check item is
        // toggled and a radio item selected first, as a user click would do.
        if (item instanceof CheckMenuItem) {
            ((CheckMenuItem) item).setSelected(!((CheckMenuItem) item).isSelected());
        } else if (item instanceof RadioMenuItem) {
            ((RadioMenuItem) item).setSelected(true);
        }
        item.fire();
        // Returns Void so the method can serve as an onFx result.
        return null;
    }

    private static DockTab lastTab() {
        // The tabs menu lists dock tabs with each tab as an item's user data; the last item is
        // taken as the tab just opened.
        List<MenuItem> tabs = Loader.getMainController().getmTabs().getItems();
        return (DockTab) tabs.get(tabs.size() - 1).getUserData();
    }

    /** Пункт, открывающий модальное окно, и это окно (в нем есть узел fx:id) */
    private static Stage open(String itemId, String nodeId) throws Exception {
        // Fired through runLater because the item opens a window that this thread must then find
        // by the given node id.
        Platform.runLater(() -> click(item(itemId)));
        return window(stage -> stage.getScene().lookup("#" + nodeId) != null);
    }

    private static Stage window(Predicate<Stage> predicate) throws Exception {
        // Polls up to 1000 × 20 ms, about 20 seconds, on the FX thread over all stages other than
        // the main one that have a scene, returning the first that matches; otherwise the test
        // fails.
        for (int i = 0; i < 1000; i++) {
            Stage found = onFx(() -> Window.getWindows().stream()
                    .filter(window -> window instanceof Stage && window != Loader.getMainStage() && window.getScene() != null)
                    .map(window -> (Stage) window).filter(predicate).findFirst().orElse(null));
            if (found != null) {
                return found;
            }
            Thread.sleep(20);
        }
        fail("Окно не открылось");
        return null;
    }

    private static void close(Stage stage) throws Exception {
        onFx(() -> {
            // Closing runs on the FX thread because stage calls belong there.
            stage.close();
            return null;
        });
    }
}
