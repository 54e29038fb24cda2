/*
 * Builds the transfer list for a contact profile's small and original pictures and hands it to the
 * callback on the main thread, where TransferManager starts one task per entry. A download uses
 * one of two layouts. With no stored path, it uses the fixed profile bucket with the remote paths
 * as keys. With a stored path, the bucket and key come from that path. Download targets come from
 * createLocalImageFile, which keeps them inside the profile image directory. Uploads read the
 * pictures from their stored file paths, and each picture is listed only when its remote path is
 * non-null.
 */
package com.zalrebex.zangi.core.filetransfer;

import android.os.AsyncTask;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.api.filetransfer.callbacks.FetchTransferHelper;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.utils.FileUtils;
import com.zalrebex.zangi.core.utils.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Profiles are keyed by their string key, which also names the profile's local folder.
 */
public class ProfileTransfer extends TransferManager<Profile, String> {
    @Override
    public String getId(Profile item) {
        return item.getKey();
    }

    @Override
    public void fetchTransferInfo(final Profile item, final boolean download, final FetchCallback callback) {
        // If scheduling the work throws, the exception is dropped and the callback is never
        // called.
        try {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                public void run() {
                    // Stays empty unless a stored path containing "*" replaces it, so in the other
                    // branches each key equals its remote path.
                    String tmpKey = "";
                    List<FileTransferInfo> list = new ArrayList();
                    FileTransferInfo info;
                    if (download) {
                        try {
                            if (item.getPath() == null || item.getPath().isEmpty()) {
                                FileTransferInfo info2;
                                if (item.getSmallImageAwsRemotePath() != null) {
                                    // createLocalImageFile returns null when storage cannot be
                                    // reached. The entry is still added with a null file, and
                                    // TransferManager then calls onOwnerFinished for it instead of
                                    // starting a task.
                                    File smallFile = ProfileTransfer.this.createLocalImageFile(item.getSmallImageAwsRemotePath(), item.getKey());
                                    info = new FileTransferInfo();
                                    info.setRegion("elloprofile");
                                    info.setBucket("elloprofile");
                                    info.setRemoteUrl(item.getSmallImageAwsRemotePath());
                                    info.setFile(smallFile);
                                    info.setOverwrite(false);
                                    info.setKey(tmpKey + item.getSmallImageAwsRemotePath());
                                    list.add(info);
                                }
                                if (item.getOriginalImageAwsRemotePath() != null) {
                                    File originalFile = ProfileTransfer.this.createLocalImageFile(item.getOriginalImageAwsRemotePath(), item.getKey());
                                    info2 = new FileTransferInfo();
                                    info2.setRegion("elloprofile");
                                    info2.setBucket("elloprofile");
                                    info2.setRemoteUrl(item.getOriginalImageAwsRemotePath());
                                    info2.setFile(originalFile);
                                    info2.setOverwrite(false);
                                    info2.setKey(tmpKey + item.getOriginalImageAwsRemotePath());
                                    list.add(info2);
                                }
                            } else {
                                String region = "";
                                // The stored path is split at its first "*" into bucket and key,
                                // so "b1*k/2" gives bucket "b1" and key "k/2". Without a "*", both
                                // stay empty.
                                if (item.getPath().contains("*")) {
                                    region = item.getPath().substring(0, item.getPath().indexOf("*"));
                                    tmpKey = item.getPath().substring(item.getPath().indexOf("*") + 1);
                                }
                                if (item.getSmallImageAwsRemotePath() != null) {
                                    // In this layout the local names are fixed as "<key>/avatar"
                                    // and "<key>/image" under the profile image directory. Both
                                    // entries share the one key taken from the stored path.
                                    String filename = item.getKey() + "/avatar";
                                    File smallFile = ProfileTransfer.this.createLocalImageFile(filename, item.getKey());
                                    info = new FileTransferInfo();
                                    info.setRegion(region);
                                    info.setBucket(region);
                                    info.setRemoteUrl(item.getSmallImageAwsRemotePath());
                                    info.setFile(smallFile);
                                    info.setOverwrite(false);
                                    info.setKey(tmpKey);
                                    list.add(info);
                                }
                                if (item.getOriginalImageAwsRemotePath() != null) {
                                    String filename = item.getKey() + "/image";
                                    File originalFile = ProfileTransfer.this.createLocalImageFile(filename, item.getKey());
                                    FileTransferInfo info2 = new FileTransferInfo();
                                    info2.setRegion(region);
                                    info2.setBucket(region);
                                    info2.setRemoteUrl(item.getOriginalImageAwsRemotePath());
                                    info2.setFile(originalFile);
                                    info2.setOverwrite(false);
                                    info2.setKey(tmpKey);
                                    list.add(info2);
                                }
                            }
                        } catch (Exception e) {
                            // Any exception, including the IOException for a path outside the
                            // image directory, stops building the list. Entries added before it
                            // are still sent, and the log line records the profile key and both
                            // remote paths.
                            Logger.error(FetchTransferHelper.LOG_TAG, "fetchTransferInfo Exception = " + e.toString() + " getKey = " + item.getKey() + " getSmallImageAwsRemotePath = " + item.getSmallImageAwsRemotePath() + " getOriginalImageAwsRemotePath = " + item.getOriginalImageAwsRemotePath());
                        }
                    } else {
                        FileTransferInfo info3;
                        if (item.getSmallImageAwsRemotePath() != null) {
                            // Uploads take the pictures from their stored paths as given; the
                            // directory check applies only to download targets.
                            File smallFile2 = new File(item.getSmallFilePathInStorage());
                            info3 = new FileTransferInfo();
                            info3.setRegion("elloprofile");
                            info3.setBucket("elloprofile");
                            info3.setRemoteUrl(item.getSmallImageAwsRemotePath());
                            info3.setFile(smallFile2);
                            info3.setKey(tmpKey + item.getSmallImageAwsRemotePath());
                            info3.setOverwrite(false);
                            list.add(info3);
                        }
                        if (item.getOriginalImageAwsRemotePath() != null) {
                            File originalfile = new File(item.getOriginalFilePathInStorage());
                            info3 = new FileTransferInfo();
                            info3.setRegion("elloprofile");
                            info3.setBucket("elloprofile");
                            info3.setRemoteUrl(item.getOriginalImageAwsRemotePath());
                            info3.setKey(tmpKey + item.getOriginalImageAwsRemotePath());
                            info3.setFile(originalfile);
                            info3.setOverwrite(false);
                            list.add(info3);
                        }
                    }
                    // With a null callback the list is built and then discarded.
                    if (callback != null) {
                        MainApplication.Companion.getMainHandler().post(new Runnable() {
                            public void run() {
                                callback.onFetched(list);
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Returns the file "<base><filename>.png" and makes sure the folder "<base><key>/" exists. For
     * example, base "/p/", filename "k1/avatar" and key "k1" give "/p/k1/avatar.png" in "/p/k1/".
     * Both paths must stay inside base once ".." is resolved, so a remote path like "../x" throws
     * an IOException.
     */
    private File createLocalImageFile(String filename, String key) throws IOException {
        if (FileUtils.isStorageAccessible()) {
            String _base = StoragePaths.instance.getProfileImageDir();
            String _path = _base + filename + ".png";
            String _dir = _base + key + "/";
            File res = new File(_path);
            File dir = new File(_dir);
            File baseDir = new File(_base);
            if (!isWithin(baseDir, res) || !isWithin(baseDir, dir)) {
                throw new IOException("Profile image path outside of profile image directory: " + filename);
            }
            if (!dir.exists()) {
                // The result of mkdirs is only logged; a failure surfaces when the file is
                // created.
                boolean isdirectorycreated = dir.mkdirs();
                Logger.debug(FetchTransferHelper.LOG_TAG, "createAndGetFileAndDirs isdirectorycreated = " + isdirectorycreated);
            }
            // createNewFile returns false when the file already exists. It throws IOException when
            // the folder is missing, and that reaches the caller's catch.
            if (!res.createNewFile()) {
                // an already existing file is emptied by opening it for writing
                OutputStream out;
                try {
                    out = new BufferedOutputStream(new FileOutputStream(res));
                } catch (Exception e) {
                    Logger.error(FetchTransferHelper.LOG_TAG, "downloadProfileImageFromAmazon Exception = " + e.toString());
                    // If the existing file cannot be opened, it is returned unchanged with its old
                    // contents.
                    return res;
                }
                out.close();
            }
            return res;
        }
        Logger.error(FetchTransferHelper.LOG_TAG, "CAN NOT ACCESS STORAGE");
        return null;
    }

    /**
     * Compares canonical paths, so symbolic links and ".." segments are resolved first. The added
     * trailing separator makes "/a/img2/x" fail against base "/a/img", which a bare prefix test
     * would accept. The base directory itself does not count as within.
     */
    private static boolean isWithin(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return target.getCanonicalPath().startsWith(basePath);
    }
}
