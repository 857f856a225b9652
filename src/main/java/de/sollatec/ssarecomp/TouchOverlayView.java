/*
 * Draws fourteen circular gamepad buttons over the game and turns touches on them into gamepad key
 * events sent through the host Activity. KEYS, LABELS, X and Y are parallel arrays indexed by
 * button. pressed maps each touching pointer to its button, so onDraw can highlight held buttons
 * and onTouchEvent knows which key to release when that pointer lifts or the gesture is cancelled.
 */
package de.sollatec.ssarecomp;

import static android.view.KeyEvent.*;

import android.app.Activity;
import android.content.Context;
import android.graphics.*;
import android.os.SystemClock;
import android.util.SparseIntArray;
import android.view.*;

public class TouchOverlayView extends View {
	private static final int[] KEYS = { KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT,
			KEYCODE_BUTTON_A, KEYCODE_BUTTON_B, KEYCODE_BUTTON_X, KEYCODE_BUTTON_Y, KEYCODE_BUTTON_L1,
			KEYCODE_BUTTON_R1, KEYCODE_BUTTON_L2, KEYCODE_BUTTON_R2, KEYCODE_BUTTON_SELECT, KEYCODE_BUTTON_START };
	private static final String[] LABELS = { "\u25b2", "\u25bc", "\u25c0", "\u25b6", "A", "B", "X", "Y", "LB", "RB",
			"LT", "RT", "Back", "Start" };
	/** Button centres in fractions of the view's width and height. */
	private static final float[] X = { .12f, .12f, .05f, .19f, .88f, .95f, .81f, .88f, .07f, .93f, .07f,
			.93f, .42f, .58f };
	private static final float[] Y = { .55f, .85f, .7f, .7f, .85f, .7f, .7f, .55f, .1f, .1f, .27f, .27f, .1f, .1f };
	private final SparseIntArray pressed = new SparseIntArray(); // pointer id: button
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TouchOverlayView(Context context) {
		super(context);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * 7% of the shorter side, so 1080 by 2400 gives 75.6 px; buttons stay round in either
	 * orientation.
	 */
	private float radius() {
		return Math.min(getWidth(), getHeight()) * .07f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setTextSize(radius() * .6f);
		for (int i = 0; i < KEYS.length; i++) {
			// Highlighted while any pointer holds this button.
			paint.setColor(pressed.indexOfValue(i) < 0 ? 0x80404040 : 0x990066FF);
			canvas.drawCircle(X[i] * getWidth(), Y[i] * getHeight(), radius(), paint);
			paint.setColor(Color.WHITE);
			// Moving the baseline down by 0.2 radius roughly centres the label vertically in the
			// circle.
			canvas.drawText(LABELS[i], X[i] * getWidth(), Y[i] * getHeight() + radius() * .2f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked(), index = event.getActionIndex(), id = event.getPointerId(index);
		boolean down = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN;
		boolean up = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP;
		for (int i = 0; down && i < KEYS.length; i++) {
			// A down pointer presses each button whose circle contains it, measured from the
			// button's centre in pixels.
			if (Math.hypot(event.getX(index) - X[i] * getWidth(), event.getY(index) - Y[i] * getHeight()) <= radius()) {
				pressed.put(id, i);
				send(ACTION_DOWN, i);
			}
		}
		// Walks backwards because removeAt shifts later entries. ACTION_CANCEL releases every held
		// button; other lifts release only the lifting pointer's.
		for (int i = pressed.size() - 1; i >= 0; i--) {
			if (up && pressed.keyAt(i) == id || action == MotionEvent.ACTION_CANCEL) {
				send(ACTION_UP, pressed.valueAt(i));
				pressed.removeAt(i);
			}
		}
		invalidate();
		// A touch that starts off the buttons goes on to the game below.
		return action != MotionEvent.ACTION_DOWN || pressed.indexOfKey(id) >= 0;
	}

	private void send(int action, int button) {
		long now = SystemClock.uptimeMillis();
		((Activity) getContext()).dispatchKeyEvent(new KeyEvent(now, now, action, KEYS[button], 0, 0,
				KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_GAMEPAD));
	}
}
