package com.zalrebex.zangi.core.wrapper;

/**
 * Argument of the native getTransferFilePaths: the urls to sign, the transfer id, the bucket and
 * the method (get or delete).
 */
public class TransferFilePathsInfo {
    private String[] urls;
    private String id;
    private String bucket;
    private int method;
    private int urlCount;

    public String[] getUrls() {
        return urls;
    }

    public void setUrls(String[] urls) {
        this.urls = urls;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public int getUrlCount() {
        return urlCount;
    }

    public void setUrlCount(int urlCount) {
        this.urlCount = urlCount;
    }
}
