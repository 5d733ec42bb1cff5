// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers;

import com.velmeria.kaisa.model.RequestType;
import com.velmeria.kaisa.model.ocr.OCRHighlightData;
import com.velmeria.kaisa.model.ocr.OCRResultData;
import com.velmeria.kaisa.server.HandlerModule;
import com.velmeria.kaisa.server.Request;
import com.velmeria.kaisa.server.RequestDispatcher;
import com.velmeria.kaisa.server.ServerContext;
import com.velmeria.kaisa.util.OCRUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Распознанный текст (см. {@link OcrIndex}): ISOCRPROCESSED, поиск страниц со словами GETOCROBJECTPAGES,
 * места слов на страницах GETOCRHIGHLIGHT и GETINDEXHIGHLIGHT, распознавание блоков страницы GETTESSERACTTEXT.
 * Слова сравниваются без учёта регистра.
 */
public class OcrHandlers implements HandlerModule {
    private static final Logger log = LogManager.getLogger(OcrHandlers.class);

    private FileStore files;
    private OcrIndex ocr;

    @Override
    public void register(RequestDispatcher dispatcher, ServerContext context) {
        files = FileStore.get(context);
        ocr = OcrIndex.get(files);
        // [objId, attributeId, serial]; serial null - распознан ли хотя бы один файл атрибута
        dispatcher.register(RequestType.ISOCRPROCESSED, request -> keys(request.number(0), request.number(1), request.number(2)).stream()
                .anyMatch(key -> files.side(key, ".ocr.json").isFile()));
        dispatcher.register(RequestType.GETOCROBJECTPAGES, this::getPages);
        dispatcher.register(RequestType.GETOCRHIGHLIGHT, request -> {
            List<String> words = new ArrayList<>();
            for (String word : OCRUtil.getHighlightString(request.string(5))) {
                words.add(word.toLowerCase(Locale.ROOT));
            }
            return highlight(request, word -> words.stream().anyMatch(word::contains));
        });
        dispatcher.register(RequestType.GETINDEXHIGHLIGHT, this::getIndexHighlight);
        dispatcher.register(RequestType.GETTESSERACTTEXT, this::getTesseractText);
    }

    /**
     * Ключи файлов: один (serial задан) или все файлы атрибута
     */
    private List<String> keys(Long objId, Long attributeId, Long serial) {
        return serial != null ? Collections.singletonList(FileStore.key(objId, attributeId, serial)) : files.keys(objId, attributeId);
    }

    /**
     * GETOCROBJECTPAGES [objId, attributeId, serial или null, слова]: страницы, где есть все слова
     * (слово страницы содержит искомое). pageNo - номер страницы в файле с 0, serialNumber - строка группы файла
     */
    @SuppressWarnings("unchecked")
    private Object getPages(Request request) throws Exception {
        Long objId = request.number(0);
        Long attributeId = request.number(1);
        List<String> search = new ArrayList<>();
        for (String word : (List<String>) request.param(3, List.class)) {
            search.add(word.toLowerCase(Locale.ROOT));
        }
        ArrayList<OCRResultData> results = new ArrayList<>();
        for (String key : keys(objId, attributeId, request.number(2))) {
            Long serial = FileStore.serial(key);
            OcrIndex.Document document = ocr.document(objId, attributeId, serial);
            if (document == null) {
                continue;
            }
            for (int page = 0; page < document.getPages().size(); page++) {
                List<OcrIndex.Word> words = document.getPages().get(page).getWords();
                boolean all = search.stream().allMatch(s -> words.stream().anyMatch(w -> w.getText().toLowerCase(Locale.ROOT).contains(s)));
                if (all) {
                    OCRResultData result = new OCRResultData(objId, attributeId, serial, page);
                    result.setPlainNumber((long) results.size() + 1);
                    results.add(result);
                }
            }
        }
        return results;
    }

    /**
     * GETINDEXHIGHLIGHT [objId, attributeId, serial, storageId, страницы, условия, значения]:
     * LIKEB - слово начинается со значения, LIKEC - слово равно значению (знаки препинания по краям не считаются);
     * значение из нескольких слов ищется по словам
     */
    @SuppressWarnings("unchecked")
    private Object getIndexHighlight(Request request) throws Exception {
        List<String> conditions = request.param(5, List.class);
        List<String> values = request.param(6, List.class);
        return highlight(request, word -> {
            String bare = word.replaceAll("^\\p{Punct}+|\\p{Punct}+$", "");
            for (int c = 0; c < conditions.size(); c++) {
                for (String part : values.get(c).toLowerCase(Locale.ROOT).split("\\s+")) {
                    if ("LIKEC".equals(conditions.get(c)) ? bare.equals(part.replaceAll("^\\p{Punct}+|\\p{Punct}+$", "")) : word.startsWith(part)) {
                        return true;
                    }
                }
            }
            return false;
        });
    }

    /**
     * Места подходящих слов на страницах [objId, attributeId, serial, storageId, страницы (с 1), ...].
     * pageNum - номер страницы из запроса, место - доли ширины и высоты страницы
     */
    @SuppressWarnings("unchecked")
    private ArrayList<OCRHighlightData> highlight(Request request, Predicate<String> match) throws Exception {
        ArrayList<OCRHighlightData> result = new ArrayList<>();
        OcrIndex.Document document = ocr.document(request.number(0), request.number(1), request.number(2));
        if (document == null) {
            return result;
        }
        for (Integer pageNum : (List<Integer>) request.param(4, List.class)) {
            if (pageNum < 1 || pageNum > document.getPages().size()) {
                continue;
            }
            for (OcrIndex.Word word : document.getPages().get(pageNum - 1).getWords()) {
                if (match.test(word.getText().toLowerCase(Locale.ROOT))) {
                    result.add(new OCRHighlightData(pageNum, word.getX(), word.getY(), word.getHeight(), word.getWidth()));
                }
            }
        }
        return result;
    }

    /**
     * GETTESSERACTTEXT [адрес сервиса распознавания (не нужен: tesseract запускается здесь), JSON блоков
     * {width, height, tesseractBlockImages: [{id, modeCode (--psm), image (PNG в Base64)}]}]:
     * JSON {tesseractBlockTexts: [{id, text}], blocksWithErrors: [id]}
     */
    private Object getTesseractText(Request request) throws Exception {
        JsonObject info = JsonParser.parseString(request.string(1)).getAsJsonObject();
        JsonArray texts = new JsonArray();
        JsonArray errors = new JsonArray();
        for (JsonElement element : info.getAsJsonArray("tesseractBlockImages")) {
            JsonObject block = element.getAsJsonObject();
            long id = block.get("id").getAsLong();
            File png = File.createTempFile("block", ".png");
            try {
                Files.write(png.toPath(), Base64.getDecoder().decode(block.get("image").getAsString()));
                JsonObject text = new JsonObject();
                text.addProperty("id", id);
                text.addProperty("text", OcrIndex.text(png, block.has("modeCode") && !block.get("modeCode").isJsonNull()
                        ? block.get("modeCode").getAsLong() : null));
                texts.add(text);
            } catch (Exception e) {
                log.error("Блок " + id + " не распознан", e);
                errors.add(id);
            } finally {
                Files.deleteIfExists(png.toPath());
            }
        }
        JsonObject result = new JsonObject();
        result.add("tesseractBlockTexts", texts);
        result.add("blocksWithErrors", errors);
        return new Gson().toJson(result);
    }
}
