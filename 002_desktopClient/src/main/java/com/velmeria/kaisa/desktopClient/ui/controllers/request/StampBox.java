/*
 * Holds a vertical list of StampPane entries keyed by serial. Panes add siblings through add() and
 * delete themselves by editing the children and both maps, then renameStamps renumbers titles in
 * display order. getSaveValue collects the panes still shown, and removed collects deleted ones
 * that have positive serials.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.request;

import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.util.ObjUtil;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.layout.VBox;

public class StampBox extends VBox {

    /**
     * Counter for renameStamps, kept as a field because the lambda there cannot change a local
     * variable.
     */
    private int stampNumber = 1;
    private Map<Long, Dictionary> removed = new HashMap<>();
    private Map<Long, StampPane> stamps = new HashMap<>();

    public StampBox(Map<Long, Dictionary> stamps){
        super(5);
        // A null or empty map starts the box with two blank entries.
        if(stamps != null && !stamps.isEmpty()){
            stamps.forEach(this::addStamp);
        }else {
            add();
            add();
        }
    }
    
    private void addStamp(Long serial, Dictionary stamp){        
        StampPane p = new StampPane(serial, stamp, this);
        stamps.put(serial, p);
        getChildren().add(p);
        renameStamps();
    }
    
    public void add(){
        addStamp(ObjUtil.getSerial(), null);
    }

    public void renameStamps(){
        stampNumber = 1;
        getChildren().stream().map((child) -> (StampPane) child).forEach((StampPane child) -> {
            child.setText("Конверт/марка № "+(stampNumber++));
        });
    }

    public Map<Long, Dictionary> getRemoved() {
        return removed;
    }

    public void setRemoved(Map<Long, Dictionary> removed) {
        this.removed = removed;
    }

    public void disableFields(){
        getChildren().stream().filter(p -> p instanceof StampPane).forEach(c -> {
            ((StampPane) c).disableFields();
        });
    }

    public Map<Long, StampPane> getStamps() {
        return stamps;
    }

    public void setStamps(Map<Long, StampPane> stamps) {
        this.stamps = stamps;
    }
    
    /**
     * Values are read fresh from each pane's combobox, so they include the user's edits.
     */
    public HashMap<Long, Dictionary> getSaveValue(){
        HashMap<Long,Dictionary> v = new HashMap<>();
        for(Map.Entry<Long, StampPane> e: this.stamps.entrySet()){
            v.put(e.getKey(), e.getValue().getStampV());
        }
        return v;
    }
}
