/*
 * Lets the user import a game disc image, a DLL and a custom Vulkan driver into the app's external
 * files directory, then launches SSAActivity. Each picker result is handled on a new thread. For a
 * disc, tree and walk find an XDVDFS volume, its default.xex is hashed against
 * BuildConfig.XEX_SHA256, and extract copies every entry under rom. The other two imports only
 * check leading magic bytes. Messages reach the UI through show, which posts to the UI thread and
 * calls refresh, so the play button appears once rom/default.xex exists.
 */
package de.sollatec.ssarecomp;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.*;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.widget.*;

import java.io.*;
import java.math.BigInteger;
import java.nio.*;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.*;

public class SetupActivity extends Activity {
	private static final String TAG = "SSARecomp", DRIVER = "vulkan_driver_custom.so";
	/**
	 * ext is the app's external files directory and rom its rom subfolder; onCreate sets both
	 * before anything reads them.
	 */
	private File ext, rom;
	TextView status, driverNote;
	Button iso, dll, driver, licenses, play;

	/**
	 * Needs only the directory, not an instance; returns null until a regular file exists at
	 * ext/DRIVER.
	 */
	static File importedDriver(File ext) {
		File file = new File(ext, DRIVER);
		return file.isFile() ? file : null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rom = new File(ext = getExternalFilesDir(null), "rom");
		boolean installed = installed();
		// A MAIN intent (the launcher) skips setup when installed; any other action, such as a
		// shortcut's, shows the setup screen even then.
		if (installed && Intent.ACTION_MAIN.equals(getIntent().getAction())) {
			play();
			return;
		}
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(status = new TextView(this));
		status.setText(installed ? R.string.setup_installed : R.string.setup_intro);
		// Request codes 1, 2 and 3 choose the import branch in onActivityResult.
		iso = add(layout, R.string.setup_pick_iso, v -> pick(1));
		dll = add(layout, R.string.setup_pick_dll, v -> pick(2));
		driver = add(layout, R.string.setup_pick_driver, v -> pick(3));
		layout.addView(driverNote = new TextView(this));
		licenses = add(layout, R.string.setup_licenses, v -> licenses());
		play = add(layout, R.string.setup_play, v -> play());
		setContentView(layout);
		refresh();
	}

