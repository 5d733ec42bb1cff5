/*
 * A test launcher built on the Loader superclass. It opens the login window from /fxml/login.fxml
 * and builds the main window from /fxml/main.fxml without the usual startup path. main queues
 * startTestLoginWithMain on the JavaFX thread. That method loads the server list, configures the
 * login stage and builds and shows the main stage. makeMainTask loads settings and objects in a
 * background Task and then shows the main stage. The stages it uses are the superclass's static
 * fields, which closeStages shuts down.
 */
package com.velmeria.kaisa.desktopClient.ui;

import com.velmeria.kaisa.desktopClient.model.KaisaMenuAction;
import com.velmeria.kaisa.desktopClient.model.ServerParam;
import com.velmeria.kaisa.desktopClient.model.window.WindowData;
import com.velmeria.kaisa.desktopClient.ui.controllers.LoginController;
import com.velmeria.kaisa.desktopClient.ui.controllers.StartPageController;
import com.velmeria.kaisa.desktopClient.ui.controllers.builder.WindowBuilder;
import com.velmeria.kaisa.desktopClient.util.CssUtil;
import com.velmeria.kaisa.desktopClient.util.ImageUtil;
import com.velmeria.kaisa.desktopClient.util.MessageUtil;
import com.velmeria.kaisa.desktopClient.util.SettingsUtil;
import com.velmeria.kaisa.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class LoaderMock extends Loader {

	/**
	 * Holds the start page window. It is assigned only after that window has been closed by the
	 * user in showStartPageStage.
	 */
	static Stage startStage;
	
	public static void main(String[] args) {    	    	
    	// A Stage may only be created on the JavaFX application thread, so the whole test startup
    	// is queued there rather than run on the calling thread.
    	Platform.runLater(new Runnable() {
			@Override
			public void run() { 
				 LoaderMock loadMock = new LoaderMock();
				try {
					loadMock.startTestLoginWithMain(new Stage());	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Reads a Java-serialized ArrayList from the given path and keeps only its ServerParam
	 * elements. A missing or zero-length file gives an empty list without opening a stream.
	 */
	public ArrayList<ServerParam> loadServerParamsFullPath(String fullPath) {
        ArrayList<ServerParam> serverParams = new ArrayList<>();
        File file = new File(fullPath);
        if (file.exists() && file.length() > 0) {
            try (ObjectInputStream oin = new ObjectInputStream(new FileInputStream(fullPath))) {
                ArrayList list = ArrayList.class.cast(oin.readObject());
                // Other element types are skipped silently. For example, a stored list of
                // ServerParam, String, ServerParam yields two entries.
                for (Object o : list) {
                    if (o instanceof ServerParam) {
                    	serverParams.add((ServerParam)o);
                    }
                }
            } catch (IOException | ClassNotFoundException e) {
                log.error("Error", e);
                Dialogs.showError(10, e);
            }
        }
        return serverParams;
    }
	
		 
	 public static void setMainStage(Stage mainStage) {
		  
   }
	 public static Stage getLoginStage() {
		  return loginStage;
	  }
	  public static void setLoginStage(Stage loginStage) {
		  
	    }
		
	/**
	 * Prepares the login window only. mainStage is remembered, serverParam is reset and the saved
	 * servers are handed to LoginController. Nothing here shows a stage.
	 */
	public void startTestLogin(Stage primaryStage) throws Exception {
		log.debug("Приложение запущено в тестовом режиме");
                
        // When the simpleStyle setting is "true" in any letter case, the JavaFX user-agent
        // stylesheet switches to Caspian for every window opened afterwards.
        String style = SettingsUtil.getSetting("simpleStyle");
        
        if (StringUtils.isNotEmpty(style) && style.equalsIgnoreCase("true")) {
			setUserAgentStylesheet("CASPIAN");
		}
        
		// Stored before the login window exists, so any later call that builds the main window
		// finds the stage it must fill.
		mainStage = primaryStage;
        serverParam = new ServerParam();
        ArrayList<ServerParam> serverParams = loadServerParams();
 
        try {
            WindowData window = new WindowBuilder("/fxml/login.fxml", getTitle())
                                    .build();

            LoginController loginController = (LoginController) window.getController();
            loginController.init(this, "loginStageMessages", serverParams);
            // A transparent scene fill together with StageStyle.TRANSPARENT below lets the FXML
            // root's own shape show without a window background.
            window.getStage().getScene().setFill(Color.TRANSPARENT);
            loginStage = window.getStage();
        
       
            // initStyle and initModality are accepted only before a stage is first shown, so they
            // must stay ahead of anything that displays loginStage.
            loginStage.initStyle(StageStyle.TRANSPARENT);
            loginStage.initModality(Modality.NONE);
        	
			} catch (IOException e) {
				log.error("Error", e);
			    Dialogs.showError(14, e);
			}  
	}
	
	/**
	 * Same setup as startTestLogin, followed by building and showing the main window straight away
	 * with showMainStageBoolean(true).
	 */
	public void startTestLoginWithMain(Stage primaryStage) throws Exception {
		log.debug("Приложение запущено в тестовом режиме");
                
        String style = SettingsUtil.getSetting("simpleStyle");
        
        if (StringUtils.isNotEmpty(style) && style.equalsIgnoreCase("true")) {
			setUserAgentStylesheet("CASPIAN");
		}
        
		mainStage = primaryStage;
        serverParam = new ServerParam();
        ArrayList<ServerParam> serverParams = loadServerParams();
 
        try {
            WindowData window = new WindowBuilder("/fxml/login.fxml", getTitle())
                                    .build();

            LoginController loginController = (LoginController) window.getController();
            loginController.init(this, "loginStageMessages", serverParams);
            window.getStage().getScene().setFill(Color.TRANSPARENT);
            loginStage = window.getStage();
        
           
            loginStage.initStyle(StageStyle.TRANSPARENT);
            loginStage.initModality(Modality.NONE);
            showMainStageBoolean(true);
        	
			} catch (IOException e) {
				log.error("Error", e);
			    Dialogs.showError(14, e);
			}  
	}
	
	/**
	 * Runs checkUserSettings, setLanguageSettings and loadShowObjects, in that order, inside a
	 * Task handed to the superclass's execute. It then waits for the task to finish.
	 */
	public void makeMainTask() {
    	Task<Void> task = new Task<Void>() {
    		
    		// Called from each terminal state (success, failure or cancellation), so the main
    		// window is shown even when loading throws. The call is queued on the JavaFX thread.
    		private void finish() {
    			Platform.runLater(() -> showMainStage());
    			
    		}
    		
            @Override
            protected void succeeded() {
                super.succeeded();           
                finish();
            }

            @Override
            protected void failed() {
                super.failed();
                finish();
            }
            
            @Override
            protected void cancelled() {
                super.cancelled();
                finish();
            }
            
            @Override
            protected Void call() throws Exception {    
    		  	checkUserSettings();    		
	        	setLanguageSettings();
            	loadShowObjects();
            	return null;
            }
        };
       // task.get blocks the caller until call() has ended. An exception from call() arrives here
       // as an ExecutionException and is only printed.
       execute(task);
    	try {
			task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Closes each shared stage that has been created. Null checks skip windows that were never
	 * opened.
	 */
	public static void closeStages(){
        if (mainStage != null){
            mainStage.close();
        }
        if (loginStage != null){
			loginStage.close();	
        }
        if (serverWaitStage != null){
			serverWaitStage.close();
        }
        if (loadUpdateStage != null){
			loadUpdateStage.close();
        }
        if (splashStage != null){
            splashStage.close();
        }       
        if (fileHistoryStage != null){
            fileHistoryStage.close();
        }
    }
	
	/**
	 * Fills mainStage with the main.fxml scene and wires its icon, title and key and close
	 * handling. It shows the window only when showStage is true.
	 */
	public void showMainStageBoolean(boolean showStage){
        icon = ImageUtil.getImage("/images/kaisa.png");
        mainStage.getIcons().add(icon);
        mainStage.setTitle(getTitle());
        // Pressing F1 anywhere in the main window opens the splash window.
        mainStage.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
        	if (event.getCode() == KeyCode.F1) {
        		showSplash(true);
        	} 
        });
        // Consuming the close request keeps JavaFX from closing the window by itself, so exit()
        // alone decides how the application ends.
        mainStage.setOnCloseRequest(event -> {
        	exit();
        	event.consume();
        });

        try{
        	// The scene starts at 60% of the primary screen. For a 1920×1080 screen that is
        	// 1152×648, the size the window takes when it is no longer maximized.
        	int mainWidth = (int) (Screen.getPrimary().getBounds().getWidth() * 0.6);
        	int mainHeight = (int) (Screen.getPrimary().getBounds().getHeight() * 0.6);
			
            URL location = getClass().getResource("/fxml/main.fxml");
            FXMLLoader fxmlLoader = new FXMLLoader(location);
            fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
            Parent rootMain = (Parent)fxmlLoader.load();       
            CssUtil.setFontSize(rootMain);
            CssUtil.addMainCss(rootMain);        
            mainController = fxmlLoader.getController();
            ArrayList<KaisaMenuAction> kaisaMenuActions = new ArrayList<>();     
            Scene sceneMain = new Scene(rootMain, mainWidth, mainHeight);    
            // The controller receives an empty menu action list and the scene it will sit in.
            mainController.init(this, "mainStageMessages", kaisaMenuActions, sceneMain);
            mainStage.setScene(sceneMain);
            mainStage.setMaximized(true);
            mainStage.setResizable(true);
            if(showStage) {
            	mainStage.show();
            }
        } catch (IOException e){
            log.error("Error", e);
            Dialogs.showError(14, e);
        }             
    }
	
	public static Stage getStartStage() {
        return startStage;
    }

    public static void setStartStage(Stage startStage) {
    
    }
	
	 /**
	  * Opens the start page as a transparent, fixed-size window, modal to mainStage. Its content
	  * size is computed from the screen's visual bounds.
	  */
	 @Override
    public void showStartPageStage() {
        // Full visual width and 80% of the visual height. For 1920×1040 visual bounds the
        // controller gets 1920×832.
        int width = (int) Screen.getPrimary().getVisualBounds().getWidth();
        int height = (int) (Screen.getPrimary().getVisualBounds().getHeight() * 0.8);
        
        try{
            URL location = getClass().getResource("/fxml/startPage.fxml");
            FXMLLoader fxmlLoader = new FXMLLoader(location);
            fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
            Parent rootStartPage = (Parent) fxmlLoader.load();
            CssUtil.setFontSize(rootStartPage);
            StartPageController startPageController = (StartPageController) fxmlLoader.getController();
            startPageController.init(this, "startPageStageMessages", width, height);
            Scene sceneStartPage = new Scene(rootStartPage);
            sceneStartPage.setFill(Color.TRANSPARENT);
            Stage stageStartPage = new Stage(StageStyle.TRANSPARENT);
            startPageController.setStage(stageStartPage);
            // An owner must be set for WINDOW_MODAL to block input to the main window while the
            // start page is open.
            stageStartPage.initOwner(mainStage);
            stageStartPage.initModality(Modality.WINDOW_MODAL);
            stageStartPage.setTitle(MessageUtil.getMessage("startPageStageMessages", "stageTitle"));
            stageStartPage.setScene(sceneStartPage);
            stageStartPage.sizeToScene();
            stageStartPage.centerOnScreen();   
            stageStartPage.setResizable(false);
            // showAndWait returns only after the window closes, so startStage is set to a window
            // that is already closed.
            stageStartPage.showAndWait();
            startStage = stageStartPage;
        } catch (IOException e) {
            log.error("Error", e);
            Dialogs.showError(14, e);
        }
    }
	
}
