package com.zalrebex.zangi.core.model.sms;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * The file a file message carries: its name without extension, its type (the extension), size
 * and local path.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZangiFileInfo implements Serializable {
    private String fileName;
    private String fileType;
    private long fileSize;
    private String filePath;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Name and extension, e.g. "report.pdf"; just the name when there is no extension.
     */
    @JsonIgnore
    public String getFullFileName() {
        if (fileType == null || fileType.isEmpty()) {
            return fileName;
        }
        return fileName + "." + fileType;
    }
}
