/*
 * Keeps one shared AppEngine, reached through getInstance, which supplies the object, object type
 * and request services, building each on its first request and returning the stored one
 * afterwards.
 */
package com.velmeria.kaisa.desktopClient.engine;

import com.velmeria.kaisa.desktopClient.service.ObjectService;
import com.velmeria.kaisa.desktopClient.service.ObjectTypeService;
import com.velmeria.kaisa.desktopClient.service.RequestService;

public class AppEngine {

    private static final Object monitor = new Object();
    private static AppEngine engine;
    private ObjectService objectService;
    private ObjectTypeService objectTypeService;
    private RequestService requestService;

    /**
     * The outer null check skips locking once the engine exists; the inner check under the monitor
     * stops two threads that both saw null from each creating an engine.
     */
    public static AppEngine getInstance(){
        if (engine == null){
            synchronized (monitor){
                if (engine == null) {
                    engine = new AppEngine();
                }
            }
        }
        return engine;
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private AppEngine(){

    }

    /**
     * Created on first call, then the same object is returned on every later call.
     */
    public ObjectService getObjectService() {
        if (objectService == null){
            objectService = new ObjectService();
        }
        return objectService;
    }

    public ObjectTypeService getObjectTypeService() {
        if (objectTypeService == null){
            objectTypeService = new ObjectTypeService();
        }
        return objectTypeService;
    }

    public RequestService getRequestService() {
        if (requestService == null){
            requestService = new RequestService();
        }
        return requestService;
    }
}
