/* Stand-in for SDL3's Java activity (no registry here serves it): it loads and runs nothing, but
 * logs what SDL would load and pass to the game's main, and each gamepad key that it gets. */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.*;
import android.widget.FrameLayout;

import java.util.Arrays;

public class SDLActivity extends Activity {
	protected static ViewGroup mLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("SDL", "load " + Arrays.toString(getLibraries()) + ", main " + Arrays.toString(getArguments()));
		setContentView(mLayout = new FrameLayout(this));
	}

	protected String[] getLibraries() {
		return new String[] { "SDL3", "main" };
	}

	protected String[] getArguments() {
		return new String[0];
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (!event.isFromSource(InputDevice.SOURCE_GAMEPAD) && !event.isFromSource(InputDevice.SOURCE_JOYSTICK)) {
			return super.dispatchKeyEvent(event);
		}
		Log.i("SDL", (event.getAction() == KeyEvent.ACTION_DOWN ? "pad down " : "pad up ") + event.getKeyCode());
		return true;
	}
}
