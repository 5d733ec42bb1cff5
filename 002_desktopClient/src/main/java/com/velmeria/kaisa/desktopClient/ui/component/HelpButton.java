/*
 * Shows a small clickable help icon that opens a popup with the text given to setHelpText. The
 * popup is built lazily on the first click and then reused, so the help text is read only once.
 * Each click places the popup just below the icon's screen bounds and shows it over the icon's
 * window. It hides on a click outside it, on the "x" label or on the text itself. Handlers are
 * kept in fields so the weak wrappers registered around them stay reachable as long as the button
 * lives.
 */
package com.velmeria.kaisa.desktopClient.ui.component;

import com.velmeria.kaisa.desktopClient.util.ImageUtil;

import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.text.TextAlignment;
import javafx.stage.Popup;

/**
 * Кнопка помощи с всплывающий подсказкой
 */
public class HelpButton extends Label {

    private ImageView imageView = new ImageView(ImageUtil.getImage("/images/toolbar/16/Interface-53.png"));
    private EventHandler<MouseEvent> mouseEventHandler;
    private EventHandler<MouseEvent> closeEventHandler;
    private Popup popup;
    private String helpText;

    public HelpButton() {
        setGraphic(imageView);
        setCursor(Cursor.HAND);

        // Held in a field because the WeakEventHandler registered below does not keep it alive by
        // itself.
        mouseEventHandler = event -> {
            showPopup();
        };
        setOnMouseClicked(new WeakEventHandler<>(mouseEventHandler));
    }

    private void showPopup() {
        if (popup == null) {
            popup = new Popup();
            // Auto-hide closes the popup on a click outside it; auto-fix moves it back onto the
            // screen if it would overflow.
            popup.setAutoHide(true);
            popup.setAutoFix(true);

            closeEventHandler = event -> {
                popup.hide();
            };

            BorderPane bp = new BorderPane();
            bp.setStyle("-fx-background-color:white;"
                    + "-fx-border-color: black;"
                    + "-fx-border-width:1;"
                    + "-fx-border-radius:3;"
                    + "-fx-hgap:3;"
                    + "-fx-vgap:5;");

            Label label = new Label(helpText);
            label.setPadding(new Insets(2d, 10d, 10d, 10d));
            label.setWrapText(true);
            label.setMaxWidth(500);
            label.setTextAlignment(TextAlignment.JUSTIFY);
            // Clicking anywhere on the help text also closes the popup; this registers the handler
            // itself, not a weak wrapper.
            label.setOnMouseClicked(closeEventHandler);
            bp.setCenter(label);

            HBox hBox = new HBox();
            hBox.setPadding(new Insets(5d, 10d, 0d, 10d));
            hBox.setAlignment(Pos.TOP_RIGHT);
            HBox.setHgrow(hBox, Priority.ALWAYS);
            Label lblClose = new Label("x");
            lblClose.setCursor(Cursor.HAND);
            lblClose.setOnMouseClicked(new WeakEventHandler<>(closeEventHandler));
            hBox.getChildren().add(lblClose);

            bp.setTop(hBox);
            popup.getContent().addAll(bp);
        }
        // The button must be shown in a window, since localToScreen and getScene().getWindow()
        // depend on it. Example: icon bounds x 200..216 and y 40..56 place the popup at (195, 61).
        Bounds sourceNodeBounds = localToScreen(getBoundsInLocal());
        popup.setX(sourceNodeBounds.getMinX() - 5);
        popup.setY(sourceNodeBounds.getMaxY() + 5);
        popup.show(getScene().getWindow());
    }

    public ImageView getImageView() {
        return imageView;
    }

    public EventHandler<MouseEvent> getMouseEventHandler() {
        return mouseEventHandler;
    }

    public EventHandler<MouseEvent> getCloseEventHandler() {
        return closeEventHandler;
    }

    public Popup getPopup() {
        return popup;
    }

    public String getHelpText() {
        return helpText;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public void setMouseEventHandler(EventHandler<MouseEvent> mouseEventHandler) {
        this.mouseEventHandler = mouseEventHandler;
    }

    public void setCloseEventHandler(EventHandler<MouseEvent> closeEventHandler) {
        this.closeEventHandler = closeEventHandler;
    }

    public void setPopup(Popup popup) {
        this.popup = popup;
    }

    /**
     * Takes effect only before the first click, because the popup label is created once and then
     * reused.
     */
    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

}
