/*
 * Writes the other archive layout: a 52-byte header with the total data size put in place of bytes
 * 28 to 31, a record per folder, a record per file, then the data. Each record holds an offset, an
 * index and a size followed by a name masked with header bytes 20 to 23, and data masking uses the
 * same four bytes.
 */
package save;

import custommusic.gui.Cancellable;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import load.PLoader;
import load.PLoaderCC;
import load.Pfile;

import util.Tools;

public class BuilderCC extends Builder {
	public BuilderCC(PLoader p, File f) {
		super(p, f);
	}
	int calculateFileSize() {
		int total = 0;
		Delta d;
		for (Iterator<Delta> i = deltas.iterator(); i.hasNext();) {
			d = i.next();
			total += d.getDataSize();
		}
		return total;
	}
	
	
	void writeHeaders(OutputStream os) throws IOException {
		//write header
		byte[] header = ploader.getHeader();
		os.write(header,0,28);
		Tools.writeValue(os, calculateFileSize());
		os.write(header, 32, 20);
		
		Delta d;
		int position = 52;
		ArrayList<Pfile> folders = ((PLoaderCC) ploader).getFolders();
		position += 268 * folders.size();
		int nFiles = ploader.getNumFiles();
		position += 44 * nFiles;
		int runningsize = 0;
		for (int n = 0; n < folders.size(); n++) {
			Pfile p = folders.get(n);
			int totalsize = 0;
			int max = 0;
			int m;
			// Folder n covers files from its own index up to the next folder's index, or to the
			// file count for the last; with folders at 0 and 5 and 8 files, they cover 0-4 and
			// 5-7.
			if (n + 1 == folders.size()) {
				max = nFiles;
			} else {
				max = folders.get(n + 1).getIndex();
			}
			for (m = p.getIndex(); m < max; m++) {
				 totalsize += deltas.get(m).getDataSize();
			}
			// runningsize is the folder's data offset counted from the start of the data.
			Tools.writeValue(os, runningsize);
			Tools.writeValue(os, p.getIndex());
			Tools.writeValue(os, totalsize);
			byte aggregator = (byte) (totalsize & 0xFF);
			// The size's low byte sets the mask step; 0 becomes 1 so the mask still changes along
			// the name.
			if (aggregator == 0) {aggregator = 1;}
			byte[] strBuffer = new byte[256];
			// The folder's name buffer must hold at least 256 bytes or arraycopy throws.
			System.arraycopy(p.getFullFileName(), 0, strBuffer, 0, 256);
			for (int j = 0 ; j < 64; j++) {
				// Each 4-byte group j is XORed with header bytes 20 to 23 plus aggregator*j, so
				// step 3 at j = 2 adds 6.
				strBuffer[j*4] ^= header[20] + (aggregator * j);
				strBuffer[j*4+1] ^= header[21] + (aggregator * j);
				strBuffer[j*4+2] ^= header[22] + (aggregator * j);
				strBuffer[j*4+3] ^= header[23] + (aggregator * j);
			}
			os.write(strBuffer);
			runningsize += totalsize;
		}
		// File offsets restart at 0, again counted from the start of the data.
		runningsize = 0;
		for (Iterator<Delta> i = deltas.iterator(); i.hasNext();) {
			if (status == Status.CANCELLED) break;
			d = i.next() ;
			Tools.writeValue(os, runningsize);
			Tools.writeValue(os, ploader.getFileIndex(d.getIndex()));
			int fSize = d.getDataSize();
			Tools.writeValue(os, fSize);
			byte aggregator = (byte) (fSize & 0xFF);
			if (aggregator == 0) {aggregator = 1;}
			byte[] strBuffer = new byte[32];
			System.arraycopy(ploader.getFileName(d.getIndex()), 0, strBuffer, 0, 32);
			for (int j = 0 ; j < 8; j++) {
				strBuffer[j*4] ^= header[20] + (aggregator * j);
				strBuffer[j*4+1] ^= header[21] + (aggregator * j);
				strBuffer[j*4+2] ^= header[22] + (aggregator * j);
				strBuffer[j*4+3] ^= header[23] + (aggregator * j);
			}
			os.write(strBuffer);
			runningsize += fSize;
		}
		
	}
	
	void writeData(OutputStream os) throws IOException {
		//write the data
		byte[] header = ploader.getHeader();
		for (Iterator<Delta> i = deltas.iterator(); i.hasNext();) {
			if (status == Status.CANCELLED) break;
			Delta d = i.next();
			byte[] data = d.getData();
			// A source that cannot be read fails the build instead of ending its thread
			if (data == null) throw new IOException("Entry " + d.getIndex() + " could not be read");
			if (ploader.isEncrypted()) {
				for (int j = 0; (j < d.getDataSize()) && (j < 4096); j++) {
					// Only the first 4096 bytes are masked; for j = 9 the key is header[21] + 6,
					// since j % 4 is 1 and j / 4 is 2.
					byte tkey = (byte) ((header[20 + (j%4)] & 0xFF) + (3 * (j/4)));
					data[j] ^= tkey;
				}
			}
			os.write(data);
		}
	}
}
