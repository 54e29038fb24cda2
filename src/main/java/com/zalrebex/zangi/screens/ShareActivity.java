/*
 * Turns Android share intents into chat messages and hands them to the forward screen. A single
 * SEND item becomes an image, voice, video, file, text or contact message, and SEND_MULTIPLE and
 * vCard shares become lists of messages. onCreate captures the intent's ClipData and asks for
 * permissions, and handleIntent runs either at once or later from the permission callback
 * onConfirmResult. The SEND branch fills the shared fields (fileType, extension, filePath,
 * newZangiMessage), and share then routes the result to the single-message or text path. Several
 * failure paths finish the activity from a main-handler task posted 2 seconds later.
 */
package com.zalrebex.zangi.screens;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainActivity;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.core.services.impl.ContactsSyncService;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.FileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PermissionHelper;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.managers.AccountManager;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.sms.ForwardMessageActivity;
import com.zalrebex.zangi.screens.sms.MessageForwardFragment;
import com.zalrebex.zangi.utils.UiHelper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * ShareActivity class to share to ZANGI
 */
public class ShareActivity extends AppModeNotifierActivity {

    /**
     * Log tag. It holds the fully qualified class name, since it comes from getName rather than
     * getSimpleName.
     */
    public static final String TAG = ShareActivity.class.getName();
    /**
     * The one message built by the SEND branch. checkGif writes GIF fields into it, so it must
     * already be assigned when checkGif runs; handleIntent creates it just before that call.
     */
    private ZangiMessage newZangiMessage;
    /**
     * MIME type reported by the content resolver for the SEND stream. It is set to "" when
     * unknown, so the contains checks in handleIntent never see null.
     */
    private String fileType = null;
    /**
     * Text after the last dot of the resolved stream path, or "" when there is no path. It is only
     * used to require "m4a" before a share is treated as a voice message.
     */
    private String extension = "";
    /**
     * Path of the file to send. The video branch can replace it with uri.getPath(), or with a copy
     * made by copyInputStreamToOutputStream when no path resolves.
     */
    private String filePath;
    /**
     * Read in onCreate. When there is no stream URI, share only sends something if this is
     * non-null.
     */
    ClipData clipData;

    /**
     * Finishes at once; the 2-second delay comes from callers that post it through the main
     * handler.
     */
    private void finishActivityDelayed() {
        finish();
    }

