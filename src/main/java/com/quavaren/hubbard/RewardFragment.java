/*
 * Shows one reward and carries out the way of entering that its type uses. onAttach takes the host
 * as the data provider and reads the reward from the arguments; onCreateView fills in the picture,
 * title, entry count and HTML description, then shows only the controls that type uses:
 * listen-and-win time switches with a consent box, promo-code time windows, a QR scan button or a
 * location check-in button. Every path first passes isReadyToEnter, then queues a request on the
 * provider's queue. Every success goes through entered, which raises the local entry count and
 * tells the provider. The views kept in fields are set in onCreateView and read later by the click
 * and result handlers.
 */
package com.quavaren.hubbard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.hubbard.data.CheckRewardResponse;
import com.quavaren.hubbard.data.Reward;
import com.quavaren.hubbard.data.SectionOrRow;
import com.quavaren.hubbard.data.User;
import com.quavaren.hubbard.databinding.ItemRewardPromoTime2Binding;
import com.quavaren.hubbard.geolocation.GeolocationListActivity;
import com.quavaren.hubbard.time.DayModel;
import com.quavaren.hubbard.time.RecyclerViewDataAdapter;
import com.quavaren.hubbard.time.TimeModel;
import com.quavaren.hubbard.util.SwitchThemeHelper;
import com.quavaren.hubbard.volley.GeolocationRewardCheckRequest;
import com.quavaren.hubbard.volley.HubbardVolleyError;
import com.quavaren.hubbard.volley.PromoCodeRewardCheckRequest;
import com.quavaren.hubbard.volley.PromoNotificationRequest;
import com.quavaren.hubbard.volley.QrCodeRewardCheckRequest;
import com.quavaren.hubbard.volley.RegisterDeviceLocationServiceRequest;
import com.quavaren.hubbard.widget.PieProgressDrawable;
import com.quavaren.qrreader.QrReaderActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One reward: its picture, state and description, and the way in that its type takes: entering,
 * with the chosen times for listen-and-win; a promo code in its time windows; a scanned QR code; or
 * a check-in at one of its locations.
 */
public class RewardFragment extends Fragment {
    /**
     * Key under which newInstance stores the Parcelable reward and onAttach reads it back.
     */
    private static final String ARG_REWARD = "reward";
    /**
     * Matched in onActivityResult; it only has to differ from REQUEST_LOCATION.
     */
    private static final int REQUEST_SCAN = 1;
    /**
     * Matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION = 2;
    /**
     * A promo-code time's key, its date and time in the station's time zone, also sent with the
     * code.
     */
    private static final String PROMO_TIME_FORMAT = "yyyy-MM-dd HH:mm";

    private HubbardDataProvider _dataProvider;
    private Reward _reward;
    private RecyclerView _times;
    private CheckBox _notifications;
    private TextView _status;
    /**
     * This listener's entries, one more with each that the server accepts.
     */
    private int _entries;

    /**
     * The reward travels in the arguments bundle, so it is there again when the system recreates
     * the fragment; create the fragment here rather than through the constructor.
     */
    public static RewardFragment newInstance(Reward reward) {
        Bundle args = new Bundle(1);
        args.putParcelable(ARG_REWARD, reward);
        RewardFragment fragment = new RewardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement HubbardDataProvider, or this cast throws
        // ClassCastException at attach time.
        _dataProvider = (HubbardDataProvider) context;
        // Read before onCreateView, which uses _reward throughout.
        _reward = requireArguments().getParcelable(ARG_REWARD);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reward, container, false);
        ((NetworkImageView) view.findViewById(R.id.image_reward)).setImageUrl(_reward.getPhoto(), _dataProvider.getImageLoader());
        ((TextView) view.findViewById(R.id.text_reward_title)).setText(_reward.getTitle());
        _status = view.findViewById(R.id.text_reward_status);
        // Starts from the reward's count; entered raises only this copy, so the status can change
        // without reloading the reward.
        _entries = _reward.getEntries();
        showEntries();
        WebView description = view.findViewById(R.id.web_reward_description);
        description.setWebViewClient(new RewardWebViewClient(this));
        // With a null base URL, the description HTML is loaded from the string as UTF-8 text.
        description.loadDataWithBaseURL(null, _reward.getRawDescription(), "text/html", "utf-8", null);

