/*
 * Builds one of three account forms in code, chosen by the mode argument: a login form, or one
 * profile form shared by registration and editing. Fields and buttons are appended in order to the
 * layout_account container through addField and addButton, and each button's listener validates
 * with check before handing the values to the HubbardDataProvider the host activity must
 * implement. The social registration response is kept only in a field set by newInstance, not in
 * the arguments, so it does not survive recreation.
 */
package com.quavaren.hubbard;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.quavaren.hubbard.data.AppConfig;
import com.quavaren.hubbard.data.SocialRegistrationResponse;
import com.quavaren.hubbard.data.User;
import com.quavaren.hubbard.data.UserUpdate;
import com.quavaren.hubbard.util.DateTextWatcher;
import com.quavaren.hubbard.util.TextInputLayoutHelper;

import java.util.List;

/**
 * The account forms: log in, register (maybe filled from a social sign-in), and edit the profile.
 * Each sends what it collects through the HubbardDataProvider.
 */
public class AccountFragment extends Fragment {
    /**
     * Mode values stored in the arguments; onCreateView treats anything other than LOG_IN as a
     * profile form, and only REGISTER as registration.
     */
    public static final int LOG_IN = 0;
    public static final int REGISTER = 1;
    public static final int EDIT_PROFILE = 2;

    private static final String ARG_MODE = "mode";
    /**
     * addField compares a field's input type with EMAIL to tell ErrorTextWatcher whether the field
     * holds an email address.
     */
    private static final int EMAIL = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
    private static final int PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;

    private HubbardDataProvider _dataProvider;
    private SocialRegistrationResponse _socialRegistrationResponse;
    /**
     * Set in onCreateView before any add method runs, since every field, button, box and message
     * is added to it.
     */
    private ViewGroup _form;

