/*
 * Stand-in for the MaterialSearchView library: a search bar laid over the toolbar, hidden until
 * its menu item is tapped. It holds a back arrow that closes it, a text box, and a clear button
 * (a microphone instead while the box is empty and voice search is on). Every change of the text
 * goes to onQueryTextChange and the keyboard's search key to onQueryTextSubmit; opening and
 * closing go to the SearchViewListener. Closing empties the box first.
 */
package com.miguelcatalan.materialsearchview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.speech.RecognizerIntent;
import android.support.v7.appcompat.R;
import android.support.v7.widget.AppCompatImageButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialSearchView extends FrameLayout {

    /**
     * Request code of the speech recognizer started from the microphone.
     */
    public static final int REQUEST_VOICE = 9999;

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface SearchViewListener {
        void onSearchViewShown();

        void onSearchViewClosed();
    }

    private final EditText editText;
    private final ImageButton clearButton;
    private final ImageButton voiceButton;
    private OnQueryTextListener queryTextListener;
    private SearchViewListener searchViewListener;
    private boolean open = false;
    private boolean voiceSearch = false;

    public MaterialSearchView(Context context) {
        this(context, null);
    }

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Unlike the library, this bar builds no suggestion list; it holds only the back arrow,
        // text box, clear button and microphone.
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.WHITE);

        ImageButton backButton = button(R.drawable.abc_ic_ab_back_material);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });

        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setBackground(null);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateButtons();
                if (queryTextListener != null) {
                    queryTextListener.onQueryTextChange(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The key's text goes to onQueryTextSubmit even when it is empty, and the
                // listener's return value is ignored. The library skips an empty query, and when
                // the listener returns false it closes the search and empties the box.
                if (queryTextListener != null) {
                    queryTextListener.onQueryTextSubmit(editText.getText().toString());
                }
                return true;
            }
        });

        clearButton = button(R.drawable.abc_ic_clear_material);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(null);
            }
        });

        voiceButton = button(R.drawable.abc_ic_voice_search_api_material);
        voiceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                ((Activity) getContext()).startActivityForResult(intent, REQUEST_VOICE);
            }
        });

        bar.addView(backButton);
        bar.addView(editText, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bar.addView(clearButton);
        bar.addView(voiceButton);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        updateButtons();
        setVisibility(GONE);
    }

    private ImageButton button(int drawable) {
        ImageButton button = new AppCompatImageButton(getContext());
        button.setImageResource(drawable);
        button.setBackground(null);
        return button;
    }

    private void updateButtons() {
        boolean empty = editText.length() == 0;
        clearButton.setVisibility(empty ? GONE : VISIBLE);
        voiceButton.setVisibility(empty && voiceSearch && isVoiceAvailable() ? VISIBLE : GONE);
    }

    private boolean isVoiceAvailable() {
        return !getContext().getPackageManager()
                .queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
    }

    public void setMenuItem(MenuItem menuItem) {
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showSearch();
                return true;
            }
        });
    }

    public void setHint(CharSequence hint) {
        editText.setHint(hint);
    }

    public void setVoiceSearch(boolean voiceSearch) {
        this.voiceSearch = voiceSearch;
        updateButtons();
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        queryTextListener = listener;
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        searchViewListener = listener;
    }

    public void setQuery(CharSequence query, boolean submit) {
        editText.setText(query);
        editText.setSelection(editText.length());
        if (submit && queryTextListener != null) {
            queryTextListener.onQueryTextSubmit(query.toString());
        }
    }

    public boolean isSearchOpen() {
        return open;
    }

    /**
     * Private here, so only the menu item set through setMenuItem opens the bar, and it opens
     * without animation; the library's showSearch is public and can animate.
     */
    private void showSearch() {
        if (open) {
            return;
        }
        open = true;
        setVisibility(VISIBLE);
        editText.requestFocus();
        inputMethodManager().showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        if (searchViewListener != null) {
            searchViewListener.onSearchViewShown();
        }
    }

    public void closeSearch() {
        if (!open) {
            return;
        }
        editText.setText(null);
        open = false;
        inputMethodManager().hideSoftInputFromWindow(editText.getWindowToken(), 0);
        editText.clearFocus();
        setVisibility(GONE);
        if (searchViewListener != null) {
            searchViewListener.onSearchViewClosed();
        }
    }

    private InputMethodManager inputMethodManager() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
