package custommusic;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Test harness: starts the program once in the working directory (target/work), makes its game
 * archive, and finds and presses what a user would.
 */
public class Gui {
	public static final File GAME = new File("game").getAbsoluteFile();
	public static final String BGM = "//list\n\n[BGM01] //Title one\nFile = bgm01\nIsLoop = 1\nLoopPos = 00.500\n\n"
			+ "[BGM02]\nFile = bgm02 //Second\nIsLoop = 0\nLoopPos = 00.000\n\n[BGM03] //No file\nIsLoop = 0\nLoopPos = 00.000\n\n";
	/**
	 * Set only after main returns, so a failed start is tried again by the next test class.
	 */
	static boolean started;

	public static synchronized void start() throws Exception {
		if (started) return;
		// Leftovers of an earlier run are deleted, so each run starts with no backup, preferences
		// or recording.
		for (String f : new String[] {"0001.p.bak", "temp.out", "preferences.properties", "playback.wav"}) new File(f).delete();
		File[] old = new File("Projects").listFiles();
		// delete removes plain files and empty folders only.
		if (old != null) for (File f : old) f.delete();
		GAME.mkdirs();
		resetGame();
		// Relative paths, so both resolve against the working directory.
		MeltyBloodCustomMusicTool.properties.setProperty("MBCC", "game");
		MeltyBloodCustomMusicTool.properties.setProperty("project", "Projects");
		MeltyBloodCustomMusicTool.main(new String[0]); // returns once the splash has gone
		started = true;
	}

	public static byte[] res(String name) throws IOException {
		return Files.readAllBytes(resFile(name).toPath());
	}

	public static File resFile(String name) {
		// The resource must be a plain file on the class path, not inside a jar. Escapes in the
		// URL path, such as %20, are not decoded.
		return new File(Gui.class.getResource("/" + name).getFile());
	}

	/** The game's 0001.p: bgm.txt in "data", the three tracks in "bgm". */
	public static void resetGame() throws IOException {
		// The third track is bgmme3.ogg because [BGM03] has no File line and is named from its
		// header.
		pack(new File(GAME, "0001.p"), true, "data", "bgm.txt", BGM.getBytes(), "bgm", "bgm01.ogg", res("tone.ogg"),
				"bgm", "bgm02.ogg", res("tone.ogg"), "bgm", "bgmme3.ogg", res("other.ogg"));
	}

	/** Writes an archive in PLoaderCC's layout from (folder, name, data) triples, grouped by folder. */
	public static void pack(File out, boolean encrypt, Object... e) throws IOException {
		byte[] key = {0x5A, 0x13, (byte) 0xC4, 0x7E};
		// Triples must come grouped by folder. A folder is counted whenever it differs from the
		// previous triple, so a folder that comes back after another is counted twice.
		int files = e.length / 3, folders = 0, data = 0;
		for (int i = 0; i < e.length; i += 3) {
			if (i == 0 || !e[i].equals(e[i - 3])) folders++;
			data += ((byte[]) e[i + 2]).length;
		}
		// Folder records start at 52. Each folder record is three ints and a 256-byte name (268),
		// each file record three ints and a 32-byte name (44). Example: 2 folders and 4 files give
		// 52 + 536 + 176 = 764.
		int table = 52 + 268 * folders + 44 * files;
		ByteBuffer b = ByteBuffer.allocate(table + data).order(ByteOrder.LITTLE_ENDIAN);
		// put(16, ...) writes the flag without moving the position; position(20) then skips to the
		// key.
		b.put("FilePacHeaderA".getBytes()).put(16, (byte) (encrypt ? 1 : 0)).position(20);
		b.put(key).putInt(table).putInt(data).putInt(folders).putInt(files).position(52);
		for (int i = 0, pos = 0; i < e.length; i += 3) {
			if (i > 0 && e[i].equals(e[i - 3])) continue;
			int size = 0;
			for (int j = i; j < e.length && e[j].equals(e[i]); j += 3) size += ((byte[]) e[j + 2]).length;
			// A folder record holds its data offset, the index of its first file and the total
			// size of its files. Its name is masked with that total.
			b.putInt(pos).putInt(i / 3).putInt(size).put(mask((String) e[i], 256, size, key));
			pos += size;
		}
		for (int i = 0, pos = 0; i < e.length; i += 3) {
			int size = ((byte[]) e[i + 2]).length;
			// File offsets count from the start of the data, not of the archive.
			b.putInt(pos).putInt(i / 3).putInt(size).put(mask((String) e[i + 1], 32, size, key));
			pos += size;
		}
		for (int i = 0; i < e.length; i += 3) {
			// Copied, so the caller's array is not encrypted in place.
			byte[] d = ((byte[]) e[i + 2]).clone();
			// Only the first 4096 bytes of each file are encrypted. The XOR value grows by 3 every
			// 4 bytes and is narrowed back to a byte.
			for (int j = 0; encrypt && j < d.length && j < 4096; j++) d[j] ^= key[j % 4] + 3 * (j / 4);
			b.put(d);
		}
		Files.write(out.toPath(), b.array());
	}

