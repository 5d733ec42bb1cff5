/*
 * A fluent builder for TextInputDialog. Each setter records its value on a private template
 * dialog. build copies the title, content text, header text and button types into a fresh dialog,
 * so the template itself is never shown and build can be called repeatedly.
 */
package com.velmeria.kaisa.desktopClient.ui;

import javafx.scene.control.TextInputDialog;

public class TextInputDialogBuilder {

    private final TextInputDialog dialog;

    private TextInputDialogBuilder() {
        dialog = new TextInputDialog();
    }

    public static TextInputDialogBuilder builder() {
        return new TextInputDialogBuilder();
    }

    public TextInputDialogBuilder title(String title) {
        dialog.setTitle(title);
        return this;
    }

    public TextInputDialogBuilder contentText(String contentText) {
        dialog.setContentText(contentText);
        return this;
    }

    public TextInputDialogBuilder headerText(String headerText) {
        dialog.setHeaderText(headerText);
        return this;
    }

    /**
     * A new TextInputDialog holds OK then Cancel, so index 1 is Cancel. A second call would find
     * no index 1 and throw.
     */
    public TextInputDialogBuilder removeCancelButton() {
        dialog.getDialogPane().getButtonTypes().remove(1);
        return this;
    }

    public TextInputDialog build() {
        TextInputDialog clone = new TextInputDialog();
        clone.setTitle(dialog.getTitle());
        clone.setContentText(dialog.getContentText());
        clone.setHeaderText(dialog.getHeaderText());
        // The fresh dialog already carries OK and Cancel. Clearing first stops the copy from
        // duplicating them or bringing back a removed Cancel.
        clone.getDialogPane().getButtonTypes().clear();
        clone.getDialogPane().getButtonTypes().addAll(dialog.getDialogPane().getButtonTypes());
        return clone;
    }

}
