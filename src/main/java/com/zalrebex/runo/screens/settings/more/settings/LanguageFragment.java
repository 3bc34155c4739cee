/*
 * Lists the languages by name and checks the one whose code matches the stored language, or the
 * device language when none is stored. Picking a row stores its code, sets the language-changed
 * flag, applies the locale to the application resources and recreates the activity so its text
 * reloads in the new language. The code and name arrays must match in length and order, because a
 * row position indexes both.
 */
package com.zalrebex.runo.screens.settings.more.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalrebex.runo.R;
import com.zalrebex.runo.screens.ScreenFragment;
import com.zalrebex.zangi.core.d.AppConfig;

import java.util.Locale;

/**
 * Picks the app language: stores its code, marks the language as changed and applies it to the
 * app's resources.
 */
public class LanguageFragment extends ScreenFragment {

    public LanguageFragment() {
        setScreenName(LanguageFragment.class.getCanonicalName());
        setScreenCategory(FragmentCategory.MORE_T);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final String[] codes = getResources().getStringArray(R.array.language_cod);
        String[] names = getResources().getStringArray(R.array.language_names);
        ListView list = new ListView(getActivity());
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, names));
        String current = getConfigurationService().getString(AppConfig.languageCode, Locale.getDefault().getLanguage());
        // If the current code is not in the list, no row is checked.
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].equals(current)) {
                list.setItemChecked(i, true);
            }
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                getConfigurationService().putString(AppConfig.languageCode, codes[position]);
                getConfigurationService().putBoolean(AppConfig.isLanguageChange, true, true);
                // Starts from a copy of the current configuration, so only the locale changes.
                Configuration configuration = new Configuration(getResources().getConfiguration());
                configuration.setLocale(new Locale(codes[position]));
                // The locale goes onto the application context's resources, not only the
                // activity's, before recreate rebuilds this activity.
                getActivity().getApplicationContext().getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
                getActivity().recreate();
            }
        });
        return list;
    }
}
