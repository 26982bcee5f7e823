/*
 * Reads a packed archive and extracts its entries. openFile checks the header text, reads an entry
 * count masked with KEY, and builds a Pfile for each table record; it must run first. The
 * RandomAccessFile stays open so that getFile can later map each entry's bytes and, for encrypted
 * archives, unmask the start of the data. dumpFile writes an entry under the output folder only
 * when its resolved path stays inside that folder. The lookup methods all read the fileList built
 * by openFile.
 */
package load;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import javax.swing.JOptionPane;

import util.Tools;

public class PLoader {
	public static final int KEY = 0xE3DF59AC;
	RandomAccessFile file;
	boolean encrypted = false;
	int nFiles;
	ArrayList<Pfile> fileList;
	
	byte[] header;
	
	public boolean isEncrypted() {
		return encrypted;
	}

	/**
	 * A header without the magic text closes the file and returns false. The archive counts as
	 * encrypted when header byte 16 is zero.
	 */
	public boolean openFile(File f) throws IOException
	{
		file = new RandomAccessFile(f,"r");
		header = new byte[20];
		file.read(header);
		//verify if we really have a PFile
		String check = new String(header);
		if(!check.contains("PKFileInfo"))
		{
			file.close();
			return false;
		}
		//check status
		encrypted = header[16]==0;
		//read number of files
		file.seek(20);
		// Each table record after the count is 72 bytes: a 64-byte name, a raw position, and a
		// size masked with KEY.
		nFiles = readLittleEndianInt(file)^KEY;
		System.out.println(nFiles + " files in archive.");
		fileList = new ArrayList<Pfile>();
		
		for(int n=0; n < nFiles; n++)
		{
			byte[] strBuffer = new byte[64];
			file.read(strBuffer);
			//decrypt filename
			for(int j=0;j<64;j++)
				strBuffer[j]^=(byte)((n*j+0x1A)*3);
			//read file position
			int pos = readLittleEndianInt(file);
			//read size
			int size = readLittleEndianInt(file)^KEY;
			
			// Name byte j of record n was XORed with (n*j+0x1A)*3 cut to a byte. For record 0 that
			// is 0x4E for every byte.
			Pfile dataFile = new Pfile(strBuffer,pos,size);
			fileList.add(dataFile);
		}
		return true;
	}
	
	public byte[] getHeader()
	{
		return header;
	}
	
	public int getFileIndex(int index)
	{
		return fileList.get(index).getIndex();
	}
	
	/**
	 * The result is the list index of the first exact name match, or -1 when nothing matches.
	 */
	public int getFilePosition(String fname)
	{
		for(int n=0;n<this.nFiles;n++)
		{
			Pfile file = fileList.get(n);
			if(fname.equals(file.toString()))
				return n;
		}
		//return error code;
		return -1;
	}
	
	public int numFiles()
	{
		return fileList.size();
	}
	
	public void dumpAll()
	{
		for(Pfile p : fileList)
		{
			System.out.println(p.toString());
			dumpFile(p);
		}
	}
	
	public void dumpFile(Pfile file)
	{
		byte[] output = getFile(file);
		File target = new File("output\\"+ file.toString());
		//directory that the "output\\" prefix denotes on this platform
		File base = new File("output\\x").getAbsoluteFile().getParentFile();
		try {
			// Canonical paths resolve "..", so an entry named "..\\x" lands outside base and is
			// refused.
			if(!isInside(base, target))
				throw new IOException("Entry path leaves the output folder: " + file.toString());
			try (FileOutputStream fos = new FileOutputStream(target)) {
				fos.write(output);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The trailing separator on the prefix keeps a sibling such as C:\outside from passing as
	 * inside C:\out.
	 */
	private static boolean isInside(File base, File target) throws IOException
	{
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	public int getNumFiles() {
		return this.fileList.size();
	}

	public int getFileSize(int index) {
		return this.fileList.get(index).getSize();
	}
	
	public byte[] getFileName(int index) {
		return this.fileList.get(index).getFullFileName();
	}

	public byte[] getFile(int index) {
		return this.getFile(this.fileList.get(index));
	}
	
	/**
	 * A substring match is enough here, so the first entry whose name contains the given text
	 * wins. With no match the result is null.
	 */
	public byte[] getFile(String name)
	{
		for(Pfile p : fileList)
		{
			if(p.toString().contains(name))
			{
				return this.getFile(p);
			}
		}
		return null;
	}
	
	public byte[] getFile(Pfile p)
	{
		ByteBuffer bb = null;
		byte[] output = new byte[p.getSize()];
		byte[] fname = p.getFileName();
		try {
			bb = file.getChannel().map(FileChannel.MapMode.READ_ONLY, p.getPosition(), p.getSize());
		} catch (IOException e1) 
		{
			//bad!
			JOptionPane.showMessageDialog(null, e1, "IO Error", JOptionPane.ERROR_MESSAGE);
			e1.printStackTrace();
		}
		bb.get(output);
		//perform decryption
		if(this.encrypted)
		{
			//first 0x7B9 bytes of file are encrypted
			for(int j=0;j<p.getSize() && j < 0x7B9;j++)
			{
				//decryption key is the filename, plus 3 plus the byte offset
				byte key = (byte)((fname[j % fname.length] & 0xFF)+3+j);
				// With name byte 0x41 at j=0, the mask is 0x44; at j=1 it also adds 1. The name
				// bytes repeat once j passes the name length.
				output[j] = (byte)(output[j] ^ key);
			}
			return output;
		}
		else
		{
			return output;
		}
	}
	
	/**
	 * Byte 0 is the least significant, so bytes 01 02 00 00 read as 0x0201, which is 513.
	 */
	public int readLittleEndianInt(RandomAccessFile f) throws IOException
	{
		int n = 0;
		byte[] incoming = new byte[4];
		f.read(incoming);
		for(int p=0;p<4;p++)
		{
			n+=(incoming[p]&0xFF)<<(p*8);
		}
		return n;
	}
	
	//Method for testing
	public static void main(String[] args) throws IOException
	{
		BufferedReader br = Tools.getStream();
		System.out.println("File path?");
		File f = new File(br.readLine());
		// The test harness uses the CC subclass, which reads a different header layout, and dumps
		// every entry.
		PLoader pl = new PLoaderCC();
		if(f.exists())
		{
			pl.openFile(f);
			pl.dumpAll();
		}
	}
}
