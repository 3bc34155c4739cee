package com.zalrebex.runo.listeners;

/**
 * An activity whose toolbar menu drives the selection in its fragments.
 */
public interface MenuHost {

    MenuController getMenuController();

    /**
     * The host's selection state, which also forwards menu actions to the fragment registered
     * with setMenuActionListener.
     */
    interface MenuController extends ConversationSelection {

        void setMenuActionListener(MenuActionListener listener);
    }
}
