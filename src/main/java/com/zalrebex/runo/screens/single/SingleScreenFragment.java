package com.zalrebex.runo.screens.single;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.runo.screens.ScreenFragment;
import com.zalrebex.runo.screens.shared.SharedScreenFragment;
import com.zalrebex.zangi.core.model.contact.ZangiContact;

/**
 * A phone book contact, named by the Long extra "com.zalrebex.runo.selectedcontactextid": its name
 * and first number, with buttons to chat with it and to call it.
 */
public class SingleScreenFragment extends ScreenFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        long extId = getArguments().getLong("com.zalrebex.runo.selectedcontactextid", -1L);
        ZangiContact contact = getContactService().getContactByExtId(extId);
        String name = contact != null ? contact.getName() : "";
        String number = contact != null && contact.getNumbers() != null && !contact.getNumbers().isEmpty()
                ? contact.getNumbers().get(0).getNumber() : "";
        return SharedScreenFragment.createContactView(getActivity(), name, number);
    }
}
