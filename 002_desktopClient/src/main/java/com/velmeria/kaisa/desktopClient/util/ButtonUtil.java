/*
 * Builds toolbar buttons that never take keyboard focus, with icons loaded from
 * /images/toolbar/16/. Tooltips are cached by text, so all nodes that use the same text share one
 * Tooltip instance.
 */
package com.velmeria.kaisa.desktopClient.util;

import java.util.HashMap;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;

public class ButtonUtil {

    /**
     * Entries are never evicted; the map grows by one entry for each distinct text.
     */
    public static Map<String, Tooltip> tooltipMap = new HashMap<>();

    public static Button buildButton(String image, EventHandler<ActionEvent> action) {
        Button button = new Button();
        button.setFocusTraversable(false);
        button.setGraphic(ImageUtil.createImageView("/images/toolbar/16/" + image));
        // WeakEventHandler holds the handler only weakly, so the caller must keep its own
        // reference. Otherwise the handler may be garbage-collected and clicks stop doing
        // anything.
        button.setOnAction(new WeakEventHandler<>(action));
        return button;
    }

    public static Button buildTextButton(String text, EventHandler<ActionEvent> action) {
        Button button = new Button(text);
        button.setFocusTraversable(false);
        button.setOnAction(new WeakEventHandler<>(action));
        return button;
    }

    public static ToggleButton buildToggleButton(String image, EventHandler<ActionEvent> action) {
        ToggleButton button = new ToggleButton();
        button.setFocusTraversable(false);
        button.setGraphic(ImageUtil.createImageView("/images/toolbar/16/" + image));
        button.setOnAction(new WeakEventHandler<>(action));
        return button;
    }

    public static Tooltip getTooltip(String text) {
        return tooltipMap.computeIfAbsent(text, k -> new Tooltip(text));
    }
}
