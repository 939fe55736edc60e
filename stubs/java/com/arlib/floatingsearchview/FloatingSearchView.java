/*
 * A horizontal bar of a drawer button, a single-line query field, a clear button and an overflow
 * button; the drawer and overflow buttons stay hidden until attachNavigationDrawerToMenuButton or
 * inflateOverflowMenu shows them. Every edit of the field reaches the query listener with the
 * previous and new text, except text put in by setSearchText, which still becomes the previous
 * text for the next edit. The clear button empties the field, which counts as an edit, before
 * telling the clear listener.
 */
package com.arlib.floatingsearchview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Stand-in for FloatingSearchView (com.arlib.floatingsearchview): the served artifact is built on the old support
 * library and does not fit androidx callers (README "Stand-ins"). Written from its callers in
 * com.solmenix.retail.ui: a search field with a clear button, an overflow menu and a drawer button, telling its
 * listeners of typed text, focus, clearing and menu picks.
 */
public class FloatingSearchView extends LinearLayout {

    public interface OnClearSearchActionListener {
        void onClearSearchClicked();
    }

    public interface OnFocusChangeListener {
        void onFocus();
        void onFocusCleared();
    }

    public interface OnQueryChangeListener {
        void onSearchTextChanged(String oldQuery, String newQuery);
    }

    public interface OnMenuItemClickListener {
        void onActionMenuItemSelected(MenuItem item);
    }

    private final Button drawerButton;
    private final EditText queryField;
    private final Button overflowButton;
    private OnClearSearchActionListener clearSearchActionListener;
    private OnFocusChangeListener focusChangeListener;
    private OnQueryChangeListener queryChangeListener;
    private OnMenuItemClickListener menuItemClickListener;
    private PopupMenu overflowMenu;
    private String oldQuery = "";
    private boolean settingText = false;

    public FloatingSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        drawerButton = new Button(context);
        drawerButton.setText("\u2630");
        drawerButton.setVisibility(GONE);
        addView(drawerButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        queryField = new EditText(context);
        queryField.setSingleLine(true);
        queryField.setHint("Search");
        addView(queryField, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        Button clearButton = new Button(context);
        clearButton.setText("\u2715");
        addView(clearButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        overflowButton = new Button(context);
        overflowButton.setText("\u22ee");
        overflowButton.setVisibility(GONE);
        addView(overflowButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        queryField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String newQuery = s.toString();
                if (!settingText && queryChangeListener != null) {
                    queryChangeListener.onSearchTextChanged(oldQuery, newQuery);
                }
                oldQuery = newQuery;
            }
        });
        queryField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (focusChangeListener == null) {
                    return;
                }
                if (hasFocus) {
                    focusChangeListener.onFocus();
                } else {
                    focusChangeListener.onFocusCleared();
                }
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearQuery();
                if (clearSearchActionListener != null) {
                    clearSearchActionListener.onClearSearchClicked();
                }
            }
        });
        overflowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overflowMenu.show();
            }
        });
    }

    public void setOnClearSearchActionListener(OnClearSearchActionListener listener) {
        clearSearchActionListener = listener;
    }

    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        focusChangeListener = listener;
    }

    public void setOnQueryChangeListener(OnQueryChangeListener listener) {
        queryChangeListener = listener;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    /** Puts the menu resource's items behind the overflow button. */
    public void inflateOverflowMenu(int menuId) {
        overflowMenu = new PopupMenu(getContext(), overflowButton);
        overflowMenu.inflate(menuId);
        overflowMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (menuItemClickListener != null) {
                    menuItemClickListener.onActionMenuItemSelected(item);
                }
                return true;
            }
        });
        overflowButton.setVisibility(VISIBLE);
    }

    /** Shows a menu button that opens the drawer. */
    public void attachNavigationDrawerToMenuButton(final DrawerLayout drawerLayout) {
        drawerButton.setVisibility(VISIBLE);
        drawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });
    }

    public void clearSearchFocus() {
        queryField.clearFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(queryField.getWindowToken(), 0);
    }

    /** Shows the text in the field without telling the query listener, as it is not the user's typing. */
    public void setSearchText(CharSequence text) {
        settingText = true;
        queryField.setText(text);
        settingText = false;
    }

    /** Empties the field; the query listener hears of it like of any edit. */
    public void clearQuery() {
        queryField.setText("");
    }
}
