/*
 * Rewrites an EditText's contents as MM/DD/YYYY while the user types. On each change it keeps only
 * the digits and pads short input with spaces. Once eight digits exist, it clamps the month to
 * 1–12, the year to 1900–2100 and the day to that month's length. It then writes the result back
 * and places the cursor. The current field holds the last text written, so the onTextChanged call
 * caused by its own setText is recognised and does not loop.
 */
package com.quavaren.hubbard.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Calendar;
import java.util.Locale;

public class DateTextWatcher implements TextWatcher {
    /**
     * Holds eight spaces, one per digit slot of MMDDYYYY; substring(n) pads n typed digits out to
     * eight characters, so the slash positions always exist.
     */
    private static final String FILL_STRING = "        ";
    private final EditText _editText;

    private Calendar cal = Calendar.getInstance();
    /**
     * Last formatted text written to the field, or empty before the first edit.
     */
    private String current = "";

    public DateTextWatcher(EditText editText) {
        _editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!s.toString().equals(current)) {
            String enteredDigits = s.toString().replaceAll("[^\\d]", "");
            String currentDigits = current.replaceAll("[^\\d]", "");

            // The cursor goes after the last digit plus one for each slash passed: the loop adds
            // one at 2 digits and one at 4. For example, 5 digits give 5+2=7, just after
            // "12/25/2".
            int cursorPosition = enteredDigits.length();
            for (int i = 2; i <= enteredDigits.length() && i < 6; i += 2) {
                cursorPosition++;
            }
            // Fix for when a number is removed
            if (enteredDigits.equals(currentDigits)) {
                cursorPosition--;
            }

            String numericString;
            if (enteredDigits.length() != 0) {
                if (enteredDigits.length() < 8) {
                    // For example, "1225" becomes "1225    ", which is shown as "12/25/    " with
                    // the cursor at 6.
                    numericString = enteredDigits + FILL_STRING.substring(enteredDigits.length());
                } else {
                    // Only the first eight digits are read, so any extra typed digits are dropped.
                    int month = Integer.parseInt(enteredDigits.substring(0, 2));
                    int day = Integer.parseInt(enteredDigits.substring(2, 4));
                    int year = Integer.parseInt(enteredDigits.substring(4, 8));

                    if (month > 12) {
                        month = 12;
                    } else if (month < 1) {
                        month = 1;
                    }
                    // Month and year are set before reading the day limit, since February's length
                    // depends on the year. The day goes to the 1st first, so that today's 31st
                    // does not roll a shorter month into the next.
                    cal.set(Calendar.DATE, 1);
                    cal.set(Calendar.MONTH, month - 1);
                    if (year < 1900) {
                        year = 1900;
                    } else if (year > 2100) {
                        year = 2100;
                    }
                    cal.set(Calendar.YEAR, year);
                    // The maximum follows the month and year just set: 02/30/2023 clamps to 28,
                    // and 02/30/2024 clamps to 29.
                    day = (day > cal.getActualMaximum(Calendar.DATE)) ? cal.getActualMaximum(Calendar.DATE) : day;
                    // A day typed as 00 becomes 01.
                    if (day < 1) {
                        day = 1;
                    }
                    numericString = String.format(Locale.US, "%02d%02d%04d", month, day, year);
                }
                String dateString = String.format("%s/%s/%s",
                        numericString.substring(0, 2),
                        numericString.substring(2, 4),
                        numericString.substring(4, 8));

                current = dateString;
            } else {
                current = "";
                // An empty field resets the cursor to the start.
                cursorPosition = 0;
            }
            _editText.setText(current);
            // The cursor is clamped to the text length, because setSelection past the end throws.
            _editText.setSelection((cursorPosition < current.length()) ? cursorPosition : current.length());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }


}
