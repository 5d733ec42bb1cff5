/*
 * Prints barcode labels for objects, each a grayscale image with centred caption text above a Code
 * 128 barcode. printBarcode and printBarcodes pick a printer, either the configured default when
 * useDefaultPrinter is true or the one chosen in a settings dialog, and then call print for each
 * object. print sizes the image from application properties and picks the caption and the barcode
 * source by the object type's system name, reading values through KaisaServer. It then sends the
 * image to PrinterService and saves a PNG copy in the user's home directory. Exceptions inside
 * print are logged and shown as error dialogs rather than thrown.
 */
package com.velmeria.kaisa.desktopClient.service;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.controllers.PrintBarcodeController;
import com.velmeria.kaisa.desktopClient.ui.controllers.builder.WindowBuilder;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.util.StringUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;

import javax.imageio.ImageIO;
import javax.print.PrintService;

import lombok.NonNull;

import net.sourceforge.barbecue.Barcode;
import net.sourceforge.barbecue.BarcodeException;
import net.sourceforge.barbecue.BarcodeFactory;
import net.sourceforge.barbecue.output.OutputException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Сервис для работы со штрихкодами.
 *
 */
public class BarcodeService {

    /**
     * Логгер.
     */
    private static Logger log = LogManager.getLogger(BarcodeService.class);

    /**
     * Высота штрихкода.
     */
    private static final int BARCODE_HEIGHT = 100;

    /**
     * Напечатать штрихкод.
     *
     * @param obj объект, для которого находится штрихкод
     */
    public void printBarcode(final Obj obj, final ObjType objType) {
        PrintService printService = null;

        // The default printer is tried only when useDefaultPrinter equals true, ignoring case. The
        // dialog opens when that flag is off or the named printer is not installed, and if the
        // dialog returns nothing, no label is printed.
        final int countCopies = getDefaultCopiesCount();
        if (SettingsUtil.getSetting("useDefaultPrinter") != null
                && SettingsUtil.getSetting("useDefaultPrinter").equalsIgnoreCase("true")) {
            printService = getDefaultService();
        }

        if (printService == null) {
            final Optional<PrintService> printServiceOptional = showSettings();
            if (printServiceOptional.isPresent()) {
                printService = printServiceOptional.get();
            }
        }

        if (printService != null) {
            print(obj, objType, countCopies, printService);
        }
    }

    /**
     * Напечатать множество штрих-кодов.
     *
     * @param objs объекты, для которых находятся штрих-коды
     */
    public void printBarcodes(final List<Obj> objs, final ObjType objType) {
        // Uses the same printer choice as printBarcode, made once for the whole list. Each object
        // then gets its own print call with the same copies count, and because print handles its
        // own exceptions, one failing object does not stop the rest. An empty list still triggers
        // the printer choice.
        PrintService printService = null;
        final int countCopies = getDefaultCopiesCount();
        if (SettingsUtil.getSetting("useDefaultPrinter") != null
                && SettingsUtil.getSetting("useDefaultPrinter").equalsIgnoreCase("true")) {
            printService = getDefaultService();
        }

        if (printService == null) {
            final Optional<PrintService> printServiceOptional = showSettings();
            if (printServiceOptional.isPresent()) {
                printService = printServiceOptional.get();
            }
        }

        if (printService != null) {
            for (final Obj obj : objs) {
                print(obj, objType, countCopies, printService);
            }
        }
    }

