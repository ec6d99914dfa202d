/*
 * Clears the error shown on the TextInputLayout around an EditText once the user types acceptable
 * text. Only afterTextChanged does any work.
 */
package com.quavaren.hubbard;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.quavaren.hubbard.util.TextInputLayoutHelper;

public class ErrorTextWatcher implements TextWatcher {

    private final TextInputLayout _textInputLayout;
    private final boolean _checkEmailAddress;

    public ErrorTextWatcher(EditText editText, boolean checkEmailAddress) {
        // The layout is looked up once, at construction. If it is null, the watcher never does
        // anything.
        _textInputLayout = TextInputLayoutHelper.getTextInputLayout(editText);
        _checkEmailAddress = checkEmailAddress;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // nothing
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (_textInputLayout != null) {
            // Emptying the field leaves the error in place. Only a non-empty text can clear an
            // error that is currently enabled.
            if (_textInputLayout.isErrorEnabled() && s.length() > 0) {
                if (!_checkEmailAddress || Patterns.EMAIL_ADDRESS.matcher(s).matches()) {
                    _textInputLayout.setError(null);
                    _textInputLayout.setErrorEnabled(false);
                }
            }
        }
    }
}
