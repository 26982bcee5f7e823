package load;

/**
 * One section of bgm.txt: its "[header]" line, the File it names, the comment and the loop
 * settings. A section with no File line keeps "" as its file.
 */
public class BGMentry {
	String header;
	String file;
	String comment;
	boolean loop;
	double loopPoint;
	
	public BGMentry(String header, String file, String comment, boolean isLoop, double loopPoint) {
		this.header = header;
		// A null file is stored as "", so getFile never returns null. Header and comment are kept
		// as given, null included.
		this.file = (file == null) ? "" : file;
		this.comment = comment;
		this.loop = isLoop;
		this.loopPoint = loopPoint;
	}
	
	public String getHeader() {
		return header;
	}
	
	public String getFile() {
		return file;
	}
	
	public String getComment() {
		return comment;
	}
	
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	public boolean isLoop() {
		return loop;
	}
	
	public void setLoop(boolean loop) {
		this.loop = loop;
	}
	
	public double getLoopPoint() {
		return loopPoint;
	}
	
	public void setLoopPoint(double loopPoint) {
		this.loopPoint = loopPoint;
	}
}
