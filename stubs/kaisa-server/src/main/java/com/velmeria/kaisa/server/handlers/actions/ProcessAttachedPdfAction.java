// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Command;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.server.ServerContext;

import java.util.Map;

/**
 * Обработка PDF, прикреплённых к делу (DOCUMENTS, группа DOCUM/TEXTDOCUM): окно processAttachedPDF.
 * Окно меняет тексты строк группы в объекте команды и сохраняет его, поэтому объект несёт все строки группы
 * (число строк -1: строки уже в объекте)
 */
public class ProcessAttachedPdfAction implements ServerAction {

    @Override
    public String name() {
        return "processAttachedPdf";
    }

    @Override
    public Result run(ActionRequest request, ServerContext context) throws Exception {
        StoredObjects stored = new StoredObjects(context);
        Obj document = ArchiveCards.object(stored, request);
        Attribute text = ArchiveCards.groupAttribute(stored.type("DOCUMENTS"), "TEXTDOCUM");
        Command command = ArchiveCards.dialog(stored, request, "processAttachedPDF", document, Map.of());
        Obj obj = command.getObj();
        Long groupId = text.getGroup().getId();
        obj.getGroupRecords(groupId).clear();
        StoredObjects.rows(document, text).forEach(row -> obj.getGroupRecords(groupId).put(row.getSerialNum(), stored.getObjects().row(obj, row)));
        obj.putGroupRecordCounts(groupId, -1L);
        return Actions.ok(command);
    }
}
