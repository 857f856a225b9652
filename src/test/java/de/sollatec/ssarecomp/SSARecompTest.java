/*
 * Robolectric tests for setup, import, launch and the touch overlay. They drive activities through
 * shadows, build small XDVDFS images in memory, feed picked files back as activity results and
 * poll until the worker thread's message shows. Game-side behaviour is checked through log lines
 * under the SDL tag.
 */
package de.sollatec.ssarecomp;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.*;
import android.widget.Button;

import java.io.*;
import java.nio.*;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SSARecompTest {
	/**
	 * Same paths SetupActivity derives, so tests can inspect what imports write.
	 */
	private final File ext = RuntimeEnvironment.getApplication().getExternalFilesDir(null), rom = new File(ext, "rom");

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		// Sets the component on the intent, then setup() runs create, start and resume.
		return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup()
				.get();
	}

	/**
	 * True if any log line under tag SDL equals message exactly.
	 */
	private static boolean sdlGot(String message) {
		return ShadowLog.getLogsForTag("SDL").stream().anyMatch(log -> log.msg.equals(message));
	}

	private void pick(SetupActivity setup, Button button, byte[] content, int result) throws Exception {
		// Always written as picked.dll, so a DLL import lands at rom/picked.dll.
		File file = Files.write(new File(ext, "picked.dll").toPath(), content).toFile();
		button.performClick();
		Intent picker = shadowOf(setup).getNextStartedActivityForResult().intent;
		shadowOf(setup).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// Polls up to 200 times 20 ms (about 4 s), idling the main looper so the runnable posted
		// by show can set the status text.
		for (int i = 0; i < 200 && !setup.getString(result).contentEquals(setup.status.getText()); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(setup.getString(result), setup.status.getText().toString());
	}

	/** An XDVDFS image with xexName and sub/a.bin in its partition at byte partition. */
	private static byte[] disc(int partition, String xexName) {
		// 37 sectors after the partition start cover sectors 0 to 36, the last holding a.bin's
		// data.
		byte[] image = new byte[partition + 37 * 2048];
		// Slicing makes all offsets below relative to the partition start.
		ByteBuffer disc = ByteBuffer.wrap(image, partition, 37 * 2048).slice().order(ByteOrder.LITTLE_ENDIAN);
		// Descriptor: magic, root table at sector 33, 2048 bytes long.
		disc.put(0x10000, "MICROSOFT*XBOX*MEDIA".getBytes()).putInt(0x10014, 33).putInt(0x10018, 2048);
		// Root entry at byte 0 points right to 7 * 4 = 28, where sub is written.
		entry(disc, 33 * 2048, 7, 34, xexName);
		// sub's size becomes 2048 at 28 + 8 and its attribute at 28 + 12 = 40 gets the folder bit,
		// so walk reads sector 35 as its table.
		entry(disc, 33 * 2048 + 28, 0, 35, "sub").putInt(33 * 2048 + 36, 2048).put(33 * 2048 + 40, (byte) 0x10);
		entry(disc, 35 * 2048, 0, 36, "a.bin").put(36 * 2048, "abc".getBytes());
		return image;
	}

	/** A 3-byte file's entry, with its right subtree at right * 4. */
	private static ByteBuffer entry(ByteBuffer disc, int at, int right, int sector, String name) {
		// Left child stays 0, so each entry has at most a right sibling.
		return disc.putShort(at + 2, (short) right).putInt(at + 4, sector).putInt(at + 8, 3)
				.put(at + 13, (byte) name.length()).put(at + 14, name.getBytes());
	}

	private static View overlay(Activity game) {
		// The overlay is the first child of the content frame's first child.
		return ((ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	@Test
	public void launcherGoesOnToTheGameWhileTheShortcutShowsSetupAndLicences() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("de.sollatec.ssarecomp");
		// With no rom yet, even the launcher stays on setup.
		assertFalse(start(SetupActivity.class, launch).isFinishing());
		assertTrue(rom.mkdirs() && new File(rom, "default.xex").createNewFile());
		SetupActivity setup = start(SetupActivity.class, launch);
		assertEquals(SSAActivity.class.getName(),
				shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
		var xml = setup.getResources().getXml(R.xml.shortcuts);
		while (!"intent".equals(xml.getName())) {
			xml.next();
		}
		// Opens setup with the first shortcut intent's action, which must not skip to the game
		// though default.xex now exists.
		setup = start(SetupActivity.class, new Intent(
				xml.getAttributeValue("http://schemas.android.com/apk/res/android", "action")));
		setup.licenses.performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("SDL3"));
	}

	@Test
	public void discExtractsIntoRomWithItsFolders() throws Exception {
		try (FileChannel in = FileChannel.open(
				Files.write(new File(ext, "disc.iso").toPath(), disc(0x2080000, "default.xex")))) {
			SetupActivity setup = start(SetupActivity.class, new Intent());
			assertEquals(R.string.setup_done, setup.extract(in, SetupActivity.tree(in)));
		}
		assertEquals("abc", new String(Files.readAllBytes(new File(rom, "sub/a.bin").toPath())));
	}

	@Test
	public void importsDllAndDriverForTheGame() throws Exception {
		SetupActivity setup = start(SetupActivity.class, new Intent());
		pick(setup, setup.dll, "MZ1".getBytes(), R.string.setup_dll_done);
		assertEquals(3, new File(rom, "picked.dll").length());
		pick(setup, setup.driver, "\u007fELF".getBytes(), R.string.setup_driver_done);
		assertEquals("--vulkan_driver_custom=" + SetupActivity.importedDriver(ext),
				start(SSAActivity.class, new Intent()).getArguments()[4]);
	}

	@Test
	public void importErrorsAreShown() throws Exception {
		SetupActivity setup = start(SetupActivity.class, new Intent());
		// Two bytes read as a zero-padded descriptor, so no volume is found.
		pick(setup, setup.iso, "MZ".getBytes(), R.string.setup_not_a_disc);
		pick(setup, setup.iso, disc(0, "other.xex"), R.string.setup_wrong_disc);
		// Three zero bytes at sector 34 fail the hash, giving setup_wrong_version.
		pick(setup, setup.iso, disc(0, "default.xex"), R.string.setup_wrong_version);
		pick(setup, setup.dll, new byte[9], R.string.setup_not_dll);
		// Every failure returns before rom is created.
		assertFalse(rom.exists());
	}

	@Test
	public void playStartsTheGameWithItsArgumentsOverlayAnd60Hz() throws Exception {
		SetupActivity setup = start(SetupActivity.class, new Intent());
		setup.play.performClick();
		Display.Mode now = ShadowDisplay.getDefaultDisplay().getMode();
		// Offers a mode with id 2 at 59.9 Hz, which the game must pick as preferredDisplayModeId.
		ShadowDisplayManager.setSupportedModes(0,
				new Display.Mode(2, now.getPhysicalWidth(), now.getPhysicalHeight(), 59.9f));
		SSAActivity game = start(SSAActivity.class,
				shadowOf(setup).getNextStartedActivity().putExtra("args", " -a \t-b "));
		assertEquals(Arrays.asList("--game_data_root=" + rom, "--user_data_root=" + new File(ext, "userdata"),
				"--config_file=" + new File(ext, "ssarecomp.toml"), "--gpu_backend=vulkan", "-a", "-b"),
				Arrays.asList(game.getArguments()));
		assertEquals(2, game.getWindow().getAttributes().preferredDisplayModeId);
		assertTrue(overlay(game) instanceof TouchOverlayView);
	}

	@Test
	public void keyboardBackClosesOnlyOnReleaseWhileGamepadBackGoesToSdl() {
		SSAActivity game = start(SSAActivity.class, new Intent());
		// A gamepad-sourced BACK is logged as a pad key rather than closing the game.
		game.dispatchKeyEvent(new KeyEvent(0, 0, ACTION_UP, KEYCODE_BACK, 0, 0, 0, 0, 0, InputDevice.SOURCE_GAMEPAD));
		assertTrue(sdlGot("pad up " + KEYCODE_BACK));
		game.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, KEYCODE_BACK));
		assertFalse(game.isFinishing());
		game.dispatchKeyEvent(new KeyEvent(ACTION_UP, KEYCODE_BACK));
		assertTrue(game.isFinishing());
	}

	@Test
	public void overlayButtonsReachSdlAsPadKeys() {
		View overlay = overlay(start(SSAActivity.class, new Intent()));
		// ax, ay is the centre of button A at (.88, .85).
		float w = overlay.getWidth(), h = overlay.getHeight(), ax = .88f * w, ay = .85f * h;
		// A touch at the centre hits no button, so it is not consumed.
		assertFalse(overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, ACTION_DOWN, w / 2, h / 2, 0)));
		overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, ACTION_DOWN, ax, ay, 0));
		// 1 << 8 puts pointer index 1 into the action; the second pointer lands on D-pad up at
		// (.12, .55).
		MotionEvent second = MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | 1 << 8, ax, ay, 0);
		overlay.dispatchTouchEvent(shadowOf(second).setPointer2(.12f * w, .55f * h));
		// Lifting pointer 0 releases A only, so D-pad up must have no up event.
		overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, ACTION_UP, ax, ay, 0));
		assertTrue(sdlGot("pad down " + KEYCODE_BUTTON_A) && sdlGot("pad up " + KEYCODE_BUTTON_A));
		assertTrue(sdlGot("pad down " + KEYCODE_DPAD_UP) && !sdlGot("pad up " + KEYCODE_DPAD_UP));
	}

	@Test
	public void restartGameRelaunchesThroughTheTrampoline() {
		// A pid no real process has, which the shadow records as killed.
		ShadowProcess.setPid(999999999);
		SSAActivity game = start(SSAActivity.class, new Intent().putExtra("args", "-x"));
		game.restartGame();
		RestartActivity restart = start(RestartActivity.class, shadowOf(game).getNextStartedActivity());
		assertEquals("-x", shadowOf(restart).getNextStartedActivity().getStringExtra("args"));
		assertTrue(restart.isFinishing() && ShadowProcess.wasKilled(999999999));
	}

	@Test
	public void quitGameFinishesAndKillsTheProcess() {
		ShadowProcess.setPid(8);
		SSAActivity game = start(SSAActivity.class, new Intent());
		game.quitGame();
		// Lets posted work due within 300 ms run before checking.
		ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue(game.isFinishing() && ShadowProcess.wasKilled(8));
	}
}
