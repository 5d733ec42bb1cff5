/*
 * Overlays a lazily created WaitBox on its own children while showWait is in effect and removes it
 * on hideWait. Focus is requested on the pane when it joins a scene and after each hide.
 */
package com.velmeria.kaisa.desktopClient.ui.docking;

import com.velmeria.kaisa.desktopClient.ui.component.WaitBox;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;

import javafx.beans.value.ObservableValue;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.StackPane;

public class WaitPane extends StackPane implements Waitable {

    private boolean showCancelButton;
    private WaitBox vbWait;

    public WaitPane() {
        // Takes focus whenever the pane is attached to a new scene.
        sceneProperty().addListener((ObservableValue<? extends Scene> observable, Scene oldValue, Scene newValue) -> {
            if (newValue != null) {
                requestFocus();
            }
        });
    }

    /**
     * showCancelButton is read only when the box is first created, so setShowCancelButton has no
     * effect after the first showWait or getVbWait.
     */
    public WaitBox getVbWait() {
        if (vbWait == null) {
            vbWait = new WaitBox(isShowCancelButton());
            vbWait.setText(MessageUtil.getMessage("objectListPaneMessages", "btnReqCancel"));
        }
        return vbWait;
    }

    public Button getBtnReqCancel() {
        return getVbWait().getBtnReqCancel();
    }

    @Override
    public void showWait() {
        getVbWait().setVisible(true);
        // Prevents adding the same node twice, which JavaFX rejects, when showWait is called
        // repeatedly.
        if (!getChildren().contains(vbWait)) {
            getChildren().add(vbWait);
        }
    }

    @Override
    public void hideWait() {
        getVbWait().setVisible(false);
        // Returns focus to the pane once the overlay is gone.
        getChildren().remove(vbWait);
        requestFocus();
    }

    public boolean isShowCancelButton() {
        return showCancelButton;
    }

    public void setShowCancelButton(boolean showCancelButton) {
        this.showCancelButton = showCancelButton;
    }

}
