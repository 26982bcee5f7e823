/*
 * Checks BgmParser on the shared bgm.txt text: the headers, comments and loop settings it reads,
 * the ogg name it gives each entry, and that the edited text it writes back parses to the same
 * values.
 */
package load;

import static org.junit.Assert.*;

import custommusic.Gui;

import org.junit.Test;

import util.Mode;

public class BgmParserTest {

	/**
	 * Parses text in MBCC mode.
	 */
	static BgmParser parse(byte[] text) throws Exception {
		BgmParser b = new BgmParser(Mode.MBCC);
		b.readBgm(text);
		return b;
	}

	@Test
	public void readsCommentsFromTheHeaderOrTheFileLine() throws Exception {
		BgmParser b = parse(Gui.BGM.getBytes());
		assertArrayEquals(new String[] {"[BGM01] ", "[BGM02]", "[BGM03] "}, b.getTitles());
		assertEquals("Title one", b.getComment(0));
		assertEquals("Second", b.getComment(1));
		assertTrue(b.isLoop(0));
		assertFalse(b.isLoop(1));
		assertEquals(0.5, b.getLoopPoint(0), 0);
		assertEquals(1, b.getEntryIndex("[BGM02]"));
		// Lookup needs the header exactly, so an added trailing space gives -1.
		assertEquals(-1, b.getEntryIndex("[BGM02] "));
	}

	@Test
	public void namesTheOggFromFileOrFromTheHeader() throws Exception {
		BgmParser b = parse(Gui.BGM.getBytes());
		assertEquals("bgm01.ogg", b.getBgmName(0));
		// BGM03 has no File line, so its name comes from the header number: 3 gives "bgmme3.ogg",
		// and 10 gives "bgmme10.ogg".
		assertEquals("bgmme3.ogg", b.getBgmName(2));
		b = parse("[BGM10]\nIsLoop = 0\nLoopPos = 00.000\n\n[BGM15]\nIsLoop = 0\nLoopPos = 00.000\n".getBytes());
		assertEquals("bgmme10.ogg", b.getBgmName(0));
		assertEquals("bgmme15.ogg", b.getBgmName(1));
		// In MBAC mode, with no text read, there is no name.
		assertNull(new BgmParser(Mode.MBAC).getBgmName(0));
	}

	@Test
	public void writesEditsAndReadsThemBack() throws Exception {
		BgmParser b = parse(Gui.BGM.getBytes());
		byte[] first = b.writeBgm();
		// Without edits, the same array object is returned again.
		assertSame("unchanged text is kept", first, b.writeBgm());
		b.setLoop(1, true);
		b.setLoopPoint(1, 12.25);
		b.setComment(2, "Edited");
		String text = new String(b.writeBgm());
		assertTrue(text, text.contains("[BGM01] \nFile = bgm01 //Title one\nIsLoop = 1\nLoopPos = 00.500\n"));
		assertTrue(text, text.contains("[BGM02]\nFile = bgm02 //Second\nIsLoop = 1\nLoopPos = 12.250\n"));
		assertTrue("no File line: the comment stays on the header", text.contains("[BGM03]  //Edited\nIsLoop = 0\n"));
		// The reported file size equals the written text's length.
		assertEquals(text.length(), b.getFileSize());
		BgmParser again = parse(text.getBytes());
		assertEquals(12.25, again.getLoopPoint(1), 0);
		assertEquals("Edited", again.getComment(2));
		assertEquals("bgmme3.ogg", again.getBgmName(2));
	}
}
