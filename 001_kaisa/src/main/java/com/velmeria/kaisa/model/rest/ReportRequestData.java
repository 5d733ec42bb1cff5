/*
 * Carries a report request: which report to produce, the output file name and a map of named
 * parameters. Its equality and text form also take in the fields of BaseRequestData.
 */
package com.velmeria.kaisa.model.rest;

import java.util.HashMap;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Отчета REST-query с параметрами
 */
@EqualsAndHashCode(callSuper = true)
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ReportRequestData extends BaseRequestData{
    private Long reportID;
    private String reportFilename;
    private HashMap<String, Object> reportParams;

    public Long getReportID() {
        return reportID;
    }

    public String getReportFilename() {
        return reportFilename;
    }

    /**
     * Returns the stored map itself, not a copy, so a caller that changes it also changes this
     * request.
     */
    public HashMap<String, Object> getReportParams() {
        return reportParams;
    }

    public void setReportID(Long reportID) {
        this.reportID = reportID;
    }

    public void setReportFilename(String reportFilename) {
        this.reportFilename = reportFilename;
    }

    public void setReportParams(HashMap<String, Object> reportParams) {
        this.reportParams = reportParams;
    }
}
