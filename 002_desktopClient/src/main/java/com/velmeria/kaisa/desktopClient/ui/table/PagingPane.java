/*
 * A pager bar with first, previous, next and last buttons, a page number field, a total page count
 * and a total item count, backed by its own page, page size and item total. setData stores and
 * clamps these values, sets the button states and refreshes every text, but loads nothing. setPage
 * and setPageSize also call the subclass's loadPageData with the clamped page, while the "Only"
 * setters and the constructor just update the display.
 */
package com.velmeria.kaisa.desktopClient.ui.table;

import com.velmeria.kaisa.desktopClient.ui.Dialogs;
import com.velmeria.kaisa.desktopClient.ui.component.LocalizationTextField;
import com.velmeria.kaisa.desktopClient.util.ButtonUtil;
import com.velmeria.kaisa.desktopClient.util.ImageUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;

import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class PagingPane extends HBox {

    public static Logger log = LogManager.getLogger(PagingPane.class);

    private long totalItems;
    private int pageSize;
    /**
     * One-based current page; setData clamps it into the range from 1 to the total page count.
     */
    private int page;

    private Button btnFirst = new Button();
    private Button btnPrev = new Button();
    private Button btnNext = new Button();
    private Button btnLast = new Button();

    private LocalizationTextField tfPage = new LocalizationTextField();
    private Label lblPage = new Label();
    private Label lblPagesFrom = new Label();
    private Label lblTotalPages = new Label();
    private Label lblTotalItems = new Label();

    private ComboBox<Integer> cbPageSize = new  ComboBox(FXCollections.observableArrayList(15, 20, 25, 30, 35, 40, 45, 50, 100));

    // handlers are held here so their weak wrappers stay reachable
    private EventHandler<ActionEvent> cbPageSizeHandler;
    private EventHandler<ActionEvent> tfPageHandler;
    private EventHandler<ActionEvent> btnFirstHandler;
    private EventHandler<ActionEvent> btnPrevHandler;
    private EventHandler<ActionEvent> btnNextHandler;
    private EventHandler<ActionEvent> btnLastHandler;

    public PagingPane(Integer pageSize, long totalItems) {
        // The 2 sets the spacing between the bar's children.
        super(2);

        setAlignment(Pos.CENTER_LEFT);

        this.totalItems = totalItems;
        this.pageSize = pageSize;
        page = 1;

        // The first option, 15, is selected here; the setData call at the end of the constructor
        // then selects the actual page size.
        cbPageSize.getSelectionModel().selectFirst();
        // setData selects the current size in the combo, which fires this action. Comparing
        // against the stored size keeps that selection from triggering another load.
        cbPageSizeHandler = (ActionEvent event) -> {
            Integer selected = cbPageSize.getSelectionModel().getSelectedItem();
            if(!Integer.valueOf(this.pageSize).equals(selected)){
                setPageSize(selected);
            }
        };
        cbPageSize.setOnAction(new WeakEventHandler<>(cbPageSizeHandler));

        tfPage.setMinWidth(50);
        tfPage.setMaxWidth(tfPage.getMinWidth());
        tfPage.setSkipEnter(true);
        // A numeric entry goes to setPage, which clamps it, so 999 on a 6-page result loads page
        // 6. Empty text or a parse failure restores the current page; a parse failure is also
        // logged and shown as error 17.
        tfPageHandler = (ActionEvent event) -> {
            if(tfPage.getText() != null && !tfPage.getText().isEmpty()){
                try{
                    int p = Integer.valueOf(tfPage.getText());
                    setPage(p);
                    return;
                }catch(NumberFormatException e){
                    log.error("Error", e);
                    Dialogs.showError(17, e);
                }
            }
            tfPage.setText(String.valueOf(page));
        };
        tfPage.setOnAction(new WeakEventHandler<>(tfPageHandler));
        lblTotalItems.setPadding(new Insets(0, 0, 0, 10));
        getChildren().addAll(btnFirst, btnPrev, new Region(), tfPage, new Region(), lblPagesFrom, lblTotalPages, new Region(), btnNext, btnLast, lblTotalItems);

        btnFirst.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Multimedia-70.png"));
        btnFirstHandler = (ActionEvent event) -> setPage(1);
        btnFirst.setOnAction(new WeakEventHandler<>(btnFirstHandler));

        btnPrev.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Multimedia-73a.png"));
        // Previous and next pass values that may be out of range and rely on setData to clamp
        // them.
        btnPrevHandler = (ActionEvent event) -> setPage(page-1);
        btnPrev.setOnAction(new WeakEventHandler<>(btnPrevHandler));
        btnNext.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Multimedia-73.png"));
        btnNextHandler = (ActionEvent event) -> setPage(page+1);
        btnNext.setOnAction(new WeakEventHandler<>(btnNextHandler));
        btnLast.setGraphic(ImageUtil.createImageView("/images/toolbar/16/Multimedia-75.png"));
        btnLastHandler = (ActionEvent event) -> setPage(getTotalPages());
        btnLast.setOnAction(new WeakEventHandler<>(btnLastHandler));

        // Only setData runs here, so building the bar loads no page data.
        setData(page, pageSize, totalItems);
    }

    /**
     * Only the item count label changes. The page count and button states are recalculated at the
     * next setData.
     */
    public void setTotalItems(long totalItems){
        this.totalItems = totalItems;
        setText();
    }

    public void setText(){
        ResourceBundle rbMessages = MessageUtil.getResourceBundle("searchTabMessages");

        btnFirst.setTooltip(ButtonUtil.getTooltip(rbMessages.getString("btnFirst")));
        btnPrev.setTooltip(ButtonUtil.getTooltip(rbMessages.getString("btnPrev")));
        btnNext.setTooltip(ButtonUtil.getTooltip(rbMessages.getString("btnNext")));
        btnLast.setTooltip(ButtonUtil.getTooltip(rbMessages.getString("btnLast")));

        lblPage.setText(rbMessages.getString("lblPage"));
        lblPagesFrom.setText(rbMessages.getString("lblPagesFrom"));
        lblTotalItems.setText(rbMessages.getString("lblTotalItems") + " " + totalItems);
    }

    /**
     * Ceiling division, with 0 when either the item total or the page size is zero. For example,
     * 101 items at 20 per page give 5 + 1 = 6 pages, and 100 items give 5.
     */
    public int getTotalPages() {
        return (totalItems != 0 && pageSize != 0) ? (int)(totalItems/pageSize + ((totalItems%pageSize)>0 ? 1 : 0)) : 0;
    }

    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public long getTotalItems() {
        return totalItems;
    }

    /**
     * Updates the display for the given page without loading data; setData may still clamp the
     * value.
     */
    public void setPageOnly(int page){
        this.page = page;
        setData(page, pageSize, totalItems);
    }

    public void setPageSizeOnly(Integer pageSize) {
        this.pageSize = pageSize;
        setData(page, pageSize, totalItems);
    }

    /**
     * The current page number is kept and then clamped to the new range. Page 6 of 101 items
     * becomes page 3 when the size changes from 20 to 50.
     */
    public void setPageSize(Integer pageSize){
        this.pageSize = pageSize;
        setPage(page);
    }

    /**
     * The load uses this.page, the value after clamping, so setPage(0) loads page 1.
     */
    public void setPage(int page){
        setData(page, pageSize, totalItems);
        loadPageData(this.page, pageSize);
    }

    public void setData(int page, int pageSize, long totalItems){
        this.totalItems = totalItems;
        this.page = page;
        this.pageSize = pageSize;

        // Keeps the combo in line with the page size, including values set through the "Only"
        // setters.
        cbPageSize.getSelectionModel().select(new Integer(pageSize));

        // All four buttons start disabled and are enabled below according to the position.
        btnFirst.setDisable(true);
        btnPrev.setDisable(true);
        btnLast.setDisable(true);
        btnNext.setDisable(true);

        int tp = getTotalPages();

        // With no items the total is 0, so a requested page of 1 or more clamps to 0, and the
        // field shows 0.
        if(page < 1){
            this.page = 1;
        }else if(page > tp){
            this.page = tp;
        }else{
            this.page = page;
        }

        // Page 1 enables only next and last, the last page enables only first and previous, and a
        // middle page enables all four. With one page or none, all four stay disabled.
        if(this.page == 1 && tp > 1){
            btnLast.setDisable(false);
            btnNext.setDisable(false);
        }else if(this.page == tp && tp > 1){
            btnFirst.setDisable(false);
            btnPrev.setDisable(false);
        }else if(tp > 1){
            btnFirst.setDisable(false);
            btnPrev.setDisable(false);
            btnLast.setDisable(false);
            btnNext.setDisable(false);
        }

        tfPage.setText(String.valueOf(this.page));
        lblTotalPages.setText(String.valueOf(tp));

        setText();
    }

    /**
     * Called by setPage with the clamped page and the current page size.
     */
    public abstract void loadPageData(int page, int pageSize);

    public abstract void reloadPageData();
}
