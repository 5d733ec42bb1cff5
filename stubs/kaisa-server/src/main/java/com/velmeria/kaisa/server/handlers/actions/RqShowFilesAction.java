// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

import com.velmeria.kaisa.model.Command;
import com.velmeria.kaisa.model.Multimedia;
import com.velmeria.kaisa.model.MultimediaData;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.server.ServerContext;
import com.velmeria.kaisa.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Просмотр приложенных к запросу изображений и PDF одним окном просмотра (команда 4)
 */
public class RqShowFilesAction implements ServerAction {

    @Override
    public String name() {
        return "rqShowFiles";
    }

    @Override
    public Result run(ActionRequest request, ServerContext context) throws Exception {
        StoredObjects stored = new StoredObjects(context);
        ObjType type = stored.type("RQ");
        Obj rq = Requests.saved(stored, type, request);
        if (rq == null) {
            return Requests.notSaved("Вложения");
        }
        Long attribute = StoredObjects.attribute(type, "ATTFILE").getId();
        List<MultimediaData> pages = new ArrayList<>();
        for (RequestFiles.File file : RequestFiles.of(context, type, rq)) {
            if (FileUtil.isImageFile(file.getExt()) || FileUtil.isPdfFile(file.getExt())) {
                // у изображения - "p." и расширение (страница для просмотра), у PDF - "pdf"
                pages.add(new MultimediaData(rq.getId(), attribute, file.getSerial(), 0L,
                        file.getExt().equals("pdf") ? "pdf" : "p." + file.getExt(), 1, file.getName()));
            }
        }
        if (pages.isEmpty()) {
            return Actions.message(false, "Вложения", "К запросу № " + stored.name(rq) + " не приложены изображения или PDF");
        }
        Command command = new Command(Command.SHOW_MEDIA);
        command.setMultimedia(new Multimedia("Запрос № " + stored.name(rq), Multimedia.IMAGE, 1, pages));
        return Actions.ok(command);
    }
}