    /**
     * Получить принтер по  умолчанию.
     *
     * @return принтер
     */
    public PrintService getDefaultService() {
        // Returns the first installed service whose name equals defaultPrinterName, ignoring case.
        // It returns null when the setting is empty, no services are returned or none matches.
        final String name = SettingsUtil.getSetting("defaultPrinterName");
        if (StringUtils.isNotEmpty(name)) {
            final PrintService[] services = PrinterJob.lookupPrintServices();
            if (services != null) {
                return Arrays.stream(services).filter(s -> s.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
            }
        }

        return null;
    }

    /**
     * Получить количество копий по умолчанию.
     *
     * @return количество копий
     */
    public Integer getDefaultCopiesCount() {
        // Only all-digit text is accepted: 3 gives 3, while -1, 2x or an empty setting fall back
        // to 1.
        final String count = SettingsUtil.getSetting("defaultCopiesCount");
        if (StringUtils.isNotEmpty(count) && count.matches("\\d++")) {
            return Integer.parseInt(count);
        }

        return 1;
    }

    /**
     * Отобразить окно выбора настроек.
     *
     * @return выбранный сервис печати
     */
    public Optional<PrintService> showSettings() {
        try {
            // showAndWait blocks until the user closes the window, and only then is the
            // controller's result read, so the order init, show, getResult matters. An IOException
            // while building the window is logged, shown as error 14 and turned into an empty
            // result.
            final WindowData window = new WindowBuilder("/fxml/printBarcode.fxml",
                    MessageUtil.getMessage("printBarcodeStageMessages", "settingTitle")).build();
            final PrintBarcodeController printBarcodeController = window.getController();
            printBarcodeController.init(null, null, true);
            window.showAndWait();
            return printBarcodeController.getResult();
        } catch (final IOException e) {
            log.error("Error", e);
            Dialogs.showError(14, e);
        }
        return Optional.empty();
    }

    /**
     * Напечатать штрихкод.
     *
     * @param obj          объект, для которого находится штрихкод
     * @param countCopies  количество копий
     * @param ps           сервис печати
     */
    public void print(final Obj obj, final ObjType objType, final int countCopies, final PrintService ps) {
        try {
            Optional<String> barcodeStr = Optional.empty();
            // The image defaults to 460 by 320 pixels. barcodeWidth and barcodeHeight, given in
            // millimetres, are used only when both are set.
            int imageWidth = 460;
            int imageHeight = 320;
            if (SettingsUtil.getApplicationProperty("barcodeWidth") != null
                    && SettingsUtil.getApplicationProperty("barcodeHeight") != null) {
                imageWidth = computeImageSize(Float.parseFloat(SettingsUtil.getApplicationProperty("barcodeWidth")));
                imageHeight = computeImageSize(Float.parseFloat(SettingsUtil.getApplicationProperty("barcodeHeight")));
            }

            // prepareGraphics paints this image white and leaves black Tahoma, sized by
            // barcodeFontSize (default 30), as the drawing colour and font.
            final BufferedImage image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_BYTE_GRAY);

            Font font;
            final int size = Integer.parseInt(SettingsUtil.getApplicationProperty("barcodeFontSize", "30"));
            font = new Font("Tahoma", Font.PLAIN, size);
            final Graphics2D g = prepareGraphics(image, font);

            final FontMetrics fontMetr = g.getFontMetrics(font);
            // The text height is the visual bound of the sample glyphs String, not the font's
            // ascent plus descent.
            final int fontHeight = (int) font
                    .createGlyphVector(fontMetr.getFontRenderContext(), "String").getVisualBounds().getHeight();
            // This is the baseline of the first caption line. The barcode and two text lines are
            // centred vertically, then moved down by one font height less 5. For example, with
            // height 320 and font height 22: (320 - (100 + 44)) / 2 + 22 - 5 = 105.
            int indent = (imageHeight - (BARCODE_HEIGHT + (2 * fontHeight))) / 2 + fontHeight - 5;
            String firstCode = null;
            String secondCode = null;
            // For ASK, the caption is the dictionary name held in DOCID, or in CIPHERCASE when
            // DOCID is absent. The same attribute's text value is parsed as the id of a linked
            // object, and that object's barcode is printed in place of this one's. DELIVERIES does
            // the same with DOCUMENT.
            if (objType.getSystemName().equalsIgnoreCase("ASK")) {
                Attribute attribute = objType.getAttributeBySystemName("DOCID");
                if (attribute == null) {
                    attribute = objType.getAttributeBySystemName("CIPHERCASE");
                }
                if (attribute != null) {
                    firstCode = ((Dictionary) obj.getValue(attribute.getId())).getName();
                    secondCode = KaisaServer.getTextAttributeValue(obj.getId(), attribute.getId(), 1L);
                    if (secondCode != null) {
                        // The linked object's type is loaded so that fetchBarcode can look up its
                        // BARCODE attribute. When that type is null, the object's own barcode is
                        // used later instead.
                        final Obj obj1 = KaisaServer.getObject(Long.parseLong(secondCode), null);
                        final ObjType objType1 = KaisaServer.getObjType(obj1.getObjTypeId());

                        if (objType1 != null) {
                            barcodeStr = fetchBarcode(obj1, objType1);
                        }
                    }
                }
            } else if (objType.getSystemName().equalsIgnoreCase("DELIVERIES")) {
                final Attribute attribute = objType.getAttributeBySystemName("DOCUMENT");
                if (attribute != null) {
                    firstCode = ((Dictionary) obj.getValue(attribute.getId())).getName();
                    secondCode = KaisaServer.getTextAttributeValue(obj.getId(), attribute.getId(), 1L);
                    if (secondCode != null) {
                        final Obj obj1 = KaisaServer.getObject(Long.parseLong(secondCode), null);
                        final ObjType objType1 = KaisaServer.getObjType(obj1.getObjTypeId());

                        if (objType1 != null) {
                            barcodeStr = fetchBarcode(obj1, objType1);
                        }
                    }
                }
            } else if (objType.getSystemName().equalsIgnoreCase("PRINTCATALO")) {
                // For PRINTCATALO, the caption is Инв. № plus the INVNUMBER text, followed by the
                // LITNAME full text when present, and it starts one line lower. Without an
                // INVNUMBER value there is no caption.
                Attribute attribute = objType.getAttributeBySystemName("INVNUMBER");
                String code = "";
                if (attribute != null) {
                    code = KaisaServer.getTextAttributeValue(obj.getId(), attribute.getId(), 1L);
                }
                if (StringUtils.isNotEmpty(code)) {
                    firstCode = "Инв. № " + code;
                    indent += fontHeight;
                    attribute = objType.getAttributeBySystemName("LITNAME");
                    if (attribute != null) {
                        code = KaisaServer.getFullTextAttributeValue(obj.getId(), attribute.getId(), 1L);
                        if (StringUtils.isNotEmpty(code)) {
                            firstCode += " " + code;
                        }
                    }
                }
            } else {
                // Other types take the caption from CODE, or from CODEE when CODE is absent;
                // secondCode holds the object id.
                Attribute attribute = objType.getAttributeBySystemName("CODE");
                if (attribute == null) {
                    attribute = objType.getAttributeBySystemName("CODEE");
                }
                if (attribute != null) {
                    firstCode = KaisaServer.getTextAttributeValue(obj.getId(), attribute.getId(), 1L);
                }
                secondCode = obj.getId().toString();
            }
            // The caption may wrap onto two lines. The returned baseline, one line below the last
            // line drawn, positions the barcode.
            if (firstCode != null && !firstCode.isEmpty()) {
                indent = writeStringToImage(g, fontMetr, indent, firstCode, imageWidth, fontHeight);
            }
            if (secondCode != null && !secondCode.isEmpty()) {
            }
            // The linked object's barcode is used when found. Otherwise, including when the linked
            // BARCODE value was empty, the object's own barcode is fetched. With no barcode at
            // all, nothing is printed or saved.
            final Optional<String> barc = barcodeStr.map(Optional::of).orElseGet(() -> fetchBarcode(obj, objType));
            if (barc.isPresent()) {
                final Barcode barcode = constructBarcode(barc.get());
                // The barcode is centred horizontally, with its top 20 pixels above the baseline
                // that follows the caption.
                barcode.draw(g, (imageWidth / 2 - barcode.getWidth() / 2), indent - 20);
                // Запускаем печать.
                final PrinterService ip = new PrinterService();
                ip.printBufferedImage(ps, image, countCopies);
                // The PNG copy is written after printing and is named after the barcode text. It
                // is saved only when the normalised path stays inside the home directory and is
                // not the directory itself, so text such as ../label only logs a warning.
                final Path homeDir = Paths.get(System.getProperty("user.home")).toAbsolutePath().normalize();
                final Path imageFile = homeDir.resolve(barc.get().concat(".png")).normalize();
                if (imageFile.startsWith(homeDir) && !imageFile.equals(homeDir)) {
                    ImageIO.write(image, "png", imageFile.toFile());
                } else {
                    log.warn("Barcode image was not saved, invalid file name: {}", barc.get());
                }
            }

        } catch (final BarcodeException e) {
            log.error("Error", e);
            Dialogs.showError(27, e);
        } catch (final OutputException e) {
            log.error("Error", e);
            Dialogs.showError(28, e);
        } catch (final IOException e) {
            log.error("Error", e);
            Dialogs.showError(22, e);
        } catch (final Exception e) {
            log.error("Error", e);
            Dialogs.showError(31, e);
        }
    }

