/*
 * Reads and writes LBS files: a 263-byte header (signature, version, game flag, compression flag
 * and 256-byte info text) followed by entries, each holding four big-endian ints (index,
 * uncompressed size, stored size, offset of the next entry) and then its data. loadLBS checks the
 * signature, follows the chain of next-entry offsets, records where each entry starts and creates
 * one Delta per entry. getFileSize and getFile later seek back through those recorded offsets on
 * the still-open handle. buildLBS stores the save settings and runs the writer on a new thread,
 * which the shared status can cancel and which reports its outcome to the progress window.
 */
package save;

import custommusic.gui.Cancellable;
import custommusic.gui.ProgressWindow;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

import util.Tools;

public class LBSFile implements Runnable, Cancellable
{
	public static final byte MBAC = 0;
	public static final byte MBCC = 1;
	
	/**
	 * Compared with the first four bytes of a loaded file; run writes the same four bytes as "LBS"
	 * plus a zero.
	 */
	static final String SIGN = new String(new byte[]{'L','B','S',0});
	
	String info = "";
	RandomAccessFile file;
	/**
	 * Maps an entry index to the offset of that entry's index field; getFile and getFileSize add 4
	 * to reach the size fields.
	 */
	HashMap<Integer,Integer> pointers;
	ArrayList<Delta> deltas;
	int version;
	byte gameFlag;
	boolean compress;
	String filename;
	/**
	 * Static, so every instance shares one status: cancel and run on any LBSFile act on the same
	 * save.
	 */
	static Status status = Status.STOPPED;
	
	public String getInfo()
	{
		return info;
	}
	
	
	public ArrayList<Delta> getDeltas()
	{
		return deltas;
	}
	public byte getGameFlag()
	{
		return gameFlag;
	}
	public String getFilename()
	{
		if (filename == null)
			return "Untitled";
		return filename;
	}
	public boolean getCompressionFlag()
	{
		return compress;
	}
	
	
	/*
	 * Creating files
	 */
	
	File outfile;
	Builder builder;
	boolean saveAll;
	/**
	 * The flag the new file is written with; compress stays this project's own, which getFile
	 * reads its entries with.
	 */
	boolean outcompress;
	
	/**
	 * Only records the settings; the writing happens in run on a new thread, so the output is
	 * incomplete when this returns.
	 */
	public void buildLBS(File f, Builder builder, byte gameFlag, boolean compress, String info, boolean saveAll)
	{
		this.outfile = f;
		this.builder = builder;
		this.gameFlag = gameFlag;
		this.outcompress = compress;
		this.info = info;
		this.saveAll = saveAll;
		new Thread(this).start();
	}
	
