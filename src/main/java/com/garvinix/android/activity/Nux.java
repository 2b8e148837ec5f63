/*
 * Shows the welcome layout; close takes a View in the form of a click handler and finishes the
 * activity, returning to the screen that started it.
 */
package com.garvinix.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.garvinix.android.R;

/**
 * The welcome screen: a page of welcome text and a button that closes it.
 */
public class Nux extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nux);
    }

    public void close(View view) {
        finish();
    }
}
