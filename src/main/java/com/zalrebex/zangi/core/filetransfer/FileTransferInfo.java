package com.zalrebex.zangi.core.filetransfer;

import java.io.File;

/**
 * Describes one file to transfer. Only bucket, key and file are kept, and these are what
 * TransferManager hands to the tasks.
 */
public class FileTransferInfo {
    private String bucket;
    private File file;
    private String key;

    public void setRegion(String s) {
    }

    public String getBucket() {
        return this.bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public File getFile() {
        return this.file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setOverwrite(boolean b) {
    }

    public void setRemoteUrl(String s) {
    }
}
