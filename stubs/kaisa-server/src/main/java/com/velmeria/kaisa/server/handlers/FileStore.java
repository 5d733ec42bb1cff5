// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers;

import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.server.ClasspathFolder;
import com.velmeria.kaisa.server.DataStore;
import com.velmeria.kaisa.server.ServerContext;
import com.velmeria.kaisa.util.FileUtil;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Файлы значений файловых атрибутов. Папка - системное свойство kaisa.files
 * (по умолчанию &lt;kaisa.home&gt;/kaisa_files). Файл значения атрибута attrId объекта objId
 * (строки группы serial, у атрибута вне группы serial = 1) - "objId_attrId_serial"; рядом с ним
 * свои файлы: подпись (.sig), хэш (.hash), поворот изображения (.rotation), распознанный текст (.ocr.json, .ocr.pdf).
 * Файлы значений из данных (resources/files/ключ) копируются в папку при запуске, если их там ещё нет.
 * <p>
 * Значение атрибута в объекте - имя файла; подписанный файл помечается "*" в начале имени
 * (так его показывают FilePane, FileTableCell, RequestAnswerPane клиента).
 */
public class FileStore {

    /** Знак подписанного файла в начале значения атрибута */
    public static final String SIGNED = "*";

    private static FileStore instance;

    private final File folder;
    private final DataStore store;

