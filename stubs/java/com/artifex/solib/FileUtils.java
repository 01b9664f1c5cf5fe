/*
 * Stand-in for the document SDK (an engine and renderer not served here): plain and
 * state-keeping, no parsing, rendering or layout of office or PDF content.
 */
package com.artifex.solib;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

public class FileUtils {
    private static Context mContext;

    private static final List<String> EXCEL = Arrays.asList("xls", "xlsx", "xlsm", "csv");
    private static final List<String> POWERPOINT = Arrays.asList("ppt", "pptx", "pps", "ppsx");
    private static final List<String> DOC = Arrays.asList("doc", "docx", "txt", "rtf");

    public static void init(Context context) {
        mContext = context.getApplicationContext();
    }

    /** The text after the last dot of the file name, "" when there is none. */
    public static String getExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static boolean isDocTypeExcel(String path) {
        return EXCEL.contains(getExtension(path).toLowerCase());
    }

    public static boolean isDocTypePowerPoint(String path) {
        return POWERPOINT.contains(getExtension(path).toLowerCase());
    }

    public static boolean isDocTypeDoc(String path) {
        return DOC.contains(getExtension(path).toLowerCase());
    }

    /** The library's folder for temporary files. */
    public static String getTempPathRoot(Context context) {
        return new File((context != null ? context : mContext).getFilesDir(), ".tmpint").getAbsolutePath();
    }

    public static void copyFile(String src, String dst, boolean overwrite) throws IOException {
        if (overwrite)
            Files.copy(new File(src).toPath(), new File(dst).toPath(), StandardCopyOption.REPLACE_EXISTING);
        else
            Files.copy(new File(src).toPath(), new File(dst).toPath());
    }

    public static void closeStream(Closeable stream) {
        try {
            if (stream != null)
                stream.close();
        } catch (IOException e) {
            // nothing to do
        }
    }
}
