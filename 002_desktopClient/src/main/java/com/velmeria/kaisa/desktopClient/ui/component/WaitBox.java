/*
 * Progress overlay that fills itself only while visible. A visibility listener adds the progress
 * indicator whenever the box becomes visible, then optionally a cancel button and a label, and
 * removes all children when it is hidden. The children are chosen at that moment, so
 * showCancelButton and showLabel must be set before setVisible(true) to affect that showing. The
 * box starts hidden with the "waitBox" style class, and size fixes the indicator as a square of
 * that many pixels.
 */
package com.velmeria.kaisa.desktopClient.ui.component;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.VBox;

/**
 * Класс для отображения в vbox активности выполнения операции
 */
public class WaitBox extends VBox {

    private Button btnReqCancel;
    private boolean showCancelButton;
    private boolean showLabel;
    private ProgressIndicator pinMain;
    private ChangeListener<Boolean> changeListener;
    private int size = 100;
    private Label label;

    public WaitBox() {
        this(false);
    }

    public WaitBox(boolean showCancelButton) {
        this(showCancelButton, 100);
    }

    public WaitBox(boolean showCancelButton, int size) {
        super();
        getStyleClass().add("waitBox");
        setAlignment(Pos.CENTER);
        setSpacing(20);
        // Set before the listener is attached, so this initial hide adds nothing and the box
        // starts with no children.
        setVisible(false);
        this.showCancelButton = showCancelButton;
        this.size = size;

        btnReqCancel = new Button();
        btnReqCancel.setVisible(false);

        label = new Label();

        pinMain = new ProgressIndicator();
        pinMain.setMinSize(size, size);
        pinMain.setPrefSize(size, size);
        pinMain.setMaxSize(size, size);

        // Fires only on an actual visibility change, so each showing adds the children once and
        // each hide clears them.
        changeListener = (value, oldValue, newValue) -> {
            if (newValue) {
                getChildren().add(pinMain);
                if (this.showCancelButton) {
                    getChildren().add(btnReqCancel);
                    btnReqCancel.setVisible(true);
                }
                if (showLabel) {
                    getChildren().add(label);
                    label.setVisible(true);
                }
            } else {
                getChildren().clear();
            }
        };
        // changeListener is kept in a field so the weak listener wrapper stays reachable while the
        // box exists.
        visibleProperty().addListener(new WeakChangeListener<>(changeListener));
    }

    /**
     * Возвращает активность кнопки (отмены запроса)
     */
    public boolean isShowCancelButton() {
        return showCancelButton;
    }

    /**
     * Устанавливает активность кнопки (отмены запроса)
     */
    public void setShowCancelButton(boolean showCancelButton) {
        this.showCancelButton = showCancelButton;
    }

    /**
     * Возвращает кнопку (отмены запроса)
     */
    public Button getBtnReqCancel() {
        return btnReqCancel;
    }

    /**
     * Устанавливает кнопку (отмены запроса)
     */
    public void setBtnReqCancel(Button btnReqCancel) {
        // The listener reads this field, so a button set here is the one added on the next
        // showing.
        this.btnReqCancel = btnReqCancel;
    }

    /**
     * Устанавливает текст для кнопки (отмены запроса)
     */
    public void setText(String text) {
        btnReqCancel.setText(text);
    }

    /**
     * Устанавливает текст для Label
     */
    public void setLabelText(String text) {
        label.setText(text);
    }

    /**
     * Возвращает активность Label
     */
    public boolean isShowLabel() {
        return showLabel;
    }

    /**
     * Устанавливает активность Label
     */
    public void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
    }

    /**
     * Возвращает размер индикатора прогресса
     */
    public int getSize() {
        return size;
    }

    /**
     * Устанавливает размер индикатора прогресса
     */
    public void setSize(int size) {
        this.size = size;
        // Min, pref and max all get the same value, so the indicator stays exactly size by size
        // pixels whatever space the layout offers.
        pinMain.setMinSize(size, size);
        pinMain.setPrefSize(size, size);
        pinMain.setMaxSize(size, size);
    }

}
