package kd.eafc.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Local temporary files of the downloads.
 */
public class FileUtils {

    private static Log logger = LogFactory.getLog(FileUtils.class);

    /**
     * The file for the normalised path; nothing is created, the callers make the folders.
     */
    public static File createNewFile(String path) {
        return new File(path).toPath().normalize().toFile();
    }

    /**
     * Deletes dir and everything in it, but only when dir lies inside basePath. Errors are
     * logged, never thrown, since this runs in finally blocks.
     */
    public static void removeChildrenSafe(String basePath, File dir) {
        Path base = new File(basePath).toPath().toAbsolutePath().normalize();
        Path target = dir.toPath().toAbsolutePath().normalize();
        if (!target.startsWith(base) || !Files.exists(target)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(target)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            logger.warn(e);
        }
    }
}
