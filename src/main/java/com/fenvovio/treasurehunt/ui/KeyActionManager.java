package com.fenvovio.treasurehunt.ui;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.Map;

/**
 * Key listener of the custom answer keyboard: types the letter of each key code into the answer
 * field, deletes with the delete key and hides the keyboard with the hide key. Pressed keys are
 * highlighted on the keyboard view while held.
 */
public class KeyActionManager implements KeyboardView.OnKeyboardActionListener {

    /** Key code of the key that hides the keyboard. */
    public static final int KEY_HIDE = -10;
    /** Key code of the key that deletes the character before the cursor. */
    public static final int KEY_DELETE = -20;

    private CustomKeyboardView keyboardView;
    private EditText editText;
    private Map<Integer, String> keyValues;
    private RelativeLayout container;

    /**
     * Creates a manager used only for {@link #hideKeyboard(CustomKeyboardView, EditText)}.
     */
    public KeyActionManager() {
    }

    /**
     * @param keyboardView the custom keyboard
     * @param editText     the field the keys type into
     * @param keyValues    text of each key code
     * @param container    layout that is restored to full height when the keyboard hides
     */
    public KeyActionManager(CustomKeyboardView keyboardView, EditText editText,
                            Map<Integer, String> keyValues, RelativeLayout container) {
        this.keyboardView = keyboardView;
        this.editText = editText;
        this.keyValues = keyValues;
        this.container = container;
    }

    /**
     * Hides the custom keyboard and the system soft keyboard of the given field.
     */
    public void hideKeyboard(CustomKeyboardView keyboardView, EditText editText) {
        keyboardView.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) editText.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    @Override
    public void onPress(int primaryCode) {
        keyboardView.add(primaryCode);
        keyboardView.invalidateAllKeys();
    }

    @Override
    public void onRelease(int primaryCode) {
        keyboardView.remove(primaryCode);
        keyboardView.invalidateAllKeys();
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        if (primaryCode == KEY_HIDE) {
            closeKeyboard();
        } else if (primaryCode == KEY_DELETE) {
            Editable text = editText.getText();
            int start = editText.getSelectionStart();
            int end = editText.getSelectionEnd();
            if (start != end) {
                text.delete(Math.min(start, end), Math.max(start, end));
            } else if (start > 0) {
                text.delete(start - 1, start);
            }
        } else if (keyValues.containsKey(primaryCode)) {
            insert(keyValues.get(primaryCode));
        }
    }

    @Override
    public void onText(CharSequence text) {
        insert(text);
    }

    /** A downward swipe hides the keyboard, like the hide key. */
    @Override
    public void swipeDown() {
        closeKeyboard();
    }

    /** Horizontal and upward swipes have no action on this keyboard. */
    @Override
    public void swipeUp() {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    /** Replaces the selection (or inserts at the cursor) with the given text. */
    private void insert(CharSequence value) {
        Editable text = editText.getText();
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        text.replace(Math.min(start, end), Math.max(start, end), value);
    }

    /** Hides the keyboard and gives the answer layout its full height back. */
    private void closeKeyboard() {
        hideKeyboard(keyboardView, editText);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        container.setGravity(Gravity.CENTER);
        container.setLayoutParams(params);
    }
}
