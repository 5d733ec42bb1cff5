/*
 * Builds a vertical list of answer panes, each editing one RequestAnswer, followed by a row
 * holding an add button and a copy checkbox. The constructor adds the button row first and then
 * inserts every pane just above it, so the row stays last. A new pane can take the outgoing number
 * and date of the pane above it, and the panes are renumbered after each insertion. Callers read
 * the answers back in display order and can read or replace a separate list of removed answers.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.request;

import com.velmeria.kaisa.desktopClient.model.RequestAnswer;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.util.ObjUtil;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class AnswerBox extends VBox {
    
    private final RequestAnswerPane answerPane;
    /**
     * Counter for the renamePanes lambda, which cannot change a local variable.
     */
    private int paneNumber;
    
    private EventHandler<ActionEvent> addEvent;
    private Button btnAdd;
    private CheckBox cbCopy;
    
    private List<RequestAnswer> removed = new ArrayList<> ();
    
    public AnswerBox(RequestAnswerPane answerPane, List<RequestAnswer> requestAnswerList) {
        super(5);
        
        this.answerPane = answerPane;
        
        // The button row must exist before any pane is added, because addPane reads cbCopy and
        // inserts at size()-1, which would be -1 in an empty box.
        getChildren().add(createButtons());
        
        // A null or empty list still yields one blank pane, so the box never starts without a
        // pane.
        if (requestAnswerList == null || requestAnswerList.isEmpty()) {
            addPane();
        } else {
            requestAnswerList.forEach(this::addPane);
        }
    }
    
    
    private HBox createButtons() {
        
        HBox hBox = new HBox(10);
        hBox.setAlignment(Pos.BASELINE_LEFT);
        
        addEvent = event -> {
            addPane();
        };
        
        btnAdd = ButtonUtil.buildTextButton("Добавить результат", addEvent);

        
        cbCopy = new CheckBox("Копировать исходящий номер");
        // Checked by default, so new panes copy the previous outgoing number and date unless the
        // user clears it.
        cbCopy.setSelected(true);
        
        hBox.getChildren().addAll(btnAdd, cbCopy);
        
        return hBox;   
    }
    
    
    private void addPane() {
        addPane(null);
    }
    
    private void addPane(RequestAnswer requestAnswer) {
        // Only a newly created answer gets a serial and defaults; answers passed in are shown
        // unchanged.
        if (requestAnswer == null) {
            requestAnswer = new RequestAnswer();
            requestAnswer.setSerial(ObjUtil.getSerial());
            if (cbCopy.isSelected()) {
                AnswerBoxPane answerBoxPane = null;
                // the button row is always the last child, so the last pane sits just before it
                if (getChildren().size() > 1) {
                    answerBoxPane = (AnswerBoxPane) getChildren().get(getChildren().size()-2);
                } else if (getChildren().get(0) instanceof AnswerBoxPane) {
                    answerBoxPane = (AnswerBoxPane) getChildren().get(0);
                }
                if (answerBoxPane != null) {
                    RequestAnswer oldRequestAnswer = answerBoxPane.getRequestAnswer();
                    requestAnswer.setOutgoingNumber(oldRequestAnswer.getOutgoingNumber());
                    requestAnswer.setOutgoingDate(oldRequestAnswer.getOutgoingDate());
                } else {
                    requestAnswer.setOutgoingDate(LocalDate.now());
                }
            } else {
                requestAnswer.setOutgoingDate(LocalDate.now());
            }
        }
        // Index size()-1 places the pane just above the button row; with two panes and the row,
        // size is 3 and the new pane goes in at index 2.
        getChildren().add(getChildren().size()-1, new AnswerBoxPane(this, requestAnswer));
        renamePanes();
    }
    
    
    void renamePanes() {
        // Restarting at 1 and counting only panes keeps the numbers in display order.
        paneNumber = 1;
        getChildren().stream()
            .filter(child -> child instanceof AnswerBoxPane)
            .map(child -> (AnswerBoxPane) child)
            .forEach(child -> child.setNumber(paneNumber++));
    }
    
    
    public Obj getObj() {
        return answerPane.getObj();
    }
    
  
    /**
     * Answers come back in on-screen order, skipping the button row.
     */
    List<RequestAnswer> getRequestAnswers() {
        return getChildren().stream()
               .filter(child -> child instanceof AnswerBoxPane)
               .map(child -> ((AnswerBoxPane) child).getRequestAnswer())
               .collect(Collectors.toList());
    }
    
    public List<RequestAnswer> getRemoved() {
        return removed;
    }

    public void setRemoved(List<RequestAnswer> removed) {
        this.removed = removed;
    }
    
    
    /**
     * Locks the row's controls and then each pane's own fields.
     */
    public void disableFields() {
        btnAdd.setDisable(true);
        cbCopy.setDisable(true);
        
        getChildren().stream()
                .filter(child -> child instanceof AnswerBoxPane)
                .map(child -> (AnswerBoxPane) child)
                .forEach(child -> child.disableFields());       
    }

}
