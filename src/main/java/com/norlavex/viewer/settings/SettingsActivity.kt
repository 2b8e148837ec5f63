/*
 * Wires the clear-data view to DataStore.current.clearPreferences and confirms each click with a
 * short toast; there is no confirmation step, so one tap clears.
 */
package com.norlavex.viewer.settings

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast
import com.norlavex.viewer.DataStore
import com.norlavex.viewer.R

/**
 * The settings screen: its one entry clears the app's data.
 */
class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        findViewById<View>(R.id.clear_data).setOnClickListener {
            DataStore.current.clearPreferences(this)
            // Shown only after the clear call returns.
            Toast.makeText(this, R.string.data_cleared, Toast.LENGTH_SHORT).show()
        }
    }
}
