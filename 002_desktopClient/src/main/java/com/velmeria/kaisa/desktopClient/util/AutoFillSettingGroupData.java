/*
 * Decides whether a setting group can be filled from one chosen file and, if it can, starts a new
 * group record from that file. A group qualifies when it has exactly one file or image attribute
 * and every other attribute's system name is in the auto-fill set. getNewGroupRecord then asks the
 * user for a file and stores its absolute path as that attribute's edited value.
 */
package com.velmeria.kaisa.desktopClient.util;

import com.velmeria.kaisa.desktopClient.model.setting.SettingAttributeData;
import com.velmeria.kaisa.desktopClient.model.setting.SettingGroupData;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.GroupRecord;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.util.ObjUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class AutoFillSettingGroupData {

    private static final String[] SET_VALUES = new String[]{"FILENAME", "EXTENSION", "BYTEVOLUME", "FILEREDACT", "COLORBIT", "SIZESPIXEL"};
    /**
     * System names of the attributes allowed next to the file attribute; the set gives
     * constant-time lookup in the allMatch check.
     */
    private static final Set<String> AUTO_FILL_ATTRIBUTES = new HashSet<>(Arrays.asList(SET_VALUES));

    private final SettingGroupData settingGroupData;
    private final Obj object;
    private final Long groupID;

    /**
     * Example: a group with one image attribute plus FILENAME and BYTEVOLUME returns the image
     * attribute. Adding a second file attribute, or any attribute whose system name is outside the
     * set, returns empty.
     */
    private Optional<Attribute> findFileOrImageAttribute() {

        List<Attribute> listOfFilesAttribute = settingGroupData.getSettingAttributeDatas().stream()
                .map(aAttributeDatum -> aAttributeDatum.getAttribute()) // берем все аттрибуты
                .filter(aAttribute -> aAttribute.getAttributeType() == 10 || aAttribute.getAttributeType() == 5)  // оставляем только типы fil и image
                .collect(Collectors.toList());


        if (listOfFilesAttribute.size() == 1) { // такой атрибут должен быть только один
            // проверяем остальные атрибуты
            boolean restAttributesAutofillAttributes = settingGroupData.getSettingAttributeDatas().stream()
                    .map(aAttributeDatum -> aAttributeDatum.getAttribute())
                    .filter(aAttribute -> aAttribute.getAttributeType() != 10 && aAttribute.getAttributeType() != 5)
                    .allMatch(aAttribute -> AUTO_FILL_ATTRIBUTES.contains(aAttribute.getSystemName()));

            if (restAttributesAutofillAttributes) {
                return Optional.of(listOfFilesAttribute.get(0));
            } else {
                return Optional.empty();
            }
        } else {
            return Optional.empty();
        }

    }


    public Optional<GroupRecord> getNewGroupRecord() {
        Optional<Attribute> fileOrImageAttribute = findFileOrImageAttribute();
        if (fileOrImageAttribute.isPresent()) {
            // The title has to be set before every dialog, because FileChooserUtil resets it after
            // each one.
            FileChooserUtil.setTitle(MessageUtil.getMessage("fileMessages", "titleAdd"));
            File newFile = FileChooserUtil.showOpenDialog(Loader.getMainStage());
            // Null means the user cancelled, so no record is created.
            if (newFile == null) {
                return Optional.empty();
            }
            GroupRecord newGroupRecord = new GroupRecord(object, groupID, ObjUtil.getSerial());
            newGroupRecord.setEditedValue(fileOrImageAttribute.get().getId(), newFile.getAbsolutePath());
            return Optional.of(newGroupRecord);
        }  else {
            return Optional.empty();
        }
    }


    public AutoFillSettingGroupData(SettingGroupData settingGroupData, Obj object, Long groupID) {
        this.settingGroupData = settingGroupData;
        this.object = object;
        this.groupID = groupID;
    }


}
