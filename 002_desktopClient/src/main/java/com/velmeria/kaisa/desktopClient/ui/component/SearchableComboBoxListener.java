/*
 * Attaches a KEY_TYPED handler to a combo box at construction; each printable key extends a
 * buffered prefix, and the first item whose displayed text starts with it, ignoring case, is
 * selected.
 */
package com.velmeria.kaisa.desktopClient.ui.component;

import javafx.event.EventHandler;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyEvent;

/**
 * Поиск элемента выпадающего списка по набранному с клавиатуры тексту:
 * выбирается первый элемент, текст которого начинается с набранного.
 * Пауза в наборе больше секунды начинает поиск заново.
 */
public class SearchableComboBoxListener<T> {

    /**
     * Milliseconds; typing "a" then "b" 500 ms later searches "ab", but 1500 ms later just "b".
     */
    private static final long TYPING_PAUSE = 1000;

    private final ComboBox<T> comboBox;
    private final StringBuilder typed = new StringBuilder();
    private long lastTyped;

    public SearchableComboBoxListener(ComboBox<T> comboBox) {
        this.comboBox = comboBox;
        comboBox.addEventHandler(KeyEvent.KEY_TYPED, keyTypedHandler);
    }

    /**
     * Field initializers run before the constructor body, so this handler is already set when the
     * constructor registers it.
     */
    private final EventHandler<KeyEvent> keyTypedHandler = event -> {
        String character = event.getCharacter();
        // Control characters such as backspace or Enter are ignored and do not reset the pause
        // timer.
        if (character == null || character.isEmpty() || Character.isISOControl(character.charAt(0))) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastTyped > TYPING_PAUSE) {
            typed.setLength(0);
        }
        lastTyped = now;
        typed.append(character);
        select();
    };

    private void select() {
        // Items are checked in list order using the converter's text if present, else
        // String.valueOf; with no match the selection stays unchanged.
        String prefix = typed.toString().toLowerCase();
        for (T item : comboBox.getItems()) {
            String text = comboBox.getConverter() != null ? comboBox.getConverter().toString(item) : String.valueOf(item);
            if (text != null && text.toLowerCase().startsWith(prefix)) {
                comboBox.getSelectionModel().select(item);
                return;
            }
        }
    }
}
