/*
 * Runs each user job through the live window, using menus, buttons, file choosers and the project
 * manager. It then checks the result on disk, in the saved project file, or in the editor's
 * entries. The helpers build on each other: openNew opens an editor tab, change selects an entry
 * and picks its replacement in the chooser, and save fills the save dialog and waits until the tab
 * is renamed. mine combines them to leave a saved project "Mine" for the tests that open or deploy
 * it. Before each test, every editor tab is closed, playback is stopped, the game archive is
 * rebuilt and the backup is deleted. Each test therefore starts from the same game, and openNew
 * always meets the backup offer.
 */
package custommusic.gui;

import static custommusic.Gui.*;
import static org.junit.Assert.*;

import custommusic.MeltyBloodCustomMusicTool;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import load.PLoader;
import load.PLoaderCC;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import save.LBSFile;

/** One test for each job in JOBS.md, driven through the running program's window. */
public class JobsTest {
	/**
	 * The program's own properties object, so a setting made here is seen by the program at once.
	 */
	static final Properties PROPERTIES = MeltyBloodCustomMusicTool.properties;
	/**
	 * BAK is the backup the program writes to the working directory. WAV is the recording of
	 * played sound that sound and mark read.
	 */
	static final File BAK = new File("0001.p.bak"), WAV = new File("playback.wav");
	/**
	 * The bytes of the two test tracks, compared with the entries an editor, a project or the game
	 * archive holds.
	 */
	static byte[] tone, other;

	@BeforeClass
	public static void startProgram() throws Exception {
		start();
		tone = res("tone.ogg");
		other = res("other.ogg");
	}

	@Before
	public void reset() throws Exception {
		onEdt(() -> {
			while (tabs().getTabCount() > 1) tabs().remove(1);
			return null;
		});
		OggLoop.getInstance().stop();
		resetGame();
		// With no backup, the next openNew sees the backup offer and must answer it.
		BAK.delete();
	}

	/**
	 * Polls until the pane has a tab at index, then returns it as an Editor. Callers pass the tab
	 * count from before the open, which is where the new tab lands.
	 */
	static Editor awaitEditor(int index) {
		return await(() -> tabs().getTabCount() > index ? (Editor) tabs().getComponentAt(index) : null);
	}

	/** Menu > New MBAACC Project, accepting the backup offer when there is no backup. */
	static Editor openNew() {
		// Both values are read before the menu click: the new tab's index, and whether the backup
		// offer will appear, since it appears only while no backup exists.
		int index = tabs().getTabCount();
		boolean offer = !BAK.exists();
		menu("New MBAACC Project");
		if (offer) press("Yes");
		return awaitEditor(index);
	}

	static void select(Editor e, String header) {
		onEdt(() -> {
			// Selection is by the list's string value, so headers must match exactly, trailing
			// space included: "[BGM01] " but "[BGM02]". false leaves the list unscrolled.
			e.fileList.setSelectedValue(header, false);
			return null;
		});
	}

	static void choose(File f) {
		// Waits for any showing chooser. approveSelection then closes it as if the file had been
		// accepted.
		JFileChooser c = await(() -> find(null, JFileChooser.class, null));
		onEdt(() -> {
			c.setSelectedFile(f);
			c.approveSelection();
			return null;
		});
	}

	static void change(Editor e, String header, File f) {
		select(e, header);
		click(find(e, JButton.class, "Change"));
		choose(f);
	}

	/** Save Project > Save as... > Save > the progress window's Ok. */
	static void save(Editor e, String name, String info, boolean compress) {
		// The click is deferred, so the dialog's showing state is polled before its fields are
		// filled.
		click(find(e, JButton.class, "Save Project"));
		await(() -> e.saveDialog.isShowing());
		onEdt(() -> {
			e.saveDialog.fileInput.setText(name);
			e.saveDialog.inputInfo.setText(info);
			e.saveDialog.compress.setSelected(compress);
			return null;
		});
		press("Save");
		press("Ok");
		// The save is finished once the editor's tab carries the new name. The tab's index is
		// looked up again on each poll.
		await(() -> name.equals(tabs().getTitleAt(tabs().indexOfComponent(e))));
	}

