package de.sollatec.ssarecomp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import java.io.File;

/**
 * Trampoline used to restart the game: waits (up to WAIT_MS) for the old game process
 * to exit, then starts the game again as a fresh task.
 */
public class RestartActivity extends Activity {
    private static final String TAG = "SSARecomp";
    static final String EXTRA_PID = "pid";
    private static final long WAIT_MS = 5000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pid = getIntent().getIntExtra(EXTRA_PID, 0);
        String args = getIntent().getStringExtra("args");
        long start = System.currentTimeMillis();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Keep polling every 50 ms while /proc/<pid> still exists, for at most WAIT_MS
                // (about 100 checks). A pid of 0 means none was passed, so there is no wait.
                if (pid != 0 && new File("/proc/" + pid).exists()
                        && (System.currentTimeMillis() - start) < WAIT_MS) {
                    handler.postDelayed(this, 50);
                    return;
                }
                // Old game process gone (or waited long enough): bring the game back as a new task.
                Intent intent = new Intent(RestartActivity.this, SSAActivity.class);
                // CLEAR_TASK starts the game in an empty task, with no activity left over from the
                // old one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                if (args != null) {
                    intent.putExtra("args", args);
                }
                Log.i(TAG, "restart: opening the game again");
                startActivity(intent);
                finish();
                // Called after finish() so this activity closes without an animation.
                overridePendingTransition(0, 0);
                // Then end this process.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs 500 ms after the game was started, so the trampoline's own process
                        // ends as well.
                        Process.killProcess(Process.myPid());
                    }
                }, 500);
            }
        });
    }
}
