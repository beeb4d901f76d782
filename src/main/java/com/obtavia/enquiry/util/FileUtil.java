package com.obtavia.enquiry.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    private static final int EOF = -1;
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

    private FileUtil() {
        // Private constructor
    }

    /**
     * Copies the content behind uri into a temp file named after its display name and returns that
     * file, which is deleted when the JVM exits. The name part before the last dot must be at
     * least 3 characters, because createTempFile rejects shorter prefixes.
     */
    public static File from(Context context, Uri uri) throws IOException {
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        String fileName = getFileName(context, uri);
        String[] splitName = splitFileName(fileName);
        // createTempFile puts random digits between prefix and suffix, e.g. "report.pdf" becomes
        // "report123.pdf". The rename below restores "report.pdf".
        File tempFile = File.createTempFile(splitName[0], splitName[1]);
        // Any file already in the temp directory with the same name is deleted first.
        tempFile = rename(tempFile, fileName);
        tempFile.deleteOnExit();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(tempFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (inputStream != null) {
            copy(inputStream, out);
            inputStream.close();
        }

        if (out != null) {
            out.close();
        }
        return tempFile;
    }

    /**
     * Splits at the last dot, e.g. "a.b.pdf" gives {"a.b", ".pdf"}. A name with no dot gives
     * {name, ""}.
     */
    private static String[] splitFileName(String fileName) {
        String name = fileName;
        String extension = "";
        int i = fileName.lastIndexOf(".");
        if (i != -1) {
            name = fileName.substring(0, i);
            extension = fileName.substring(i);
        }

        return new String[]{name, extension};
    }

    /**
     * Content URIs ask the provider for DISPLAY_NAME. Other schemes, a failed query or a null name
     * fall back to the URI path.
     */
    private static String getFileName(Context context, Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
        }
        // Keeps only the last path segment, e.g. "/storage/x/a.jpg" gives "a.jpg".
        int cut = result.lastIndexOf(File.separator);
        if (cut != -1) {
            result = result.substring(cut + 1);
        }
        return result;
    }

    /**
     * Copy bytes from an InputStream to an
     * OutputStream.
     * <p>
     * This method buffers the input internally, so there is no need to use a
     * BufferedInputStream.
     *
     * @param input  the <code>InputStream</code> to read from
     * @param output the <code>OutputStream</code> to write to
     * @return the number of bytes copied
     * @throws IOException if an I/O error occurs
     */
    private static long copy(final InputStream input, final OutputStream output)
            throws IOException {
        long count = 0;
        int n;
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        // read returns -1 only at end of stream. Each pass writes exactly the n bytes read.
        while (EOF != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * Check if is a file. If it is exist the delete it and then rename it to given name.
     *
     * @param file  is a {@link File}
     * @param fName is new file name
     * @return {@link File} with new name.
     */
    private static File rename(File file, String fName) {
        // These names would point at the directory itself or its parent, so the temp name is kept.
        if (fName.isEmpty() || ".".equals(fName) || "..".equals(fName)) {
            return file;
        }
        File newFile = new File(file.getParent(), fName);
        // Equal when the display name already matches the temp name. Nothing is renamed then.
        if (!newFile.equals(file)) {
            if (newFile.exists() && newFile.delete()) {
                Log.d("FileUtil", "Delete old " + fName + " file");
            }
            if (file.renameTo(newFile)) {
                Log.d("FileUtil", "Rename file to " + fName);
            }
        }
        return newFile;
    }
}