	/**
	 * Closes the handle getFile reads from; run calls this after each save, so reading entries
	 * again needs reload.
	 */
	public void release()
	{
		try {
			if (file != null)
				file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void reload(File f)
	{
		try {
			file = new RandomAccessFile(f,"r");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public static LBSFile loadLBS(File f)
	{
		try {
			LBSFile lbs = new LBSFile();
			// Drops the last four characters, so "song.lbs" becomes "song".
			lbs.filename = f.getName().substring(0,f.getName().length()-4);
			lbs.file = new RandomAccessFile(f,"r");
			RandomAccessFile reader = lbs.file;
			
			//Load file header.
			byte[] data = new byte[4];
			reader.read(data);
			// On a mismatch the handle is closed and null returned, as for any IOException below.
			if (!new String(data).equals(SIGN))
			{
				System.err.println("Invalid file.");
				reader.close();
				return null;
			}
			
			lbs.version = reader.read();
			lbs.gameFlag = (byte) reader.read();
			lbs.compress = reader.read()==1;
			data = new byte[256];
			reader.read(data);
			// All 256 bytes become the text, trailing zero padding included.
			lbs.info = new String(data);
			lbs.pointers = new HashMap<Integer,Integer>();
			lbs.deltas = new ArrayList<Delta>();
			// Walks entries by their stored next-entry offsets: records the position before each
			// index int, skips both size fields, then seeks to the stored offset; the loop ends
			// once that offset reaches the file length.
			while (reader.length() > reader.getFilePointer())
			{
				int index = reader.readInt();
				lbs.pointers.put(index,(int)(reader.getFilePointer()-4));
				reader.readInt();
				reader.readInt();
				int ptr = reader.readInt();
				Delta d = new Delta(index,lbs);
				lbs.deltas.add(d);
				reader.seek(ptr);
			}
			
			return lbs;
			
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
	public int getFileSize(int index)
	{
		try {
			file.seek(pointers.get(index)+4);
			return file.readInt();
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public byte[] getFile(int index)
	{
		try {
			file.seek(pointers.get(index)+4);
			int size = file.readInt();
			int zsize = file.readInt();
			file.readInt();
			// Rejects negative sizes and a stored size running past the end of the file, for
			// example zsize 500 with only 300 bytes left, before allocating the buffer.
			if (size < 0 || zsize < 0 || zsize > file.length() - file.getFilePointer())
				throw new IOException("Invalid entry size");
			byte[] input = new byte[zsize];
			file.read(input);
			if (compress)
				input = Tools.inflate(input,size);
			if (input == null)
				throw new IOException("Invalid compressed data");
			// A size mismatch is only reported; the data is still returned.
			if (input.length != size)
				System.err.println("Problems!");
			return input;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void cancel() {
		// Only a running save can be cancelled; run checks the flag between entries.
		if (status == Status.STARTED)
			status = Status.CANCELLED;
	}

	@Override
	public void run() {
		status = Status.STARTED;
		
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outfile);
			FileDescriptor fd = fos.getFD();
			fos.write("LBS".getBytes());
			fos.write(0); //signature terminator
			fos.write(1); //version
			fos.write(gameFlag);
			fos.write(outcompress?1:0);
			
			byte[] infobytes = new byte[256];
			byte[] stringbytes = info.getBytes();
			System.arraycopy(stringbytes, 0, infobytes, 0, Math.min(stringbytes.length, infobytes.length));
			fos.write(infobytes);
			
			// Absolute offset in the output: 4 signature bytes, 3 flag bytes and 256 info bytes
			// make 263.
			int position = 3+1+1+1+1+256; //Header size
			
			ArrayList<Delta> deltas = builder.getDeltas();
			fos.flush();
			
			for (Delta d : deltas)
			{
				//Cancel
				if (status == Status.CANCELLED)
					break;
				
				if (d.source == Source.NONE && !saveAll)
					continue;
				
				//Write data to file; each entry ends with the offset of the next one
				int index = d.getIndex();
				int size = d.getDataSize();
				byte[] data = d.getData();
				// A source that cannot be read fails the save instead of ending its thread
				if (data == null)
					throw new IOException("Entry " + index + " could not be read");
				if (outcompress)
					data = Tools.deflate(data);
				// Adds the 16-byte entry header and the stored data, so position becomes the
				// offset where the next entry starts; a first entry with 100 stored bytes records
				// 263+16+100 = 379.
				position += 16;
				position += data.length;
				
				Tools.writeValueBig(fos,index);
				Tools.writeValueBig(fos,size);
				Tools.writeValueBig(fos,data.length);
				Tools.writeValueBig(fos,position);
				fos.write(data);
				
				fos.flush();
			}
			
			// Forces the written bytes to the device before the status can become STOPPED.
			fd.sync();
			//Done; a cancelled save stays CANCELLED, so its partial file is deleted below
			if (status == Status.STARTED)
				status = Status.STOPPED;
			
		} catch (IOException e) {
			status = Status.CANCELLED;
			e.printStackTrace();
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A failed or cancelled save removes its partial output.
			if (status == Status.CANCELLED)
				outfile.delete();
		}
		release();
		// Polls every 10 ms until the progress window reports ready, then delivers the final
		// status.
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