    /**
     * Gives a GIF the fields it needs and makes sure a copy sits in the incoming directory,
     * returning the path to send. There are three cases. An "id" extra becomes the remote path and
     * extra, and the path is unchanged. A path already inside the incoming directory uses its own
     * file name. Any other path is copied there and the copy's path is returned. Callers check the
     * type is at least 9 characters long, because substring(0, 9) throws on shorter strings.
     */
    private String checkGif(String _filePath, String _type) {
        // Only the prefix is compared, so a type such as "image/gif; charset" also counts as a
        // GIF. Any other type returns the path untouched.
        if (!_type.substring(0, 9).equals("image/gif")) return _filePath;

            Intent intent = this.getIntent();
            String id = intent.getStringExtra("id");
            StoragePaths paths = StoragePaths.instance;


            if (id != null) {
                this.newZangiMessage.setExt("gif");
                this.newZangiMessage.setFileRemotePath(id);
                this.newZangiMessage.setExtra(id);
            } else {
                String dirPath = paths.getIncomingDirCopy();
                // With no "id" extra and no path, there is nothing to copy or name, so the null is
                // returned as is.
                if (_filePath == null) return _filePath;
                if (_filePath.contains(dirPath)) {
                    File sourceFile = new File(_filePath);
                    if (sourceFile.exists()) {
                        String fileName = sourceFile.getName();
                        // Cuts the last four characters off the name, which strips ".gif". For
                        // example "anim.gif" gives "anim", which becomes both the remote path and
                        // the extra.
                        String fName = fileName.substring(0, fileName.length() - 4);
                        this.newZangiMessage.setExt("gif");
                        this.newZangiMessage.setFileRemotePath(fName);
                        this.newZangiMessage.setExtra(fName);
                        String tempDirPath = paths.getTempDirCopy();
                        String fullTempDirPath = tempDirPath + fName + ".jpg";
                        File destinationFile = new File(fullTempDirPath);
                        // A thumbnail is made only when "<name>.jpg" is not already in the temp
                        // directory, so sharing the same GIF again reuses it.
                        if (!destinationFile.exists()) {
                            Bitmap btm = this.newZangiMessage.getThumbnail(MainApplication.Companion.getContext());
                            if (btm != null) {
                                try {
                                    // An I/O failure is only printed; the share goes on without a
                                    // saved thumbnail.
                                    FileUtils.saveBitmap(paths.getTempDirCopy(), btm);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } else {
                    // Copies nothing if a file of the same name is already in the incoming
                    // directory, and swallows copy errors. The existence check below is therefore
                    // the only sign of success.
                    copyFileInOtherDirectory(_filePath, paths.getIncomingDirCopy());
                    File sourceFile = new File(_filePath);
                    File destinationFile = new File(paths.getIncomingDirCopy() + sourceFile.getName());
                    // If no copy exists, the original path is returned and the message gets no GIF
                    // fields.
                    if (destinationFile.exists()) {
                        // The value returned now points at the copy, not at the shared source.
                        _filePath = destinationFile.getAbsolutePath();
                        String fName = destinationFile.getName().substring(0, destinationFile.getName().length() - 4);
                        this.newZangiMessage.setExt("gif");
                        this.newZangiMessage.setFileRemotePath(fName);
                        this.newZangiMessage.setExtra(fName);
                        String fullTempDirPath = paths.getTempDirCopy() + fName + ".jpg";
                        File destinationFile2 = new File(fullTempDirPath);
                        if (!destinationFile2.exists()) {
                            Bitmap btm = this.newZangiMessage.getThumbnail(MainApplication.Companion.getContext());
                            if (btm != null) {
                                try {
                                    FileUtils.saveBitmap(paths.getTempDirCopy(), btm);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }


        return _filePath;
    }

    /**
     * Case-sensitive suffix test, so "photo.JPG" does not match. SEND_MULTIPLE uses it as one of
     * its hints that an item is an image.
     */
    public static boolean containsEndsWidthUri(String uriString) {
        return uriString.endsWith(".jpg") || uriString.endsWith(".png") || uriString.endsWith(".jpeg") || uriString.endsWith(".bmp") || uriString.endsWith(".gif");
    }

    /**
     * Creates any missing parent folders and the target file, then moves the whole source in one
     * channel transfer. Opening the FileOutputStream truncates an existing target. Both channels
     * are closed in finally even when the transfer throws.
     */
    private void copyFile(File sourceFile, File destFile) throws IOException {
        if (!destFile.getParentFile().exists()) {
            destFile.getParentFile().mkdirs();
        }

        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = (new FileInputStream(sourceFile)).getChannel();
            destination = (new FileOutputStream(destFile)).getChannel();
            destination.transferFrom(source, 0L, source.size());
        } finally {
            if (source != null) {
                source.close();
            }

            if (destination != null) {
                destination.close();
            }

        }

    }

    /**
     * Copies only when the directory has no file of that name, so an existing file is kept even if
     * its content differs. Exceptions are printed, not thrown.
     */
    private void copyFileInOtherDirectory(String fileOriginalPath, String directory) {
        try {
            File sourceFile = new File(fileOriginalPath);
            File destFile = new File(directory, sourceFile.getName());
            if (!destFile.exists()) {
                this.copyFile(sourceFile, destFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies a content URI into the app's files directory under the URI's last path segment, and
     * sets filePath as a side effect. Wrapping the segment in File and calling getName drops any
     * folder parts inside it. A null segment makes the name the literal "null". filePath is
     * assigned before the stream opens, so after a failure it still names the target, which may be
     * missing or partly written.
     */
    private void copyInputStreamToOutputStream(Uri uri) {
        FileInputStream in = null;
        FileOutputStream out = null;

        try {
            String segment = uri.getLastPathSegment();
            String fileName = segment != null ? new File(segment).getName() : null;
            filePath = NotificationHelper.getInstance().getContext().getFilesDir().getPath() + File.separator + fileName;
            in = (FileInputStream) getContentResolver().openInputStream(uri);
            out = new FileOutputStream(filePath);
            byte[] buffer = new byte[1024];

            int len;
            // Copies in 1 KB blocks until read returns -1 at end of stream.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }

                // The output is flushed before it is closed. Closing errors are only printed.
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Marks conversations for reload. With auto-login, it opens the forward screen with the single
     * message as an intent extra and the send-file title. Otherwise it opens the main activity in
     * a new task, and the message is not passed on.
     */
    private void sendFileMessageAfterShare() {
        ZangiConversationManager.INSTANCE.setReloadNeeded(true);
        if (AccountManager.INSTANCE.isAutoLogin()) {
            ArrayList<ZangiMessage> messageList = new ArrayList<>();
            messageList.add(newZangiMessage);
            Intent intent = new Intent(this, ForwardMessageActivity.class);
            intent.putExtra(AppConstants.FORWARD_MESSAGE_OBJECT_KEY, newZangiMessage);
            intent.putExtra(AppConstants.FORWARD_MESSAGE_TITLE_KEY, R.string.forward_title_send_file);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Sorts the intent by action. SEND_MULTIPLE builds a list of messages. SEND builds one message
     * in newZangiMessage, or defers to shareVcard. Any other action, or a missing intent, does
     * nothing.
     */
    private void handleIntent() {
        Intent intent = this.getIntent();
        if (intent != null && intent.getAction() != null) {
            String type = intent.getType();
            if (intent.getAction().equals("android.intent.action.SEND_MULTIPLE")) {
                ArrayList<ZangiMessage> messageList = new ArrayList<>();

                try {
                    // Items that are not Uri objects are parsed from their toString below, so
                    // string entries are accepted too.
                    ArrayList<Parcelable> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (list != null && !list.isEmpty()) {
                        for (int i = 0; i < list.size(); i++) {
                            Object object = list.get(i);

                            Uri uri;
                            if (!(object instanceof Uri)) {
                                uri = Uri.parse(object.toString());
                            } else {
                                uri = (Uri) object;
                            }

                            String path = FileUtils.getFilePath(uri);
                            // Items whose URI gives no file path are skipped without notice.
                            if (path != null) {
                                ZangiMessage zangiMessage = new ZangiMessage();
                                String contentType = getContentResolver().getType(uri);
                                if (contentType == null) {
                                    contentType = "";
                                }

                                if ((type == null || !type.startsWith("image/")) && !uri.toString().contains("image") && !contentType.contains("image") && !containsEndsWidthUri(uri.toString())) {
                                    if ((type == null || !type.startsWith("video/")) && !uri.toString().contains("video") && !contentType.contains("video")) {
                                        if (type != null && type.startsWith("text/x-vcard")) {
                                            // A vCard type abandons the loop, drops any messages
                                            // gathered so far, and gives the whole intent to
                                            // shareVcard.
                                            shareVcard(intent);
                                            return;
                                        }

                                        if (!TextUtils.isEmpty(path)) {
                                            zangiMessage.setMessageType(MessageType.file);
                                            ZangiFileInfo fileInfo = FileUtils.getFileInfo(new File(path));
                                            ObjectMapper mapper = new ObjectMapper();

                                            String result;
                                            try {
                                                // The file info is stored as JSON in the message
                                                // info. If it cannot be serialized, the method
                                                // returns without sending anything and without
                                                // finishing.
                                                result = mapper.writeValueAsString(fileInfo);
                                            } catch (JsonProcessingException e) {
                                                Logger.error(TAG, "cant serialize fileInfo !!!!");
                                                e.printStackTrace();
                                                return;
                                            }

                                            zangiMessage.setMsgInfo(result);
                                            zangiMessage.setZangiFileInfo(fileInfo);
                                        }
                                    } else {
                                        zangiMessage.setMessageType(MessageType.video);
                                    }
                                } else {
                                    zangiMessage.setMessageType(MessageType.image);
                                }

                                zangiMessage.setFilePath(path);
                                messageList.add(zangiMessage);
                            }
                        }
                    }
                    // The list is sent even when every item was skipped and it is empty.
                    sendFileMessagesListAfterShare(messageList);
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage());
                    // Any exception in the loop is logged, and the activity finishes after 2
                    // seconds.
                    MainApplication.Companion.getMainHandler().postDelayed(() -> finishActivityDelayed(), 2000L);
                }
            } else if (intent.getAction().equals("android.intent.action.SEND")) {
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                // A SEND with no MIME type falls through with no action, and the activity is not
                // finished.
                if (type != null && !TextUtils.isEmpty(type)) {
                    if (this.getContentResolver() != null && uri != null) {
                        this.fileType = this.getContentResolver().getType(uri);
                    }

                    String contentType = this.fileType;
                    if (contentType == null) {
                        contentType = "";
                    }

                    this.fileType = contentType;
                    String path = null;
                    if (uri != null) {
                        path = FileUtils.getFilePath(uri);
                        // getFileExt returns "" for a null path, so extension is never null here.
                        this.extension = getFileExt(path);
                    }

                    // Image is tested first, using either the intent type or the resolver type.
                    // After that come voice, vCard, plain text, generic file and video.
                    if (!type.startsWith("image/") && !this.fileType.contains("image")) {
                        // Audio counts as voice only when the extension contains "m4a". Other
                        // audio, such as "audio/mpeg" with ".mp3", fails the video test too and
                        // ends up as a generic file.
                        if ((type.startsWith("audio/") || this.fileType.contains("audio")) && this.extension.contains("m4a")) {
                            this.newZangiMessage = new ZangiMessage();
                            this.newZangiMessage.setMessageType(MessageType.voice);
                            path = this.filePath = FileUtils.getFilePath(uri);
                            this.newZangiMessage.setFilePath(path);
                            // The player reads the clip length and is released whether or not
                            // prepare succeeds. On failure the length stays 0.
                            MediaPlayer mediaPlayer = new MediaPlayer();
                            long dur = 0L;

                            try {
                                mediaPlayer.setDataSource(path);
                                mediaPlayer.prepare();
                                dur = mediaPlayer.getDuration();
                                mediaPlayer.release();
                            } catch (Exception e) {
                                Logger.debug(TAG, e.getMessage());
                                mediaPlayer.release();
                            }

                            // The duration goes into the message text, converted from milliseconds
                            // by UiHelper.msToSeconds.
                            this.newZangiMessage.setMsg(String.valueOf(UiHelper.msToSeconds(dur)));
                            this.share(uri, this.newZangiMessage, this.clipData);
                        } else if (!type.startsWith("video/") && !this.fileType.contains("video")) {
                            if (type.startsWith("text/x-vcard")) {
                                this.shareVcard(intent);
                            } else if (uri == null && type.startsWith("text/plain")) {
                                String message = intent.getStringExtra(Intent.EXTRA_TEXT);
                                String parcedString = null;
                                String parcedContactPhone = null;
                                // With no EXTRA_TEXT, an empty file-type message is made. It is
                                // only sent if clipData is present.
                                if (message == null) {
                                    this.newZangiMessage = new ZangiMessage();
                                    this.newZangiMessage.setMessageType(MessageType.file);
                                } else if (message.contains("Mobile:")) {
                                    String[] strings = message.split("\n");

                                    for (String string : strings) {
                                        if (string.contains("Name:")) {
                                            parcedString = string.replace("Name:", "");
                                        } else if (string.contains("Mobile:")) {
                                            parcedContactPhone = string.replace("Mobile:", "");
                                        }
                                    }

                                    this.newZangiMessage = new ZangiMessage();
                                    this.newZangiMessage.setMessageType(MessageType.contact);
                                    if (parcedString != null) {
                                        this.newZangiMessage.setMsg(parcedString);
                                    } else {
                                        this.newZangiMessage.setMsg("");
                                    }

                                    // The phone number is normalized without a plus using the
                                    // account's zip code. The address-book lookup only decides the
                                    // isZangi flag.
                                    String formatterNumber = AppUtils.parsePhoneNumberWithoutPlus(parcedContactPhone, AppUtils.getIdentityZipCode(), false);
                                    Contact contact = ContactsSyncService.INSTANCE.getContactByFullNumber(formatterNumber);
                                    boolean isZangi = contact != null && contact.isZangi();

                                    // The single contact entry is stored as a one-element JSON
                                    // array, the same shape shareVcard produces.
                                    ContactMessageInfo contactMessageInfo = new ContactMessageInfo(formatterNumber, parcedContactPhone, "", "mobile", isZangi);
                                    ObjectMapper mapper = new ObjectMapper();
                                    ArrayList<ContactMessageInfo> lst = new ArrayList<>();
                                    lst.add(contactMessageInfo);

                                    try {
                                        this.newZangiMessage.setMsgInfo(mapper.writeValueAsString(lst));
                                    } catch (JsonProcessingException e) {
                                        // If the contact info cannot be serialized, the share
                                        // falls back to a plain text message with the original
                                        // text.
                                        this.newZangiMessage = new ZangiMessage();
                                        this.newZangiMessage.setMessageType(MessageType.text);
                                        this.newZangiMessage.setMsg(message);
                                    }
                                } else {
                                    this.newZangiMessage = new ZangiMessage();
                                    this.newZangiMessage.setMessageType(MessageType.text);
                                    this.newZangiMessage.setMsg(message);
                                }

                                // The URI is null on this path, so share sends only when clipData
                                // is present; otherwise nothing happens.
                                this.share(uri, this.newZangiMessage, this.clipData);
                            } else if (uri != null) {
                                this.newZangiMessage = new ZangiMessage();
                                this.newZangiMessage.setMessageType(MessageType.file);
                                // A stream whose path cannot be resolved is not shared, and the
                                // activity stays open.
                                if (path != null && !TextUtils.isEmpty(path)) {
                                    ZangiFileInfo fileInfo = FileUtils.getFileInfo(new File(path));
                                    this.newZangiMessage.setFilePath(path);
                                    ObjectMapper mapper = new ObjectMapper();

                                    String result;
                                    try {
                                        result = mapper.writeValueAsString(fileInfo);
                                    } catch (JsonProcessingException e) {
                                        Logger.error(TAG, "cant serialize fileInfo !!!!");
                                        e.printStackTrace();
                                        // A serialization failure finishes the activity after 2
                                        // seconds instead of sending.
                                        MainApplication.Companion.getMainHandler().postDelayed(() -> finishAfterFileInfoError(), 2000L);
                                        return;
                                    }

                                    this.newZangiMessage.setMsgInfo(result);
                                    this.newZangiMessage.setZangiFileInfo(fileInfo);
                                    this.share(uri, this.newZangiMessage, this.clipData);
                                }
                            }
                        } else {
                            this.newZangiMessage = new ZangiMessage();
                            this.newZangiMessage.setMessageType(MessageType.video);
                            this.filePath = FileUtils.getFilePath(uri);
                            // If the resolved path names a file that does not exist but the URI's
                            // own path does, the URI path is used instead.
                            if (!TextUtils.isEmpty(this.filePath) && !(new File(this.filePath)).exists() && uri != null && uri.getPath() != null && (new File(uri.getPath())).exists()) {
                                this.filePath = uri.getPath();
                            }

                            // If there is still no path, the stream is copied into the files
                            // directory, and copyInputStreamToOutputStream sets filePath.
                            if (this.filePath == null) {
                                this.copyInputStreamToOutputStream(uri);
                            }

                            this.newZangiMessage.setFilePath(this.filePath);
                            this.share(uri, this.newZangiMessage, this.clipData);
                        }
                    } else {
                        this.newZangiMessage = new ZangiMessage();
                        this.newZangiMessage.setMessageType(MessageType.image);
                        this.filePath = path;
                        // The GIF check tries the intent type first, then the resolver type. The
                        // length test prevents substring(0, 9) from throwing on short types.
                        if (type.length() >= 9 && type.substring(0, 9).equals("image/gif")) {
                            this.filePath = this.checkGif(this.filePath, type);
                        } else if (this.fileType.length() >= 9 && this.fileType.substring(0, 9).equals("image/gif")) {
                            this.filePath = this.checkGif(this.filePath, this.fileType);
                        }

                        this.newZangiMessage.setFilePath(this.filePath);
                        this.share(uri, this.newZangiMessage, this.clipData);
                    }
                }
            }
        }

    }

    /**
     * These three finish methods only end the activity. Each is posted 2 seconds later from a
     * different failure path: file info, closing the vCard stream, and reading the vCard.
     */
    private void finishAfterFileInfoError() {
        finish();
    }

    private void finishAfterContactReadError() {
        finish();
    }

    private void finishAfterVcardError() {
        finish();
    }

    /**
     * Permission callback for requests that could not finish at once. Denial closes the activity
     * without reading the share.
     */
    private void onConfirmResult(ArrayList<android.util.Pair<String, Boolean>> permissions, boolean permissionGranted) {
        if (permissionGranted) {
            //Do handle intent work only the permission has granted
            handleIntent();
        } else {
            finish();
        }
    }

    /**
     * Returns the text after the last dot of the whole path. For example "/a/b.tar.gz" gives "gz".
     * With no dot, lastIndexOf returns -1, so the whole path comes back ("/a/readme" gives
     * "/a/readme"). A dot in a folder name counts too: "/a.b/c" gives "b/c".
     */
    public static String getFileExt(String path) {
        if (path == null) {
            return "";
        }

        return path.substring(path.lastIndexOf(".") + 1, path.length());
    }

    /**
     * Collects stream URIs from either share shape. The single-Uri cast comes first. When
     * EXTRA_STREAM holds a list, the cast throws, and the list branch is used instead.
     */
    private ArrayList<Uri> getUriListFromIntent(Intent intent) {
        ArrayList<Uri> uris = new ArrayList<>();
        try {
            // If the extra is absent, the result is a one-element list holding null, which
            // shareVcard skips. If the extras bundle itself is null, the exception sends control
            // on to the list branch.
            Uri v = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
            uris.add(v);
            return uris;
        } catch (Exception e) {
        }


        try {
            ArrayList<Parcelable> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            // A missing list throws inside the try, which leaves the result empty.
            for (Object object : list) {
                Uri uri;
                if (!(object instanceof Uri)) {
                    uri = Uri.parse(object.toString());
                } else {
                    uri = (Uri) object;
                }
                uris.add(uri);
            }
        } catch (Exception e) {
        }

        return uris;
    }

    /**
     * Marks conversations for reload and opens the forward screen. The list goes through
     * MessageForwardFragment's pending store, not the intent, and there is no auto-login check
     * here.
     */
    private void sendFileMessagesListAfterShare(ArrayList<ZangiMessage> messageList) {
        ZangiConversationManager.INSTANCE.setReloadNeeded(true);
        Intent intent = new Intent(this, ForwardMessageActivity.class);
        intent.putExtra(AppConstants.FORWARD_MESSAGE_TITLE_KEY, R.string.forward_title);
        MessageForwardFragment.Companion.storePendingMessages(messageList);
        startActivity(intent);
    }

    /**
     * Same hand-off as the list path, but only with auto-login. Otherwise it opens the main
     * activity and the messages are not passed on.
     */
    private void sendTextMessageAfterShare(ArrayList<ZangiMessage> messageList) {
        ZangiConversationManager.INSTANCE.setReloadNeeded(true);
        if (AccountManager.INSTANCE.isAutoLogin()) {
            Intent intent = new Intent(this, ForwardMessageActivity.class);
            intent.putExtra(AppConstants.FORWARD_MESSAGE_TITLE_KEY, R.string.forward_title_send_file);
            MessageForwardFragment.Companion.storePendingMessages(messageList);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }


    /**
     * A stream URI sends newZangiMessage through the single-message path and ignores the
     * zangiMessage argument. With no URI, the message is sent as a one-item list only if clipData
     * is present.
     */
    private void share(Uri uri, ZangiMessage zangiMessage, ClipData clipData) {
        if (uri != null) {
            sendFileMessageAfterShare();
        } else if (clipData != null) {
            ArrayList<ZangiMessage> messageList = new ArrayList<>();
            messageList.add(zangiMessage);
            sendTextMessageAfterShare(messageList);
        }
    }

    /**
     * A minimal line-by-line vCard reader that makes one contact message per distinct name, across
     * all stream URIs. Messages gathered from URIs read before a failure are still sent at the
     * end.
     */
    private void shareVcard(Intent intent) {
        ArrayList<ZangiMessage> messageList = new ArrayList<>();
        ArrayList<Uri> uriList = getUriListFromIntent(intent);
        for (Uri uri : uriList) {
            if (uri != null) {
                InputStream stream = null;
                BufferedReader reader = null;
                try {

                    ContentResolver cr = getContentResolver();
                    stream = cr.openInputStream(uri);

                    reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

                    VcardContact vcardContact = null;
                    String line;
                    String encoding = null;
                    while ((line = reader.readLine()) != null) {
                        // Lines must split into exactly two parts on ":". Lines whose value
                        // contains a colon, or that have no colon at all, are ignored.
                        String[] args = line.split(":");
                        if (args.length != 2) {
                            continue;
                        }
                        if (args[0].equals("BEGIN") && args[1].equals("VCARD")) {
                            vcardContact = new VcardContact();
                        } else if (args[0].equals("END") && args[1].equals("VCARD")) {
                            // END clears the current card, so the property checks below skip the
                            // END line and any lines outside a card.
                            vcardContact = null;
                        }
                        if (vcardContact != null) {
                            // && binds tighter than ||, so an FN line always sets the name, while
                            // an ORG line sets it only while the name is still empty. For example
                            // "ORG:Acme" then "FN:Ann" ends with the name Ann.
                            if (args[0].startsWith("FN") || args[0].startsWith("ORG") && TextUtils.isEmpty(vcardContact.fullName)) {
                                // Parameters come before the colon, separated by ";". For example
                                // "FN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE" yields a charset
                                // and an encoding.
                                String[] fn = args[0].split(";");
                                String charset = null;
                                encoding = null;
                                for (String param : fn) {
                                    String[] args2 = param.split("=");
                                    if (args2.length != 2) {
                                        continue;
                                    }
                                    if (args2[0].equals("CHARSET")) {
                                        charset = args2[1];
                                    } else if (args2[0].equals("ENCODING")) {
                                        encoding = args2[1];
                                    }
                                }
                                vcardContact.fullName = args[1];
                                if (encoding != null && encoding.equalsIgnoreCase("QUOTED-PRINTABLE")) {
                                    // In quoted-printable, a trailing "=" means the value
                                    // continues on the next line. The "=" is dropped and the next
                                    // raw line is appended until a line no longer ends with "=",
                                    // or input runs out.
                                    while (vcardContact.fullName.endsWith("=")) {
                                        vcardContact.fullName = vcardContact.fullName.substring(0, vcardContact.fullName.length() - 1);
                                        String nextLine = reader.readLine();
                                        if (nextLine == null) {
                                            break;
                                        }
                                        vcardContact.fullName += nextLine;
                                    }
                                    byte[] bytes = UiHelper.decodeQuotedPrintable(vcardContact.fullName.getBytes());
                                    if (bytes != null && bytes.length != 0) {
                                        // The decoded bytes use the declared charset, or the
                                        // platform default if none was given. An empty decode
                                        // result leaves the raw value in place.
                                        vcardContact.fullName = charset != null ? new String(bytes, charset) : new String(bytes);
                                    }
                                }
                            } else if (args[0].startsWith("TEL")) {
                                // Only digit-stripped numbers with at least one character are
                                // kept.
                                String phone = UiHelper.stripNonDigits(args[1], true);
                                if (phone.length() > 0) {
                                    vcardContact.phones.add(phone);
                                }
                            } else if (args[0].startsWith("EMAIL")) {
                                vcardContact.emails.add(args[1]);
                            }
                            // A contact message is added once per name, as soon as a name and a phone or e-mail are known
                            if (vcardContact.fullName != null && vcardContact.phones.size() > 0) {
                                boolean append = true;
                                if (messageList.size() > 0) {
                                    for (int i = 0; i < messageList.size(); i++) {
                                        // Names are compared exactly, so a later card with the
                                        // same name is dropped. So are repeat additions for the
                                        // same card, since this check runs on every later line.
                                        if (messageList.get(i).getMsg().equals(vcardContact.fullName)) {
                                            append = false;
                                            break;
                                        }
                                    }
                                }
                                if (append) {
                                    ZangiMessage message = new ZangiMessage();
                                    message.setMessageType(MessageType.contact);
                                    message.setMsg(vcardContact.fullName);
                                    ObjectMapper mapper = new ObjectMapper();
                                    ArrayList<ContactMessageInfo> lst = new ArrayList<>();
                                    // Only the first phone is normalized and looked up. The info
                                    // list copies every number of the matching address-book
                                    // contact. If there is no match, the info is the empty JSON
                                    // array "[]".
                                    String formatterNumber = AppUtils.parsePhoneNumberWithoutPlus(vcardContact.phones.get(0), AppUtils.getIdentityZipCode(), true);
                                    Contact contact = ContactsSyncService.INSTANCE.getContactByFullNumber(formatterNumber);
                                    List<ContactNumber> numbers = null;
                                    if (contact != null) {
                                        numbers = contact.getContactNumbers();
                                    }
                                    if (numbers != null && numbers.size() > 0) {
                                        for (int i = 0; i < numbers.size(); i++) {
                                            ContactNumber cn = numbers.get(i);
                                            ContactMessageInfo contactMessageInfo = new ContactMessageInfo();
                                            contactMessageInfo.setFullNumber(cn.getFullNumber());
                                            contactMessageInfo.setNumber(cn.getNumber());
                                            contactMessageInfo.setType(cn.getLabel());
                                            contactMessageInfo.setEmail(cn.getEmail());
                                            contactMessageInfo.setZangi(cn.isZangi() == 1 ? true : false);
                                            lst.add(contactMessageInfo);
                                        }
                                    }
                                    message.setMsgInfo(mapper.writeValueAsString(lst));
                                    messageList.add(message);
                                }
                            } else if (vcardContact.fullName != null && vcardContact.emails.size() > 0) {
                                boolean append = true;
                                if (messageList.size() > 0) {
                                    for (int i = 0; i < messageList.size(); i++) {
                                        if (messageList.get(i).getMsg().equals(vcardContact.fullName)) {
                                            append = false;
                                            break;
                                        }
                                    }
                                }
                                if (append) {
                                    ZangiMessage message = new ZangiMessage();
                                    message.setMessageType(MessageType.contact);
                                    message.setMsg(vcardContact.fullName);
                                    ObjectMapper mapper = new ObjectMapper();
                                    // The first e-mail goes through the same full-number lookup
                                    // used for phones.
                                    Contact emailContact = ContactsSyncService.INSTANCE.getContactByFullNumber(vcardContact.emails.get(0));
                                    List<ContactNumber> numbers = null;
                                    if (emailContact != null) {
                                        numbers = emailContact.getContactNumbers();
                                    }
                                    ArrayList<ContactMessageInfo> lst = new ArrayList<>();
                                    if (numbers != null && numbers.size() > 0) {
                                        for (int i = 0; i < numbers.size(); i++) {
                                            ContactNumber cn = numbers.get(i);
                                            ContactMessageInfo contactMessageInfo = new ContactMessageInfo();
                                            contactMessageInfo.setFullNumber(cn.getFullNumber());
                                            contactMessageInfo.setNumber(cn.getNumber());
                                            contactMessageInfo.setType(cn.getLabel());
                                            contactMessageInfo.setEmail(cn.getEmail());
                                            contactMessageInfo.setZangi(cn.isZangi() == 1 ? true : false);
                                            lst.add(contactMessageInfo);
                                        }
                                    }
                                    message.setMsgInfo(mapper.writeValueAsString(lst));
                                    messageList.add(message);
                                }
                            }
                        }
                    }
                    // A failure while closing still lets the gathered messages be sent below, and
                    // also schedules a finish.
                    try {
                        reader.close();
                        stream.close();
                    } catch (Exception e) {
                        Logger.error(TAG, "cant serialize contactInfo !!!!");
                        e.printStackTrace();
                        MainApplication.Companion.getMainHandler().postDelayed(() -> finishAfterContactReadError(), 2000L);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "cant serialize contactInfo !!!!");
                    e.printStackTrace();
                    MainApplication.Companion.getMainHandler().postDelayed(() -> finishAfterVcardError(), 2000L);
                    try {
                        // Closing the reader also closes the stream under it, so the stream is
                        // closed directly only when no reader was made.
                        if (reader != null) {
                            reader.close();
                        } else if (stream != null) {
                            stream.close();
                        }
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
        }
        // Sends whenever at least one URI entry was found, even a null one, so an empty message
        // list can still be forwarded.
        if (uriList.size() > 0) {
            sendFileMessagesListAfterShare(messageList);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Intent.getClipData is read only above API level 15. On older devices clipData stays
        // null, so text shares without a stream are not sent.
        if (Build.VERSION.SDK_INT > 15) {
            clipData = getIntent().getClipData();
        }


        // Request code 1007. When requestPermissions returns true, the share is handled right
        // away. Otherwise handling waits for onConfirmResult.
        if (PermissionHelper.requestPermissions(this, 1007, true, (x, y) -> onConfirmResult(x, y))) {
            handleIntent();
        }
    }

    /**
     * Collects one card between BEGIN and END. fullName stays null until an FN or ORG line, and
     * phones holds digits only.
     */
    private class VcardContact {
        String fullName;
        ArrayList<String> phones = new ArrayList<>();
        ArrayList<String> emails = new ArrayList<>();
    }

}