	static byte[] mask(String name, int length, int size, byte[] key) {
		// Names are zero-padded to the fixed length; a longer name is cut.
		byte[] n = Arrays.copyOf(name.getBytes(), length);
		// A size whose low byte is 0 uses 1 as the step, so the mask still changes along the name.
		// Example: size 256 gives step 1, and size 300 gives 44.
		int aggregator = (size & 0xFF) == 0 ? 1 : size & 0xFF;
		for (int j = 0; j < length; j++) n[j] ^= key[j % 4] + aggregator * (j / 4);
		return n;
	}

	public static JFrame frame() {
		return (JFrame) SwingUtilities.getWindowAncestor(MeltyBloodCustomMusicTool.getInstance());
	}

	public static JTabbedPane tabs() {
		return MeltyBloodCustomMusicTool.getInstance().tabs;
	}

	public static <T> T onEdt(Supplier<T> s) {
		AtomicReference<T> r = new AtomicReference<T>();
		try {
			// Must not be called from the event thread; invokeAndWait throws there.
			SwingUtilities.invokeAndWait(() -> r.set(s.get()));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return r.get();
	}

	/** Polls (on the event thread) until the value is there and not false; 20 s at most. */
	public static <T> T await(Supplier<T> s) {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; sleep(50)) {
			T v = onEdt(s);
			// Boolean false counts as not ready, so a condition can be polled directly.
			if (v != null && !Boolean.FALSE.equals(v)) return v;
		}
		throw new AssertionError("timed out");
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Clicks later on the event thread, so a modal dialog that opens does not block the test. */
	public static void click(AbstractButton b) {
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Presses the showing button with this text, in any window, once it appears. */
	public static void press(String text) {
		click(await(() -> find(null, AbstractButton.class, text)));
	}

	/** Presses it from another thread, for a dialog that the test thread itself opens. */
	public static void pressLater(String text) {
		// press blocks until the button shows, so it must run on its own thread while the test
		// thread sits inside the call that opened the dialog.
		new Thread(() -> press(text)).start();
	}

	public static void menu(String text) {
		for (Component c : frame().getJMenuBar().getComponents()) {
			if (c instanceof JMenu)
				for (Component i : ((JMenu) c).getMenuComponents())
					if (text.equals(((JMenuItem) i).getText())) click((JMenuItem) i);
			// Top-level entries that are plain items, not menus, are clicked directly.
			if (!(c instanceof JMenu) && text.equals(((JMenuItem) c).getText())) click((JMenuItem) c);
		}
	}

	/** The first showing component of the type whose text (for buttons and labels) is text; null root: every window. */
	public static <T extends Component> T find(Container root, Class<T> type, String text) {
		Component[] all = (root == null) ? Window.getWindows() : root.getComponents();
		for (Component c : all) {
			// Only buttons and labels carry text here, so with a non-null text no other type
			// matches.
			String t = (c instanceof AbstractButton) ? ((AbstractButton) c).getText() : (c instanceof JLabel) ? ((JLabel) c).getText() : null;
			if (c.isShowing() && type.isInstance(c) && (text == null || text.equals(t))) return type.cast(c);
			// Containers that are not showing are not searched.
			T found = (c instanceof Container && c.isShowing()) ? find((Container) c, type, text) : null;
			if (found != null) return found;
		}
		return null;
	}
}
