/*
 * Hosts the two home tabs in R.id.home_container and owns the chat list's selection state. A list
 * fragment reaches that state through getMenuController(): it registers a MenuActionListener and
 * toggles ids, and each toggle rebuilds the action bar, which shows a new-chat item while nothing
 * is selected and a clear-selection item otherwise. Menu choices are either handled here or
 * forwarded to the registered listener. The current instance and its tab bar are kept in static
 * fields so other screens can reach them.
 */
package com.zalrebex.runo.screens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

import com.zalrebex.runo.AbstractZangiActivity;
import com.zalrebex.runo.R;
import com.zalrebex.runo.listeners.MenuActionListener;
import com.zalrebex.runo.listeners.MenuHost;
import com.zalrebex.runo.screens.settings.more.settings.ScreenTabMore;
import com.zalrebex.runo.screens.sms.ChatHistoryFragment;
import com.zalrebex.runo.screens.sms.ConversationFragment;

/**
 * The home screen: the chats tab and the "more" tab, a new-chat action in the action bar, and the
 * selection and overflow menu of the chat list.
 */
public class HomeActivity extends AbstractZangiActivity implements MenuHost {

    /**
     * Set in onCreate and cleared in onDestroy only by the same instance, so it is null while no
     * home screen exists.
     */
    private static HomeActivity instance;
    public static View tabLayout;

    /**
     * Ids of the selected chat rows; an empty set means no selection mode. getSelectedIds returns
     * this set itself, so callers see and can change the live state.
     */
    private final Set<String> selectedIds = new HashSet<>();
    private MenuActionListener menuActionListener;
    private final MenuController menuController = new MenuController() {
        @Override
        public void setMenuActionListener(MenuActionListener listener) {
            menuActionListener = listener;
        }

        @Override
        public boolean isSelectionMode() {
            return !selectedIds.isEmpty();
        }

        // remove returns false when the id was absent, and the id is then added. Example: with {}
        // toggling "a" gives {"a"} and returns true; toggling again gives {} and returns false.
        @Override
        public boolean toggleSelection(String id) {
            if (!selectedIds.remove(id)) {
                selectedIds.add(id);
            }
            supportInvalidateOptionsMenu();
            return selectedIds.contains(id);
        }

        @Override
        public boolean isSelected(String id) {
            return selectedIds.contains(id);
        }

        @Override
        public Set<String> getSelectedIds() {
            return selectedIds;
        }
    };

    @Override
    public MenuController getMenuController() {
        return menuController;
    }

    public static HomeActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.home);
        tabLayout = findViewById(R.id.home_tab_layout);
        findViewById(R.id.home_tab_chats).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(false);
            }
        });
        findViewById(R.id.home_tab_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(true);
            }
        });
        // On recreation the fragment manager restores the shown tab itself, so a tab is only
        // placed on first creation.
        if (savedInstanceState == null) {
            showTab(false);
        }
    }

    private void showTab(boolean more) {
        Fragment fragment = more ? new ScreenTabMore() : new ChatHistoryFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.home_container, fragment).commit();
    }

    public void setVisibilityToolbar() {
        getSupportActionBar().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (selectedIds.isEmpty()) {
            menu.add(Menu.NONE, R.id.home_new_chat, Menu.NONE, R.string.home_new_chat).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            menu.add(Menu.NONE, R.id.home_clear_selection, Menu.NONE, R.string.home_clear_selection).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.home_new_chat) {
            // Sets no current conversation before showing the chat screen, unlike
            // ScreenFragment.openConversation, which sets one.
            getEngine().getMessagingService().setCurrentConversation(null);
            getScreenService().showFragment(ConversationFragment.class);
            return true;
        }
        if (item.getItemId() == R.id.home_clear_selection) {
            // Clears both the local set and the list's own marks, then rebuilds the menu so the
            // new-chat item returns.
            selectedIds.clear();
            if (menuActionListener != null) {
                menuActionListener.clearSelection();
            }
            supportInvalidateOptionsMenu();
            return true;
        }
        // These two items are handled only once a listener has registered; otherwise they go to
        // the superclass.
        if (menuActionListener != null && (item.getItemId() == R.id.settings_button_more || item.getItemId() == R.id.delete_history_list_more)) {
            menuActionListener.onMenuAction(item);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // A newer HomeActivity may already have taken the static fields; this check keeps its
        // references from being wiped.
        if (instance == this) {
            instance = null;
            tabLayout = null;
        }
        super.onDestroy();
    }
}
