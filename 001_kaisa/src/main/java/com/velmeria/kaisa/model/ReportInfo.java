package com.velmeria.kaisa.model;

import com.velmeria.kaisa.data.KaisaData;

import java.io.Serializable;
import java.util.HashMap;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Класс хранения информации по отчетам
 *
 */
@NoArgsConstructor
@Data
public class ReportInfo implements Serializable {

    // обычный СПИСКОВЫЙ отчет
    public static final int REPORT_TYPE_OBJECTLIST = 0;
    // обычный НЕспиковый отчет
    public static final int REPORT_TYPE_OBJECT = 1;
    // Общий отчет
    public static final int REPORT_TYPE_COMMON = 2;
    // обычный СПИСКОВЫЙ отчет i2r
    public static final int REPORT_TYPE_I2R_OBJECTLIST = 10;
    // обычный НЕспиковый отчет i2r
    public static final int REPORT_TYPE_I2R_OBJECT = 11;
    // Общий отчет i2r
    public static final int REPORT_TYPE_I2R_COMMON = 12;

    private Long reportID;
    private Long objTypeID;
    private String reportFilename;
    /**
     * Meant to hold one of the REPORT_TYPE constants. Nothing here checks that.
     */
    private int reportType;
    private int num;
    private HashMap<Long, String> langValues;

    /**
     * Конструктор
     *
     * @param reportID      - id отчета
     * @param objTypeID     - id типа объекта, по которому надо строить отчет
     * @param reportFilename - системное имя отчета
     * @param reportType    - тип отчета
     * @param num           - номер
     * @param langValues    - названия по языкам, key - id языка, value - название
     */
    public ReportInfo(Long reportID, Long objTypeID, String reportFilename, int reportType, int num, HashMap<Long, String> langValues) {
        this.reportID = reportID;
        this.objTypeID = objTypeID;
        this.reportFilename = reportFilename;
        this.reportType = reportType;
        this.num = num;
        this.langValues = langValues;
    }

    @Override
    public String toString() {
        // Uses the title in the current language, or reportFilename if that title is missing or
        // empty.
        if (langValues != null && KaisaData.language != null) {
            String title = langValues.get(KaisaData.language.getId());
            if (title != null && !title.isEmpty()) return title;
        }
        return reportFilename;
    }
}
