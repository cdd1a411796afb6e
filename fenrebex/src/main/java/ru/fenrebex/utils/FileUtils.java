package ru.fenrebex.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtils {

    /**
     * Joins a directory and a name with the platform separator, adding none when the directory
     * already ends with one. A null or empty directory gives the name alone.
     */
    public static String constructPath(String dir, String name) {
        if (StringUtils.isEmpty(dir)) return name;
        return new File(dir, name).getPath();
    }

    /**
     * Finds a file name that does not exist yet. Index 0 tries the name itself first; each further
     * index n tries the name with "_n" put before its extension, e.g. "a.conf.bak" gives
     * "a.conf_1.bak", "a.conf_2.bak" and so on, counting up from the index given.
     */
    public static File generateNewFileName(File file, int index) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = index; ; i++) {
            File res = i == 0 ? file : new File(file.getParentFile(), base + "_" + i + ext);
            if (!res.exists()) return res;
        }
    }

    public static byte[] getBytesFromFile(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * The outermost parent of the path as given (not made absolute): "/a/b/c" gives "/",
     * "a/b/c" gives "a". A file without a parent is its own top parent.
     */
    public static File getTopParent(File file) {
        File res = file;
        while (res.getParentFile() != null) {
            res = res.getParentFile();
        }
        return res;
    }
}
