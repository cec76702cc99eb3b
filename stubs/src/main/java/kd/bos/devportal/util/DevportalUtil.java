// Stand-in for the host platform's developer-portal utilities.
package kd.bos.devportal.util;

import java.nio.file.Paths;
import kd.bos.exception.KDBizException;

public class DevportalUtil {

    /** Returns the path unchanged, or refuses it when one of its segments is "..". */
    public static String checkFilePath(String path) {
        for (java.nio.file.Path segment : Paths.get(path)) {
            if ("..".equals(segment.toString())) {
                throw new KDBizException("illegal file path: " + path);
            }
        }
        return path;
    }
}
