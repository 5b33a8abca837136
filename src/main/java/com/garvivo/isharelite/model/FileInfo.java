/*
 * Describes one entry in a file listing: name, path, size, dates, extension and child count, plus
 * flags for which storage holds it and whether it is selected. Instances sort by file name,
 * ignoring letter case.
 */
package com.garvivo.isharelite.model;

public class FileInfo implements Comparable<FileInfo> {

    /**
     * The selection and storage flags start false. The full constructor does not set them, so
     * callers must set them afterwards.
     */
    private boolean isSelected;
    private boolean isSdCard;
    private boolean isInternal;
    private boolean isUsb;
    private boolean isRootDirectory;
    private boolean isReceivedFilesDirectory;
    private boolean isDirectory;
    /**
     * Number of children, which is meaningful for directories.
     */
    private int subItemsCount;
    private String fileName;
    private String filePath;
    private long fileSize;
    /**
     * Stored as a number, while creationDate is kept as ready-made text. Neither value is derived
     * from the other.
     */
    private long lastModifiedDate;
    private String creationDate;
    private String fileExtension;

    /**
     * Leaves every field at its default, for callers that fill it through setters.
     */
    public FileInfo() {}

    public FileInfo(String fileName, String filePath, long fileSize, long lastModifiedDate, int subItemsCount,
                    String creationDate, String fileExtension, boolean isDirectory) {
        this.fileName = fileName;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.lastModifiedDate = lastModifiedDate;
        this.subItemsCount = subItemsCount;
        this.creationDate = creationDate;
        this.fileExtension = fileExtension;
        this.isDirectory = isDirectory;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(long lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    public void setDirectory(boolean directory) {
        isDirectory = directory;
    }

    public int getSubItemsCount() {
        return subItemsCount;
    }

    public void setSubItemsCount(int subItemsCount) {
        this.subItemsCount = subItemsCount;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isSdCard() {
        return isSdCard;
    }

    public void setSdCard(boolean sdCard) {
        isSdCard = sdCard;
    }

    public boolean isInternal() {
        return isInternal;
    }

    public void setInternal(boolean internal) {
        isInternal = internal;
    }

    public boolean isUsb() {
        return isUsb;
    }

    public void setUsb(boolean usb) {
        isUsb = usb;
    }

    public boolean isRootDirectory() {
        return isRootDirectory;
    }

    public void setRootDirectory(boolean rootDirectory) {
        isRootDirectory = rootDirectory;
    }

    public boolean isReceivedFilesDirectory() {
        return isReceivedFilesDirectory;
    }

    public void setReceivedFilesDirectory(boolean receivedFilesDirectory) {
        isReceivedFilesDirectory = receivedFilesDirectory;
    }

    /**
     * Lowercases both names before comparing, so "apple" sorts before "Banana" ("apple" against
     * "banana"). A plain compare would put "Banana" first because uppercase letters sort lower.
     * Throws IllegalArgumentException when this name is null, and the other item's name must be
     * non-null too.
     */
    @Override
    public int compareTo(FileInfo fileInfo) {
        if (this.fileName != null) return this.fileName.toLowerCase()
                .compareTo(fileInfo.getFileName().toLowerCase());
        else throw new IllegalArgumentException();
    }
}
