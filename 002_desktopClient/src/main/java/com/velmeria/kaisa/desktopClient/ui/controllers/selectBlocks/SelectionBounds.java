/*
 * Computes the combined extent of a list of block rectangles, read at call time.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.selectBlocks;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.shape.Rectangle;

/**
 * Границы всех выделений блоков
 */
class SelectionBounds {
    private final List<ResizeRectangle> blockSelections;

    SelectionBounds(final List<ResizeRectangle> blockSelections) {
        this.blockSelections = blockSelections;
    }

    boolean severalBlocksSelected() {
        // True for two or more rectangles.
        return blockSelections.size() > 1;
    }

    Double getMinBlockX() {
        // Smallest x over all rectangles; an empty list gives 0.
        return blockSelections.stream().map(Rectangle::getX).collect(Collectors.toList()).stream().min(Double::compareTo)
                .orElse(0d);
    }

    Double getMaxBlockX() {
        // The right edge is x plus width, e.g. rectangles at x 10 width 20 and x 50 width 5 give
        // 55 here and 10 as the minimum.
        return blockSelections.stream().map(e -> e.getX() + e.getWidth()).collect(Collectors.toList()).stream().max(Double::compareTo)
                .orElse(0d);
    }

    Double getMinBlockY() {
        return blockSelections.stream().map(Rectangle::getY).collect(Collectors.toList()).stream().min(Double::compareTo)
                .orElse(0d);
    }

    Double getMaxBlockY() {
        // Same rules on y: the bottom edge is y plus height, and an empty list gives 0.
        return blockSelections.stream().map(e -> e.getY() + e.getHeight()).collect(Collectors.toList()).stream().max(Double::compareTo)
                .orElse(0d);
    }

    public List<ResizeRectangle> getBlockSelections() {
        return blockSelections;
    }
}
