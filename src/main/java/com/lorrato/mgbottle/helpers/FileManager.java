/*
 * Builds paths under a fixed folder on external storage for images, audio, temp files and two
 * cache folders, and writes bitmaps there as JPEG files. The cache and temp getters create their
 * directory when it is missing. The unique-path builders join such a directory with a random UUID
 * and an extension from FileExtension, so each call yields a new name. The save methods compress a
 * bitmap into such a path and then recycle it.
 */
package com.lorrato.mgbottle.helpers;

import android.graphics.Bitmap;
import android.os.Environment;

import com.lorrato.mgbottle.core.network.FileExtension;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class FileManager {

    /**
     * Computed on each call from the current external storage directory. The image and audio
     * getters only build strings and never create their folders.
     */
    public static String appRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/mf_mgbottle/";
    }

    /**
     * Unlike appRootPath, this is evaluated once, when the class is initialised. It is public and
     * not final, so it keeps the root seen at that time unless reassigned.
     */
    public static String CachesPath = appRootPath() + "caches/";

    public static String appImagePath() {
        return appRootPath() + "image/";
     }

    public static String appAudioPath() {
        return appRootPath() + "audio/";
    }

    /**
     * Creates the directory and any parents whenever it is absent, so the returned path is ready
     * for writing.
     */
    public static String appTempPath() {
        String tempPath = appRootPath() + "_temp/";
        File tempDir = new File(tempPath);
        if(!tempDir.exists())
            tempDir.mkdirs();
        return tempPath;
    }

    public static String messageCachesPath() {
        String directory = CachesPath + "message_caches/";
        File file = new File(directory);

        if(!file.exists())
            file.mkdirs();

        return directory;
    }

    /**
     * Gives message_caches/ plus a random UUID plus "." plus the JPEG extension; the audio and
     * video variants differ only in extension.
     */
    public static String createUniqueMessageImageFilePath() {
        return messageCachesPath()
                + UUID.randomUUID().toString()
                + "." + FileExtension.JPEG.rawValue();
    }

    public static String createUniqueMessageAudioFilePath() {
        return messageCachesPath()
                + UUID.randomUUID().toString()
                + "." + FileExtension.AMR.rawValue();
    }

    public static String createUniqueMessageVideoFilePath() {
        return messageCachesPath()
                + UUID.randomUUID().toString()
                + "." + FileExtension.MP4.rawValue();
    }

    /**
     * Writes at JPEG quality 80 and recycles the bitmap in every case, so the caller must not use
     * the bitmap afterwards. The path is returned even when the file could not be opened.
     */
    public static String saveMessageImage(Bitmap bitmap) {
        String filePath = createUniqueMessageImageFilePath();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if(out != null) {
                    out.close();
                }

                // recycle frees the pixel memory at once, and System.gc() then asks for a
                // collection.
                if(bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                    System.gc();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return filePath;
    }

    public static String attachmentCachesPath() {
        String directory = CachesPath + "attachment_caches/";
        File file = new File(directory);

        if(!file.exists())
            file.mkdirs();

        return directory;
    }

    public static String createUniqueAttachmentImageFilePath() {
        return attachmentCachesPath()
                + UUID.randomUUID().toString()
                + "." + FileExtension.JPEG.rawValue();
    }

    public static String createUniqueAttachmentAudioFilePath() {
        return attachmentCachesPath()
                + UUID.randomUUID().toString()
                + "." + FileExtension.MP3.rawValue();
    }

    public static String createUniqueAttachmentVideoFilePath() {
        return attachmentCachesPath()
                + UUID.randomUUID().toString()
                + "." + FileExtension.MP4.rawValue();
    }

    /**
     * The file name comes from the caller rather than a UUID, so an existing file of that name in
     * the temp folder is deleted and replaced.
     */
    public static String saveTempImage(Bitmap bitmap, String filename) {
        String filePath = appTempPath() + filename;
        File file = new File(filePath);
        if(file.exists()) {
            file.delete();
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if(out != null) {
                    out.close();
                }

                if(bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                    System.gc();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return filePath;
    }

    public static void cleanCaches () {
    }
}
