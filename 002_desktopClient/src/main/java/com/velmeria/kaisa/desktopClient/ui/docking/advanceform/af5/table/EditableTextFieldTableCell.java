/*
 * Text-field table cell whose editability follows the `editableProperty` of the row item, cast to
 * `Editable`. While an edit is in progress, moving the mouse out of the cell cancels that edit.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5.table;

import com.velmeria.kaisa.desktopClient.model.data.Editable;

import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;
import javafx.util.StringConverter;
import javafx.util.converter.DefaultStringConverter;

public class EditableTextFieldTableCell<S,T> extends TextFieldTableCell<S, T> {

    /**
     * Held in a field because a `WeakEventHandler` keeps only a weak reference, so without this
     * the handler could be collected during an edit.
     */
    private EventHandler<MouseEvent> mouseExitedCancelEditHandler =
            e -> cancelEdit();

    public EditableTextFieldTableCell(StringConverter<T> converter) {
        super(converter);
    }

    @Override
    public void startEdit() {
        super.startEdit();
        // Installed only while editing, so any mouse exit during an edit cancels it.
        setOnMouseExited(new WeakEventHandler<MouseEvent>(mouseExitedCancelEditHandler));
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setOnMouseExited(null);
    }

    @Override
    public void updateIndex(int index) {
        super.updateIndex(index);
        // An index of -1 means the cell holds no row, so any binding to a previous item is
        // dropped.
        if (index == -1) {
            editableProperty().unbind();
        } else {
            // Rebinding on each index change makes a reused cell follow its new row item.
            final Editable editable = (Editable) getTableRow().getItem();
            if (editable != null) {
                editableProperty().bind(editable.editableProperty());
            } else {
                editableProperty().unbind();
            }
        }
    }

    public static <S, T> Callback<TableColumn<S, T>, TableCell<S, T>> forTableColumn(StringConverter<T> stringConverter) {
        return (TableColumn<S, T> list) -> new EditableTextFieldTableCell(stringConverter);
    }

    /**
     * Convenience factory for `String` columns, using the identity converter.
     */
    public static <U> Callback<TableColumn<U , String>, TableCell<U , String>> forTableColumn() {
        return forTableColumn(new DefaultStringConverter());
    }

}
