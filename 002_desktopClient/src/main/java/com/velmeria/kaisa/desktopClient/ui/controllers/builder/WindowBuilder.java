/*
 * Builds a JavaFX Stage for a window and returns it packed in a WindowData. The content is either
 * loaded from an FXML resource or taken from a given Parent. The constructors fix the content
 * source, title, modality and owner flag, and the width and height setters can adjust the size
 * before build() is called. build() attaches the main stylesheet, sets the modality and optional
 * owner, then sizes and centers the stage without showing it.
 */
package com.velmeria.kaisa.desktopClient.ui.controllers.builder;

import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.ui.Loader;
import com.velmeria.kaisa.desktopClient.util.CssUtil;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Вспомогательный класс для загрузки объектов
 */
public class WindowBuilder {

	private String locationUrl;
	private String title;
	private Parent parent;
	private boolean isModal = true;
	/**
	 * With the -1 defaults the Scene sizes itself from the root's preferred size, and sizeToScene
	 * then fits the stage to that size.
	 */
	private double width = -1;
	private double height = -1;
	private boolean initOwner = true;

	/**
	 * Конструктор с url
	 *
	 * @param locationUrl   source
	 * @param title         заголовок окна
	 */
	public WindowBuilder(String locationUrl, String title) {
		this.locationUrl = locationUrl;
		this.title = title;
	}


	/**
	 * Конструктор с url
	 *
	 * @param locationUrl   source
	 * @param title         заголовок окна
	 * @param isModal Является ли модальным
	 */
	public WindowBuilder(String locationUrl, String title, boolean isModal, boolean initOwner) {
		this.locationUrl = locationUrl;
		this.title = title;
		this.isModal = isModal;
		this.initOwner = initOwner;
	}

	/**
	 * Конструктор с объектом parent
	 *
	 * @param parent local     объект parent
	 * @param title            заголовок окна
	 */
	public WindowBuilder(Parent parent, String title) {
		this.parent = parent;
		this.title = title;
	}

	public WindowData build() throws IOException {
		WindowData windowData = new WindowData();
		FXMLLoader fxmlLoader;

		// Without a supplied Parent, the FXML at locationUrl is loaded and its loader, not the
		// pane, is stored in WindowData. A supplied Parent is stored as the pane instead, so only
		// one of the two is set.
		if (this.parent == null) {
			final URL location = getClass().getResource(this.locationUrl);
			fxmlLoader = new FXMLLoader(location);
			fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
			this.parent = fxmlLoader.load();
			CssUtil.setFontSize(this.parent);
			windowData.setFxmlLoader(fxmlLoader);
		} else {
			windowData.setPane(this.parent);
		}

		Scene scene = new Scene(this.parent, this.width, this.height);

		CssUtil.addMainCss(this.parent);

		Stage stage = new Stage();
		stage.setScene(scene);

		// Modality and owner are set on a fresh stage that has not been shown yet. WINDOW_MODAL
		// blocks input only to the owner window hierarchy, which is the main stage when initOwner
		// is true.
		if (isModal) {
			stage.initModality(Modality.WINDOW_MODAL);
		} else {
			stage.initModality(Modality.NONE);
		}

		if (initOwner) {
			stage.initOwner(Loader.getMainStage());
		}
		stage.setTitle(title);
		stage.sizeToScene();
		stage.centerOnScreen();
		windowData.setStage(stage);
		return windowData;
	}

	public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

}
