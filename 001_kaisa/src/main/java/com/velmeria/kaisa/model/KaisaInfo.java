/*
 * Snapshot of the database version, the license count and date, and a logo. The type, database and
 * customer names are stored as maps keyed by language id. The hand-written getters take the place
 * of Lombok's, so callers get the string for the current language rather than the map.
 */
package com.velmeria.kaisa.model;

import com.velmeria.kaisa.data.KaisaData;
import lombok.Getter;

import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.time.LocalDate;
import java.util.HashMap;

@Getter
public class KaisaInfo implements Serializable {
    private String dbVersion;
    private HashMap<Long,String> kaisaTypeName;
    private HashMap<Long,String> databaseName;
    private HashMap<Long,String> customerName;
    private int licensesQty;
    private LocalDate licenseDate;
    private BufferedImage logo;

    public KaisaInfo(String dbVersion, HashMap<Long,String> kaisaTypeName, HashMap<Long,String> databaseName, HashMap<Long, String> customerName, int licensesQty, LocalDate licenseDate, BufferedImage logo) {
        this.dbVersion = dbVersion;
        this.kaisaTypeName = kaisaTypeName;
        this.databaseName = databaseName;
        this.customerName = customerName;
        this.licensesQty = licensesQty;
        this.licenseDate = licenseDate;
        this.logo = logo;
    }

    public String getKaisaTypeName() {
        return getLangValue(kaisaTypeName);
    }

    public String getDatabaseName() {
        return getLangValue(databaseName);
    }

    public String getCustomerName() {
        return getLangValue(customerName);
    }

    /**
     * Looks up the current language id, or 1 when KaisaData.language is null. It returns null when
     * the map is null or has no entry, and it has no systemName-style fallback. The key is passed
     * as a long so it boxes to Long and matches the map keys, whereas an int key would box to
     * Integer and never match. Example: with no language set and map {1: "A", 2: "B"}, the result
     * is "A".
     */
    private String getLangValue(HashMap<Long,String> langValues){
        String title = null;
        if(langValues != null){
            title = langValues.get(KaisaData.language != null ? KaisaData.language.getId().longValue() : 1L);
        }
        return title;
    }
}
