// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

/**
 * Дела (тип DOCUMENTS)
 */
public class Documents {

    /**
     * Шифр дела: шифр описи и номер дела («Ф. Р-1, Оп. 1, Д. 5»); null, если номера нет
     */
    public static String cipher(String inventory, String unit) {
        if (unit == null || unit.isBlank()) {
            return null;
        }
        return (inventory != null && !inventory.isBlank() ? inventory + ", " : "") + "Д. " + unit.trim();
    }
}
