/*
 * Fixed set of nine contact action constants, with no fields or behavior.
 */
package com.zalrebex.runo.actions;

public enum ContactAction {
    FREE_CALL, FREE_VIDEO_CALL, MESSAGE, CALL_OUT, CALL_BACK, ADD_TO_FAVORITE, CHAT_BACKGROUND, INVITE, CREATE_GROUP;
}
