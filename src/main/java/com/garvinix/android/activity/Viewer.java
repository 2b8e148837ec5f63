/*
 * Runs the viewer screen: a URL overlay with an address field, typed-ahead suggestions and a list
 * of discovered projects, drawn over a FramerView that shows the chosen project. A URL reaches
 * submitUrl from the keyboard action, a tapped suggestion or a selected project. submitUrl loads
 * it in the view, fades the overlay out and moves toward fullscreen. URLs reported through
 * onUrlChanged form a most-recent-first suggestion list, persisted as JSON in shared preferences
 * and mirrored into an ArrayAdapter whose filter drives the rows under the field. Shake and the
 * back key bring the overlay back, and multi-tap reloads the page; both gestures can be turned off
 * in preferences. The discovery service and the shake sensor are started in onResume and released
 * in onPause.
 */
package com.garvinix.android.activity;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garvinix.android.App;
import com.garvinix.android.DisplayUtil;
import com.garvinix.android.FramerListener;
import com.garvinix.android.FramerView;
import com.garvinix.android.ProjectListener;
import com.garvinix.android.R;
import com.garvinix.android.SensorController;
import com.garvinix.android.ShakeListener;
import com.garvinix.android.model.FramerProject;
import com.garvinix.android.net.ProjectDiscovery;
import com.google.gson.Gson;
import com.norlavex.viewer.MultiTapDetector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class Viewer extends Activity implements ShakeListener, FramerListener, ProjectListener, MultiTapDetector.Listener {
    SharedPreferences prefs;
    FramerView framer;
    RecyclerView discoveryList;
    ProjectDiscovery discovery;
    EditText urlEdit;
    ViewGroup urlOverlay;
    ViewGroup urlBar;
    ImageButton backButton;
    View backSpacer;
    private ImageButton clearButton;
    ViewGroup suggestionsView;
    /**
     * Starts true, so the overlay shows until the first URL is submitted.
     */
    boolean overlayVisible = true;

    private ViewGroup background;
    private View contentView;
    private boolean fullscreen = false;
    /**
     * Loaded from the no_welcome preference in onCreate, and set true once the welcome screen has
     * been started.
     */
    private boolean skipWelcome = false;
    private Handler handler = new Handler(Looper.getMainLooper());
    private LinkedList<String> suggestions;
    private ArrayAdapter<String> suggestionAdapter;
    private Filter suggestionFilter;
    private View suggestionsSeparator;
    View gradient;
    View statusFiller;

    private ServiceConnection discoveryConnection = new DiscoveryServiceConnection(this);
    /**
     * Receives the delayed messages from scheduleHide; setFullscreen cancels any pending one.
     */
    private final Handler hideHandler = new HideHandler(this);

    private MultiTapDetector touchTracker;
    private GestureDetectorCompat gestureDetector;

    private SensorController shakeDetector;

    /**
     * Moves url to the front of the list. The first case-insensitive duplicate is removed, so
     * "Foo.com" replaces an older "foo.com". The list is then cut to at most 49 entries, since
     * trimming runs while the size is 50 or more.
     */
    private void addSuggestion(String url) {
        ListIterator<String> it = suggestions.listIterator();
        while (it.hasNext()) {
            String existingSuggestion = it.next();
            if (existingSuggestion.equalsIgnoreCase(url)) {
                it.remove();
                break;
            }
        }

        suggestions.addFirst(url);
        while (suggestions.size() >= 50) {
            suggestions.removeLast();
        }

        // The adapter holds its own copy, so it is rebuilt from the list before saving.
        suggestionAdapter.clear();
        suggestionAdapter.addAll(suggestions);

        saveSuggestions();
    }

    /**
     * Shows or hides the URL overlay and dims the project to half alpha behind it. The gradient
     * and the status filler are opaque only while the overlay shows over a loading project. All
     * four fades take 300 ms. Without animation, the alphas are set at once and the back buttons
     * are updated directly.
     */
    private void setOverlayVisible(final boolean visible, boolean animated) {
        boolean wasVisible = overlayVisible;
        overlayVisible = visible;

        if (animated) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(urlOverlay, "alpha", urlOverlay.getAlpha(), visible ? 1.0f : 0.0f);
            animator.setDuration(300);
            animator.addListener(new OverlayAnimatorListener(this, visible));

            ObjectAnimator framerAnimator = ObjectAnimator.ofFloat(framer, "alpha", framer.getAlpha(), visible ? 0.5f : 1.0f);
            framerAnimator.setDuration(300);

            ObjectAnimator gradientAnimator = ObjectAnimator.ofFloat(gradient, "alpha", gradient.getAlpha(), (framer.isLoading() && visible) ? 1.0f : 0.0f);
            gradientAnimator.setDuration(300);

            ObjectAnimator fillerAnimator = ObjectAnimator.ofFloat(statusFiller, "alpha", statusFiller.getAlpha(), (!framer.isLoading() || !visible) ? 0.0f : 1.0f);
            fillerAnimator.setDuration(300);

            animator.start();
            framerAnimator.start();
            gradientAnimator.start();
            fillerAnimator.start();
        } else {
            urlOverlay.setAlpha(visible ? 1.0f : 0.0f);
            framer.setAlpha(visible ? 0.5f : 1.0f);
            gradient.setAlpha((framer.isLoading() && visible) ? 1.0f : 0.0f);
            statusFiller.setAlpha((!framer.isLoading() || !visible) ? 0.0f : 1.0f);
            updateBackButtons();
        }

        if (visible) {
            urlOverlay.setVisibility(View.VISIBLE);
            gradient.setVisibility(View.VISIBLE);
            statusFiller.setVisibility(View.VISIBLE);
            gradient.setBackgroundResource(framer.isLoading() ? R.drawable.gradient_black : R.drawable.gradient_gray);

            if (!wasVisible) {
                urlEdit.setText(stripScheme(framer.getURL()));
                urlEdit.requestFocus();
                urlEdit.setSelection(urlEdit.length());

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(urlEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        } else {
            hideKeyboard();
        }

        // Hiding the overlay means going fullscreen. While the keyboard accepts text, that change
        // is deferred 300 ms through hideHandler, matching the fades; otherwise it applies at
        // once.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText())
            scheduleHide(!visible, 300);
        else
            setFullscreen(!visible);
    }

    // True when the touch hits a discovery list row that is not tagged "*"
    private boolean isTouchOnList(MotionEvent event) {
        if (isInside(event, discoveryList)) {
            View view = discoveryList.findChildViewUnder(event.getX(), event.getY());
            if (view != null && view.getTag() != "*")
                return true;
        }
        return false;
    }

    /**
     * Compares raw screen coordinates with the view's on-screen position, using exclusive bounds.
     * For a view at y 100 that is 50 high, a touch at y 100 or at y 150 counts as outside.
     */
    public static boolean isInside(MotionEvent event, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float x = event.getRawX();
        float y = event.getRawY();
        int viewX = location[0];
        int viewY = location[1];
        return (x > viewX && x < (viewX + view.getWidth())) &&
                (y > viewY && y < (viewY + view.getHeight()));
    }

    /**
     * BIND_AUTO_CREATE starts the discovery service if it is not running; discoveryConnection
     * receives the binding callbacks.
     */
    private void bindDiscovery() {
        Intent intent = new Intent(this, ProjectDiscovery.class);
        bindService(intent, discoveryConnection, BIND_AUTO_CREATE);
    }

    /**
     * Used by suggestion rows: the text takes the same path as a typed URL and is tracked as a URL
     * open.
     */
    private void applyUrl(String url) {
        urlEdit.setText(url);
        submitUrl(false);
    }

    /**
     * Input that is empty after trimming and stripping is ignored. Loads pass true, so submitted
     * URLs are added to the view's history. The flag only picks the analytics event name.
     */
    private void submitUrl(boolean bonjour) {
        String url = stripScheme(urlEdit.getText().toString());
        if (url.length() > 0) {
            urlEdit.setText(url);
            urlEdit.setSelection(urlEdit.length());
            framer.loadUrl(url, true);
            // The view stays GONE from onCreate until the first submit.
            framer.setVisibility(View.VISIBLE);
            setOverlayVisible(false, true);
            background.setBackgroundColor(Color.BLACK);

            App.getAnalytics(this).trackEvent(bonjour ? "Open project (bonjour)" : "Open project (URL)", null);
        }
    }

    private String stripScheme(String url) {
        url = url.trim();
        String prefix = "http://";
        if (url.startsWith(prefix))
            url = url.substring(prefix.length());
        return url;
    }

    private void unbindDiscovery() {
        // Only unbinds once discovery holds a service reference.
        if (discovery != null)
            unbindService(discoveryConnection);
    }

    private void fadeList(boolean show) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(discoveryList, "alpha", discoveryList.getAlpha(), show ? 1.0f : 0.0f);
        animator.setDuration(200);
        animator.start();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(urlEdit.getWindowToken(), 0);
    }

    final void updateBackButtons() {
        // Exactly one of the back button and its spacer is shown, so the field keeps its position.
        backButton.setVisibility(framer.isLoading() ? View.VISIBLE : View.GONE);
        backSpacer.setVisibility(framer.isLoading() ? View.GONE : View.VISIBLE);
    }

    final void updateClearButton() {
        clearButton.setVisibility(urlEdit.getText().length() > 0 ? View.VISIBLE : View.GONE);
    }

    private void saveSuggestions() {
        // The list is wrapped in SuggestionsJsonHolder and stored as JSON under "suggestions", the
        // key onCreate reads; apply writes in the background.
        SuggestionsJsonHolder suggestionHolder = new SuggestionsJsonHolder(this);
        suggestionHolder.suggestions = new ArrayList<>(suggestions);
        String suggestionsJson = new Gson().toJson(suggestionHolder);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("suggestions", suggestionsJson);
        editor.apply();
    }

    final void filterSuggestions() {
        // The filter runs off the main thread and hands its result to FilterCallback on the main
        // thread.
        suggestionFilter.filter(urlEdit.getText(), new FilterCallback(this));
    }

    /**
     * Syncs the rows under the field with the first four filtered suggestions, reusing rows that
     * are already shown. Empty text clears the rows and brings the discovery list back.
     */
    final void refreshSuggestions() {
        int currentLength = urlEdit.length();

        if (currentLength < 1) {
            suggestionsSeparator.setVisibility(View.GONE);
            suggestionsView.removeAllViews();
            fadeList(true);
        } else {
            ArrayList<String> newSuggestions = new ArrayList<>();
            Set<String> newSuggestionSet = new HashSet<>();
            for (int i = 0; i < suggestionAdapter.getCount() && i < 4; i++) {
                String suggestion = suggestionAdapter.getItem(i);
                // Entries as long as the typed text are left out. With "fo" typed, a stored "fo"
                // is dropped and "foo.com" is kept.
                if (suggestion.length() != currentLength) {
                    newSuggestionSet.add(suggestion);
                    newSuggestions.add(suggestion);
                }
            }

            suggestionsSeparator.setVisibility(newSuggestions.isEmpty() ? View.GONE : View.VISIBLE);

            ArrayList<View> removed = new ArrayList<>();

            // Rows whose tag is not among the new suggestions are collected for removal. Each tag
            // seen is taken out of the set, so afterwards the set holds only the suggestions that
            // still need a row.
            for (int i = 0; i < suggestionsView.getChildCount(); i++) {
                View sview = suggestionsView.getChildAt(i);
                String tag = (String)sview.getTag();
                if (!newSuggestionSet.contains(tag)) {
                    removed.add(sview);
                }
                newSuggestionSet.remove(tag);
            }

            // Removal waits until after the scan so the child indexes stay stable while iterating.
            for (View sview : removed) {
                suggestionsView.removeView(sview);
            }

            int i = 0;
            // A new suggestion gets a freshly inflated row inserted at its index. A kept one
            // rebinds the child at that index, which also renews its click listener.
            for (String suggestion : newSuggestions) {
                if (newSuggestionSet.contains(suggestion)) {
                    View view = suggestionAdapter.getView(suggestionAdapter.getPosition(suggestion), null, suggestionsView);
                    view.setTag(suggestion);
                    suggestionsView.addView(view, i);
                } else {
                    suggestionAdapter.getView(suggestionAdapter.getPosition(suggestion), suggestionsView.getChildAt(i), suggestionsView).setTag(suggestion);
                }

                i++;
            }

            // The discovery list shows only when there are no suggestion rows.
            fadeList(newSuggestions.isEmpty());
        }
    }

    @Override
    public void onShake() {
        // Defaults to enabled when the preference is unset.
        if (prefs.getBoolean("gesture_ctrl_shake", true))
            setOverlayVisible(true, true);
    }

    @Override
    public void onMultiTap(int count) {
        if (prefs.getBoolean("gesture_refresh_tap3", true)) {
            framer.reload();
        }
    }

    @Override
    public void onUrlChanged(FramerView view, String url, boolean added) {
        if (added) {
            addSuggestion(stripScheme(url));
        }
    }

    @Override
    public void onProjectSelected(FramerProject project) {
        // The project URL goes through the same stripping and loading as typed input, tracked as a
        // bonjour open.
        urlEdit.setText(project.url);
        submitUrl(true);
    }

    public void setFullscreen(boolean fullscreen) {
        // Cancels any pending scheduleHide first, so a delayed message cannot undo this call.
        hideHandler.removeMessages(0);
        this.fullscreen = fullscreen;

        // Fullscreen hides the status and navigation bars. Both branches keep the LAYOUT flags, so
        // the content is laid out the same whether the bars show or not.
        if (fullscreen) {
            contentView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            contentView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    public void scheduleHide(boolean fullscreen, int delayMillis) {
        hideHandler.removeMessages(0);
        // A new Message has what 0, which is what removeMessages(0) clears. The flag travels to
        // HideHandler under key "f".
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putBoolean("f", fullscreen);
        msg.setData(data);
        hideHandler.sendMessageDelayed(msg, delayMillis);
    }

    public void backURLEdit(View v) {
        // Does nothing until a project is loading, since there is then no project behind the
        // overlay to return to.
        if (framer.isLoading())
            setOverlayVisible(false, true);
    }

    public void clearURLEdit(View v) {
        // Turns off the disappearing animation, so rows removed after the text is cleared vanish
        // without a fade.
        suggestionsView.getLayoutTransition().disableTransitionType(LayoutTransition.DISAPPEARING);
        urlEdit.setText("");
        urlEdit.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(urlEdit, InputMethodManager.SHOW_IMPLICIT);

        new Handler().post(new ClearRunnable(this));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Both detectors see every touch before normal dispatch, including touches that the
        // WebView or the list consume.
        gestureDetector.onTouchEvent(e);
        touchTracker.onTouchEvent(e);

        return super.dispatchTouchEvent(e);
    }

    @Override
    public void onBackPressed() {
        // With the overlay hidden, back shows it instead of leaving the activity.
        if (!overlayVisible)
            setOverlayVisible(true, true);
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewer);

        Window window = getWindow();
        // Translucent bars let the content draw behind the status and navigation bars.
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // With readAgain false, the XML defaults are applied only on the first run, so later user
        // choices are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        contentView = findViewById(android.R.id.content);

        framer = findViewById(R.id.activity_viewer_framerview);
        // Hidden until submitUrl shows it.
        framer.setVisibility(View.GONE);
        clearButton = findViewById(R.id.activity_viewer_url_edit_clear);
        urlOverlay = findViewById(R.id.activity_viewer_url_overlay);
        urlEdit = findViewById(R.id.activity_viewer_url_edit);
        urlBar = findViewById(R.id.activity_viewer_url_bar);
        discoveryList = findViewById(R.id.discovery_list);
        suggestionsView = findViewById(R.id.activity_viewer_suggestions);
        background = findViewById(R.id.activity_viewer_background);
        suggestionsSeparator = findViewById(R.id.activity_viewer_suggestions_separator);
        backButton = findViewById(R.id.activity_viewer_url_edit_back);
        backSpacer = findViewById(R.id.activity_viewer_url_edit_back_spacer);
        gradient = findViewById(R.id.activity_viewer_gradient);
        statusFiller = findViewById(R.id.activity_viewer_status_filler);
        
        discoveryList.setLayoutManager(new LinearLayoutManager(this));

        // Configured with 3; when it fires, onMultiTap reloads the page if the preference allows.
        touchTracker = new MultiTapDetector(3);
        touchTracker.setListener(this);
        gestureDetector = new GestureDetectorCompat(this, new GestureListener(this));

        urlEdit.addTextChangedListener(new SuggestionTextWatcher(this));
        urlEdit.setOnEditorActionListener(new EditorActionListener(this));
        shakeDetector = new SensorController(this);

        try {
            // Any failure while parsing the stored JSON or copying its list falls back to an empty
            // suggestion list.
            String suggestionJson = prefs.getString("suggestions", "{}");
            SuggestionsJsonHolder suggestionHolder = new Gson().fromJson(suggestionJson, SuggestionsJsonHolder.class);
            suggestions = new LinkedList<>(suggestionHolder.suggestions);
        }
        catch (Throwable e) {
            suggestions = new LinkedList<>();
        }

        // The adapter copies the list, so later changes go through addSuggestion, which refills
        // it.
        suggestionAdapter = new SuggestionAdapter(this, this, R.layout.viewer_completion_hint, suggestions);
        suggestionFilter = suggestionAdapter.getFilter();

        suggestionsView.getLayoutTransition().setDuration(200);
        framer.setListener(this);

        FrameLayout.LayoutParams fillerParams = (FrameLayout.LayoutParams)statusFiller.getLayoutParams();
        // The filler is as tall as the status bar and starts transparent; setOverlayVisible fades
        // it in while a project loads.
        fillerParams.height = DisplayUtil.getStatusBarHeight(this);
        statusFiller.setAlpha(0.0f);

        skipWelcome = prefs.getBoolean("no_welcome", false);
        // Starts with the bars shown, matching the visible overlay.
        setFullscreen(false);
        updateClearButton();
        updateBackButtons();
    }

    @Override
    protected void onDestroy() {
        App.getAnalytics(this).flush();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume: work pending on handler is dropped, the shake sensor is stopped and
        // the discovery service is unbound.
        handler.removeMessages(0);
        shakeDetector.stop();
        unbindDiscovery();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindDiscovery();
        SensorManager sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        // Shake detection starts only when a sensor manager is available.
        if (sensorManager != null)
            shakeDetector.start(sensorManager);

        // On the first resume without no_welcome, the welcome screen opens. The flag is set first,
        // so returning from that screen takes the other branch, which reapplies the current
        // overlay state without animation after 100 ms.
        if (!skipWelcome) {
            skipWelcome = true;
            startActivity(new Intent(this, Nux.class));
        } else {
            handler.postDelayed(new RestoreRunnable(this), 100);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Reapplies the stored fullscreen state each time the window regains focus.
        if (hasFocus) {
            setFullscreen(fullscreen);
        }
    }

    public void showSettings(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(urlEdit.getWindowToken(), 0);
        startActivity(new Intent(this, Settings.class));
    }

    /**
     * The keyboard's go action, or enter, submits the URL.
     */
    static class EditorActionListener implements TextView.OnEditorActionListener {
        private final Viewer viewer;

        EditorActionListener(Viewer viewer) {
            this.viewer = viewer;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // event is null for IME actions. Only ACTION_DOWN counts, so one enter press submits
            // once even though the key sends both down and up. Returning true consumes the action.
            if (actionId == EditorInfo.IME_ACTION_GO ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                viewer.submitUrl(false);
                return true;
            }
            return false;
        }
    }

    /**
     * Rows of viewer_completion_hint, one per suggestion; a tap applies the suggestion. The adapter
     * keeps its own copy of the list, which addSuggestion clears and refills.
     */
    static class SuggestionAdapter extends ArrayAdapter<String> {
        private final Viewer viewer;

        SuggestionAdapter(Context context, Viewer viewer, int resource, List<String> suggestions) {
            super(context, resource, new ArrayList<>(suggestions));
            this.viewer = viewer;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A listener is set on each bind because rows are reused, so the captured suggestion
            // always matches the row's position.
            View view = super.getView(position, convertView, parent);
            final String suggestion = getItem(position);
            view.setOnClickListener(v -> viewer.applyUrl(suggestion));
            return view;
        }
    }

    /**
     * Reapplies the current overlay state without animation, which sets every alpha, the back
     * buttons and the fullscreen mode from overlayVisible.
     */
    static class RestoreRunnable implements Runnable {
        private final Viewer viewer;

        RestoreRunnable(Viewer viewer) {
            this.viewer = viewer;
        }

        @Override
        public void run() {
            viewer.setOverlayVisible(viewer.overlayVisible, false);
        }
    }

    /**
     * A tap outside the URL bar and off a project row, while the overlay shows over a loaded
     * project, hides the overlay.
     */
    static class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private final Viewer viewer;

        GestureListener(Viewer viewer) {
            this.viewer = viewer;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (viewer.overlayVisible && viewer.framer.isLoading() && !isInside(e, viewer.urlBar) && !viewer.isTouchOnList(e)) {
                viewer.setOverlayVisible(false, true);
                return true;
            }
            return false;
        }
    }
}