	static File project(String name) {
		// Follows the project folder in the current properties.
		return new File(MeltyBloodCustomMusicTool.getProjectpath(), name + ".lbs");
	}

	/** Saves project "Mine", whose bgm02 is replaced, and closes its tab. */
	static void mine() {
		Editor e = openNew();
		change(e, "[BGM02]", resFile("other.ogg"));
		save(e, "Mine", "", false);
		// Clicking the "x" in tab 1's header removes that tab.
		click(find((Container) tabs().getTabComponentAt(1), JButton.class, "x"));
		await(() -> tabs().getTabCount() == 1);
	}

	static Manager pick(String project) {
		Manager m = (Manager) tabs().getComponentAt(0);
		onEdt(() -> {
			// Selects the manager entry whose file is named project + ".lbs"; with no match, the
			// selection stays as it was.
			for (int i = 0; i < m.projects.getModel().getSize(); i++)
				if (((File) m.projects.getModel().getElementAt(i)).getName().equals(project + ".lbs"))
					m.projects.setSelectedIndex(i);
			return null;
		});
		return m;
	}

	/** Whether the sound device stand-in wrote any sound between s and t seconds after mark. */
	static boolean sound(long mark, double s, double t) throws IOException {
		try (RandomAccessFile f = new RandomAccessFile(WAV, "r")) {
			// Offset 28 of a standard WAV header holds the byte rate. That field is little-endian,
			// while readInt reads big-endian, so the bytes are reversed.
			f.seek(28);
			int rate = Integer.reverseBytes(f.readInt());
			// Seconds become byte offsets past mark. For example, at 1000 bytes per second with
			// mark 68, s = 0.1 and t = 0.6 give offsets 168 to 668.
			long from = mark + (long) (s * rate), to = mark + (long) (t * rate);
			// Waits, 20 s at most, until the recording reaches the end of the window.
			await(() -> WAV.length() >= to);
			byte[] b = new byte[(int) (to - from)];
			f.seek(from);
			f.readFully(b);
			// Any non-zero byte counts as sound; an all-zero window means silence.
			for (byte x : b) if (x != 0) return true;
			return false;
		}
	}

	static long mark() {
		// The current length, so the next check covers only sound written after this point. It is
		// never less than the header size, so a missing or empty file, whose length is 0, does not
		// point into the header.
		return Math.max(WAV.length(), 68); // 68: the stand-in's WAV header
	}

	@Test
	public void startShowsTheWindow() {
		JFrame f = frame();
		assertTrue(f.isShowing());
		assertFalse(f.isResizable());
		assertFalse(SplashScreen.getInstance().isShowing());
		assertEquals(new Dimension(400, 200), f.getContentPane().getSize());
		String menus = "";
		for (Component c : f.getJMenuBar().getComponents()) menus += ((JMenuItem) c).getText() + ",";
		// Top-level menu titles in order, each followed by a comma.
		assertEquals("Menu,Backup,About,", menus);
		assertEquals("Project Manager", tabs().getTitleAt(0));
	}

	@Test
	public void setDirectories() {
		menu("Set Directories");
		Directories d = await(() -> find(null, Directories.class, null));
		String projects = new File("Projects").getAbsolutePath();
		onEdt(() -> {
			d.MBCCpath.setText(GAME.getPath());
			d.Projectpath.setText(projects);
			return null;
		});
		press("Ok");
		await(() -> !d.isShowing());
		assertEquals(GAME.getPath(), PROPERTIES.getProperty("MBCC"));
		assertEquals(projects, PROPERTIES.getProperty("project"));
	}

