/*
 * Checks how the program's path lookups answer the directory settings, what the .p file filter
 * accepts, and how the game archive backup treats an existing copy. Each test writes settings into
 * the program's shared properties. Where a lookup should reject a path, the test first queues a
 * background press of the alert's "OK", because the lookup shows that alert and waits on this same
 * thread. The program is started once, and its properties are copied; after each test they are put
 * back from that copy, so one test's settings do not reach the next.
 */
package custommusic;

import static custommusic.Gui.*;
import static custommusic.MeltyBloodCustomMusicTool.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import custommusic.gui.Manager;

import save.Backup;

/** The directory answers, the .p filter and the backup's overwrite question. */
public class PathsTest {
	/**
	 * Copy of the program's properties taken right after start, used by restore.
	 */
	static Properties saved;

	@BeforeClass
	public static void startProgram() throws Exception {
		start();
		saved = (Properties) properties.clone();
	}

	@After
	public void restore() {
		// Clearing first removes keys a test added; putAll alone would only overwrite keys that
		// are in the copy.
		properties.clear();
		properties.putAll(saved);
	}

	/**
	 * A one-byte ordinary file in the working directory, given where a folder is expected; each
	 * call rewrites it.
	 */
	static File plainFile() throws Exception {
		File f = new File("plain.txt");
		Files.write(f.toPath(), "x".getBytes());
		return f;
	}

	@Test
	public void gameFolderMustHold0001p() throws Exception {
		properties.setProperty("MBCC", GAME.getPath());
		assertEquals(GAME, getMBCCpath());
		new File("no-game").mkdirs();
		// Three rejected answers: a path that does not exist, a plain file, and an empty folder
		// without 0001.p.
		for (String bad : new String[] {"missing", plainFile().getPath(), "no-game"}) {
			properties.setProperty("MBCC", bad);
			pressLater("OK");
			assertNull(bad, getMBCCpath());
		}
	}

	@Test
	public void mbacFolderMustHoldBothFiles() throws Exception {
		File ac = new File("ac-half");
		ac.mkdirs();
		Files.write(new File(ac, "06.p").toPath(), new byte[1]);
		new File(ac, "10.p").delete();
		properties.setProperty("MBAC", ac.getPath());
		// With alerts off no dialog opens, so no press is queued before this call.
		assertNull("silent without alerts", getMBACpath(false));
		pressLater("OK");
		assertNull(getMBACpath(true));
		Files.write(new File(ac, "10.p").toPath(), new byte[1]);
		assertEquals(ac, getMBACpath(false));
	}

	@Test
	public void projectFolderIsMadeWhenMissing() throws Exception {
		// delete only removes an empty folder. The lookup has to create the folder and its parent
		// "made" when they are missing.
		File made = new File("made/projects");
		made.delete();
		properties.setProperty("project", made.getPath());
		assertEquals(made, getProjectpath());
		assertTrue(made.isDirectory());
		properties.setProperty("project", plainFile().getPath());
		pressLater("OK");
		assertNull(getProjectpath());
		// The manager is refreshed while no project folder can be used. The second OK answers the
		// alert expected from that refresh, and the test passes if the refresh and the layout
		// finish without throwing.
		Manager m = (Manager) tabs().getComponentAt(0);
		pressLater("OK");
		onEdt(() -> {
			m.updateProjects(); // no project folder lists no projects
			return m.getPreferredSize();
		});
	}

	@Test
	public void packFilterMatchesDotPAnywhere() {
		// Matching ignores case and finds ".p" anywhere in the name, so "a.png" passes. A
		// directory such as GAME also passes.
		PFilter f = new PFilter();
		assertTrue(f.accept(new File("0001.P")));
		assertTrue(f.accept(new File("a.png")));
		assertTrue(f.accept(GAME));
		assertFalse(f.accept(new File("music.ogg")));
	}

	@Test
	public void backupAsksBeforeOverwriting() throws Exception {
		File bak = new File("0001.p.bak");
		Files.write(bak.toPath(), "old".getBytes());
		properties.setProperty("MBCC", GAME.getPath());
		// "No" keeps the old backup, but backupMBAA still returns true.
		pressLater("No");
		assertTrue(Backup.getInstance(null).backupMBAA());
		assertEquals("old", new String(Files.readAllBytes(bak.toPath())));
		// "Yes" replaces the backup with the current 0001.p.
		pressLater("Yes");
		assertTrue(Backup.getInstance(null).backupMBAA());
		assertArrayEquals(Files.readAllBytes(new File(GAME, "0001.p").toPath()), Files.readAllBytes(bak.toPath()));
		assertTrue("an existing backup is used without asking", Backup.getInstance(null).checkBackupMBAA());
	}
}
