/*
 * Works out which blocks and attributes of one object type a view setting shows, and caches the
 * results in static maps shared by every instance. A setting without an id stands for the default
 * view: its layout is built from each attribute's default-show flag, while a saved setting's XML
 * value is parsed by SettingXMLParser. Block lists and hidden ids derived from a layout are kept
 * per type id and setting id until removeObjectPaneSetting, removeListPaneSetting or clearCache
 * drops them. Page size, relation header ids and attribute ids come from the default, or else the
 * first, server-side setting fetched through KaisaServer.
 */
package com.velmeria.kaisa.desktopClient.service;

import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.SettingContainer;
import com.velmeria.kaisa.desktopClient.model.setting.SettingAttributeData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingBlockData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingGroupData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingPaneContainerData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingPaneData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingRelationData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingTitlePaneData;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.controllers.objectsettings.xml.SettingXMLParser;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Block;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.ViewSetting;
import com.velmeria.kaisa.util.StringUtils;
import com.velmeria.kaisa.util.XMLWorker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class ViewService {

	/**
	 * Holds object blocks that have no relation, keyed by type id and then by view setting id.
	 */
	private static final Map<Long, Map<Long, List<Block>>> objViewBlocks = new HashMap<>();
	/**
	 * Holds relation blocks under the same two keys as objViewBlocks.
	 */
	private static final Map<Long, Map<Long, List<Block>>> objViewRelationBlocks = new HashMap<>();
	/**
	 * Holds hidden block or relation ids, keyed by type id and then by setting id.
	 */
	private static final Map<Long, Map<Long, Set<Long>>> noShowViewBlocks = new HashMap<>();
	/**
	 * Holds parsed layouts of saved settings, keyed by setting id alone rather than by type.
	 */
	private static final Map<Long, Map<String, SettingBlockData>> settingBlockDataMap = new HashMap<>();
	private static final Map<Long, List<Block>> defaultObjectBlocks = new HashMap<>();
	private static final Map<Long, List<Block>> defaultRelationObjectBlocks = new HashMap<>();
	/**
	 * Default object layouts keyed by type id. Default views have no setting id, so object and
	 * list layouts need separate maps.
	 */
	private static final Map<Long, Map<String, SettingBlockData>> defaultSettingBlockDataMap = new HashMap<>();
	private static final Map<Long, Map<String, SettingBlockData>> defaultListSettingBlockDataMap = new HashMap<>();

	private final ObjType objType;

	/**
	 * Selects list or object-card settings; the flag is passed to the server lookup and to
	 * createDefault.
	 */
	private boolean list;

	public ViewService(ObjType objType) {
		this(objType, false); 
	}
	
	public ViewService(ObjType objType, boolean list) {
		this.objType = objType;
		this.list = list;
	}

	/**
	 * Builds an unsaved setting with no id, which the other methods treat as the default view
	 * until it is stored.
	 */
	public ViewSetting createDefault() {
		ViewSetting viewSetting = new ViewSetting();
		viewSetting.setName("Базовый");
		viewSetting.setDefaultView(true);
		viewSetting.setUserId(Loader.getUser().getId());
		viewSetting.setObjectTypeId(objType.getId());
		viewSetting.setList(list);
		return viewSetting;
	}
	
	/**
	 * A null id falls back to the default block list. Otherwise a cached list is reused unless it
	 * is missing or empty, so an empty result is recomputed on every call.
	 */
	public List<Block> getObjectBlocks(ViewSetting viewSetting) {
		List<Block> blocks;
		if (viewSetting.getId() == null) {
			blocks = getDefaultObjectBlock();
		} else {
			Map<Long, List<Block>> blockMap = objViewBlocks.computeIfAbsent(objType.getId(), k -> new HashMap<>());
			blocks = blockMap.get(viewSetting.getId());
			if (blocks == null || blocks.isEmpty()) {
				Set<Long> noShownBlockIDs = getObjectNoShowBlocks(viewSetting);
				// Keeps only blocks whose relation id is null or -1 and whose own id is not in the
				// hidden set.
				blocks = objType.getObjectBlocks().stream()
						.filter(block -> (block.getRelationId() == null || block.getRelationId() == -1L)
								&& !noShownBlockIDs.contains(block.getId()))
						.collect(Collectors.toList());
				blockMap.put(viewSetting.getId(), blocks);
			}
		}
		return blocks;
	}

	public List<Block> getDefaultObjectBlock() {
		return defaultObjectBlocks.computeIfAbsent(objType.getId(),
				k -> objType.getObjectBlocks().stream()
						.filter(block -> block.getRelationId() == null || block.getRelationId() == -1L)
						.collect(Collectors.toList()));
	}

	/**
	 * Mirrors getObjectBlocks for relation blocks. Hidden ids are matched against the relation id
	 * here, because getObjectNoShowBlocks yields a block's relation id when its own id is -1.
	 */
	public List<Block> getObjectRelationBlocks(ViewSetting viewSetting) {
		if (viewSetting.getId() == null) {
			return getDefaultObjectRelationBlocks();
		}
		Map<Long, List<Block>> blockMap = objViewRelationBlocks.computeIfAbsent(objType.getId(), k -> new HashMap<>());
		List<Block> blocks = blockMap.get(viewSetting.getId());
		if (blocks == null || blocks.isEmpty()) {
			Set<Long> noShownBlockIDs = getObjectNoShowBlocks(viewSetting);
			blocks = objType.getObjectBlocks().stream()
					.filter(block -> (block.getRelationId() != null && block.getRelationId() != -1L)
							&& !noShownBlockIDs.contains(block.getRelationId()))
					.collect(Collectors.toList());
			blockMap.put(viewSetting.getId(), blocks);
		}
		return blocks;
	}

	public List<Block> getDefaultObjectRelationBlocks() {
		return defaultRelationObjectBlocks.computeIfAbsent(objType.getId(),
				k -> objType.getObjectBlocks().stream()
						.filter(block -> (block.getRelationId() != null && block.getRelationId() != -1L))
						.collect(Collectors.toList()));
	}

	/**
	 * Maps each hidden layout to an id by case-insensitive system name, searching object blocks
	 * before list blocks. The result is the block id, or the relation id when the block id is -1;
	 * a name with no match gives -1. A null setting id is a valid HashMap key, so the default
	 * view's set is cached too.
	 */
	public Set<Long> getObjectNoShowBlocks(ViewSetting viewSetting) {
		Map<Long, Set<Long>> map = noShowViewBlocks.computeIfAbsent(objType.getId(), k -> new HashMap<>());
		return map.computeIfAbsent(viewSetting.getId(),
				k -> getSettingBlockData(viewSetting).values().stream().filter(block -> !block.isShow()).map(block -> {
					for (Block bl : objType.getObjectBlocks())
						if (bl.getSystemName().equalsIgnoreCase(block.getSystemName()))
							return bl.getId() != -1L ? bl.getId() : bl.getRelationId();
					for (Block bl : objType.getListBlocks())
						if (bl.getSystemName().equalsIgnoreCase(block.getSystemName()))
							return bl.getId() != -1L ? bl.getId() : bl.getRelationId();
					return -1L;
				}).collect(Collectors.toSet()));
	}

	/**
	 * Builds the default layout, one entry per block keyed by system name. A block with a real id
	 * gets one pane per ungrouped default-shown attribute, and one pane per group the first time a
	 * member is reached; the groups set prevents repeats. Blocks whose id is null or -1 get an
	 * entry with no panes.
	 */
	public Map<String, SettingBlockData> getSettingBlockData(ViewSetting viewSetting) {
		if (viewSetting.getId() == null) {
			final Map<Long, Map<String, SettingBlockData>> blockMap = viewSetting.isList() ? defaultListSettingBlockDataMap : defaultSettingBlockDataMap;
			return blockMap.computeIfAbsent(objType.getId(),
					k -> {
						Map<String, SettingBlockData> map = new HashMap<>();
						List<Block> blocks = viewSetting.isList() ? objType.getListBlocks() : objType.getObjectBlocks();
						blocks.forEach(block -> {
							SettingBlockData data = new SettingBlockData();
							data.setSystemName(block.getSystemName());
							if (block.getId() != null && block.getId() != -1L) {
								Set<Long> groups = new HashSet<>();
								block.getAttributes().stream().filter(Attribute::isDefaultShow)
										.filter(a -> a.getGroup() == null || !groups.contains(a.getGroup().getId()))
										.forEach(attr -> {
											SettingPaneData spd = new SettingPaneData();
											data.getSettingPaneDataList().add(spd);
											if (attr.getGroup() == null) {
												spd.getSettingPaneContainerDatas()
														.add(new SettingAttributeData(new SettingContainer(attr)));
											} else {
												List<Attribute> attributes = block.getAttributes().stream()
														.filter(Attribute::isDefaultShow)
														.filter(a -> a.getGroup() != null
																&& a.getGroup().getId().equals(attr.getGroup().getId()))
														.collect(Collectors.toList());
												SettingGroupData sgd = new SettingGroupData(
														new SettingContainer(attributes));
												attributes.forEach(a -> {
													SettingAttributeData sad = new SettingAttributeData(
															new SettingContainer(a));
													// Each group member gets its default width if that
													// is non-zero, else its length if over 100, else
													// 100. For example, default width 0 and length 40
													// gives 100.0, while length 250 gives 250.
													sad.setWidth(a.getDefaultWidth() != 0 ?  a.getDefaultWidth() : (a.getLength() > 100 ? a.getLength() : 100.0));
													sgd.getSettingAttributeDatas().add(sad);
												});
												spd.getSettingPaneContainerDatas().add(sgd);
												groups.add(attr.getGroup().getId());
											}
										});
							}
							map.put(data.getSystemName(), data);
						});
						return map;
					});
		} else {
			// A saved setting is parsed from its XML value once per setting id and then served
			// from the cache.
			return settingBlockDataMap.computeIfAbsent(viewSetting.getId(),
					k -> new SettingXMLParser(XMLWorker.getDocumentFromString(viewSetting.getValue()), objType, viewSetting.isList()).parse());
		}
	}
	
	/**
	 * Server errors are printed and treated as no settings, so the type's own page size is used.
	 * Otherwise the setting flagged as default wins, and failing that the first value the map
	 * returns.
	 */
	public int getDefaultPageSize() {
		Map<Long, ViewSetting> viewSettingMap = null;
		try {
			viewSettingMap = KaisaServer.getViewSettings(objType.getId(), list);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (viewSettingMap == null || viewSettingMap.isEmpty()) {
			return objType.getPageSize();
		} else {
			Optional<ViewSetting> optional = viewSettingMap.values().stream().filter(ViewSetting::isDefaultView).findFirst();
			final ViewSetting viewSetting = optional.isPresent() ? optional.get() : viewSettingMap.values().iterator().next();
			return getPageSize(viewSetting);
		}
	}
	
	/**
	 * Uses the page size of the first layout that has panes; with none, a fresh SettingBlockData
	 * supplies its own page size. The default layout is built in a HashMap, so which block counts
	 * as first is not fixed by block order.
	 */
	public int getPageSize(final ViewSetting viewSetting) {
		return getSettingBlockData(viewSetting).values().stream()
				.filter(b -> b.getSettingPaneDataList() != null && !b.getSettingPaneDataList().isEmpty()).findFirst().orElseGet(SettingBlockData::new).getPageSize();
	}

	/**
	 * Unlike getDefaultPageSize, server errors propagate here. An empty map uses an unsaved
	 * setting carrying the list flag, so the default layout gets built.
	 */
	public List<Long> getDefaultRelationHeaderList() throws Exception {
		Map<Long, ViewSetting> viewSettingMap = KaisaServer.getViewSettings(objType.getId(), list);
		ViewSetting viewSetting;
		if (viewSettingMap.isEmpty()) {
			viewSetting = new ViewSetting();
			viewSetting.setList(list);
		} else {
			Optional<ViewSetting> optional = viewSettingMap.values().stream().filter(ViewSetting::isDefaultView).findFirst();
			viewSetting = optional.orElseGet(() -> viewSettingMap.values().iterator().next());
		}
		return getRelationHeaderList(viewSetting);
	}

	/**
	 * Collects relation ids from two sources: shown blocks whose system name matches a block with
	 * a relation, and relation entries nested in the panes of shown blocks. A set drops
	 * duplicates, so the returned list has no fixed order.
	 */
	public List<Long> getRelationHeaderList(final ViewSetting viewSetting) throws Exception {
		final Map<String, SettingBlockData> map = getSettingBlockData(viewSetting);
		final Set<Long> relationHeaders = map.values().stream().filter(SettingBlockData::isShow).map(data -> {
			List<Block> blocks = list ? objType.getListBlocks() : objType.getObjectBlocks();
			for (Block block : blocks) {
				if (block.getSystemName() != null && block.getSystemName().equalsIgnoreCase(data.getSystemName())) {
					return block;
				}
			}
			return null;
		}).filter(block -> (block != null && block.getRelationId() != null && block.getRelationId() != -1)).map(Block::getRelationId).collect(Collectors.toSet());
		map.values().stream().filter(SettingBlockData::isShow).filter(
				data -> data.getSettingPaneDataList() != null && !data.getSettingPaneDataList().isEmpty()).forEach(data -> {
					data.getSettingPaneDataList().forEach(paneData -> paneData.getSettingPaneContainerDatas().forEach(settingPaneContainerData -> addRelationInSettingPaneContainerData(settingPaneContainerData, relationHeaders)));
		});
		return new ArrayList<>(relationHeaders);
	}
	
	/**
	 * Recurses into titled panes so that relation entries at any depth are found; other container
	 * kinds add nothing.
	 */
	private void addRelationInSettingPaneContainerData(SettingPaneContainerData settingPaneContainerData, Set<Long> relationHeaders) {
		if (settingPaneContainerData instanceof SettingRelationData) {
			relationHeaders.add(settingPaneContainerData.getSettingContainer().getRelationBlock().getRelationId());
		} else if (settingPaneContainerData instanceof SettingTitlePaneData) {
			((SettingTitlePaneData) settingPaneContainerData).getSettingPaneDatas().forEach(settingPaneData -> settingPaneData.getSettingPaneContainerDatas().forEach(data -> addRelationInSettingPaneContainerData(data, relationHeaders)));
		}
	}
	
	/**
	 * Picks the setting the same way as getDefaultRelationHeaderList, then lists that setting's
	 * attribute ids.
	 */
	public List<Long> getDefaultAttributeList() throws Exception {
		Map<Long, ViewSetting> viewSettingMap = KaisaServer.getViewSettings(objType.getId(), list);
		ViewSetting viewSetting;
		if (viewSettingMap.isEmpty()) {
			viewSetting = new ViewSetting();
			viewSetting.setList(list);
		} else {
			Optional<ViewSetting> optional = viewSettingMap.values().stream().filter(ViewSetting::isDefaultView).findFirst();
			viewSetting = optional.isPresent() ? optional.get() : viewSettingMap.values().iterator().next();
		}
		return getAttributeList(viewSetting);
	}

	/**
	 * Walks every block layout, shown or not, and adds attribute ids in pane order; unlike the
	 * relation headers, duplicates are kept.
	 */
	public List<Long> getAttributeList(final ViewSetting viewSetting) throws Exception {
		final List<Long> attributeIds = new ArrayList<>();
		getSettingBlockData(viewSetting).values().forEach(block -> {
			block.getSettingPaneDataList().forEach(data -> addSettingData(data, attributeIds));
		});
		return attributeIds;
	}
	
	/**
	 * Attributes add their own id, groups add each member, and titled panes recurse into their
	 * nested panes; other container kinds add nothing.
	 */
	private void addSettingData(SettingPaneData data, List<Long> attributeIds) {
		data.getSettingPaneContainerDatas().forEach(paneData -> {
			if (paneData instanceof SettingAttributeData) {
				addAttributeData((SettingAttributeData)paneData, attributeIds);
			} else if (paneData instanceof SettingGroupData) {
				addGroupData((SettingGroupData) paneData, attributeIds);
			} else if (paneData instanceof SettingTitlePaneData) {
				addTitledData((SettingTitlePaneData) paneData, attributeIds);
			}
		});
	}
	
	private void addAttributeData(SettingAttributeData data, List<Long> attributeIds) {
		attributeIds.add(data.getAttribute().getId());
	}
	
	private void addGroupData(SettingGroupData data, List<Long> attributeIds) {
		data.getSettingAttributeDatas().forEach(attr -> addAttributeData(attr, attributeIds));
	}
	
	private void addTitledData(SettingTitlePaneData data, List<Long> attributeIds) {
		data.getSettingPanes().forEach(s -> addSettingData(s, attributeIds));
	}

	/**
	 * Drops this type's cached object-view data. The parsed-settings map is cleared for every type
	 * because it is keyed by setting id alone. Default object and relation block lists stay
	 * cached.
	 */
	public void removeObjectPaneSetting() {
		settingBlockDataMap.clear();
		objViewBlocks.remove(objType.getId());
		objViewRelationBlocks.remove(objType.getId());
		noShowViewBlocks.remove(objType.getId());
		defaultSettingBlockDataMap.remove(objType.getId());
	}

	public static void clearCache() {
		objViewBlocks.clear();
		objViewRelationBlocks.clear();
		noShowViewBlocks.clear();
		settingBlockDataMap.clear();
		defaultObjectBlocks.clear();
		defaultSettingBlockDataMap.clear();
		defaultRelationObjectBlocks.clear();
		defaultListSettingBlockDataMap.clear();
	}

	/**
	 * For list views, clears parsed settings for every type along with this type's default list
	 * layout.
	 */
	public void removeListPaneSetting() {
		settingBlockDataMap.clear();
		defaultListSettingBlockDataMap.remove(objType.getId());
	}
	
	/**
	 * A setting counts as custom only when its value contains both the opening and closing
	 * CustomObjPane tags; a null setting or empty value returns false.
	 */
	public static boolean settingIsCustom(ViewSetting viewSetting) {
		return viewSetting != null && StringUtils.isNotEmpty(viewSetting.getValue()) 
				&& viewSetting.getValue().contains("<CustomObjPane") && viewSetting.getValue().contains("</CustomObjPane>");
	}
}
