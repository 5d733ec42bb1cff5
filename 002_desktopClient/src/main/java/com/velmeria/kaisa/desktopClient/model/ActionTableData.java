/*
 * Keeps field metadata by title and builds the matching dialog fields on demand. Each built field
 * is cached, so later requests for the same title return the same instance. setDbDialog should
 * come before any field is requested, because every build receives the dialog current at that
 * moment.
 */
package com.velmeria.kaisa.desktopClient.model;

import com.velmeria.kaisa.desktopClient.builder.DBFieldBuilder;
import com.velmeria.kaisa.desktopClient.ui.docking.dialog.DBDialog;
import com.velmeria.kaisa.desktopClient.ui.docking.dialog.field.DBField;
import com.velmeria.kaisa.model.FieldMeta;

import java.util.HashMap;
import java.util.Map;

public class ActionTableData {
    private DBDialog dbDialog;

    private Map<String, DBField> dbFields = new HashMap<>();
    private Map<String, FieldMeta> dbFieldMetas = new HashMap<>();

    public ActionTableData() {
    }

    public void addDBFieldMeta(String title, FieldMeta field) {
        // Re-adding a title replaces its metadata but not a field already built from the old
        // metadata.
        dbFieldMetas.put(title, field);

    }

    public FieldMeta getDBFieldMeta(String title) {
        return dbFieldMetas.get(title);
    }

    public DBField getDBField(String title) {
        // For a title with no stored metadata, the builder receives null, and whatever it builds
        // is cached under that title.
        return dbFields.computeIfAbsent(title, k -> new DBFieldBuilder(dbDialog, dbFieldMetas.get(title)).build());
    }

    public Map<String, DBField> getDbFields() {
        // Builds every field not yet created, so the returned map covers all stored titles; it is
        // the live cache, so changes to it affect later lookups.
        dbFieldMetas.forEach((s, fieldMeta) -> {
            DBField field = dbFields.computeIfAbsent(s, k -> new DBFieldBuilder(dbDialog, fieldMeta).build());
        });

        return dbFields;
    }

    public DBDialog getDbDialog() {
        return dbDialog;
    }

    public void setDbDialog(DBDialog dbDialog) {
        this.dbDialog = dbDialog;
    }
}
