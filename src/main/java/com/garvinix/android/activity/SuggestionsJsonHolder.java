/*
 * Gson fills suggestions by field name; it stays null when the key is absent.
 */
package com.garvinix.android.activity;

import java.util.ArrayList;

/**
 * The suggestion list as saved in JSON under "suggestions".
 */
class SuggestionsJsonHolder {
    ArrayList<String> suggestions;

    SuggestionsJsonHolder(Viewer viewer) {
    }
}
