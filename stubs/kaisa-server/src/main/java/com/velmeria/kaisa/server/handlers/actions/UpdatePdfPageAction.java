// Заглушка сервера Kaisa (сервер производителя недоступен), не продукт.
package com.velmeria.kaisa.server.handlers.actions;

/**
 * Обновление текстов страниц тома или журнала из его PDF: окно updatePDFPage
 */
public class UpdatePdfPageAction extends ProcessPdfAction {

    public UpdatePdfPageAction() {
        super("updatePdfPage", "updatePDFPage");
    }
}
