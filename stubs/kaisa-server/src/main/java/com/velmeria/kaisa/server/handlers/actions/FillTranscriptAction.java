// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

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
        return Actions.ok(Actions.advanceDialog("fillTranscript", Map.of()));
    }
}
