/*
 * Shows an object's text with recognised person names highlighted, and lists those names below it.
 * The constructor resolves two attributes: the person entity attribute with system name NERPERSON,
 * and the text attribute named by the controller's "textAttribute" property. It then runs init.
 * init loads the group records of the person attribute's group, matches each person's first name
 * token to an unclaimed position in the text, and renders the marked text as HTML in a WebView. It
 * also lays out one read-only-looking text field per person, three per row.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.ner;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.ui.component.LocalizationTextField;
import com.velmeria.kaisa.desktopClient.util.ComponentUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.AttributeValue;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NerTextCheckingPane extends VBox {
    private final Logger log = LogManager.getLogger(NerSettingsPane.class);

    /**
     * The controller is the source of the object type, the object and the property map used by the
     * constructor.
     */
    private final NerTextCheckingController nerTextCheckingController;
    private VBox content;
    private Attribute nerEntityAttr;
    private Attribute textAttr;

    private final ObjType objType;
    private Obj obj;

    /**
     * The VBox spacing is 10 and the inner content spacing is 30. Both attributes must be resolved
     * before init, which reads their ids.
     */
    public NerTextCheckingPane(NerTextCheckingController controller) {
        super(10);
        setPadding(new Insets(5,0,0,0));
        nerTextCheckingController = controller;
        objType = controller.getObjType();
        obj = controller.getObj();
        content = ComponentUtil.createDataVBox();
        content.setSpacing(30);

        nerEntityAttr = objType.getAttributeBySystemName("NERPERSON");
        textAttr = objType.getAttributeBySystemName(controller.getProperties().get("textAttribute"));
        init();
    }

    private void init() {
        // Maps each full name to the start index of its last-name token in the text, or to -1 when
        // every occurrence is already claimed. A person whose token does not occur at all gets no
        // entry. A repeated full name overwrites its earlier entry.
        Map<String, Integer> personPosition = new HashMap<>();
        List<GroupRecord> groupRecords = getGroupRecords();
        String text = obj.getAttributeValues().get(textAttr.getId()).getString();
        VBox personsVBox = ComponentUtil.createDataVBox();
        HBox hBox = ComponentUtil.createHBox();
        hBox.setSpacing(80);
        for(GroupRecord gr : groupRecords) {
            AttributeValue value = gr.getAttributeValues().get(nerEntityAttr.getId());
            if(value != null && value.getDictionary() != null) {
                String fullName = value.getDictionary().getName();
                // The token is the first space-separated word of the trimmed name, so "X Y" gives
                // "X".
                String lastName = fullName.trim().split(" ")[0];
                if(text.contains(lastName)) {
                    // Example: two people whose names both start with "X", with "X" at indices 4
                    // and 20. The first person takes 4. For the second, 4 is already a value in
                    // the map, so the loop advances to 20. If no free occurrence is left, indexOf
                    // returns -1 and the loop stops.
                    int pos = text.indexOf(lastName);
                    int res = 0;
                    // skip occurrences already assigned to another person
                    while(res != -1) {
                        if(personPosition.containsValue(pos) && pos != -1)
                            pos = text.indexOf(lastName, pos+1);
                        else
                            res = -1;
                    }
                    personPosition.put(fullName, pos);
                }
                // The row is flushed before a field is added, so each row holds at most three
                // fields; seven people give rows of 3, 3 and 1, and the last row is added after
                // the loop.
                if(hBox.getChildren().size() == 3) {
                    personsVBox.getChildren().add(hBox);
                    hBox = ComponentUtil.createHBox();
                    hBox.setSpacing(80);
                }
                // Every person with a dictionary value gets a field holding the full name, whether
                // or not the name was found in the text.
                TextField person = new LocalizationTextField(value.getDictionary().getName());
                ComponentUtil.setNodeWidth(person, 250.0);
                hBox.getChildren().add(person);
            }
        }
        if(hBox.getChildren().size() != 0)
            personsVBox.getChildren().add(hBox);
        // The text view is fixed at 300 px high. Its content is the HTML fragment from
        // buildMarkedText.
        WebView web = new WebView();
        WebEngine webEngine = web.getEngine();
        webEngine.loadContent(buildMarkedText(text, personPosition));
        web.setMaxHeight(300.0);
        web.setMinHeight(300.0);
        Text title = new Text("Распознанные персоны:");
        title.setFont(Font.font("Arial", FontWeight.BOLD, 12));
        HBox texthBox = ComponentUtil.createHBox();
        texthBox.setAlignment(Pos.CENTER);
        texthBox.getChildren().add(title);
        // Order on screen: the marked text, then the title, then the rows of names.
        content.getChildren().addAll(web, texthBox, personsVBox);
        ScrollPane sp = new ScrollPane(content);
        sp.setFitToWidth(true);
        sp.setFitToHeight(true);

        getChildren().add(sp);
    }

    /**
     * Fetches page 1 with Integer.MAX_VALUE as the size, so all records for this object in the
     * person attribute's group are returned, via the object block that holds that group. On any
     * exception it logs and returns the empty list, and the pane then shows the plain text with no
     * names.
     */
    private List<GroupRecord> getGroupRecords() {
        List<GroupRecord> records = new ArrayList<>();
        try {
            records = KaisaServer.getGroupRecordList(
                    obj.getId(),
                    obj.getObjTypeId(),
                    objType.getObjectBlockByGroupId(nerEntityAttr.getGroup().getId()).getId(),
                    nerEntityAttr.getGroup().getId(), 1, Integer.MAX_VALUE);
        } catch (Exception exception) {
            log.error("Не удалось получить групповые записи");
        }
        return records;
    }

    /**
     * Entries at -1 are dropped, and the rest are sorted by position into a LinkedHashMap that
     * keeps that order. Text between matches is copied escaped, and each match is wrapped in bold,
     * italic and underline; a match starting before lastPos is skipped. Example: "A met B" with A
     * at 0 and B at 6 gives a marked "A", then " met ", then a marked "B", and lastPos ends at 7,
     * equal to the length, so nothing trails.
     */
    private String buildMarkedText(String text, Map<String, Integer> personPos) {
        StringBuilder finalText = new StringBuilder();

        Map<String, Integer> persons = personPos.entrySet()
                .stream()
                .filter(p -> p.getValue() != -1)
                .sorted(Map.Entry.comparingByValue())
                .collect(
                        Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));

        int lastPos = 0;
        for(var entry: persons.entrySet()) {
            // The token is recomputed exactly as in init, so its length matches the occurrence
            // whose index was stored.
            String key = entry.getKey().trim().split(" ")[0];
            int pos = entry.getValue();
            if(pos < lastPos)
                continue;
            if(pos != lastPos)
                finalText.append(escapeHtml(text.substring(lastPos, pos)));
            finalText.append("<b><i><u>" + escapeHtml(key) + "</u></i></b>");
            lastPos = pos + key.length();
        }
        if(lastPos < text.length())
            finalText.append(escapeHtml(text.substring(lastPos)));
        return finalText.toString();
    }

    /**
     * The five HTML-special characters are replaced, so the object's text is displayed literally
     * and only the tags added in buildMarkedText act as markup.
     */
    private static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
