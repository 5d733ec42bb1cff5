/*
 * Lets the user draw rectangular blocks over a page image, group them, and tie each block to an
 * attribute of an object type. Each block's area is cut from the image, encoded as PNG and Base64,
 * and sent as JSON to a text recognition service; the returned texts fill the block panes. On
 * save, those texts become attribute values of an object stored through the server. Blocks live in
 * allBlocks, and their panes are keyed by ids in allBlocksPanes and allGroupsPanes. init must run
 * before the stage is shown, and the shown event then fits the zoom, centres the view and reloads
 * the layout kept in select_info.xml.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.selectBlocks;

import com.velmeria.kaisa.data.KaisaData;
import com.velmeria.kaisa.desktopClient.endpoint.KaisaServer;
import com.velmeria.kaisa.desktopClient.model.TesseractBlockImage;
import com.velmeria.kaisa.desktopClient.model.TesseractBlockImageContainer;
import com.velmeria.kaisa.desktopClient.model.TesseractBlockTextContainer;
import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.ui.docking.WaitPane;
import com.velmeria.kaisa.desktopClient.ui.docking.task.WaitPaneTask;
import com.velmeria.kaisa.desktopClient.ui.table.ObjectsListPane;
import com.velmeria.kaisa.desktopClient.util.ImageUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.ObjTypeUtil;
import com.velmeria.kaisa.model.Attribute;
import com.velmeria.kaisa.model.Dictionary;
import com.velmeria.kaisa.model.Obj;
import com.velmeria.kaisa.model.ObjType;
import com.velmeria.kaisa.model.Result;
import com.velmeria.kaisa.util.ObjUtil;
import com.velmeria.kaisa.util.XMLWorker;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.StringConverter;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

    /**
     * Mouse gestures, toolbar actions and keyboard accelerators are all gated by the btnEdit
     * toggle. Many handlers are kept in fields because they are registered through
     * WeakEventHandler, which holds only a weak reference; without the field the handler could be
     * garbage collected and stop firing.
     */
    public class SelectPageBlocksController {

        private static Logger log = LogManager.getLogger(SelectPageBlocksController.class);
        /**
         * Object whose values are filled on save; when null, saveObject builds a new one with
         * getNewObj and setText labels the save button for adding instead of saving.
         */
        private Obj obj;

        /**
         * Type that supplies the attributes and groups offered in the panes and the required-value
         * check run before saving.
         */
        private ObjType objType;
        /**
         * Both titled panes get a label and a button placed in their header graphic by init.
         */
        @FXML public TitledPane tpBlockList;
        @FXML public TitledPane tpBlockSelectionArea;
        //to show processing status
        @FXML public WaitPane wpSelectPageBlocks;
        //the scrollable image area
        @FXML public ScrollPane spImgScrollArea;
        //the group containing the image and all block rectangles
        @FXML public Group grMainImage;
        //the pane that uses its sizes equal to image with zoom from grMainImage. Needed for ScrollPane
        @FXML public StackPane stpImagePane;
        //the area with all block info panes
        @FXML public VBox vbBlockList;
        //the scrollable area of block info panes
        @FXML public ScrollPane spBlocks;
        //the main displayed image
        @FXML public ImageView imgMainView;
        /**
         * These toolbar buttons, the zoom and rotate fields and grMainImage itself are disabled
         * whenever btnEdit is not selected, through bindings made in init.
         */
        @FXML public Button btnCreateBlock;
        @FXML public Button btnCreateBlockGroup;
        @FXML public Button btnAddToExistingGroup;
        @FXML public Button btnRemoveFromGroup;
        @FXML public Button btnScalePlus;
        @FXML public Button btnRotateLeft;
        @FXML public Button btnRotateRight;
        @FXML public Button btnScaleMinus;
        //to activate or deactivate block manipulation via the mouse
        @FXML private ToggleButton btnEdit;
        //to delete all blocks
        @FXML private Button btnDeleteAll;
        /**
         * Cancel runs doCancel, which validates, stores the layout to XML and closes; its text
         * comes from the resource bundle.
         */
        @FXML public Button btnCancel;
        @FXML public Button btnSave;
        @FXML public Button btnRefreshAll;
        //represents the percentage of original image and is calculated as [scaleFactor] * 100
        @FXML public TextField tfScalePercent;
        //the value by which one need to rotate the image
        @FXML public TextField tfRotateAngle;
        /**
         * Context menu items for grouping; their texts are shared with the group button tooltips
         * in setText.
         */
        @FXML public ContextMenu ctxGroupMenu;
        @FXML public MenuItem ctxItemCreateBlockGroup;
        @FXML public MenuItem ctxItemAddToExistingGroup;
        @FXML public MenuItem ctxItemRemoveFromGroup;
        /**
         * Header labels created in code by init, with no FXML counterpart.
         */
        private Label lblBlockSelectionArea;
        private Label lblBlockList;
        //the main image taken from file
        private Image mainImage;

        /**
         * Number of consecutive grMainImage children that removeRectangle deletes per block,
         * starting at the block rectangle's own index; it has to match how many nodes the
         * ResizeRectangle constructor appends, or removal leaves stray handles or deletes a
         * neighbour's nodes.
         */
        private static final int NODES_IN_RESIZABLE_BLOCK = 11;
        /**
         * Limit past which the accumulated rotation is reduced with the modulo operator in the
         * rotate methods.
         */
        private static final int MAX_ROTATE_DEGREE = 360;
        //the value by which the image is rotated
        private IntegerProperty rotateAngle = new SimpleIntegerProperty(0);
        /**
         * Zoom factor bound to the scale of grMainImage and the creation overlay; it stays 0 until
         * checkImageSize sets it on window shown, and the scale methods keep it at 0.01 or above.
         */
        private DoubleProperty scaleFactor = new SimpleDoubleProperty(0);
        /**
         * Every block rectangle on the image, in creation order; rubber-band selection and
         * select-all iterate it, and addRectangle and removeBlock keep it in step with the scene.
         */
        private final List<ResizeRectangle> allBlocks = new ArrayList<>();
        /**
         * Currently selected rectangles; the same list is handed to SelectionBounds, and grouping,
         * copying and the Delete accelerator act on its contents.
         */
        private final List<ResizeRectangle> selectedBlocks = new ArrayList<>();
        /**
         * Clipboard for Ctrl+C and Ctrl+V; it holds references to the original rectangles, so
         * removeBlock drops a deleted one from here too.
         */
        private final List<ResizeRectangle> bufferCopyBlocks = new ArrayList<>();
        /**
         * Block id to pane, covering panes at the top of the list and panes nested inside groups;
         * recognition results are routed to panes by this id.
         */
        private final HashMap<Long, ScanBlockPane> allBlocksPanes = new HashMap<>();
        /**
         * Group id to group pane; addToExistingGroup offers exactly these entries.
         */
        private final HashMap<Long, ScanBlockGroupPane> allGroupsPanes = new HashMap<>();
        /**
         * Counter pre-incremented in doAddBlock, so the first block id is 1; ids are not reused
         * after deletion within one window.
         */
        private long newBlockId = 0;
        /**
         * Same scheme for groups; a pane's group id greater than 0 means it belongs to a group,
         * while -1 marks no group.
         */
        private long newBlockGroupId = 0;
        /**
         * Invisible square overlay that receives the press, drag and release of a block being
         * drawn; it is mouse-transparent except while creation is armed.
         */
        private Rectangle createNewBlockNode;
        /**
         * Rotation shared by the overlays, the selection rectangle and every block node; nothing
         * in this class sets it, so those nodes stay unrotated while imgMainView rotates.
         */
        private DoubleProperty noRotateAngle = new SimpleDoubleProperty(0);
        /**
         * Strong references to the per-pane refresh and delete handlers, which the pane buttons
         * only hold weakly.
         */
        private List<EventHandler> blockEventHandlers = new ArrayList<>();
        /**
         * Drives the visibility of the block list scroll pane; set to true when a pane is added
         * and to false when the list becomes empty.
         */
        private BooleanProperty blocksPresent = new SimpleBooleanProperty(false);
        private final SelectionBounds selectedBounds = new SelectionBounds(selectedBlocks);
        /**
         * Limits derived from createNewBlockNode that clamp drawn, dragged and pasted rectangles.
         */
        private CreationBounds creationBounds;
        /**
         * The four accelerators are installed on the stage's scene in init and act only while
         * btnEdit is selected.
         */
        private static final KeyCombination keyCombCopy = new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_ANY);
        private static final KeyCombination keyCombPaste = new KeyCodeCombination(KeyCode.V, KeyCombination.CONTROL_ANY);
        private static final KeyCombination keyCombSelectAll = new KeyCodeCombination(KeyCode.A, KeyCombination.CONTROL_ANY);
        private static final KeyCombination keyCombDelete = new KeyCodeCombination(KeyCode.DELETE);
        /**
         * Zoom change per Ctrl+wheel step; 0.05 is five percentage points in tfScalePercent.
         */
        private static final double scaleChangePerDelta = 0.05;
        private BlockSelection createSelect;
        private Stage stage;
        private File mainDirFile;
        /**
         * Relative path, so it resolves against the process working directory rather than the
         * image directory; the same file is read on show and written on close or cancel.
         */
        private static final File selectBlocksXML = new File("select_info.xml");
        /**
         * Endpoint passed to KaisaServer.getTesseractImageText with each JSON request.
         */
        private String tesseractServiceUrl;
        /**
         * Optional list that receives a newly created object after a successful save; it may be
         * null, and then parentObj stays null too.
         */
        private ObjectsListPane objectsListPane;
        private static final Insets labelInsets = new Insets(5);
        /**
         * Both task fields are read by their cancel handlers when clicked, so cancel always
         * targets the most recently started task of that kind.
         */
        private Task<Void> serviceRequestTask;
        private Task<Void> savingObjectTask;

        // messages
        private String notAllAttributesSetMessageTitle;
        private String notAllAttributesSetMessageText;
        private String notAllModesSetMessageTitle;
        private String notAllModesSetMessageText;
        private String objectSavedSuccessfullyMessageTitle;
        private String objectSavedSuccessfullyMessageText;
        private String selectBlockGroup;
        private String addToBlockGroup;
        private String JSonSyntaxErrorMessage;
        private String newObjDefaultValuesErrorMessage;
        private String blocksProcessingErrorMessage;

        //the parent object
        private Obj parentObj;

        /**
         * Start point of the rubber-band selection, in the local coordinates of the selection
         * overlay that received the press.
         */
        private double selectBlockStartX = 0;
        private double selectBlockStartY = 0;
        /**
         * Rubber-band rectangle, replaced on each press and removed from grMainImage on release.
         */
        private Rectangle selectionRectangle = new Rectangle();
        /**
         * True from the moment createBlock arms creation until the drawn rectangle is added on
         * release, or creation is aborted by a right or middle press or by leaving edit mode.
         */
        private boolean creationProcessAtWork = false;

        /**
         * Hides the overlay again and makes it mouse-transparent, so later clicks reach the
         * selection overlay and block nodes under it instead of starting another block.
         */
        private void returnCreationNodeToDefault() {
            createNewBlockNode.setOpacity(0);
            createNewBlockNode.setCursor(Cursor.DEFAULT);
            createNewBlockNode.setMouseTransparent(true);
        }

        /**
         * Finishes a drawn block: the overlay is reset first so the mouse is released from it,
         * then the rectangle drawn since the press gets a pane and an id.
         */
        private EventHandler<MouseEvent> onMouseReleasedCreationEventHandler = event -> {
            if (!btnEdit.isSelected()) {
                return;
            }

            returnCreationNodeToDefault();
            if (grMainImage.getChildren().contains(createNewBlockNode)) {grMainImage.getChildren().remove(createNewBlockNode);}
            // A release after an aborted or never-armed creation only resets the overlay.
            if (!creationProcessAtWork) { return;}

            // add block to sequence and make it possible to edit coordinates
            doAddBlock(createSelect.creationRectangle);

            // Cleared only after doAddBlock so that a single press–drag–release creates exactly
            // one block.
            creationProcessAtWork = false;
        };

        /**
         * Starts a new rectangle of zero size at the press point; the drag handler then grows it.
         */
        private EventHandler<MouseEvent> onMousePressedCreationEventHandler = event -> {
            if (!btnEdit.isSelected()) {
                return;
            }

            if (!creationProcessAtWork) {return;}
            // A right or middle press aborts creation and discards any rectangle already started,
            // dropping it from allBlocks and the scene.
            if (event.isSecondaryButtonDown() || event.isMiddleButtonDown()) {
                allBlocks.remove(createSelect.creationRectangle);
                if (grMainImage.getChildren().contains(createSelect.creationRectangle)) {
                    removeRectangle(createSelect.creationRectangle);
                }
                creationProcessAtWork = false;
                return;
            }
            if (!event.isPrimaryButtonDown()) { return;}
            // Coordinates are in the overlay's local space, the same space the drag handler
            // measures against.
            createSelect.rectangleStartX = event.getX();
            createSelect.rectangleStartY = event.getY();
            createSelect.creationRectangle = addRectangle(createSelect.rectangleStartX, createSelect.rectangleStartY,0.0, 0.0);
            // Shows the position the new entry will take in the block list, counting a group as
            // one entry; with three entries already listed it shows "4".
            createSelect.creationRectangle.numberText.setText(String.valueOf(vbBlockList.getChildren().size() + 1));
        };

        /**
         * Grows the rectangle towards the pointer while keeping it inside creationBounds; dragging
         * left or up moves the origin instead of giving a negative size.
         */
        private EventHandler<MouseEvent> onMouseDraggedCreationEventHandler = event -> {
            if (!btnEdit.isSelected()) {
                return;
            }

            if (!creationProcessAtWork || event.isMiddleButtonDown()) {return;}
            double offsetX = event.getX() - createSelect.rectangleStartX;
            double offsetY = event.getY() - createSelect.rectangleStartY;
            // Example: start x 100, maxX 500; dragging to 600 gives width 400. Dragging to -50
            // with minX 0 sets x to 0 and width to 100 - 0 = 100.
            if (offsetX > 0) {
                if (event.getX() > creationBounds.getMaxX()) {
                    createSelect.creationRectangle.setWidth(creationBounds.getMaxX() - createSelect.rectangleStartX);
                }
                else {
                    createSelect.creationRectangle.setWidth(offsetX);
                }
            } else {
                if (event.getX() < creationBounds.getMinX()) {
                    createSelect.creationRectangle.setX(creationBounds.getMinX());
                }
                else {
                    createSelect.creationRectangle.setX(event.getX());
                }
                createSelect.creationRectangle.setWidth(createSelect.rectangleStartX - createSelect.creationRectangle.getX());
            }
            // The vertical axis follows the same clamping rules with minY and maxY.
            if (offsetY > 0) {
                if (event.getY() > creationBounds.getMaxY()) {
                    createSelect.creationRectangle.setHeight(creationBounds.getMaxY() - createSelect.rectangleStartY);
                }
                else {
                    createSelect.creationRectangle.setHeight(offsetY);
                }
            } else {
                if (event.getY() < creationBounds.getMinY()) {
                    createSelect.creationRectangle.setY(creationBounds.getMinY());
                }
                else {
                    createSelect.creationRectangle.setY(event.getY());
                }
                createSelect.creationRectangle.setHeight(createSelect.rectangleStartY - createSelect.creationRectangle.getY());
            }
        };

        /**
         * Begins a rubber-band selection on the selection overlay; any leftover band from an
         * earlier press is removed first.
         */
        private EventHandler<MouseEvent> onMousePressedSelectionEventHandler = event -> {
            if (!btnEdit.isSelected()) {
                return;
            }

            if (selectionRectangle != null && grMainImage.getChildren().contains(selectionRectangle)) {
                grMainImage.getChildren().remove(selectionRectangle);
            }
            // Only the primary button starts a band; other buttons have already cleared the old
            // one above.
            if (!event.isPrimaryButtonDown()) {return;}
            selectBlockStartX = event.getX();
            selectBlockStartY = event.getY();
            selectionRectangle = new Rectangle(selectBlockStartX, selectBlockStartY, 0, 0);
            selectionRectangle.setStroke(Color.RED);
            // Divides the width by the zoom so the outline stays about 2.5 screen pixels wide; at
            // zoom 0.5 the stroke is 5 units, drawn at 2.5 pixels.
            selectionRectangle.strokeWidthProperty().bind(new SimpleDoubleProperty(2.5).divide(scaleFactor));
            selectionRectangle.setFill(Color.TRANSPARENT);
            selectionRectangle.rotateProperty().bind(noRotateAngle);
            grMainImage.getChildren().add(selectionRectangle);
            // Without Shift, a new band replaces the selection; with Shift, the band adds to it or
            // toggles blocks inside it.
            if (!event.isShiftDown()) {deselectAll();}
        };

        /**
         * Resizes the band with the same clamping used for block creation, then toggles the blocks
         * it crosses.
         */
        private EventHandler<MouseEvent> onMouseDraggedSelectionEventHandler = event -> {
            if (!btnEdit.isSelected()) {
                return;
            }

            if (!event.isPrimaryButtonDown()) {return;}
            double offsetX = event.getX() - selectBlockStartX;
            double offsetY = event.getY() - selectBlockStartY;
            if (offsetX > 0) {
                if (event.getX() > creationBounds.getMaxX()) {
                    selectionRectangle.setWidth(creationBounds.getMaxX() - selectBlockStartX);
                }
                else {
                    selectionRectangle.setWidth(offsetX);
                }
            } else {
                if (event.getX() < creationBounds.getMinX()) {
                    selectionRectangle.setX(creationBounds.getMinX());
                }
                else {
                    selectionRectangle.setX(event.getX());
                }
                selectionRectangle.setWidth(selectBlockStartX - selectionRectangle.getX());
            }
            if (offsetY > 0) {
                if (event.getY() > creationBounds.getMaxY()) {
                    selectionRectangle.setHeight(creationBounds.getMaxY() - selectBlockStartY);
                }
                else {
                    selectionRectangle.setHeight(offsetY);
                }
            } else {
                if (event.getY() < creationBounds.getMinY()) {
                    selectionRectangle.setY(creationBounds.getMinY());
                }
                else {
                    selectionRectangle.setY(event.getY());
                }
                selectionRectangle.setHeight(selectBlockStartY - selectionRectangle.getY());
            }
            // shiftSelected marks blocks toggled during this drag, so each block flips once when
            // the band first covers it and flips back if the band shrinks away; a block already
            // selected before a Shift-drag is therefore deselected while covered.
            allBlocks.forEach(rectangle -> {
                if (rectangle.intersects(selectionRectangle.getBoundsInParent()) && !rectangle.isShiftSelected()) {
                    rectangle.select(!rectangle.isSelected());
                    rectangle.setShiftSelected(true);
                }
                else if (!rectangle.intersects(selectionRectangle.getBoundsInParent()) && rectangle.isShiftSelected()) {
                    rectangle.select(!rectangle.isSelected());
                    rectangle.setShiftSelected(false);
                }
            });
        };

        /**
         * Removes the band and clears every shiftSelected mark so the next drag starts from fresh
         * toggle state.
         */
        private EventHandler<MouseEvent> onMouseReleasedSelectionEventHandler = event -> {
            if (!btnEdit.isSelected()) {
                return;
            }

            if (selectionRectangle != null && grMainImage.getChildren().contains(selectionRectangle)) {
                grMainImage.getChildren().remove(selectionRectangle);
            }
            allBlocks.forEach(rectangle -> rectangle.setShiftSelected(false));
        };

        /**
         * Ids are collected into a new list first because removeBlock removes from allBlocks while
         * the list is being walked.
         */
        private EventHandler<ActionEvent> deleteAllBlocksButtonHandler = event -> {
            allBlocks.stream().map(ResizeRectangle::getBlockId).collect(Collectors.toList()).forEach(this::removeBlock);
            updateAllNames();
            blocksPresent.set(false);
        };

        /**
         * Registered as an event filter on the scroll area, so outside edit mode the request is
         * consumed before any child can open the grouping menu.
         */
        private EventHandler<ContextMenuEvent> contextMenuRequestedEventEventHandler = event -> {
            if (!btnEdit.isSelected()) {
                event.consume();
            }
        };


        /**
         * Runs once the window is shown, when the scroll area has real sizes: the zoom is fitted
         * first, the scroll position is centred next, and the stored blocks are then placed in
         * image coordinates.
         */
        private EventHandler<WindowEvent> windowShownEventHandler = event -> {
            checkImageSize();
            setCenter();
            getBlocksFromXML();
        };

        /**
         * In the bubbling phase after children have handled the event, every non-middle mouse
         * event is consumed so it does not reach the pannable ScrollPane; middle-button drags pass
         * through and pan the view, except while a block is being drawn.
         */
        private EventHandler<MouseEvent> imagePaneMouseEventHandler = event -> {
            if (event.getButton() != MouseButton.MIDDLE || creationProcessAtWork) {
                event.consume();
            }
        };

        /**
         * A primary click on empty image area clears the selection.
         */
        private EventHandler<MouseEvent> selectBlocksMouseClickedEventHandler = event -> {
            if (event.getButton() == MouseButton.PRIMARY) {deselectAll();}
        };

        /**
         * Ctrl+wheel zooms in steps of scaleChangePerDelta and never below 0.01; for example 0.03
         * - 0.05 is negative, so 0.01 is used. The event is not consumed, so the scroll pane still
         * receives it.
         */
        private EventHandler<ScrollEvent> imageStackPaneScrollEventHandler = event -> {
            if (event.isControlDown()) {
                if (event.getDeltaY() > 0) {
                    scaleFactor.setValue(scaleFactor.getValue() + scaleChangePerDelta);
                }
                else {
                    scaleFactor.setValue(scaleFactor.getValue() - scaleChangePerDelta > 0 ? scaleFactor.getValue() - scaleChangePerDelta : 0.01);
                }
                setScaleText();
            }
        };

        /**
         * Leaving edit mode clears the selection and cancels a pending creation, removing any
         * half-drawn rectangle from allBlocks and the scene.
         */
        private EventHandler<ActionEvent> btnEditActionEventHandler = event -> {
            if (!btnEdit.isSelected()) {
                deselectAll();
                if (creationProcessAtWork) {
                    if (allBlocks.contains(createSelect.creationRectangle)) {allBlocks.remove(createSelect.creationRectangle);}
                    if (grMainImage.getChildren().contains(createSelect.creationRectangle)) {removeRectangle(createSelect.creationRectangle);}
                    returnCreationNodeToDefault();
                    creationProcessAtWork = false;
                }
            }
        };

        /**
         * Consuming the event vetoes the close while any listed entry lacks an attribute or a
         * mode; otherwise the layout is written to XML before the window closes. The dialogs are
         * posted with runLater so they open after this handler returns.
         */
        private EventHandler<WindowEvent> stageCloseRequestEventHanlder = event -> {
            if (!allComboBoxesAreSet()) {
                Platform.runLater(() -> {
                    Dialogs.showInfo(notAllAttributesSetMessageTitle, notAllAttributesSetMessageText);
                });
                event.consume();
                return;
            }
            if(!allModeBoxesAreSet()) {
                Platform.runLater(() -> {
                    Dialogs.showInfo(notAllModesSetMessageTitle, notAllModesSetMessageText);
                });
                event.consume();
                return;
            }
            saveBlocksToXML();
        };

        /**
         * Cancel buttons on the wait pane call cancel(true) on the task, which interrupts the
         * worker and makes the isCancelled checks inside call() stop it early.
         */
        private EventHandler<ActionEvent> serviceRequestTaskCancelEventHandler = event -> serviceRequestTask.cancel(true);
        private EventHandler<ActionEvent> savingObjectTaskCancelEventHandler = event -> savingObjectTask.cancel(true);
        /**
         * Kept in fields so the weakly wrapped dialog handlers stay reachable; each
         * addToExistingGroup call overwrites them with handlers for the new dialog.
         */
        private EventHandler<ActionEvent> btnSelectGroupActionEventHanlder;
        private ChangeListener<GroupNameAndId> cbSelectGroupChangeSelectListener;

        /**
         * Must be called after FXML injection and before the stage is shown, and the stage must
         * already have its scene, since accelerators are put on it. If mainImageFile is null,
         * everything after that check is skipped: overlays, shown and close handlers, accelerators
         * and label texts.
         */
        public void init(Stage stage, ObjType objType, Obj obj, ObjectsListPane objectsListPane, File mainImageFile, String tesseractServiceUrl) {
            this.stage = stage;
            this.objType = objType;
            this.obj = obj;

            this.tesseractServiceUrl = tesseractServiceUrl;

            this.objectsListPane = objectsListPane;

            lblBlockSelectionArea = new Label();
            lblBlockSelectionArea.setAlignment(Pos.CENTER_LEFT);
            lblBlockSelectionArea.setPadding(labelInsets);

            lblBlockList = new Label();
            lblBlockList.setAlignment(Pos.CENTER_LEFT);
            lblBlockList.setPadding(labelInsets);

            // btnEdit and btnDeleteAll are created here and placed beside the labels in the titled
            // pane headers, replacing whatever FXML injected into these fields.
            btnEdit = new ToggleButton();
            tpBlockSelectionArea.setGraphic(new HBox(lblBlockSelectionArea, btnEdit));

            btnDeleteAll = new Button();
            tpBlockList.setGraphic(new HBox(lblBlockList, btnDeleteAll));
            btnDeleteAll.setOnAction(new WeakEventHandler<>(deleteAllBlocksButtonHandler));

            // The block list pane follows the height of the selection area pane.
            tpBlockList.prefHeightProperty().bind(tpBlockSelectionArea.heightProperty());

            // Every editing control follows the toggle; when btnEdit is off, grMainImage is
            // disabled as well, so blocks cannot be dragged.
            tfScalePercent.disableProperty().bind(btnEdit.selectedProperty().not());
            tfRotateAngle.disableProperty().bind(btnEdit.selectedProperty().not());
            btnCreateBlock.disableProperty().bind(btnEdit.selectedProperty().not());
            btnCreateBlockGroup.disableProperty().bind(btnEdit.selectedProperty().not());
            btnAddToExistingGroup.disableProperty().bind(btnEdit.selectedProperty().not());
            btnRemoveFromGroup.disableProperty().bind(btnEdit.selectedProperty().not());
            btnRotateLeft.disableProperty().bind(btnEdit.selectedProperty().not());
            btnRotateRight.disableProperty().bind(btnEdit.selectedProperty().not());
            btnScaleMinus.disableProperty().bind(btnEdit.selectedProperty().not());
            btnScalePlus.disableProperty().bind(btnEdit.selectedProperty().not());
            grMainImage.disableProperty().bind(btnEdit.selectedProperty().not());

            spBlocks.visibleProperty().bind(blocksPresent);

            btnEdit.setSelected(false);
            btnEdit.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Edition-33.png"));
            btnDeleteAll.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Edition-44.png"));
            btnCreateBlock.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Interface-78.png"));
            btnScaleMinus.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Interface-79.png"));
            btnScalePlus.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Interface-78.png"));
            btnRotateLeft.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Interface-5.png"));
            btnRotateRight.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Interface-6.png"));
            btnCreateBlockGroup.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Programing-34.png"));
            btnAddToExistingGroup.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Programing-34_1.png"));
            btnRemoveFromGroup.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Programing-34_2.png"));

            // Zoom is applied as a scale transform on the whole group, so blocks and image scale
            // together and block coordinates stay in image units.
            grMainImage.scaleXProperty().bind(scaleFactor);
            grMainImage.scaleYProperty().bind(scaleFactor);

            imgMainView.setPreserveRatio(true);

            spImgScrollArea.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, new WeakEventHandler<>(contextMenuRequestedEventEventHandler));

            wpSelectPageBlocks.setShowCancelButton(true);

            if (mainImageFile == null) {return;}


            // Directory of the image, where saveClippedBlock writes each block snapshot as PNG.
            mainDirFile = mainImageFile.getAbsoluteFile().getParentFile();
            mainImage = convertLoadedFileToImage(mainImageFile);
            imgMainView.setImage(mainImage);

            // Default text: 100 percent zoom, and a rotation step of 90 degrees per button press.
            tfScalePercent.setText("100");
            tfRotateAngle.setText("90");

            // The overlay is a square whose side equals the image diagonal, centred on the image
            // centre, so it covers the image at any rotation; for a 300 by 400 image the side is
            // 500 and x is imgX + 150 - 250 = imgX - 100.
            createNewBlockNode = new Rectangle();
            createNewBlockNode.setOpacity(0);
            createNewBlockNode.rotateProperty().bind(noRotateAngle);

            createNewBlockNode.widthProperty().bind(new SimpleDoubleProperty(
                    Math.sqrt(
                            Math.pow(mainImage.getHeight(), 2) + Math.pow(mainImage.getWidth(), 2))));
            createNewBlockNode.heightProperty().bind(createNewBlockNode.widthProperty());
            createNewBlockNode.xProperty().bind(imgMainView.xProperty()
                    .add(mainImage.widthProperty().divide(2))
                    .subtract(createNewBlockNode.widthProperty().divide(2)));
            createNewBlockNode.yProperty().bind(imgMainView.yProperty()
                    .add(mainImage.heightProperty().divide(2))
                    .subtract(createNewBlockNode.heightProperty().divide(2)));

            createNewBlockNode.scaleXProperty().bind(scaleFactor);
            createNewBlockNode.scaleYProperty().bind(scaleFactor);

            // The overlay stays mouse-transparent until BlockSelection.selectBlock arms creation.
            createNewBlockNode.addEventHandler(MouseEvent.MOUSE_PRESSED, new WeakEventHandler<>(onMousePressedCreationEventHandler));
            createNewBlockNode.addEventHandler(MouseEvent.MOUSE_DRAGGED, new WeakEventHandler<>(onMouseDraggedCreationEventHandler));
            createNewBlockNode.addEventHandler(MouseEvent.MOUSE_RELEASED, new WeakEventHandler<>(onMouseReleasedCreationEventHandler));
            createNewBlockNode.setMouseTransparent(true);
            // Added as the last child of stpImagePane, so it is drawn above the children that were
            // there before it.
            stpImagePane.getChildren().add(createNewBlockNode);

            // White square with the overlay's geometry, inserted at index 0 so it lies behind the
            // image and every block; removeRectangle relies on that when it treats index 0 as
            // never being a block.
            Rectangle backGroundNode = new Rectangle();
            backGroundNode.setFill(Color.WHITE);
            backGroundNode.rotateProperty().bind(noRotateAngle);
            backGroundNode.widthProperty().bind(createNewBlockNode.widthProperty());
            backGroundNode.heightProperty().bind(createNewBlockNode.heightProperty());
            backGroundNode.xProperty().bind(createNewBlockNode.xProperty());
            backGroundNode.yProperty().bind(createNewBlockNode.yProperty());
            grMainImage.getChildren().add(0, backGroundNode);

            // Transparent square that still receives mouse events and handles rubber-band
            // selection; blocks added later sit above it and keep their own mouse handling.
            Rectangle selectBlocksNode = new Rectangle();
            selectBlocksNode.setFill(Color.TRANSPARENT);
            selectBlocksNode.rotateProperty().bind(noRotateAngle);
            selectBlocksNode.widthProperty().bind(createNewBlockNode.widthProperty());
            selectBlocksNode.heightProperty().bind(createNewBlockNode.heightProperty());
            selectBlocksNode.xProperty().bind(createNewBlockNode.xProperty());
            selectBlocksNode.yProperty().bind(createNewBlockNode.yProperty());
            selectBlocksNode.addEventHandler(MouseEvent.MOUSE_PRESSED, new WeakEventHandler<>(onMousePressedSelectionEventHandler));
            selectBlocksNode.addEventHandler(MouseEvent.MOUSE_DRAGGED, new WeakEventHandler<>(onMouseDraggedSelectionEventHandler));
            selectBlocksNode.addEventHandler(MouseEvent.MOUSE_RELEASED, new WeakEventHandler<>(onMouseReleasedSelectionEventHandler));
            grMainImage.getChildren().add(selectBlocksNode);

            // Built from the overlay, so creation, selection and paste clamping share the same
            // square limits.
            creationBounds = new CreationBounds(createNewBlockNode);

            spImgScrollArea.setFitToHeight(true);
            spImgScrollArea.setFitToWidth(true);

            stage.setOnShown(new WeakEventHandler<>(windowShownEventHandler));

            spImgScrollArea.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
            spImgScrollArea.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
            // A ScrollPane sizes its content by layout bounds, which ignore the scale transform,
            // so stpImagePane is pinned to the zoomed square size; a 500-unit square at zoom 0.5
            // makes a 250 by 250 pane.
            stpImagePane.prefWidthProperty().bind(createNewBlockNode.widthProperty().multiply(scaleFactor));
            stpImagePane.prefHeightProperty().bind(createNewBlockNode.heightProperty().multiply(scaleFactor));
            stpImagePane.minWidthProperty().bind(stpImagePane.prefWidthProperty());
            stpImagePane.minHeightProperty().bind(stpImagePane.prefHeightProperty());
            stpImagePane.maxWidthProperty().bind(stpImagePane.prefWidthProperty());
            stpImagePane.maxHeightProperty().bind(stpImagePane.prefHeightProperty());

            spImgScrollArea.setPannable(true);
            stpImagePane.addEventHandler(MouseEvent.ANY, new WeakEventHandler<>(imagePaneMouseEventHandler));

            selectBlocksNode.setOnMouseClicked(new WeakEventHandler<>(selectBlocksMouseClickedEventHandler));

            stpImagePane.setOnScroll(new WeakEventHandler<>(imageStackPaneScrollEventHandler));

            // Scene accelerators fire wherever focus is in this window, so each one checks btnEdit
            // before acting.
            stage.getScene().getAccelerators().put(keyCombCopy, () -> {if (btnEdit.isSelected()) {copySelectedBlocks();}});
            stage.getScene().getAccelerators().put(keyCombPaste, () -> {if (btnEdit.isSelected()) {pasteCopiedBlocks();}});
            stage.getScene().getAccelerators().put(keyCombSelectAll, () -> {
                if (btnEdit.isSelected()) {
                    allBlocks.forEach(rectangle -> rectangle.select(true));
                }
            });
            // Deletes the selected blocks; ids are copied first because removeBlock also removes
            // from selectedBlocks.
            stage.getScene().getAccelerators().put(keyCombDelete, () -> {
                if (btnEdit.isSelected()) {
                    List<Long> selectedBlockIds = selectedBlocks.stream().map(ResizeRectangle::getBlockId).collect(Collectors.toList());
                    selectedBlockIds.forEach(this::removeBlock);
                    updateAllNames();
                    if (vbBlockList.getChildren().isEmpty()) {blocksPresent.set(false);}
                }
            });

            // Toggling edit off also cancels any creation in progress; see
            // btnEditActionEventHandler.
            btnEdit.setOnAction(new WeakEventHandler<>(btnEditActionEventHandler));

            stage.setOnCloseRequest(new WeakEventHandler<>(stageCloseRequestEventHanlder));

            // Parent taken from the list, if any, so getNewObj can link a new object to it.
            parentObj = objectsListPane!= null ? objectsListPane.getParentObject() : null;

            // Loads the button texts and the message strings the handlers show, so it has to run
            // before any dialog can appear.
            setText();
        }

        /**
         * Tests only the direct children of vbBlockList, which include group panes but not the
         * block panes nested in their content boxes; with no entries it returns true.
         */
        private boolean allComboBoxesAreSet() {
            return vbBlockList.getChildren().stream()
                    .filter(pane -> pane instanceof BaseScanPane)
                    .allMatch(pane -> ((BaseScanPane)pane).comboBoxIsSet());
        }

        /**
         * Same scope as allComboBoxesAreSet, checking the recognition mode chosen for each entry.
         */
        private boolean allModeBoxesAreSet() {
            return vbBlockList.getChildren().stream()
                    .filter(pane -> pane instanceof BaseScanPane)
                    .allMatch(pane -> ((BaseScanPane) pane).modeBoxIsSet());
        }

        /**
         * Validates on the calling thread, then saves in a background WaitPaneTask: it picks or
         * builds the object, copies the block texts into it, runs the required check, saves
         * through KaisaServer and, for a new object, adds it to objectsListPane. Cancellation is
         * checked between steps.
         */
        public void saveObject() {
            if (!allComboBoxesAreSet()) {
                Platform.runLater(() -> {
                    Dialogs.showInfo(notAllAttributesSetMessageTitle, notAllAttributesSetMessageText);
                });
                return;
            }
            if(!allModeBoxesAreSet()) {
                Platform.runLater(() -> {
                    Dialogs.showInfo(notAllModesSetMessageTitle, notAllModesSetMessageText);
                });
                return;
            }
            savingObjectTask = new WaitPaneTask<Void>(wpSelectPageBlocks) {
                @Override
                protected Void call() throws Exception {
                    getWaitPane().getBtnReqCancel().setOnAction(new WeakEventHandler<>(savingObjectTaskCancelEventHandler));
                    if (isCancelled()) {return null;}
                    boolean newObjCreation = false;
                    Obj objToSave;
                    // An existing obj is updated in place; otherwise the defaults from getNewObj
                    // are used, and newObjCreation later triggers insertion into the list.
                    if (obj != null) {
                        objToSave = obj;
                    } else {
                        objToSave = getNewObj();
                        newObjCreation = true;
                    }

                    if (isCancelled()) {return null;}
                    Obj finalObjToSave = objToSave;
                    vbBlockList.getChildren().forEach(pane -> {
                        if (isCancelled()) {return;}
                        if (pane instanceof ScanBlockPane) {
                            // A block outside any group sets its chosen attribute to the
                            // recognised text.
                            finalObjToSave.setValue(((ScanBlockPane)pane).getCurrentAttribute().getId(), ((ScanBlockPane)pane).getTextValue());
                        }
                        else if (pane instanceof ScanBlockGroupPane) {
                            // Each group becomes one new group row: every block inside it writes
                            // into the same group id under one fresh serial.
                            Long newSerial = ObjUtil.getSerial();
                            Long groupId = ((ScanBlockGroupPane)pane).getCurrentGroup().getId();
                            ((ScanBlockGroupPane)pane).contentBox.getChildren().stream()
                                    .filter(attributePane -> attributePane instanceof ScanBlockPane)
                                    .map(attributePane -> ((ScanBlockPane) attributePane))
                                    .forEach(attributePane -> finalObjToSave.setValue(attributePane.getCurrentAttribute().getId(),
                                            groupId, newSerial, attributePane.getTextValue()));
                        }
                    });


                    // checkRequired expects a map from language id to object, so the single object
                    // is wrapped under its own language.
                    Map<Long, Obj> oneObjMap = new HashMap<>();
                    oneObjMap.put(finalObjToSave.getLanguageId(), finalObjToSave);
                    String requiredText = ObjUtil.checkRequired(objType, oneObjMap, MessageUtil.getMessage("objectPaneMessages", "requiredAttribute"),
                            MessageUtil.getMessage("objectPaneMessages", "requiredGroup"));

                    // A non-empty text lists missing required values; saving stops and that text
                    // is shown as a warning.
                    if (!requiredText.isEmpty()) {
                        Platform.runLater(() -> {
                            Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), requiredText);
                        });
                        return null;
                    }

                    if (isCancelled()) {return null;}
                    try {
                        Result result = KaisaServer.saveObject(objToSave);
                        if (!result.isSuccess()) {
                            throw new Exception(result.getErrorMessage());
                        }
                        // For a new object the server result is taken as its id, which the success
                        // message and the list insertion then use.
                        if (objToSave.getId() == null) {
                            objToSave.setId(result.getResult());
                        }
                        Platform.runLater(() -> {
                            Dialogs.showInfo(objectSavedSuccessfullyMessageTitle, String.format(objectSavedSuccessfullyMessageText, finalObjToSave.getId()));
                        });

                    }
                    catch (Exception e) {
                        log.error(e.getMessage());
                        Platform.runLater(() -> {
                            Dialogs.showError(32, e);
                        });
                        return null;
                    }

                    if (newObjCreation) {
                        if (objectsListPane != null) {
                            Long createdObjectId = finalObjToSave.getId();
                            // Only adds the object if no row with the same id is listed yet, so
                            // saving twice does not duplicate it.
                            if (objectsListPane.getTableView().getItems().stream().noneMatch(object -> Objects.equals(object.getId(), createdObjectId))) {
                                Platform.runLater(() -> objectsListPane.addObject(finalObjToSave, false));
                            }
                        }
                    }

                    return null;
                }
            };
            Loader.execute(savingObjectTask);
        }

        /**
         * Deselects by iterating allBlocks.
         */
        private void deselectAll() {
            allBlocks.forEach(rectangle -> rectangle.select(false));
        }

        /**
         * sets the scale so that the longer side of the image fits the scrollable area
         */
        private void checkImageSize() {
            // Fits the longer image side to the matching viewport side; a 2000 by 1000 image in an
            // 800 by 600 area gives 800/2000 = 0.4, which round keeps at 0.4, shown as 40.
            double widthImageFactor = mainImage.getWidth() / spImgScrollArea.getWidth();
            double heightImageFactor = mainImage.getHeight() / spImgScrollArea.getHeight();
            scaleFactor.setValue(round(mainImage.getWidth() > mainImage.getHeight() ? 1 / widthImageFactor : 1 / heightImageFactor));
            setScaleText();
        }

        /**
         * centers the scroll area of the image
         */
        private void setCenter() {
            // Uses half the scroll range; with the default range 0 to 1 both values become 0.5.
            spImgScrollArea.setHvalue((spImgScrollArea.getHmax() - spImgScrollArea.getHmin()) / 2);
            spImgScrollArea.setVvalue((spImgScrollArea.getVmax() - spImgScrollArea.getVmin()) / 2);
            spImgScrollArea.setCenterShape(true);
        }

        /**
         * saves the blocks to the XML file and closes the current window
         * @param actionEvent - actionEvent of pressing the button
         */
        public void doCancel(ActionEvent actionEvent) {
            if (!allComboBoxesAreSet()) {
                Platform.runLater(() -> {
                    Dialogs.showInfo(notAllAttributesSetMessageTitle, notAllAttributesSetMessageText);
                });
                return;
            }
            if(!allModeBoxesAreSet()) {
                Platform.runLater(() -> {
                    Dialogs.showInfo(notAllModesSetMessageTitle, notAllModesSetMessageText);
                });
                return;
            }

            saveBlocksToXML();
            close(actionEvent);
        }

        /**
         * closes the window from the ActionEvent source button
         * @param actionEvent - actionEvent of pressing the button
         */
        private void close(ActionEvent actionEvent) {
            // The event source has to be a Node shown in this window; its window is what gets
            // closed.
            Node source = (Node)  actionEvent.getSource();
            Stage sourceStage = (Stage) source.getScene().getWindow();
            sourceStage.close();
        }

        /**
         * Converts the File object with the image to the Image object
         * @param imageFile - the image File object
         * @return resultImage - the resultant image
         */
        private Image convertLoadedFileToImage(File imageFile) {
            // Returns null when the file cannot be read; the exception is only printed.
            Image resultImage = null;
            try (FileInputStream imageInputStream = new FileInputStream(imageFile)) {
                resultImage = new Image(imageInputStream);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resultImage;
        }

        /**
         * Returns -1 for text that is negative or not an integer; 0 passes through, and both
         * rotate methods ignore any value that is not positive.
         */
        private int getTempAngle() {
            try {
                int tempAngle = Integer.parseInt(tfRotateAngle.getText());
                return tempAngle < 0 ? -1 : tempAngle;
            }
            catch (NumberFormatException e) {
                return -1;
            }
        }

        /**
         * rotates the main image counterclockwise by the amount written in the text field
         */
        public void rotateCounterClockwise() {
            // Subtracts the step and, once the total drops below -360, wraps it with the
            // remainder; -370 becomes -370 % 360 = -10. Only the image view rotates, not the
            // blocks.
            int tempAngle = getTempAngle();
            if (tempAngle > 0) {
                rotateAngle.setValue(rotateAngle.getValue() - tempAngle);
            }
            if (rotateAngle.getValue() < -MAX_ROTATE_DEGREE) {
                rotateAngle.setValue(rotateAngle.getValue() % MAX_ROTATE_DEGREE);
            }
            imgMainView.setRotate(rotateAngle.getValue());
        }

        /**
         * rotates the main image clockwise by the amount written in the text field
         */
        public void rotateClockwise() {
            // Adds the step and wraps once above 360; 450 becomes 90. In JavaFX a positive rotate
            // angle turns the node clockwise.
            int tempAngle = getTempAngle();
            if (tempAngle > 0) {
                rotateAngle.setValue(rotateAngle.getValue() + tempAngle);
            }
            if (rotateAngle.getValue() > MAX_ROTATE_DEGREE) {
                rotateAngle.setValue(rotateAngle.getValue() % MAX_ROTATE_DEGREE);
            }
            imgMainView.setRotate(rotateAngle.getValue());
        }

        /**
         * increases the scale of the main image
         */
        public void imageScalePlus() {
            // Adds 0.1, ten percentage points, and refreshes the text field and centring.
            scaleFactor.setValue(scaleFactor.getValue() + 0.1);
            setScaleText();
        }

        /**
         * decreases the scale of the main image. The scale can never be lower than 1%
         */
        public void imageScaleMinus() {
            // At 0.05, subtracting 0.1 would go negative, so the zoom becomes 0.01 instead.
            scaleFactor.setValue(scaleFactor.getValue() - 0.1 > 0 ? scaleFactor.getValue() - 0.1 : 0.01);
            setScaleText();
        }

        /**
         * changes the image scale to the specified value
         * this value is entered manually in the tfScalePercent text field
         */
        public void resizeByScaleText() {
            // Text 150 becomes factor 1.5; zero, negative or non-numeric input leaves the zoom
            // unchanged. The field is not rewritten here, only the view recentred.
            int scaleValue;
            try {
                scaleValue = Integer.parseInt(tfScalePercent.getText());
                if (scaleValue > 0) {
                    scaleFactor.setValue(scaleValue / 100.0);
                } else {
                    return;
                }
            }
            catch (NumberFormatException e) {
                return;
            }
            centerIfSmallWhiteArea();
        }

        /**
         * the button allows to draw a new rectangle
         * when the rectangle is drawn new information block is created simultaneously
         */
        public void createBlock() {
            // Arms creation with a fresh BlockSelection; a request while a block is already being
            // drawn is ignored.
            if (!creationProcessAtWork) {
                createSelect = new BlockSelection();
                createSelect.selectBlock();
            }
        }

        /**
         * if there are selected blocks creates a new ScanBlockGroupPane,
         * adds it to the block info area and puts the selected blocks in it
         */
        public void createBlockGroup() {
            // Nothing happens without a selection; an empty group is never created.
            if (selectedBlocks.isEmpty()) {return;}

            ScanBlockGroupPane newGroupPane = new ScanBlockGroupPane(++newBlockGroupId, objType);
            allGroupsPanes.putIfAbsent(newBlockGroupId, newGroupPane);
            vbBlockList.getChildren().add(newGroupPane);
            newGroupPane.updateNameValue();
            // this ensures that in ScanBlockGroupPane attribute panes added to contentBox
            // will appear with the same order as on the image
            Collections.sort(selectedBlocks);
            selectedBlocks.forEach(block -> {
                ScanBlockPane blockPane = allBlocksPanes.get(block.getBlockId());
                // Each selected block's pane is moved out of wherever it was, the top list or
                // another group, into the new group.
                addBlockToGroup(blockPane, block, newGroupPane, newBlockGroupId);
            });
            addGroupEventHandlers(newGroupPane);
            // Also removes any group whose content box is left with a single child, as
            // updateAllNames does for every group.
            updateAllNames();
            if (!blocksPresent.get()) {blocksPresent.set(true);}
        }

        /**
         * if there are selected blocks adds them to an existing ScanBlockGroupPane
         * which they do not belong,
         * according to the dialog window with a combo box provided by this method
         */
        public void addToExistingGroup() {
            // Needs both a selection and at least one existing group; the dialog is modal over
            // this window but opened with show, so the method returns at once.
            if (selectedBlocks.isEmpty() || allGroupsPanes.isEmpty()) {return;}

            // One-element array so the listener lambda can store the chosen id; -1 until a group
            // is picked.
            final Long[] selectedGroupId = {-1L};
            Stage dialog = new Stage();
            dialog.initModality(Modality.APPLICATION_MODAL);
            dialog.initOwner(stage);
            VBox addDialogBox = new VBox(20);
            addDialogBox.setAlignment(Pos.CENTER);
            addDialogBox.setPadding(selectGroupInsets);

            ComboBox<GroupNameAndId> cbSelectGroup = new ComboBox<>();
            cbSelectGroup.setPromptText(selectBlockGroup);
            cbSelectGroup.prefWidthProperty().bind(addDialogBox.widthProperty());
            allGroupsPanes.values().forEach(val -> {
                cbSelectGroup.getItems().add(new GroupNameAndId(val));
            });

            // Items display the group name captured when the dialog was built; fromString matches
            // by that name.
            cbSelectGroup.setConverter(new StringConverter<GroupNameAndId>() {
                @Override
                public String toString(GroupNameAndId object) {
                    return object.getName();
                }
                @Override
                public GroupNameAndId fromString(String string) {
                    return cbSelectGroup.getItems().stream().filter(group ->
                            group.getName().equals(string)).findFirst().orElse(null);
                }
            });

            cbSelectGroupChangeSelectListener = ((obs, oldval, newval) -> {
                if (newval != null) {
                    selectedGroupId[0] = newval.ID;
                }
            });

            cbSelectGroup.valueProperty().addListener(new WeakChangeListener<>(cbSelectGroupChangeSelectListener));

            Button btnSelectGroup = new Button(addToBlockGroup);
            // The add button stays disabled until a group is chosen, so selectedGroupId is never
            // -1 when the handler runs.
            btnSelectGroup.disableProperty().bind(cbSelectGroup.valueProperty().isNull());

            btnSelectGroupActionEventHanlder = event -> {
                ScanBlockGroupPane newGroupPane = allGroupsPanes.get(selectedGroupId[0]);
                selectedBlocks.forEach(block -> {
                    ScanBlockPane blockPane = allBlocksPanes.get(block.getBlockId());
                    // Blocks already in the chosen group are skipped instead of being moved again.
                    if (!Objects.equals(blockPane.getBlockGroupId(), selectedGroupId[0])) {
                        addBlockToGroup(blockPane, block, newGroupPane, selectedGroupId[0]);
                    }
                });
                updateAllNames();
                if (!blocksPresent.get()) {blocksPresent.set(true);}
                dialog.close();
            };
            btnSelectGroup.setOnAction(new WeakEventHandler<>(btnSelectGroupActionEventHanlder));

            addDialogBox.getChildren().addAll(cbSelectGroup, btnSelectGroup);
            Scene dialogScene = new Scene(addDialogBox, 200, 100);
            dialog.setTitle(selectBlockGroup);
            dialog.setScene(dialogScene);
            dialog.show();
        }

        /**
         * Detaches the pane from its current parent, which has to be a VBox, either the top list
         * or a group's content box, then appends it to the group, records the group id and
         * repaints the rectangle in group style.
         */
        private void addBlockToGroup(ScanBlockPane blockPane, ResizeRectangle block, ScanBlockGroupPane newGroupPane, Long newGroupId) {
            ((VBox) blockPane.getParent()).getChildren().remove(blockPane);
            newGroupPane.contentBox.getChildren().add(blockPane);
            setNewGroupIds(blockPane, newGroupId);
            blockPane.setCurrentGroup(newGroupPane.getCurrentGroup());
            block.paintAsGroupBlock();
            block.updateSelectAndColor();
        }

        /**
         * if there are selected blocks removes them from the ScanBlockGroupPane they belong to
         */
        public void removeFromGroup() {
            // Only panes with a group id greater than 0 are moved; each is appended to the end of
            // the top list and marked with -1.
            if (selectedBlocks.isEmpty()) {return;}

            selectedBlocks.forEach(block -> {
                ScanBlockPane pane = allBlocksPanes.get(block.getBlockId());
                if (pane.getBlockGroupId() > 0) {
                    ((VBox) pane.getParent()).getChildren().remove(pane);
                    vbBlockList.getChildren().add(pane);
                    setNewGroupIds(pane, -1L);
                    pane.setAsNonGroup();
                    block.paintAsSingleBlock();
                    block.updateSelectAndColor();
                }
            });
            updateAllNames();
            if (vbBlockList.getChildren().isEmpty()) {blocksPresent.set(false);}
        }

        /**
         * Groups are copied into a list first because removeGroup edits vbBlockList. A group whose
         * content box holds exactly one child is dissolved, and removeGroup also deletes the
         * blocks it contains. The remaining top-level entries then refresh their names.
         */
        private void updateAllNames() {
            vbBlockList.getChildren().stream().filter(pane -> pane instanceof ScanBlockGroupPane)
                    .map(pane -> ((ScanBlockGroupPane)pane))
                    .collect(Collectors.toList()).forEach(pane -> {
                        if (pane.contentBox.getChildren().size() == 1) {
                            removeGroup(pane.getBlockId());
                        }
            });

            vbBlockList.getChildren().stream()
                    .filter(pane -> pane instanceof BaseScanPane)
                    .map(pane -> ((BaseScanPane)pane))
                    .forEach(BaseScanPane::updateNameValue);
        }

        /**
         * Assigns the next id, appends the pane to the end of the top list, tags the rectangle
         * with the id and wires the pane's refresh and delete buttons; callers move the pane into
         * a group afterwards if needed.
         */
        private ScanBlockPane doAddBlock(ResizeRectangle blockRectangle) {
            ScanBlockPane newPane = new ScanBlockPane(blockRectangle, ++newBlockId, objType);
            allBlocksPanes.putIfAbsent(newBlockId, newPane);
            vbBlockList.getChildren().add(newPane);
            blockRectangle.setBlockId(newBlockId);
            newPane.updateNameValue();
            addBlockEventHandlers(newPane);
            if (!blocksPresent.get()) {blocksPresent.set(true);}
            return newPane;
        }

        /**
         * sets the handlers of the refresh and delete buttons of a block
         * @param blockPane - ScanBlockPane of a block
         */
        private void addBlockEventHandlers(ScanBlockPane blockPane) {
            // Refresh sends only this block; an id of -1 from getImageJsonInfo means encoding
            // failed, and then no request is made.
            EventHandler<ActionEvent> refreshHandler = event -> {
                TesseractBlockImage thisInfo = refreshBlock(blockPane);
                if (thisInfo.getId() > 0) {
                    List<TesseractBlockImage> imgList = new ArrayList<>();
                    imgList.add(thisInfo);
                    sendBlocksToService(new Gson().toJson(
                            new TesseractBlockImageContainer((int) mainImage.getWidth(), (int) mainImage.getHeight(), imgList)));
                }
            };
            blockEventHandlers.add(refreshHandler);
            blockPane.getBtnRefresh().setOnAction(new WeakEventHandler<>(refreshHandler));

            // Delete removes the block, renames the rest and hides the list when it becomes empty.
            EventHandler<ActionEvent> deleteHandler = event -> {
                removeBlock(blockPane.blockId);
                updateAllNames();
                if (vbBlockList.getChildren().isEmpty()) {blocksPresent.set(false);}
            };
            blockEventHandlers.add(deleteHandler);
            blockPane.getBtnDelete().setOnAction(new WeakEventHandler<>(deleteHandler));
        }

        /**
         * sets the handlers of the refresh and delete buttons of a group
         * @param groupPane - ScanBlockGroupPane of the group
         */
        private void addGroupEventHandlers(ScanBlockGroupPane groupPane) {
            // Group refresh sends all member blocks in one request; group delete removes the group
            // with its blocks and renames the others.
            EventHandler<ActionEvent> refreshHandler = event -> {
                refreshGroup(groupPane);
            };
            blockEventHandlers.add(refreshHandler);
            groupPane.getBtnRefresh().setOnAction(new WeakEventHandler<>(refreshHandler));

            EventHandler<ActionEvent> deleteHandler = event -> {
                removeGroup(groupPane.blockId, true);
            };
            blockEventHandlers.add(deleteHandler);
            groupPane.getBtnDelete().setOnAction(new WeakEventHandler<>(deleteHandler));
        }

        /**
         * takes the image inside the block rectangle, saves it to a png file
         * and packs it for the recognition service
         * @param blockPane - ScanBlockPane of the block
         * @return the block image info
         */
        private TesseractBlockImage refreshBlock(ScanBlockPane blockPane) {
            // Couples the block's id and chosen mode code with a snapshot of the area under its
            // rectangle.
            return getImageJsonInfo(blockPane.blockId, blockPane.getCurrentModeCode(),
                    saveClippedBlock(blockPane.toString(), blockPane.getBlockRectangle().getBoundsInParent(), imgMainView));
        }

        /**
         * Bounds are truncated to whole pixels, so a width of 120.7 gives 120; the white fill
         * covers any part of the viewport outside the image. The PNG is written on a separate
         * thread while the snapshot is returned at once for encoding.
         */
        private Image saveClippedBlock(String saveFileName, Bounds bounds, ImageView imageView) {
            int width = (int) bounds.getWidth();
            int height = (int) bounds.getHeight();
            SnapshotParameters parameters = new SnapshotParameters();
            parameters.setFill(Color.WHITE);
            parameters.setViewport(new Rectangle2D(bounds.getMinX(), bounds.getMinY(), width, height));
            WritableImage writeImg = new WritableImage(width, height);
            Image thisImage = imageView.snapshot(parameters, writeImg);
            // File named after the pane's toString, in the image's directory; a later refresh of
            // the same block overwrites it.
            File fileSave = new File(mainDirFile + File.separator + saveFileName + ".png");

            Runnable runnable = () -> {
                BufferedImage bufImageARGB = SwingFXUtils.fromFXImage(writeImg, null);
                // The snapshot is copied into a new ARGB buffer through Graphics2D before writing,
                // and the graphics context is disposed whether or not the write succeeds.
                BufferedImage bufImageRGB = new BufferedImage(bufImageARGB.getWidth(), bufImageARGB.getHeight(), BufferedImage.TYPE_INT_ARGB);

                Graphics2D graphics = bufImageRGB.createGraphics();
                graphics.drawImage(bufImageARGB, 0, 0, null);

                try {
                    /* Write image to file . */
                    ImageIO.write(bufImageRGB, "png", fileSave);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    graphics.dispose();
                }
            };

            Thread thread = new Thread(runnable);
            thread.start();
            return thisImage;
        }

        /**
         * sends all blocks of the group for recognition
         * @param groupPane - ScanBlockGroupPane of the group
         *
         */
        private void refreshGroup(ScanBlockGroupPane groupPane) {
            // Only ScanBlockPane children of the content box are sent.
            sendSeveralBlocks(groupPane.contentBox.getChildren().stream()
                    .filter(pane -> pane instanceof ScanBlockPane)
                    .map(pane -> ((ScanBlockPane)pane))
                    .collect(Collectors.toList()));
        }

        /**
         * refreshes all blocks
         */
        @FXML
        private void refreshAll() {
            // Sends every block, grouped or not, in a single request; HashMap gives no fixed
            // order.
            sendSeveralBlocks(allBlocksPanes.values());
        }

        /**
         * Builds one JSON container with the full image size and every successfully encoded block;
         * if none were encoded, no request is sent.
         */
        private void sendSeveralBlocks(Collection<ScanBlockPane> panes) {
            List<TesseractBlockImage> imgList = new ArrayList<>();
            panes.forEach(pane -> {
                TesseractBlockImage thisInfo = refreshBlock(pane);
                if (thisInfo.getId() > 0) {
                    imgList.add(thisInfo);
                }
            });
            if (!imgList.isEmpty()) {
                sendBlocksToService(new Gson().toJson(
                        new TesseractBlockImageContainer((int) mainImage.getWidth(), (int) mainImage.getHeight(), imgList)));
            }
        }

        private void removeGroup(long groupId) {
            removeGroup(groupId, false);
        }

        /**
         * Removes the group from the map and its parent, then deletes each block it held. Names
         * are updated only on request because updateAllNames itself calls the one-argument form
         * inside its loop.
         */
        private void removeGroup(long groupId, boolean updateNames) {
            ScanBlockGroupPane groupToRemove = allGroupsPanes.get(groupId);
            allGroupsPanes.remove(groupId);
            ((VBox) groupToRemove.getParent()).getChildren().remove(groupToRemove);
            List<Long> childBlockIds = groupToRemove.contentBox.getChildren().stream()
                    .filter(pane -> pane instanceof ScanBlockPane)
                    .map(pane -> ((ScanBlockPane) pane))
                    .map(BaseScanPane::getBlockId)
                    .collect(Collectors.toList());
            childBlockIds.forEach(this::removeBlock);
            if (updateNames) {
                updateAllNames();
            }
            if (vbBlockList.getChildren().isEmpty()) {blocksPresent.set(false);}
        }

        /**
         * removes the info block created by ScanBlockPane and its rectangle
         * @param blockId - id of the block to be removed
         */
        private void removeBlock(long blockId) {
            // Unknown ids are ignored, so deleting the same block twice does nothing. The
            // rectangle's scene nodes, its pane, and any selection or clipboard entry are all
            // removed.
            ScanBlockPane blockToRemove = allBlocksPanes.get(blockId);
            if (blockToRemove == null) { return; }
            ResizeRectangle rectangleToRemove = blockToRemove.getBlockRectangle();
            allBlocks.remove(rectangleToRemove);
            removeRectangle(rectangleToRemove);
            allBlocksPanes.remove(blockId, blockToRemove);
            ((VBox) blockToRemove.getParent()).getChildren().remove(blockToRemove);
            if (selectedBlocks.contains(rectangleToRemove)) {selectedBlocks.remove(rectangleToRemove);}
            bufferCopyBlocks.remove(rectangleToRemove);
        }

        private void copySelectedBlocks() {
            // Stores references to the selected rectangles, so pasting reads their size and
            // position at the time of the paste.
            if (selectedBlocks.isEmpty() || !btnEdit.isSelected()) {return;}
            bufferCopyBlocks.clear();
            bufferCopyBlocks.addAll(selectedBlocks);
        }

        /**
         * Each copied block is placed shifted by half its width and height towards the lower
         * right, and pulled back if that would cross the bottom or right limit. Copies of blocks
         * from one group land together in one new group that takes the old group's setting, and
         * attribute and mode are copied too. Afterwards the previous selection is cleared and only
         * the pasted blocks are selected.
         */
        private void pasteCopiedBlocks() {
            if (bufferCopyBlocks.isEmpty()) {return;}
            List<ResizeRectangle> newBlocks = new ArrayList<>();
            HashMap<Long, Long> newAndOldGroups = new HashMap<>();
            Collections.sort(bufferCopyBlocks);
            bufferCopyBlocks.forEach(copyBlock -> {
                double oldMinX = copyBlock.getX();
                double oldMinY = copyBlock.getY();
                double oldMaxX = oldMinX + copyBlock.getWidth();
                double oldMaxY = oldMinY + copyBlock.getHeight();
                double centerX = (oldMinX + oldMaxX) / 2;
                double centerY = (oldMinY + oldMaxY) / 2;

                double borderCorrectionX = 0;
                double borderCorrectionY = 0;

                // New max corner is the old max corner plus half the size, because the copy starts
                // at the old centre.
                double newMaxX = 1.5 * oldMaxX - 0.5 * oldMinX;
                double newMaxY = 1.5 * oldMaxY - 0.5 * oldMinY;

                Line2D thisLineBetweenMinAndMax = new Line2D.Double(oldMinX, oldMinY, newMaxX, newMaxY);

                // The diagonal from the old min corner to the new max corner is tested against the
                // bottom edge first. Example: x 100–200, y 100–150, maxY 160 gives newMaxY 175, so
                // the shift is -15 in y and -15 × 100/50 = -30 in x, placing the copy at (120,110)
                // with its bottom on 160.
                if (thisLineBetweenMinAndMax.intersectsLine(creationBounds.getMinX(), creationBounds.getMaxY(),
                        creationBounds.getMaxX(), creationBounds.getMaxY())) {
                    borderCorrectionY = creationBounds.getMaxY() - newMaxY;
                    borderCorrectionX = borderCorrectionY * ((oldMaxX - oldMinX) / (oldMaxY - oldMinY));
                } else if (thisLineBetweenMinAndMax.intersectsLine(creationBounds.getMaxX(), creationBounds.getMinY(),
                        creationBounds.getMaxX(), creationBounds.getMaxY())) {
                    borderCorrectionX = creationBounds.getMaxX() - newMaxX;
                    borderCorrectionY = borderCorrectionX * ((oldMaxY - oldMinY) / (oldMaxX - oldMinX));
                }

                ResizeRectangle newBlock = addRectangle(centerX + borderCorrectionX, centerY + borderCorrectionY,
                        copyBlock.getWidth(), copyBlock.getHeight());
                newBlocks.add(newBlock);

                ScanBlockPane tempPane = doAddBlock(newBlock);

                // The source pane is looked up by the copied block's id to read its group,
                // attribute and mode.
                ScanBlockPane oldPane = allBlocksPanes.get(copyBlock.getBlockId());
                Long oldGroupId = oldPane.getBlockGroupId();
                if (oldGroupId > 0) {
                    ScanBlockGroupPane newGroupPane;
                    // newAndOldGroups maps each source group id to the group created for this
                    // paste, so later copies from the same source group join it.
                    if (!newAndOldGroups.containsKey(oldGroupId)) {
                        newGroupPane = new ScanBlockGroupPane(++newBlockGroupId, objType);
                        allGroupsPanes.putIfAbsent(newBlockGroupId, newGroupPane);
                        vbBlockList.getChildren().add(newGroupPane);
                        addGroupEventHandlers(newGroupPane);
                        newGroupPane.updateNameValue();
                        newGroupPane.setCurrentGroup(oldPane.getCurrentGroup());
                        newAndOldGroups.putIfAbsent(oldGroupId, newBlockGroupId);
                    }
                    else {
                        newGroupPane = allGroupsPanes.get(newAndOldGroups.get(oldGroupId));
                    }
                    newGroupPane.contentBox.getChildren().add(tempPane);
                    newBlock.paintAsGroupBlock();
                    setNewGroupIds(tempPane, newGroupPane.getBlockId());
                }

                tempPane.setCurrentGroup(oldPane.getCurrentGroup());
                tempPane.setCurrentAttribute(oldPane.getCurrentAttribute());
                tempPane.setCurrentMode(oldPane.getCurrentMode());
            });

            selectedBlocks.forEach(block -> block.updateSelectAndColor(false));
            selectedBlocks.clear();
            newBlocks.forEach(block -> block.select(true));
            updateAllNames();
        }

        /**
         * Truncates rather than rounds: 0.4567 becomes 0.45.
         */
        private double round(double roundedValue) {
            //truncate to two decimal places
            double roundFactor = Math.pow(10, 2);
            return Math.floor(roundedValue * roundFactor) / roundFactor;
        }

        /**
         * Casts to int, so factor 0.456 displays as 45; the view is then recentred.
         */
        private void setScaleText() {
            tfScalePercent.setText(String.valueOf((int)(scaleFactor.getValue() * 100)));
            centerIfSmallWhiteArea();
        }

        /**
         * Index 0 is the white background, so a result greater than 0 is a block; -1 means the
         * rectangle is not in the scene and nothing is removed.
         */
        private void removeRectangle(ResizeRectangle selectionRectangle) {
            int selectionIndex = grMainImage.getChildren().indexOf(selectionRectangle);
            if (selectionIndex > 0) {
                grMainImage.getChildren().remove(selectionIndex, selectionIndex + NODES_IN_RESIZABLE_BLOCK);
            }
        }

        private void setNewGroupIds(ScanBlockPane pane, Long groupId) {
            pane.setBlockGroupId(groupId);
        }

        /**
         * The ResizeRectangle constructor appends its nodes to grMainImage; the children past the
         * earlier size are exactly those nodes, and each is bound to the shared zero rotation.
         */
        private ResizeRectangle addRectangle(double x, double y, double width, double height) {
            int sizeBeforeRectangleCreation = grMainImage.getChildren().size();
            ResizeRectangle newBlock = new ResizeRectangle(x, y, width, height, grMainImage, selectedBounds, creationBounds, scaleFactor);
            for (Node child : grMainImage.getChildren().subList(sizeBeforeRectangleCreation, grMainImage.getChildren().size())) {
                child.rotateProperty().bind(noRotateAngle);
            }
            allBlocks.add(newBlock);
            return newBlock;
        }

        /**
         * Shifts the pane by half the free space so a smaller zoomed square sits centred; a
         * 1000-wide viewport with a 500-unit square at zoom 1.0 gives a shift of 250, while a
         * square wider than the viewport gets 0.
         */
        private void centerIfSmallWhiteArea() {
            double offsetTranslateX = (spImgScrollArea.getWidth() - createNewBlockNode.getWidth() * scaleFactor.get()) / 2;
            double offsetTranslateY = (spImgScrollArea.getHeight() - createNewBlockNode.getHeight() * scaleFactor.get()) / 2;

            stpImagePane.translateXProperty().setValue(offsetTranslateX > 0 ? offsetTranslateX : 0);
            stpImagePane.translateYProperty().setValue(offsetTranslateY > 0 ? offsetTranslateY : 0);
        }

        /**
         * Writes the top-level entries in list order, groups with their members, to
         * select_info.xml; XMLSelectUtil receives the image view and image so it can store
         * positions relative to the image.
         */
        private void saveBlocksToXML() {
            org.w3c.dom.Document xmlDoc = XMLWorker.createNewDocument();
            Element root = XMLSelectUtil.prepareXMLSelectDoc(xmlDoc);

            vbBlockList.getChildren().forEach(child -> {
                if (child instanceof ScanBlockPane) {
                    XMLSelectUtil.addBlockToDoc(xmlDoc, ((ScanBlockPane) child), root, imgMainView, mainImage);
                }
                else if (child instanceof ScanBlockGroupPane) {
                    XMLSelectUtil.addGroupToDoc(xmlDoc, ((ScanBlockGroupPane) child), root, imgMainView, mainImage);
                }
            });
            XMLWorker.saveDocumentToFile(xmlDoc, selectBlocksXML);
        }

        /**
         * Rebuilds the layout from select_info.xml: each single block gets a rectangle and pane;
         * each group gets a new group pane, and its child blocks are created at the top level and
         * then moved into it. Names are refreshed at the end and the list is shown if anything was
         * loaded.
         */
        private void getBlocksFromXML() {
            if (!selectBlocksXML.exists()) {
                return;
            }

            org.w3c.dom.Document xmlDoc = XMLWorker.getDocumentFromFile(selectBlocksXML);
            NodeList rootFileNodes = XMLSelectUtil.getTopElementsFromDoc(xmlDoc);

            for (int i = 0; i < rootFileNodes.getLength(); i++) {
                Element tempElem = ((Element) rootFileNodes.item(i));
                if (XMLSelectUtil.isBlock(tempElem)) {
                    ScanBlockPane loadedPane = doAddBlock(
                            addRectangle(getBlockX(tempElem), getBlockY(tempElem), getBlockWidth(tempElem), getBlockHeight(tempElem)));
                    loadedPane.setCurrentGroup(null);
                    loadedPane.setCurrentAttribute(ObjTypeUtil.getAttributeById(objType, getElementAttribute(tempElem)));
                    loadedPane.setCurrentModeByCode(getElementModeCode(tempElem));
                }
                else if (XMLSelectUtil.isGroup(tempElem)) {
                    ScanBlockGroupPane newGroupPane = new ScanBlockGroupPane(++newBlockGroupId, objType);
                    allGroupsPanes.putIfAbsent(newBlockGroupId, newGroupPane);
                    vbBlockList.getChildren().add(newGroupPane);
                    addGroupEventHandlers(newGroupPane);
                    newGroupPane.updateNameValue();
                    newGroupPane.setCurrentGroup(ObjTypeUtil.getGroupById(objType, getElementGroup(tempElem)));
                    NodeList groupChildNodes = tempElem.getChildNodes();
                    for (int j = 0; j < groupChildNodes.getLength(); j++) {
                        // Every child node of a group element is cast to Element and read as a
                        // block.
                        Element blockElem = ((Element) groupChildNodes.item(j));
                        ScanBlockPane groupChildPane = doAddBlock(
                                addRectangle(getBlockX(blockElem), getBlockY(blockElem), getBlockWidth(blockElem), getBlockHeight(blockElem)));
                        addBlockToGroup(groupChildPane, groupChildPane.getBlockRectangle(), newGroupPane, newBlockGroupId);
                        groupChildPane.setCurrentAttribute(ObjTypeUtil.getAttributeById(objType, getElementAttribute(blockElem)));
                        groupChildPane.setCurrentModeByCode(getElementModeCode(blockElem));
                    }

                }
            }

            updateAllNames();
            if (!vbBlockList.getChildren().isEmpty()) {blocksPresent.set(true);}
        }

        private double getBlockX(Element tempElem) {
               // Reverses the relative storage: relX 0.25 on a 2000-pixel-wide image at view x 0
               // gives 500.
               return Double.parseDouble(tempElem.getAttribute("relX")) * mainImage.getWidth() - imgMainView.getX();
            }

            private double getBlockY(Element tempElem) {
               return Double.parseDouble(tempElem.getAttribute("relY")) * mainImage.getHeight() - imgMainView.getY();
            }

            private double getBlockWidth(Element tempElem) {
               return Double.parseDouble(tempElem.getAttribute("relWidth")) * mainImage.getWidth();
            }

            private double getBlockHeight(Element tempElem) {
               return Double.parseDouble(tempElem.getAttribute("relHeight")) * mainImage.getHeight();
            }

            private Long getElementGroup(Element tempElem) {
               return Long.parseLong(tempElem.getAttribute("attrGroupId"));
            }
            private Long getElementAttribute(Element tempElem) {
               return Long.parseLong(tempElem.getAttribute("attrId"));
            }

            private Long getElementModeCode(Element tempElem) {
               return Long.parseLong(tempElem.getAttribute("psmCode"));
            }

        /**
         * sends the block images to the recognition service and puts the recognized texts into the block panes
         * @param infoList - JSON with the block images, their ids and mode codes
         */
        private void sendBlocksToService(String infoList) {
            // Runs the request in a background WaitPaneTask. A service failure is logged and
            // treated as an empty result. Texts are applied on the FX thread, and ids without a
            // pane, such as blocks deleted meanwhile, are skipped. Blocks the service reports as
            // failed are named in one warning.
            serviceRequestTask = new WaitPaneTask<Void>(wpSelectPageBlocks) {
                @Override
                protected Void call() throws Exception {
                    getWaitPane().getBtnReqCancel().setOnAction(new WeakEventHandler<>(serviceRequestTaskCancelEventHandler));

                    String resultText = "";
                    if (isCancelled()) {return null;}

                    try {
                        resultText = KaisaServer.getTesseractImageText(tesseractServiceUrl, infoList);
                    }
                    catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                    if (isCancelled()) {return null;}

                    if (resultText!= null && !resultText.isEmpty()) {
                        Gson gsonConverter = new Gson();
                        if (isCancelled()) {return null;}

                        try {
                            TesseractBlockTextContainer resultInfo = gsonConverter.fromJson(resultText, TesseractBlockTextContainer.class);
                            Platform.runLater(() -> resultInfo.getTesseractBlockTexts().forEach(textInfo -> {
                                Long blockId = textInfo.getId();
                                if (allBlocksPanes.containsKey(blockId)) {
                                    allBlocksPanes.get(blockId).tfBlockText.setText(textInfo.getText());
                                }
                            }));
                            if (!resultInfo.getBlocksWithErrors().isEmpty()) {
                                // Builds text like "message: A, B." using the pane names; the
                                // prefix array switches to ", " after the first name.
                                StringBuilder errorString = new StringBuilder(blocksProcessingErrorMessage);
                                errorString.append(": ");
                                String[] prefix = {""};
                                resultInfo.getBlocksWithErrors().forEach(blockId -> {
                                    if (allBlocksPanes.containsKey(blockId)) {
                                        errorString.append(prefix[0]);
                                        prefix[0] = ", ";
                                        errorString.append(allBlocksPanes.get(blockId).toString());
                                    }
                                });
                                errorString.append(".");
                               Platform.runLater(() -> {
                                    Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"),
                                            errorString.toString());
                                });
                            }
                        }
                        catch (JsonSyntaxException e) {
                            Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), MessageUtil.getMessage("errorMessages", "jsonSyntaxError"));
                            log.error(JSonSyntaxErrorMessage + " " + e.getMessage());
                        }
                    }
                    return null;
                }
            };
            Loader.execute(serviceRequestTask);
        }

        /**
         * Holds the rectangle being drawn and its anchor point; a new instance is made for each
         * createBlock call.
         */
        private class BlockSelection {
            ResizeRectangle creationRectangle = null;
            private double rectangleStartX;
            private double rectangleStartY;

            /**
             * Shows the overlay faintly and lets it take the mouse, but only arms creation when an
             * image view and image exist.
             */
            private void selectBlock() {
                createNewBlockNode.setOpacity(0.1);
                createNewBlockNode.setMouseTransparent(false);
                if (imgMainView == null || mainImage == null) { return; }
                creationProcessAtWork = true;
                createNewBlockNode.setCursor(Cursor.CROSSHAIR);
            }
        }

        /**
         * Starts with id -1 and an empty image, and sets the real id only after PNG and Base64
         * encoding succeed; callers send only results with an id greater than 0.
         */
        private TesseractBlockImage getImageJsonInfo(Long blockID, Long modeCode, Image blockImage) {
            BufferedImage bImage = SwingFXUtils.fromFXImage(blockImage, null);
            ByteArrayOutputStream imgStream = new ByteArrayOutputStream();
            TesseractBlockImage tempInfo = new TesseractBlockImage(-1L, modeCode, "");
            try {
                ImageIO.write(bImage, "png", imgStream);
                byte[] res = imgStream.toByteArray();
                String finalImageBinary = Base64.getEncoder().encodeToString(res);
                tempInfo.setId(blockID);
                tempInfo.setImage(finalImageBinary);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                try {
                    imgStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
                return tempInfo;
        }

        @SuppressWarnings("Duplicates")
        private Obj getNewObj() {
            Obj newObj = null;
            try {
                newObj = KaisaServer.getNewObjectByLanguage(objType.getId(), KaisaData.language, null, objType.getOtViewObjectDefault());
            }
            catch (Exception e) {
                log.error(newObjDefaultValuesErrorMessage, e);
                Dialogs.showWarning(MessageUtil.getMessage("errorMessages", "title"), MessageUtil.getMessage("errorMessages", "kaisaServerGetNewObjectError"));
            }
            if (newObj == null) {
                newObj = new Obj(null, null, KaisaData.language.getId(), objType.getId(), true);
            }
            Obj resultObj = newObj;

            HashMap<Long, String> valueHashMap = KaisaServer.getDefaultValues(objType.getId(), KaisaData.language.getId());
            for (Long attributeid : valueHashMap.keySet()) {
                Attribute attr = objType.getObjectAttributeById(attributeid);
                if (attr != null) {
                    String value = valueHashMap.get(attributeid);
                    // Type 3 values are parsed as dates with the loader's formatter; types 8, 6
                    // and 9 are split as "id:text", so "12:Text" becomes Dictionary(12, "Text");
                    // any other type keeps the string. Empty values are skipped.
                    if (attr.getAttributeType() == 3) {
                        if (value != null && !value.isEmpty()) {
                            resultObj.setValueAndEditedValue(attributeid, LocalDate.parse(value, Loader.dateTimeFormatter));
                        }
                    } else if (attr.getAttributeType() == 8 || attr.getAttributeType() == 6 || attr.getAttributeType() == 9) {
                        if (value != null && !value.isEmpty()) {
                            String[] values = value.split(":");
                            resultObj.setValueAndEditedValue(attributeid, new Dictionary(Long.parseLong(values[0]), values[1]));
                        }
                    } else {
                        if (value != null && !value.isEmpty()) {
                            resultObj.setValueAndEditedValue(attributeid, value);
                        }
                    }
                }
            }
            HashMap<Long, HashMap<Integer, HashMap<Long, String>>> groupHashMap = KaisaServer.getDefaultGroupValues(objType.getId(), KaisaData.language.getId());
            groupHashMap.keySet().forEach(groupId -> {
                HashMap<Integer, HashMap<Long, String>> serialMap = groupHashMap.get(groupId);
                if (serialMap != null) {
                    // Each default serial becomes a row with a negative index, -1, -2 and so on;
                    // the counter restarts at -1 for every group.
                    Long i = -1L;
                    for (Integer serial : serialMap.keySet()) {
                        HashMap<Long, String> valueMap = serialMap.get(serial);
                        for (Long attributeId : valueMap.keySet()) {
                            Attribute attr = objType.getObjectAttributeById(attributeId);
                            if (attr != null) {
                                String value = valueMap.get(attributeId);
                                Object objValue = null;
                                if (attr.getAttributeType() == 3) {
                                    if (value != null && !value.isEmpty()) {
                                        objValue = LocalDate.parse(value, Loader.dateTimeFormatter);
                                    }
                                } else if (attr.getAttributeType() == 8 || attr.getAttributeType() == 6 || attr.getAttributeType() == 9) {
                                    if (value != null && !value.isEmpty()) {
                                        String[] values = value.split(":");
                                        objValue = new Dictionary(Long.parseLong(values[0]), values[1]);
                                    }
                                } else {
                                    if (value != null && !value.isEmpty()) {
                                        objValue = value;
                                    }
                                }
                                if (objValue != null) {
                                    resultObj.setValueAndEditedValue(attributeId, groupId, i, objValue);
                                }
                            }
                        }
                        i--;
                    }
                }
            });
            if (parentObj != null && parentObj.getId() != null && parentObj.getObjTypeId() != null) {
                ObjTypeUtil.setParentObject(resultObj, parentObj, objType);
            }
            return resultObj;
        }

        /**
         * Snapshot of a group's id and display name taken when the add-to-group dialog opens.
         */
        private class GroupNameAndId {
            private Long ID;
            private String name;
            GroupNameAndId (ScanBlockGroupPane pane) {
                ID = pane.blockId;
                name = pane.toString();
            }
            String getName() {
                return name;
            }
        }

        private static final Insets selectGroupInsets = new Insets(5);

        /**
         * Reads every label, tooltip and message from the selectPageBlocksMessages bundle; a
         * missing key makes getString throw and stops init here.
         */
        private void setText() {
            ResourceBundle resourceBundle = MessageUtil.getResourceBundle("selectPageBlocksMessages");
            btnCancel.setText(resourceBundle.getString("btnCancelText"));
            if (obj == null)
                btnSave.setText(resourceBundle.getString("addObject"));
            else
                btnSave.setText(resourceBundle.getString("saveObject"));
            lblBlockSelectionArea.setText(resourceBundle.getString("lblBlockSelectionAreaText"));
            lblBlockList.setText(resourceBundle.getString("lblBlockListText"));
            btnDeleteAll.setTooltip(new Tooltip(resourceBundle.getString("btnDeleteAlTooltipText")));

            String createBlockGroupText = resourceBundle.getString("createBlockGroupText");
            String addToExistingGroupText = resourceBundle.getString("addToExistingGroupText");
            String removeFromGroupText = resourceBundle.getString("removeFromGroupText");

            ctxItemCreateBlockGroup.setText(createBlockGroupText);
            ctxItemAddToExistingGroup.setText(addToExistingGroupText);
            ctxItemRemoveFromGroup.setText(removeFromGroupText);

            btnCreateBlock.setTooltip(new Tooltip(resourceBundle.getString("createBlockText")));
            btnCreateBlockGroup.setTooltip(new Tooltip(createBlockGroupText));
            btnAddToExistingGroup.setTooltip(new Tooltip(addToExistingGroupText));
            btnRemoveFromGroup.setTooltip(new Tooltip(removeFromGroupText));

            btnRotateLeft.setTooltip(new Tooltip(resourceBundle.getString("btnRotateLeftText")));
            btnRotateRight.setTooltip(new Tooltip(resourceBundle.getString("btnRotateRightText")));
            btnScalePlus.setTooltip(new Tooltip(resourceBundle.getString("btnScalePlusText")));
            btnScaleMinus.setTooltip(new Tooltip(resourceBundle.getString("btnScaleMinusText")));
            btnEdit.setTooltip(new Tooltip(resourceBundle.getString("btnEditText")));

            // messages:
            notAllAttributesSetMessageTitle = resourceBundle.getString("notAllAttributesSetMessageTitle");
            notAllAttributesSetMessageText = resourceBundle.getString("notAllAttributesSetMessageText");
            notAllModesSetMessageTitle = resourceBundle.getString("notAllModesSetMessageTitle");
            notAllModesSetMessageText = resourceBundle.getString("notAllModesSetMessageText");
            objectSavedSuccessfullyMessageTitle = resourceBundle.getString("objectSavedSuccessfullyMessageTitle");
            objectSavedSuccessfullyMessageText = resourceBundle.getString("objectSavedSuccessfullyMessageText");
            selectBlockGroup = resourceBundle.getString("selectBlockGroup");
            addToBlockGroup = resourceBundle.getString("addToBlockGroup");
            JSonSyntaxErrorMessage = resourceBundle.getString("JSonSyntaxErrorMessage");
            newObjDefaultValuesErrorMessage = resourceBundle.getString("newObjDefaultValuesErrorMessage");
            blocksProcessingErrorMessage = resourceBundle.getString("blocksProcessingErrorMessage");

            btnRefreshAll.setText(resourceBundle.getString("btnRefreshAllText"));
        }

    }
