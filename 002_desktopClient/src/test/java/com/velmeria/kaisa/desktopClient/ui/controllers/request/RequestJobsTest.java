/*
 * Exercises the request workflow against the server stub. Helpers build a request object field by
 * field, run named server actions with an optional objectId, pass their results to CommandService
 * to open windows, and find those windows by title prefix plus a matching node, polling through
 * await. The first test covers register-number checks, executor assignment, the answer window, the
 * executed status and the view window. The second writes a PFR-style XML with a base64 attachment,
 * loads it through the import window, and checks the resulting request form's text and the
 * attachment written to disk.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.request;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.ServerTestBase;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.engine.AppEngine;
import com.velmeria.kaisa.desktopClient.service.CommandService;
import com.velmeria.kaisa.desktopClient.service.RequestService;
import com.velmeria.kaisa.model.Command;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Result;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Запросы (работы 52-54): создание через RequestService и сохранение, как RequestPane; окна request (ответ, просмотр),
 * executeRequest (исполнитель) и importRequestFromPFR (импорт XML ПФР), открытые командой 6 действий сервера
 */
public class RequestJobsTest extends ServerTestBase {

    private static ObjType rq() {
        return KaisaServer.getObjectTypeBySystemName("RQ");
    }

    private static Long attr(String systemName) {
        return rq().getAttributeBySystemName(systemName).getId();
    }

    /**
     * Returns the id of the group an attribute belongs to, which is the key for getGroupRecords.
     */
    private static Long group(String systemName) {
        return rq().getAttributeBySystemName(systemName).getGroup().getId();
    }

    private static Dictionary first(String typeSystemName) throws Exception {
        // Reads page 1 with page size 1 and takes the object's id and name as a reference value;
        // get(0) throws if the type has no objects.
        Obj obj = KaisaServer.getObjectsList(KaisaServer.getObjectTypeBySystemName(typeSystemName), 1, 1, null, null).get(0);
        return new Dictionary(obj.getId(), obj.getName());
    }

    private static Result action(String name, Long objectId) throws Exception {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        // objectId is sent only when given; the PFR import action is run without one.
        if (objectId != null) {
            values.put("objectId", objectId.toString());
        }
        return KaisaServer.processAction(name, values, null, false);
    }

