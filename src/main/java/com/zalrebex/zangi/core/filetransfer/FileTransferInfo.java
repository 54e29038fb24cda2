package com.zalrebex.zangi.core.filetransfer;

import java.io.File;

/**
 * Describes one file to transfer. Bucket, key, file and the overwrite flag are kept; bucket, key
 * and file are what TransferManager hands to the tasks.
 */
public class FileTransferInfo {
    private String bucket;
    private File file;
    private String key;
    private boolean overwrite;

    public void setRegion(String region) {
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

    public boolean isOverwrite() {
        return this.overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public void setRemoteUrl(String remoteUrl) {
    }
}
