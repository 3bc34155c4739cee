package com.zalrebex.runo.screens.sms.tabs.base;

import com.zalrebex.runo.screens.sms.tabs.items.TabType;

/**
 * One tab of the smile and sticker panel.
 */
public abstract class TabItem {
    public abstract TabType getType();
}
