/*
 * Filters a file chooser to show every directory, so the user can navigate, plus any file whose
 * lower-cased name contains ".ogg" anywhere. The filter is described as Ogg Vorbis.
 */
package custommusic.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

class OggFilter extends FileFilter{
    String[] names = {".ogg"};

    @Override
    public boolean accept(File file) {
        if (file.isDirectory()) {
            return true;
        }
        String compare = file.getName().toLowerCase();
        for (String n : names) {
            if (compare.contains(n)) {
                return true;
            }
        }  
        return false;
    }

    @Override
    public String getDescription() {
        return "Ogg Vorbis (.ogg)";
    }
}