    private FileStore(File folder, DataStore store) {
        this.folder = folder;
        this.store = store;
        folder.mkdirs();
        try {
            for (String name : ClasspathFolder.list("files", "")) {
                File file = new File(folder, name.substring("files/".length()));
                if (!file.exists()) {
                    try (InputStream in = FileStore.class.getClassLoader().getResourceAsStream(name)) {
                        Files.copy(in, file.toPath());
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Файлы данных не скопированы в " + folder, e);
        }
    }

    /**
     * Хранилище сервера (одно на все части)
     */
    public static synchronized FileStore get(ServerContext context) {
        if (instance == null) {
            String path = System.getProperty("kaisa.files");
            instance = new FileStore(path != null ? new File(path) : new File(context.getSettings().getHome(), "kaisa_files"),
                    context.getStore());
        }
        return instance;
    }

    public File getFolder() {
        return folder;
    }

    /**
     * Ключ файла, как его строит клиент (KaisaServer.saveFile): objId_attrId_serial
     */
    public static String key(Long objId, Long attributeId, Long serial) {
        return objId + "_" + attributeId + "_" + (serial != null ? serial : 1L);
    }

    public File file(String key) {
        return new File(folder, key);
    }

    /**
     * Свой файл рядом с файлом значения (подпись, хэш ...)
     */
    public File side(String key, String suffix) {
        return new File(folder, key + suffix);
    }

    /**
     * Файл значения; исключение, если его нет
     */
    public File existing(Long objId, Long attributeId, Long serial) throws FileNotFoundException {
        File file = file(key(objId, attributeId, serial));
        if (!file.isFile()) {
            throw new FileNotFoundException("Файл " + key(objId, attributeId, serial) + " на сервере не найден");
        }
        return file;
    }

    /**
     * Ключи всех файлов атрибута объекта (все строки группы), по номеру строки
     */
    public List<String> keys(Long objId, Long attributeId) {
        String prefix = objId + "_" + attributeId + "_";
        List<String> keys = new ArrayList<>();
        File[] files = folder.listFiles((dir, name) -> name.startsWith(prefix) && name.substring(prefix.length()).matches("-?\\d+"));
        if (files != null) {
            for (File file : files) {
                keys.add(file.getName());
            }
        }
        keys.sort((a, b) -> Long.compare(serial(a), serial(b)));
        return keys;
    }

    public static Long serial(String key) {
        return Long.valueOf(key.substring(key.lastIndexOf('_') + 1));
    }

    /**
     * Атрибут объекта по id (из типа объекта); null, если объекта или атрибута нет
     */
    public Attribute attribute(Long objId, Long attributeId) {
        Obj obj = store.getObjects().get(objId);
        return obj != null ? store.objType(obj.getObjTypeId()).getAttributeById(attributeId) : null;
    }

    /**
     * Значение файлового атрибута (имя файла, подписанный - со "*"); null, если его нет
     */
    public String value(Long objId, Long attributeId, Long serial) {
        Obj obj = store.getObjects().get(objId);
        Attribute attribute = attribute(objId, attributeId);
        if (attribute == null) {
            return null;
        }
        Object value = attribute.getGroup() != null
                ? obj.getValue(attributeId, attribute.getGroup().getId(), serial)
                : obj.getValue(attributeId);
        return value != null ? value.toString() : null;
    }

    /**
     * Записать значение файлового атрибута в объект (у атрибута группы - в строку группы serial; если строки
     * с этим номером ещё нет, она добавляется: так загружает вложения писем ImportPSTController).
     * Объекты меняются под блокировкой на их карте (так же меняют их части "объекты, списки ...")
     */
    public void setValue(Long objId, Long attributeId, Long serial, String value) {
        synchronized (store.getObjects()) {
            Obj obj = store.getObjects().get(objId);
            Attribute attribute = attribute(objId, attributeId);
            if (attribute != null) {
                if (attribute.getGroup() == null) {
                    obj.setValue(attributeId, value);
                } else if (serial != null && serial > 0) {
                    obj.setValue(attributeId, attribute.getGroup().getId(), serial, value);
                }
            }
        }
    }

    /**
     * Имя файла без знака подписи; если значения нет - ключ
     */
    public String name(Long objId, Long attributeId, Long serial) {
        String value = value(objId, attributeId, serial);
        return StringUtils.isNotEmpty(value) ? StringUtils.removeStart(value, SIGNED) : key(objId, attributeId, serial);
    }

    /**
     * Расширение файла по его имени (без точки, строчными); пустое, если его нет
     */
    public String ext(Long objId, Long attributeId, Long serial) {
        String ext = FileUtil.getFileExt(name(objId, attributeId, serial));
        return ext != null ? ext.toLowerCase() : "";
    }

    public void writeText(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public String readText(File file) throws IOException {
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    /**
     * Изображение файла: картинка (ImageIO, в т.ч. TIFF) или первая страница PDF, с поворотом превью (.rotation)
     *
     * @param dpi разрешение страницы PDF
     */
    public BufferedImage image(Long objId, Long attributeId, Long serial, float dpi) throws IOException {
        String key = key(objId, attributeId, serial);
        File file = existing(objId, attributeId, serial);
        BufferedImage image;
        if (FileUtil.isPdfFile(ext(objId, attributeId, serial))) {
            try (PDDocument document = PDDocument.load(file)) {
                image = new PDFRenderer(document).renderImageWithDPI(0, dpi);
            }
        } else {
            image = ImageIO.read(file);
            if (image == null) {
                throw new IOException("Файл " + name(objId, attributeId, serial) + " не является изображением");
            }
        }
        String rotation = readText(side(key, ".rotation"));
        return rotation != null ? rotate(image, Integer.parseInt(rotation.trim())) : image;
    }

    /**
     * Поворот изображения на угол, кратный 90 градусам
     */
    public static BufferedImage rotate(BufferedImage image, int degree) {
        int quarters = Math.floorMod(degree / 90, 4);
        if (quarters == 0) {
            return image;
        }
        int width = quarters % 2 == 0 ? image.getWidth() : image.getHeight();
        int height = quarters % 2 == 0 ? image.getHeight() : image.getWidth();
        BufferedImage rotated = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = rotated.createGraphics();
        AffineTransform transform = new AffineTransform();
        transform.translate(width / 2.0, height / 2.0);
        transform.quadrantRotate(quarters);
        transform.translate(-image.getWidth() / 2.0, -image.getHeight() / 2.0);
        graphics.drawImage(image, transform, null);
        graphics.dispose();
        return rotated;
    }

    /**
     * Уменьшение изображения так, чтобы большая сторона была не больше size
     */
    public static BufferedImage scale(BufferedImage image, int size) {
        double ratio = Math.min(1.0, (double) size / Math.max(image.getWidth(), image.getHeight()));
        int width = Math.max(1, (int) Math.round(image.getWidth() * ratio));
        int height = Math.max(1, (int) Math.round(image.getHeight() * ratio));
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image, 0, 0, width, height, null);
        graphics.dispose();
        return scaled;
    }

    /**
     * Изображение в байтах заданного формата ImageIO ("png", "jpeg", "tiff")
     */
    public static byte[] encode(BufferedImage image, String format) throws IOException {
        if (!format.equals("png") && image.getType() != BufferedImage.TYPE_INT_RGB) {
            // JPEG и TIFF без прозрачности
            BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = rgb.createGraphics();
            graphics.drawImage(image, 0, 0, java.awt.Color.WHITE, null);
            graphics.dispose();
            image = rgb;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, format, out)) {
            throw new IOException("Формат изображения " + format + " не поддерживается");
        }
        return out.toByteArray();
    }
}
