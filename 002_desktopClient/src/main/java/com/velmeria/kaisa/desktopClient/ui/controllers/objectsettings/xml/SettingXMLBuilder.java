/*
 * Serializes an object type's settings layout into a DOM document: build() adds a "blocks" element
 * and a "hiddenattributes" element under the document's first child. The constructor picks the
 * source: a list of block setting panes, or a table view plus page size. Each block's pane data
 * becomes nested "settingpanes"/"settingpane" elements through a type dispatch in which titled
 * panes recurse back into the pane list. Every attribute written to a pane records its ID in a
 * shared set, which build() then reads to list the remaining attributes as hidden, so the block
 * pass must run first.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.xml;

import com.velmeria.kaisa.desktopClient.model.setting.SettingAttributeData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingGroupData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingPaneContainerData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingPaneData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingRelationData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingTitlePaneData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingViewData;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.BlockSettingPane;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.SettingPaneUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Block;
import com.velmeria.kaisa.model.Group;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.util.XMLWorker;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.scene.control.TableView;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SettingXMLBuilder {

    /**
     * Created once per builder and returned by build(), so a second build() call appends another
     * blocks/hiddenattributes pair under the same root.
     */
    private final Document doc;
    private List<BlockSettingPane> blockSettingPanes;
    private TableView<?> tableView;
    /**
     * IDs of attributes placed on some pane; only addSettingAttribute adds to it and nothing
     * clears it, so it also carries over between build() calls.
     */
    private final Set<Long> showAttributes;
    private final ObjType objType;
    /**
     * Written to XML only on the table path; the pane-list constructor leaves the default of 100
     * unused.
     */
    private int pageSize = 100;

    /**
     * Leaves tableView null, so build() takes the pane-list branch and reads hidden attributes
     * from getObjectBlocks().
     */
    public SettingXMLBuilder(List<BlockSettingPane> blockSettingPanes, ObjType objType) {
        this.blockSettingPanes = blockSettingPanes;
        this.showAttributes = new HashSet<>();
        this.objType = objType;
        this.doc = XMLWorker.createNewDocument();

    }

    /**
     * Leaves blockSettingPanes null, so build() takes the table branch.
     */
    public SettingXMLBuilder(TableView<?> tableView, int pageSize, ObjType objType) {
        this.tableView = tableView;
        this.showAttributes = new HashSet<>();
        this.objType = objType;
        this.pageSize = pageSize;
        this.doc = XMLWorker.createNewDocument();
    }

    public Document build() {
        // Relies on the new document already holding a root element as its first child.
        Element root = (Element) this.doc.getChildNodes().item(0);

        Element blocks = this.doc.createElement("blocks");
        root.appendChild(blocks);

        // The pane list wins when present; if both sources are null, "blocks" stays empty and
        // every attribute of the object blocks is listed as hidden.
        if (blockSettingPanes != null) {
            for (BlockSettingPane blockSettingPane : blockSettingPanes) {
                Element block = this.doc.createElement("block");
                block.setAttribute("systemname", blockSettingPane.getBlock().getSystemName());
                // "show" is written only when false, so a missing attribute means the block is
                // shown.
                if (!blockSettingPane.isShow()) {
                    block.setAttribute("show", "" + blockSettingPane.isShow());
                }
                blocks.appendChild(block);

                // A block without vbData still gets a bare block element with no settingpanes
                // child.
                if (blockSettingPane.getVbData() != null) {
                    block.appendChild(this.addSettingPanes(SettingPaneUtil.buildSettingPaneDatasFromNode(blockSettingPane.getVbData())));
                }
            }
        } else if (this.tableView != null) {
            for (Block blockData : this.objType.getListBlocks()) {

                // Only blocks whose relation ID is null or -1 are written; a block with relation
                // ID 5, for example, is skipped.
                if (blockData.getRelationId() != null && blockData.getRelationId() != -1) {
                    continue;
                }

                Element block = this.doc.createElement("block");
                block.setAttribute("systemname", blockData.getSystemName());
                block.setAttribute("pagesize", "" + this.pageSize);
                blocks.appendChild(block);

                if (this.tableView != null) {
                    block.appendChild(this.addSettingPanes(SettingPaneUtil.buildSettingPaneDatasFromTable(this.tableView, this.objType, blockData)));
                }
            }
        }

        Element attributes = this.doc.createElement("hiddenattributes");
        root.appendChild(attributes);

        // attributes not placed on any setting pane are listed as hidden
        List<Block> blockList = this.tableView != null ? this.objType.getListBlocks() : this.objType.getObjectBlocks();
        blockList.stream()
                .map(Block::getAttributes)
                .flatMap(Collection::stream)
                .filter(attr -> !this.showAttributes.contains(attr.getId()))
                .map(attr -> {
                    Element attribute = this.doc.createElement("attribute");

                    attribute.setAttribute("systemname", attr.getSystemName());
                    attribute.setAttribute("name", "" + attr);

                    if (attr.getGroup() != null) {
                        attribute.setAttribute("group", attr.getGroup().getSystemName());
                        attribute.setAttribute("groupName", "" + attr.getGroup());
                    }

                    return attribute;
                })
                .forEach(attributes::appendChild);


        return this.doc;
    }

    /**
     * Always returns a "settingpanes" element, even an empty one, but skips pane data with a null
     * or empty container list so no empty "settingpane" is written.
     */
    private Element addSettingPanes(List<SettingPaneData> settingPaneDatas) {
        Element settingPanes = this.doc.createElement("settingpanes");
        for (SettingPaneData data : settingPaneDatas) {
            if (data.getSettingPaneContainerDatas() == null || data.getSettingPaneContainerDatas().isEmpty()) {
                continue;
            }

            if (data.getSettingPaneContainerDatas().stream().anyMatch(settingPaneContainerData -> settingPaneContainerData instanceof SettingTitlePaneData)) {
                int i = 0;
            }

            if (data.getSettingPaneContainerDatas().stream().anyMatch(settingPaneContainerData -> settingPaneContainerData instanceof SettingViewData)) {
                int i = 0;
            }

            settingPanes.appendChild(this.addSettingPane(data));
        }
        return settingPanes;
    }

    /**
     * Child elements keep the order of the container list.
     */
    private Element addSettingPane(SettingPaneData data) {
        Element settingPaneElem = this.doc.createElement("settingpane");

        for (SettingPaneContainerData d : data.getSettingPaneContainerDatas()) {
            settingPaneElem.appendChild(this.addSettingContainer(d));
        }

        return settingPaneElem;
    }

    /**
     * Picks the writer by runtime type, the first matching check winning; any other container type
     * yields null.
     */
    private Element addSettingContainer(SettingPaneContainerData data) {
        if (data instanceof SettingAttributeData) {
            return this.addSettingAttribute((SettingAttributeData) data);
        } else if (data instanceof SettingGroupData) {
            return this.addSettingGroup((SettingGroupData) data);
        } else if (data instanceof SettingViewData) {
            return this.addSettingViewPane((SettingViewData) data);
        } else if (data instanceof SettingTitlePaneData) {
            return this.addSettingTitledPane((SettingTitlePaneData) data);
        } else if (data instanceof SettingRelationData) {
            return this.addSettingRelation((SettingRelationData) data);
        }

        return null;
    }

    /**
     * Width is written only when it differs from 1.0 and height only when non-zero, so width 0.5
     * gives width="0.5" and height 0.0 gives no height; the attribute's ID is then recorded so
     * build() will not list it as hidden.
     */
    private Element addSettingAttribute(SettingAttributeData data) {
        Element element = this.doc.createElement("attribute");

        element.setAttribute("systemname", "" + data.getAttribute().getSystemName());
        element.setAttribute("name", "" + data.getAttribute());
        if (data.getWidth() != 1.0) {
            element.setAttribute("width", "" + data.getWidth());
        }
        if (data.getHeight() != 0.0) {
            element.setAttribute("height", "" + data.getHeight());
        }

        this.setElementData(element, data);


        this.showAttributes.add(data.getAttribute().getId());
        return element;
    }

    /**
     * Unlike attributes, height is always written; the group comes from the first attribute of the
     * container's attribute list, so that list needs at least one entry, and nested attributes are
     * marked shown through addSettingAttribute.
     */
    private Element addSettingGroup(SettingGroupData data) {
        Element element = this.doc.createElement("group");

        if (data.getWidth() != 1.0) {
            element.setAttribute("width", "" + data.getWidth());
        }
        element.setAttribute("height", "" + data.getHeight());


        Group group = ((Attribute) data.getSettingContainer().getAttributeList().get(0)).getGroup();
        element.setAttribute("systemname", "" + group.getSystemName());
        element.setAttribute("name", "" + group);

        data.getSettingAttributeDatas().forEach(attr -> element.appendChild(addSettingAttribute(attr)));

        this.setElementData(element, data);

        return element;
    }

    /**
     * Writes the related block's system name and string form; no attributes are recorded as shown,
     * so a relation's attributes are left to the hidden check.
     */
    private Element addSettingRelation(SettingRelationData data) {
        Element element = this.doc.createElement("relation");

        if (data.getWidth() != 1.0) {
            element.setAttribute("width", "" + data.getWidth());
        }
        element.setAttribute("height", "" + data.getHeight());


        Block block = data.getSettingContainer().getRelationBlock();
        element.setAttribute("systemname", "" + block.getSystemName());
        element.setAttribute("name", "" + block.toString());

        this.setElementData(element, data);

        return element;
    }

    /**
     * Attribute, group and relation elements always get these three values, including defaults;
     * pane elements do not.
     */
    private void setElementData(Element element, SettingPaneContainerData data) {
        element.setAttribute("useDefaultHeight", "" + data.isUseDefaultHeight());
        element.setAttribute("titleWidth", "" + data.getTitleWidth());
        element.setAttribute("showButton", "" + data.isShowButton());
    }

    /**
     * Written as a "pane" element; expanded and showTitle appear only when false, and the
     * recursive settingpanes child means attributes inside nested panes are also recorded as
     * shown.
     */
    private Element addSettingTitledPane(SettingTitlePaneData data) {
        Element element = this.doc.createElement("pane");

        if (data.getWidth() != 1.0) {
            element.setAttribute("width", "" + data.getWidth());
        }

        if (!data.isExpanded()) {
            element.setAttribute("expanded", "" + data.isExpanded());
        }

        if (!data.isShowTitle()) {
            element.setAttribute("showTitle", "" + data.isShowTitle());
        }

        element.setAttribute("title", "" + data.getTitle());

        element.appendChild(this.addSettingPanes(data.getSettingPanes()));

        return element;
    }

    /**
     * Shares the "pane" tag with titled panes and is told apart by isView="true"; it has no
     * children, viewAttributeId is omitted without an attribute, while viewSettingId is always
     * present and empty when no view setting is set.
     */
    private Element addSettingViewPane(SettingViewData data) {
        Element element = this.doc.createElement("pane");

        if (data.getWidth() != 1.0) {
            element.setAttribute("width", "" + data.getWidth());
        }

        if (!data.isExpanded()) {
            element.setAttribute("expanded", "" + data.isExpanded());
        }

        if (!data.isShowTitle()) {
            element.setAttribute("showTitle", "" + data.isShowTitle());
        }

        element.setAttribute("title", "" + data.getTitle());

        element.setAttribute("isView", "true");

        if (data.getAttribute() != null) {
            element.setAttribute("viewAttributeId", "" + data.getAttribute().getId());
        }
        if (data.getViewSetting() != null) {
            element.setAttribute("viewSettingId", "" + data.getViewSetting().getId());
        } else {
            element.setAttribute("viewSettingId", "");
        }


        return element;
    }

}
