/*
 * Filters an EditText as the user types. afterTextChanged upper-cases the content and strips every
 * character other than 0-9, A-F and space. It writes the result back only when filtering changed
 * something.
 */
package com.jalvovel.quickcheckcicada.handset;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps what is typed as upper-case hex digits (spaces allowed), so hexStringToByte can read it.
 */
public class CustomTextWatcher implements TextWatcher {
    private final EditText editText;

    public CustomTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String hex = s.toString().toUpperCase().replaceAll("[^0-9A-F ]", "");
        // The equality check stops recursion: setText fires afterTextChanged again, but the second
        // pass finds the text already clean and leaves it alone.
        if (!hex.equals(s.toString())) {
            editText.setText(hex);
            // Moves the cursor to the end of the rewritten text; for example, typing "a1g" becomes
            // "A1G", then "A1", with the cursor after "1".
            editText.setSelection(hex.length());
        }
    }
}
