/* Stand-in for the platform library: the temp-file cache; a temp-file URL is a local file path. */
package kd.hdtc.hrdbs.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;

public class FileUtils {

    public static TempFileCacheDownloadable.Content getCacheContentFromTempUrl(String url) {
        try {
            return new TempFileCacheDownloadable.Content(new FileInputStream(new File(url)));
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