    /**
     * Подготовка графики для изображения.
     *
     * @param image изображение
     * @param font шрифт
     */
    private Graphics2D prepareGraphics(final BufferedImage image, final Font font) {
        // The fill is needed because a new grayscale BufferedImage starts black; painting it white
        // gives black text and bars on a white background.
        final Graphics2D graphics = (Graphics2D) image.getGraphics();
        graphics.setFont(font);
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(Color.BLACK);
        return graphics;
    }

    /**
     * Создание штрих-кода.
     *
     * @param barcodeStr строка штрих-кода
     * @return штрих-код
     */
    private Barcode constructBarcode(final String barcodeStr) throws BarcodeException {
        // Builds a Code 128 B barcode, 100 pixels tall, with quiet zones and the barcode text
        // printed under the bars in the caption's font size. Text the factory rejects raises
        // BarcodeException, which print handles.
        final Barcode barcode = BarcodeFactory.createCode128B(barcodeStr);
        barcode.setBarHeight(BARCODE_HEIGHT);
        barcode.setDrawingQuietSection(true);
        barcode.setLabel(barcodeStr);
        final int size = Integer.parseInt(SettingsUtil.getApplicationProperty("barcodeFontSize", "30"));
        barcode.setFont(new Font("Tahoma", Font.PLAIN, size));
        barcode.setDrawingText(true);
        return barcode;
    }

