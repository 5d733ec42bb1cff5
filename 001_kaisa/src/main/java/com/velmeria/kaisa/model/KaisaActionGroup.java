package com.velmeria.kaisa.model;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.Getter;

/**
 * Группа действий стартовой страницы (список групп в StartPageController всегда пуст)
 */
@Getter
public class KaisaActionGroup implements Serializable {
    private ArrayList<KaisaAction> actions;
}
