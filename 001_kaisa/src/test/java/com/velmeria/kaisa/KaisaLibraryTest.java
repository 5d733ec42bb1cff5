/*
 * Unit tests for shared library code: editing and cancelling a card on Obj, string helpers, XML
 * round trips through a string and a file, zipped serialization of a request envelope, action-list
 * parsing and transliterated link suffixes. requestContentZipRoundTrip sets the static
 * KaisaData.language, so any test that reads it sees whatever was set last.
 */
package com.velmeria.kaisa;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.model.ActionMeta;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Language;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.RequestContent;
import com.velmeria.kaisa.model.RequestType;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.model.User;
import com.velmeria.kaisa.util.Converter;
import com.velmeria.kaisa.util.StringUtils;
import com.velmeria.kaisa.util.TranslitUtils;
import com.velmeria.kaisa.util.XMLWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class KaisaLibraryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void cardEditClearAndCancel() {
        // карточка: очищенное значение читается пустым, отмена правки убирает добавленные строки группы
        Obj obj = new Obj(1L, null, 1L, 5L, true);
        // Setting the edited value to null must make both the edited and the string value read as
        // null, not as the stored "Опись 1".
        obj.setValue(10L, "Опись 1");
        obj.setEditedValue(10L, null);
        assertNull(obj.getEditedValue(10L));
        assertNull(obj.getStringValue(10L));

        // The row is both put on page 1 and added as new records, and cancelEdit must undo both.
        GroupRecord row = new GroupRecord(obj, 2L, -1L);
        obj.putGroupRecordPage(2L, 1, new ArrayList<>(Collections.singletonList(row)));
        obj.addGroupRecords(2L, 1, Collections.singletonList(row));
        obj.cancelEdit();
        assertEquals("Опись 1", obj.getStringValue(10L));
        assertTrue(obj.getAllGroupRecords().isEmpty());
    }

    @Test
    public void stringUtils() {
        // имя файла раскладки (Loader): заголовок сервера может содержать недопустимые символы
        assertEquals("srv_ 8080_prod_admin_layout.xml", StringUtils.replaceFileName("srv: 8080/prod_admin_layout.xml"));
        // The regex <[^>]*> removes only the tags and keeps the inner text and spaces.
        assertEquals("Дело № 5", StringUtils.deleteHtmlTags("<p>Дело <b>№ 5</b></p>"));
        assertNull(StringUtils.deleteHtmlTags(null));
        // The search resumes after the whole match: "архив" found at 0 continues from index 5 and
        // finds 6. Overlapping matches are therefore not counted.
        assertEquals(Arrays.asList(0, 6), StringUtils.findAllOccurrencesOfASubstring("архив архив", "архив"));
        // SobrIndexUtil: закрывающая скобка/кавычка
        assertEquals(8, StringUtils.findClosingParenthesis("(a (b) c) d", '(', 0));
        // The guillemet pair is counted by depth, not as a quote: depth becomes 1 at index 0 and
        // falls back to 0 at the closing mark at index 6.
        assertEquals(6, StringUtils.findClosingParenthesis("«Поэма» 1", '«', 0));
        // Without a closing bracket the depth never returns to zero, so the result is -1.
        assertEquals(-1, StringUtils.findClosingParenthesis("(a", '(', 0));
    }

    @Test
    public void savedSearchConditionsRoundTrip() {
        // как SearchPane сохраняет и читает условия поиска
        Document doc = XMLWorker.createNewDocument();
        // The root made by createNewDocument is the document's only child, so item(0) is that
        // element.
        Element root = (Element) doc.getChildNodes().item(0);
        Element collection = doc.createElement("searchparamcollection");
        collection.setAttribute("name", "Мои условия");
        root.appendChild(collection);
        Element param = doc.createElement("searchparam");
        param.setAttribute("id", "12");
        param.setTextContent("Иванов");
        collection.appendChild(param);

        // Because the output has no indentation, the reparsed root has exactly one child, and the
        // searchparam is the collection's first child rather than a whitespace text node.
        Document read = XMLWorker.getDocumentFromString(XMLWorker.getStringFromDocument(doc));
        NodeList collections = read.getChildNodes().item(0).getChildNodes();
        assertEquals(1, collections.getLength());
        assertEquals("Мои условия", collections.item(0).getAttributes().getNamedItem("name").getNodeValue());
        assertEquals("Иванов", collections.item(0).getChildNodes().item(0).getTextContent());
        // Unparseable text is logged and returned as null; no exception is thrown.
        assertNull(XMLWorker.getDocumentFromString("<broken"));
    }

    @Test
    public void xmlFileRoundTrip() throws Exception {
        Document doc = XMLWorker.createNewDocument();
        XMLWorker.addSystemInfo(doc, "user.login", "админ");
        // The Cyrillic file name checks that writing and reading work with a non-ASCII path.
        File file = new File(folder.getRoot(), "Загрузка_UPLOAD.xml");
        XMLWorker.saveDocumentToFile(doc, file);

        // Normalizing merges adjacent text nodes. Because the output has no indentation,
        // getFirstChild is the property element itself.
        Element property = (Element) XMLWorker.getDocumentFromFileWithExceptions(file, true).getDocumentElement().getFirstChild();
        assertEquals("user.login", property.getAttribute("name"));
        assertEquals("админ", property.getAttribute("value"));
    }

    @Test
    public void requestContentZipRoundTrip() {
        // The request data mixes types and includes a null element, and all of them must survive
        // serialization.
        RequestContent request = new RequestContent(RequestType.GETOBJECT, new ArrayList<>(Arrays.asList(new User(7L), 15L, null)), null);
        request.setRequestID(42L);
        HashMap<Long, String> langValues = new HashMap<>();
        langValues.put(1L, "Сохранено");
        request.setResponseData(new Result(true, 0, langValues, 15L, new HashMap<>()));

        // The copy is a new object rebuilt from the zipped bytes, so each field is checked by
        // value.
        RequestContent copy = (RequestContent) Converter.convertByteBufferToObjectZIP(Converter.convertObjectToByteBufferZIP(request));
        assertEquals(RequestType.GETOBJECT, copy.getRequestType());
        assertEquals(Long.valueOf(42L), copy.getRequestID());
        assertEquals(Long.valueOf(7L), ((User) ((List<?>) copy.getRequestData()).get(0)).getId());
        Result result = (Result) copy.getResponseData();
        assertEquals(Long.valueOf(15L), result.getResult());

        // getErrorMessage looks up langValues by the current language id: id 1 finds the message,
        // while id 2 has no entry and gives null.
        KaisaData.language = new Language(1L, "Русский", "Russian");
        assertEquals("Сохранено", result.getErrorMessage());
        KaisaData.language = new Language(2L, "English", "English");
        assertNull(result.getErrorMessage());
    }

    @Test
    public void actionListParsing() {
        // The string is split on commas and each part on colons, keeping empty parts, and then
        // each part is trimmed. " Счётчик : : counter" therefore gives text "Счётчик", an empty
        // url and the action "counter".
        List<ActionMeta> actions = ActionMeta.generateActionList("Печать:/images/toolbar/16/Text-23.png:printAct, Счётчик : : counter");
        assertEquals(2, actions.size());
        assertEquals("Печать", actions.get(0).getText());
        assertEquals("/images/toolbar/16/Text-23.png", actions.get(0).getUrl());
        assertEquals("printAct", actions.get(0).getActionName());
        assertEquals("counter", actions.get(1).getActionName());
        // стартовая страница: параметр welcomeList содержит только имя действия
        assertEquals("welcome", new ActionMeta(" : :welcome").getActionName());
        try {
            // Two parts instead of three throw an IllegalArgumentException whose message quotes
            // the bad entry.
            ActionMeta.generateActionList("Печать:printAct");
            throw new AssertionError("ожидалась ошибка разбора");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("Печать:printAct"));
        }
    }

    @Test
    public void translitSuffix() {
        // Letters are mapped to Latin, then each run of other characters becomes one hyphen: ", "
        // and " (" each become "-". The trailing ")" becomes an edge hyphen and is stripped.
        assertEquals("-ivanov-ivan-ivanovich-1901", TranslitUtils.buildSuffix("Иванов, Иван Иванович (1901)"));
        // Text made only of spaces becomes a lone hyphen, which is stripped, so the result is
        // empty with no leading "-".
        assertEquals("", TranslitUtils.buildSuffix("  "));
    }
}
