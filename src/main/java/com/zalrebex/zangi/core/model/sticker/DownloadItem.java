/*
 * Mutable record of one storage download: where to fetch from (bucket and key), where the zip
 * lands and where it is unpacked, plus the transfer's ids, its progress and the file being
 * written. Each field is only stored and returned, so callers set what they need, in any order,
 * before handing the item on.
 */
package com.zalrebex.zangi.core.model.sticker;

import java.io.File;

/**
 * One file to fetch from storage: its bucket and key there, where the zip goes and where it is unpacked, and the transfer's id and progress.
 */
public class DownloadItem {
    private String bucket;
    private String key;
    private String zipFilePath;
    private String outputUnzipFile;
    private int groupId;
    private String fileName;
    private int id;
    private int progress;
    /**
     * The file being written during the transfer, kept beside the path strings; nothing here keeps
     * it in step with zipFilePath.
     */
    private File downloadingFile;

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getZipFilePath() {
        return zipFilePath;
    }

    public void setZipFilePath(String zipFilePath) {
        this.zipFilePath = zipFilePath;
    }

    public String getOutputUnzipFile() {
        return outputUnzipFile;
    }

    public void setOutputUnzipFile(String outputUnzipFile) {
        this.outputUnzipFile = outputUnzipFile;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Download progress in percent.
     */
    public int getProgress() {
        // Returns the stored int as it is; nothing here limits it to 0–100.
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public File getDownloadingFile() {
        return downloadingFile;
    }

    public void setDownloadingFile(File downloadingFile) {
        this.downloadingFile = downloadingFile;
    }
}
