package tw.garrivan.fdwari;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Picks the photos (.jpg files) in the pictures folder; each one left there is still waiting to
 * be uploaded.
 */
public class ImageFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
        return name.toLowerCase().endsWith(".jpg");
    }
}
