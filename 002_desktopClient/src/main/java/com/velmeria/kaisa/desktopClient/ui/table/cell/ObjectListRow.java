/*
 * Colours each table row from a background value in its object's params. A group record reads the
 * key for its group and serial number from its parent object. Any other object reads a plain
 * "background" key.
 */
package com.velmeria.kaisa.desktopClient.ui.table.cell;

import com.velmeria.kaisa.desktopClient.util.CssUtil;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;

import javafx.scene.control.TableRow;

public class ObjectListRow<T> extends TableRow<T> {
    
    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        // Colours are cleared on every update because rows are reused for other items; without
        // this a recycled row keeps the previous item's colour.
        CssUtil.clearTableColors(this);
        if (!empty) {
            Obj obj = (Obj) item;
            if (obj != null) {
                if (obj instanceof GroupRecord) {
                    if (((GroupRecord) obj).getObj() != null && ((GroupRecord)obj).getObj().getParams() != null) {
                        // The key is built per group and serial, so a record with group 7 and
                        // serial 2 reads "background_7_2" from its parent object's params.
                        String background = (String) ((GroupRecord)obj).getObj().getParams().get("background_" + ((GroupRecord) obj).getGroupID() + "_" + ((GroupRecord) obj).getSerialNum());
                        // Null or empty values leave the row with no custom colour.
                        if (background != null && !background.isEmpty()) {
                            CssUtil.addTableColor(this, background);
                        }
                    }
                } else {
                    if (obj.getParams() != null) {
                        String background = (String) obj.getParams().get("background");
                        if (background != null && !background.isEmpty()) {
                            CssUtil.addTableColor(this, background);
                        }
                    }
                }
            }
        }
    }
}
