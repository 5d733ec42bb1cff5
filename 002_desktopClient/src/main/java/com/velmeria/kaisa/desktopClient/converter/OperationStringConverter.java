/*
 * Shows analytic operations by name in JavaFX controls and maps typed names back to operations
 * from a list held by the converter.
 */
package com.velmeria.kaisa.desktopClient.converter;

import com.velmeria.kaisa.desktopClient.model.AnalyticOperation;

import java.util.List;

import javafx.util.StringConverter;

public class OperationStringConverter extends StringConverter<AnalyticOperation> {

    /**
     * Package-private, so classes in the same package can read or replace the list directly.
     */
    List<AnalyticOperation> operations;

    public OperationStringConverter(List<AnalyticOperation> operations) {
        this.operations = operations;
    }

    @Override
    public String toString(AnalyticOperation operation) {
        return (operation != null) ? operation.getName() : "";
    }

    @Override
    public AnalyticOperation fromString(String fieldForScan) {
        for (AnalyticOperation operation : getOperations()) {
            // Comparison ignores case, and the first operation whose name matches is returned; no
            // match yields null.
            if (operation.getName().equalsIgnoreCase(fieldForScan)) {
                return operation;
            }
        }
        return null;
    }

    private List<AnalyticOperation> getOperations() {
        return operations;
    }

    public void setOperations(List<AnalyticOperation> items) {
        this.operations = items;
    }
}
