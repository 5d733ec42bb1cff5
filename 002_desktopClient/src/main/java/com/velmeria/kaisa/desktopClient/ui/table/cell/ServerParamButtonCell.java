/*
 * Table cell showing one button on every non-empty row; a click passes the row's item to the given
 * function, whose return value is ignored. forTableColumn wraps construction as a cell factory for
 * a column.
 */
package com.velmeria.kaisa.desktopClient.ui.table.cell;

import java.util.function.Function;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Ячейка таблицы с кнопкой, выполняющей действие над элементом строки
 */
public class ServerParamButtonCell<S> extends TableCell<S, Button> {

    private final Button button;
    /**
     * Held in a field because the button keeps only a weak reference through WeakEventHandler;
     * without it the handler could be collected and clicks would do nothing.
     */
    private final EventHandler<ActionEvent> buttonHandler;

    public ServerParamButtonCell(String label, Function<S, S> function) {
        button = new Button(label);
        buttonHandler = event -> function.apply(getTableView().getItems().get(getIndex()));
        button.setOnAction(new WeakEventHandler<>(buttonHandler));
        button.setMaxWidth(Double.MAX_VALUE);
    }

    public static <S> Callback<TableColumn<S, Button>, TableCell<S, Button>> forTableColumn(String label, Function<S, S> function) {
        return param -> new ServerParamButtonCell<>(label, function);
    }

    @Override
    protected void updateItem(Button item, boolean empty) {
        super.updateItem(item, empty);
        // The cell's item value is never shown; only emptiness decides whether the button appears.
        setGraphic(empty ? null : button);
    }
}
