/*
 * Builds the settings screen in code: a fading scroll view holding a vertical list of themed
 * switches. The analytics switch starts from PrefsManager and reports each change straight to the
 * data provider. For a logged-in user, one switch per configured notification category is added
 * and kept in a map by category key. The Save button copies the user's profile fields into a
 * UserUpdate, adds every switch's state and the user's own selections, and sends the update
 * through updateUser.
 */
package com.quavaren.hubbard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;

import com.quavaren.hubbard.data.AppConfig;
import com.quavaren.hubbard.data.User;
import com.quavaren.hubbard.data.UserUpdate;
import com.quavaren.hubbard.util.PrefsManager;
import com.quavaren.hubbard.util.SwitchThemeHelper;
import com.quavaren.hubbard.widget.BottomFadeEdgeScrollView;

/**
 * The analytics switch, and for a logged-in user the notification categories, each on as the user
 * chose or else as the station's default, saved to the user's account.
 */
public class SettingsFragment extends Fragment {
    private HubbardDataProvider _dataProvider;
    /**
     * Created in onCreateView before any switch is added. addSwitch uses it, so calling addSwitch
     * before that would throw NullPointerException.
     */
    private SwitchThemeHelper _switchThemeHelper;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        _dataProvider = (HubbardDataProvider) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppConfig appConfig = _dataProvider.getAppConfig();
        _switchThemeHelper = new SwitchThemeHelper(requireContext(), appConfig.getLinkColor());
        BottomFadeEdgeScrollView scroll = new BottomFadeEdgeScrollView(requireContext());
        scroll.setBackgroundResource(R.color.menuBackground);
        LinearLayout list = new LinearLayout(requireContext());
        list.setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        list.setPadding(padding, padding, padding, padding);
        scroll.addView(list);

        // Unlike the category switches, the analytics switch takes effect on each toggle, not on
        // Save.
        addSwitch(list, getString(R.string.settings_analytics), new PrefsManager(requireContext()).isAnalyticsEnabled())
                .setOnCheckedChangeListener((button, enabled) -> _dataProvider.onAnalyticsEnabledChanged(enabled));

        User user = _dataProvider.getCurrentUser();
        if (user != null) {
            SimpleArrayMap<String, Boolean> chosen = user.getNotificationCategorySelections();
            SimpleArrayMap<String, SwitchCompat> categories = new SimpleArrayMap<>();
            for (AppConfig.NotificationCategory category : appConfig.getNotificationCategories()) {
                // A missing key means the user never chose. For example, with no entry for a
                // category whose default is true, its switch starts on.
                Boolean on = chosen.get(category.getKey());
                categories.put(category.getKey(), addSwitch(list, category.getLabel(), on != null ? on : category.getDefault()));
            }
            Button save = new Button(requireContext());
            save.setText(R.string.settings_save);
            save.setOnClickListener(v -> {
                // Built from the user captured when the view was created, with the profile fields
                // passed through unchanged.
                UserUpdate update = new UserUpdate(user.getFirstName(), user.getLastName(), user.getNickname(), user.getRawDateOfBirth(),
                        user.getGender(), user.getEmail(), user.getPhone(), user.getAddress(), user.getCity(), user.getState(), user.getZip());
                // Reads the switches at click time, so each saved value is whatever its switch
                // shows when Save is tapped.
                for (int i = 0; i < categories.size(); i++) {
                    update.addNotificationCategorySelection(categories.keyAt(i), categories.valueAt(i).isChecked());
                }
                update.addSelectionsOf(user);
                _dataProvider.updateUser(update, true);
            });
            list.addView(save);
        }
        return scroll;
    }

    /**
     * Adds a themed switch, with the given text and state, to the end of list. It returns the
     * switch so callers can keep it or attach a listener.
     */
    private SwitchCompat addSwitch(ViewGroup list, String text, boolean checked) {
        SwitchCompat toggle = new SwitchCompat(requireContext());
        toggle.setText(text);
        toggle.setChecked(checked);
        _switchThemeHelper.setSwitchColors(toggle);
        list.addView(toggle);
        return toggle;
    }
}
