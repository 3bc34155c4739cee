/*
 * Four navigation action constants, a plain enum with no fields or methods.
 */
package com.zalrebex.runo.actions;

public enum NavigationAction {
    SHOW_CHAT, SHOW_CONTACT, GO_TO_BACKGROUND, SHOW_HOME_SCREEN
}