    /**
     * Найти готовый штрих код в объекте в случае его наличия, иначе в качестве штрихкода используется id объекта.
     *
     * @param obj   объект
     * @param objType тип объекта
     * @return штрихкод для объекта
     */
    private Optional<String> fetchBarcode(@NonNull final Obj obj, @NonNull final ObjType objType) {
        // With a BARCODE attribute, its text value is used. A missing value queues a warning on
        // the JavaFX application thread via Platform.runLater and returns empty. Without that
        // attribute, the object id becomes the barcode, so id 1542 gives 1542.
        final Optional<String> barcodeStr;
        final Attribute attribute = objType.getAttributeBySystemName("BARCODE");
        if (attribute != null) {
            barcodeStr = Optional.ofNullable(KaisaServer.getTextAttributeValue(obj.getId(), attribute.getId(), 1L));
            if (!barcodeStr.isPresent()) {
                Platform.runLater(() -> Dialogs.showWarning(
                        MessageUtil.getMessage("printBarcodeStageMessages", "emptyBarcodeTitle"),
                        MessageUtil.getMessage("printBarcodeStageMessages", "emptyBarcode")));
            }
        } else {
            barcodeStr = Optional.of(obj.getId().toString());
        }
        return barcodeStr;
    }

    /**
     * Записать строку на изображение, в зависимости от ширины строки в пикселах и ширины изображения, запись может
     * быть произведена в несколько строк.
     *
     * @param g          графика
     * @param fontMetr   метрика шрифта
     * @param indent     текущий отступ по вертикали
     * @param code       строка для записи
     * @param imageWidth ширина изображения
     * @param fontHeight высота шрифта
     * @return новое значение отступа по вертикали
     */
    private int writeStringToImage(final Graphics2D g, final FontMetrics fontMetr,
                                   final int indent, final String code, final int imageWidth, final int fontHeight) {
        // Only text that is wider than the image and contains a space is split. Words move from
        // the end of the first line to the second until the first line fits or has no spaces left.
        // For example, if A B C and A B are both too wide, the lines become A and B C. Each line
        // is centred, and the method returns indent plus one font height for each line drawn.
        int newIndent = indent;
        if (fontMetr.stringWidth(code) > imageWidth && code.contains(" ")) {
            String first = code.substring(0, code.lastIndexOf(" "));
            String second = code.substring(code.lastIndexOf(" "));
            while (fontMetr.stringWidth(first) > imageWidth && first.contains(" ")) {
                second = first.substring(first.lastIndexOf(" ")) + second;
                first = first.substring(0, first.lastIndexOf(" "));
            }
            second = second.trim();
            g.drawString(first, imageWidth / 2 - fontMetr.stringWidth(first) / 2, newIndent);
            newIndent += fontHeight;
            g.drawString(second, imageWidth / 2 - fontMetr.stringWidth(second) / 2, newIndent);
        } else {
            g.drawString(code, imageWidth / 2 - fontMetr.stringWidth(code) / 2, newIndent);
        }

        newIndent += fontHeight;
        return newIndent;
    }

    /**
     * Перевести размер стороны из миллиметров в пикселы с учётом DPI.
     *
     * @param sideSizeInMm размер стороны в миллиметрах
     * @return размер стороны в пикселах
     */
    private int computeImageSize(final float sideSizeInMm) {
        // Converts millimetres to pixels at barcodeDPI, with 25.4 mm per inch: 40 mm at 300 dpi
        // gives 472.4, rounded to 472. If barcodeDPI is unset, parseInt throws.
        final int dpi = Integer.parseInt(SettingsUtil.getApplicationProperty("barcodeDPI"));
        return Math.round(sideSizeInMm * dpi / 25.4f);
    }

}
