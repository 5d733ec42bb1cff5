/*
 * Keeps an XML record of the files and folders in an upload run, plus a settings element for
 * key-value options. prepareDirXMLDoc has to run first. It creates the settings and files elements
 * that the setting accessors and getTopElementsFromDoc later fetch by tag name at item(0), without
 * null checks. Each file or folder entry stores its absolute path in a "name" attribute, and
 * attribute updates find the entry by an XPath search on that attribute. All methods share one
 * static XPath instance.
 */
package com.velmeria.kaisa.desktopClient.util;

import java.io.File;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtil {

    private final static XPathFactory factory = XPathFactory.newInstance();
    private final static XPath xpath = factory.newXPath();

    /**
     * matches() must cover the whole file name, so the name has to start with "_UPLOAD" and
     * contain ".xml" somewhere after it. For example "_UPLOAD.xml" and "_UPLOAD_1.xml.bak" match,
     * but "dir_UPLOAD.xml" does not. The match is case-sensitive.
     */
    private final static Pattern uploadInfoFilePattern = Pattern.compile("_UPLOAD.*(\\.xml)+.*");

    /**
     * Return true if specified file is not a file used to
     * store upload info about the uploading process.
     */
    public static boolean isNotUploadFile(File file) {
        return !uploadInfoFilePattern.matcher(file.getName()).matches();
    }

    /**
     * Returns first occurrence of node matching specified conditions or null if not found.
     *
     * @return first occurrence of node matching <code>attrName</code> attribute value <code>attrValue</code>
     */
    private static Node getElementByAttributeName(Document doc, String attrName, String attrValue) {
        final String xPathExpression = "//*[@" + attrName + "=" + toXPathLiteral(attrValue) + "]";
        try {
            final NodeList nodeList = (NodeList) xpath.evaluate(xPathExpression, doc, XPathConstants.NODESET);
            if (nodeList.getLength() <= 0) {
                return null;
            }
            return nodeList.item(0);
        } catch (XPathExpressionException e) {
            return null;
        }
    }

    /**
     * Builds an XPath string literal for the value, using concat() when it contains both quote kinds.
     */
    private static String toXPathLiteral(String value) {
        // A null value becomes the text "null".
        final String text = String.valueOf(value);
        if (!text.contains("'")) {
            return "'" + text + "'";
        }
        if (!text.contains("\"")) {
            return "\"" + text + "\"";
        }
        // Each single quote closes the current literal and inserts a double-quoted one. For a'b"c
        // this gives concat('a', "'", 'b"c').
        return "concat('" + text.replace("'", "', \"'\", '") + "')";
    }

    public static void setFileAttribute(Document doc, String filePath, String attr, String value) {
        // Only the first element in document order whose name equals the path is changed. If there
        // is no match, the document stays as it was.
        final Element tempElement = (Element) getElementByAttributeName(doc, "name", filePath);
        if (tempElement != null) {
            tempElement.setAttribute(attr, value);
        }
    }

    public static void setFileAttribute(Document doc, File file, String attr, String value) {
        setFileAttribute(doc, file.getAbsolutePath(), attr, value);
    }

    public static void setFileObjectId(Document doc, File file, Long objectId) {
        setFileObjectId(doc, file.getAbsolutePath(), objectId);
    }

    public static void setFileObjectId(Document doc, String filePath, Long objectId) {
        // objectId must not be null, because toString is called on it.
        setFileAttribute(doc, filePath, "objectId", objectId.toString());
    }

    /**
     * Prepares document to get into working state:
     * <ul>
     *     <li>creates element <code>files</code> if not exists and returns it as separate <code>Element</code>
     *     <li>creates element <code>settings</code> if not exists
     * </ul>
     *
     * @return <code>files</code> element as separate Element
     */
    public static Element prepareDirXMLDoc(Document doc) {
        createSettingsRootElementIfNotExists(doc);
        final NodeList rootFileNodes = doc.getElementsByTagName("files");
        final Element fileRoot;
        if (rootFileNodes.getLength() > 0) {
            fileRoot = (Element) rootFileNodes.item(0);
        } else {
            fileRoot = doc.createElement("files");
            // Any "files" element at any depth counts as existing, because getElementsByTagName
            // searches all descendants. A new one is added as the last child of the root.
            doc.getDocumentElement().appendChild(fileRoot);
        }
        return fileRoot;
    }

    private static void createSettingsRootElementIfNotExists(Document doc) {
        final NodeList rootSettingsNodes = doc.getElementsByTagName("settings");
        if (rootSettingsNodes.getLength() == 0) {
            final Element settingsRoot = doc.createElement("settings");
            doc.getDocumentElement().appendChild(settingsRoot);
        }
    }

    /**
     * Throws NullPointerException if no settings element exists, which is why prepareDirXMLDoc
     * must run first.
     */
    public static void setSettingValue(Document doc, String attr, String value) {
        ((Element) doc.getElementsByTagName("settings").item(0)).setAttribute(attr, value);
    }

    public static String getSettingValue(Document doc, String attr) {
        return ((Element) doc.getElementsByTagName("settings").item(0)).getAttribute(attr);
    }

    public static String getSettingValue(Document doc, String attr, String defaultValue) {
        final Element settingsNode = ((Element) doc.getElementsByTagName("settings").item(0));
        final String currentValue = settingsNode.getAttribute(attr);
        // DOM getAttribute returns "" for a missing attribute, so both missing and empty values
        // get the default. The default is written back, so later plain reads see it.
        if (currentValue.isEmpty()) {
            settingsNode.setAttribute(attr, defaultValue);
            return defaultValue;
        }
        return currentValue;
    }

    public static void addFileToDoc(Document doc, File file, Element root) {
        final Element fileElement = doc.createElement("file");
        fileElement.setAttribute("name", file.getAbsolutePath());
        // Duplicates are not checked. Adding the same path twice makes two entries, and
        // setFileAttribute then updates only the first.
        root.appendChild(fileElement);
    }

    public static Element addFolderToDoc(Document doc, File file, Element root) {
        final Element folderElement = doc.createElement("folder");
        folderElement.setAttribute("name", file.getAbsolutePath());
        root.appendChild(folderElement);
        return folderElement;
    }

    /**
     * The child list can also hold non-element nodes such as text, so check the node type before
     * casting to Element.
     */
    public static NodeList getTopElementsFromDoc(Document doc) {
        return doc.getElementsByTagName("files")
                .item(0)
                .getChildNodes();
    }

    public static boolean isFolder(Element elem) {
        return Objects.equals(elem.getTagName(), "folder");
    }

    public static boolean isDone(Element elem) {
        // The comparison is exact and case-sensitive, so "Done" counts as not done.
        return elem.hasAttribute("status")
                && Objects.equals(elem.getAttribute("status"), "done");
    }

    public static boolean isFileLengthZero(Element elem) {
        // Only the literal "true" counts. Any other value, or no attribute, gives false.
        return elem.hasAttribute("isFileLengthZero")
                && Objects.equals(elem.getAttribute("isFileLengthZero"), "true");
    }
}
