/*
 * Lists the language codes from a string array. When one is picked, it stores that code as the
 * chosen language, marks that the language changed and restarts the home screen. The adapter
 * reports a pick through the PositionCallback method with a list position. That position indexes a
 * freshly built list in the same array order the adapter was given.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.adapter.LanguageAdapter;
import com.zalrebex.zangi.adapter.PositionCallback;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.items.LanguageItem;
import com.zalrebex.zangi.screens.BaseZangiFragment;
import com.zalrebex.zangi.screens.HomeActivity;

import java.util.ArrayList;
import java.util.List;

public class LanguageChooserFragment extends BaseZangiFragment implements PositionCallback {

    /**
     * Elapsed-realtime of the last accepted pick; starting at 0 lets the first pick through.
     */
    private Long lastClickTime = 0L;

    @Override
    public void onItemRemoved(int pos) {
        // Ignore repeated clicks within one second
        if ((SystemClock.elapsedRealtime() - lastClickTime) < 1000) return;
        // Example: after a pick accepted at 5000 ms, a second at 5600 ms is ignored (600 < 1000),
        // while one at 6100 ms is handled.
        lastClickTime = SystemClock.elapsedRealtime();
        // getLanguageItems rebuilds the list from resources on each call, so pos must be a
        // position in that array's order.
        getPreferences().putString(AppConstants.languageCodeKey, ((LanguageItem) getLanguageItems().get(pos)).getCode(), true);
        getPreferences().putBoolean(AppConstants.isLanguageChangeKey, true, true);
        changeLanguage(((LanguageItem) getLanguageItems().get(pos)).getCode());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_language, container, false);
        // With no host activity the unwired layout is returned, since the toolbar below is looked
        // up on the activity.
        if (getActivity() == null) return view;
        RecyclerView rv = (RecyclerView) view.findViewById(R.id.recicler_view_language);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setAdapter(new LanguageAdapter(this, getLanguageItems()));
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.zangi_language);
        return view;
    }

    /** One item per language code the app has strings for (R.array.language_cod). */
    private List<LanguageItem> getLanguageItems() {
        List<LanguageItem> items = new ArrayList<>();
        for (String code : getResources().getStringArray(R.array.language_cod)) {
            items.add(new LanguageItem(code));
        }
        return items;
    }

    /**
     * The code is already stored; home is started afresh so every screen is built in the new
     * language.
     */
    private void changeLanguage(String code) {
        Activity activity = getActivity();
        if (activity == null) return;
        Intent intent = new Intent(activity, HomeActivity.class);
        // CLEAR_TASK together with NEW_TASK removes every activity in the current task before home
        // starts, so no old-language screen remains on the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }
}
