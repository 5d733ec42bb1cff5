package com.velmeria.kaisa.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Работа с xml-документами (DOM): настройки, условия поиска, статистика, файлы загрузки.
 * Документ пишется без отступов (по умолчанию, UTF-8): читающий код обходит дочерние узлы корня как элементы.
 */
public class XMLWorker {

    private static final Logger log = LogManager.getLogger(XMLWorker.class);

    private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder();
    }

    /**
     * Новый документ с корневым элементом
     *
     * @return документ или null при ошибке
     */
    public static Document createNewDocument() {
        try {
            Document doc = newDocumentBuilder().newDocument();
            doc.appendChild(doc.createElement("root"));
            return doc;
        } catch (ParserConfigurationException e) {
            log.error("Ошибка создания xml-документа", e);
            return null;
        }
    }

    /**
     * Разбор xml из строки
     *
     * @return документ или null при ошибке
     */
    public static Document getDocumentFromString(String xml) {
        try {
            return newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            log.error("Ошибка разбора xml", e);
            return null;
        }
    }

    /**
     * Документ в строку
     *
     * @return строка или null при ошибке
     */
    public static String getStringFromDocument(Document doc) {
        try {
            StringWriter writer = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            log.error("Ошибка преобразования xml в строку", e);
            return null;
        }
    }

    /**
     * Чтение документа из файла
     *
     * @return документ или null при ошибке
     */
    public static Document getDocumentFromFile(File file) {
        try {
            return getDocumentFromFileWithExceptions(file);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            log.error("Ошибка чтения xml из файла " + file, e);
            return null;
        }
    }

    public static Document getDocumentFromFileWithExceptions(File file) throws IOException, SAXException, ParserConfigurationException {
        return getDocumentFromFileWithExceptions(file, false);
    }

    /**
     * Чтение документа из файла, ошибки передаются вызывающему
     *
     * @param normalize нормализовать текстовые узлы документа
     */
    public static Document getDocumentFromFileWithExceptions(File file, boolean normalize) throws IOException, SAXException, ParserConfigurationException {
        Document doc = newDocumentBuilder().parse(file);
        if (normalize) {
            doc.getDocumentElement().normalize();
        }
        return doc;
    }

    /**
     * Запись документа в файл (UTF-8)
     */
    public static void saveDocumentToFile(Document doc, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        } catch (TransformerException | IOException e) {
            log.error("Ошибка записи xml в файл " + file, e);
        }
    }

    /**
     * Добавление в корень документа параметра системы: &lt;property name="..." value="..."/&gt;
     */
    public static void addSystemInfo(Document doc, String name, String value) {
        Element property = doc.createElement("property");
        property.setAttribute("name", name);
        property.setAttribute("value", value);
        doc.getDocumentElement().appendChild(property);
    }
}
