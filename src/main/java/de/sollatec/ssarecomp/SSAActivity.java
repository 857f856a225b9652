package de.sollatec.ssarecomp;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.libsdl.app.SDLActivity;

public class SSAActivity extends SDLActivity {
    private static final String TAG = "SSARecomp";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferSixtyHertz();
        if (mLayout != null) {
            mLayout.addView(new TouchOverlayView(this), new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Asks for a 60 Hz display mode at the current resolution, if the display offers one.
     */
    private void preferSixtyHertz() {
        // Any failure here, including display APIs missing on older systems, is only logged and
        // leaves the current mode in place.
        try {
            Display display = getWindowManager().getDefaultDisplay();
            Display.Mode current = display.getMode();
            Display.Mode sixtyHz = null;
            for (Display.Mode mode : display.getSupportedModes()) {
                // Only modes at the current physical resolution and within 1 Hz of 60 count, so
                // 59.94 Hz qualifies. If several match, the last one listed wins.
                if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                        && mode.getPhysicalHeight() == current.getPhysicalHeight()
                        && Math.abs(mode.getRefreshRate() - 60f) < 1f) {
                    sixtyHz = mode;
                }
            }
            if (sixtyHz != null) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.preferredDisplayModeId = sixtyHz.getModeId();
                getWindow().setAttributes(lp);
                Log.i(TAG, "display mode " + sixtyHz.getModeId()
                        + " (" + sixtyHz.getRefreshRate() + " Hz) asked");
            }
        } catch (Throwable t) {
            Log.w(TAG, "no 60 Hz display mode: " + t);
        }
    }

    @Override
    protected String[] getLibraries() {
        // Load order matters: c++_shared first, then SDL3, then the main lib.
        return new String[] { "c++_shared", "SDL3", "main" };
    }

    @Override
    protected String[] getArguments() {
        File ext = getExternalFilesDir(null);
        File gameData = new File(ext, "rom");
        File userData = new File(ext, "userdata");
        userData.mkdirs();

        List<String> args = new ArrayList<>();
        args.add("--game_data_root=" + gameData.getAbsolutePath());
        args.add("--user_data_root=" + userData.getAbsolutePath());
        args.add("--config_file=" + new File(ext, "ssarecomp.toml").getAbsolutePath());
        args.add("--gpu_backend=vulkan");
        // Bundled Turnip driver: only on Qualcomm devices with Android 11+.
        File bundledDriver = new File(getApplicationInfo().nativeLibraryDir, "libvulkan_turnip.so");
        if (bundledDriver.isFile() && isAdreno()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            args.add("--vulkan_driver_bundled=" + bundledDriver.getAbsolutePath());
        }
        // A driver the user imported in setup.
        File imported = SetupActivity.importedDriver(ext);
        // Passed whether or not the bundled driver was, so both flags can appear.
        if (imported != null) {
            args.add("--vulkan_driver_custom=" + imported.getAbsolutePath());
        }
        // Extra arguments from the launch intent, split on blanks.
        String extra = getIntent() == null ? null : getIntent().getStringExtra("args");
        if (extra != null && !extra.trim().isEmpty()) {
            // Trimming first avoids an empty leading token. Runs of spaces and tabs split with no
            // quoting, so "--a=1  --b" gives two arguments.
            for (String token : extra.trim().split("[ \\t]+")) {
                args.add(token);
            }
        }
        Log.i(TAG, "arguments: " + args);
        return args.toArray(new String[0]);
    }

    /** Guesses from build properties whether the device has a Qualcomm SoC (Adreno GPU). */
    private static boolean isAdreno() {
        // SOC_MANUFACTURER exists only from API 31. Before that, soc is empty and only the
        // HARDWARE/BOARD pattern can match.
        String soc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MANUFACTURER : "";
        String platform = (Build.HARDWARE + " " + Build.BOARD).toLowerCase(Locale.ROOT);
        return soc.equalsIgnoreCase("QTI")
                || soc.toLowerCase(Locale.ROOT).contains("qualcomm")
                || platform.matches(".*(qcom|qualcomm|sm\\d|kalama|pineapple|sun|taro|lahaina).*");
    }

    /**
     * Back from anything but a gamepad or joystick never closes the activity directly:
     * it is swallowed and, on release, handed to onBackPressed().
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            int source = event.getSource();
            // The full mask is compared because source constants share class bits. A keyboard's
            // source has the button class bit that SOURCE_GAMEPAD also holds, so a nonzero test
            // would count it as a gamepad.
            boolean fromPad = (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
            if (!fromPad) {
                // Only an uncanceled release triggers back. The press and its repeats are consumed
                // silently.
                if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    onBackPressed();
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Let the native side handle back; fall back to the default if it isn't linked.
        try {
            // Throws UnsatisfiedLinkError when no native implementation is bound to this method.
            nativeBackPressed();
        } catch (UnsatisfiedLinkError e) {
            super.onBackPressed();
        }
    }

    private static native void nativeBackPressed();

    /**
     * Restarts the game through RestartActivity, which relaunches it once this process has died.
     */
    public void restartGame() {
        Intent trampoline = new Intent(this, RestartActivity.class);
        // The pid lets RestartActivity wait until this process's /proc entry is gone.
        trampoline.putExtra(RestartActivity.EXTRA_PID, Process.myPid());
        String extra = getIntent() != null
                ? getIntent().getStringExtra("args") : null;
        if (extra != null) {
            trampoline.putExtra("args", extra);
        }
        trampoline.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(trampoline);
        Log.i(TAG, "restarting");
        Process.killProcess(Process.myPid());
    }

    /** Ends the game: closes the task, then kills the process shortly after. */
    public void quitGame() {
        Log.i(TAG, "quitting");
        // Posted to the UI thread so quitGame can be called from any thread. The process is killed
        // 300 ms after the task is removed.
        runOnUiThread(() -> {
            finishAndRemoveTask();
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> Process.killProcess(Process.myPid()), 300);
        });
    }
}
