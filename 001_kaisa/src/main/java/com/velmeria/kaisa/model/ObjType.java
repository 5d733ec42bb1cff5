/*
 * Holds the definition of one object type: its identity, display settings, and two lists of blocks
 * of attributes, one for lists and one for the object card. The lookups walk these blocks in
 * nested loops and return the first match. Most of them search object blocks before list blocks,
 * while getMainListAttribute and getBlockById start with list blocks. Every lookup except
 * getAllAttributes reads its lists without a null check, so those lists must be non-null, and only
 * the three-argument constructor creates them. The display name depends on the current language
 * held in KaisaData.
 */
package com.velmeria.kaisa.model;

import com.velmeria.kaisa.data.KaisaData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class ObjType implements Serializable {
    private Long id;
    private Long otViewListDefault;
    private Long otViewObjectDefault;
    private String systemName;
    private int serialNumber;
    private boolean defaultSearch;
    private int pageSize;                           // кол-во объектов на странице
    private HashMap<Long, String> langValues;       // названия по языкам, key - id языка, value - название
    private String listMode;                        // режим работы в списке
    private boolean createPermission;               // право на створение
    private ArrayList<Block> listBlocks;            // блоки в списке
    private ArrayList<Block> objectBlocks;          // блоки в карточке
    private boolean security;
    private boolean editable;
    private boolean delete;
    private LinkedHashMap<String, String> params;
    private boolean cacheble;

    /**
     * Leaves both block lists null, as the no-argument constructor also does.
     */
    public ObjType(Long id) {
        this.id = id;
    }

    /**
     * The only constructor that creates the block lists. It starts them empty, so lookups return
     * null or an empty result instead of failing.
     */
    public ObjType(Long id, String systemName, boolean createPermission) {
        this(id);
        this.systemName = systemName;
        this.createPermission = createPermission;
        listBlocks = new ArrayList<>();
        objectBlocks = new ArrayList<>();
    }

    /**
     * Searches list blocks only and returns the first attribute whose id equals the argument, or
     * null. A null argument matches nothing.
     */
    public Attribute getListAttributeById(Long id) {
        for (Block block : listBlocks) {
            for (Attribute attribute : block.getAttributes()) {
                if (attribute.getId().equals(id)) {
                    return attribute;
                }
            }
        }
        return null;
    }

    /**
     * Counterpart of getListAttributeById over the object blocks only.
     */
    public Attribute getObjectAttributeById(Long id) {
        for (Block block : objectBlocks) {
            for (Attribute attribute : block.getAttributes()) {
                if (attribute.getId().equals(id)) {
                    return attribute;
                }
            }
        }
        return null;
    }

    /**
     * Checks object blocks before list blocks, so when both hold an attribute with this id, the
     * card's instance is returned.
     */
    public Attribute getAttributeById(Long id) {
        for (Block block : objectBlocks) {
            for (Attribute attribute : block.getAttributes()) {
                if (attribute.getId().equals(id)) {
                    return attribute;
                }
            }
        }
        for (Block block : listBlocks) {
            for (Attribute attribute : block.getAttributes()) {
                if (attribute.getId().equals(id)) {
                    return attribute;
                }
            }
        }
        return null;
    }

    /**
     * Compares system names ignoring case, object blocks first, so 'Name' finds an attribute named
     * 'NAME'. A null argument matches nothing, because equalsIgnoreCase returns false for null.
     */
    public Attribute getAttributeBySystemName(String systemName) {
        for (Block block : objectBlocks) {
            for (Attribute attribute : block.getAttributes()) {
                if (attribute.getSystemName().equalsIgnoreCase(systemName)) {
                    return attribute;
                }
            }
        }
        for (Block block : listBlocks) {
            for (Attribute attribute : block.getAttributes()) {
                if (attribute.getSystemName().equalsIgnoreCase(systemName)) {
                    return attribute;
                }
            }
        }
        return null;
    }

    /**
     * Like getAttributeBySystemName, but skips attributes that belong to a group, so a grouped
     * attribute with the same name never hides an ungrouped one.
     */
    public Attribute getAttributeBySystemNameNoGroup(String systemName) {
        for (Block block : objectBlocks) {
            for (Attribute attribute : block.getAttributes()) {
                if (attribute.getSystemName().equalsIgnoreCase(systemName) && (attribute.getGroup() == null)) {
                    return attribute;
                }
            }
        }
        for (Block block : listBlocks) {
            for (Attribute attribute : block.getAttributes()) {
                if (attribute.getSystemName().equalsIgnoreCase(systemName) && (attribute.getGroup() == null)) {
                    return attribute;
                }
            }
        }
        return null;
    }

    /**
     * Gathers the attributes of both block lists, object blocks first, and tolerates a null list.
     * It then drops repeated ids, keeping the first occurrence. An attribute with id 7 present in
     * both lists therefore appears once, as the object-block instance.
     */
    public List<Attribute> getAllAttributes() {
        List<Attribute> result = new ArrayList<>();
        if (objectBlocks != null) {
            for (Block block : objectBlocks) {
                result.addAll(block.getAttributes());
            }
        }
        if (listBlocks != null) {
            for (Block block : listBlocks) {
                result.addAll(block.getAttributes());
            }
        }
        result = result.stream().filter(distinctByKey(Attribute::getId)).collect(Collectors.toList());
        return result;
    }

    /**
     * Returns a stateful filter with its own map per call. putIfAbsent yields null only the first
     * time a key is seen, so later elements with that key are rejected. ConcurrentHashMap refuses
     * null keys, so an attribute with a null id makes the filter throw a NullPointerException.
     */
    private static <T> Predicate<T> distinctByKey(Function<? super T, Object> keyExtractor) {
        Map<Object, Boolean> map = new ConcurrentHashMap<>();
        return t -> map.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
    }

    /**
     * A null groupID matches only attributes without a group; otherwise the attribute's group id
     * must equal groupID. For example, ('price', 3) skips an ungrouped 'price' and returns the one
     * in group 3.
     */
    public Attribute getAttributeBySystemNameAndGroup(String systemName, Long groupID) {
        for (Block block : objectBlocks) {
            for (Attribute attribute : block.getAttributes()) {
                if (attribute.getSystemName().equalsIgnoreCase(systemName) &&
                        ((groupID == null && attribute.getGroup() == null) || (attribute.getGroup() != null && attribute.getGroup().getId().equals(groupID)))) {
                    return attribute;
                }
            }
        }
        for (Block block : listBlocks) {
            for (Attribute attribute : block.getAttributes()) {
                if (attribute.getSystemName().equalsIgnoreCase(systemName) &&
                        ((groupID == null && attribute.getGroup() == null) || (attribute.getGroup() != null && attribute.getGroup().getId().equals(groupID)))) {
                    return attribute;
                }
            }
        }
        return null;
    }

    /**
     * Finds the group through its attributes: returns the list block holding the first attribute
     * whose group has this id. A block with no attributes is never returned.
     */
    public Block getListBlockByGroupId(Long id) {
        for (Block block : listBlocks) {
            for (Attribute attribute : block.getAttributes()) {
                if (attribute.getGroup() != null && attribute.getGroup().getId().equals(id)) {
                    return block;
                }
            }
        }
        return null;
    }

    /**
     * Object-block counterpart of getListBlockByGroupId.
     */
    public Block getObjectBlockByGroupId(Long id) {
        for (Block block : objectBlocks) {
            for (Attribute attribute : block.getAttributes()) {
                if (attribute.getGroup() != null && attribute.getGroup().getId().equals(id)) {
                    return block;
                }
            }
        }
        return null;
    }

    /**
     * Получение первого атрибута с флагом main
     *
     * @return объект Attribute с флагом f_main, а если такого нет - первый атрибут
     */
    public Attribute getMainListAttribute() {
        // Keeps the first attribute met as the fallback while scanning list blocks, then object
        // blocks. It returns early at the first attribute flagged main; with no attributes at all
        // the result is null.
        Attribute attr = null;
        for (Block block : listBlocks) {
            for (Attribute attribute : block.getAttributes()) {
                if (attr == null) attr = attribute;
                if (attribute.isFMain()) return attribute;
            }
        }
        for (Block block : objectBlocks) {
            for (Attribute attribute : block.getAttributes()) {
                if (attr == null) attr = attribute;
                if (attribute.isFMain()) return attribute;
            }
        }
        return attr;
    }

    @Override
    public String toString() {
        // Looks up the title in langValues under the id of the current language. A missing or
        // empty title, or no selected language, falls back to systemName.
        if (langValues != null && KaisaData.language != null) {
            String title = langValues.get(KaisaData.language.getId());
            if (title != null && !title.isEmpty()) return title;
        }
        return systemName;
    }

    /**
     * Searches list blocks, then object blocks, and returns the first block with this id or an
     * empty Optional. Both lists must be non-null, since Collection::stream is called on each.
     */
    public Optional<Block> getBlockById(long blockId) {
        return Stream.of(listBlocks, objectBlocks)
                .flatMap(Collection::stream)
                .filter(block -> block.getId().equals(blockId)).findFirst();
    }
}