	@Test
	public void closingSavesPreferences() throws Exception {
		new File("preferences.properties").delete();
		// This security manager allows everything except exit. The program's close handler can
		// then try to exit without ending the test JVM; that SecurityException is caught on the
		// event thread, and the manager is removed in finally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission p) { }

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit");
			}
		});
		try {
			onEdt(() -> {
				try {
					frame().dispatchEvent(new WindowEvent(frame(), WindowEvent.WINDOW_CLOSING));
				} catch (SecurityException exit) { }
				return null;
			});
		} finally {
			System.setSecurityManager(null);
		}
		Properties saved = new Properties();
		try (InputStream in = new FileInputStream("preferences.properties")) {
			saved.load(in);
		}
		// The preferences file must be written before the exit attempt, with the window's x
		// position and the game folder setting.
		assertEquals(String.valueOf(frame().getX()), saved.getProperty("windowx"));
		assertEquals(PROPERTIES.getProperty("MBCC"), saved.getProperty("MBCC"));
	}

	@Test
	public void newProjectFromTheGame() throws Exception {
		Editor e = openNew();
		// The backup made by openNew's "Yes" equals the game archive byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(GAME, "0001.p").toPath()), Files.readAllBytes(BAK.toPath()));
		assertEquals("Untitled", tabs().getTitleAt(1));
		assertEquals(3, e.fileList.getModel().getSize());
		// "[BGM03] //No file" loses its comment and keeps the trailing space as the list value.
		assertEquals("[BGM03] ", e.fileList.getModel().getElementAt(2));
	}

	@Test
	public void newProjectFromASource() throws Exception {
		File src = new File("source.p").getAbsoluteFile();
		// An unencrypted source whose bgm01 holds other, unlike the game. The editor has to read
		// it from this source.
		pack(src, false, "data", "bgm.txt", BGM.getBytes(), "bgm", "bgm01.ogg", other, "bgm", "bgm02.ogg", tone, "bgm", "bgmme3.ogg", tone);
		menu("New Project From Source");
		choose(src);
		Editor e = awaitEditor(1);
		assertArrayEquals(other, e.build1.getFileData("bgm01.ogg"));
		save(e, "Whole", "", false);
		LBSFile lbs = LBSFile.loadLBS(project("Whole"));
		// The saved project holds as many deltas as the source has entries, and its entry 1
		// (bgm01) holds other.
		assertEquals(4, lbs.getDeltas().size());
		assertArrayEquals(other, lbs.getFile(1));
	}

	@Test
	public void editAnEntry() {
		Locale locale = Locale.getDefault();
		// In this locale the field shows 0.5 as "0,5", and "1.234,25" reads as 1234.25. It is
		// written back as "1234.250".
		Locale.setDefault(Locale.GERMANY); // a decimal comma and a grouping point in the field
		try {
			Editor e = openNew();
			select(e, "[BGM01] ");
			assertEquals("Title one", e.comment.getText());
			assertEquals("0,5", e.looppoint.getText());
			assertTrue(e.loop.isSelected());
			onEdt(() -> {
				e.comment.setText("Changed");
				e.looppoint.selectAll();
				e.looppoint.replaceSelection("1.234,25");
				// Loop was on for BGM01, so this click turns it off and writes IsLoop = 0.
				e.loop.doClick();
				return null;
			});
			save(e, "Edited", "", false);
		} finally {
			Locale.setDefault(locale);
		}
		String bgm = new String(LBSFile.loadLBS(project("Edited")).getFile(0));
		// The changed comment moves onto the File line.
		assertTrue(bgm, bgm.contains("[BGM01] \nFile = bgm01 //Changed\nIsLoop = 0\nLoopPos = 1234.250\n"));
	}

	@Test
	public void replaceAnEntry() {
		Editor e = openNew();
		change(e, "[BGM02]", resFile("other.ogg"));
		// Only the changed entry reads as other; bgm01 keeps tone.
		assertArrayEquals(other, onEdt(() -> e.build1.getFileData("bgm02.ogg")));
		assertArrayEquals(tone, e.build1.getFileData("bgm01.ogg"));
	}

	@Test
	public void playAndStop() throws Exception {
		Editor e = openNew();
		select(e, "[BGM01] "); // 1 s, Loop on at 0.5 s
		long start = mark();
		click(e.preview);
		await(() -> "Stop".equals(e.preview.getText()));
		// Sound between 0.1 s and 0.6 s shows playback started; sound from 1.4 s to 2.2 s, past
		// the track's 1 s length, shows it carries on.
		assertTrue("plays", sound(start, 0.1, 0.6));
		assertTrue("restarts after its end", sound(start, 1.4, 2.2));
		click(e.preview);
		await(() -> "Play".equals(e.preview.getText()));
		// After Stop, a fresh mark is taken, and 0.3 s to 0.6 s after it must be silent.
		assertFalse("Stop silences it", sound(mark(), 0.3, 0.6));

		select(e, "[BGM02]"); // 1 s, no Loop
		start = mark();
		click(e.preview);
		await(() -> "Stop".equals(e.preview.getText()));
		assertTrue(sound(start, 0.1, 0.6));
		// BGM02 does not loop, so nothing sounds between 1.5 s and 1.8 s, and playback reports
		// stopped.
		assertFalse("silent after its end", sound(start, 1.5, 1.8));
		assertFalse("the monitor saw the end", OggLoop.getInstance().isPlaying());
		click(e.preview);
		await(() -> "Play".equals(e.preview.getText()));
	}

	@Test
	public void saveAProject() {
		Editor e = openNew();
		save(e, "Saved", "Some info", true);
		// The tab header's label now reads the project name.
		assertNotNull(find((Container) tabs().getTabComponentAt(1), JLabel.class, "Saved"));
		LBSFile lbs = LBSFile.loadLBS(project("Saved"));
		assertTrue(lbs.getCompressionFlag());
		assertTrue(new String(lbs.getFile(0)).contains("File = bgm01 //Title one\n"));
		assertArrayEquals("the tab keeps reading its entries", tone, e.build1.getFileData("bgm01.ogg"));

		// A replacement file that does not exist. The "OK" press answers the dialog this failing
		// save opens, and the progress window then shows "Error".
		change(e, "[BGM02]", new File("gone.ogg").getAbsoluteFile()); // a replacement that is not there fails the save
		click(find(e, JButton.class, "Save Project"));
		press("Save");
		press("OK");
		await(() -> "Error".equals(ProgressWindow.getInstance().text.getText()));
		press("Ok");
		await(() -> !ProgressWindow.getInstance().isShowing());
	}

	@Test
	public void listAndDescribeProjects() {
		save(openNew(), "Described", "What it is", false);
		onEdt(() -> {
			tabs().setSelectedIndex(0);
			return null;
		});
		Manager m = pick("Described");
		// Polled, because the description may appear only after the selection has been handled.
		// Surrounding whitespace is ignored.
		await(() -> "What it is".equals(m.description.getText().trim()));
	}

	@Test
	public void openAProjectAndSaveItAgain() {
		mine();
		click(find(pick("Mine"), JButton.class, "Edit"));
		Editor e = awaitEditor(1);
		assertEquals("Mine", tabs().getTitleAt(1));
		assertArrayEquals(other, e.build1.getFileData("bgm02.ogg"));
		save(e, "Mine", "", true); // a plain project saved compressed, then saved plain again
		assertArrayEquals("the replaced entry still reads", other, onEdt(() -> e.build1.getFileData("bgm02.ogg")));
		select(e, "[BGM01] ");
		onEdt(() -> {
			e.comment.setText("Again");
			return null;
		});
		save(e, "Mine", "", false);
		LBSFile lbs = LBSFile.loadLBS(project("Mine"));
		// Entry 2 is bgm02, which must still hold other after the compressed save and the plain
		// save.
		assertArrayEquals(other, lbs.getFile(2));
		assertTrue(new String(lbs.getFile(0)).contains("File = bgm01 //Again\n"));
	}

	@Test
	public void aCancelledSaveKeepsReadingTheProject() throws Exception {
		mine();
		click(find(pick("Mine"), JButton.class, "Edit"));
		Editor e = awaitEditor(1);
		// A named pipe: reading it blocks until a writer opens and closes it. This holds the save
		// mid-way while Cancel is pressed.
		File fifo = new File("slow.ogg").getAbsoluteFile(); // the save waits on it until it is written
		fifo.delete();
		new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
		change(e, "[BGM01] ", fifo);
		click(find(e, JButton.class, "Save Project"));
		press("Save");
		ProgressWindow w = ProgressWindow.getInstance();
		await(() -> w.isShowing());
		click(w.cancelok);
		// Cancel disables the button once it is pressed.
		await(() -> !w.cancelok.isEnabled());
		// Opening and closing a writer ends the blocked read, so the save can go on and notice the
		// cancel.
		new FileOutputStream(fifo).close();
		await(() -> "Cancelled".equals(w.text.getText()));
		assertFalse("the partial save is deleted", new File("temp.out").exists());
		press("Ok");
		await(() -> !w.isShowing());
		fifo.delete();
		// After the cancelled save, the editor still reads the project it opened.
		assertArrayEquals(other, onEdt(() -> e.build1.getFileData("bgm02.ogg")));
	}

	@Test
	public void deployAProject() throws Exception {
		mine();
		click(find(pick("Mine"), JButton.class, "Deploy"));
		press("Ok");
		await(() -> !ProgressWindow.getInstance().isShowing());
		PLoaderCC game = new PLoaderCC();
		// Deploying writes the project into the game archive: bgm02 is replaced, bgm01 is
		// unchanged, and bgm.txt equals the project's text.
		assertTrue(game.openFile(new File(GAME, "0001.p")));
		assertArrayEquals(other, game.getFile("bgm02.ogg"));
		assertArrayEquals(tone, game.getFile("bgm01.ogg"));
		assertArrayEquals(LBSFile.loadLBS(project("Mine")).getFile(0), game.getFile("bgm.txt"));
	}

	@Test
	public void backupAndRestore() throws Exception {
		File ac = new File("ac"), game = new File(GAME, "0001.p");
		ac.mkdirs();
		Files.write(new File(ac, "06.p").toPath(), "six".getBytes());
		Files.write(new File(ac, "10.p").toPath(), "ten".getBytes());
		PROPERTIES.setProperty("MBAC", ac.getPath());
		try {
			byte[] original = Files.readAllBytes(game.toPath());
			menu("Backup All Files");
			// This empty call waits until the event thread has handled the deferred menu click,
			// before the files are checked.
			onEdt(() -> null);
			assertArrayEquals(original, Files.readAllBytes(BAK.toPath()));
			// The 10.p backup is written as 10.p.bak in the working directory.
			assertEquals("ten", new String(Files.readAllBytes(new File("10.p.bak").toPath())));
			Files.write(game.toPath(), "broken".getBytes());
			Files.write(new File(ac, "06.p").toPath(), "broken".getBytes());
			menu("Restore Backups");
			onEdt(() -> null);
			assertArrayEquals(original, Files.readAllBytes(game.toPath()));
			// Restore puts back the game archive and also the damaged 06.p.
			assertEquals("six", new String(Files.readAllBytes(new File(ac, "06.p").toPath())));
		} finally {
			PROPERTIES.remove("MBAC");
			new File("06.p.bak").delete();
			new File("10.p.bak").delete();
		}
	}

	@Test
	public void closeATab() {
		openNew();
		JTabbedPane tabs = tabs();
		click(find((Container) tabs.getTabComponentAt(1), JButton.class, "x"));
		// With its editor gone, the manager tab is selected.
		await(() -> tabs.getTabCount() == 1 && tabs.getSelectedIndex() == 0);
	}

	@Test
	public void about() {
		menu("About");
		JOptionPane about = await(() -> find(null, JOptionPane.class, null));
		String message = (String) about.getMessage();
		assertTrue(message.contains("OGG Playback by Slick"));
		assertFalse(message.contains("loop"));
		press("OK");
	}

	@Test
	public void dumpAnArchive() throws Exception {
		InputStream in = System.in;
		// PLoader.main reads the archive path from standard input. It unpacks the archive into
		// "data" and "bgm" folders in the working directory; standard input is restored in
		// finally.
		System.setIn(new ByteArrayInputStream((GAME + "/0001.p\n").getBytes()));
		try {
			PLoader.main(new String[0]);
		} finally {
			System.setIn(in);
		}
		assertArrayEquals(BGM.getBytes(), Files.readAllBytes(new File("data", "bgm.txt").toPath()));
		assertArrayEquals(other, Files.readAllBytes(new File("bgm", "bgmme3.ogg").toPath()));
	}
}
