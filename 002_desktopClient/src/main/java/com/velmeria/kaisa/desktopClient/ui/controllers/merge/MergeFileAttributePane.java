package com.velmeria.kaisa.desktopClient.ui.controllers.merge;

import com.velmeria.kaisa.desktopClient.ui.component.FilePane;
import com.velmeria.kaisa.desktopClient.ui.docking.IFileAttributePane;
import com.velmeria.kaisa.desktopClient.util.ObjTypeUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Block;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * Hosts a single FilePane for one file attribute of an object, acting as its IFileAttributePane
 * owner so the file control can be reused in merge rows. The host supplies the object and the id
 * of the block that holds the attribute. Edit, open, refresh and change callbacks do nothing, and
 * no extra action buttons are offered. Callers drive it through setFileName, setEdit and
 * getCopyData.
 */
public class MergeFileAttributePane extends HBox implements IFileAttributePane
{

    private FilePane filePane;

    private Attribute attribute;

    private Block block;

    private Obj obj;

    public MergeFileAttributePane(Obj obj, Attribute attribute, ObjType objType)
    {
        // The object and the attribute are stored, and the block looked up, before FilePane
        // receives this pane as its host.
        this.obj = obj;
        this.attribute = attribute;

        setHgrow(this, Priority.ALWAYS);
        // The block is found from the attribute's id within objType, and getBlockId later returns
        // this block's id.
        block = ObjTypeUtil.getBlockByAttributeId(objType, attribute.getId());
        filePane = new FilePane(this, attribute);
        getChildren().add(filePane);

        filePane.setText();
    }

    public String getCopyData()
    {
        return filePane.getCopyData();
    }

    public void setFileName(String fileName)
    {
        filePane.setFileName(fileName);
        // The image is reloaded after each file-name change, so the shown preview follows copy and
        // refresh.
        filePane.loadImage();
    }

    public void setEdit(boolean edit)
    {
        // The flag is inverted because FilePane takes a disable flag: setEdit(true) enables
        // editing.
        filePane.disableEdit(!edit);
    }

    @Override
    public Obj getObj()
    {
        return obj;
    }

    @Override
    public Long getBlockId()
    {
        return block.getId();
    }

    @Override
    public void processEdit(String text)
    {
    }

    @Override
    public void processOpen()
    {
    }

    @Override
    public List<Button> createActionButtons()
    {
        // A new empty list is returned, so this host adds no action buttons to the FilePane.
        return new ArrayList<>();
    }

    @Override
    public boolean getRefresh()
    {
        // Always false, and setRefresh ignores its argument.
        return false;
    }

    @Override
    public void setRefresh(boolean refresh)
    {
    }

    @Override
    public void changed()
    {
    }

}
