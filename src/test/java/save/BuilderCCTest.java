/*
 * Tests a BuilderCC round trip: it loads a packed archive through PLoaderCC, swaps the source of
 * one entry, writes headers then data, and reopens the result to check entry contents, the
 * encryption flag and the folder layout. A second test checks that a zero-filled file is refused.
 */
package save;

import static custommusic.Gui.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import load.PLoaderCC;

import org.junit.Test;

public class BuilderCCTest {

	@Test
	public void rebuildsWithAReplacedEntryEncryptedAndPlain() throws Exception {
		byte[] tone = res("tone.ogg"), other = res("other.ogg");
		// Runs the same round trip once encrypted and once plain, and asserts that the rebuilt
		// archive keeps that setting.
		for (boolean encrypted : new boolean[] {true, false}) {
			File source = new File("source-" + encrypted + ".p");
			pack(source, encrypted, "data", "bgm.txt", BGM.getBytes(), "bgm", "bgm01.ogg", tone, "bgm", "bgm02.ogg", tone);
			Builder build = new BuilderCC(new PLoaderCC(), source);
			assertTrue(build.isLoaded());
			build.changeSource("bgm01.ogg", resFile("other.ogg"));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			build.writeHeaders(out);
			build.writeData(out);
			File rebuilt = new File("rebuilt.p");
			Files.write(rebuilt.toPath(), out.toByteArray());

			PLoaderCC p = new PLoaderCC();
			assertTrue(p.openFile(rebuilt));
			assertEquals(encrypted, p.isEncrypted());
			assertArrayEquals(BGM.getBytes(), p.getFile("bgm.txt"));
			assertArrayEquals(other, p.getFile("bgm01.ogg"));
			assertArrayEquals(tone, p.getFile("bgm02.ogg"));
			assertEquals("data", p.getFolders().get(0).toString());
			// Folder 1 starts right after the bytes of bgm.txt, and its size is the replacement
			// plus bgm02.ogg.
			assertEquals(BGM.length(), p.getFolders().get(1).getPosition());
			assertEquals(other.length + tone.length, p.getFolders().get(1).getSize());
			assertEquals(1, p.getFolders().get(1).getIndex());
		}
	}

	@Test
	public void refusesAFileThatIsNoArchive() throws Exception {
		File junk = new File("junk.p");
		// Sixty-four zero bytes must make openFile return false.
		Files.write(junk.toPath(), new byte[64]);
		assertFalse(new PLoaderCC().openFile(junk));
	}
}
