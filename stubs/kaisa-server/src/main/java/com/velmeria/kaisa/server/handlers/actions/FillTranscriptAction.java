// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.server.ServerContext;

import java.util.Map;

/**
 * Заполнение расшифровок из текстовых файлов (действие списка): окно fillTranscript. Оно берёт список, из которого
 * вызвано действие (CommandService.getPane()), и пишет тексты файлов .txt группы ATTFILE в атрибут FULLTEXT
 */
public class FillTranscriptAction implements ServerAction {

    @Override
    public String name() {
        return "fillTranscript";
    }

    @Override
    public Result run(ActionRequest request, ServerContext context) throws Exception {
        ObjType type = new StoredObjects(context).getObjects().type(request.number("objectTypeId"));
        if (ArchiveCards.groupAttribute(type, "ATTFILE") == null || type.getAttributeBySystemName("FULLTEXT") == null) {
            return ArchiveCards.notApplicable("Заполнение расшифровок",
                    "У объектов этого вида нет файлов ATTFILE в группе или атрибута расшифровки FULLTEXT");
        }
        return Actions.ok(Actions.advanceDialog("fillTranscript", Map.of()));
    }
}
