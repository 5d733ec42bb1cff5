/*
 * Tests card and list view settings of one object type on the server stub, the page size shown in
 * the table settings window, and switching a server object card between its FXML view and the
 * standard view. View settings are read from KaisaServer, called with false for card settings and
 * true for list settings. New list views are built with ViewService and SettingXMLBuilder, and the
 * windows are driven through onFx. cardAndListViewSettings changes which list view is the default
 * on the server and restores the original in a finally block, so the other tests still find it.
 */
package com.velmeria.kaisa.desktopClient.ui.docking;

import com.velmeria.kaisa.desktopClient.ServerTestBase;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.engine.AppEngine;
import com.velmeria.kaisa.desktopClient.model.ObjData;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.service.ViewService;
import com.velmeria.kaisa.desktopClient.ui.component.customFxml.CustomObjPane;
import com.velmeria.kaisa.desktopClient.ui.controllers.ObjectListSettingsController;
import com.velmeria.kaisa.desktopClient.ui.controllers.builder.WindowBuilder;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.xml.SettingXMLBuilder;
import com.velmeria.kaisa.desktopClient.ui.docking.object.ObjectPane;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.ViewSetting;
import com.velmeria.kaisa.util.XMLWorker;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Представления карточки и списка (работы 25, 28) и карточка из FXML сервера (работа 29)
 */
public class ViewJobsTest extends ServerTestBase {
    /**
     * Id of the object type queried by every test in this class.
     */
    private static final long EMPLOYEE = 5L;

    @Test
    public void cardAndListViewSettings() throws Exception {
        ObjType type = KaisaServer.getObjType(EMPLOYEE);
        // findFirst().get() throws if the stub has no default card view, failing the test before
        // anything is changed.
        ViewSetting card = KaisaServer.getViewSettings(EMPLOYEE, false).values().stream().filter(ViewSetting::isDefaultView).findFirst().get();
        // containsAll lets the card hold more attributes than these seven, in any order.
        assertTrue(new ViewService(type).getAttributeList(card).containsAll(Arrays.asList(501L, 502L, 503L, 504L, 505L, 506L, 507L)));
        ViewSetting dataList = KaisaServer.getViewSettings(EMPLOYEE, true).values().stream().filter(ViewSetting::isDefaultView).findFirst().get();

        // ObjectListSettingsController.doSave: столбцы таблицы и размер страницы -> xml нового представления
        TableView<Obj> table = new TableView<>();
        // Two columns, each carrying its attribute as user data, stand in for a table set up by
        // the user; their order, 501 then 502, is checked later.
        for (long attributeId : new long[]{501L, 502L}) {
            TableColumn<Obj, String> column = new TableColumn<>();
            column.setUserData(type.getAttributeById(attributeId));
            table.getColumns().add(column);
        }
        ViewService listViews = new ViewService(type, true);
        ViewSetting view = listViews.createDefault();
        view.setName("ФИО и должность");
        view.setValue(XMLWorker.getStringFromDocument(new SettingXMLBuilder(table, 15, type).build()));
        // The saved view comes from createDefault, and the asserts below expect it to become the
        // default list view, with the previous default losing the flag.
        ViewSetting saved = KaisaServer.saveViewSetting(view);
        try {
            Map<Long, ViewSetting> views = KaisaServer.getViewSettings(EMPLOYEE, true, true);
            assertTrue(views.get(saved.getId()).isDefaultView());
            assertFalse(views.get(dataList.getId()).isDefaultView());
            // The page size 15 written into the xml must come back through listViews.
            assertEquals(15, listViews.getDefaultPageSize());
            // Compared with equals, so the columns must keep their table order.
            assertEquals(Arrays.asList(501L, 502L), listViews.getAttributeList(views.get(saved.getId())));
            assertTrue(KaisaServer.deleteViewSetting(EMPLOYEE, saved.getId(), true, true));
            assertFalse(KaisaServer.getViewSettings(EMPLOYEE, true, true).containsKey(saved.getId()));
        } finally {
            // The save cleared the default flag of the original list view, so it is marked default
            // and saved again here, even when an assertion failed.
            dataList.setDefaultView(true);
            KaisaServer.saveViewSetting(dataList);
            listViews.removeListPaneSetting();
        }
    }

