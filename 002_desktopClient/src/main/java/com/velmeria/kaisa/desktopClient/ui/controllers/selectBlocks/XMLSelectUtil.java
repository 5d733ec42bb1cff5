/*
 * Writes selected scan blocks and block groups into an XML document under one "blocks" element,
 * and gives access to its top-level entries. Each block's position and size are stored as
 * fractions of the main image's width and height. prepareXMLSelectDoc supplies the parent element
 * that blocks and groups are appended to. addGroupToDoc nests a block element for each block pane
 * inside a group element, and isGroup and isBlock tell the two kinds of entry apart when reading.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.selectBlocks;

import java.util.Objects;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Класс для преобразований в/из xml
 */
class XMLSelectUtil {

    /**
     * Возвращает корневой элемент "blocks", создавая его при отсутствии
     *
     * @param doc      - ссылка на xml-документ
     */
    static Element prepareXMLSelectDoc(Document doc) {

        Element root;
        NodeList rootList = doc.getElementsByTagName("blocks");

        // If several "blocks" elements exist, only the first is reused.
        if (rootList.getLength() > 0) {
            root = (Element) rootList.item(0);
        } else {
            root = doc.createElement("blocks");
            doc.getDocumentElement().appendChild(root);
        }

        return root;
    }

    static void addBlockToDoc(Document doc, ScanBlockPane block, Element elem, ImageView imgMainView, Image mainImage) {
        ResizeRectangle rect = block.getBlockRectangle();

        // Shifts the rectangle by the image view's offset, then divides by the image size; for
        // example, view x 10, rectangle x 90 and image width 400 give relX 0.25.
        double relX = (imgMainView.getX() + rect.getX()) / mainImage.getWidth();
        double relY = (imgMainView.getY() + rect.getY()) / mainImage.getHeight();
        double relWidth = rect.getWidth() / mainImage.getWidth();
        double relHeight = rect.getHeight() / mainImage.getHeight();

        Element elDesc = doc.createElement("block");
        elDesc.setAttribute("blockId", block.getBlockId().toString());
        elDesc.setAttribute("groupId", block.getBlockGroupId().toString());
        elDesc.setAttribute("attrId", String.valueOf(block.getCurrentAttribute().getId()));
        elDesc.setAttribute("psmCode", String.valueOf(block.getCurrentModeCode()));
        elDesc.setAttribute("relX", String.valueOf(relX));
        elDesc.setAttribute("relY", String.valueOf(relY));
        elDesc.setAttribute("relWidth", String.valueOf(relWidth));
        elDesc.setAttribute("relHeight", String.valueOf(relHeight));

        elem.appendChild(elDesc);
    }

    static void addGroupToDoc(Document doc, ScanBlockGroupPane group, Element elem, ImageView imgMainView, Image mainImage){
        Element elDesc = doc.createElement("group");
        elDesc.setAttribute("blockId", group.getBlockId().toString());
        elDesc.setAttribute("attrGroupId", String.valueOf(group.getCurrentGroup().getId()));

        // Only ScanBlockPane children become block elements, and they are nested inside this group
        // element before it is attached to the parent.
        group.contentBox.getChildren().stream()
                // we search only block panes
                .filter(certainPane -> certainPane instanceof ScanBlockPane)
                .map(certainPane -> ((ScanBlockPane) certainPane))
                .forEach(spn -> addBlockToDoc(doc, spn, elDesc, imgMainView, mainImage));

        elem.appendChild(elDesc);
    }

    static boolean isGroup(Element elem) {
        return Objects.equals(elem.getTagName(),"group");
    }

    static boolean isBlock(Element elem){
        return Objects.equals(elem.getTagName(),"block");
    }

    /**
     * Expects a "blocks" element to exist; otherwise item(0) is null and the call throws. The
     * returned list can include non-element nodes, not only block and group elements.
     */
    static NodeList getTopElementsFromDoc(Document doc) {
        return doc.getElementsByTagName("blocks")
                .item(0)
                .getChildNodes();
    }
}
