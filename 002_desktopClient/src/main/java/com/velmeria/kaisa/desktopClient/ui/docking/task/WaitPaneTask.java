/*
 * A JavaFX background task bound to a WaitPane: showWait displays the pane, and whichever of
 * succeeded, failed or cancelled runs later hides it again through stop. When the pane has a
 * cancel button, that button cancels this task until stop unhooks it.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.task;

import com.velmeria.kaisa.desktopClient.ui.docking.WaitPane;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;

public abstract class WaitPaneTask<V> extends Task<V> {

    private WaitPane waitPane;
    // strong reference keeps the weakly registered cancel handler alive
    private EventHandler<ActionEvent> handler;

    @Override
    protected void succeeded() {
        super.succeeded();
        stop();
    }

    @Override
    protected void failed() {
        super.failed();
        stop();
    }

    @Override
    protected void cancelled() {
        super.cancelled();
        stop();
    }

    public WaitPaneTask(WaitPane waitPane){
        this.waitPane = waitPane;

        if(waitPane.isShowCancelButton()){
            handler = (ActionEvent event) -> cancel();
            waitPane.getBtnReqCancel().setOnAction(new WeakEventHandler<>(handler));
        }
    }

    public WaitPane getWaitPane() {
        return waitPane;
    }

    public void showWait(){
        waitPane.showWait();
    }

    private void stop(){
        waitPane.hideWait();

        // The button's handler is cleared only under the same check the constructor used to
        // install it.
        if(waitPane.isShowCancelButton()){
            waitPane.getBtnReqCancel().setOnAction(null);
        }
    }
}