    @Test
    public void chosenListViewShowsItsPageSize() throws Exception {
        // ObjectsListPane.showTableSettings: в окне настройки таблицы выбрано не основное представление списка
        ObjType type = KaisaServer.getObjType(EMPLOYEE);
        ViewSetting dataList = KaisaServer.getViewSettings(EMPLOYEE, true).values().stream().filter(ViewSetting::isDefaultView).findFirst().get();
        ViewSetting view = new ViewService(type, true).createDefault();
        view.setName("По 45");
        view.setDefaultView(false);
        // Id -1 keeps this unsaved view apart from the server view in the map keyed by id.
        view.setId(-1L);
        // The table is empty and the page size is 45, so the page size alone distinguishes this
        // view.
        view.setValue(XMLWorker.getStringFromDocument(new SettingXMLBuilder(new TableView<Obj>(), 45, type).build()));
        // LinkedHashMap keeps the default view first and the chosen view second.
        Map<Long, ViewSetting> views = new LinkedHashMap<>();
        views.put(dataList.getId(), dataList);
        views.put(view.getId(), view);
        int pageSize = onFx(() -> {
            WindowData window = new WindowBuilder("/fxml/objectListSettings.fxml", "").build();
            ObjectListSettingsController controller = window.getController();
            // The last argument is the view selected in the window; the page size combobox must
            // show its 45, not the default view's value.
            controller.init(window.getStage(), type, views, 800, 600, view);
            return controller.cbPageSize.getValue();
        });
        assertEquals(45, pageSize);
    }

    @Test
    public void customFxmlCardOfServer() throws Exception {
        showMainWindow();
        ObjData data = AppEngine.getInstance().getObjectService().getObjectData(2001L, null, null);
        // settingIsCustom picks the FXML view that the server supplies for object 2001; get()
        // fails the test if there is none.
        ViewSetting fxml = data.getViewSettingMap().values().stream().filter(ViewService::settingIsCustom).findFirst().get();
        ViewSetting standard = data.getViewSettingMap().values().stream().filter(ViewSetting::isDefaultView).findFirst().get();
        // карточка открывается в представлении по умолчанию, FXML выбирается в списке представлений
        DockTab tab = onFx(() -> {
            DockTab dockTab = new DockTab("OBJECT");
            dockTab.setObjType(data.getObjType());
            dockTab.setObjData(data);
            dockTab.build();
            ((ObjectPane) dockTab.getContent()).selectItemInViewSettingCombobox(fxml);
            return dockTab;
        });
        Node content = onFx(tab::getContent);
        assertTrue(content instanceof CustomObjPane);
        CustomObjPane card = (CustomObjPane) content;
        assertEquals(Long.valueOf(2001L), card.getObj().getId());
        // distinct collapses repeats, so the FXML card must bind only the NAME attribute, possibly
        // more than once.
        assertEquals(Arrays.asList("NAME"), card.getAttributes().stream().map(Attribute::getSystemName).distinct().collect(Collectors.toList()));

        // и обратно к стандартной карточке (после обновления, которое карточка FXML запускает через 100 мс)
        Thread.sleep(1000);
        // The standard view is found by id among the combobox items rather than by identity; if it
        // is missing, nothing is selected and the final assert fails.
        onFx(() -> {
            card.getCbViewSetting().getItems().stream().filter(vs -> vs.getId().equals(standard.getId())).findFirst()
                    .ifPresent(vs -> card.getCbViewSetting().getSelectionModel().select(vs));
            return null;
        });
        // Going back to the standard view must put an ObjectPane in the tab again.
        assertTrue(onFx(tab::getContent) instanceof ObjectPane);
    }
}
