// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers;

import com.velmeria.kaisa.model.RequestType;
import com.velmeria.kaisa.server.HandlerModule;
import com.velmeria.kaisa.server.Request;
import com.velmeria.kaisa.server.RequestDispatcher;
import com.velmeria.kaisa.server.ServerContext;
import com.velmeria.kaisa.util.FileUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.DeploymentException;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpointConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Файлы атрибутов (см. {@link FileStore}): загрузка по websocket /file ({@link FileEndpoint}),
 * выдача по HTTP: /getFile (с Range; isOCR=true - PDF с распознанным текстом), /getCustomPreviewFile
 * (уменьшенная копия JPEG), /getStampFile (копия со штампом подписи), /getZip (все файлы атрибута);
 * запросы GETIMAGE, СONVERTIMAGE, ROTATEIMAGEPREVIEW, GETSTORAGEID.
 */
public class FileHandlers implements HandlerModule {
    private static final Logger log = LogManager.getLogger(FileHandlers.class);

    /** Размер уменьшенного изображения ("s." в GETIMAGE, превью PDF) */
    private static final int THUMBNAIL = 200;
    /** Шрифт штампа подписи (DejaVu из jasperreports-fonts: кириллица) */
    private static final String FONT = "/net/sf/jasperreports/fonts/dejavu/DejaVuSans.ttf";

    private FileStore files;

    @Override
    public void register(RequestDispatcher dispatcher, ServerContext context) {
        files = FileStore.get(context);
        dispatcher.register(RequestType.GETIMAGE, this::getImage);
        dispatcher.register(RequestType.СONVERTIMAGE, this::convertImage);
        dispatcher.register(RequestType.ROTATEIMAGEPREVIEW, request -> {
            String key = FileStore.key(request.number(0), request.number(1), request.number(2));
            String old = files.readText(files.side(key, ".rotation"));
            int degree = (old != null ? Integer.parseInt(old.trim()) : 0) + Integer.parseInt(request.string(4));
            files.writeText(files.side(key, ".rotation"), String.valueOf(Math.floorMod(degree, 360)));
            return Boolean.TRUE;
        });
        dispatcher.register(RequestType.GETSTORAGEID, request -> files.attribute(request.number(0), request.number(1)).getIdStorage());
    }