    private static <T> T await(Callable<T> found) throws Exception {
        // Calls the supplier up to 300 times at 100 ms, about 30 seconds, returning the first
        // non-null value or failing with an AssertionError.
        for (int i = 0; i < 300; i++) {
            T value = found.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("не дождались");
    }

    /** Открытое окно с заголовком title... и подходящим узлом в сцене */
    private static Stage window(String title, Predicate<Node> node) throws Exception {
        // Titles are matched by prefix, so an empty prefix accepts any window that has a title;
        // windows with a null title are skipped.
        return await(() -> onFx(() -> Window.getWindows().stream()
                .filter(w -> w instanceof Stage && w.getScene() != null && ((Stage) w).getTitle() != null
                        && ((Stage) w).getTitle().startsWith(title) && nodes(w.getScene().getRoot()).stream().anyMatch(node))
                .map(w -> (Stage) w).findFirst().orElse(null)));
    }

    private static List<Node> nodes(Node node) {
        List<Node> result = new ArrayList<>();
        result.add(node);
        if (node instanceof Parent) {
            ((Parent) node).getChildrenUnmodifiable().forEach(child -> result.addAll(nodes(child)));
        }
        // ScrollPane content is walked explicitly in case it is not among the children yet; a node
        // reached both ways simply appears twice, which the anyMatch and findFirst searches
        // tolerate.
        if (node instanceof javafx.scene.control.ScrollPane && ((javafx.scene.control.ScrollPane) node).getContent() != null) {
            result.addAll(nodes(((javafx.scene.control.ScrollPane) node).getContent()));
        }
        return result;
    }

    private static Button button(Stage stage, String text) throws Exception {
        // Takes the first button whose text equals the given text; get() throws
        // NoSuchElementException when there is none.
        return onFx(() -> nodes(stage.getScene().getRoot()).stream()
                .filter(n -> n instanceof Button && text.equals(((Button) n).getText())).map(n -> (Button) n).findFirst().get());
    }

    private static void close(Stage stage) throws Exception {
        onFx(() -> {
            stage.close();
            return null;
        });
    }

    /** Запрос, как его собирает RequestPane.generateSaveData */
    private static Obj request(String number, Long id) throws Exception {
        // A null id makes a new request; an existing id builds an object standing for that saved
        // request, used to check a number against the request itself.
        Obj obj = new Obj(id, null, KaisaData.language.getId(), rq().getId(), true);
        obj.setValue(attr("INTERNALNUMB"), number);
        obj.setValue(attr("DAT"), LocalDate.of(2026, 2, 2));
        obj.setValue(attr("RQDAT"), LocalDate.of(2026, 2, 1));
        obj.setValue(attr("ENDDATE"), LocalDate.of(2026, 3, 4));
        obj.setValue(attr("RECEIPTS"), first("RECEIPTS"));
        obj.setValue(attr("RESEARCHER"), first("RESEACHER"));
        obj.setValue(attr("DELIVERYWAYST"), first("DELIVERYWAYS"));
        obj.setValue(attr("TYPERQ"), first("TYPESRQ"));
        obj.setValue(attr("TEXTS"), "Прошу подтвердить стаж");
        return obj;
    }

    @Test
    public void requestCreatedAssignedAnswered() throws Exception {
        showMainWindow();
        RequestService requests = AppEngine.getInstance().getRequestService();
        String number = UUID.randomUUID().toString().substring(0, 8) + "/2026";
        Obj draft = request(number, null);
        // The number must be free before saving, taken for a different new request afterward, and
        // still accepted for the saved request's own id.
        assertTrue(requests.checkRegisterNumber(draft));
        Long id = KaisaServer.saveObject(draft).getResult();
        assertFalse(requests.checkRegisterNumber(request(number, null)));
        assertTrue(requests.checkRegisterNumber(request(number, id)));

        // исполнитель: окно executeRequest (ExecutorPane), кнопка «На исполнение»
        assertEquals("executeRequest", action("rqExecutor", id).getCommands().get(0).getDialogSystemName());
        // The result is expected to open the executeRequest window, found by its ExecutorPane with
        // any title.
        CommandService.getInstance().processResult(action("rqExecutor", id));
        Button execute = button(window("", n -> n instanceof ExecutorPane), "На исполнение");
        onFx(() -> {
            execute.fire();
            return null;
        });
        // Waits until the request's EMPLOEE value is set by the execute button, then compares it
        // with the object selected in the executor pane data.
        Dictionary employee = await(() -> (Dictionary) KaisaServer.getObject(id, null).getValue(attr("EMPLOEE")));
        assertEquals(requests.preparedExecutorPaneData().getSelectedObjectId(), employee.getId());
        // The names of the ORDERSTATE group records, in order, must be the created state followed
        // by the in-execution state.
        List<String> states = KaisaServer.getObject(id, null).getGroupRecords(group("ORDERSTATE")).values().stream()
                .map(row -> ((Dictionary) row.getValue(attr("ORDERSTATE"))).getName()).collect(Collectors.toList());
        assertEquals(List.of("Создан", "На исполнении"), states);

        // окно ответа открывается для запроса с исполнителем; ответ готов - состояние «Исполнен» и результат
        CommandService.getInstance().processResult(action("rqAnswer", id));
        Stage answer = window("Отв. на запрос №" + number, n -> n instanceof RequestAnswerPane);
        close(answer);
        // An object with the existing id carries only the changes: the EXECUTED status added when
        // absent, plus answer type and outgoing date in the ANSWERSTYPE group under row key -1L.
        Obj executed = new Obj(id, null, KaisaData.language.getId(), rq().getId(), true);
        requests.addStatusIfNotExist(executed, KaisaServer.getObject(id, null), "EXECUTED");
        executed.setValue(attr("ANSWERSTYPE"), group("ANSWERSTYPE"), -1L, first("ANSWERSTYPE"));
        executed.setValue(attr("OUTGOINGDATE"), group("ANSWERSTYPE"), -1L, LocalDate.of(2026, 2, 20));
        assertTrue(KaisaServer.saveObject(executed).isSuccess());
        // The executed status is the third state record after the two checked above.
        assertEquals(3, KaisaServer.getObject(id, null).getGroupRecords(group("ORDERSTATE")).size());
        // For an executed request the answer action's first command must be a SHOW_DIALOG.
        assertEquals(Command.SHOW_DIALOG, action("rqAnswer", id).getCommands().get(0).getType());

        // просмотр исполненного запроса
        CommandService.getInstance().processResult(action("rqShow", id));
        Stage show = window("Запрос №" + number, n -> n instanceof RequestPane);
        close(show);
    }

    @Test
    public void pfrXmlImportedIntoRequest() throws Exception {
        File xml = Files.createTempFile("pfr", ".xml").toFile();
        String name = "kniga-" + UUID.randomUUID() + ".txt";
        String lob = Base64.getEncoder().encodeToString("скан трудовой книжки".getBytes(StandardCharsets.UTF_8));
        // The XML holds a system id, a surname, one date record and one file entry whose name
        // starts with ../ and whose content is base64 of UTF-8 text.
        Files.write(xml.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><sysId>PFR-TEST-1</sysId>"
                + "<gFam>Смирнов</gFam><gDates><record><dFirst>01.09.1976</dFirst></record></gDates>"
                + "<gFiles><record><dfFileName>../" + name + "</dfFileName><dfLOB>" + lob + "</dfLOB></record></gFiles></request>")
                .getBytes(StandardCharsets.UTF_8));

        // The dialog name of the first command is checked before the same action is run again
        // through CommandService.
        Command command = action("rqImportPFR", null).getCommands().get(0);
        assertEquals("importRequestFromPFR", command.getDialogSystemName());
        CommandService.getInstance().processResult(action("rqImportPFR", null));
        // The load window is recognized by a node whose id is tfFile.
        Stage load = window("", n -> "tfFile".equals(n.getId()));
        onFx(() -> {
            ((TextField) load.getScene().lookup("#tfFile")).setText(xml.getPath());
            ((Button) load.getScene().lookup("#btnLoad")).fire();
            return null;
        });

        // окно запроса с текстом из тегов и вложением из gFiles
        Stage request = window("", n -> n instanceof TextArea && ((TextArea) n).getText().contains("PFR-TEST-1"));
        String text = onFx(() -> nodes(request.getScene().getRoot()).stream().filter(n -> n instanceof TextArea)
                .map(n -> ((TextArea) n).getText()).filter(t -> t.contains("PFR-TEST-1")).findFirst().get());
        assertTrue(text.contains("Номер запроса в ИС ПФР: PFR-TEST-1"));
        assertTrue(text.contains("Фамилия: Смирнов"));
        // The leading spaces are part of the expected line for a date record.
        assertTrue(text.contains("     Дата поступления на работу: 01.09.1976"));
        // The attachment field is the TextField whose path ends with the generated name; reading
        // that file back proves the base64 content was decoded and written.
        String file = onFx(() -> nodes(request.getScene().getRoot()).stream().filter(n -> n instanceof TextField)
                .map(n -> ((TextField) n).getText()).filter(t -> t != null && t.endsWith(name)).findFirst().get());
        assertEquals("скан трудовой книжки", Files.readString(new File(file).toPath()));
        // The load window must have closed once the request window opened.
        assertFalse(onFx(load::isShowing));
        close(request);
    }
}
