package com.garvivo.isharelite.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.garvivo.isharelite.R;
import com.garvivo.isharelite.comparator.FileComparator;
import com.garvivo.isharelite.constant.Configuration;
import com.garvivo.isharelite.listener.FileInfoListener;
import com.garvivo.isharelite.model.FileInfo;
import com.garvivo.isharelite.model.PayloadDescriptor;
import com.garvivo.isharelite.model.PayloadInfo;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.PriorityQueue;
import java.util.Queue;

import timber.log.Timber;

/**
 * Provides helper operations around the {@link File} API.
 */
public class FileUtils {

    /**
     * Builds the path of the parent folders for a given file.
     *
     * @param file      the {@link File} to be inspected.
     * @param parentDir the path of the shared folder that holds the file.
     * @return the parent path, starting at the name of {@code parentDir} when the file lies in it.
     */
    public static String getAbsoluteParentPath(File file, String parentDir) {
        // Walks up from the file collecting each parent's name up to parentDir, then joins them
        // root-first with a "/" after every component, so a non-empty result always ends in "/".
        // For an existing /a/b/c/x.txt and parentDir "/a/b", the result is "b/c/", even when an
        // ancestor or a subfolder is also named "b". A file outside parentDir gets the whole
        // joined path. Returns "" when nothing is collected or on any exception.
        String parentPath = "";
        List<String> parentNames = new LinkedList<>();
        try {
            File dir;
            while (true) {
                if (file.getPath().equals(parentDir)) {
                    break;
                }
                // An existing directory stops at the first parent with an empty name, which is the
                // filesystem root. A path that is not an existing directory stops only at a null
                // parent, so the root's empty name can be collected and the result then starts
                // with "/".
                if (file.isDirectory()) {
                    dir = file.getParentFile();
                    if (dir == null || dir.getName().isEmpty()) {
                        break;
                    }
                    parentNames.add(dir.getName());
                    file = new File(dir.getPath());
                } else {
                    dir = file.getParentFile();
                    if (dir == null) {
                        break;
                    }
                    parentNames.add(dir.getName());
                    file = new File(dir.getPath());
                }
            }

            if (!parentNames.isEmpty()) {
                ListIterator<String> iterator = parentNames.listIterator(parentNames.size());
                while (iterator.hasPrevious()) {
                    parentPath += iterator.previous() + "/";
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return parentPath;
    }

    /**
     * Inspects the contents of the provided path on a background thread.
     * An empty path lists the storage roots instead.
     *
     * @param path            the path whose contents are to be inspected.
     * @param showHiddenFiles {@code true} to include hidden files.
     * @param listener        the listener to handle the file info.
     */
    public static void getFileInfo(final String path, final boolean showHiddenFiles, final FileInfoListener listener) {
        // The listing runs on a new thread, and the listener is called on that thread, not the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<FileInfo> infoList = new ArrayList<>();
                List<FileInfo> dirInfo = new ArrayList<>();
                List<FileInfo> fileInfo = new ArrayList<>();

                // A null or empty path lists the roots: internal storage, then the SD card if one
                // is found, then the received-files folder only when it already exists.
                if (path == null || path.isEmpty()) {

                    List<FileInfo> externalDirs = getAvailableExternalDirectories();
                    infoList.addAll(externalDirs);

                    String rootPath = Configuration.DOWNLOADS_DIR + "/Nearby/iShare-Lite";
                    File rootFile = new File(rootPath);
                    if (rootFile.exists()) {
                        FileInfo info = new FileInfo("Received files", rootFile.getAbsolutePath(),
                                0, 0, 0, null, "", true);
                        info.setReceivedFilesDirectory(true);
                        info.setRootDirectory(true);
                        infoList.add(info);
                    }

                } else {
                    File directory = new File(path);
                    // A folder that cannot be listed, such as one that no longer exists, shows as
                    // empty.
                    File[] files = directory.listFiles();
                    for (File file : files != null ? files : new File[0]) {
                        Date lastModifiedDate = new Date(file.lastModified());
                        DateFormat formatter = DateFormat.getDateTimeInstance();
                        String formattedDate = formatter.format(lastModifiedDate);

                        // Names starting with "." are skipped unless showHiddenFiles is set.
                        if (showHiddenFiles || !file.getName().startsWith(".")) {
                            if (file.isDirectory()) {
                                // The child count includes hidden entries, whatever
                                // showHiddenFiles is.
                                File[] items = file.listFiles();
                                dirInfo.add(new FileInfo(file.getName(), file.getAbsolutePath(),
                                        0, file.lastModified(),
                                        items != null ? items.length : 0, formattedDate, "", true));
                            } else {
                                fileInfo.add(new FileInfo(file.getName(), file.getAbsolutePath(),
                                        file.length(), file.lastModified(), 0,
                                        formattedDate, "", false));
                            }
                        }
                    }

                    // Folders use FileInfo's natural order and files use FileComparator. Folders
                    // always come before files in the result.
                    Collections.sort(dirInfo);
                    Collections.sort(fileInfo, new FileComparator());

                    infoList.addAll(dirInfo);
                    infoList.addAll(fileInfo);
                }

                listener.onFileInfoFetched(infoList);
            }
        }).start();
    }

