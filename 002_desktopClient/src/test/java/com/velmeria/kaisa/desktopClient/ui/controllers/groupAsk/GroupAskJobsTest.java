/*
 * Checks the group-demand window opened by a server action on a request. It saves a researcher, an
 * inventory with one document numbered 2, and a request naming the researcher. It then runs
 * askGroup for the request and passes the result to CommandService, which is expected to open a
 * window holding a GroupAskPane. The pane is found by walking every window's scene, its private
 * fields are read and filled by reflection, range 1-3 is entered and the Create button is fired.
 * Afterward the server is polled for three demands by the researcher, for documents 1 to 3 in the
 * inventory, and for one case record per demand.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.groupAsk;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.ServerTestBase;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.service.CommandService;
import com.velmeria.kaisa.desktopClient.ui.component.dictionarycombobox.DictionaryCombobox;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.SearchParam;
import com.velmeria.kaisa.model.SearchParamCollection;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Несколько требований сразу (работа 55): окно groupAsk, открытое действием сервера у запроса, создаёт требования
 * на дела описи по списку номеров и недостающие дела
 */
public class GroupAskJobsTest extends ServerTestBase {

    private static ObjType type(String systemName) {
        return KaisaServer.getObjectTypeBySystemName(systemName);
    }

    /**
     * values alternate attribute system names and values; an odd count would index past the end. A
     * null id makes a new object, and the saved id is taken from the result.
     */
    private static Long save(ObjType type, Object... values) throws Exception {
        Obj obj = new Obj(null, null, KaisaData.language.getId(), type.getId(), true);
        for (int i = 0; i < values.length; i += 2) {
            obj.setValue(type.getAttributeBySystemName((String) values[i]).getId(), values[i + 1]);
        }
        return KaisaServer.saveObject(obj).getResult();
    }

    /**
     * Depth-first collection starting with the node itself, following getChildrenUnmodifiable
     * only.
     */
    private static List<Node> nodes(Node node) {
        List<Node> result = new ArrayList<>();
        result.add(node);
        if (node instanceof Parent) {
            ((Parent) node).getChildrenUnmodifiable().forEach(child -> result.addAll(nodes(child)));
        }
        return result;
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so inherited fields are not found.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Lists objects of the type whose given attribute refers to the id, using search parameter 10L
     * with empty text, and returns the first page of up to 100.
     */
    private static List<Obj> list(ObjType type, String attribute, Long id) throws Exception {
        SearchParamCollection params = new SearchParamCollection();
        params.addSearchParam(new SearchParam(null, type.getAttributeBySystemName(attribute).getId(), 10L,
                KaisaData.language.getId(), "", id));
        return KaisaServer.getObjectsList(type, 1, 100, params, null);
    }

    @Test
    public void severalDemandsCreated() throws Exception {
        ObjType documents = type("DOCUMENTS");
        Long researcher = save(type("RESEACHER"), "SURNAME", "Требований", "NAME", "Тимофей");
        String code = "Оп. " + UUID.randomUUID().toString().substring(0, 6);
        Long inventory = save(type("INVENTORIES"), "NAME", code);
        // Document 2 exists beforehand, so range 1-3 is expected to add only 1 and 3, and the unit
        // check below finds exactly three documents.
        save(documents, "UNITNUM", "2", "OPISNUM", new Dictionary(inventory, code));
        Long rq = save(type("RQ"), "INTERNALNUMB", UUID.randomUUID().toString(), "RESEARCHER", new Dictionary(researcher, "Требований"));

        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        values.put("objectId", rq.toString());
        CommandService.getInstance().processResult(KaisaServer.processAction("askGroup", values, null, false));
        GroupAskPane pane = null;
        // Polls up to 300 times at 100 ms; if no pane appears, pane stays null and the next step
        // fails.
        for (int i = 0; i < 300 && pane == null; i++) {
            pane = onFx(() -> Window.getWindows().stream().filter(w -> w.getScene() != null)
                    .flatMap(w -> nodes(w.getScene().getRoot()).stream()).filter(n -> n instanceof GroupAskPane)
                    .map(n -> (GroupAskPane) n).findFirst().orElse(null));
            Thread.sleep(100);
        }
        GroupAskPane form = pane;
        // исследователь - заявитель запроса; заполняются шифр описи и номера дел «1-3»
        assertEquals(researcher, ((DictionaryCombobox) field(form, "dcbResearcher")).getDictionaryID());
        onFx(() -> {
            DictionaryCombobox inventoryCode = (DictionaryCombobox) field(form, "dcbInventoryCode");
            // Both the text and the dictionary id are set, as when a value is picked in the
            // combobox.
            inventoryCode.getTextField().setText(code);
            inventoryCode.setDictionaryID(inventory);
            ((TextField) field(form, "tfDocumentsNum")).setText("1-3");
            // The Create button is located by its text among all nodes of the window's scene.
            nodes(form.getScene().getRoot()).stream().filter(n -> n instanceof Button && "Создать".equals(((Button) n).getText()))
                    .map(n -> (Button) n).findFirst().get().fire();
            return null;
        });

        List<Obj> demands = new ArrayList<>();
        // Polls up to about 30 seconds until at least three demands for the researcher are listed.
        for (int i = 0; i < 300 && demands.size() < 3; i++) {
            Thread.sleep(100);
            demands = list(type("ASK"), "FAMILY", researcher);
        }
        assertEquals(3, demands.size());
        List<String> units = list(documents, "OPISNUM", inventory).stream()
                .map(doc -> doc.getStringValue(documents.getAttributeBySystemName("UNITNUM").getId())).sorted().collect(Collectors.toList());
        assertEquals(List.of("1", "2", "3"), units);
        // The case records of a demand are the records of CIPHERCASE's attribute group; each
        // demand must hold exactly one.
        Long cases = type("ASK").getAttributeBySystemName("CIPHERCASE").getGroup().getId();
        for (Obj ask : demands) {
            assertEquals(1, KaisaServer.getObject(ask.getId(), null).getGroupRecords(cases).size());
        }
    }
}
