/*
 * Builds the transfer list for a group conversation's two pictures, an avatar and a full image,
 * keyed by the group's filed uid in one fixed bucket. The list is assembled on AsyncTask's shared
 * pool and handed to the callback on the main thread, where TransferManager turns each entry into
 * a download or upload task. For downloads the local target files are created first. For uploads
 * only pictures already on disk are listed, so the list holds zero, one or two entries.
 */
package com.zalrebex.zangi.core.filetransfer;

import android.os.AsyncTask;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.api.filetransfer.callbacks.FetchTransferHelper;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Items are keyed by their group id. TransferManager logs it when an entry cannot be sent and
 * passes it as the last task argument on download.
 */
public class GroupTransfer extends TransferManager<Conversation, Long> {
    @Override
    public Long getId(Conversation conversation) {
        return conversation.getGroupId();
    }

    @Override
    public void fetchTransferInfo(final Conversation item, final boolean download, final FetchCallback callback) {
        // File checks and creation run off the calling thread. The callback is not null-checked
        // here, so callers must pass one.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            public void run() {
                List<FileTransferInfo> list = new ArrayList();
                if (download) {
                    // Remote keys follow "<filed uid>/profile/avatar" and "<filed
                    // uid>/profile/image", and the same string is set as both key and remote url.
                    // For example, uid "g1" gives "g1/profile/avatar".
                    String aplicationTntent = item.getZangiGroup().getFiledUid() + "/profile/avatar";
                    // Download targets are created empty before the transfer so the task gets an
                    // existing path. Overwrite stays false for every entry.
                    File avatarFile = new File(GroupTransfer.this.createGroupAvatarFile(item));
                    FileTransferInfo info = new FileTransferInfo();
                    info.setRegion("ellogroupfiletransfer");
                    info.setBucket("ellogroupfiletransfer");
                    info.setKey(aplicationTntent);
                    info.setRemoteUrl(aplicationTntent);
                    info.setFile(avatarFile);
                    info.setOverwrite(false);
                    list.add(info);
                    aplicationTntent = item.getZangiGroup().getFiledUid() + "/profile/image";
                    File imageFile = new File(GroupTransfer.this.createGroupImageFile(item));
                    info = new FileTransferInfo();
                    info.setRegion("ellogroupfiletransfer");
                    info.setBucket("ellogroupfiletransfer");
                    info.setKey(aplicationTntent);
                    info.setRemoteUrl(aplicationTntent);
                    info.setFile(imageFile);
                    info.setOverwrite(false);
                    list.add(info);
                } else {
                    Logger.info(FetchTransferHelper.LOG_TAG, "uploading group avatars");
                    String remote_path_avatar = item.getZangiGroup().getFiledUid() + "/profile/avatar";
                    String remote_path_image = item.getZangiGroup().getFiledUid() + "/profile/image";
                    // A null path means no avatar.png exists locally. That entry is left out
                    // rather than sent with a null file.
                    String avatarPath = GroupTransfer.this.findGroupAvatarPath(item);
                    if (avatarPath != null) {
                        FileTransferInfo info = new FileTransferInfo();
                        info.setRegion("ellogroupfiletransfer");
                        info.setBucket("ellogroupfiletransfer");
                        info.setKey(remote_path_avatar);
                        info.setRemoteUrl(remote_path_avatar);
                        info.setFile(new File(avatarPath));
                        info.setOverwrite(false);
                        list.add(info);
                    } else {
                        Logger.error(FetchTransferHelper.LOG_TAG, "NO GROUP AVATAR FOUND TO UPLOAD");
                    }
                    String imagePath = GroupTransfer.this.findGroupImagePath(item);
                    if (imagePath != null) {
                        FileTransferInfo info2 = new FileTransferInfo();
                        info2.setRegion("ellogroupfiletransfer");
                        info2.setBucket("ellogroupfiletransfer");
                        info2.setRemoteUrl(remote_path_image);
                        info2.setKey(remote_path_image);
                        info2.setFile(new File(imagePath));
                        info2.setOverwrite(false);
                        list.add(info2);
                    } else {
                        Logger.error(FetchTransferHelper.LOG_TAG, "NO GROUP image FOUND TO UPLOAD");
                    }
                }
                // Posting to the main handler runs onFetched on the main thread, even when the
                // list is empty.
                MainApplication.Companion.getMainHandler().post(new Runnable() {
                    public void run() {
                        callback.onFetched(list);
                    }
                });
            }
        });
    }

    private String createGroupAvatarFile(Conversation item) {
        // Creates the group's folder under the group chat directory if needed, then an empty
        // avatar.png in it. An IOException is only printed and the path is still returned, so the
        // download may target a file that was not created.
        File file = new File(StoragePaths.instance.getGroupChatDir(), item.getZangiGroup().getFiledUid());
        if (!file.exists()) {
            file.mkdirs();
        }
        File avatarFile = new File(file, "avatar.png");
        if (!avatarFile.exists()) {
            try {
                avatarFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return avatarFile.getAbsolutePath();
    }

    private String findGroupAvatarPath(Conversation item) {
        // Builds the path by plain string joining, with no separator added between the group chat
        // directory and the uid. Returns it only if that file exists, otherwise null.
        String pathString = StoragePaths.instance.getGroupChatDir() + item.getZangiGroup().getFiledUid() + "/avatar.png";
        File avatarFile = new File(pathString);
        String result = null;
        if (avatarFile.exists()) {
            result = pathString;
        }
        return result;
    }

    private String findGroupImagePath(Conversation item) {
        String pathString = StoragePaths.instance.getGroupChatDir() + item.getZangiGroup().getFiledUid() + "/image.png";
        File avatarFile = new File(pathString);
        String result = null;
        if (avatarFile.exists()) {
            result = pathString;
        }
        return result;
    }

    /**
     * Same steps as createGroupAvatarFile, for image.png.
     */
    private String createGroupImageFile(Conversation item) {
        File file = new File(StoragePaths.instance.getGroupChatDir(), item.getZangiGroup().getFiledUid());
        if (!file.exists()) {
            file.mkdirs();
        }
        File filePath = new File(file, "image.png");
        if (!filePath.exists()) {
            try {
                filePath.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return filePath.getAbsolutePath();
    }
}