    /**
     * Computes the total number of files in a collection of directories.
     *
     * @param files a {@link java.util.Queue} of directories to be inspected.
     * @return the total number of files.
     */
    public static long getFileCount(Queue<File> files) {
        long count = 0;
        for (File file : files) {
            count += getFileCount(file);
        }
        return count;
    }

    /**
     * Computes the total number of files in a directory, including its sub-directories.
     *
     * @param file the directory to be inspected.
     * @return the total number of files, or 1 for a plain file.
     */
    private static long getFileCount(File file) {
        // A plain file counts as 1, and folders add only the files beneath them, so an empty tree
        // counts 0. An exception stops the walk and returns the count so far.
        long count = 0;

        try {
            if (file.isDirectory()) {
                for (File content : file.listFiles()) {
                    if (content.isDirectory()) {
                        count += getFileCount(content);
                    } else {
                        count++;
                    }
                }
            } else {
                count++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Computes the total payload size in a collection of directories.
     *
     * @param files a {@link Queue} of directories to be inspected.
     * @return the total size of files and folders in bytes.
     */
    public static long getFileSize(Queue<File> files) {
        long fileSize = 0;
        for (File file : files) {
            fileSize += getFileSize(file);
        }
        return fileSize;
    }

    /**
     * Computes the total payload size of a directory.
     *
     * @param file the directory to be inspected.
     * @return the total size of files and folders in bytes.
     */
    private static long getFileSize(File file) {
        // Folders add nothing themselves; only file lengths are summed. An exception returns the
        // partial total.
        long size = 0;
        try {
            if (file.isDirectory()) {
                for (File content : file.listFiles()) {
                    if (content.isDirectory()) {
                        size += getFileSize(content);
                    } else {
                        size += content.length();
                    }
                }
            } else {
                size += file.length();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Builds the payload information given a collection of files and folders.
     *
     * @param files a {@link Queue} of files to be inspected.
     */
    public static PayloadDescriptor buildPayloadInfo(Queue<File> files) {
        // Entries come out in PayloadInfo's natural order, not in the order of the input queue.
        PriorityQueue<PayloadInfo> payloads = new PriorityQueue<>();

        PayloadDescriptor payload = new PayloadDescriptor();
        payload.setPayloads(payloads);

        for (File file : files) {
            buildPayloadInfo(file, null, payload);
        }

        return payload;
    }

    /**
     * parent is set to the path of the top-level folder and passed unchanged to every nested
     * entry, so each relative path starts at that folder. A top-level plain file keeps "NA", which
     * negotiatePayload treats as saving directly in the app folder.
     */
    private static void buildPayloadInfo(File file, String parent, PayloadDescriptor payload) {
        try {
            if (file.isDirectory()) {
                if (parent == null) {
                    parent = file.getPath();
                }
                for (File content : file.listFiles()) {
                    buildPayloadInfo(content, parent, payload);
                }
            } else {
                PayloadInfo info = new PayloadInfo();
                String parentPath = "NA";

                if (parent != null) {
                    parentPath = getAbsoluteParentPath(file, parent);
                }

                info.setFileName(file.getName());
                info.setAbsolutePath(file.getPath());
                info.setRelativePath(parentPath);
                // The hash depends only on name, size and modification time, not on content.
                info.setHash(computeHash(file.getName(), String.valueOf(file.length()), String.valueOf(file.lastModified())));
                info.setTotalBytes(file.length());
                info.setLastModifiedTime(file.lastModified());

                payload.getPayloads().add(info);

                payload.setTotalBytes(payload.getTotalBytes() + file.length());
                payload.setTotalFiles(payload.getTotalFiles() + 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the file collision by renaming a given payload file in
     * the destination directory and checks whether the incoming bytes
     * must be written in append mode.
     *
     * @param payload an incremental payload with source file information.
     * @param context the application's current context.
     */
    public static void negotiatePayload(PayloadInfo payload, Context context) {
        try {
            // Checks whether the incoming payload is being sent from a nested folder
            String payloadName = "NA";
            String hashName = "NA";
            // "NA" marks a top-level file. Otherwise the relative path already ends in "/", so it
            // is joined directly to the name.
            if (payload.getRelativePath().equalsIgnoreCase("NA")) {
                payloadName = Configuration.DOWNLOADS_DIR + "/Nearby/" + context.getResources().getString(R.string.app_name) + "/" + payload.getFileName();
                hashName = Configuration.DOWNLOADS_DIR + "/Nearby/" + context.getResources().getString(R.string.app_name) + "/" + payload.getHash();
            } else {
                payloadName = Configuration.DOWNLOADS_DIR + "/Nearby/" + context.getResources().getString(R.string.app_name) + "/" + payload.getRelativePath() + payload.getFileName();
                hashName = Configuration.DOWNLOADS_DIR + "/Nearby/" + context.getResources().getString(R.string.app_name) + "/" + payload.getRelativePath() + payload.getHash();
            }

            File downloadDir = new File(Configuration.DOWNLOADS_DIR + "/Nearby/" + context.getResources().getString(R.string.app_name));
            // Canonical paths resolve ".." and symbolic links, so a name or relative path that
            // climbs out of the app folder is rejected. In that case the payload is left
            // unchanged.
            if (!isWithinDirectory(downloadDir, new File(payloadName)) || !isWithinDirectory(downloadDir, new File(hashName))) {
                Timber.w("Payload path outside of download directory: %s", payloadName);
                return;
            }

            // Check for temporary files
            Timber.d("Negotiating hash file: %s", hashName);
            File hashFile = new File(hashName);
            // The hash-named file is the partial copy of this payload. When it is no larger than
            // the incoming size it is deleted, and the real file name is not checked.
            if (hashFile.exists() && hashFile.length() <= payload.getTotalBytes()) {
                Timber.d("File deleted: %b", hashFile.delete());
            } else {

                Timber.d("Negotiating file: %s", payloadName);
                File originalFile = new File(payloadName);
                if (originalFile.exists()) {

                    long originalModified = originalFile.lastModified();
                    long payloadModified = payload.getLastModifiedTime();

                    Timber.d("Original file last modified: %d", originalModified);
                    Timber.d("Original payload last modified: %d", payloadModified);

                    // Drops the milliseconds so both times compare at second precision
                    originalModified = (originalModified / 1000) * 1000;
                    payloadModified = (payloadModified / 1000) * 1000;

                    Timber.d("File last modified after precision loss: %d", originalModified);
                    Timber.d("Payload last modified after precision loss: %d", payloadModified);

                    // At most the incoming size and the same second means an interrupted copy, so
                    // the transfer resumes at its current length. For 1000 incoming bytes and 400
                    // on disk, the offset becomes 400 and 600 bytes remain.
                    if (originalFile.length() <= payload.getTotalBytes() && originalModified == payloadModified) {
                        payload.setOffset(originalFile.length());
                        payload.setTotalBytes(payload.getTotalBytes() - payload.getOffset());
                    } else {

                        String newFileName = payload.getFileName();
                        int counter = 1;

                        // Each try appends the counter to the original name, not to the previous
                        // try: "a.txt" becomes "a(1).txt", then "a(2).txt", and "a" becomes
                        // "a(1)". Testing the dot on the file name ensures the last dot of the
                        // full path lies in the name. Only the name changes; relative path and
                        // offset are kept.
                        while (originalFile.exists()) {
                            String newFilePath;
                            if (payload.getFileName().contains(".")) {
                                int dotIndex = payloadName.lastIndexOf(".");
                                newFilePath = payloadName.substring(0, dotIndex) + "(" + counter + ")" + payloadName.substring(dotIndex);
                            } else {
                                newFilePath = payloadName + "(" + counter + ")";
                            }
                            Timber.d("New file path: %s", newFilePath);
                            originalFile = new File(newFilePath);
                            newFileName = newFilePath.substring(newFilePath.lastIndexOf("/") + 1);
                            counter += 1;
                        }
                        payload.setFileName(newFileName);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The appended separator rejects a sibling that merely shares the prefix, such as "Lite2"
     * beside "Lite", and also rejects the directory itself. getCanonicalPath may throw
     * IOException, which the caller catches.
     */
    private static boolean isWithinDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(dirPath + File.separator);
    }

    /**
     * Maps the byte size of a file to a human-readable format.
     *
     * @param bytes the file size in bytes.
     * @return the converted and formatted size.
     */
    public static String getPrettyFileSize(long bytes) {
        // Anything under 1048576 bytes takes the KB branch. For example, 512000 bytes give
        // "500.0 KB" and 1572864 bytes give "1.5 MB".
        double fileSize = bytes / 1048576.0;
        String sizeString;

        if (fileSize < 1) {
            fileSize = (bytes / 1024.0);
            sizeString = " KB";
        } else {
            double gigabytes = (fileSize / 1024);
            // GB is used only above 1024 MiB, so exactly 1024 MiB prints "1024.0 MB".
            if (gigabytes > 1) {
                sizeString = " GB";
                fileSize = gigabytes;
            } else {
                sizeString = " MB";
            }
        }

        // Rounds half up to two decimals; the double's text form drops trailing zeros, e.g. "1.5
        // GB".
        fileSize = new BigDecimal(fileSize).setScale(2, RoundingMode.HALF_UP).doubleValue();

        return fileSize + sizeString;
    }

    /**
     * Returns the MIME type for a given file path.
     *
     * @param file    the file to be handled.
     * @param context the application's current context.
     */
    public static String getMimeType(File file, Context context) {
        String mimeType;

        // An unknown or missing extension gives null, which callers must handle.
        Uri uri = Uri.fromFile(file);
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver resolver = context.getContentResolver();
            mimeType = resolver.getType(uri);
        } else {
            String extensions = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimeType = mime.getMimeTypeFromExtension(extensions.toLowerCase());
        }

        Timber.d("MIME type: %s", mimeType);

        return mimeType;
    }

    /**
     * Enumerates all external storage directories and returns the internal and SD card paths.
     *
     * @return the list containing the internal storage and, if found, the SD card entry.
     */
    private static List<FileInfo> getAvailableExternalDirectories() {
        List<FileInfo> externalPathList = new ArrayList<>();

        String internalDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Keeps the first path component: "/storage/emulated/0" gives "/storage", whose children
        // are the candidate volumes.
        String parentPath = internalDir.substring(0, internalDir.indexOf("/", internalDir.indexOf("/") + 1));

        Timber.d("Parent path: %s", parentPath);

        String sdCard = null;
        File parentDir = new File(parentPath);

        if (parentDir.exists()) {
            File[] fileArray = parentDir.listFiles();
            if (fileArray != null) {
                for (File file : fileArray) {
                    try {
                        String currentPath = file.getAbsolutePath();

                        Timber.d("Now checking: %s", file.getAbsolutePath());

                        // The first readable folder other than internal storage whose path
                        // contains "sdcard" or which is removable wins. Later candidates are
                        // ignored.
                        if (file.canRead() && file.isDirectory()) {
                            if (!currentPath.equals(internalDir)) {
                                if (currentPath.toLowerCase().contains("sdcard")) {
                                    sdCard = currentPath;
                                    break;
                                } else {
                                    if (Environment.isExternalStorageRemovable(file)) {
                                        sdCard = currentPath;
                                        break;
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        // isExternalStorageRemovable throws IllegalArgumentException for a path
                        // that is not a storage volume. The entry is logged and the scan
                        // continues.
                        Timber.i(e);
                    }
                }
            }
        }

        // Internal storage is always listed first, even when no SD card is found.
        File internalFile = new File(internalDir);
        FileInfo internalInfo = new FileInfo("Internal storage", internalFile.getAbsolutePath(), 0, 0,
                0, null, "", true);
        internalInfo.setInternal(true);
        internalInfo.setRootDirectory(true);
        externalPathList.add(internalInfo);

        if (sdCard != null) {
            File sdCardFile = new File(sdCard);
            FileInfo sdCardInfo = new FileInfo("SD Card", sdCardFile.getAbsolutePath(), 0, 0,
                    0, null, "", true);
            sdCardInfo.setSdCard(true);
            sdCardInfo.setRootDirectory(true);
            externalPathList.add(sdCardInfo);
        }

        return externalPathList;
    }

    /**
     * Checks whether the device has enough storage left.
     *
     * @param fileSize the required free size.
     * @return {@code true} if the device has enough free space.
     */
    public static boolean isStorageAvailable(long fileSize) {
        boolean isAvailable = false;

        try {
            File downloadsDir = Environment.getExternalStorageDirectory();

            if (downloadsDir.exists()) {
                long bytesAvailable = downloadsDir.getUsableSpace();

                Timber.d("Required free storage: %d", fileSize);
                Timber.d("Available device storage: %d %s", bytesAvailable, "bytes");

                // The test is strictly greater, so exactly enough space counts as unavailable, as
                // does any exception. Only primary external storage is checked.
                if (bytesAvailable > fileSize) {
                    isAvailable = true;
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }

        return isAvailable;
    }

    /**
     * Computes the SHA-1 hash of the concatenated strings.
     *
     * @param data the strings to be hashed.
     * @return the corresponding hash.
     */
    public static String computeHash(String... data) {
        String sha1 = "";
        try {
            String joined = "";
            // Strings are joined without a separator, so ("ab", "c") and ("a", "bc") hash the
            // same.
            for (String s : data) {
                joined += s;
            }

            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            byte[] digest = crypt.digest(joined.getBytes(StandardCharsets.UTF_8));

            // Converts the digest to a hex string
            StringBuilder sb = new StringBuilder();
            for (byte aDigest : digest) {
                // Masking with 0xFF stops sign extension: byte -1 gives "ff", not "ffffffff".
                // Single digits are zero-padded, so the result is always 40 hex characters, or ""
                // if hashing fails.
                String hex = Integer.toHexString(aDigest & 0xFF);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            sha1 = sb.toString();
        } catch (Exception e) {
            Timber.e(e);
        }
        return sha1;
    }

    /**
     * Deletes a file from permanent storage.
     *
     * @param file the file to be deleted.
     * @return {@code true} on successful deletion.
     */
    public static boolean deleteFile(File file) {
        boolean isDeleted = false;
        Timber.d("File to be deleted: %s", file.getAbsolutePath());
        try {
            // Children go first because File.delete fails on a non-empty folder. The result
            // reflects only the final delete of the given file; a failed nested delete leaves its
            // folder non-empty, so that result is false.
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File innerFile : files) {
                    if (innerFile.isDirectory()) {
                        deleteFile(innerFile);
                    } else {
                        isDeleted = innerFile.delete();
                    }
                }
            }
            isDeleted = file.delete();
            Timber.d("File deleted: %b", isDeleted);
        } catch (Exception e) {
            Timber.e(e);
        }
        return isDeleted;
    }
}
