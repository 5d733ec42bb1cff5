/*
 * A drop target that sits between setting panes and shows a localized "add" label inside a dashed
 * light-gray border. When a drag hovers over the label, it accepts the drag and switches to a
 * solid border, and when the drag leaves it goes back to the dashed one. When a drop carries
 * SettingPaneUtil.SETTING_CONTAINER content, it hands that data to
 * SettingPaneBuilder.addSettingPane together with its parent, itself and the controller. With a
 * null controller it attaches no drag handlers.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings;

import com.velmeria.kaisa.desktopClient.model.setting.SettingPaneContainerData;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;

import java.util.Arrays;
import java.util.List;

import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.shape.StrokeType;

public class AddSettingPane extends BorderPane {

    /**
     * Dash pattern for the border stroke: 20-unit dashes separated by 14-unit gaps.
     */
    private static final List<Double> DASHED_LIST = Arrays.asList(20.0, 14.0);

    /**
     * The label only holds weak wrappers, so these fields keep the handler lambdas strongly
     * reachable for as long as the pane lives.
     */
    private EventHandler<DragEvent> dragExitedHandler; // for memory leak

    private EventHandler<DragEvent> dragOverHandler; // for memory leak

    private EventHandler<DragEvent> dragDroppedHandler; // for memory leak

    private final ObjectSettingsController controller;

    private final Border border;

    public AddSettingPane(ObjectSettingsController controller) {
        this.controller = controller;
        setMinHeight(50);
        setPadding(new Insets(2));
        Label label = new Label();
        label.setAlignment(Pos.CENTER);
        label.setText(MessageUtil.getMessage("objectSettingsStageMessages", "addMessage"));
        label.setMaxWidth(Double.MAX_VALUE);
        label.setMaxHeight(Double.MAX_VALUE);
        // The border is built before the null check because a final field must be assigned on
        // every constructor path, including the early return.
        border = new Border(new BorderStroke(Color.LIGHTGRAY, new BorderStrokeStyle(StrokeType.INSIDE, StrokeLineJoin.MITER, StrokeLineCap.BUTT, 10, 0, DASHED_LIST), CornerRadii.EMPTY, BorderWidths.DEFAULT));

        // Without a controller the constructor stops here, so no drag handler is ever registered
        // on the label.
        if (controller == null) {
            return;
        }

        dragExitedHandler = (DragEvent event) -> label.setBorder(border);
        label.setOnDragExited(new WeakEventHandler(dragExitedHandler));
        label.setBorder(border);

        dragOverHandler = (DragEvent event) -> {
            // The drag is accepted with any transfer mode whatever its content, so the drop event
            // always fires and the content check happens only on drop.
            event.acceptTransferModes(TransferMode.ANY);
            label.setBorder(new Border(new BorderStroke(new Color(0, 0.364705882, 1, 1), BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderWidths.DEFAULT)));
            // Consuming the event stops it from bubbling to ancestor drag-over handlers, such as
            // the auto-scroll handler of BlockSettingPane.
            event.consume();
        };
        label.setOnDragOver(new WeakEventHandler(dragOverHandler));

        dragDroppedHandler = (DragEvent event) -> {
            Dragboard db = event.getDragboard();
            // Drops whose dragboard lacks the setting-container format add nothing.
            if (db.hasContent(SettingPaneUtil.SETTING_CONTAINER)) {
                SettingPaneBuilder.addSettingPane(getParent(), (SettingPaneContainerData) db.getContent(SettingPaneUtil.SETTING_CONTAINER), AddSettingPane.this, controller);
            }
            // The drop is reported as completed even when nothing was added.
            event.setDropCompleted(true);
            event.consume();
        };
        label.setOnDragDropped(new WeakEventHandler(dragDroppedHandler));

        HBox.setHgrow(label, Priority.ALWAYS);
        VBox.setVgrow(label, Priority.ALWAYS);
        setCenter(label);
    }
}