    @Override
    public void addEndpoints(ServletContextHandler servletContext, ServerContainer container, ServerContext context) throws DeploymentException {
        OcrIndex ocr = OcrIndex.get(files);
        container.addEndpoint(ServerEndpointConfig.Builder.create(FileEndpoint.class, "/file")
                .configurator(new ServerEndpointConfig.Configurator() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> T getEndpointInstance(Class<T> endpointClass) {
                        return (T) new FileEndpoint(files, ocr);
                    }
                })
                .build());
        servletContext.addServlet(new ServletHolder(new FileServlet(this::getFile)), "/getFile");
        servletContext.addServlet(new ServletHolder(new FileServlet(this::getPreviewFile)), "/getCustomPreviewFile");
        servletContext.addServlet(new ServletHolder(new FileServlet(this::getStampFile)), "/getStampFile");
        servletContext.addServlet(new ServletHolder(new FileServlet(this::getZip)), "/getZip");
    }

    /**
     * Ответ HTTP-запроса файла
     */
    @FunctionalInterface
    private interface FileResponse {
        void send(HttpServletRequest request, HttpServletResponse response, Long objId, Long attributeId, Long serial) throws Exception;
    }

    /**
     * Сервлет выдачи файла по параметрам idObject, idAttribute, serialNum; нет файла - 404, ошибка - 500
     */
    private static class FileServlet extends HttpServlet {
        private final FileResponse handler;

        FileServlet(FileResponse handler) {
            this.handler = handler;
        }

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            try {
                String serial = request.getParameter("serialNum");
                handler.send(request, response, Long.valueOf(request.getParameter("idObject")), Long.valueOf(request.getParameter("idAttribute")),
                        serial != null ? Long.valueOf(serial) : 1L);
            } catch (FileNotFoundException e) {
                log.warn(request.getRequestURI() + "?" + request.getQueryString() + ": " + e.getMessage());
                response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
            } catch (Exception e) {
                log.error(request.getRequestURI() + "?" + request.getQueryString(), e);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            }
        }
    }

    /**
     * /getFile: файл целиком или с байта N (Range: bytes=N-, ответ 206); isOCR=true - PDF с распознанным текстом
     */
    private void getFile(HttpServletRequest request, HttpServletResponse response, Long objId, Long attributeId, Long serial) throws Exception {
        File file = files.existing(objId, attributeId, serial);
        if ("true".equals(request.getParameter("isOCR"))) {
            file = files.side(file.getName(), ".ocr.pdf");
            if (!file.isFile()) {
                throw new FileNotFoundException("Распознанного файла " + FileStore.key(objId, attributeId, serial) + " нет");
            }
        }
        long start = 0;
        String range = request.getHeader("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            start = Math.min(Long.parseLong(range.substring("bytes=".length(), range.length() - 1)), file.length());
            response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
            response.setHeader("Content-Range", "bytes " + start + "-" + (file.length() - 1) + "/" + file.length());
        }
        response.setContentType("application/octet-stream");
        response.setContentLengthLong(file.length() - start);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = response.getOutputStream()) {
            in.seek(start);
            byte[] buffer = new byte[1024 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    /**
     * /getCustomPreviewFile: JPEG, большая сторона не больше previewFileSize точек
     */
    private void getPreviewFile(HttpServletRequest request, HttpServletResponse response, Long objId, Long attributeId, Long serial) throws Exception {
        BufferedImage image = files.image(objId, attributeId, serial, 150);
        send(response, FileStore.encode(FileStore.scale(image, Integer.parseInt(request.getParameter("previewFileSize").trim())), "jpeg"));
    }

    /**
     * /getStampFile: копия изображения или PDF со штампом подписи (certSerial, signed, issued, valid)
     * в правом нижнем углу (у PDF - на последней странице)
     */
    private void getStampFile(HttpServletRequest request, HttpServletResponse response, Long objId, Long attributeId, Long serial) throws Exception {
        File file = files.existing(objId, attributeId, serial);
        List<String> lines = Arrays.asList(
                "ДОКУМЕНТ ПОДПИСАН ЭЛЕКТРОННОЙ ПОДПИСЬЮ",
                "Сертификат: " + request.getParameter("certSerial"),
                "Владелец: " + request.getParameter("signed"),
                "Издатель: " + request.getParameter("issued"),
                "Действителен: " + request.getParameter("valid"));
        String ext = files.ext(objId, attributeId, serial);
        if (FileUtil.isPdfFile(ext)) {
            send(response, stampPdf(file, lines));
        } else {
            BufferedImage image = ImageIO.read(file);
            if (image == null) {
                throw new IOException("Штамп ставится только на изображение или PDF");
            }
            send(response, FileStore.encode(stampImage(image, lines), ext.equals("png") ? "png" : "jpeg"));
        }
    }

    private static byte[] stampPdf(File file, List<String> lines) throws IOException {
        try (PDDocument document = PDDocument.load(file); InputStream font = FileHandlers.class.getResourceAsStream(FONT)) {
            PDPage page = document.getPage(document.getNumberOfPages() - 1);
            PDType0Font pdFont = PDType0Font.load(document, font);
            PDRectangle box = page.getCropBox();
            float size = 8, leading = 10, margin = 20;
            float width = 0;
            for (String line : lines) {
                width = Math.max(width, pdFont.getStringWidth(line) / 1000 * size);
            }
            float height = leading * lines.size() + 6;
            float x = box.getUpperRightX() - margin - width - 8;
            float y = box.getLowerLeftY() + margin;
            try (PDPageContentStream stream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
                stream.setStrokingColor(0.1f, 0.2f, 0.7f);
                stream.setNonStrokingColor(0.1f, 0.2f, 0.7f);
                stream.setLineWidth(1.5f);
                stream.addRect(x, y, width + 8, height);
                stream.stroke();
                stream.beginText();
                stream.setFont(pdFont, size);
                stream.setLeading(leading);
                stream.newLineAtOffset(x + 4, y + height - leading);
                for (String line : lines) {
                    stream.showText(line);
                    stream.newLine();
                }
                stream.endText();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    private static BufferedImage stampImage(BufferedImage source, List<String> lines) throws Exception {
        BufferedImage image = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.drawImage(source, 0, 0, Color.WHITE, null);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        try (InputStream font = FileHandlers.class.getResourceAsStream(FONT)) {
            graphics.setFont(Font.createFont(Font.TRUETYPE_FONT, font).deriveFont(Math.max(10f, image.getWidth() / 60f)));
        }
        FontMetrics metrics = graphics.getFontMetrics();
        int width = 0;
        for (String line : lines) {
            width = Math.max(width, metrics.stringWidth(line));
        }
        int pad = metrics.getHeight() / 3;
        int height = metrics.getHeight() * lines.size() + 2 * pad;
        int x = image.getWidth() - width - 3 * pad;
        int y = image.getHeight() - height - pad;
        graphics.setColor(Color.WHITE);
        graphics.fillRect(x, y, width + 2 * pad, height);
        graphics.setColor(new Color(25, 50, 180));
        graphics.setStroke(new java.awt.BasicStroke(Math.max(2f, pad / 2f)));
        graphics.drawRect(x, y, width + 2 * pad, height);
        for (int i = 0; i < lines.size(); i++) {
            graphics.drawString(lines.get(i), x + pad, y + pad + metrics.getAscent() + i * metrics.getHeight());
        }
        graphics.dispose();
        return image;
    }

    /**
     * /getZip: zip всех файлов атрибута объекта (все строки группы), с длиной ответа
     */
    private void getZip(HttpServletRequest request, HttpServletResponse response, Long objId, Long attributeId, Long serial) throws Exception {
        List<String> keys = files.keys(objId, attributeId);
        if (keys.isEmpty()) {
            throw new FileNotFoundException("У атрибута " + attributeId + " объекта " + objId + " нет файлов");
        }
        File zip = File.createTempFile("files", ".zip");
        try {
            Set<String> names = new HashSet<>();
            try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
                for (String key : keys) {
                    Long keySerial = FileStore.serial(key);
                    String name = files.name(objId, attributeId, keySerial);
                    if (!names.add(name)) {
                        name = keySerial + "_" + name;
                        names.add(name);
                    }
                    out.putNextEntry(new ZipEntry(name));
                    Files.copy(files.file(key).toPath(), out);
                    out.closeEntry();
                }
            }
            response.setContentType("application/zip");
            response.setContentLengthLong(zip.length());
            try (OutputStream out = response.getOutputStream()) {
                Files.copy(zip.toPath(), out);
            }
        } finally {
            Files.deleteIfExists(zip.toPath());
        }
    }

    private static void send(HttpServletResponse response, byte[] data) throws IOException {
        response.setContentType("application/octet-stream");
        response.setContentLength(data.length);
        try (OutputStream out = response.getOutputStream()) {
            out.write(data);
        }
    }

    /**
     * GETIMAGE [objId, attributeId, serial, ext]: изображение PNG. ext - расширение файла с приставкой:
     * "s." - уменьшенное (превью в карточке и списке), "p." - страница для просмотра (у изображения - целиком);
     * у PDF - первая страница уменьшенной; у видео изображения нет (клиент покажет свою картинку)
     */
    private Object getImage(Request request) throws Exception {
        Long objId = request.number(0);
        Long attributeId = request.number(1);
        Long serial = request.number(2);
        String ext = request.string(3);
        String fileExt = FileUtil.getFileExt(ext) != null ? FileUtil.getFileExt(ext) : ext;
        if (FileUtil.isVideoFile(fileExt)) {
            throw new Exception("Изображения видеофайла нет");
        }
        boolean pdf = FileUtil.isPdfFile(files.ext(objId, attributeId, serial));
        BufferedImage image = files.image(objId, attributeId, serial, pdf ? 72 : 0);
        if (pdf || ext.startsWith("s.")) {
            image = FileStore.scale(image, THUMBNAIL);
        }
        return FileStore.encode(image, "png");
    }

    /**
     * СONVERTIMAGE [objId, attributeId, serial, формат ".tiff"/".jpeg"/".pdf"]: файл изображения в другом формате
     */
    private Object convertImage(Request request) throws Exception {
        Long objId = request.number(0);
        Long attributeId = request.number(1);
        Long serial = request.number(2);
        String format = request.string(3).replace(".", "").toLowerCase();
        if (format.equals("pdf")) {
            if (FileUtil.isPdfFile(files.ext(objId, attributeId, serial))) {
                return Files.readAllBytes(files.existing(objId, attributeId, serial).toPath());
            }
            BufferedImage image = files.image(objId, attributeId, serial, 150);
            try (PDDocument document = new PDDocument()) {
                PDPage page = new PDPage(new PDRectangle(image.getWidth(), image.getHeight()));
                document.addPage(page);
                PDImageXObject xObject = files.ext(objId, attributeId, serial).matches("jpe?g")
                        ? JPEGFactory.createFromImage(document, image) : LosslessFactory.createFromImage(document, image);
                try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
                    stream.drawImage(xObject, 0, 0, image.getWidth(), image.getHeight());
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                document.save(out);
                return out.toByteArray();
            }
        }
        return FileStore.encode(files.image(objId, attributeId, serial, 150), format.equals("jpg") ? "jpeg" : format.equals("tif") ? "tiff" : format);
    }
}
