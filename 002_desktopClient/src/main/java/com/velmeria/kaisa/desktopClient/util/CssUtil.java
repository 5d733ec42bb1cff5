/*
 * Manages style sheets and style classes on JavaFX nodes. Resource URLs are resolved once per path
 * and then cached. Font size and attribute colour are each applied as one class from a fixed
 * family, with the others removed first so they never stack. getColor picks the colour name that
 * addAttributeColor turns into a class.
 */
package com.velmeria.kaisa.desktopClient.util;

import com.velmeria.kaisa.model.Attribute;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;

public class CssUtil {
    public static final String btnSaveClass = "buttonSave";
    public static final String btnCancelClass = "buttonCancel";
    public static final String btnEditClass = "buttonEdit";
    public static final String changedCellClass = "changedCell";
    public static final String insertedCellClass = "insertedCell";

    private static Map<String, String> map = new HashMap<>();


    public static String getCss(String path) {
        // If the resource is missing, getResource returns null and this throws a
        // NullPointerException, leaving nothing cached for that path.
        return map.computeIfAbsent(path, k -> CssUtil.class.getResource(path).toExternalForm());
    }

    public static void setFontSize(Parent parent) {
        parent.getStylesheets().add(getCss("/css/pane.bss"));
        removeClass(parent, "pane-font-small");
        removeClass(parent, "pane-font-big");
        removeClass(parent, "pane-font-very-big");
        double fontSize = SettingsUtil.getFontSize();
        // Exact comparison works because 0.75, 1.25 and 1.5 are exact in binary. Any other size,
        // such as 1.0, leaves none of the three classes on the node.
        if (fontSize == 0.75){
            addClass(parent, "pane-font-small");
        } else if (fontSize == 1.25){
            addClass(parent, "pane-font-big");
        } else if (fontSize == 1.5){
            addClass(parent, "pane-font-very-big");
        }
    }

    /**
     * Null-safe, unlike addClass, which needs a non-null node.
     */
    public static void removeClass(Node node, String className) {
        if (node != null) {
            if (node.getStyleClass().contains(className)) {
                node.getStyleClass().remove(className);
            }
        }
    }

    public static void addClass(Node node, String className) {
        // The contains check keeps each class at most once, so the single remove in removeClass
        // clears it fully.
        if (!node.getStyleClass().contains(className)) {
            node.getStyleClass().add(className);
        }
    }

    public static void addMainCss(Parent parent) {
        parent.getStylesheets().add(getCss("/css/waitBox.bss"));
        parent.getStylesheets().add(getCss("/css/table.bss"));
        parent.getStylesheets().add(getCss("/css/view.bss"));
        parent.getStylesheets().add(getCss("/css/dictionaryCombobox.bss"));
        parent.getStylesheets().add(getCss("/css/scrollBar.bss"));
    }

    public static void addAttributeColor(Node node, String color) {
        removettributeColor(node);
        // Any other colour, such as White, leaves the node with none of the three classes.
        if (color.equalsIgnoreCase("LightCyan")) {
            addClass(node, "requireAttribute");
        } else if (color.equalsIgnoreCase("LightGray")) {
            addClass(node, "disableAttribute");
        } else if (color.equalsIgnoreCase("LightPink")) {
            addClass(node, "uniqueAttribute");
        }
    }

    public static void removettributeColor(Node node) {
        removeClass(node, "requireAttribute");
        removeClass(node, "disableAttribute");
        removeClass(node, "uniqueAttribute");
    }


    /**
     * Returns White whenever value is false. When value is true, unique outranks required, and a
     * null or non-editable attribute becomes LightGray over both. Example: unique 2, required 1
     * and editable gives LightPink; the same attribute, not editable, gives LightGray.
     */
    public static String getColor(Attribute attribute, boolean value) {
        String color = "White";
        if (value) {
            if (attribute != null) {
                if (attribute.getSerialNumberInUnique() != 0 && attribute.getSerialNumberInRequired() != 0) {
                    color = "LightPink";
                } else if (attribute.getSerialNumberInUnique() != 0) {
                    color = "LightPink";
                } else if (attribute.getSerialNumberInRequired() != 0) {
                    color = "LightCyan";
                }
            }
            if (attribute == null || !attribute.isEditable()) {
                color = "LightGray";
            }
        }
        return color;
    }

    public static void clearTableColors(Node node) {
        List<String> styles = node.getStyleClass().stream().filter(c -> {
            // Matching is by substring, so any class containing color is removed, not only the
            // ones addTableColor adds.
            return c.contains("color");
        }).collect(Collectors.toList());
        node.getStyleClass().removeAll(styles);
    }

    public static void addTableColor(Node node, String color) {

        // Example: #FFCC00 becomes color-FFCC00. Nothing stops duplicates, so repeated calls add
        // the class again.
        node.getStyleClass().add("color-" + color.replaceAll("#", ""));
    }

}
