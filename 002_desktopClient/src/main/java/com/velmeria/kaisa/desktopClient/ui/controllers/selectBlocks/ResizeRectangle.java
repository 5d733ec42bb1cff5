/*
 * Draws one block as a scalable rectangle frame in a JavaFX Group, with a transparent overlay that
 * moves it, eight handles that resize it and a number label. The constructor builds every node and
 * wires the mouse handlers, and all drags are kept inside the CreationBounds given at creation.
 * Selection state is kept in two places: the block's own flag and the SelectionBounds collection,
 * which select() updates together. While a block is part of a multiple selection, a drag moves
 * every selected block and the resize handles are switched off.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.selectBlocks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

class ResizeRectangle extends Rectangle implements Comparable<ResizeRectangle> {

    // минимальный размер блока
    private static final int MIN_SIZE = 5;

    // цвет обводки прямоугольника блока
    private static final Paint rectangleStrokeColor = Color.BLACK;

    /**
     * Fill of the overlay while the block is selected; updateSelectAndColor shows it at 15%
     * opacity, so the frame stays visible underneath.
     */
    private static final Paint selectColor = Color.BLUE;

    /**
     * Stroke used by paintAsGroupBlock; the number text follows it because its fill is bound to
     * the stroke.
     */
    private static final Paint groupBlockColor = Color.GREEN;

    // отслеживание переделки размера
    private double rectangleStartX, rectangleStartY;

    // текущая позиция мыши при переносе
    private double mouseClickPozX, mouseClickPozY;

    // размер квадратика на границах прямоугольника выделенного блока
    private static final double RESIZE_COMPONENT_SQUARE_SIDE = 6;

    /**
     * Font size placed into the CSS style string of the number text in makeText.
     */
    private final static int FONT_SIZE = 25;

    // цвет квадратика на границах прямоугольника выделенного блока
    private Paint resizerSquareColor;

    /**
     * Key used by compareTo; it stays null until setBlockId is called.
     */
    private Long blockId;

    /**
     * Label drawn near the bottom-left of the block; it is mouse-transparent, so clicks reach the
     * overlay below it.
     */
    Text numberText;

    // выделен ли текущий прямоугольник?
    private boolean isSelected = false;

    // выделен ли шифтовым выделением
    private boolean isShiftSelected;

    /**
     * Collection of selected blocks plus their bounding box; the move handler reads the box, and
     * click and select add or remove blocks here.
     */
    private SelectionBounds selectionBounds;

    // толщина обводки без учёта масштаба
    private static final DoubleProperty strokeWidthDefault = new SimpleDoubleProperty(2.5);

    /**
     * Transparent twin bound to this rectangle's geometry; the move and click handlers are
     * attached to it rather than to the frame.
     */
    private Rectangle moveRect;

    // двигается ли блок (нужно для контроля выделения блока)
    private boolean dragging;

    /**
     * Unscaled handle side shared by all blocks; each block derives its own scaled side from it.
     */
    private static final DoubleProperty coreSelectSideProperty = new SimpleDoubleProperty(RESIZE_COMPONENT_SQUARE_SIDE);
    /**
     * Handle side on screen, bound to the base side times 1.2 divided by the zoom.
     */
    private final DoubleProperty scaledSelectSideProperty;

    /**
     * Area the block must stay inside during a move or a resize.
     */
    private CreationBounds moveBounds;

    /**
     * Kept in fields because the nodes only get WeakEventHandler wrappers; a strong reference here
     * keeps each lambda reachable as long as this block is.
     */
    private EventHandler<MouseEvent> mouseEnteredEventHandler, mousePressedEventHandler, mouseDragDetectedEventHandler, mouseReleasedEventHandler, mouseExitedEventHandler, mouseDraggedEventHandler, mouseClickedEventHandler;

    /**
     * Strong references to the resize-handle lambdas, for the same reason: a WeakEventHandler
     * alone would let them be garbage collected, and the handles would stop responding.
     */
    private List<EventHandler> resizerMouseEventHanlders;

    {
        dragging = false;
        resizerSquareColor = Color.TRANSPARENT;
        resizerMouseEventHanlders = new ArrayList<>();
        // Instance initializers run before the constructor body, so this final property already
        // exists when the constructor binds it.
        scaledSelectSideProperty = new SimpleDoubleProperty(RESIZE_COMPONENT_SQUARE_SIDE);
    }

    /**
     * Nodes are added in a fixed order: frame, overlay, the eight handles, then the text. Later
     * children are drawn on top, so the handles get presses on the edges before the overlay does.
     */
    ResizeRectangle(double x, double y, double width, double height, Group group, SelectionBounds boundaries, CreationBounds bounds, DoubleProperty scale){
        super(x, y, width, height);
        group.getChildren().add(this);

        super.setStroke(rectangleStrokeColor);

        // Stroke is 2.5 divided by the zoom, so the line looks equally thick at any zoom; at scale
        // 2 it is 1.25.
        super.strokeWidthProperty().bind(strokeWidthDefault.divide(scale));
        // Fully transparent white fill, so the frame alone shows no body.
        super.setFill(Color.color(1, 1, 1, 0));

        moveRect = new Rectangle(0, 0, 0, 0);
        moveRect.setFill(Color.color(1, 1, 1, 0));
        moveRect.xProperty().bind(super.xProperty());
        moveRect.yProperty().bind(super.yProperty());
        moveRect.widthProperty().bind(super.widthProperty());
        moveRect.heightProperty().bind(super.heightProperty());
        group.getChildren().add(moveRect);

        this.selectionBounds = boundaries;
        this.moveBounds = bounds;

        // Example: at scale 1 each handle is 6 * 1.2 = 7.2 units; at scale 2 it is 3.6, so it
        // keeps the same size on screen.
        scaledSelectSideProperty.bind(coreSelectSideProperty.multiply(1.2).divide(scale));

        mouseEnteredEventHandler = event -> {
            // A crosshair cursor set elsewhere on the group is left alone; only other cursors
            // become a hand.
            if (group.getCursor() != Cursor.CROSSHAIR) {
                group.setCursor(Cursor.HAND);
            }
        };
        // Each press clears the drag flag and records where the mouse is, so the first drag event
        // measures its offset from here.
        mousePressedEventHandler = event -> {
            group.setCursor(Cursor.MOVE);
            dragging = false;
            mouseClickPozX = event.getX();
            mouseClickPozY = event.getY();
        };

        // нужно, чтобы при перетаскивании блока не сбрасывалось состояние его выделения при отпускании мыши
        mouseDragDetectedEventHandler = event -> dragging = true;
        mouseReleasedEventHandler = event -> group.setCursor(Cursor.HAND);
        mouseExitedEventHandler = event -> {
            if (group.getCursor() != Cursor.CROSSHAIR) {
                group.setCursor(Cursor.DEFAULT);
            }
        };
        // Moves by the change since the last event, not since the press; the stored position is
        // reset at the end of each event.
        mouseDraggedEventHandler = (MouseEvent event) -> {
            // Drags with the middle button do not move the block.
            if (event.getButton() == MouseButton.MIDDLE)
                return;
            double offsetX = event.getX() - mouseClickPozX;
            double offsetY = event.getY() - mouseClickPozY;
            // Inside a multiple selection the whole group moves; each axis is checked separately
            // against the bounding box of the selection.
            if (isBlockInMultipleSelection()) {
                // Example: selection spans x 20..80, moveBounds x 0..100, offsetX 25 gives max
                // 105, so no block moves in X, though all may still move in Y.
                boolean isXinBounds = selectionBounds.getMinBlockX() + offsetX >=  moveBounds.getMinX() && selectionBounds.getMaxBlockX() + offsetX <= moveBounds.getMaxX();
                boolean isYinBounds = selectionBounds.getMinBlockY() + offsetY >=  moveBounds.getMinY() && selectionBounds.getMaxBlockY() + offsetY <= moveBounds.getMaxY();
                selectionBounds.getBlockSelections().forEach((selectedBlock) -> {
                    if (isXinBounds)
                        selectedBlock.setX(selectedBlock.getX() + offsetX);
                    if (isYinBounds)
                        selectedBlock.setY(selectedBlock.getY() + offsetY);
                });
            } else {
                // Single block: each axis is checked alone. Example: x 10, width 50, maxX 100,
                // offsetX 45 gives newX 55 and a right edge of 105, so X stays and only Y may
                // change.
                double newX = super.getX() + offsetX;
                double newY = super.getY() + offsetY;
                if (newX >=  moveBounds.getMinX() && newX + super.getWidth() <= moveBounds.getMaxX()) {
                    super.setX(newX);
                }
                if (newY >=  moveBounds.getMinY() && newY + super.getHeight() <= moveBounds.getMaxY()) {
                    super.setY(newY);
                }
            }
            // Updated even when the move was refused, so a blocked axis does not build up an
            // offset to jump by later.
            mouseClickPozX = event.getX();
            mouseClickPozY = event.getY();
        };
        // A drag sets the flag through DRAG_DETECTED, so the release at the end of a move does not
        // change the selection.
        mouseClickedEventHandler = event -> {
            if (dragging)
                return;
            if (event.getButton() == MouseButton.PRIMARY) {
                // Ctrl+click toggles only this block and leaves the rest of the selection as it
                // is.
                if (event.isControlDown()) {
                    select(!isSelected());
                } else {
                    // A plain click first deselects and repaints every selected block, then
                    // empties the collection, so this block ends up as the only one selected.
                    selectionBounds.getBlockSelections().forEach(block -> {
                        block.isSelected = false;
                        block.updateSelectAndColor(false);
                    });
                    selectionBounds.getBlockSelections().clear();
                    select(true);
                }
            }
        };
        // перенос блоков
        moveRect.addEventHandler(MouseEvent.MOUSE_ENTERED, new WeakEventHandler<>(mouseEnteredEventHandler));
        moveRect.addEventHandler(MouseEvent.MOUSE_PRESSED, new WeakEventHandler<>(mousePressedEventHandler));
        moveRect.addEventHandler(MouseEvent.DRAG_DETECTED, new WeakEventHandler<>(mouseDragDetectedEventHandler));
        moveRect.addEventHandler(MouseEvent.MOUSE_RELEASED, new WeakEventHandler<>(mouseReleasedEventHandler));
        moveRect.addEventHandler(MouseEvent.MOUSE_EXITED, new WeakEventHandler<>(mouseExitedEventHandler));
        moveRect.addEventHandler(MouseEvent.MOUSE_DRAGGED, new WeakEventHandler<>(mouseDraggedEventHandler));
        moveRect.addEventHandler(MouseEvent.MOUSE_CLICKED, new WeakEventHandler<>(mouseClickedEventHandler));
        makeNWResizer(group);
        makeCWResizer(group);
        makeSWResizer(group);
        makeSCResizer(group);
        makeSEResizer(group);
        makeCEResizer(group);
        makeNEResizer(group);
        makeNCResizer(group);
        makeText(group);
    }

    /**
     * Keeps the flag, the collection and the overlay colour in step; callers should use this
     * rather than set the flag alone.
     */
    void select(boolean selectionStatus) {
        this.isSelected = selectionStatus;
        if (selectionStatus) {
            selectionBounds.getBlockSelections().add(this);
        } else {
            selectionBounds.getBlockSelections().remove(this);
        }
        updateSelectAndColor(selectionStatus);
    }

    /**
     * Repaints from the stored flag without touching the selection collection.
     */
    void updateSelectAndColor() {
        updateSelectAndColor(isSelected);
    }

    /**
     * Only the overlay changes; the frame stroke is set separately by the paintAs methods.
     */
    void updateSelectAndColor(boolean status) {
        if (status) {
            moveRect.setOpacity(0.15);
            moveRect.setFill(selectColor);
        } else {
            moveRect.setOpacity(0);
            moveRect.setFill(Color.TRANSPARENT);
        }
    }

    // прямоугольник выделен один
    void paintAsSingleBlock() {
        // The number text follows, since its fill is bound to the stroke.
        super.setStroke(rectangleStrokeColor);
    }

    // был выделен как часть группы
    void paintAsGroupBlock() {
        // The number label turns green with the frame.
        super.setStroke(groupBlockColor);
    }

    // рисование цифры блока
    private void makeText(Group group) {
        // Its x is the block's x plus half the text width, read once when the binding is made, so
        // a later change of the text does not move it. Its y is the block bottom minus the text
        // height.
        numberText = new Text("text");
        numberText.setStyle("-fx-font: " + FONT_SIZE + " arial;");
        numberText.fillProperty().bind(super.strokeProperty());
        numberText.xProperty().bind(super.xProperty().add((numberText.getLayoutBounds().getWidth() / 2)));
        numberText.yProperty().bind(super.yProperty().add(super.heightProperty().subtract(numberText.getLayoutBounds().getHeight())));
        numberText.setMouseTransparent(true);
        group.getChildren().add(numberText);
    }

    /**
     * True only if this block is selected and the collection reports several blocks; moves and
     * resizes branch on this.
     */
    private boolean isBlockInMultipleSelection() {
        return isSelected() && selectionBounds.severalBlocksSelected();
    }

    // обработчики изменения размера с помощью 8 квадратов на границах прямоугольника
    private void makeNWResizer(Group group) {
        // Corner handle centred on the top-left corner by subtracting half its side from each
        // coordinate.
        Rectangle squareNW = new Rectangle();
        squareNW.widthProperty().bind(scaledSelectSideProperty);
        squareNW.heightProperty().bind(scaledSelectSideProperty);
        squareNW.xProperty().bind(super.xProperty().subtract((squareNW.widthProperty().divide(2))));
        squareNW.yProperty().bind(super.yProperty().subtract((squareNW.heightProperty().divide(2))));
        group.getChildren().add(squareNW);

        // изменение размера
        final EventHandler<MouseEvent> resizerSquareMouseEnteredEventHandler = event -> squareNW.getParent().setCursor(Cursor.NW_RESIZE);
        // Handle events share the group's coordinates, so event.getX() minus the block's x is the
        // distance from the left edge, and newX equals the mouse x.
        final EventHandler<MouseEvent> resizerSquareMouseDraggedEventHandler = (MouseEvent event) -> {
            if (isBlockInMultipleSelection())
                return;

            rectangleStartX = super.getX();
            rectangleStartY = super.getY();
            double x = event.getX() - rectangleStartX;
            double y = event.getY() - rectangleStartY;
            double newX = super.getX() + x;
            double newY = super.getY() + y;
            // Moving the left edge by x and reducing the width by x keeps the right edge fixed;
            // here the new edge may not pass the right edge.
            if (newX >= moveBounds.getMinX() && newX <= super.getX() + super.getWidth()) {
                super.setX(newX);
                super.setWidth(super.getWidth() - x);
            }
            if (newY >= moveBounds.getMinY() && newY <= super.getY() + super.getHeight()) {
                super.setY(newY);
                super.setHeight(super.getHeight() - y);
            }
        };
        prepareResizerSquare(squareNW);
        squareNW.addEventHandler(MouseEvent.MOUSE_ENTERED, new WeakEventHandler<>(resizerSquareMouseEnteredEventHandler));
        squareNW.addEventHandler(MouseEvent.MOUSE_DRAGGED, new WeakEventHandler<>(resizerSquareMouseDraggedEventHandler));
        resizerMouseEventHanlders.addAll(Arrays.asList(resizerSquareMouseEnteredEventHandler, resizerSquareMouseDraggedEventHandler));
    }

    private void makeCWResizer(Group group) {
        Rectangle squareCW = new Rectangle();
        squareCW.widthProperty().bind(scaledSelectSideProperty);
        // Strip as tall as the block minus one handle side and centred on the left edge; it starts
        // at y + side/2, just where the top-left corner handle ends.
        squareCW.heightProperty().bind(super.heightProperty().subtract(scaledSelectSideProperty));
        squareCW.xProperty().bind(super.xProperty().subtract((squareCW.widthProperty().divide(2))));
        squareCW.yProperty().bind(super.yProperty().add(super.heightProperty().divide(2).subtract(squareCW.heightProperty().divide(2))));
        group.getChildren().add(squareCW);

        // изменение размера
        final EventHandler<MouseEvent> resizerSquareMouseEnteredEventHandler = event -> squareCW.getParent().setCursor(Cursor.W_RESIZE);
        final EventHandler<MouseEvent> resizerSquareMouseDraggedEventHandler = (MouseEvent event) -> {
            if (isBlockInMultipleSelection())
                return;

            rectangleStartX = super.getX();
            double x = event.getX() - rectangleStartX;
            double newX = super.getX() + x;
            // Example: x 20, width 50 and mouse at 30 give newX 30, which is at most 65, so x
            // becomes 30 and width 40; the right edge stays at 70 and the width never drops below
            // MIN_SIZE.
            if (newX >= moveBounds.getMinX() && newX <= super.getX() + super.getWidth() - MIN_SIZE) {
                super.setX(newX);
                super.setWidth(super.getWidth() - x);
            }
        };
        prepareResizerSquare(squareCW);
        squareCW.addEventHandler(MouseEvent.MOUSE_ENTERED, new WeakEventHandler<>(resizerSquareMouseEnteredEventHandler));
        squareCW.addEventHandler(MouseEvent.MOUSE_DRAGGED, new WeakEventHandler<>(resizerSquareMouseDraggedEventHandler));
        resizerMouseEventHanlders.addAll(Arrays.asList(resizerSquareMouseEnteredEventHandler, resizerSquareMouseDraggedEventHandler));
    }

    private void makeSWResizer(Group group) {
        Rectangle squareSW = new Rectangle();
        squareSW.widthProperty().bind(scaledSelectSideProperty);
        squareSW.heightProperty().bind(scaledSelectSideProperty);
        squareSW.xProperty().bind(super.xProperty().subtract((squareSW.widthProperty().divide(2))));
        // Centred on the bottom-left corner: y is the block's bottom minus half a side.
        squareSW.yProperty().bind(super.yProperty().add(super.heightProperty().subtract((squareSW.heightProperty().divide(2)))));
        group.getChildren().add(squareSW);

        final EventHandler<MouseEvent> resizerSquareMouseEnteredEventHandler = event -> squareSW.getParent().setCursor(Cursor.SW_RESIZE);
        final EventHandler<MouseEvent> resizerSquareMouseDraggedEventHandler = (MouseEvent event) -> {
            if (isBlockInMultipleSelection())
                return;

            // Left edge works as in the west handle; the height is set straight to the mouse's
            // distance below the top.
            rectangleStartX = super.getX();
            rectangleStartY = super.getY();
            double x = event.getX() - rectangleStartX;
            double y = event.getY() - rectangleStartY;
            double newX = super.getX() + x;
            if (newX >= moveBounds.getMinX() && newX <= super.getX() + super.getWidth() - MIN_SIZE) {
                super.setX(newX);
                super.setWidth(super.getWidth() - x);
            }
            // Example: y 10, maxY 100, mouse at y 60 gives 50, which is at most 85, so height
            // becomes 50; the bottom edge may not go below maxY minus MIN_SIZE.
            if (y >= 0 && y <= moveBounds.getMaxY() - super.getY() - MIN_SIZE) {
                super.setHeight(y);
            }
        };

        prepareResizerSquare(squareSW);
        squareSW.addEventHandler(MouseEvent.MOUSE_ENTERED, new WeakEventHandler<>(resizerSquareMouseEnteredEventHandler));
        squareSW.addEventHandler(MouseEvent.MOUSE_DRAGGED, new WeakEventHandler<>(resizerSquareMouseDraggedEventHandler));
        resizerMouseEventHanlders.addAll(Arrays.asList(resizerSquareMouseEnteredEventHandler, resizerSquareMouseDraggedEventHandler));
    }

    private void makeSCResizer(Group group) {
        Rectangle squareSC = new Rectangle();
        // Strip as wide as the block minus one handle side, centred on the bottom edge between the
        // two bottom corner handles.
        squareSC.widthProperty().bind(super.widthProperty().subtract(scaledSelectSideProperty));
        squareSC.heightProperty().bind(scaledSelectSideProperty);
        squareSC.xProperty().bind(super.xProperty().add(super.widthProperty().divide(2).subtract(squareSC.widthProperty().divide(2))));
        squareSC.yProperty().bind(super.yProperty().add(super.heightProperty().subtract((squareSC.heightProperty().divide(2)))));
        group.getChildren().add(squareSC);

        final EventHandler<MouseEvent> resizerSquareMouseEnteredEventHandler = event -> squareSC.getParent().setCursor(Cursor.S_RESIZE);
        final EventHandler<MouseEvent> resizerSquareMouseDraggedEventHandler = (MouseEvent event) -> {
            if (isBlockInMultipleSelection())
                return;

            // Only the height changes; the top edge stays put and the bottom follows the mouse.
            rectangleStartY = super.getY();
            double y = event.getY() - rectangleStartY;
            if (y >= 0 && y <= moveBounds.getMaxY() - super.getY() - MIN_SIZE) {
                super.setHeight(y);
            }
        };
        prepareResizerSquare(squareSC);
        squareSC.addEventHandler(MouseEvent.MOUSE_ENTERED, new WeakEventHandler<>(resizerSquareMouseEnteredEventHandler));
        squareSC.addEventHandler(MouseEvent.MOUSE_DRAGGED, new WeakEventHandler<>(resizerSquareMouseDraggedEventHandler));
        resizerMouseEventHanlders.addAll(Arrays.asList(resizerSquareMouseEnteredEventHandler, resizerSquareMouseDraggedEventHandler));
    }

    private void makeSEResizer(Group group) {
        Rectangle squareSE = new Rectangle();
        squareSE.widthProperty().bind(scaledSelectSideProperty);
        squareSE.heightProperty().bind(scaledSelectSideProperty);
        // Centred on the bottom-right corner: x + width and y + height, each minus half a side.
        squareSE.xProperty().bind(super.xProperty().add(super.widthProperty()).subtract((squareSE.widthProperty().divide(2))));
        squareSE.yProperty().bind(super.yProperty().add(super.heightProperty().subtract((squareSE.heightProperty().divide(2)))));
        group.getChildren().add(squareSE);

        final EventHandler<MouseEvent> resizerSquareMouseEnteredEventHandler = event -> squareSE.getParent().setCursor(Cursor.SE_RESIZE);
        final EventHandler<MouseEvent> resizerSquareMouseDraggedEventHandler = (MouseEvent event) -> {
            if (isBlockInMultipleSelection())
                return;

            // Width and height are set directly from the mouse's distance to the left and top
            // edges, so the top-left corner stays fixed.
            rectangleStartX = super.getX();
            rectangleStartY = super.getY();
            double x = event.getX() - rectangleStartX;
            double y = event.getY() - rectangleStartY;
            // Example: x 10, maxX 100, mouse at 80 gives width 70, which is at most 85; a mouse
            // left of the block gives a negative x and changes nothing.
            if (x >= 0 && x <= moveBounds.getMaxX() - super.getX() - MIN_SIZE) {
                super.setWidth(x);
            }
            if (y >= 0 && y <= moveBounds.getMaxY() - super.getY() - MIN_SIZE) {
                super.setHeight(y);
            }
        };
        prepareResizerSquare(squareSE);
        squareSE.addEventHandler(MouseEvent.MOUSE_ENTERED, new WeakEventHandler<>(resizerSquareMouseEnteredEventHandler));
        squareSE.addEventHandler(MouseEvent.MOUSE_DRAGGED, new WeakEventHandler<>(resizerSquareMouseDraggedEventHandler));
        resizerMouseEventHanlders.addAll(Arrays.asList(resizerSquareMouseEnteredEventHandler, resizerSquareMouseDraggedEventHandler));
    }

    private void makeCEResizer(Group group) {
        Rectangle squareCE = new Rectangle();
        squareCE.widthProperty().bind(scaledSelectSideProperty);
        // Vertical strip on the right edge, placed like the west one but offset by the width.
        squareCE.heightProperty().bind(super.heightProperty().subtract(scaledSelectSideProperty));
        squareCE.xProperty().bind(super.xProperty().add(super.widthProperty()).subtract((squareCE.widthProperty().divide(2))));
        squareCE.yProperty().bind(super.yProperty().add(super.heightProperty().divide(2).subtract(squareCE.heightProperty().divide(2))));
        group.getChildren().add(squareCE);

        final EventHandler<MouseEvent> resizerSquareMouseEnteredEventHandler = event -> squareCE.getParent().setCursor(Cursor.E_RESIZE);
        final EventHandler<MouseEvent> resizerSquareMouseDraggedEventHandler = (MouseEvent event) -> {
            if (isBlockInMultipleSelection())
                return;

            rectangleStartX = super.getX();
            double x = event.getX() - rectangleStartX;
            // Only the width changes; the right edge follows the mouse and stays at least MIN_SIZE
            // inside maxX.
            if (x >= 0 && x <= moveBounds.getMaxX() - super.getX() - MIN_SIZE) {
                super.setWidth(x);
            }
        };
        prepareResizerSquare(squareCE);
        squareCE.addEventHandler(MouseEvent.MOUSE_ENTERED, new WeakEventHandler<>(resizerSquareMouseEnteredEventHandler));
        squareCE.addEventHandler(MouseEvent.MOUSE_DRAGGED, new WeakEventHandler<>(resizerSquareMouseDraggedEventHandler));
        resizerMouseEventHanlders.addAll(Arrays.asList(resizerSquareMouseEnteredEventHandler, resizerSquareMouseDraggedEventHandler));
    }

    private void makeNEResizer(Group group) {
        Rectangle squareNE = new Rectangle();
        squareNE.widthProperty().bind(scaledSelectSideProperty);
        squareNE.heightProperty().bind(scaledSelectSideProperty);
        // Centred on the top-right corner.
        squareNE.xProperty().bind(super.xProperty().add(super.widthProperty()).subtract((squareNE.widthProperty().divide(2))));
        squareNE.yProperty().bind(super.yProperty().subtract((squareNE.heightProperty().divide(2))));
        group.getChildren().add(squareNE);

        final EventHandler<MouseEvent> resizerSquareMouseEnteredEventHandler = event -> squareNE.getParent().setCursor(Cursor.NE_RESIZE);
        final EventHandler<MouseEvent> resizerSquareMouseDraggedEventHandler = (MouseEvent event) -> {
            if (isBlockInMultipleSelection())
                return;

            // Width works as in the east handle and the top edge as in the north handle.
            rectangleStartX = super.getX();
            rectangleStartY = super.getY();
            double x = event.getX() - rectangleStartX;
            double y = event.getY() - rectangleStartY;
            double newY = super.getY() + y;
            if (x >= 0 && x <= moveBounds.getMaxX() - super.getX() - MIN_SIZE) {
                super.setWidth(x);
            }
            // Example: y 20, height 40 and mouse at y 30 give newY 30, at most 55, so y becomes 30
            // and height 30 with the bottom kept at 60.
            if (newY >= moveBounds.getMinY() && newY <= super.getY() + super.getHeight() - MIN_SIZE) {
                super.setY(newY);
                super.setHeight(super.getHeight() - y);
            }
        };
        prepareResizerSquare(squareNE);
        squareNE.addEventHandler(MouseEvent.MOUSE_ENTERED, new WeakEventHandler<>(resizerSquareMouseEnteredEventHandler));
        squareNE.addEventHandler(MouseEvent.MOUSE_DRAGGED, new WeakEventHandler<>(resizerSquareMouseDraggedEventHandler));
        resizerMouseEventHanlders.addAll(Arrays.asList(resizerSquareMouseEnteredEventHandler, resizerSquareMouseDraggedEventHandler));
    }

    private void makeNCResizer(Group group) {
        Rectangle squareNC = new Rectangle();
        // Horizontal strip on the top edge between the two top corner handles.
        squareNC.widthProperty().bind(super.widthProperty().subtract(scaledSelectSideProperty));
        squareNC.heightProperty().bind(scaledSelectSideProperty);
        squareNC.xProperty().bind(super.xProperty().add(super.widthProperty().divide(2).subtract(squareNC.widthProperty().divide(2))));
        squareNC.yProperty().bind(super.yProperty().subtract((squareNC.heightProperty().divide(2))));
        group.getChildren().add(squareNC);

        final EventHandler<MouseEvent> resizerSquareMouseEnteredEventHandler = event -> squareNC.getParent().setCursor(Cursor.N_RESIZE);
        final EventHandler<MouseEvent> resizerSquareMouseDraggedEventHandler = (MouseEvent event) -> {
            if (isBlockInMultipleSelection())
                return;

            rectangleStartY = super.getY();
            double y = event.getY() - rectangleStartY;
            double newY = super.getY() + y;
            // The top edge follows the mouse while the bottom stays fixed; the new top is not
            // allowed below the bottom edge.
            if (newY >= moveBounds.getMinY() && newY <= super.getY() + super.getHeight()) {
                super.setY(newY);
                super.setHeight(super.getHeight() - y);
            }
        };
        prepareResizerSquare(squareNC);
        squareNC.addEventHandler(MouseEvent.MOUSE_ENTERED, new WeakEventHandler<>(resizerSquareMouseEnteredEventHandler));
        squareNC.addEventHandler(MouseEvent.MOUSE_DRAGGED, new WeakEventHandler<>(resizerSquareMouseDraggedEventHandler));
        resizerMouseEventHanlders.addAll(Arrays.asList(resizerSquareMouseEnteredEventHandler, resizerSquareMouseDraggedEventHandler));
    }

    /**
     * Gives the handle its fill and a MOUSE_EXITED handler that resets the cursor; the handler is
     * kept in the list so its weak wrapper stays alive.
     */
    private void prepareResizerSquare(Rectangle rect) {
        rect.setFill(resizerSquareColor);
        final EventHandler<MouseEvent> resizerSquareMouseExitedEventHandler = event -> rect.getParent().setCursor(Cursor.DEFAULT);
        rect.addEventHandler(MouseEvent.MOUSE_EXITED, new WeakEventHandler<>(resizerSquareMouseExitedEventHandler));
        resizerMouseEventHanlders.add(resizerSquareMouseExitedEventHandler);
    }


    /**
     * Orders blocks by blockId, so both blocks need an id set through setBlockId first; a null id
     * makes Long.compareTo throw a NullPointerException.
     */
    @Override
    public int compareTo(ResizeRectangle o) {
        return blockId.compareTo(o.getBlockId());
    }

    public Long getBlockId() {
        return blockId;
    }

    public void setBlockId(Long blockId) {
        this.blockId = blockId;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public boolean isShiftSelected() {
        return isShiftSelected;
    }

    public void setShiftSelected(boolean shiftSelected) {
        isShiftSelected = shiftSelected;
    }
}
