/*
 * Shows the More tab as a plain text list. Its rows come from an array of string resources, and
 * its targets come from a parallel array of fragment classes. A tap on row n asks the screen
 * service to show the class at index n of SCREENS, so the two arrays must stay the same length and
 * in the same order.
 */
package com.zalrebex.runo.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalrebex.runo.R;
import com.zalrebex.runo.screens.ScreenFragment;
import com.zalrebex.runo.screens.settings.free.minutes.FreeMinutesFragment;
import com.zalrebex.runo.screens.settings.free.minutes.InviteContactsFragment;

/**
 * The "More" tab: the entries that open the settings, notifications, balance, free minutes,
 * invite, web sign-in and server screens.
 */
public class ScreenTabMore extends ScreenFragment {

    private static final int[] TITLES = {R.string.more_settings, R.string.more_notifications, R.string.more_balance,
            R.string.more_free_minutes, R.string.more_invite_friends, R.string.more_web_login, R.string.more_servers};
    /**
     * If SCREENS were shorter than TITLES, a tap on one of the last rows would throw
     * ArrayIndexOutOfBoundsException. If it were longer, the extra screens could not be reached.
     */
    private static final Class<?>[] SCREENS = {SettingsFragment.class, NotificationSettingsFragment.class, BalanceFragment.class,
            FreeMinutesFragment.class, InviteContactsFragment.class, ScanCodeFragment.class, ServerListFragment.class};

    public ScreenTabMore() {
        setScreenName(ScreenTabMore.class.getCanonicalName());
        setScreenCategory(FragmentCategory.MORE_T);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resource ids are resolved to strings first, because ArrayAdapter shows each item's
        // toString, which for an Integer id would be the bare number.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(getActivity());
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has no header rows, so position is the row index: a tap on the fifth
                // row, position 4, opens InviteContactsFragment.
                getScreenService().showFragment(SCREENS[position]);
            }
        });
        return list;
    }
}
