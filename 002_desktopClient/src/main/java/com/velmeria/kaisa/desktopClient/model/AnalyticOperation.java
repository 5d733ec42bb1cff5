package com.velmeria.kaisa.desktopClient.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Аналитическая операция отчета по списку (из operation.xml): название и системное значение
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AnalyticOperation {

    /**
     * Display name from operation.xml.
     */
    private String name;
    /**
     * System value of the operation.
     */
    private String value;
}
