/*
 * Helpers for building and binding JavaFX layout nodes and for reading an attribute value out of
 * an input control. getAttributeValueFromComponent checks what kind of control it gets and returns
 * a string, a Dictionary or a LocalDate, or null when the control holds nothing. For check boxes
 * it maps the state onto logical objects fetched from the server and kept in a static list.
 */
package com.velmeria.kaisa.desktopClient.util;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.component.dictionarycombobox.DictionaryCombobox;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.Property;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ComponentUtil {

    private static Logger log = LogManager.getLogger(ComponentUtil.class);

    /**
     * Loaded lazily on the first check box read. It stays null after a failed load, so the next
     * read retries, while a loaded list, even an empty one, is reused from then on.
     */
    private static List<Obj> logicalValues;

    public static void bind(ObservableValue observable, Property... properties) {
        for (Property property : properties) {
            property.bind(observable);
        }
    }

    public static void unbind(Property... properties) {
        for (Property property : properties) {
            property.unbind();
        }
    }

    /**
     * Binding visible and managed together makes a hidden node also give up its layout space. Once
     * they are bound, calling setManaged on the same nodes throws, because JavaFX refuses to set a
     * bound property.
     */
    public static void bindManaged(ObservableValue<? extends Boolean> observable, Region... nodes) {
        for (Node node : nodes) {
            node.visibleProperty().bind(observable);
            node.managedProperty().bind(observable);
        }
    }

    public static void setManaged(boolean managed, Region... nodes) {
        for (Node node : nodes) {
            node.setVisible(managed);
            node.setManaged(managed);
        }
    }

    public static HBox createHBox() {
        // Spacing of 10 between children; the ALWAYS growth constraint only takes effect when the
        // parent is an HBox.
        HBox hBox = new HBox(10);
        HBox.setHgrow(hBox, Priority.ALWAYS);
        return hBox;
    }

    public static VBox createColumnVBox(Node... node) {
        VBox vBox = new VBox(node);
        vBox.setAlignment(Pos.CENTER_LEFT);
        VBox.setVgrow(vBox, Priority.ALWAYS);
        return vBox;
    }

    public static VBox createLabel(String text, double width) {
        Label label = new Label(text);
        label.setWrapText(true);
        setNodeWidth(label, width);
        return createColumnVBox(label);
    }

    public static VBox createLabel(String text, double width, double leftMargin) {
        VBox box = createLabel(text, width);
        HBox.setMargin(box, new Insets(0, 0, 0, leftMargin));
        return box;
    }

    /**
     * Equal min and max widths pin the node to exactly this width, whatever its preferred width.
     */
    public static void setNodeWidth(Region node, double value) {
        node.setMinWidth(value);
        node.setMaxWidth(value);
    }

    public static VBox createDataVBox() {
        VBox vBox = new VBox(3);
        vBox.setBorder(new Border(new BorderStroke(Color.LIGHTGRAY, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderWidths.DEFAULT)));
        vBox.setAlignment(Pos.CENTER_LEFT);
        vBox.setPadding(new Insets(5));
        return vBox;
    }

    /**
     * The checks run in order. A text control with empty text falls through to the remaining
     * checks and returns null unless it also matches a later type.
     */
    public static Object getAttributeValueFromComponent(Node component) {
        if (component instanceof TextInputControl) {
            if (StringUtils.isNotEmpty(((TextInputControl) component).getText())) {
                return ((TextInputControl) component).getText();
            }
        }
        if (component instanceof DictionaryCombobox) {
            // A null, zero or negative dictionary ID yields no value here.
            if (((DictionaryCombobox) component).getDictionaryID() != null && ((DictionaryCombobox) component).getDictionaryID() > 0) {
                return new Dictionary(((DictionaryCombobox) component).getDictionaryID(), ((DictionaryCombobox) component).getText());
            }
        }
        if (component instanceof DatePicker) {
            if (((DatePicker) component).getValue() != null) {
                Attribute attribute = null;
                if (component.getUserData() != null) {
                    if (component.getUserData() instanceof Attribute) {
                        attribute = (Attribute) component.getUserData();
                    }
                }
                // For attributes of type 1 or 4, the date is returned as text formatted by
                // Loader.dateTimeFormatterToString. For any other attribute, or when the user data
                // is missing, the LocalDate itself is returned.
                if (attribute != null && (attribute.getAttributeType() == 1 || attribute.getAttributeType() == 4)) {
                    return Loader.dateTimeFormatterToString.format(((DatePicker) component).getValue());
                } else {
                    return ((DatePicker) component).getValue();
                }
            }
        }
        if (component instanceof CheckBox) {
            Obj obj = null;
            if (logicalValues == null) {
                // The logical type is looked up by the system name LOGICAL first and LOGICVALUES
                // second. If neither exists, the list stays null and the check box yields null.
                ObjType objType = KaisaServer.getObjectTypeBySystemName("LOGICAL");
                if (objType == null) {
                    objType = KaisaServer.getObjectTypeBySystemName("LOGICVALUES");
                }
                if (objType != null) {
                    try {
                        // The server call runs on the calling thread; only the error dialog is
                        // moved to the JavaFX thread through runLater.
                        logicalValues = KaisaServer.getObjectsList(objType, 1, 10, null, null, null, new ArrayList<>());
                    } catch (Exception e) {
                        log.error("Ошибка получения данных:", e);
                        Platform.runLater(() -> {
                            Dialogs.showError(40, e);
                        });
                    }
                }
            }
            if (logicalValues != null) {
                Optional<Obj> option = null;
                // Entries are matched by name ignoring case: да when selected and нет when not.
                // The first match wins, and a missing entry gives null.
                if (((CheckBox) component).isSelected()) {
                    option = logicalValues.stream().filter(logic -> logic.getName().equalsIgnoreCase("да")).findFirst();
                } else {
                    option = logicalValues.stream().filter(logic -> logic.getName().equalsIgnoreCase("нет")).findFirst();
                }
                if (option != null && option.isPresent()) {
                    obj = option.get();
                }
            }
            if (obj != null) {
                return new Dictionary(obj.getId(), obj.getName());
            }
        }
        return null;
    }
}
