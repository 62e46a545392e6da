/*
 * Builds an EditText overlay inside a container from a JSON control description and reports its
 * edits, focus changes and return-key actions to the NativeOverlayManager under the adapter's tag.
 * The constructor reads bounds, colours, padding, keyboard and return type, and adds the view at
 * its bounds using margins. It then posts a step that enlarges the touch area with a TouchDelegate
 * once layout has run, and registers its listeners. A layout listener on the container moves the
 * field vertically when the container height differs from the height captured at construction.
 * remove() takes away the view, the touch delegate and that layout listener, and the other methods
 * change the live EditText.
 */
package org.libsdl.app.Adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.libsdl.app.NativeOverlayManager;

import solrolix.NativeOverlayManagerEnums;

public class TextFieldAdapter {
    public String tag;
    public String placeholder;
    NativeOverlayManager mManager;
    ViewGroup container;
    public EditText editText;
    /**
     * Creation-time bounds in container pixels, converted from x, y, width and height to left,
     * top, right and bottom by extractRect.
     */
    public Rect mOriginalBounds;
    public View.OnLayoutChangeListener mLayoutChangeListener;
    /**
     * Top-left from creation; adjustTextFieldPosition always offsets from this point, never from
     * the current position.
     */
    public Point mOriginalPosition;
    /**
     * Container size read at construction, used as the reference height when the container later
     * resizes.
     */
    public int mOriginalScreenWidth, mOriginalScreenHeight;
    /**
     * Last container size that adjustTextFieldPosition acted on, so repeated layout passes at the
     * same size change nothing.
     */
    public Point mLatestHandledScreenSize;
    /**
     * When false, container layout changes never move the field; it defaults to true.
     */
    public boolean mKeepPositionRatio;

