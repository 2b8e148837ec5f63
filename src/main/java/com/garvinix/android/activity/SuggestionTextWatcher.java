/*
 * Acts only after each edit to the URL field is applied: the clear button is updated first, then
 * the suggestions are refiltered; the before and during callbacks do nothing.
 */
package com.garvinix.android.activity;

import android.text.Editable;
import android.text.TextWatcher;

class SuggestionTextWatcher implements TextWatcher {
    private final Viewer viewer;

    SuggestionTextWatcher(Viewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        viewer.updateClearButton();
        viewer.filterSuggestions();
    }
}
