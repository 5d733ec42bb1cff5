/*
 * Exposes the edges of a rectangle as live values: min follows x and y, max follows x plus width
 * and y plus height.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.selectBlocks;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.shape.Rectangle;

class CreationBounds {
    private DoubleProperty minX;
    private DoubleProperty minY;
    private DoubleProperty maxX;
    private DoubleProperty maxY;

    CreationBounds(final Rectangle bounds) {
        minX = new SimpleDoubleProperty();
        minY = new SimpleDoubleProperty();
        maxX = new SimpleDoubleProperty();
        maxY = new SimpleDoubleProperty();
        minX.bind(bounds.xProperty());
        minY.bind(bounds.yProperty());
        // E.g. x 10 and width 30 give maxX 40; moving x to 20 makes it 50 with no recalculation
        // here.
        maxX.bind(minX.add(bounds.widthProperty()));
        maxY.bind(minY.add(bounds.heightProperty()));
    }

    double getMinX() {
        return minX.get();
    }

    double getMinY() {
        return minY.get();
    }

    double getMaxX() {
        return maxX.get();
    }

    double getMaxY() {
        return maxY.get();
    }
}
