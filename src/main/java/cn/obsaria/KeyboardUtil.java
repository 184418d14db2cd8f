/*
 * Drives an on-screen KeyboardView, found as R.id.keyboard_view in the given activity, that types
 * into one EditText. The constructor starts on the letter layout and hands every key press to the
 * listener. The listener either edits the text at the cursor or switches layout or letter case.
 * isUpper and isSymbols carry the current case and layout from one press to the next.
 */
package cn.obsaria;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.Keyboard.Key;
import android.inputmethodservice.KeyboardView;
import android.inputmethodservice.KeyboardView.OnKeyboardActionListener;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

public class KeyboardUtil {
	private KeyboardView keyboardView;
	private Keyboard letterKeyboard;// 字母键盘
	private Keyboard symbolKeyboard;// 符号键盘
	private boolean isUpper = false;
	private boolean isSymbols = false;
	private EditText ed;

	public KeyboardUtil(Activity act, Context ctx, EditText edit) {
		this.ed = edit;
		letterKeyboard = new Keyboard(ctx, R.xml.qwerty);
		symbolKeyboard = new Keyboard(ctx, R.xml.symbols);
		keyboardView = (KeyboardView) act.findViewById(R.id.keyboard_view);
		keyboardView.setKeyboard(letterKeyboard);
		keyboardView.setPreviewEnabled(false);
		keyboardView.setOnKeyboardActionListener(listener);
	}

	private OnKeyboardActionListener listener = new OnKeyboardActionListener() {
		public void onKey(int primaryCode, int[] keyCodes) {
			Editable editable = ed.getText();
			int start = ed.getSelectionStart();
			// Done hides the keyboard; showKeyboard brings it back.
			if (primaryCode == Keyboard.KEYCODE_DONE) {// 完成
				keyboardView.setVisibility(View.GONE);
			} else if (primaryCode == Keyboard.KEYCODE_DELETE) {// 删除
				// Removes the character before the cursor; at position 0 there is nothing to
				// delete.
				if (start > 0) {
					editable.delete(start - 1, start);
				}
			} else if (primaryCode == Keyboard.KEYCODE_SHIFT) {// 大小写切换
				changeKey();
				// Setting the letter keyboard again makes the view draw the changed labels, and it
				// also returns to letters from the symbol layout.
				keyboardView.setKeyboard(letterKeyboard);
			} else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE) {// 字母、符号切换
				isSymbols = !isSymbols;
				keyboardView.setKeyboard(isSymbols ? symbolKeyboard : letterKeyboard);
			} else {
				// Any other code is taken as a character and inserted at the cursor.
				editable.insert(start, Character.toString((char) primaryCode));
			}
		}

		public void onPress(int primaryCode) {
		}

		public void onRelease(int primaryCode) {
		}

		public void onText(CharSequence text) {
		}

		public void swipeLeft() {
		}

		public void swipeRight() {
		}

		public void swipeDown() {
		}

		public void swipeUp() {
		}
	};

	// 字母键的大小写互换
	private void changeKey() {
		for (Key key : letterKeyboard.getKeys()) {
			// Only keys whose label is a single letter change case; keys with other labels keep
			// theirs.
			if (key.label != null && key.label.length() == 1 && Character.isLetter(key.label.charAt(0))) {
				key.label = isUpper ? key.label.toString().toLowerCase() : key.label.toString().toUpperCase();
				// Example: 'a' has code 97, and the switch to upper case subtracts 32, giving 65,
				// 'A'. isUpper flips only after the loop, so every key in the loop reads the old
				// state.
				key.codes[0] = isUpper ? key.codes[0] + 32 : key.codes[0] - 32;
			}
		}
		isUpper = !isUpper;
	}

	public void showKeyboard() {
		keyboardView.setVisibility(View.VISIBLE);
	}
}
