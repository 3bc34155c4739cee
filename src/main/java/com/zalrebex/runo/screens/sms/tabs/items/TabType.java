package com.zalrebex.runo.screens.sms.tabs.items;

/**
 * Kinds of tabs on the smile and sticker panel.
 */
public enum TabType {
    EMOJI,
    SETTINGS,
    MARKET,
    BUCKET,
    RECENT
}
