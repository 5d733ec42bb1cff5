/*
 * A SplitPane that grows to fill an HBox, optionally starts with one node, and snaps each divider
 * to two decimal places once the user stops dragging it. Each position change starts a task that
 * waits 200 ms and reports whether the divider is still at that value. Only then does succeeded
 * round the position, so the snap does not fight a drag that is still going on.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings;

import com.velmeria.kaisa.desktopClient.ui.Loader;

import java.math.BigDecimal;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * Панель настройки оборажения отборов и данных.
 */
public class SettingPane extends SplitPane {

    /**
     * Конструктор класса.
     */
    public SettingPane() {
        // null means the pane starts with no items.
        this(null);
    }

    /**
     * Конструктор класса.
     * @param node панель для отображения тесктового представления настройки.
     */
    public SettingPane(final Node node) {
        HBox.setHgrow(this, Priority.ALWAYS);
        if (node != null) {
            getItems().add(node);
        }
        // Dividers appear as items are added, so listening to the divider list is how each new
        // divider gets a position listener.
        getDividers().addListener((ListChangeListener.Change<? extends SplitPane.Divider> c) -> {
            while (c.next()) {
                c.getAddedSubList().forEach((Divider divider) -> {
                    divider.positionProperty().addListener((ChangeListener<Number>) (ObservableValue<? extends Number> observable, Number oldValue, final Number newValue) -> {
                        final Task<Boolean> task = new Task<Boolean>() {
                            @Override
                            protected void succeeded() {
                                super.succeeded();
                                if (getValue()) {
                                    // Rounds half up to two decimals, for example 0.3372 becomes
                                    // 0.34 and 0.3349 becomes 0.33.
                                    double correctPosition = new BigDecimal(divider.getPosition()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                                    // Setting the rounded value fires the listener once more; on
                                    // that second round the position is already rounded, so this
                                    // check stops the loop.
                                    if (divider.getPosition() != correctPosition) {
                                        divider.setPosition(correctPosition);
                                    }
                                }
                            }

                            @Override
                            protected Boolean call() throws Exception {
                                Loader.sleep(200L);
                                return newValue.doubleValue() == divider.getPosition();
                            }
                        };
                        Loader.execute(task);
                    });
                });
            }
        });
    }
}
