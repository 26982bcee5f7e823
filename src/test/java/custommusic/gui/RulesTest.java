/*
 * Checks the file filters' matching and each way the progress window can end. The window outcomes
 * are success, a user cancel, a destination the temp file cannot replace, a job reporting failure,
 * and a real build that is either cancelled or has failed before its window opens. show runs
 * showWindow on its own thread, because showWindow returns only after Ok is pressed, and then
 * waits until the window is ready. Each case then reports a status, checks the window text,
 * presses Ok and reads the boolean answer. The window is one shared instance, so the cases run one
 * after another.
 */
package custommusic.gui;

import static custommusic.Gui.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

import load.PLoaderCC;

import org.junit.BeforeClass;
import org.junit.Test;

import save.Builder;
import save.BuilderCC;

/** The file filters and the progress window's outcomes. */
public class RulesTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		start();
	}

	@Test
	public void filtersMatchTheirExtensionAnywhere() {
		OggFilter ogg = new OggFilter();
		assertTrue(ogg.accept(new File("Track.OGG")));
		assertTrue(ogg.accept(GAME));
		assertFalse(ogg.accept(new File("track.wav")));
		LBSFilter lbs = new LBSFilter();
		// The extension matches in any case and anywhere in the name, even before another suffix.
		// The directory argument is not needed here.
		assertTrue(lbs.accept(null, "Mine.LBS"));
		assertTrue(lbs.accept(null, "Mine.lbs.old"));
		assertFalse(lbs.accept(null, "0001.p"));
	}

	/**
	 * Records only that cancel was called. The field is volatile because the window calls cancel
	 * on the event thread while the test thread polls it.
	 */
	static class Job implements Cancellable {
		volatile boolean cancelled;

		@Override
		public void cancel() {
			cancelled = true;
		}
	}

	/** Opens the progress window as a save does; the task ends with its answer. */
	static FutureTask<Boolean> show(Cancellable job, File temp, File dest) {
		FutureTask<Boolean> answer = new FutureTask<Boolean>(() -> ProgressWindow.getInstance().showWindow(job, temp, dest));
		new Thread(answer).start();
		// Without this wait, a status update could reach the window before it is set up.
		await(() -> ProgressWindow.getInstance().isReady());
		return answer;
	}

	@Test
	public void progressWindowOutcomes() throws Exception {
		ProgressWindow w = ProgressWindow.getInstance();
		File temp = new File("temp.out"), dest = new File("dest.bin");
		Files.write(temp.toPath(), "new".getBytes());
		Files.write(dest.toPath(), "old".getBytes());
		FutureTask<Boolean> answer = show(new Job(), temp, dest);
		// STOPPED with a usable temp file means success: dest receives "new", and temp is gone.
		w.statusUpdate(Cancellable.Status.STOPPED);
		assertEquals("Success!", w.text.getText());
		press("Ok");
		assertTrue(answer.get());
		assertEquals("new", new String(Files.readAllBytes(dest.toPath())));
		assertFalse(temp.exists());

		Files.write(temp.toPath(), "newer".getBytes());
		Job job = new Job();
		answer = show(job, temp, dest);
		press("Cancel");
		await(() -> job.cancelled);
		w.statusUpdate(Cancellable.Status.STOPPED);
		assertEquals("Cancelled", w.text.getText());
		press("Ok");
		assertFalse(answer.get());
		// After the cancel, dest keeps "new" rather than "newer".
		assertEquals("new", new String(Files.readAllBytes(dest.toPath())));

		answer = show(new Job(), temp, new File("no/such/dest.bin"));
		w.statusUpdate(Cancellable.Status.STOPPED);
		assertEquals("temp file cannot replace the destination", "Error", w.text.getText());
		press("Ok");
		assertFalse(answer.get());

		answer = show(new Job(), temp, dest);
		// CANCELLED without a user cancel is reported as "Error", and dest is unchanged.
		w.statusUpdate(Cancellable.Status.CANCELLED); // the job failed
		assertEquals("Error", w.text.getText());
		press("Ok");
		assertFalse(answer.get());
		assertEquals("new", new String(Files.readAllBytes(dest.toPath())));
	}

	@Test
	public void aCancelledDeployDeletesItsPartialOutput() throws Exception {
		File fifo = new File("slow.ogg").getAbsoluteFile(), temp = new File("temp.out"); // the build waits on it
		fifo.delete();
		// A named pipe that holds the build on reading bgm01's replacement until a writer closes
		// it.
		new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
		Builder build = new BuilderCC(new PLoaderCC(), new File(GAME, "0001.p"));
		build.changeSource("bgm01.ogg", fifo);
		build.build(temp);
		FutureTask<Boolean> answer = show(build, temp, new File("dest.bin"));
		press("Cancel");
		// The cancel has registered once the button is disabled; the pipe is then released.
		await(() -> !ProgressWindow.getInstance().cancelok.isEnabled());
		new FileOutputStream(fifo).close();
		await(() -> "Cancelled".equals(ProgressWindow.getInstance().text.getText()));
		assertFalse(temp.exists());
		press("Ok");
		assertFalse(answer.get());
		fifo.delete();
	}

	@Test
	public void aDeployThatFailsBeforeItsWindowShowsEndsInError() throws Exception {
		File folder = new File("built");
		new File(folder, "in").mkdirs(); // a folder with a file: the build cannot write it, nor delete it
		Builder build = new BuilderCC(new PLoaderCC(), new File(GAME, "0001.p"));
		build.build(folder);
		// Waits so the build has already failed when show opens the window; the window must still
		// end in "Error".
		sleep(500); // the build has failed by now
		FutureTask<Boolean> answer = show(build, folder, new File("dest.bin"));
		await(() -> "Error".equals(ProgressWindow.getInstance().text.getText()));
		press("Ok");
		assertFalse(answer.get());
	}
}
