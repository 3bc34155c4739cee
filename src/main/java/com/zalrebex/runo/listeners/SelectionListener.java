package com.zalrebex.runo.listeners;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.util.List;

/**
 * Receives the long press on a message: the menu options (string ids) that apply to it.
 */
public interface SelectionListener {

    void onMessageLongClick(List<Integer> options, ZangiMessage message);
}
