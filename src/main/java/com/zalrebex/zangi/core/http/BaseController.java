/*
 * Base for the engine's controllers. start and stop return true unless a subclass overrides them.
 * The service getters go through CoreEngine.getInstance() on every call, so the controller caches
 * nothing.
 */
package com.zalrebex.zangi.core.http;

import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.core.services.ConfigurationService;
import com.zalrebex.zangi.core.services.ContactService;
import com.zalrebex.zangi.core.services.ConversationManager;

/**
 * Base of the engine's controllers: a start/stop pair and shortcuts to the engine's services.
 */
public abstract class BaseController {

    public boolean start() {
        return true;
    }

    public boolean stop() {
        return true;
    }

    /**
     * Nothing is stored in the controller; each getter below resolves its service through this
     * call.
     */
    public CoreEngine getEngine() {
        return CoreEngine.getInstance();
    }

    public ConversationManager getConversationManager() {
        return getEngine().getConversationManager();
    }

    public ConfigurationService getConfigurationService() {
        return getEngine().getConfigurationService();
    }

    public ContactService getContactService() {
        return getEngine().getContactService();
    }
}
