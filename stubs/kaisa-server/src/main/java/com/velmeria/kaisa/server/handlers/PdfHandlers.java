// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers;

import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.AttributeValue;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.RequestType;
import com.velmeria.kaisa.model.process.pdf.ContentPoint;
import com.velmeria.kaisa.server.HandlerModule;
import com.velmeria.kaisa.server.Request;
import com.velmeria.kaisa.server.RequestDispatcher;
import com.velmeria.kaisa.server.ServerContext;
import com.velmeria.kaisa.server.handlers.actions.Actions;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.websocket.server.ServerContainer;

import com.google.gson.Gson;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * PDF файловых атрибутов (PDFBox): HTTP /v1/pdf/page (страница изображением PNG), GETPDFPAGECOUNT,
 * GETPDFPAGETEXT, GETPDFTOMETEXT, GETPDFCONTENT (оглавление из закладок PDF), SAVEFULLPDFTEXT.
 * Номера страниц - с 1.
 */
public class PdfHandlers implements HandlerModule {
    private static final Logger log = LogManager.getLogger(PdfHandlers.class);

    /** Разрешение страницы для просмотра */
    private static final float PAGE_DPI = 110;
    /** Разделитель страниц в GETPDFTOMETEXT (ProcessAttachedPDFController.pageDelimiter) */
    private static final String PAGE_END = "___PDF_PAGE_END___";
    /** Корень оглавления без пунктов (ProcessPDFController) */
    private static final int NO_CONTENTS = -10;

    private ObjectStore objects;
    private FileStore files;
    private OcrIndex ocr;
    private final Gson gson = new Gson();

    @Override
    public void register(RequestDispatcher dispatcher, ServerContext context) {
        objects = ObjectStore.of(context.getStore());
        files = FileStore.get(context);
        ocr = OcrIndex.get(files);
        dispatcher.register(RequestType.GETPDFPAGECOUNT, request -> {
            try (PDDocument document = load(request)) {
                return document.getNumberOfPages();
            }
        });
        dispatcher.register(RequestType.GETPDFPAGETEXT, this::getPageText);
        dispatcher.register(RequestType.GETPDFTOMETEXT, this::getTomeText);
        dispatcher.register(RequestType.GETPDFCONTENT, this::getContent);
        dispatcher.register(RequestType.SAVEFULLPDFTEXT, this::saveFullText);
    }

