/*
 * Turns a loaded archive into a list of Delta entries, one per table entry in order, lets callers
 * point single entries at replacement data, and writes a new archive on its own thread. build
 * stores the target file and starts run, which writes the header table to memory, then to the
 * file, then each entry's data, and finally reports the status to ProgressWindow. The status field
 * is shared with cancel, which the writing loops check between entries.
 */
package save;

import custommusic.gui.Cancellable;
import custommusic.gui.ProgressWindow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JOptionPane;

import load.BgmParser;
import load.PLoader;
import load.Pfile;

import util.Tools;

public class Builder implements Runnable, Cancellable {
	ArrayList<Delta> deltas;
	PLoader ploader;
	String info;
	boolean loaded;
	Status status;
	File outfile;
	
	public boolean isLoaded() {
		return loaded;
	}
	
	/**
	 * If the file is invalid or unreadable, loaded stays false and deltas stays null, so callers
	 * must check isLoaded first.
	 */
	public Builder(PLoader p, File f) {
		super();
		loaded = false;
		status = Status.STOPPED;
		outfile = null;
		try {
			if (p.openFile(f)) {
				loadFromScratch(p);
				this.loaded = true;
			} else {
				JOptionPane.showMessageDialog(null, "The specified file is not valid.","Invalid File", JOptionPane.ERROR_MESSAGE);
				}
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, "Error Reading " + f, "IO Error", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
	}
	
	ArrayList<Delta> getDeltas() {
		return deltas;
	}
	void loadFromScratch(PLoader p) {
		this.ploader = p;
		// Adding in order keeps list position equal to entry index, which the filename lookups
		// below rely on.
		deltas = new ArrayList<Delta>(p.numFiles());
		for (int n = 0; n < p.numFiles(); n++) {
			deltas.add(new Delta(n, p));
		}
	}
	
	public byte[] getFileData(String filename) {
		int index = ploader.getFilePosition(filename);
		Delta d = deltas.get(index);
		return d.getData();
	}
	
	public void changeSource(String filename, File f) {
		int index = ploader.getFilePosition(filename);
		deltas.get(index).changeSource(f);
	}
	
	public void changeSource(String filename, BgmParser b) {
		int index = ploader.getFilePosition(filename);
		deltas.get(index).changeSource(b);
	}
	
	public void defaultSource(String filename) {
		int index = ploader.getFilePosition(filename);
		deltas.get(index).changeSource(ploader);
	}
	
	/**
	 * Replaces each delta at its own index, keeping list order equal to entry order. A delta read
	 * from a BgmParser stays, so the editor's fields keep changing bgm.txt.
	 */
	public void merge(LBSFile lbs) {
		ArrayList<Delta> newdeltas = lbs.getDeltas();
		Delta d;
		for (Iterator<Delta> i = newdeltas.iterator(); i.hasNext();) {
			d = i.next();
			// A live bgm.txt parser already holds what the project's copy was written from
			if (deltas.get(d.getIndex()).getMode() == Source.BGM) continue;
			deltas.remove(d.getIndex());
			deltas.add(d.getIndex(), d);
		}
	}
	
	public void build(File f) {
		this.outfile = f;
		(new Thread(this)).start();
	}
	
	void writeHeaders(OutputStream os) throws IOException {
		//write header
		
		os.write(ploader.getHeader());
		// The first data offset lies past the whole table, and each later one adds the previous
		// size: 3 entries of 100, 50 and 10 bytes give 236, 336 and 386.
		int position = deltas.size() * Pfile.HEADER + 20;
		for (Iterator<Delta> i = deltas.iterator(); i.hasNext();) {
			// A cancel here leaves a short table; run then deletes the output.
			if (status == Status.CANCELLED) break;
			Delta d = i.next() ;
			os.write(ploader.getFileName(d.getIndex()));
			Tools.writeValue(os, position);
			// sizes are stored masked with a fixed value
			Tools.writeValue(os, d.getDataSize() ^ PLoader.KEY);
			position += d.getDataSize();
			os.flush();
		}
	}
	
	void writeData(OutputStream os) throws IOException {
		//write the data
		for (Iterator<Delta> i = deltas.iterator(); i.hasNext();) {
			if (status == Status.CANCELLED) break;
			Delta d = i.next();
			byte[] data = d.getData();
			// A source that cannot be read fails the build instead of ending its thread
			if (data == null) throw new IOException("Entry " + d.getIndex() + " could not be read");
			if (ploader.isEncrypted()) {
				byte fname[] = ploader.getFileName(d.getIndex());
				int loop = 0;
				// loop counts the name bytes before its zero terminator and is the key's period.
				while (fname[loop] != 0) {loop++;}
				for (int j = 0; (j < data.length) && (j < 1977); j++) {
					// The sum wraps in the byte cast; for j = 1 the key is name[1] + 4, and only
					// the first 1977 bytes are masked, in place in the array getData returned.
					byte key = (byte) ((fname[j % loop] & 0xFF) + 3 + j);
					data[j] ^= key;
				}
			}
			os.write(data);
			os.flush();
		}
	}
	public void cancel() {
		// Only a running build can be cancelled; a stopped one keeps its status.
		if (status == Status.STARTED) status = Status.CANCELLED;
	}

	public void run() {
		FileOutputStream fos = null;
		this.status = Status.STARTED;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			fos = new FileOutputStream(this.outfile);
			FileDescriptor fd = fos.getFD();
			// Headers go through a memory buffer so the table reaches the file in one write.
			writeHeaders(baos);
			fos.write(baos.toByteArray());
			baos.close();
			writeData(fos);
			// Forces the bytes to disk before the result is reported.
			fd.sync();
			// A cancelled build stays CANCELLED, so its partial output is deleted below.
			if (status == Status.STARTED) this.status = Status.STOPPED;
		} catch (IOException e) {
			// Any IO failure, including an unreadable entry, counts as a cancel so the partial
			// file is removed.
			status = Status.CANCELLED;
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) fos.close();
			} catch (IOException e) {e.printStackTrace();}
		}
		if (status == Status.CANCELLED) {
			outfile.delete();
		}
		// Polls every 10 ms until the progress window can take the final status.
		while (!ProgressWindow.getInstance().isReady())
		{
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		ProgressWindow.getInstance().statusUpdate(status);
	}
}
