/*
 * Rich text area that replaces its context menu with a RichTextInputContextMenu of localized edit
 * items, whichever constructor is used.
 */
package com.velmeria.kaisa.desktopClient.ui.component;

import org.fxmisc.richtext.InlineCssTextArea;

/**
 * TextArea с локализированным контекстным меню
 */
public class LocalizationRichTextArea extends InlineCssTextArea {

    public LocalizationRichTextArea() {
        super();
        setContextMenu(new RichTextInputContextMenu(this));
    }

    public LocalizationRichTextArea(String text) {
        super(text);
        setContextMenu(new RichTextInputContextMenu(this));
    }

}
