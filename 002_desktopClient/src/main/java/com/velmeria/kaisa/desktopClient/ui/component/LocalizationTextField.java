/*
 * Text field that can reject edits against an optional regular-expression mask. Both edit paths,
 * replaceText and replaceSelection, first build the text that would result. They pass the edit to
 * super only if checkText accepts that text and it is not the literal "<br>" in any letter case. A
 * rejected edit leaves the text unchanged and queues an information dialog showing maskText or a
 * default message.
 */
package com.velmeria.kaisa.desktopClient.ui.component;

import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.docking.Disposable;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;

import javafx.application.Platform;
import javafx.scene.control.TextField;

/**
 * TextField с поддержкой жесткой маски
 */
public class LocalizationTextField extends TextField implements Disposable {

    private String mask;
    private String maskText;
    private boolean skipEnter = false;

    public LocalizationTextField() {
        super();
        setContextMenu(new TextInputContextMenu(this));
    }

    public LocalizationTextField(String text) {
        super(text);
        setContextMenu(new TextInputContextMenu(this));
    }

    @Override
    public void replaceText(int start, int end, String text) {
        // Candidate text is the current text with the range [start, end) swapped for the new
        // piece. Example: text "12" with "a" inserted at 1..1 gives "1a2".
        String newText;
        if (getText() == null) {
            newText = text;
        } else {
            newText = getText().substring(0, start) + text + getText().substring(end);
        }
        // With mask "\\d*", the candidate "1a2" fails the match and the edit is dropped.
        if (checkText(newText) && !newText.equalsIgnoreCase("<br>")) {
            super.replaceText(start, end, text);
        }
    }

    @Override
    public void replaceSelection(String text) {
        String newText;
        if (getText() == null) {
            newText = text;
        } else {
            int start = getSelection().getStart();
            int end = getSelection().getEnd();
            newText = getText().substring(0, start) + text + getText().substring(end);
        }
        if (checkText(newText) && !newText.equalsIgnoreCase("<br>")) {
            super.replaceSelection(text);
        }
    }

    private boolean checkText(String text) {
        // Null or empty candidate text is always accepted, so the field can be cleared even when
        // the mask does not match an empty string.
        if (text != null && !text.isEmpty()) {
            if (mask != null) {
                if (!text.matches(mask)) {
                    // The dialog is queued on the FX thread rather than opened inside the text
                    // change call.
                    Platform.runLater(() -> {
                        Dialogs.showInfo(MessageUtil.getMessage("editableWebViewMessages", "maskTitle"),
                            maskText != null ? maskText : MessageUtil.getMessage("editableWebViewMessages", "maskText"));
                    });
                    return false;
                }
            }
        }
        return true;
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public String getMaskText() {
        return maskText;
    }

    public void setMaskText(String maskText) {
        this.maskText = maskText;
    }

    public boolean isSkipEnter() {
        return skipEnter;
    }

    public void setSkipEnter(boolean skipEnter) {
        this.skipEnter = skipEnter;
    }

    @Override
    public void dispose() {
        // Releases the context menu when the component is disposed.
        setContextMenu(null);
    }

}
