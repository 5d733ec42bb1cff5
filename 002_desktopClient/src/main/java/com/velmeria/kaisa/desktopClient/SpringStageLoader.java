/*
 * Builds FXML loaders whose controllers come from the Spring context. Spring calls
 * setApplicationContext on this component, which stores the context in a static field, and the
 * static load method later resolves every controller class through getBean, so loading works only
 * after the context has started.
 */
package com.velmeria.kaisa.desktopClient;

import com.velmeria.kaisa.desktopClient.ui.docking.DockTab;

import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class SpringStageLoader implements ApplicationContextAware{

    private static ApplicationContext staticContext;

    public static FXMLLoader load(String fxmlName) {
        // The FXML name is resolved relative to the DockTab class's package.
        URL url = DockTab.class.getResource(fxmlName);
        FXMLLoader loader = new FXMLLoader(url);
        loader.setLocation(url);
        loader.setBuilderFactory(new JavaFXBuilderFactory());
        loader.setControllerFactory(staticContext::getBean);
        return loader;
    }

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        staticContext = context;
    }
}