        _times = view.findViewById(R.id.list_reward_times);
        _times.setLayoutManager(new LinearLayoutManager(requireContext()));
        _notifications = view.findViewById(R.id.check_reward_notifications);
        View enter = view.findViewById(R.id.button_reward_enter);
        // Only rewards without their own way in show Enter; promo-code, QR and geolocation rewards
        // use the controls set up below.
        enter.setVisibility(_reward.isPromoCode() || _reward.isQrCode() || _reward.isGeolocation() ? View.GONE : View.VISIBLE);
        // A time-based reward opens once its listening goal is reached.
        enter.setEnabled(!_reward.isTimeBased() || _reward.isAchieved());
        enter.setOnClickListener(v -> enter());
        // For listen-and-win, showListenAndWinTimes overrides the enabled state set above and ties
        // Enter to the consent box.
        if (_reward.isDmr()) {
            showListenAndWinTimes(view, enter);
        } else if (_reward.isPromoCode()) {
            showPromoCodeTimes();
        }

        // Scan and check-in both pass isReadyToEnter first, so a logged-out user is sent to log in
        // instead of scanning or checking in.
        show(view.findViewById(R.id.button_reward_scan), _reward.isQrCode(), v -> {
            if (isReadyToEnter()) {
                startActivityForResult(new Intent(requireContext(), QrReaderActivity.class), REQUEST_SCAN);
            }
        });
        show(view.findViewById(R.id.button_reward_check_in), _reward.isGeolocation(), v -> {
            if (isReadyToEnter()) {
                checkInHere();
            }
        });
        // The locations button depends only on the reward having locations, not on its type; the
        // click lambda captures this list.
        List<Reward.Geolocation> locations = _reward.getLocations();
        show(view.findViewById(R.id.button_reward_locations), locations != null && !locations.isEmpty(),
                v -> startActivity(GeolocationListActivity.createIntent(requireContext(), locations)));
        return view;
    }

    /**
     * Hidden buttons still get their listener, but a view that is GONE cannot be tapped.
     */
    private static void show(View view, boolean shown, View.OnClickListener listener) {
        view.setVisibility(shown ? View.VISIBLE : View.GONE);
        view.setOnClickListener(listener);
    }

    /**
     * The days and times to choose from. After logging in for this reward, the times chosen before
     * come back.
     */
    private void showListenAndWinTimes(View view, View enter) {
        Reward.ListenAndWinFields fields = _reward.getListenAndWinFields();
        // Choices held by the provider win over the reward's own user times. isReadyToEnter passes
        // them to showLoginForReward before a login, so the switches can come back as the user
        // left them.
        Reward.ListenAndWinFields chosen = _dataProvider.getListenAndWinFields() != null ? _dataProvider.getListenAndWinFields() : fields;
        ArrayList<DayModel> days = new ArrayList<>();
        for (Reward.DailyTimes day : fields.getTimes()) {
            ArrayList<TimeModel> times = new ArrayList<>();
            for (Reward.KeyAndValue time : day.getTimes()) {
                // A time starts switched on only if its key is among the chosen user times.
                times.add(new TimeModel(time.getValue(), time.getKey(), chosen.getUserTimes().contains(time.getKey())));
            }
            days.add(new DayModel(day.getDay(), times));
        }
        // Whether a user is logged in is passed once, when the adapter is built.
        _times.setAdapter(new RecyclerViewDataAdapter(requireContext(), days, _dataProvider.getCurrentUser() != null,
                new SwitchThemeHelper(requireContext(), _dataProvider.getAppConfig().getLinkColor())));

        CheckBox consent = view.findViewById(R.id.check_reward_consent);
        consent.setVisibility(View.VISIBLE);
        consent.setText(fields.getConsentLabel());
        // From here on, consent alone drives Enter: unchecking the box disables entering again.
        consent.setOnCheckedChangeListener((button, checked) -> enter.setEnabled(checked));
        // Enter starts disabled for every listen-and-win reward, even an achieved time-based one,
        // until consent is checked.
        enter.setEnabled(false);
        showNotificationsBox(fields.isNotificationCheckboxAllowed(), chosen.isNotificationEnabled());
    }

    /**
     * The times a switch is on for; each switch carries its time's tag.
     */
    private static ArrayList<String> getChosenTimes(View view, ArrayList<String> times) {
        // Walks the view tree depth-first, so it finds switches at any depth. Only views present
        // in the tree are visited, which for a RecyclerView means its laid-out rows.
        if (view instanceof SwitchCompat) {
            if (((SwitchCompat) view).isChecked()) {
                times.add((String) view.getTag());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                getChosenTimes(((ViewGroup) view).getChildAt(i), times);
            }
        }
        // Returns the list it was given, so callers pass a fresh empty one.
        return times;
    }

    private Reward.ListenAndWinFields getChosenListenAndWinFields() {
        Reward.ListenAndWinFields fields = _reward.getListenAndWinFields();
        // A copy of the reward's fields in which only the user times and the notification flag are
        // replaced by what is on screen. isReadyToEnter hands it to the login flow.
        return new Reward.ListenAndWinFields(fields.getRegistrationBanner(), fields.getRegistrationTitle(),
                fields.getRegistrationDescription(), fields.getConsentLabel(), fields.getConsentTerms(), fields.getEntryMessage(),
                fields.getTimes(), getChosenTimes(_times, new ArrayList<>()), fields.isNotificationCheckboxAllowed(),
                _notifications.isChecked());
    }

    /**
     * A date header over its time windows, or, for a plain promo code, one row without a time.
     */
    private void showPromoCodeTimes() {
        Reward.PromoCodeFields fields = _reward.getPromoCodeFields();
        List<SectionOrRow> items = new ArrayList<>();
        // Time windows are listed only for an advanced promo code that has times; any other promo
        // code gets one keyless row.
        if (_reward.isAdvancedPromoCode() && fields.getTimes() != null) {
            List<String> dates = new ArrayList<>(fields.getTimes().getDateTimes().keySet());
            // Dates are sorted as strings, which is date order for the yyyy-MM-dd form that bind
            // parses; the times under each date keep the order they came in.
            Collections.sort(dates);
            for (String date : dates) {
                items.add(SectionOrRow.createSection(date));
                for (String time : fields.getTimes().getDateTimes().get(date)) {
                    // The row key is the date and time joined by one space: the shape
                    // PROMO_TIME_FORMAT parses and bind splits apart.
                    items.add(SectionOrRow.createRow(date + " " + time));
                }
            }
        } else {
            // A null key marks the plain promo code; bind treats that row as always open, with no
            // time.
            items.add(SectionOrRow.createRow(null));
        }
        _times.setAdapter(new PromoTimeAdapter(items));
        // fields may be null here, and then both flags fall back to false and the box is hidden.
        showNotificationsBox(fields != null && fields.isNotificationCheckboxAllowed(), fields != null && fields.isNotificationEnabled());
    }

    private void showNotificationsBox(boolean allowed, boolean enabled) {
        _notifications.setVisibility(allowed ? View.VISIBLE : View.GONE);
        // setChecked runs before this call sets the listener, so showing the stored state sends no
        // request; each later toggle sends one.
        _notifications.setChecked(enabled);
        _notifications.setOnCheckedChangeListener((button, checked) -> _dataProvider.getRequestQueue().add(
                new PromoNotificationRequest(url(R.string.api_reward_notifications_format), _reward.getId(), checked,
                        this::showMessage, this::showError)));
    }

    /**
     * Sends the user to log in, or to complete the profile the reward needs, and back here after.
     */
    private boolean isReadyToEnter() {
        User user = _dataProvider.getCurrentUser();
        // With no user, the current listen-and-win choices go along with the login request so they
        // are not lost.
        if (user == null) {
            _dataProvider.showLoginForReward(_reward.getId(), _reward.isDmr() ? getChosenListenAndWinFields() : null);
            return false;
        }
        // A logged-in user is still held back when the reward needs a complete profile and theirs
        // is not.
        if (_reward.isCompleteProfileRequired() && !user.isRewardProfileComplete()) {
            _dataProvider.showEditProfileFromReward(_reward.getId());
            return false;
        }
        return true;
    }

    private void enter() {
        if (!isReadyToEnter()) {
            return;
        }
        // The provider's last recorded source, or SOURCE_OTHER when there is none.
        String source = _dataProvider.getLastDmrSource() != null ? _dataProvider.getLastDmrSource() : Reward.SOURCE_OTHER;
        // Listen-and-win sends the switched-on times and the notification flag; other rewards send
        // the user's opt-in selections. getCurrentUser is non-null because isReadyToEnter passed.
        Request<String> request = _reward.isDmr()
                ? _reward.getDmrEnterRequest(url(R.string.api_reward_enter_format), source,
                        getChosenTimes(_times, new ArrayList<>()), _notifications.isChecked(), this::entered, this::showError)
                : _reward.getEnterRequest(url(R.string.api_reward_enter_format), source,
                        _dataProvider.getCurrentUser().getOptInSelections(), this::entered, this::showError);
        _dataProvider.getRequestQueue().add(request);
    }

    /**
     * Every successful entry or check-in ends here: it shows the server's message, adds one to the
     * local count and reports the reward to the provider.
     */
    private void entered(String message) {
        showMessage(message);
        _entries++;
        showEntries();
        _dataProvider.onRewardEntered(_reward);
    }

    private void showEntries() {
        // The status is built from the raw requirement and the local count; a reward that started
        // at 1 entry reads 3 after two successes.
        _status.setText(getString(R.string.reward_entries_format, _reward.getRawRequirement(), _entries));
    }

    private void checkedIn(CheckRewardResponse response) {
        // Check-ins reuse the entry path with the message from their response.
        entered(response.getMessage());
    }

    private void checkInHere() {
        // With permission already granted, the location goes out at once; otherwise the answer
        // arrives in onRequestPermissionsResult, which sends the location if it was granted.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            sendLocation();
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
    }

    @SuppressLint("MissingPermission")
    private void sendLocation() {
        LocationManager locationManager = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider's last cached fix is read, and no fresh fix is requested, so
        // without a cached fix the user sees the unknown-location message.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            showMessage(getString(R.string.reward_location_unknown));
        } else {
            _dataProvider.getRequestQueue().add(new GeolocationRewardCheckRequest(url(R.string.api_geolocation_check_format),
                    _reward.getId(), location, this::checkedIn, this::showError));
        }
    }

    /**
     * The answer sets whether the station may use this device's location, so the server is told.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_LOCATION) {
            // A cancelled permission request gives empty results, which counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // The server is told the outcome either way; its response and any error are ignored.
            _dataProvider.getRequestQueue().add(new RegisterDeviceLocationServiceRequest(requireContext(),
                    url(R.string.api_device_location_format), granted, response -> { }, error -> { }));
            if (granted) {
                sendLocation();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a scan that finished with RESULT_OK and returned data is checked; a cancelled scan
        // does nothing.
        if (requestCode == REQUEST_SCAN && resultCode == Activity.RESULT_OK && data != null) {
            _dataProvider.getRequestQueue().add(new QrCodeRewardCheckRequest(url(R.string.api_qr_code_check_format),
                    _reward.getId(), data.getStringExtra(QrReaderActivity.EXTRA_CODE), this::checkedIn, this::showError));
        }
    }

    /**
     * Links in the description open in the browser.
     */
    void showWebsiteExternal(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private String url(int format) {
        // Each API format string takes the provider's API domain as its one argument.
        return getString(format, _dataProvider.getApiDomain());
    }

    private void showMessage(String message) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
    }

    private void showError(VolleyError error) {
        // A HubbardVolleyError shows its own message; any other error shows the generic reward
        // error text.
        showMessage(error instanceof HubbardVolleyError ? error.getMessage() : getString(R.string.reward_error));
    }

    /**
     * Date headers and promo-code time windows. A window is open from its time for the reward's
     * time limit; the pie fills as it passes, and a window already checked into shows its mark.
     */
    private class PromoTimeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<SectionOrRow> _items;

        PromoTimeAdapter(List<SectionOrRow> items) {
            _items = items;
        }

        @Override
        public int getItemViewType(int position) {
            // View type 1 is a time row, 0 a date header.
            return _items.get(position).isRow() ? 1 : 0;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Headers reuse the nav row layout, which onBindViewHolder casts to a TextView. The
            // empty anonymous subclass is needed because ViewHolder is abstract.
            return viewType == 1 ? new PromoTimeHolder(ItemRewardPromoTime2Binding.inflate(inflater, parent, false))
                    : new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_nav, parent, false)) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            SectionOrRow item = _items.get(position);
            if (!item.isRow()) {
                ((TextView) holder.itemView).setText(item.getSection());
            } else {
                bind(((PromoTimeHolder) holder).binding, item.getRow());
            }
        }

        @Override
        public int getItemCount() {
            return _items.size();
        }

        private class PromoTimeHolder extends RecyclerView.ViewHolder {
            final ItemRewardPromoTime2Binding binding;

            PromoTimeHolder(ItemRewardPromoTime2Binding binding) {
                super(binding.getRoot());
                this.binding = binding;
            }
        }

        private void bind(ItemRewardPromoTime2Binding binding, String key) {
            Reward.PromoCodeFields fields = _reward.getPromoCodeFields();
            long start = 0;
            // Window length in milliseconds: a 30-minute limit gives 1,800,000.
            long window = fields == null ? 0 : fields.getTimeLimitMinutes() * 60000L;
            if (key != null) {
                SimpleDateFormat format = new SimpleDateFormat(PROMO_TIME_FORMAT, Locale.US);
                // A non-null key exists only when the times exist, so fields is non-null here. The
                // key is read in the time zone given with the times, so it means the same instant
                // on any device.
                format.setTimeZone(TimeZone.getTimeZone(fields.getTimes().getTimezone()));
                try {
                    start = format.parse(key).getTime();
                } catch (ParseException e) {
                    // An unreadable key gets start = Long.MAX_VALUE, so now >= start fails and the
                    // row shows closed with an empty pie.
                    start = Long.MAX_VALUE;
                }
            }
            long now = System.currentTimeMillis();
            // Open while now falls in [start, start + window); the keyless row is always open.
            boolean open = key == null || (now >= start && now < start + window);
            String[] dateAndTime = key == null ? null : key.split(" ");
            // Past check-ins are looked up by the key's date, and the row's time is then matched
            // within that date's list.
            List<String> entered = dateAndTime == null || fields.getUserEntries() == null ? null : fields.getUserEntries().get(dateAndTime[0]);
            boolean checkedIn = entered != null && entered.contains(dateAndTime[1]);

            binding.setItemKey(key);
            binding.textPromoTime.setText(dateAndTime == null ? "" : dateAndTime[1]);
            PieProgressDrawable progress = new PieProgressDrawable();
            progress.setColor(_dataProvider.getAppConfig().getLinkColor());
            progress.setBackgroundColor(Color.LTGRAY);
            // With a 30-minute window that opened 12 minutes ago, the pie is 12 * 100 / 30 = 40
            // percent; a closed window shows 100 once it has passed and 0 before it starts.
            progress.setPercent(key == null ? 0 : open ? (now - start) * 100f / window : now >= start ? 100 : 0);
            binding.setItemProgress(progress);
            binding.imagePromoTime.setImageDrawable(progress);
            binding.imagePromoTimeCheck.setVisibility(checkedIn ? View.VISIBLE : View.GONE);
            binding.textPromoTimeRemaining.setText(key != null && open
                    ? getString(R.string.reward_minutes_left_format, (start + window - now + 59999) / 60000) : "");
            // The code input and button work only while the window is open and not yet checked
            // into.
            binding.inputPromoTime.setEnabled(open && !checkedIn);
            binding.buttonPromoTime.setEnabled(open && !checkedIn);
            binding.buttonPromoTime.setOnClickListener(v -> {
                if (isReadyToEnter()) {
                    // The typed code is trimmed and sent with the row key, which is null for a
                    // plain promo code.
                    _dataProvider.getRequestQueue().add(new PromoCodeRewardCheckRequest(url(R.string.api_promo_code_check_format),
                            _reward.getId(), String.valueOf(binding.inputPromoTime.getText()).trim(), key, response -> {
                                // On success this row is marked and locked at once, without
                                // rebinding, and then the shared entry path runs.
                                binding.imagePromoTimeCheck.setVisibility(View.VISIBLE);
                                binding.buttonPromoTime.setEnabled(false);
                                checkedIn(response);
                            }, RewardFragment.this::showError));
                }
            });
        }
    }
}