    /**
     * A registration form starts from the social account's profile when one is given.
     */
    public static AccountFragment newInstance(int mode, SocialRegistrationResponse socialRegistrationResponse) {
        Bundle args = new Bundle(1);
        args.putInt(ARG_MODE, mode);
        AccountFragment fragment = new AccountFragment();
        fragment.setArguments(args);
        fragment._socialRegistrationResponse = socialRegistrationResponse;
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host activity does not implement
        // HubbardDataProvider.
        _dataProvider = (HubbardDataProvider) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);
        _form = view.findViewById(R.id.layout_account);
        int mode = requireArguments().getInt(ARG_MODE);
        if (mode == LOG_IN) {
            EditText email = addField(R.string.account_email, EMAIL, null);
            EditText password = addField(R.string.account_password, PASSWORD, null);
            addButton(R.string.account_log_in, v -> {
                // The single & runs both checks even when the first fails, so both fields show
                // their errors in one press.
                if (check(email, Patterns.EMAIL_ADDRESS.matcher(email.getText()).matches(), R.string.account_email_invalid)
                        & check(password, password.length() > 0, R.string.account_required)) {
                    _dataProvider.userLogIn(email.getText().toString(), password.getText().toString());
                }
            });
            addButton(R.string.account_forgot_password, v -> _dataProvider.showResetPassword());
            addButton(R.string.account_facebook, v -> _dataProvider.facebookLogIn());
            // The Twitter button appears only when the host reports Twitter as enabled.
            if (_dataProvider.isTwitterEnabled()) {
                addButton(R.string.account_twitter, v -> _dataProvider.twitterLogIn());
            }
            addButton(R.string.account_register, v -> _dataProvider.showRegister());
        } else {
            showProfileForm(mode == REGISTER);
        }
        return view;
    }

    private void showProfileForm(boolean register) {
        AppConfig appConfig = _dataProvider.getAppConfig();
        // Registration starts with no user; editing prefills from the user currently logged in.
        User user = register ? null : _dataProvider.getCurrentUser();
        SocialRegistrationResponse social = _socialRegistrationResponse;
        // Only a plain registration offers social sign-up and the station's custom text; a form
        // already filled from a social account skips them.
        if (register && social == null) {
            if (appConfig != null && !TextUtils.isEmpty(appConfig.getCustomRegistrationPopupText())) {
                TextView message = new TextView(requireContext());
                message.setText(appConfig.getCustomRegistrationPopupText());
                _form.addView(message);
            }
            addButton(R.string.account_register_facebook, v -> _dataProvider.showRegisterTryFacebook());
            if (_dataProvider.isTwitterEnabled()) {
                addButton(R.string.account_register_twitter, v -> _dataProvider.showRegisterTryTwitter());
            }
        }
        // Prefill takes the user first, then the social profile, then nothing; for registration
        // the user is null, so social values are used when present.
        EditText firstName = addField(R.string.account_first_name, TEXT,
                user != null ? user.getFirstName() : social != null ? social.getFirstName() : null);
        EditText lastName = addField(R.string.account_last_name, TEXT,
                user != null ? user.getLastName() : social != null ? social.getLastName() : null);
        EditText email = addField(R.string.account_email, EMAIL,
                user != null ? user.getEmail() : social != null ? social.getEmail() : null);
        // A social account signs in without a password.
        EditText password = register && social == null ? addField(R.string.account_password, PASSWORD, null) : null;
        // Registration takes no phone; a reward's complete profile needs one.
        EditText phone = register ? null : addField(R.string.account_phone, InputType.TYPE_CLASS_PHONE, user.getPhone());
        // Address, city, state and zip come only from the user, so a social registration leaves
        // them blank.
        EditText address = addField(R.string.account_address, TEXT, user != null ? user.getAddress() : null);
        EditText city = addField(R.string.account_city, TEXT, user != null ? user.getCity() : null);
        EditText state = addField(R.string.account_state, TEXT, user != null ? user.getState() : null);
        EditText zip = addField(R.string.account_zip, InputType.TYPE_CLASS_NUMBER, user != null ? user.getZip() : null);
        // DateTextWatcher is attached before the saved date is set, so the stored date passes
        // through the watcher like typed text.
        EditText birthday = addField(R.string.account_birthday, InputType.TYPE_CLASS_NUMBER, null);
        birthday.addTextChangedListener(new DateTextWatcher(birthday));
        if (user != null) {
            birthday.setText(user.getDateOfBirth());
        }

        // Opt-in boxes appear only when registering with a config that has them; the same OptInBox
        // objects are later handed to registerUser.
        List<AppConfig.OptInBox> optInBoxes = register && appConfig != null ? appConfig.getOptInBoxes() : null;
        if (optInBoxes != null) {
            for (AppConfig.OptInBox optInBox : optInBoxes) {
                CheckBox box = new CheckBox(requireContext());
                box.setText(optInBox.getOptInLabel());
                box.setChecked(optInBox.getOptInDefault());
                // Copies the box's starting state into the object, so an untouched box is sent
                // with its default.
                optInBox.setIsSelected(box.isChecked());
                box.setOnCheckedChangeListener((button, checked) -> optInBox.setIsSelected(checked));
                _form.addView(box);
            }
        }

        addButton(register ? R.string.account_register : R.string.account_save, v -> {
            // Again the single & marks every invalid field in one press; a null password, as on
            // the social and edit forms, counts as valid.
            if (check(firstName, firstName.length() > 0, R.string.account_required)
                    & check(lastName, lastName.length() > 0, R.string.account_required)
                    & check(email, Patterns.EMAIL_ADDRESS.matcher(email.getText()).matches(), R.string.account_email_invalid)
                    & (password == null || check(password, password.length() > 0, R.string.account_required))
                    & check(birthday, User.validateDateOfBirth(birthday.getText().toString().trim()), R.string.account_birthday_invalid)) {
                if (register) {
                    // The password goes as null for a social registration, and country is always
                    // null here.
                    _dataProvider.registerUser(text(firstName), text(lastName), text(email), password == null ? null : text(password),
                            text(address), text(city), text(state), text(zip), null, text(birthday), optInBoxes, social);
                } else {
                    // Nickname and gender are not on the form, so they are carried over from the
                    // current user, which addSelectionsOf is also given before the update is sent
                    // with progress shown.
                    UserUpdate update = new UserUpdate(text(firstName), text(lastName), user.getNickname(), text(birthday),
                            user.getGender(), text(email), text(phone), text(address), text(city), text(state), text(zip));
                    update.addSelectionsOf(user);
                    _dataProvider.updateUser(update, true);
                }
            }
        });
    }

    private static String text(EditText field) {
        // Trimmed, so leading and trailing spaces never reach the server.
        return field.getText().toString().trim();
    }

    private EditText addField(int hint, int inputType, String value) {
        // Each field gets its own TextInputLayout, which check finds again through
        // TextInputLayoutHelper to show its error.
        TextInputLayout layout = new TextInputLayout(requireContext());
        layout.setHint(getString(hint));
        EditText field = new TextInputEditText(layout.getContext());
        field.setInputType(inputType);
        field.setText(value);
        layout.addView(field);
        field.addTextChangedListener(new ErrorTextWatcher(field, inputType == EMAIL));
        _form.addView(layout);
        return field;
    }

    private void addButton(int text, View.OnClickListener listener) {
        Button button = new Button(requireContext());
        button.setText(text);
        button.setOnClickListener(listener);
        _form.addView(button);
    }

    /**
     * Shows the error on the field's layout when the value is not valid.
     */
    private boolean check(EditText field, boolean valid, int error) {
        // Only sets an error and never clears one; returns valid unchanged so checks can be
        // combined with &.
        if (!valid) {
            TextInputLayoutHelper.getTextInputLayout(field).setError(getString(error));
        }
        return valid;
    }
}
