// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers;

import com.velmeria.kaisa.util.FileUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import com.google.gson.Gson;

import lombok.Data;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/**
 * Распознанный текст файлов (OCR). После загрузки изображения или PDF файл обрабатывается в фоне:
 * у страниц PDF с текстом слова и их места берутся из PDF (PDFBox), страницы без текста и изображения
 * распознаёт Tesseract (программа tesseract, языки rus+eng), вызываемый процессом.
 * Результат - рядом с файлом: .ocr.json (текст и слова страниц, места слов - доли ширины и высоты страницы)
 * и .ocr.pdf (PDF с текстовым слоем, его отдаёт /getFile?isOCR=true).
 */
public class OcrIndex {
    private static final Logger log = LogManager.getLogger(OcrIndex.class);

    /** Языки распознавания Tesseract */
    private static final String LANGUAGES = "rus+eng";
    /** Разрешение, с которым страница PDF без текста отдаётся на распознавание */
    private static final float OCR_DPI = 300;

    private static OcrIndex instance;

    private final FileStore files;
    private final Gson gson = new Gson();
    // распознавание - по одному файлу за раз
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ocr");
        thread.setDaemon(true);
        return thread;
    });

    private OcrIndex(FileStore files) {
        this.files = files;
    }

    public static synchronized OcrIndex get(FileStore files) {
        if (instance == null) {
            instance = new OcrIndex(files);
        }
        return instance;
    }

    /**
     * Слово страницы и его место: доли ширины и высоты страницы, от левого верхнего угла
     */
    @Data
    public static class Word {
        private final String text;
        private final float x, y, width, height;
    }

    /**
     * Распознанная страница: текст по строкам и слова
     */
    @Data
    public static class Page {
        private String text = "";
        private List<Word> words = new ArrayList<>();
    }

    /**
     * Распознанный файл: страницы по порядку (у изображения - одна, у многостраничного TIFF - несколько)
     */
    @Data
    public static class Document {
        private List<Page> pages = new ArrayList<>();
    }

    /**
     * Поставить файл в очередь распознавания (изображения и PDF)
     */
    public void submit(Long objId, Long attributeId, Long serial) {
        String ext = files.ext(objId, attributeId, serial);
        if (FileUtil.isImageFile(ext) || FileUtil.isPdfFile(ext)) {
            String key = FileStore.key(objId, attributeId, serial);
            executor.execute(() -> {
                try {
                    process(key, FileUtil.isPdfFile(ext));
                    log.info("Распознан текст файла " + key);
                } catch (Exception e) {
                    log.error("Текст файла " + key + " не распознан", e);
                }
            });
        }
    }

    /**
     * Распознанный текст файла; null, если файл не распознан
     */
    public Document document(Long objId, Long attributeId, Long serial) throws IOException {
        String json = files.readText(files.side(FileStore.key(objId, attributeId, serial), ".ocr.json"));
        return json != null ? gson.fromJson(json, Document.class) : null;
    }

    private void process(String key, boolean pdf) throws Exception {
        File file = files.file(key);
        File work = Files.createTempDirectory(files.getFolder().toPath(), "ocr").toFile();
        try {
            Document document = new Document();
            if (pdf) {
                processPdf(file, work, document, files.side(key, ".ocr.pdf"));
            } else {
                document.getPages().addAll(tesseract(file, new File(work, "page")));
                Files.move(new File(work, "page.pdf").toPath(), files.side(key, ".ocr.pdf").toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            files.writeText(files.side(key, ".ocr.json"), gson.toJson(document));
        } finally {
            File[] left = work.listFiles();
            if (left != null) {
                for (File f : left) {
                    Files.deleteIfExists(f.toPath());
                }
            }
            Files.deleteIfExists(work.toPath());
        }
    }

    /**
     * PDF: слова страниц с текстом - из PDF, страницы без текста - через Tesseract;
     * PDF с текстовым слоем - исходные страницы и распознанные
     */
    private void processPdf(File file, File work, Document document, File ocrPdf) throws Exception {
        List<PDDocument> recognized = new ArrayList<>();
        try (PDDocument source = PDDocument.load(file); PDDocument result = new PDDocument()) {
            PDFRenderer renderer = new PDFRenderer(source);
            for (int i = 0; i < source.getNumberOfPages(); i++) {
                Page page = pdfPage(source, i);
                if (page.getWords().isEmpty()) {
                    BufferedImage image = renderer.renderImageWithDPI(i, OCR_DPI, ImageType.RGB);
                    File png = new File(work, "page" + i + ".png");
                    ImageIO.write(image, "png", png);
                    page = tesseract(png, new File(work, "page" + i)).get(0);
                    PDDocument pageDocument = PDDocument.load(new File(work, "page" + i + ".pdf"));
                    recognized.add(pageDocument);
                    result.importPage(pageDocument.getPage(0));
                } else {
                    result.importPage(source.getPage(i));
                }
                document.getPages().add(page);
            }
            result.save(ocrPdf);
        } finally {
            for (PDDocument pageDocument : recognized) {
                pageDocument.close();
            }
        }
    }

    /**
     * Слова и текст страницы PDF (номер с 0) по его текстовому слою
     */
    private static Page pdfPage(PDDocument source, int index) throws IOException {
        Page page = new Page();
        PDPage pdPage = source.getPage(index);
        boolean turned = pdPage.getRotation() % 180 != 0;
        float pageWidth = turned ? pdPage.getCropBox().getHeight() : pdPage.getCropBox().getWidth();
        float pageHeight = turned ? pdPage.getCropBox().getWidth() : pdPage.getCropBox().getHeight();
        PDFTextStripper stripper = new PDFTextStripper() {
            @Override
            protected void writeString(String text, List<TextPosition> positions) throws IOException {
                super.writeString(text, positions);
                StringBuilder word = new StringBuilder();
                float left = 0, top = 0, right = 0, bottom = 0;
                for (TextPosition position : positions) {
                    String unicode = position.getUnicode();
                    if (unicode.isBlank()) {
                        addWord(word, left, top, right, bottom);
                        word.setLength(0);
                        continue;
                    }
                    float x = position.getXDirAdj();
                    float y = position.getYDirAdj() - position.getHeightDir();
                    if (word.length() == 0) {
                        left = x;
                        top = y;
                        right = x + position.getWidthDirAdj();
                        bottom = position.getYDirAdj();
                    } else {
                        top = Math.min(top, y);
                        right = x + position.getWidthDirAdj();
                        bottom = Math.max(bottom, position.getYDirAdj());
                    }
                    word.append(unicode);
                }
                addWord(word, left, top, right, bottom);
            }

            private void addWord(StringBuilder word, float left, float top, float right, float bottom) {
                if (word.length() > 0) {
                    page.getWords().add(new Word(word.toString(), left / pageWidth, top / pageHeight,
                            (right - left) / pageWidth, (bottom - top) / pageHeight));
                }
            }
        };
        stripper.setSortByPosition(true);
        stripper.setStartPage(index + 1);
        stripper.setEndPage(index + 1);
        page.setText(stripper.getText(source));
        return page;
    }

    /**
     * Распознать изображение программой tesseract: страницы с текстом по строкам и словами (из TSV)
     * и PDF с текстовым слоем
     *
     * @param image файл изображения
     * @param base  путь результатов без расширения (base.tsv, base.pdf)
     */
    private static List<Page> tesseract(File image, File base) throws Exception {
        run(Arrays.asList("tesseract", image.getPath(), base.getPath(), "-l", LANGUAGES, "tsv", "pdf"));
        // страницы TSV: уровень 1 - страница (размеры), уровень 5 - слово; строки текста - по номерам блока, абзаца, строки
        Map<Integer, Page> pages = new LinkedHashMap<>();
        Map<Integer, float[]> sizes = new HashMap<>();
        Map<Integer, String> lastLines = new HashMap<>();
        List<String> rows = Files.readAllLines(new File(base.getPath() + ".tsv").toPath(), StandardCharsets.UTF_8);
        for (String row : rows.subList(1, rows.size())) {
            String[] cells = row.split("\t", -1);
            if (cells.length < 12) {
                continue;
            }
            int level = Integer.parseInt(cells[0]);
            int pageNum = Integer.parseInt(cells[1]);
            float left = Float.parseFloat(cells[6]);
            float top = Float.parseFloat(cells[7]);
            float width = Float.parseFloat(cells[8]);
            float height = Float.parseFloat(cells[9]);
            String word = cells[11].trim();
            Page page = pages.computeIfAbsent(pageNum, n -> new Page());
            if (level == 1) {
                sizes.put(pageNum, new float[]{width, height});
            } else if (level == 5 && !word.isEmpty()) {
                float[] size = sizes.get(pageNum);
                page.getWords().add(new Word(word, left / size[0], top / size[1], width / size[0], height / size[1]));
                String line = cells[2] + "_" + cells[3] + "_" + cells[4];
                String text = page.getText();
                if (!text.isEmpty()) {
                    text += line.equals(lastLines.get(pageNum)) ? " " : "\n";
                }
                page.setText(text + word);
                lastLines.put(pageNum, line);
            }
        }
        return new ArrayList<>(pages.values());
    }

    /**
     * Текст изображения (tesseract, вывод в stdout)
     *
     * @param psm режим разбиения страницы Tesseract (--psm); null - по умолчанию
     */
    public static String text(File image, Long psm) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("tesseract", image.getPath(), "stdout", "-l", LANGUAGES));
        if (psm != null) {
            command.add("--psm");
            command.add(psm.toString());
        }
        return run(command).trim();
    }

    /**
     * Запуск программы; её вывод (stdout). Исключение, если она завершилась с ошибкой
     */
    private static String run(List<String> command) throws Exception {
        File errors = File.createTempFile("tesseract", ".log");
        try {
            Process process = new ProcessBuilder(command).redirectError(errors).start();
            byte[] output = process.getInputStream().readAllBytes();
            if (!process.waitFor(10, TimeUnit.MINUTES) || process.exitValue() != 0) {
                throw new IOException(String.join(" ", command) + ": "
                        + new String(Files.readAllBytes(errors.toPath()), StandardCharsets.UTF_8).trim());
            }
            return new String(output, StandardCharsets.UTF_8);
        } finally {
            Files.deleteIfExists(errors.toPath());
        }
    }
}
