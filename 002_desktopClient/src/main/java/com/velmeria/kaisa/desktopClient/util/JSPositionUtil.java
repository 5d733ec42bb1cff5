/*
 * Finds the brace-delimited token such as "{image:...}" that encloses a cursor position in a
 * node's text, and writes new content back into the focused WebView DOM node. The public getters
 * only differ in the type tag passed to getData. getData returns the position, the scanned bounds
 * and the token when one is found. updateNode chooses how to write based on the node's runtime
 * class.
 */
package com.velmeria.kaisa.desktopClient.util;

import com.velmeria.kaisa.desktopClient.model.JSPositionData;
import com.sun.webkit.dom.HTMLBodyElementImpl;
import com.sun.webkit.dom.HTMLElementImpl;
import com.sun.webkit.dom.HTMLParagraphElementImpl;

import netscape.javascript.JSObject;

public class JSPositionUtil {

    /**
     * @see Получают информацию о текущей ноде для текущей позиции курсора,что бы определить является ли нода вставленным изображением
     */
    public static JSPositionData getImageData(String object) {
        // The input has the form "position:text", and only the first colon splits it, so colons
        // inside the text are kept. If the colon is the last character, the text is empty.
        String value = (object.indexOf(":") < object.length() - 1 ? object.substring(object.indexOf(":") + 1) : "");
        int position = Integer.parseInt(object.substring(0, object.indexOf(":")));
        return getImageData(position, value);
    }

    public static JSPositionData getImageData(int position, String value) {
        return getData(position, value, "image");
    }

    public static JSPositionData getImageLinkData(int position, String value) {
        return getData(position, value, "imagelink");
    }

    public static JSPositionData getFileData(int position, String value) {
        return getData(position, value, "file");
    }

    public static JSPositionData getSiteLinkData(int position, String value) {
        return getData(position, value, "link");
    }

    private static JSPositionData getData(int position, String value, String type) {
        JSPositionData data = new JSPositionData();
        // The scan starts at the character just before the cursor. If position is 0 or past the
        // text, the backward loop never runs and start stays at position - 1.
        int start = position - 1, end = position;
        data.setNodeValue(value);
        if (value != null) {
            char[] array = value.toCharArray();
            boolean find = false;
            // This walks left and stops at a '}' because that means the cursor is outside any
            // token. start follows each character it visits.
            for (int i = start; i >= 0 && i < array.length; i--) {
                if (array[i] == '}') break;
                start = i;
                if (array[i] == '{') {
                    find = true;
                    break;
                }
            }
            // The right-hand scan only runs if an opening brace was found, and it stops at a '{'
            // for the same reason.
            if (find) {
                find = false;
                for (int i = end; i < array.length; i++) {
                    if (array[i] == '{') break;
                    end = i;
                    if (array[i] == '}') {
                        find = true;
                        break;
                    }
                }
            }
            // Example: text "ab{image:x}cd" with position 5 gives start 2 and end 10. That yields
            // "{image:x}", which contains "{image:", so it becomes the value.
            if (find) {
                String val = value.substring(start, end + 1);
                if (val.contains("{" + type + ":")) {
                    data.setValue(val.trim());
                }
            }
        }
        // Position, start and end are set even when no token is found, so callers must check
        // whether the value is set.
        data.setPosition(position);
        data.setStart(start);
        data.setEnd(end);
        return data;
    }

    public static void updateNode(String value, JSObject focusNode) {
        // Body and other HTML elements get their markup parsed through innerHTML, paragraphs get
        // plain text content, and any other node, such as a text node, has its nodeValue set
        // through JavaScript.
        if (focusNode instanceof HTMLBodyElementImpl) {
            ((HTMLBodyElementImpl) focusNode).setInnerHTML(value);
        } else if (focusNode instanceof HTMLParagraphElementImpl) {
            ((HTMLParagraphElementImpl) focusNode).setTextContent(value);
        } else if (focusNode instanceof HTMLElementImpl) {
            ((HTMLElementImpl) focusNode).setInnerHTML(value);
        } else {
            focusNode.setMember("nodeValue", value);
        }
    }
}
