package com.velmeria.kaisa.desktopClient.ui.controllers.customFxml;

import com.velmeria.kaisa.model.Attribute;

import javafx.scene.Node;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Узел пользовательского (FXML) представления объекта
 */
@Getter
@AllArgsConstructor
public class CustomNodeInfo {

    private final Attribute attribute;  // атрибут, отображаемый узлом (если известен)
    private final Node node;
}
