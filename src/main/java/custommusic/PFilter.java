/*
 * A file-chooser filter that shows directories, for browsing, and any file whose lower-cased name
 * contains ".p", such as "BGM.P".
 */
package custommusic;

import java.io.File;

import javax.swing.filechooser.FileFilter;

class PFilter extends FileFilter {
	
	String[] names = {".p"};

	@Override
	public boolean accept(File file) {
		if(file.isDirectory()) return true;
		String compare = file.getName().toLowerCase();
		for(String n : names) if(compare.contains(n)) return true;
		return false;
	}

	@Override
	public String getDescription() {
		return "Melty Blood Packfile (.p)";
	}

}
