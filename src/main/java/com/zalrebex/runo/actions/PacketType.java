/*
 * Five packet type constants, a plain enum carrying no data or behavior.
 */
package com.zalrebex.runo.actions;

public enum PacketType {
    DECLINE, ACCEPT, MESSAGE, HEART_BEAT, CONTAINER
}
