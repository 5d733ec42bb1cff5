package com.velmeria.kaisa.model;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Описание диалога, который сервер показывает клиенту (Command.SHOW_DIALOG)
 */
@Data
public class DialogParam implements Serializable {
    private String type;            // PARAM - диалог с полями, INFO - сообщение
    private String title;
    private String text;
    private int width = -1;         // -1 - по размеру содержимого
    private int height = -1;
    private boolean showPanel;      // панели в виде TitledPane
    private boolean expander;       // панели сворачиваемые
    private List<PanelMeta> panels;
    private List<ButtonMeta> buttons;
}