	private Button add(LinearLayout layout, int text, View.OnClickListener click) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(click);
		layout.addView(button);
		return button;
	}

	/**
	 * The game counts as installed once rom/default.xex exists, whatever else was extracted.
	 */
	private boolean installed() {
		return new File(rom, "default.xex").exists();
	}

	private void refresh() {
		driverNote.setText(importedDriver(ext) != null
				? R.string.setup_driver_note_imported : R.string.setup_driver_note);
		play.setVisibility(installed() ? View.VISIBLE : View.GONE);
	}

	private void play() {
		startActivity(new Intent(this, SSAActivity.class));
		// Finishing removes setup from the back stack, so leaving the game does not come back
		// here.
		finish();
	}

	private void pick(int request) {
		try {
			startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
					.addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), request);
		} catch (ActivityNotFoundException e) {
			status.setText(R.string.setup_no_picker);
		}
	}

	private void licenses() {
		try (InputStream in = getAssets().open("licenses.txt")) {
			new AlertDialog.Builder(this).setTitle(R.string.setup_licenses)
					.setMessage(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).show();
		} catch (IOException e) {
			Log.e(TAG, "no licences", e);
		}
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		if (result != RESULT_OK) {
			return;
		}
		Uri uri = data.getData();
		// Imports can copy a whole disc, so they run off the UI thread; every UI update must go
		// through show.
		new Thread(() -> {
			try (ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(uri, "r");
					FileChannel in = new FileInputStream(fd.getFileDescriptor()).getChannel()) {
				// Any request other than 1 or 2 is the driver import. A DLL keeps the picked
				// file's display name under rom, while the driver is always written to ext/DRIVER,
				// replacing an earlier one.
				show(request == 1 ? importDisc(in)
						: request == 2 ? importFile(in, "MZ", new File(rom, name(uri)),
								R.string.setup_dll_done, R.string.setup_not_dll)
						: importFile(in, "\u007fELF", new File(ext, DRIVER),
								R.string.setup_driver_done, R.string.setup_not_driver));
			} catch (Exception e) {
				Log.e(TAG, "import failed", e);
				show(R.string.setup_failed);
			}
		}).start();
	}

	/**
	 * Calls refresh after each message so the driver note and play button follow files the worker
	 * thread wrote.
	 */
	private void show(int text) {
		runOnUiThread(() -> {
			status.setText(text);
			refresh();
		});
	}

	private String name(Uri uri) {
		String[] column = { OpenableColumns.DISPLAY_NAME };
		try (Cursor cursor = getContentResolver().query(uri, column, null, null, null)) {
			// Falls back to the URI's last path segment when the provider returns no row; a file
			// URI ending in picked.dll gives picked.dll.
			return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : uri.getLastPathSegment();
		}
	}

	private static int importFile(FileChannel in, String magic, File target, int done, int wrong)
			throws IOException {
		// ISO-8859-1 maps each byte to one char, so the leading bytes compare exactly. read
		// zero-pads a short file, so nine zero bytes or a one-byte file return wrong.
		if (!new String(read(in, 0, magic.length()).array(), "ISO-8859-1").equals(magic)) {
			return wrong;
		}
		target.getParentFile().mkdirs();
		// Copies the whole file from offset 0, magic included.
		copy(in, new long[] { 0, in.size() }, target);
		return done;
	}

	private int importDisc(FileChannel in) throws Exception {
		show(R.string.setup_reading);
		Map<String, long[]> files = tree(in);
		// A null map means no volume descriptor was found. A volume with no root-level default.xex
		// is the wrong disc, because subfolder entries carry a path prefix.
		long[] xex = files == null ? null : files.get("default.xex");
		if (xex == null) {
			return files == null ? R.string.setup_not_a_disc : R.string.setup_wrong_disc;
		}
		show(R.string.setup_checking);
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		sha.update(in.map(FileChannel.MapMode.READ_ONLY, xex[0], xex[1]));
		// BigInteger with signum 1 reads the digest as unsigned, and %064x restores the leading
		// zeros it would drop, giving 64 lowercase hex digits to compare.
		if (!String.format("%064x", new BigInteger(1, sha.digest())).equals(BuildConfig.XEX_SHA256)) {
			return R.string.setup_wrong_version;
		}
		return extract(in, files);
	}

	int extract(FileChannel in, Map<String, long[]> files) throws IOException {
		// Folders (null) count as zero. All file sizes are summed against usable space before
		// anything is written.
		if (files.values().stream().mapToLong(file -> file == null ? 0 : file[1]).sum() > ext.getUsableSpace()) {
			return R.string.setup_no_space;
		}
		show(R.string.setup_copying);
		rom.mkdirs();
		// Entries keep tree order, in which a folder is put before its contents, so its directory
		// exists before any of its files are copied.
		for (Map.Entry<String, long[]> file : files.entrySet()) {
			if (file.getValue() == null) {
				new File(rom, file.getKey()).mkdirs();
			} else {
				copy(in, file.getValue(), new File(rom, file.getKey()));
			}
		}
		return R.string.setup_done;
	}

	private static void copy(FileChannel in, long[] region, File target) throws IOException {
		try (FileOutputStream out = new FileOutputStream(target)) {
			// Maps the {offset, size} region and writes it in one call.
			out.getChannel().write(in.map(FileChannel.MapMode.READ_ONLY, region[0], region[1]));
		}
	}

	/** An XDVDFS image's files as path: {offset, size}, null for a folder; null if it is none. */
	static Map<String, long[]> tree(FileChannel in) throws IOException {
		for (long partition : new long[] { 0, 0xFD90000L, 0x2080000L }) { // extracted image, XGD2, XGD3
			// The volume descriptor sits 0x10000 bytes into the partition: 20 bytes of magic, then
			// the root table's sector and byte size as little-endian ints.
			ByteBuffer volume = read(in, partition + 0x10000, 28);
			if (new String(volume.array(), 0, 20, "ISO-8859-1").equals("MICROSOFT*XBOX*MEDIA")) {
				Map<String, long[]> files = new LinkedHashMap<>();
				// Sectors are 2048 bytes and read unsigned; root sector 33 in partition 0x2080000
				// starts at 0x2080000 + 67584.
				walk(in, partition, read(in, partition + (volume.getInt(20) & 0xFFFFFFFFL) * 2048,
						volume.getInt(24)), 0, "", files);
				return files;
			}
		}
		return null;
	}

	/**
	 * Each table entry holds left and right child offsets at +0 and +2, start sector at +4, size
	 * at +8, attributes at +12, name length at +13 and the name from +14.
	 */
	private static void walk(FileChannel in, long partition, ByteBuffer table, int at, String folder,
			Map<String, long[]> files) throws IOException {
		if (at + 14 > table.capacity() || table.getShort(at) == -1) {
			return; // 0xFFFF: free space, an empty table
		}
		// Paths are joined with '/' and have no leading slash, so root entries are keyed by bare
		// names like default.xex.
		String path = folder + new String(table.array(), at + 14, table.get(at + 13) & 0xFF, "ISO-8859-1");
		long start = partition + (table.getInt(at + 4) & 0xFFFFFFFFL) * 2048;
		int length = table.getInt(at + 8);
		// Attribute bit 0x10 marks a folder, whose own table is read from its start sector and
		// walked with its path as prefix.
		boolean isFolder = (table.get(at + 12) & 0x10) != 0;
		files.put(path, isFolder ? null : new long[] { start, length & 0xFFFFFFFFL });
		if (isFolder) {
			walk(in, partition, read(in, start, length), 0, path + "/", files);
		}
		// child 0 and 2 read the left and right offsets, where 0 means none. Offsets count 4-byte
		// units, so 7 points to byte 28 of the same table.
		for (int child = 0; child < 4; child += 2) {
			if (table.getShort(at + child) != 0) {
				walk(in, partition, table, (table.getShort(at + child) & 0xFFFF) * 4, folder, files);
			}
		}
	}

	private static ByteBuffer read(FileChannel in, long offset, int length) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(length);
		// Positional reads leave the channel's position alone; the loop stops at end of file,
		// leaving the rest of the buffer zero.
		while (buffer.hasRemaining() && in.read(buffer, offset + buffer.position()) > 0) {
		}
		return buffer.order(ByteOrder.LITTLE_ENDIAN);
	}
}
