/*
 * Uploads a generated two-page PDF and a generated PNG to the stub and checks how the server
 * serves and searches them. The PDF is checked for page count, page text and a page rendered as an
 * image. Both files are then searched for a word and its highlight positions, after awaitOcr has
 * polled until the server reports the file processed. Lowercase search terms are used against
 * capitalized text in both files.
 */
package com.velmeria.kaisa.desktopClient.service;

import com.velmeria.kaisa.desktopClient.ServerTestBase;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.repository.PdfRepositoryHttp;
import com.velmeria.kaisa.model.ocr.OCRHighlightData;
import com.velmeria.kaisa.model.ocr.OCRResultData;
import com.velmeria.kaisa.util.OCRUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.Test;
import org.springframework.web.client.RestTemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Просмотр PDF и изображений, поиск по распознанному тексту (работа 48) через KaisaServer и PdfService:
 * число страниц и текст страницы PDF, страница изображением (/v1/pdf/page), поиск слова и его подсветка
 * в PDF (текстовый слой) и в изображении (Tesseract на сервере). Объекты "Опись дел фонда 2, 3" (50002, 50003).
 */
public class PdfOcrJobsTest extends ServerTestBase {
    private static final long FILE_ATTRIBUTE = 5002L;

    @Test
    public void pdfPagesTextAndOcrSearch() throws Exception {
        showMainWindow();
        File dir = Files.createTempDirectory("pdf").toFile();
        File pdf = new File(dir, "volume.pdf");
        // Each string becomes one page, so only the second page contains "Inventory", and every
        // search below expects a single hit there.
        try (PDDocument document = new PDDocument()) {
            for (String text : new String[]{"Order on the archive", "Inventory of the fund"}) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
                    stream.beginText();
                    stream.setFont(PDType1Font.HELVETICA, 20);
                    // Text starts 72 points from the left and 700 from the bottom, within the
                    // default page size.
                    stream.newLineAtOffset(72, 700);
                    stream.showText(text);
                    stream.endText();
                }
            }
            document.save(pdf);
        }
        assertTrue(FileService.saveFile(50002L, FILE_ATTRIBUTE, 1L, null, pdf, 50L));

        assertEquals(Integer.valueOf(2), KaisaServer.getPDFPageCount(50002L, FILE_ATTRIBUTE, 1L, null));
        assertTrue(KaisaServer.getPDFPageText(50002L, FILE_ATTRIBUTE, 1L, null, 2, 1, false).contains("Inventory"));
        // The PDF service is built directly over an HTTP repository with a plain RestTemplate; the
        // bytes returned for page 2 must decode as an image wider than 500 pixels.
        byte[] page = new PdfServiceImpl(new PdfRepositoryHttp(new RestTemplate()))
                .getRawPdfPage(50002L, FILE_ATTRIBUTE, 1L, null, 2).get();
        assertTrue(ImageIO.read(new ByteArrayInputStream(page)).getWidth() > 500);

        awaitOcr(50002L);
        List<OCRResultData> pages = KaisaServer.getOCRPages(50002L, FILE_ATTRIBUTE, 1L, Collections.singletonList("inventory"));
        // The single hit is on the second page, which getOCRPages reports as page number 1 while
        // the highlight call below names it 2.
        assertEquals(1, pages.size());
        assertEquals(Integer.valueOf(1), pages.get(0).getPageNo());
        List<OCRHighlightData> highlight = KaisaServer.getOCRHighlight(50002L, FILE_ATTRIBUTE, 1L, null,
                Collections.singletonList(2), OCRUtil.createHighlightString(Collections.singletonList("inventory")));
        assertEquals(1, highlight.size());
        assertEquals(Integer.valueOf(2), highlight.get(0).getPageNum());

        // изображение: текст распознаёт Tesseract
        File png = new File(dir, "scan.png");
        // Large black text on a wide white image, drawn from x = 60 of 1400, so that recognition
        // has clear input.
        BufferedImage image = new BufferedImage(1400, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 1400, 400);
        graphics.setColor(Color.BLACK);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 72));
        graphics.drawString("ARCHIVE INVENTORY", 60, 220);
        graphics.dispose();
        ImageIO.write(image, "png", png);
        assertTrue(FileService.saveFile(50003L, FILE_ATTRIBUTE, 1L, null, png, 50L));
        awaitOcr(50003L);
        // A null serial searches every file of the attribute; the hit is reported with serial 1.
        pages = KaisaServer.getOCRPages(50003L, FILE_ATTRIBUTE, null, Collections.singletonList("inventory"));
        assertEquals(1, pages.size());
        assertEquals(Long.valueOf(1), pages.get(0).getSerialNumber());
        highlight = KaisaServer.getOCRHighlight(50003L, FILE_ATTRIBUTE, 1L, null,
                Collections.singletonList(1), OCRUtil.createHighlightString(Collections.singletonList("inventory")));
        assertFalse(highlight.isEmpty());
        // The highlight must begin past 0.2, to the right of where "ARCHIVE " begins, so the box
        // belongs to the second word of the line.
        assertTrue(highlight.get(0).getLeftX() > 0.2);
    }

    private static void awaitOcr(Long objId) throws Exception {
        // Polls every 100 ms up to 600 times (about 60 seconds), then asserts once more so that a
        // timeout fails with an assertion.
        for (int i = 0; i < 600 && !KaisaServer.isOCRProcessed(objId, FILE_ATTRIBUTE, 1L); i++) {
            Thread.sleep(100);
        }
        assertTrue(KaisaServer.isOCRProcessed(objId, FILE_ATTRIBUTE, 1L));
    }
}