    public TextFieldAdapter(NativeOverlayManager manager, final ViewGroup container, String tag, JSONObject ctrlDesc) throws JSONException {

        this.mManager = manager;
        this.container = container;
        this.tag = tag;
        // A missing "bounds" object makes getJSONObject throw, so the whole construction fails
        // before any view is made.
        mOriginalBounds = extractRect(ctrlDesc.getJSONObject("bounds"));

		// Both values are compared against enum ordinals, so the sender must encode enum
		// positions; an unmatched value falls back to the done action and plain text input.
		int returnType = ctrlDesc.optInt("returnType", NativeOverlayManagerEnums.RETURN_TYPE_DONE.ordinal());
		int keyboardType = ctrlDesc.optInt("keyboardType", NativeOverlayManagerEnums.KEYBOARD_TYPE_DEFAULT.ordinal());

		boolean secure = ctrlDesc.optBoolean("secure", false);
        float fontSize = (float)ctrlDesc.optDouble("fontSize", 18.f);
        int textColor = ctrlDesc.optInt("textColor", Color.BLACK);
        int backgroundColor = ctrlDesc.optInt("backgroundColor", Color.WHITE);
        placeholder = ctrlDesc.optString("placeholder");
        boolean rtl = ctrlDesc.optBoolean("rtl");
        boolean locked = ctrlDesc.optBoolean("locked");
        boolean multiline = ctrlDesc.optBoolean("multiline", false);
        boolean textView = ctrlDesc.optBoolean("textView", false);
		mKeepPositionRatio = ctrlDesc.optBoolean("keepPositionRatio", true);

        mOriginalPosition = new Point(mOriginalBounds.left, mOriginalBounds.top);
        mOriginalScreenWidth = container.getWidth();
        mOriginalScreenHeight = container.getHeight();
        mLatestHandledScreenSize = new Point(container.getWidth(), container.getHeight());

		int hitExtraLeft = 0, hitExtraTop = 0, hitExtraRight = 0, hitExtraBottom = 0;
		// hitExtra is either one integer for all four sides or an object with per-side values;
		// e.g. 10 on a 100x40 field at (0,0) gives a touch rect of (-10,-10,110,50).
		if (ctrlDesc.has("hitExtra")) {
			if (ctrlDesc.get("hitExtra") instanceof Integer) {
				hitExtraLeft = hitExtraTop = hitExtraRight = hitExtraBottom = ctrlDesc.getInt("hitExtra");
			} else {
				JSONObject obj = ctrlDesc.getJSONObject("hitExtra");
				hitExtraLeft = obj.optInt("left", 0);
				hitExtraTop = obj.optInt("top", 0);
				hitExtraRight = obj.optInt("right", 0);
				hitExtraBottom = obj.optInt("bottom", 0);
			}
		}

		int paddingLeft = 0, paddingRight = 0;
		// Padding takes the same two forms but only covers left and right; vertical padding is
		// always zero.
		if (ctrlDesc.has("padding")) {
			if (ctrlDesc.get("padding") instanceof Integer) {
				paddingLeft = paddingRight = ctrlDesc.getInt("padding");
			} else {
				JSONObject obj = ctrlDesc.getJSONObject("padding");
				paddingLeft = obj.optInt("left", 0);
				paddingRight = obj.optInt("right", 0);
			}
		}

        // The text-view variant reports itself as not being a text editor, so no soft
        // keyboard is brought up for it.
        if (textView)
        {
            editText = new EditText(mManager.getActivity()) {
                @Override
                public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                    // Back is seen here before the IME consumes it; moving focus to the container
                    // makes the field lose focus, which fires textBoxDidLoseFocus with the current
                    // text.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        container.requestFocus();
                    }
                    return super.onKeyPreIme(keyCode, event);
                }

                @Override
                public boolean onCheckIsTextEditor() {
                    return false;
                }
            };
        } else {
			editText = new EditText(mManager.getActivity()) {
				@Override
				public boolean onKeyPreIme(int keyCode, KeyEvent event) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
						container.requestFocus();
					}
					return super.onKeyPreIme(keyCode, event);
				}
			};
        }

        // The size is applied in raw pixels and rounded first, so 18.4 becomes 18 px regardless of
        // screen density.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(fontSize));
        editText.setTextColor(textColor);
        editText.setBackgroundColor(backgroundColor);
        editText.setHint(placeholder);
        editText.setPadding(paddingLeft, 0, paddingRight, 0);
        // rtl only changes the text alignment to the right edge.
        editText.setGravity(rtl ? Gravity.RIGHT : Gravity.LEFT);
        editText.setEnabled(!locked);
		editText.setFocusableInTouchMode(true);

		// IME_FLAG_NO_EXTRACT_UI keeps the editor from taking up the entire screen.
		int options = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		if (returnType == NativeOverlayManagerEnums.RETURN_TYPE_SEARCH.ordinal()) {
			options |= EditorInfo.IME_ACTION_SEARCH;
		} else if (returnType == NativeOverlayManagerEnums.RETURN_TYPE_NEXT.ordinal()) {
			options |= EditorInfo.IME_ACTION_NEXT;
		} else if (returnType == NativeOverlayManagerEnums.RETURN_TYPE_GO.ordinal()) {
			options |= EditorInfo.IME_ACTION_GO;
		} else if (returnType == NativeOverlayManagerEnums.RETURN_TYPE_SEND.ordinal()) {
			options |= EditorInfo.IME_ACTION_SEND;
		} else {
			options |= EditorInfo.IME_ACTION_DONE;
		}
		editText.setImeOptions(options);

		// The URI and email checks come before secure, so a secure field with an email keyboard
		// type is not masked.
		if (keyboardType == NativeOverlayManagerEnums.KEYBOARD_TYPE_URI.ordinal()) {
			editText.setInputType(
					InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_URI);
		} else if (keyboardType == NativeOverlayManagerEnums.KEYBOARD_TYPE_EMAIL.ordinal()) {
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		} else if (secure) {
			editText.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else {
			editText.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		// setInputType decides single-line, so a multi-line field asks for it in the type.
		if (multiline)
			editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

		editText.setTypeface(Typeface.SANS_SERIF);

		// Absolute placement relies on margins measured from the container's top-left corner, with
		// ALIGN_PARENT_LEFT anchoring the left edge.
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                mOriginalBounds.width(),
                mOriginalBounds.height());

        param.leftMargin = mOriginalBounds.left;
        param.topMargin = mOriginalBounds.top;
        param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        container.addView(editText, param);

		// Final copies let the anonymous Runnable capture the values, which were reassigned while
		// parsing.
		final int hitExtraLeft2 = hitExtraLeft;
		final int hitExtraTop2 = hitExtraTop;
		final int hitExtraRight2 = hitExtraRight;
		final int hitExtraBottom2 = hitExtraBottom;
		// Posted so the hit rect is read after the view has been laid out; the container keeps a
		// single touch delegate, so the last one set replaces any earlier one.
		container.post(new Runnable() {
			@Override
			public void run() {
				Rect r = new Rect();
				editText.getHitRect(r);
				r.left -= hitExtraLeft2;
				r.top -= hitExtraTop2;
				r.right += hitExtraRight2;
				r.bottom += hitExtraBottom2;
				container.setTouchDelegate(new TouchDelegate(r, editText));
			}
		});
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every change, including setText, clearText and appendText, and always
                // sends the full current text.
                mManager.textBoxDidEdit(TextFieldAdapter.this.tag, s.toString());
            }
        });

        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The hint is hidden while focused and restored on blur, and the lose-focus report
                // carries the final text.
                if(hasFocus){
                    editText.setHint("");
                    editText.setCursorVisible(true);
                    mManager.textBoxDidGainFocus(TextFieldAdapter.this.tag);
                }else{
                    editText.setHint(placeholder);
                    editText.setCursorVisible(false);
                    mManager.textBoxDidLoseFocus(TextFieldAdapter.this.tag, editText.getText().toString());
                }
            }
        };

        editText.setOnFocusChangeListener(focusListener);
        mLayoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The container's right and bottom edges are taken as its width and height.
                int screenWidth = right;
                int screenHeight = bottom;
                if(mKeepPositionRatio) {
                    adjustTextFieldPosition(editText, screenWidth, screenHeight);
                }
            }
        };

        this.container.addOnLayoutChangeListener(mLayoutChangeListener);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only search and done are reported; next, go and send return false so the default
                // editor handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE) {
                    mManager.textBoxDidReturn(TextFieldAdapter.this.tag, v.getText().toString());
                    return true;
                }
                return false;
            }
        });

        // Disable floating small window by specifying action-mode callbacks
        editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            // Returning false aborts creation of the action mode, so the selection toolbar never
            // appears and the other callbacks are not reached.
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });
    }

    /**
     * Clears whatever touch delegate the container holds at that moment.
     */
    public void remove() {
        container.removeView(editText);
        container.setTouchDelegate(null);
        container.removeOnLayoutChangeListener(mLayoutChangeListener);
    }

    /**
     * Requesting focus fires the focus listener, so textBoxDidGainFocus is sent before the
     * keyboard is asked to show.
     */
    public void setFocus() {
        editText.requestFocus();

        // Show the soft keyboard explicitly.
        InputMethodManager imm = (InputMethodManager)
                mManager.getActivity().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    public void appendText(String txt) {
        // Single-line mode is turned off first, so appended text can span several lines.
        editText.setSingleLine(false);
        editText.append(txt);
    }

    public void setText(String txt) {
        editText.setText(txt);
    }

    public void clearText() {
        setText("");
    }

    public void setTextFieldEnabled(boolean enable) {
        editText.setEnabled(enable);
    }

    /**
     * The whole input type is replaced, which drops any URI or email variation and the multi-line
     * flag set at construction.
     */
    public void setSecured(boolean isSecured) {
        if (isSecured) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    /**
     * mOriginalPosition is left unchanged, so a later container height change moves the field with
     * setY from the creation-time top.
     */
    public void setBounds(JSONObject bounds) throws JSONException {
        Rect rect = extractRect(bounds);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(rect.width(), rect.height());
        param.leftMargin = rect.left;
        param.topMargin = rect.top;
        param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        editText.setLayoutParams(param);
    }

    /**
     * Only textColor and backgroundColor are read; any other keys are ignored.
     */
    public void setProperties(JSONObject properties) throws JSONException {
        if (properties.has("textColor")) {
            int textColor = properties.getInt("textColor");
            editText.setTextColor(textColor);
        }

        if (properties.has("backgroundColor")) {
            int backgroundColor = properties.getInt("backgroundColor");
            editText.setBackgroundColor(backgroundColor);
        }
    }

    public boolean isFocused() {
        Activity a = mManager.getActivity();
        // The field counts as focused only when the activity's current focus is this exact
        // EditText.
        return a.getCurrentFocus() == editText;
    }


    /**
     * For example, x 10, y 20, width 100 and height 40 gives the rect (10,20,110,60); a missing
     * key throws JSONException.
     */
    public static Rect extractRect(JSONObject json) throws JSONException {
        Rect bounds = new Rect();
        bounds.left = json.getInt("x");
        bounds.top = json.getInt("y");
        bounds.right = bounds.left + json.getInt("width");
        bounds.bottom = bounds.top + json.getInt("height");

        return bounds;
    }

    private void adjustTextFieldPosition(TextView view, int containerWidth, int containerHeight)
    {
        // Acts only when the size differs from the last handled one.
        if(mLatestHandledScreenSize.x != containerWidth || mLatestHandledScreenSize.y != containerHeight)
        {
            mLatestHandledScreenSize.x = containerWidth;
            mLatestHandledScreenSize.y = containerHeight;

            int marginX = mOriginalPosition.x;
            int marginY = mOriginalPosition.y;

            // Shift by however much the container height changed since creation.
            marginY -= (mOriginalScreenHeight - containerHeight);

            // For example, with an original top of 500 and a container that shrinks from 1000 to
            // 600 tall, marginY is 500 - 400 = 100.
            view.setY(marginY);
        }
    }
}
