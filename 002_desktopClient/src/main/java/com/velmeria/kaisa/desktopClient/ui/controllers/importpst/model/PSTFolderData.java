/*
 * Holds the messages of one PST folder for one delivery year, with JavaFX properties a table can
 * bind to: the message count, the document chosen to receive the messages, and whether the folder
 * is checked for import. The count stays equal to the list size only when messages are added
 * through addMessage.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.importpst.model;

import com.pff.PSTMessage;
import com.velmeria.kaisa.model.Dictionary;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Письма одной папки PST-файла за один год
 */
public class PSTFolderData {

    private final String name;                  // имя папки
    private final int year;                     // год доставки писем, 0 - не указан
    private final List<PSTMessage> messages = new ArrayList<>();
    private final IntegerProperty count = new SimpleIntegerProperty(0);     // количество писем
    private final ObjectProperty<Dictionary> object = new SimpleObjectProperty<>();   // документ, к которому загружаются письма
    private final BooleanProperty check = new SimpleBooleanProperty(false);  // папка отмечена для загрузки

    public PSTFolderData(String name, Integer year) {
        this.name = name;
        // A null year is stored as 0, meaning no year.
        this.year = year != null ? year : 0;
    }

    public String getName() {
        return name;
    }

    public int getYear() {
        return year;
    }

    public List<PSTMessage> getMessages() {
        return messages;
    }

    public void addMessage(PSTMessage message) {
        messages.add(message);
        // The count is reset from the list size after each add so bound views update; getMessages
        // returns this same list, and adding to it directly bypasses the count.
        count.set(messages.size());
    }

    public IntegerProperty countProperty() {
        return count;
    }

    public Dictionary getObject() {
        return object.get();
    }

    public ObjectProperty<Dictionary> objectProperty() {
        return object;
    }

    public boolean isCheck() {
        return check.get();
    }

    public BooleanProperty checkProperty() {
        return check;
    }
}
