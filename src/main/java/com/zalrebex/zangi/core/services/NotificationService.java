package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.core.d.AppConfig;

/**
 * Notification settings as the notifying code reads them: message preview and the quick-chat
 * dialog. refreshSettings reads them again after the settings screens change them.
 */
public class NotificationService {

    private boolean showPreview = true;
    private boolean quickChatEnabled = true;

    public NotificationService() {
    }

    public void refreshSettings() {
        ConfigurationService settings = CoreEngine.getInstance().getConfigurationService();
        showPreview = settings.getBoolean("com.zalrebex.runo.SHOW_PREVIEW", true);
        quickChatEnabled = settings.getBoolean(AppConfig.quickChatEnable, true);
    }

    public boolean isShowPreview() {
        return showPreview;
    }

    public boolean isQuickChatEnabled() {
        return quickChatEnabled;
    }
}
