/*
 * Five contact option constants, each carrying an int code equal to its declaration position.
 */
package com.zalrebex.runo.actions;

public enum ContactOption {
    INVITE_FRIENDS (0),
    BLOCK_CONTACTS (1),
    ADD_TO_FAVORITES_All (2),
    ADD_TO_FAVORITES_ZANGI (3),
    INVITE_FRIENDS_FOR_GET_GIFT(4);

    private final int value;

    private ContactOption(int value) {
        this.value = value;
    }
}
