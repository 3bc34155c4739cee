/*
 * Loads the group conversation and the message named by the arguments. It builds one row per
 * member other than the sender, pairing a display name with a delivery line. memberName gives a
 * contact's name or falls back to the bare number. deliveryText turns the member's seen info into
 * a localized status with the time. The rows are shown in a two-line list built in code.
 */
package com.zalrebex.runo.screens.sms;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.runo.R;
import com.zalrebex.runo.screens.ScreenFragment;
import com.zalrebex.runo.utils.Utils;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.MessageSeenInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Delivery of one group message: each member other than the sender with "seen", "delivered" or
 * "sent" and the time. Arguments: "com.zalrebex.runo.c_jid" (the group) and
 * "com.zalrebex.runo.msg_id".
 */
public class GroupInfoFragment extends ScreenFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String jid = getArguments().getString("com.zalrebex.runo.c_jid");
        String msgId = getArguments().getString("com.zalrebex.runo.msg_id");
        Conversation conversation = getConversationManager().getConversationByJid(jid);
        ZangiMessage message = getConversationManager().getMessageById(msgId);

        final List<Pair<String, String>> rows = new ArrayList<>();
        // If the conversation, the message or the group info is missing, the list is empty instead
        // of failing.
        if (conversation != null && message != null && conversation.getGroupInfo() != null) {
            for (GroupMember member : conversation.getGroupInfo().getMembers()) {
                // The sender is matched by jid, so in a group of five members that includes the
                // sender, four rows are shown.
                if (member.getJid().equals(message.getFrom())) {
                    continue;
                }
                rows.add(new Pair<>(memberName(member.getJid()), deliveryText(getConversationManager().getSeenInfo(msgId, member.getJid()))));
            }
        }

        ListView list = new ListView(getContext());
        // Passing text1 as the field id lets the base adapter accept the two-line layout; getView
        // then fills both lines from the pair.
        list.setAdapter(new ArrayAdapter<Pair<String, String>>(getContext(), android.R.layout.simple_list_item_2, android.R.id.text1, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1)).setText(rows.get(position).first);
                ((TextView) view.findViewById(android.R.id.text2)).setText(rows.get(position).second);
                return view;
            }
        });
        return list;
    }

    private String memberName(String memberJid) {
        String number = Utils.extractNumber(memberJid);
        ZangiContact contact = getContactService().getContactByNumber(number);
        return contact != null ? contact.getName() : number;
    }

    /**
     * Status 3 is seen, 2 delivered; without info the message is only sent.
     */
    private String deliveryText(MessageSeenInfo info) {
        // No info, or a status below 2, reads as sent with no time; status 1 gives the plain sent
        // text.
        if (info == null || info.getStatus() < 2) {
            return getString(R.string.msg_sent_status);
        }
        String time = DateFormat.getTimeFormat(getContext()).format(new Date(info.getTime()));
        // Status 2 gives delivered and any status of 3 or more gives seen. The time follows the
        // device's 12 or 24 hour setting.
        return getString(info.getStatus() >= 3 ? R.string.msg_seen_status : R.string.msg_delivered_status, time);
    }
}
