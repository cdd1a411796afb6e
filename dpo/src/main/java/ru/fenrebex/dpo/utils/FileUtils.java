package ru.fenrebex.dpo.utils;

import java.io.File;

public class FileUtils {

    /**
     * Joins with the platform separator, so a trailing separator on dir is not doubled.
     */
    public static String constructPath(String dir, String fileName) {
        return new File(dir, fileName).getPath();
    }
}
