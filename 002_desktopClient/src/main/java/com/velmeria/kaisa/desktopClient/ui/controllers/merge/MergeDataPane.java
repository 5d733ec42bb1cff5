/*
 * A base horizontal row that shows one attribute's value from the old card beside the same value
 * from the main card. Its buttons copy the old value into the main card or restore the main card's
 * starting value. Subclasses supply the label, the editor control and the copy and refresh
 * behaviour. The constructor only stores the objects; a subclass must call createGUI once its own
 * state is ready, since createGUI calls the abstract methods.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.merge;

import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.ComponentUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;

import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public abstract class MergeDataPane<T extends Node> extends HBox
{

    protected ObjType objType;

    protected Obj oldObj;

    protected Obj newObj;

    T oldField;

    T newField;

    private EventHandler<ActionEvent> copyEventHandler;

    private EventHandler<ActionEvent> refreshEventHandler;

    private Button btnCopy;

    private Button btnRefresh;

    /**
     * Конструктор
     *
     * отображает в двух соседних панелях значения старой и основной карточки
     * объекта по выбранному атрибуту, позволяет перенести значение из старой
     * карточки в основную
     *
     * @param objType тип объекта
     * @param oldObj старая карточка объекта
     * @param newObj основная карточка объекта
     */
    public MergeDataPane(ObjType objType, Long dataId, Obj oldObj, Obj newObj)
    {
        super(10.0);
        // ALWAYS lets this row take extra width when it sits inside a parent HBox.
        setHgrow(this, Priority.ALWAYS);
        this.objType = objType;
        this.oldObj = oldObj;
        this.newObj = newObj;
    }

    void createGUI()
    {
        getChildren().add(createLabel());

        // The old field is created before the new one. Subclasses record the main card's starting
        // value in createField when isOldField is false, and refresh restores that value.
        oldField = createField(oldObj, true);

        copyEventHandler = event -> copy();

        btnCopy = ButtonUtil.buildButton("chevron-medium-fat-2-01.png", copyEventHandler);

        newField = createField(newObj, false);

        HBox hbOld = ComponentUtil.createHBox();
        hbOld.getChildren().add(oldField);
        HBox hbNew = ComponentUtil.createHBox();
        hbNew.getChildren().add(newField);

        refreshEventHandler = event -> refresh();

        btnRefresh = ButtonUtil.buildButton("Transfers-66.png", refreshEventHandler);

        // The child order sets the layout: label, old value, copy button, new value, refresh
        // button.
        getChildren().addAll(hbOld, btnCopy, hbNew, btnRefresh);

        // The tooltips are set last because setText dereferences both buttons, which exist only at
        // this point.
        setText();
    }

    public abstract Node createLabel();

    public abstract void copy();

    public abstract void refresh();

    public abstract T createField(Obj obj, boolean isOldField);

    private void setText()
    {
        // getString throws MissingResourceException if "btnCopyData" or "btnRefreshData" is absent
        // from this bundle.
        ResourceBundle rb = MessageUtil.getResourceBundle("replaceLinksStageMessages");
        btnCopy.setTooltip(ButtonUtil.getTooltip(rb.getString("btnCopyData")));
        btnRefresh.setTooltip(ButtonUtil.getTooltip(rb.getString("btnRefreshData")));
    }

}
