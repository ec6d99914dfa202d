/*
 * Builds an AlertDialog from values kept in the fragment's arguments, so the text, buttons and
 * theme survive recreation while the listener, held only in a field, does not. The public
 * factories fill a Bundle and pass it to one private factory that adds the cancel flag.
 * setNormalTheme writes into those same arguments, so it must be called after a factory, and
 * onCreateDialog reads them back each time the dialog is built.
 */
package com.jacobsmedia.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

/**
 * A message with an OK button and, when asked for, a Cancel button. The listener hears which one
 * was pressed; it is not kept when the dialog is recreated.
 */
public class AlertDialogFragment extends DialogFragment {
    /**
     * A message is stored either as a resource id under ARG_MESSAGE_RES or as text under
     * ARG_MESSAGE; whichever key is present decides what is shown.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_MESSAGE_RES = "messageRes";
    private static final String ARG_SHOW_CANCEL = "showCancel";
    private static final String ARG_THEME = "theme";

    /**
     * Null until set and null again after recreation; both button handlers check it, so the
     * buttons then only close the dialog.
     */
    private AlertDialogFragmentListener _listener;

    public interface AlertDialogFragmentListener {
        void onAlertDialogPositiveButton(AlertDialogFragment dialog);

        void onAlertDialogNegativeButton(AlertDialogFragment dialog);
    }

    public static AlertDialogFragment newInstance(int messageRes, boolean showCancel) {
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE_RES, messageRes);
        // No title is stored on this path, so the dialog has none.
        return newInstance(args, showCancel);
    }

    public static AlertDialogFragment newInstance(String message, boolean showCancel) {
        return newInstance(null, message, showCancel);
    }

    public static AlertDialogFragment newInstance(String title, String message, boolean showCancel) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        return newInstance(args, showCancel);
    }

    private static AlertDialogFragment newInstance(Bundle args, boolean showCancel) {
        args.putBoolean(ARG_SHOW_CANCEL, showCancel);
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The app theme the dialog takes its look from.
     */
    public AlertDialogFragment setNormalTheme(int themeRes) {
        // Returns this so it can be chained straight after a factory call.
        getArguments().putInt(ARG_THEME, themeRes);
        return this;
    }

    public void setAlertDialogFragmentListener(AlertDialogFragmentListener listener) {
        _listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // 0 when setNormalTheme was never called, and then the dialog is built on the host context
        // as it is.
        int theme = args.getInt(ARG_THEME);
        AlertDialog.Builder builder = new AlertDialog.Builder(theme != 0 ? new ContextThemeWrapper(requireContext(), theme) : requireContext())
                .setTitle(args.getString(ARG_TITLE))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (_listener != null) {
                            _listener.onAlertDialogPositiveButton(AlertDialogFragment.this);
                        }
                    }
                });
        // Presence of the key, not its value, decides, so the resource id always wins after the
        // int factory.
        if (args.containsKey(ARG_MESSAGE_RES)) {
            builder.setMessage(args.getInt(ARG_MESSAGE_RES));
        } else {
            builder.setMessage(args.getString(ARG_MESSAGE));
        }
        // A missing flag reads as false, which gives a dialog with only OK.
        if (args.getBoolean(ARG_SHOW_CANCEL)) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (_listener != null) {
                        _listener.onAlertDialogNegativeButton(AlertDialogFragment.this);
                    }
                }
            });
        }
        return builder.create();
    }
}
