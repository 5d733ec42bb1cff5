/*
 * Wraps a Favorite as an editable table row that supports undo. Name and comment live in JavaFX
 * properties whose listeners copy each change into the wrapped Favorite and mark the row changed
 * through TableData. saveName and saveComment hold the last committed values: commit() makes the
 * current values the new baseline, and cancel() writes the baseline back through the setters.
 */
package com.velmeria.kaisa.model;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class FavoriteTable extends TableData {
    private StringProperty name;
    /**
     * Baseline for cancel(). It starts as the Favorite's name at construction and is replaced only
     * in commit().
     */
    private String saveName;
    private StringProperty comment;
    private String saveComment;
    private LongProperty count;
    private Favorite favorite;

    public FavoriteTable(Favorite favorite) {
        super(favorite.getId());
        this.favorite = favorite;

        saveName = favorite.getName();
        name = new SimpleStringProperty(favorite.getName());
        saveComment = favorite.getComment();
        comment = new SimpleStringProperty(favorite.getComment());
        // Count has no listener, so setCount neither updates the Favorite nor marks the row
        // changed.
        count = new SimpleLongProperty(favorite.getCount());

        // An invalidation listener fires only when set() stores a different value. Setting the
        // same name again leaves the Favorite and the changed flag alone.
        name.addListener(observable -> {
            this.favorite.setName(getName());
            setChanged(true);
        });
        comment.addListener(observable -> {
            this.favorite.setComment(getComment());
            setChanged(true);
        });
    }

    public String getName() {
        return name.get();
    }

    public StringProperty nameProperty() {
        return name;
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public String getComment() {
        return comment.get();
    }

    public StringProperty commentProperty() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment.set(comment);
    }

    public long getCount() {
        return count.get();
    }

    public LongProperty countProperty() {
        return count;
    }

    public void setCount(long count) {
        this.count.set(count);
    }

    @Override
    public void commit() {
        saveName = getName();
        saveComment = getComment();
        super.commit();
    }

    @Override
    public void cancel() {
        // Restoring through the setters fires the listeners, so the Favorite gets its old values
        // back and setChanged(true) runs. super.cancel() comes last so the superclass sees the
        // state after the restore.
        setName(saveName);
        setComment(saveComment);
        super.cancel();
    }

    public Favorite getFavorite() {
        return favorite;
    }

    public void setFavorite(Favorite favorite) {
        this.favorite = favorite;
    }
}
