package com.velmeria.kaisa.desktopClient.util;

import java.math.BigDecimal;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;

public class XLSUtil {

    /**
     * Значение ячейки строкой. Числа (и даты - их числовым значением Excel) без лишних нулей: 12.0 -> "12"
     *
     * @param cell ячейка
     * @return значение или null, если ячейки нет
     */
    public static String getCellValue(Cell cell) {
        if (cell == null) {
            return null;
        }
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case STRING:
                return cell.getStringCellValue();
            case NUMERIC:
                return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            case BLANK:
                return "";
            default:
                return null;
        }
    }
}
