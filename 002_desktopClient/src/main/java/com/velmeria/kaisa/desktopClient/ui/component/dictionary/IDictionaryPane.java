/*
 * Single-method contract for a pane that is updated from an Obj, with an await flag.
 */
package com.velmeria.kaisa.desktopClient.ui.component.dictionary;

import com.velmeria.kaisa.model.Obj;

public interface IDictionaryPane {
    void update(Obj obj, boolean await);
}
