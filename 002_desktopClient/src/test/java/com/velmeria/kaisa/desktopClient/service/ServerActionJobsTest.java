/*
 * Sends server actions through KaisaServer.processAction and checks the commands each one returns.
 * CommandService.processResult then executes some of these answers in the running client, and a
 * barcode is scanned through BarcodeController. Small helpers look types and attributes up by
 * system name, build objects from alternating name and value pairs, save them and poll until a UI
 * effect appears. Every request gets a random internal number and tests create their own
 * researchers. Tab and window lookups run on the FX thread through onFx.
 */
package com.velmeria.kaisa.desktopClient.service;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.ServerTestBase;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.controllers.BarcodeController;
import com.velmeria.kaisa.desktopClient.ui.controllers.builder.WindowBuilder;
import com.velmeria.kaisa.desktopClient.ui.docking.DockTab;
import com.velmeria.kaisa.desktopClient.ui.docking.dialog.DBDialog;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.Command;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Result;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Действия и команды сервера (работа 51): ответы действий с командами 1-10, 12 (KaisaServer.processAction без
 * выполнения) и их выполнение CommandService.processResult; действия атрибутов PROCESS56/57/58ACTION;
 * сканирование штрихкода (работа 38) окном BarcodeController
 */
public class ServerActionJobsTest extends ServerTestBase {

    private static ObjType type(String systemName) {
        return KaisaServer.getObjectTypeBySystemName(systemName);
    }

    private static Long attr(ObjType type, String systemName) {
        return type.getAttributeBySystemName(systemName).getId();
    }

    /**
     * values alternate system name and value, so ("SURNAME", a, "NAME", b) sets two attributes; an
     * odd count fails at values[i + 1].
     */
    private static Obj obj(ObjType type, Object... values) {
        // A null id makes the server create a new object on save.
        Obj obj = new Obj(null, null, KaisaData.language.getId(), type.getId(), true);
        for (int i = 0; i < values.length; i += 2) {
            obj.setValue(attr(type, (String) values[i]), values[i + 1]);
        }
        return obj;
    }

    private static Long save(Obj obj) throws Exception {
        // Fails the test on refusal and returns the id the server reports.
        Result result = KaisaServer.saveObject(obj);
        assertTrue(result.isSuccess());
        return result.getResult();
    }

