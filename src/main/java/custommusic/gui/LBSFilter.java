/*
 * Accepts any name whose lower-cased form contains ".lbs" anywhere, so a name like "song.lbs.old"
 * also matches.
 */
package custommusic.gui;

import java.io.File;
import java.io.FilenameFilter;

class LBSFilter implements FilenameFilter {
    String[] names = {".lbs"};

    @Override
    public boolean accept(File dir, String name) {
        String compare = name.toLowerCase();
        for (String n : names) {
            if (compare.contains(n)) {
                return true;
            }
        }  
        return false;
    }
}