    @Override
    public void addEndpoints(ServletContextHandler servletContext, ServerContainer container, ServerContext context) {
        // /v1/pdf/page?objId&attributeId&serialNumber&storageId&pageNum: страница PNG (PdfRepositoryHttp)
        servletContext.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                try {
                    String serial = request.getParameter("serialNumber");
                    byte[] png;
                    try (PDDocument document = PDDocument.load(files.existing(Long.valueOf(request.getParameter("objId")),
                            Long.valueOf(request.getParameter("attributeId")),
                            serial != null && !serial.isEmpty() ? Long.valueOf(serial) : 1L))) {
                        BufferedImage image = new PDFRenderer(document).renderImageWithDPI(
                                Integer.parseInt(request.getParameter("pageNum")) - 1, PAGE_DPI, ImageType.RGB);
                        png = FileStore.encode(image, "png");
                    }
                    response.setContentType("image/png");
                    response.setContentLength(png.length);
                    try (OutputStream out = response.getOutputStream()) {
                        out.write(png);
                    }
                } catch (Exception e) {
                    log.error(request.getRequestURI() + "?" + request.getQueryString(), e);
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getMessage()));
                }
            }
        }), "/v1/pdf/page");
    }

    /**
     * PDF из параметров запроса [objId, attributeId, serial, storageId, ...]
     */
    private PDDocument load(Request request) throws IOException {
        return PDDocument.load(files.existing(request.number(0), request.number(1), request.number(2)));
    }

    /**
     * GETPDFPAGETEXT [objId, attributeId, serial, storageId, страница, getFullText (0/1), callOcr]: текст страницы.
     * callOcr и файл распознан - распознанный текст страницы, иначе текстовый слой PDF.
     * getFullText = 1 - текст как есть, по строкам; 0 - одной строкой (переносы слов сняты, пробелы схлопнуты)
     */
    private Object getPageText(Request request) throws Exception {
        int page = request.param(4, Integer.class);
        boolean full = request.param(5, Integer.class) == 1;
        String text = null;
        if (Boolean.TRUE.equals(request.param(6, Boolean.class))) {
            OcrIndex.Document document = ocr.document(request.number(0), request.number(1), request.number(2));
            if (document != null && page <= document.getPages().size()) {
                text = document.getPages().get(page - 1).getText();
            }
        }
        if (text == null) {
            try (PDDocument document = load(request)) {
                text = text(document, page);
            }
        }
        return full ? text : flat(text);
    }

    /**
     * GETPDFTOMETEXT [objId, attributeId, serial, storageId, с страницы, по страницу, getFullText, usePdfTextUtil]:
     * тексты страниц, каждый с разделителем ___PDF_PAGE_END___ в конце
     */
    private Object getTomeText(Request request) throws Exception {
        boolean full = request.param(6, Integer.class) == 1;
        StringBuilder text = new StringBuilder();
        try (PDDocument document = load(request)) {
            int end = Math.min(request.param(5, Integer.class), document.getNumberOfPages());
            for (int page = request.param(4, Integer.class); page <= end; page++) {
                String pageText = text(document, page);
                text.append(full ? pageText : flat(pageText)).append(PAGE_END);
            }
        }
        return text.toString();
    }

    private static String text(PDDocument document, int page) throws IOException {
        PDFTextStripper stripper = new PDFTextStripper();
        stripper.setSortByPosition(true);
        stripper.setStartPage(page);
        stripper.setEndPage(page);
        return stripper.getText(document);
    }

    /**
     * Текст одной строкой: перенос слова по дефису снят, пробельные символы схлопнуты
     */
    private static String flat(String text) {
        return text.replaceAll("(\\p{L})-\\r?\\n(\\p{L})", "$1$2").replaceAll("\\s+", " ").trim();
    }

    /**
     * GETPDFCONTENT [objId, attributeId, serial, storageId]: оглавление по закладкам PDF - дерево
     * DefaultMutableTreeNode, в узлах JSON ContentPoint (Contents.convertJSONToContentPoints). Корень - уровень -1,
     * закладки верхнего уровня - 0, вложенные - 1, 2 ...; страницы с 1, конец пункта - до следующего пункта его уровня.
     * Без закладок - один корень с уровнем -10.
     */
    private Object getContent(Request request) throws Exception {
        try (PDDocument document = load(request)) {
            int pages = document.getNumberOfPages();
            ContentPoint rootPoint = point(1, "", NO_CONTENTS, pages);
            DefaultMutableTreeNode root = new DefaultMutableTreeNode();
            if (document.getDocumentCatalog().getDocumentOutline() != null
                    && document.getDocumentCatalog().getDocumentOutline().getFirstChild() != null) {
                rootPoint.setIndentationLevel(-1);
                List<ContentPoint> all = new ArrayList<>();
                addItems(document, document.getDocumentCatalog().getDocumentOutline(), root, 0, all);
                // конец пункта - страница перед следующим пунктом того же или более высокого уровня (вложенные
                // пункты входят в него), у последнего - последняя страница
                for (int i = 0; i < all.size(); i++) {
                    ContentPoint next = null;
                    for (int j = i + 1; j < all.size() && next == null; j++) {
                        if (all.get(j).getIndentationLevel() <= all.get(i).getIndentationLevel()) {
                            next = all.get(j);
                        }
                    }
                    all.get(i).setEndPageNo(next != null ? Math.max(all.get(i).getPageNo(), next.getPageNo() - 1) : pages);
                }
                setJson(root);
            }
            root.setUserObject(gson.toJson(rootPoint));
            return root;
        }
    }

    private void addItems(PDDocument document, PDOutlineNode parent, DefaultMutableTreeNode node, int level, List<ContentPoint> all) throws IOException {
        for (PDOutlineItem item : parent.children()) {
            int page = item.findDestinationPage(document) != null
                    ? document.getPages().indexOf(item.findDestinationPage(document)) + 1 : 1;
            ContentPoint point = point(page, item.getTitle(), level, page);
            all.add(point);
            DefaultMutableTreeNode child = new DefaultMutableTreeNode(point);
            node.add(child);
            addItems(document, item, child, level + 1, all);
        }
    }

    /**
     * Пункты дерева (кроме корня) - в JSON
     */
    private void setJson(DefaultMutableTreeNode node) {
        for (int i = 0; i < node.getChildCount(); i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
            setJson(child);
            child.setUserObject(gson.toJson(child.getUserObject()));
        }
    }

    /**
     * ContentPoint (его конструкторы закрыты в пакете 001) через JSON
     */
    private ContentPoint point(int pageNo, String value, int level, int endPageNo) {
        ContentPoint point = gson.fromJson("{}", ContentPoint.class);
        point.setPageNo(pageNo);
        point.setContentValue(value);
        point.setIndentationLevel(level);
        point.setEndPageNo(endPageNo);
        return point;
    }

    /**
     * SAVEFULLPDFTEXT [objId тома, User, Language]: полный текст тома - полные тексты (FULLTEXT) его страниц
     * (объекты типа PAGES, ссылающиеся на том, по номеру скана NUMBSCAN) - в атрибут FULLTEXT тома
     */
    private Object saveFullText(Request request) throws Exception {
        Long objId = request.number(0);
        Obj tome = objects.require(objId);
        Attribute tomeText = objects.type(tome.getObjTypeId()).getAttributeBySystemName("FULLTEXT");
        ObjType pageType = objects.type("PAGES");
        Attribute pageText = pageType.getAttributeBySystemName("FULLTEXT");
        Attribute pageScan = pageType.getAttributeBySystemName("NUMBSCAN");
        String text = objects.getStore().getObjects().values().stream()
                .filter(obj -> pageType.getId().equals(obj.getObjTypeId()))
                .filter(obj -> obj.getAttributeValues().values().stream()
                        .anyMatch(value -> value != null && value.getDictionary() != null && objId.equals(value.getDictionary().getId())))
                .sorted(Comparator.comparing(obj -> {
                    AttributeValue scan = obj.getAttributeValues().get(pageScan.getId());
                    return scan != null && scan.getDecimal() != null ? scan.getDecimal() : BigDecimal.ZERO;
                }))
                .map(obj -> obj.getStringValue(pageText.getId()))
                .filter(value -> value != null && !value.isEmpty())
                .collect(Collectors.joining("\n\n"));
        tome.setValue(tomeText.getId(), text);
        return Actions.ok(objId);
    }
}
