/*
 * Builds the layout settings for one object type from an XML DOM and returns them as a map from
 * block system name to block layout data. parse walks each block element through the recursive
 * parse* helpers, which resolve system names against objType and drop anything that does not
 * resolve. Each attribute the XML places, and each listed hidden attribute, has its id recorded in
 * a shared set. parse then gives a default layout to every block of the type that the XML omits,
 * and appends each attribute that should show by default but was never placed. Map and set are
 * instance state, so a second parse call starts from the first call's results.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.xml;

import com.velmeria.kaisa.desktopClient.model.SettingContainer;
import com.velmeria.kaisa.desktopClient.model.SettingContainerDictionary;
import com.velmeria.kaisa.desktopClient.model.setting.SettingAttributeData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingBlockData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingGroupData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingPaneContainerData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingPaneData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingRelationData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingTitlePaneData;
import com.velmeria.kaisa.desktopClient.util.ObjTypeUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Block;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SettingXMLParser {
    private final Document doc;
    /**
     * Keyed by block system name, so a later block with the same name replaces an earlier one;
     * parse returns this map itself.
     */
    private final Map<String, SettingBlockData> blockSettingDatas = new HashMap<>();
    private final ObjType objType;
    /**
     * Ids of attributes already placed in a layout or listed as hidden; the final pass of parse
     * skips these ids.
     */
    private final Set<Long> attributes;
    /**
     * Chooses whether parse completes the type's list blocks or its object blocks.
     */
    private final boolean list;

    public SettingXMLParser(Document doc, ObjType objType, boolean list){
        this.doc = doc;
        this.objType = objType;
        this.attributes = new HashSet<>();
        this.list = list;
    }

    /**
     * Works in three phases that must run in this order: read the XML, add default blocks, then
     * append unplaced default-shown attributes. The last phase relies on every block already
     * having an entry in the map.
     */
    public Map<String, SettingBlockData> parse() {

        NodeList blockElements = doc.getElementsByTagName("block");

        for (int i = 0; i < blockElements.getLength(); i++) {
            Element blockElement = (Element) blockElements.item(i);
            SettingBlockData block = new SettingBlockData();
            block.setSystemName(blockElement.getAttribute("systemname"));

            // DOM getAttribute yields an empty string for a missing attribute, so an absent show
            // means true; otherwise only "true", in any case, gives true.
            block.setShow(Objects.equals(blockElement.getAttribute("show"), "") || Boolean.parseBoolean(blockElement.getAttribute("show")));

            // Expects the first child node to be the element that wraps the panes, since it is
            // cast straight to Element.
            if (blockElement.getChildNodes().getLength() > 0) {
                block.setSettingPaneDataList(parseSettingPaneDataList((Element) blockElement.getChildNodes().item(0)));
            }

            // A non-numeric pagesize throws NumberFormatException; when the attribute is absent
            // the block keeps its own default.
            if(!Objects.equals(blockElement.getAttribute("pagesize"), "")){
                block.setPageSize(Integer.parseInt(blockElement.getAttribute("pagesize")));
            }

            blockSettingDatas.put(block.getSystemName(), block);
        }

        // Only the first hiddenattributes element counts. Its ids go into the placed set so the
        // final pass will not add these attributes back.
        Element hiddenAttributes = (Element) doc.getElementsByTagName("hiddenattributes").item(0);

        NodeList nodeList = hiddenAttributes != null ? hiddenAttributes.getElementsByTagName("attribute") : null;

        for (int i = 0; nodeList != null && i < nodeList.getLength(); i++) {
            Element attr = (Element) nodeList.item(i);
            // An empty group attribute becomes a null group, so the lookup is by attribute name
            // alone.
            Attribute attribute = ObjTypeUtil.getAttributeBySystemName(objType, attr.getAttribute("systemname")
                , !Objects.equals(attr.getAttribute("group"), "") ? attr.getAttribute("group") : null);
            if (attribute != null) {
                attributes.add(attribute.getId());
            }
        }

        List<Block> blocks = list ? objType.getListBlocks() : objType.getObjectBlocks();

        // Blocks missing from the XML get a default layout; relation blocks stay empty
        blocks
            .stream()
            .filter(block -> blockSettingDatas.get(block.getSystemName()) == null)
            .forEach(block -> {
                SettingBlockData blockData = new SettingBlockData();
                blockData.setSystemName(block.getSystemName());
                blockData.setShow(true);
                if(block.getRelationId() == null || block.getRelationId().longValue() == -1L) {
                    // The stream handles one element at a time, so the group ids the forEach adds
                    // are seen by the filter for later elements. With A ungrouped and B and C in
                    // group g, this yields panes [A] and [g with B, C], and C is skipped.
                    Set<Long> groups = new HashSet<>();
                    block.getAttributes()
                        .stream()
                        .filter(attr -> attr.getGroup() == null || !groups.contains(attr.getGroup().getId()))
                        .forEach(attribute -> {
                        SettingPaneData spd = new SettingPaneData();
                        blockData.getSettingPaneDataList().add(spd);
                        if(attribute.getGroup() == null){
                            attributes.add(attribute.getId());
                            spd.getSettingPaneContainerDatas().add(new SettingAttributeData(new SettingContainer(attribute)));
                        } else {
                            // Collects the group's members from this block only, in the block's
                            // attribute order.
                            List<Attribute> attrs = block.getAttributes()
                                .stream()
                                .filter(attr ->
                                    attr.getGroup() != null && attr.getGroup().getId().equals(attribute.getGroup().getId()))
                                .collect(Collectors.toList());
                            SettingGroupData sgd = new SettingGroupData(new SettingContainer(attrs));
                            spd.getSettingPaneContainerDatas().add(sgd);
                            attrs.forEach(a -> {
                                sgd.getSettingAttributeDatas().add(new SettingAttributeData(new SettingContainer(a)));
                            });
                            // Marks every member as placed so the final pass does not add them
                            // again.
                            attributes.addAll(attrs.stream().map(Attribute::getId).collect(Collectors.toList()));
                            groups.add(attribute.getGroup().getId());
                        }
                    });
                }
                blockSettingDatas.put(blockData.getSystemName(), blockData);
            });

        // Appends each default-shown attribute that is neither placed nor hidden. The map lookups
        // below never return null, because the previous phase added every block in blocks that the
        // XML lacked.
        blocks
            .forEach(block ->
                block.getAttributes()
                    .stream()
                    .filter(attr -> !attributes.contains(attr.getId()) && attr.isDefaultShow())
                    .forEach(attr -> {
                        if(attr.getGroup() != null){
                            // Searches all blocks, so an attribute can join a group that sits in a
                            // different block from its own.
                            SettingGroupData sgd = findSettingGroupData(attr.getGroup().getSystemName());
                            if(sgd == null){
                                SettingBlockData data = blockSettingDatas.get(block.getSystemName());
                                SettingPaneData spd = new SettingPaneData();
                                // The singleton is copied into an ArrayList because a later
                                // attribute of the same group is added to this list at the else
                                // branch.
                                sgd = new SettingGroupData(new SettingContainer(new ArrayList<>(Collections.singletonList(attr))));
                                spd.getSettingPaneContainerDatas().add(sgd);
                                data.getSettingPaneDataList().add(spd);
                            } else {
                                sgd.getSettingContainer().getAttributeList().add(attr);
                            }
                            SettingAttributeData sad = new SettingAttributeData(new SettingContainer(attr));
                            // Uses the default width if non-zero, else the length, but no less
                            // than 100. For example, width 0 and length 40 give 100, and width 0
                            // and length 250 give 250.
                            sad.setWidth(attr.getDefaultWidth() != 0 ? attr.getDefaultWidth() : attr.getLength() > 100 ? attr.getLength() : 100);
                            sgd.getSettingAttributeDatas().add(sad);
                        } else {
                            // An ungrouped attribute gets a pane of its own at the end of its
                            // block.
                            SettingBlockData data = blockSettingDatas.get(block.getSystemName());
                            SettingPaneData spd = new SettingPaneData();
                            spd.getSettingPaneContainerDatas().add(new SettingAttributeData(new SettingContainer(attr)));
                            data.getSettingPaneDataList().add(spd);
                        }
                    })
            );

        return blockSettingDatas;
    }

    /**
     * Blocks are visited in HashMap order, so when two blocks hold a group with this name, which
     * one is found is not fixed.
     */
    private SettingGroupData findSettingGroupData(String groupName){
        for(SettingBlockData data : blockSettingDatas.values()){

            SettingGroupData group = findFromSettingDatas(data.getSettingPaneDataList(), groupName);
            if(group != null){
                return group;
            }

        }
        return null;
    }

    /**
     * Depth-first search that also descends into titled panes. A group is matched by the group of
     * its first attribute rather than by its group name, because default-built groups never have a
     * group name set.
     */
    private SettingGroupData findFromSettingDatas(List<SettingPaneData> settingPaneDataList, String groupName){
        for (SettingPaneData data : settingPaneDataList){
            for (SettingPaneContainerData cont : data.getSettingPaneContainerDatas()){
                if(cont instanceof SettingGroupData){
                    // The match ignores case and requires a non-empty attribute list, so a group
                    // with no attributes is never found.
                    if(cont.getSettingContainer().getAttributeList() != null && cont.getSettingContainer().getAttributeList().size() > 0 && ((Attribute) cont.getSettingContainer().getAttributeList().get(0)).getGroup().getSystemName().equalsIgnoreCase(groupName)){
                        return (SettingGroupData) cont;
                    }
                } else if(cont instanceof SettingTitlePaneData) {
                    SettingGroupData group = findFromSettingDatas(((SettingTitlePaneData)cont).getSettingPaneDatas(), groupName);
                    if(group != null){
                        return group;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Each child of the wrapper is one pane; a pane left with no resolvable containers is dropped.
     */
    private List<SettingPaneData> parseSettingPaneDataList(Element settingPanesElement) {
        List<SettingPaneData> datas = new ArrayList<>();
        NodeList settingPanes = settingPanesElement.getChildNodes();
        for (int i = 0; i < settingPanes.getLength(); i++) {
            SettingPaneData settingPaneData = parseSettingPaneData(settingPanes.item(i));
            if (!settingPaneData.getSettingPaneContainerDatas().isEmpty()) {
                datas.add(settingPaneData);
            }
        }
        return datas;
    }

    private SettingPaneData parseSettingPaneData(Node item) {
        SettingPaneData data = new SettingPaneData();
        // Every child node is cast to Element. A child with an unknown tag, or one whose name does
        // not resolve, yields null and is skipped.
        for (int i = 0; i < item.getChildNodes().getLength(); i++) {
            SettingPaneContainerData settingPaneContainerData = parseSettingPaneContainerData((Element) item.getChildNodes().item(i));
            if (settingPaneContainerData != null) {
                data.getSettingPaneContainerDatas().add(settingPaneContainerData);
            }
        }

        return data;
    }

    /**
     * Tag names match regardless of case. A pane whose isView is "true" in any case becomes a view
     * pane; any other value makes a titled pane.
     */
    private SettingPaneContainerData parseSettingPaneContainerData(Element item) {
        if (item.getNodeName().equalsIgnoreCase("attribute")) {
            return parseSettingAttributeData(item, null);
        } else if (item.getNodeName().equalsIgnoreCase("group")) {
            return parseSettingGroupData(item);
        } else if (item.getNodeName().equalsIgnoreCase("pane")) {
            if(item.getAttribute("isView").equalsIgnoreCase("true")){
                return parseSettingViewPaneData(item);
            } else {
                return parseSettingTitledPaneData(item);
            }
        } else if (item.getNodeName().equalsIgnoreCase("relation")) {
            return parseSettingRelationData(item);
        }
        return null;
    }

    /**
     * Returns null when the system name does not resolve; in that case nothing is recorded in the
     * placed set.
     */
    private SettingAttributeData parseSettingAttributeData(Element item, String groupSystemName) {

        Attribute attribute = ObjTypeUtil.getAttributeBySystemName(objType, item.getAttribute("systemname"), groupSystemName);
        SettingAttributeData data = null;
        if (attribute != null) {
            this.attributes.add(attribute.getId());
            data = new SettingAttributeData(new SettingContainer(attribute));
            // Default width is 1 for a standalone attribute and 100 for one inside a group;
            // default height is 0. A malformed number throws NumberFormatException.
            data.setWidth(!Objects.equals(item.getAttribute("width"), "") ? Double.parseDouble(item.getAttribute("width"))
                : StringUtils.isEmpty(groupSystemName) ? 1 : 100);
            data.setHeight(!Objects.equals(item.getAttribute("height"), "") ? Double.parseDouble(item.getAttribute("height")) : 0);

            parseSetting(item, data);
        }
        return data;
    }

    private SettingRelationData parseSettingRelationData(Element item) {

        // A relation names a block, not an attribute; an unknown block name makes this return
        // null.
        Block block = ObjTypeUtil.getBlockBySystemName(objType, item.getAttribute("systemname"));
        SettingRelationData data = null;
        if (block != null) {
            data = new SettingRelationData(new SettingContainer(block));
            // Widths default to 1 and heights to 0, as for standalone attributes.
            data.setWidth(!Objects.equals(item.getAttribute("width"), "") ? Double.parseDouble(item.getAttribute("width")) : 1);
            data.setHeight(!Objects.equals(item.getAttribute("height"), "") ? Double.parseDouble(item.getAttribute("height")) : 0);
            parseSetting(item, data);
        }
        return data;
    }

    private SettingPaneContainerData parseSettingGroupData(Element item) {
        String groupSystemName = item.getAttribute("systemname");
        // This local list shadows the id set, so listing the group's members here does not mark
        // them as placed; only the child attribute elements parsed below do that.
        List<Attribute> attributes = new ArrayList<>();
        // Always searches object blocks, even when list is true, and compares group names
        // regardless of case.
        for (Block block : objType.getObjectBlocks()) {
            for (Attribute attribute : block.getAttributes()) {
                if ((attribute.getGroup() != null && attribute.getGroup().getSystemName().equalsIgnoreCase(groupSystemName))) {
                    attributes.add(attribute);
                }
            }
        }
        SettingGroupData data = null;
        // A group name that matches no attribute makes the whole element, including its children,
        // return null.
        if (!attributes.isEmpty()) {
            data = new SettingGroupData(new SettingContainer(attributes));
            data.setGroupName(groupSystemName);
            data.setWidth(!Objects.equals(item.getAttribute("width"), "") ?
                    Double.parseDouble(item.getAttribute("width")) : 1);
            // Height is set only when given; otherwise the group keeps its own default.
            if(!Objects.equals(item.getAttribute("height"), "")){
                data.setHeight(Double.parseDouble(item.getAttribute("height")));
            }

            parseSetting(item, data);

            NodeList attributeList = item.getChildNodes();
            for(int i=0; i < attributeList.getLength(); i++){
                // Children are parsed with the group name, so the lookup is scoped to the group
                // and the default width is 100.
                SettingAttributeData attrData = parseSettingAttributeData((Element)attributeList.item(i), groupSystemName);
                if(attrData != null){
                    data.getSettingAttributeDatas().add(attrData);
                }
            }
        }
        return data;
    }

    private void parseSetting(Element item, SettingPaneContainerData data) {
        // useDefaultHeight and showButton are true when absent; otherwise only "true", in any
        // case, gives true.
        data.setUseDefaultHeight(Objects.equals(item.getAttribute("useDefaultHeight"), "") || Boolean.parseBoolean(item.getAttribute("useDefaultHeight")));
        data.setShowButton(Objects.equals(item.getAttribute("showButton"), "") || Boolean.parseBoolean(item.getAttribute("showButton")));
        // titleWidth defaults to 150; a non-integer value throws NumberFormatException.
        data.setTitleWidth(Integer.parseInt(Objects.equals(item.getAttribute("titleWidth"), "") ? "150" : item.getAttribute("titleWidth")));
    }

    /**
     * expanded and showTitle are set only when present, so SettingTitlePaneData's own defaults
     * apply otherwise.
     */
    private SettingTitlePaneData parseSettingTitledPaneData(Element item) {
        SettingTitlePaneData data = new SettingTitlePaneData(new SettingContainer());
        data.setTitle(item.getAttribute("title"));
        if (!item.getAttribute("expanded").equals("")) {
            data.setExpanded(Boolean.parseBoolean(item.getAttribute("expanded")));
        }
        if (!item.getAttribute("showTitle").equals("")) {
            data.setShowTitle(Boolean.parseBoolean(item.getAttribute("showTitle")));
        }
        data.setWidth(!Objects.equals(item.getAttribute("width"), "") ? Double.parseDouble(item.getAttribute("width")) : 1);
        // As with blocks, the first child must be the element that wraps the nested panes, which
        // allows panes to nest to any depth.
        if (item.getChildNodes().getLength() > 0) {
            data.setSettingPanes(parseSettingPaneDataList((Element)item.getChildNodes().item(0)));
        }
        return data;
    }

    private SettingTitlePaneData parseSettingViewPaneData(Element item) {
        // Only all-digit strings are accepted: "42" gives 42, while "-5" or "abc" gives null. A
        // digit string beyond the long range makes Long.valueOf throw NumberFormatException.
        Long attributeId = StringUtils.isNotEmpty(item.getAttribute("viewAttributeId")) && item.getAttribute("viewAttributeId").matches("[0-9]+") ? Long.valueOf(item.getAttribute("viewAttributeId")) : null;
        Long viewSettingId = StringUtils.isNotEmpty(item.getAttribute("viewSettingId")) && item.getAttribute("viewSettingId").matches("[0-9]+") ? Long.valueOf(item.getAttribute("viewSettingId")) : null;

        SettingContainerDictionary settingContainerDictionary = new SettingContainerDictionary(attributeId, viewSettingId);

        SettingTitlePaneData data = new SettingTitlePaneData(settingContainerDictionary);
        data.setTitle(item.getAttribute("title"));
        if (!item.getAttribute("expanded").equals("")) {
            data.setExpanded(Boolean.parseBoolean(item.getAttribute("expanded")));
        }
        if (!item.getAttribute("showTitle").equals("")) {
            data.setShowTitle(Boolean.parseBoolean(item.getAttribute("showTitle")));
        }
        // Unlike a titled pane, a view pane reads no child panes; its content comes from the two
        // ids alone.
        data.setWidth(!Objects.equals(item.getAttribute("width"), "") ? Double.parseDouble(item.getAttribute("width")) : 1);

        return data;
    }
}
