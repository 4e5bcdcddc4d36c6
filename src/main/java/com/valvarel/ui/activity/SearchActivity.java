/*
 * Runs a search screen that switches between an editable query box over a history list and a row
 * of tappable keyword chips over a suggestion list. Queries arrive from the keyboard's search
 * action, a chip tap or an "outer_key" intent extra, and each goes through submitSearch, which
 * updates the visible fragment and appends to a history stored in preferences. The showingKeywords
 * flag and whether historyFragment is hidden together decide what a chip tap or cancel does.
 * mainCode must run first, since it creates both fragments and binds every view the other methods
 * use.
 */
package com.valvarel.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Selection;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.ui.fragment.HistoryFragment;
import com.valvarel.ui.fragment.SuggestFragment;
import com.valvarel.util.base.PreferenceHelper;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity {

    /**
     * Raw submitted keywords, oldest first, loaded from preferences in mainCode and cut to the
     * newest 8 on each submit.
     */
    private List<String> historyList = new LinkedList<>();

    SuggestFragment suggestFragment;

    private HistoryFragment historyFragment;
    private ImageView backButton;

    private TextView cancelButton;

    private View keywordsView;

    EditText searchInput;

    LinearLayout keywordsContainer;

    /**
     * Only showResults sets this, and nothing resets it, so once results have been shown, cancel
     * returns to the chips instead of closing the screen.
     */
    private boolean showingKeywords = false;

    /**
     * Clears the stored copy too, so mainCode will not reload old entries next time.
     */
    public void clearHistory() {
        historyList.clear();
        PreferenceHelper.remove(this, "search_history");
    }

    public void submitSearch(String keyword) {
        String categoryId = "";
        String name;
        // the keyword is either plain text or a JSON object with a name and a category
        try {
            // If the text is not JSON or lacks either key, the catch replaces name with the whole
            // keyword and categoryId stays empty; a missing category lands there even after name
            // was read.
            JSONObject jsonObject = new JSONObject(keyword);
            name = jsonObject.getString("name");
            categoryId = jsonObject.getString("front_category_id");
        } catch (JSONException e) {
            name = keyword;
        }

        if (!TextUtils.isEmpty(name)) {
            // The trailing space matches how chips are rebuilt: split drops the trailing empty
            // piece, so "red shoes" becomes "red shoes " and then the chips "red" and "shoes".
            String text = String.format("%s ", name.trim());
            // A hidden history list means suggestions already show, so only their search is rerun;
            // otherwise showResults first switches the screen to chips.
            if (historyFragment.isHidden()) {
                if (suggestFragment != null) {
                    suggestFragment.search(text, categoryId);
                }
            } else {
                showResults(text, categoryId);
            }
            // The raw keyword, JSON form included, is stored, so the same parsing applies if it is
            // submitted again.
            historyList.add(keyword);
            // Keeps the newest 8: with 9 entries, subList(1, 9) drops the oldest.
            if (historyList.size() > 8) {
                historyList = historyList.subList(historyList.size() - 8, historyList.size());
            }
            if (historyList.size() > 0) {
                PreferenceHelper.saveSearchHistory(this, new JSONArray(historyList));
            }
        }
    }

    /**
     * Shared by every chip: while suggestions show, a tap returns to editing the query; while
     * history shows, the chip's text is submitted as a new search.
     */
    private View.OnClickListener keywordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (historyFragment.isHidden()) {
                backButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                keywordsView.setVisibility(View.GONE);
                searchInput.setVisibility(View.VISIBLE);
                Selection.setSelection(searchInput.getText(), searchInput.getText().length());
                historyFragment.refresh();

                getSupportFragmentManager()
                        .beginTransaction()
                        .hide(suggestFragment)
                        .show(historyFragment)
                        .commit();

                return;
            }

            searchInput.setText(String.format("%s ", ((TextView) v).getText()));
            submitSearch(searchInput.getText().toString());
        }
    };

    /**
     * Rebuilds one chip per space-separated word, puts the chips and back button in place of the
     * input and cancel button, runs the suggestion search, swaps the fragments and closes the
     * keyboard.
     */
    public void showResults(String keyword, String categoryId) {

        showingKeywords = true;

        searchInput.setText(keyword);
        String keywords[] = keyword.split(" ");

        keywordsContainer.removeAllViews();
        for (String k : keywords) {
            TextView textView = (TextView) getLayoutInflater().inflate(R.layout.view_search_keywords, null);
            textView.setText(k);
            textView.setOnClickListener(keywordClickListener);
            keywordsContainer.addView(textView);
        }

        keywordsView.setVisibility(View.VISIBLE);
        searchInput.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);

        suggestFragment.search(keyword, categoryId);

        getSupportFragmentManager()
                .beginTransaction()
                .show(suggestFragment)
                .hide(historyFragment)
                .commit();

        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    /**
     * After results have been shown, it rebuilds the chips from the current input text, which may
     * have been edited, and shows suggestions again without a new search; before that, it closes
     * the activity.
     */
    public void cancelSearch() {
        if (showingKeywords) {
            String keywords[] = searchInput.getText().toString().split(" ");

            keywordsContainer.removeAllViews();
            for (String k : keywords) {
                TextView textView = (TextView) getLayoutInflater().inflate(R.layout.view_search_keywords, null);
                textView.setText(k);
                textView.setOnClickListener(keywordClickListener);
                keywordsContainer.addView(textView);
            }

            keywordsView.setVisibility(View.VISIBLE);
            searchInput.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);

            getSupportFragmentManager()
                    .beginTransaction()
                    .show(suggestFragment)
                    .hide(historyFragment)
                    .commit();

            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
        else {
            finish();
        }
    }

    @Override
    public void updateUI(Object data, int tag, int status) {
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) throws JSONException {
        setContentView(R.layout.activity_search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        JSONArray array = PreferenceHelper.getSearchHistory(this);
        for (int i = 0; i < array.length(); ++i) {
            historyList.add(array.getString(i));
        }

        keywordsView = findViewById(R.id.search_keywords);
        keywordsContainer = (LinearLayout) findViewById(R.id.search_keywords_container);

        backButton = (ImageView) findViewById(R.id.search_back);
        backButton.setOnClickListener(this);

        searchInput = (EditText) findViewById(R.id.search_key);
        cancelButton = (TextView) findViewById(R.id.search_cancel);
        cancelButton.setOnClickListener(this);

        // Both fragments share one container and suggestions start hidden, so history is the first
        // screen and the first submitSearch takes the showResults path.
        historyFragment = new HistoryFragment();
        suggestFragment = new SuggestFragment();

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.search_container, historyFragment)
                .add(R.id.search_container, suggestFragment)
                .hide(suggestFragment)
                .commit();

        keywordsContainer.setOnClickListener(this);

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    submitSearch(textView.getText().toString());
                    return true;
                }
                return false;
            }
        });

        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                }
            }
        });

        final String key = getIntent().getStringExtra("outer_key");
        if (!TextUtils.isEmpty(key)) {
            // Posting defers the search to a later main-loop pass, after mainCode returns and the
            // fragment transaction committed above has run.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchInput.setText(String.format("%s ", key));
                    submitSearch(searchInput.getText().toString());
                }
            }, 1);
        }
        else {
            // With no preset keyword, the keyboard is toggled open after a short delay so typing
            // can start at once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                            .toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }, 100);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_back:
                finish();
                break;
            case R.id.search_keywords_container:
                // Same switch back to editing as the chip listener, done only while suggestions
                // show.
                if (historyFragment.isHidden()) {
                    backButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.VISIBLE);
                    keywordsView.setVisibility(View.GONE);
                    searchInput.setVisibility(View.VISIBLE);
                    Selection.setSelection(searchInput.getText(), searchInput.getText().length());
                    historyFragment.refresh();

                    getSupportFragmentManager()
                            .beginTransaction()
                            .hide(suggestFragment)
                            .show(historyFragment)
                            .commit();
                }
                break;
            case R.id.search_cancel:
                cancelSearch();
                break;
        }
    }
}