    /** Ответ действия, как его получает CommandService (без выполнения команд) */
    private static Result action(String name, Object... values) throws Exception {
        // Keeps the pairs in order and sends every value as String.valueOf, so the id 42 goes as
        // "42" and a directory as its path text.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) {
            map.put((String) values[i], String.valueOf(values[i + 1]));
        }
        return KaisaServer.processAction(name, map, null, false);
    }

    /**
     * Asserts success and checks only the type of the first command; any later commands are
     * ignored.
     */
    private static Command only(Result result, int type) {
        assertTrue(result.isSuccess());
        assertEquals(type, result.getCommands().get(0).getType());
        return result.getCommands().get(0);
    }

    /** Запрос заявителя-исследователя с датой регистрации 01.03.2026 */
    private static Long request(Long researcher) throws Exception {
        ObjType rq = type("RQ");
        // The end date is set 30 days after the registration date; rqPlanDate and rqProlong below
        // read this pair back.
        return save(obj(rq, "INTERNALNUMB", "Т-" + UUID.randomUUID(), "DAT", LocalDate.of(2026, 3, 1),
                "ENDDATE", LocalDate.of(2026, 3, 31), "RESEARCHER", new Dictionary(researcher, "Тестов")));
    }

    private static <T> T await(Callable<T> found) throws Exception {
        // Calls found up to 300 times, 100 ms apart (about 30 seconds), and returns the first
        // non-null value; null means not yet.
        for (int i = 0; i < 300; i++) {
            T value = found.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("не дождались");
    }

    private static DockTab lastTab() throws Exception {
        return onFx(() -> {
            // The last item of the tab menu is taken as the most recently opened tab, with its
            // DockTab kept in the item's user data.
            List<MenuItem> tabs = Loader.getMainController().getmTabs().getItems();
            return (DockTab) tabs.get(tabs.size() - 1).getUserData();
        });
    }

    /** Объект последней открытой карточки */
    private static Long lastObject() throws Exception {
        DockTab tab = lastTab();
        // Null when the last tab is not an object card.
        return tab.getObjData() != null ? tab.getObjData().getObj().getId() : null;
    }

    @Test
    public void requestActionsAnswerWithCommands() throws Exception {
        ObjType rq = type("RQ");
        Long researcher = save(obj(type("RESEACHER"), "SURNAME", "Тестов", "NAME", "Тест"));
        Long id = request(researcher);

        // rqNew answers with an advance dialog holding a prefilled object, whose end date must be
        // 30 days after its registration date.
        Command dialog = only(action("rqNew"), Command.SHOW_ADVANCE_DIALOG);
        assertEquals("request", dialog.getDialogSystemName());
        assertNotNull(dialog.getValue());
        LocalDate registered = (LocalDate) dialog.getObj().getValue(attr(rq, "DAT"));
        assertEquals(registered.plusDays(30), dialog.getObj().getValue(attr(rq, "ENDDATE")));
        // rqPlanDate returns the end date set by request, formatted day.month.year under the key
        // "date".
        assertEquals("31.03.2026", only(action("rqPlanDate", "objectId", id), Command.UPDATE_ATTRIBUTES).getValue().get("date"));
        assertEquals(researcher, only(action("rqOpenResearcher", "objectId", id), Command.SHOW_OBJECT).getObj().getId());
        // The list is of ASK objects, filtered by the request's researcher through the first
        // search parameter.
        Command list = only(action("rqResearcherAsks", "objectId", id), Command.SHOW_OBJECT_LIST);
        assertEquals(type("ASK").getId(), list.getObjTypeId());
        assertEquals(researcher, list.getSearchParams().get(0).getDictionaryId());
        // The print command must name the report whose id is the client property rqReportID.
        assertEquals(Long.valueOf(SettingsUtil.getApplicationProperty("rqReportID")),
                only(action("rqPrint", "objectId", id), Command.PRINT_REPORT).getReportInfo().getReportID());

        // продление: диалог сервера, его кнопка - действие rqProlongSave со значениями полей
        Command prolong = only(action("rqProlong", "objectId", id), Command.SHOW_DIALOG);
        assertEquals("rqProlongSave", prolong.getDialogParam().getButtons().get(0).getActionName());
        // The RENEWALDATE field is prefilled 30 days after the request's end date.
        assertEquals("30.04.2026", prolong.getDialogParam().getPanels().get(0).getFields().stream()
                .filter(f -> f.getSystemName().equals("RENEWALDATE")).findFirst().get().getValue());
        // A renewal date before the current end date is refused; a valid one answers REFRESH, is
        // stored, and its reason is added to NOTEICE.
        assertFalse(action("rqProlongSave", "objectId", id, "RENEWALDATE", "15.03.2026", "REASON", "x").isSuccess());
        only(action("rqProlongSave", "objectId", id, "RENEWALDATE", "30.04.2026", "REASON", "Запрос в другой архив"), Command.REFRESH);
        Obj prolonged = KaisaServer.getObject(id, null);
        assertEquals(LocalDate.of(2026, 4, 30), prolonged.getValue(attr(rq, "RENEWALDATE")));
        assertTrue(prolonged.getStringValue(attr(rq, "NOTEICE")).contains("Запрос в другой архив"));

        // вложение: просмотр (команда 4) и выгрузка в папку (команда 12)
        Long file = attr(rq, "ATTFILE");
        // The file attribute belongs to a group, so a row with temporary serial -1 is saved first
        // to get the real serial the upload goes to.
        Long group = rq.getAttributeBySystemName("ATTFILE").getGroup().getId();
        Obj withFile = new Obj(id, null, KaisaData.language.getId(), rq.getId(), true);
        withFile.setValue(file, group, -1L, "scan.png");
        Long serial = KaisaServer.saveObject(withFile).getNewGroupMap().get(group).get(-1L);
        File png = Files.createTempDirectory("rq").resolve("scan.png").toFile();
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", png);
        assertTrue(FileService.saveFile(id, file, serial, null, png, rq.getId()));
        Command media = only(action("rqShowFiles", "objectId", id), Command.SHOW_MEDIA);
        // The extension in the media command carries a "p." prefix before the file extension.
        assertEquals("p.png", media.getMultimedia().getMultimediaDatas().get(0).getExt());
        // Command 12 carries the file name without its extension and the serial of the row.
        Command download = only(action("rqDownloadFilesSave", "objectId", id, "directory", png.getParent()), Command.DOWNLOAD_FILE);
        assertEquals("scan", download.getValue().get("filename"));
        assertEquals(serial.toString(), download.getValue().get("serial"));

        // действие над списком: состояние запроса - последнее из группы состояний, список обновляется
        Obj state = new Obj(id, null, KaisaData.language.getId(), rq.getId(), true);
        // Looks for "Создан" among the first 10 ORDERSTATE objects and adds it as a new row of the
        // state group.
        Obj created = KaisaServer.getObjectsList(type("ORDERSTATE"), 1, 10, null, null).stream()
                .filter(o -> o.getName().equals("Создан")).findFirst().get();
        state.setValue(attr(rq, "ORDERSTATE"), rq.getAttributeBySystemName("ORDERSTATE").getGroup().getId(), -1L,
                new Dictionary(created.getId(), created.getName()));
        save(state);
        // rqUpdateStates takes no objectId; after it answers REFRESH, LASTORDERSTATE of the
        // request holds the state just added.
        assertEquals(Command.REFRESH, action("rqUpdateStates").getCommands().get(0).getType());
        assertEquals("Создан", KaisaServer.getObject(id, null).getStringValue(attr(rq, "LASTORDERSTATE")));
    }

    @Test
    public void archiveAndAttributeActions() throws Exception {
        ObjType documents = type("DOCUMENTS");
        // The first inventory in the list serves as the parent value of the new document.
        Obj inventory = KaisaServer.getObjectsList(type("INVENTORIES"), 1, 1, null, null).get(0);
        Long doc = save(obj(documents, "UNITNUM", "77", "NAME", "Копируемое дело",
                "OPISNUM", new Dictionary(inventory.getId(), inventory.getName())));

        // copyObject creates a new object and answers EDIT_OBJECT for it; the copy keeps the name.
        Command copy = only(action("copyObject", "objectId", doc), Command.EDIT_OBJECT);
        assertEquals("Копируемое дело", KaisaServer.getObject(copy.getObj().getId(), null).getStringValue(attr(documents, "NAME")));
        Command cipher = only(action("documentCipher", "objectId", doc), Command.UPDATE_ATTRIBUTES);
        // The cipher is the inventory name followed by ", Д. " and the unit number, so unit 77
        // gives "<inventory name>, Д. 77".
        assertEquals(inventory.getName() + ", Д. 77", cipher.getObj().getValue(attr(documents, "CODEE")));
        assertEquals(Command.CLEAR_CACHE, action("clearCache").getCommands().get(0).getType());

        // действия атрибутов карточки: изменение даты регистрации, флажок представителя, уход с номера дела
        ObjType rq = type("RQ");
        Obj edited = obj(rq, "DAT", LocalDate.of(2026, 5, 4));
        // process56Action recomputes values after DAT changes: registration on a day d gives an
        // end date of d plus 30 days.
        assertEquals(LocalDate.of(2026, 6, 3), KaisaServer.process56Action(edited, 1L, attr(rq, "DAT")).getValue(attr(rq, "ENDDATE")));
        Obj yes = KaisaServer.getObjectsList(type("LOGICAL"), 1, 10, null, null).stream()
                .filter(o -> o.getName().equals("да")).findFirst().get();
        // process57Action returns a map keyed by attribute id as text: CUSTOMERPROXY maps to "ev"
        // when AGENT is "да" and to an empty string when AGENT is unset.
        Map<String, String> shown = KaisaServer.process57Action(obj(rq, "AGENT", new Dictionary(yes.getId(), "да")), 1L, attr(rq, "AGENT"));
        assertEquals("ev", shown.get(attr(rq, "CUSTOMERPROXY").toString()));
        assertEquals("", KaisaServer.process57Action(obj(rq), 1L, attr(rq, "AGENT")).get(attr(rq, "CUSTOMERPROXY").toString()));
        Obj card = obj(documents, "UNITNUM", "5", "OPISNUM", new Dictionary(inventory.getId(), inventory.getName()));
        // process58Action recomputes the cipher from the inventory and unit number 5, in the same
        // form as documentCipher.
        assertEquals(inventory.getName() + ", Д. 5", KaisaServer.process58Action(card, 1L, attr(documents, "UNITNUM")).getValue(attr(documents, "CODEE")));
    }

    @Test
    public void clientRunsReturnedCommands() throws Exception {
        showMainWindow();
        Long researcher = save(obj(type("RESEACHER"), "SURNAME", "Командов", "NAME", "Кирилл"));
        Long id = request(researcher);

        // 2 - вкладка списка, 10 - карточка объекта
        CommandService.getInstance().processResult(action("rqResearcherAsks", "objectId", id));
        // The command's effect appears later, so await polls until the last tab shows ASK objects.
        assertEquals("ASK", await(() -> "ASK".equals(lastTab().getObjType().getSystemName()) ? "ASK" : null));
        CommandService.getInstance().processResult(action("rqOpenResearcher", "objectId", id));
        assertEquals(researcher, await(() -> researcher.equals(lastObject()) ? researcher : null));

        // 3 - диалог сервера (INFO)
        Obj stock = KaisaServer.getObjectsList(type("STOCKS"), 1, 1, null, null).get(0);
        // stockSummary answers with an INFO dialog, found as a Stage whose scene root is a
        // DBDialog.
        CommandService.getInstance().processResult(action("stockSummary", "objectId", stock.getId()));
        Stage summary = await(() -> onFx(() -> Window.getWindows().stream()
                .filter(w -> w instanceof Stage && ((Stage) w).getScene().getRoot() instanceof DBDialog)
                .map(w -> (Stage) w).findFirst().orElse(null)));
        // The title is read on the FX thread, and the dialog is then closed so that it does not
        // remain open for the steps that follow.
        assertEquals("Сводка по фонду", onFx(summary::getTitle));
        onFx(() -> {
            summary.close();
            return null;
        });

        // 12 - скачивание вложения в папку
        ObjType rq = type("RQ");
        Long group = rq.getAttributeBySystemName("ATTFILE").getGroup().getId();
        Obj withFile = new Obj(id, null, KaisaData.language.getId(), rq.getId(), true);
        withFile.setValue(attr(rq, "ATTFILE"), group, -1L, "page.png");
        // A new ATTFILE row is saved first, its real serial taken from getNewGroupMap, and the
        // upload then targets that row.
        Long serial = KaisaServer.saveObject(withFile).getNewGroupMap().get(group).get(-1L);
        File dir = Files.createTempDirectory("download").toFile();
        File png = new File(dir, "source.png");
        ImageIO.write(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB), "png", png);
        assertTrue(FileService.saveFile(id, attr(rq, "ATTFILE"), serial, null, png, rq.getId()));
        File target = Files.createTempDirectory("target").toFile();
        // The same answer is both inspected and executed, so the file name and extension the
        // client will write are known beforehand.
        Result download = action("rqDownloadFilesSave", "objectId", id, "directory", target.getPath());
        Map<String, String> value = only(download, Command.DOWNLOAD_FILE).getValue();
        CommandService.getInstance().processResult(download);
        // The client writes filename.ext into the target folder; await waits until its length
        // equals the source's, which marks the download as complete.
        File page = new File(target, value.get("filename") + "." + value.get("ext"));
        assertEquals(png.length(), (long) await(() -> page.length() == png.length() ? page.length() : null));
    }

    @Test
    public void barcodeOpensFoundObject() throws Exception {
        showMainWindow();
        ObjType documents = type("DOCUMENTS");
        Long doc = save(obj(documents, "UNITNUM", "88", "NAME", "Дело со штрихкодом"));
        // An id that matches no document is not a successful scan.
        assertFalse(KaisaServer.processBarcode("999999999", documents.getId(), null).isSuccess());

        // окно сканирования списка: штрихкод (id дела) -> карточка дела, окно закрывается
        Stage stage = onFx(() -> {
            // Built, initialised and driven on the FX thread: the barcode text is the document id,
            // and doOK is called as the OK button would call it.
            WindowData window = new WindowBuilder("/fxml/barcode.fxml", "Штрихкод").build();
            BarcodeController controller = window.getController();
            controller.init(null, "mainStageMessages", documents, null);
            controller.setStage(window.getStage());
            window.getStage().show();
            ((TextField) window.getStage().getScene().lookup("#tfBarcode")).setText(doc.toString());
            controller.doOK(null);
            return window.getStage();
        });
        // A successful scan opens the document's card as the last tab and closes the scanning
        // window.
        assertEquals(doc, await(() -> doc.equals(lastObject()) ? doc : null));
        assertFalse(onFx(stage::isShowing));
        // Without a type filter, the server still resolves the barcode to the document's id.
        assertEquals(doc, KaisaServer.processBarcode(doc.toString(), null, null).getResult());
    }
}
