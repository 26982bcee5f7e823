/*
 * Holds one archive entry: its name as zero-terminated bytes in a 64-byte buffer, its data
 * position and size, and an index that BuilderCC reads from folder entries to find where each
 * folder's files start.
 */
package load;

public class Pfile {
	byte[] filename = new byte[64];
	int position;
	int size;
	int index = 0;
	public static final int HEADER = 72;
	
	public void setIndex(int index) {
		this.index = index;
	}
	
	public int getIndex() {
		return this.index;
	}

	Pfile(byte[] filename, int position, int size) {
		this.filename = filename;
		this.position = position;
		this.size = size;
	}
	
	Pfile(String filename, int position, int size) {
		byte[] fname = filename.getBytes();
		// Names over 64 bytes make arraycopy throw; shorter ones leave zero bytes after them,
		// which end the name.
		System.arraycopy(fname, 0, this.filename, 0, fname.length);
		this.position = position;
		this.size = size;
	}
	
	public String toString() {
		String fname = new String(filename);
		return fname.substring(0, fname.indexOf(0));
	}
	
	public byte[] getFileName() {
		String fname = new String(filename);
		// The returned copy stops at the first zero byte, so the name must contain one within the
		// buffer.
		byte[] returnval = new byte[fname.indexOf(0)];
		System.arraycopy(filename, 0, returnval, 0, returnval.length);
		return returnval;
	}
	
	public byte[] getFullFileName() {
		return filename;
	}
	
	public int getPosition() {
		return position;
	}
	
	public void setPosition(int position) {
		this.position = position;
	}
	
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
}
