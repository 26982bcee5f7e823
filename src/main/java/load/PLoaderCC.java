package load;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * Layout read here: a 52-byte header with a 4-byte key at 20, table and data sizes at 24 and 28,
 * and folder and file counts at 32 and 36. It is followed by folder records (12 bytes plus a
 * 256-byte name) and then file records (12 bytes plus a 32-byte name).
 */
public class PLoaderCC extends PLoader 
{
	byte[] key = new byte[4];
	int nFolders;
		
	ArrayList<Pfile> folders;
	
	@Override
	public boolean openFile(File f) throws IOException
	{
		this.file = new RandomAccessFile(f,"r");
		this.header = new byte[52];
		file.read(header);
		
		//verify if we really have a PFile
		String check = new String(header);
		if(!check.contains("FilePacHeaderA"))
		{
			file.close();
			return false;
		}
		//check status
		this.encrypted = header[16]==1;
		//read key
		file.seek(20);
		file.read(this.key);
		//read file table size, and data size (total size)
		file.seek(24);
		int tableSize = this.readLittleEndianInt(file);
		int dataSize = this.readLittleEndianInt(file);
		// A mismatch ends the whole process, not just this load.
		if((tableSize+dataSize)!=file.length())
		{
			System.err.println("File Size Mismatch");
			System.exit(0);
		}
		//read number of files and folders
		this.nFolders = readLittleEndianInt(file);
		this.nFiles = readLittleEndianInt(file);
		System.out.println(nFiles + " files in archive.");
		//read folder table
		file.seek(52);
		this.folders = new ArrayList<Pfile>();
		
		for(int n=0; n < nFolders; n++)
		{
			int pos = this.readLittleEndianInt(file);
			int index = this.readLittleEndianInt(file);
			int size = readLittleEndianInt(file);
			//the aggregator is the low byte of the size
			byte aggregator = (byte)(size&0xFF);
			if(aggregator==0)
				aggregator=1;
			byte[] strBuffer = new byte[256];
			file.read(strBuffer);
			//decrypt filename
			for(int j=0;j<64;j++)
			{
				// Each 4-byte group j adds aggregator*j to every key byte; with aggregator 2,
				// group 3 adds 6. 64 groups cover all 256 bytes.
				strBuffer[j*4]^=this.key[0]+aggregator*j;
				strBuffer[j*4+1]^=this.key[1]+aggregator*j;
				strBuffer[j*4+2]^=this.key[2]+aggregator*j;
				strBuffer[j*4+3]^=this.key[3]+aggregator*j;
			}
			Pfile dataFile = new Pfile(strBuffer,pos,size);
			dataFile.setIndex(index);
			this.folders.add(dataFile);
		}
		
		//read file table, which follows the folder table
		this.fileList = new ArrayList<Pfile>();
		
		for(int n=0; n < nFiles; n++)
		{
			int pos = readLittleEndianInt(file);
			int index = readLittleEndianInt(file);
			int size = readLittleEndianInt(file);
			//the aggregator is the low byte of the size
			byte aggregator = (byte)(size&0xFF);
			if(aggregator==0)
				aggregator=1;
			byte[] strBuffer = new byte[32];
			file.read(strBuffer);
			//decrypt filename
			for(int j=0;j<8;j++)
			{
				// 8 groups cover the whole 32-byte name.
				strBuffer[j*4]^=this.key[0]+aggregator*j;
				strBuffer[j*4+1]^=this.key[1]+aggregator*j;
				strBuffer[j*4+2]^=this.key[2]+aggregator*j;
				strBuffer[j*4+3]^=this.key[3]+aggregator*j;
			}
			// Stored positions count from the end of the table, so tableSize makes them absolute.
			Pfile dataFile = new Pfile(strBuffer,pos+tableSize,size);
			dataFile.setIndex(index);
			fileList.add(dataFile);
		}		
		return true;
	}

	public ArrayList<Pfile> getFolders() {
		return folders;
	}

	private static boolean isInside(File base, File target) throws IOException
	{
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	@Override
	public void dumpFile(Pfile file)
	{
		byte[] output = getFile(file);
		int index = this.fileList.indexOf(file);
		//find the folder that matches the file
		Pfile parent = null;
		// The loop stops at the first folder whose index exceeds the file's list position, so
		// folders must be in ascending index order. The last folder before that is the parent.
		for(Pfile pointer : this.folders)
		{
			int in = pointer.getIndex();
			if(in>index)
				break;
			parent = pointer;
		}
		// Output goes under the working directory, and both the folder and the file path must
		// resolve inside it.
		File base = new File("").getAbsoluteFile();
		File strip = new File(parent.toString());
		File target = new File(parent.toString()+System.getProperty("file.separator")+ file.toString());
		try {
			if(!isInside(base, strip) || !isInside(base, target))
				throw new IOException("Entry path leaves the output folder: " + file.toString());
			//create the folder
			strip.mkdirs();
			try (FileOutputStream fos = new FileOutputStream(target)) {
				fos.write(output);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public byte[] getFile(Pfile p)
	{
		ByteBuffer bb = null;
		byte[] output = new byte[p.getSize()];
		try {
			bb = file.getChannel().map(FileChannel.MapMode.READ_ONLY, p.getPosition(), p.getSize());
		} catch (IOException e1) 
		{
			e1.printStackTrace();
		}
		bb.get(output);
		//perform decryption
		if(this.encrypted)
		{
			//first 0x1000 bytes of file are encrypted
			for(int j=0;j<p.getSize() && j < 4096;j++)
			{
				//decryption key is the archive key, plus 3 for every 4 bytes
				byte key = (byte)((this.key[j%4]&0xFF)+3*(j/4));
				output[j] = (byte)(output[j] ^ key);
			}
			return output;
		}
		return output;
	}	
}
