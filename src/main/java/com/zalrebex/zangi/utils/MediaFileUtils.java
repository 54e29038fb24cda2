/*
 * Helpers for sending media and files into a conversation, plus small thumbnail, text-measuring
 * and time helpers. sendFileFromUri shows a progress dialog and copies the content behind a Uri
 * into the temp copy folder on a background task. It then sends the copy according to the
 * resolver's MIME type: as an image, as a video, as a plain file for audio, or as a file carrying
 * the current reply message id. Each send helper fills a transfer model, sets the conversation id
 * and passes it on through createMessageToDBAndSendFile. copyUriToFile and getReplyMessageId are
 * used only inside this flow.
 */
package com.zalrebex.zangi.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Pair;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.FileWorker.FileTransferModel;
import com.zalrebex.zangi.core.FileWorker.FileTransferModelParametrs;
import com.zalrebex.zangi.core.FileWorker.ImageTransferModel;
import com.zalrebex.zangi.core.FileWorker.VideoTransferModel;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.utils.FileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.screens.ZangiConversationManager;
import com.zalrebex.zangi.screens.sms.SmsConversationScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

public class MediaFileUtils {

    /**
     * Returns the path of the copy, or null if the stream cannot be opened or any step throws.
     * Only the last segment of fileName is kept, so "a/b/photo.jpg" becomes "photo.jpg" in the
     * temp copy folder, and a file already there with that name is overwritten.
     */
    private static String copyUriToFile(Uri uri, String fileName) {
        InputStream is = null;
        OutputStream os = null;
        try {

            try {
                ContentResolver cr = MainApplication.Companion.getContext().getContentResolver();
                is = cr.openInputStream(uri);
            } catch (Exception ex) {
                Logger.error("FILE_DRIVE ", ex.getMessage());
                return null;
            }


            File fl = new File(StoragePaths.instance.getTempDirCopy(), new File(fileName).getName());
            // openInputStream can return null. The File object above is only a path, so nothing is
            // written when this returns early.
            if (is == null) {
                return null;
            }

            try {
                os = new FileOutputStream(fl);
                // Copies in chunks of up to 1024 bytes until read returns -1 at the end of the
                // stream.
                byte[] buffer = new byte[1024];
                int cur;
                while ((cur = is.read(buffer)) != -1) {
                    os.write(buffer, 0, cur);
                }
                is.close();
                os.close();
            } catch (IOException e) {
                Logger.error("FILE_DRIVE ", e.getMessage());
                return null;
            }

            return fl.getPath();
        } catch (Exception ex) {
            Logger.error("FILE_DRIVE ", ex.getMessage());
            return null;
        }
        finally
        {
            // Closes the streams on paths that leave before the copy step closes them. Closing an
            // already closed stream has no effect.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                Logger.error("FILE_DRIVE ", e.getMessage());
            }
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
                Logger.error("FILE_DRIVE ", e.getMessage());
            }
        }
    }

    /**
     * The same value goes into both number and full number; the email may be null.
     */
    public static ContactNumber createContactNumber(String number, String email) {
        ContactNumber contactNumber = new ContactNumber();
        contactNumber.setNumber(number);
        contactNumber.setFullNumber(number);
        contactNumber.setEmail(email);
        return contactNumber;
    }

    /**
     * Returns null when the file is missing or decoding throws. A null isVideo also ends here,
     * because it is unboxed inside the try. Images are decoded straight at thumbnail size. Videos
     * take a full-screen frame from ThumbnailUtils, which is then scaled to the thumbnail size.
     */
    public static Bitmap createThumbnail(String url, Boolean isVideo) {
        File file = new File(url);
        if (!file.exists()) {
            return null;
        }
        Bitmap bmp = null;
        try {
            if (!isVideo) {
                bmp = FileUtils.decodeBitmapFromFile(url, FileUtils.getThumbnailSize());
            } else {
                Bitmap image = ThumbnailUtils.createVideoThumbnail(url, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
                bmp = FileUtils.scaleBitmap(image, FileUtils.getThumbnailSize(), MainApplication.Companion.getContext());
            }
            return bmp;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the id of the message picked for reply in the open conversation screen. Returns null
     * when there is no screen, no bottom sheet or no reply message. The screen is cast to
     * SmsConversationScreen, so a screen of another type would throw here.
     */
    private static String getReplyMessageId() {
        SmsConversationScreen sms = null;
        if (ZangiConversationManager.INSTANCE.getConversationScreenRef() != null && ZangiConversationManager.INSTANCE.getConversationScreenRef().get() != null) {
            sms = (SmsConversationScreen) ZangiConversationManager.INSTANCE.getConversationScreenRef().get();
        }
        if (sms == null) {
            return null;
        }
        ZangiMessage message = null;
        if (sms.getBottomSheet() != null && sms.getBottomSheet().getMReplyMessage() != null) {
            message = sms.getBottomSheet().getMReplyMessage();
        }

        if (message == null) {
            return null;
        }
        return message.getMsgId();
    }

    /**
     * Uses the tight pixel bounds of the drawn glyphs, so an empty string gives 0 and the value
     * can differ from the font's line height.
     */
    public static int getTextHeight(String text , TextPaint textPaint) {
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        int height = bounds.height();
        return height;
    }

    /**
     * Tight glyph bounds again, which can be narrower than the advance width that
     * TextPaint.measureText reports.
     */
    public static int getTextWidth(String text , TextPaint textPaint) {
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        int width = bounds.width();
        return width;
    }

    /**
     * The size comes from File.length, which is 0 for a path that does not exist.
     */
    public static void sendFileMessage(Conversation sendConversation, String newUri, String fileName, String fileType) {
        File file = new File(newUri);
        FileTransferModelParametrs fileParametrs = new FileTransferModelParametrs();
        fileParametrs.setFileName(fileName);
        fileParametrs.setFileSize(file.length());
        fileParametrs.setFileType(fileType);
        fileParametrs.setFileUrl(file.getAbsolutePath());
        FileTransferModel fileTransferModel = new FileTransferModel();
        fileTransferModel.setFileParametrs(fileParametrs);
        fileTransferModel.setConversationId(sendConversation.getConversationId());
        fileTransferModel.createMessageToDBAndSendFile();
    }

    /**
     * Same as sendFileMessage, plus the reply id from the open conversation, which is null when no
     * reply is picked.
     */
    public static void sendFileMessageWithReply(Conversation sendConversation, String newUri, String fileName, String fileType) {
        File file = new File(newUri);
        FileTransferModelParametrs fileParametrs = new FileTransferModelParametrs();
        fileParametrs.setFileName(fileName);
        fileParametrs.setFileSize(file.length());
        fileParametrs.setFileType(fileType);
        fileParametrs.setFileUrl(file.getAbsolutePath());
        FileTransferModel fileTransferModel = new FileTransferModel();
        fileTransferModel.setFileParametrs(fileParametrs);
        fileTransferModel.setConversationId(sendConversation.getConversationId());
        fileTransferModel.setReplyId(getReplyMessageId());
        fileTransferModel.createMessageToDBAndSendFile();
    }

    /**
     * context must be an Activity, because onPreExecute casts it to show the dialog.
     * doInBackground ignores its arguments and copies the captured uri. The dialog is dismissed
     * before any result check, so it closes when the copy fails too.
     */
    @SuppressLint("StaticFieldLeak")
    public static void sendFileFromUri(final Context context, final Conversation sendConversation, final Uri uri, final String fileName, final String fileType, final ZangiMessage zangiMessage) {
        AsyncTask<Uri, Void, Pair<Uri, String>> task = new AsyncTask<Uri, Void, Pair<Uri, String>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ProgressDialogUtils.showProgressDialogCancelable((Activity) context, null, context.getString(R.string.loading_file), true, false, null);
            }

            @Override
            protected Pair<Uri, String> doInBackground(Uri... uris) {
                // The copy is named from both parts, for example fileName "report" and fileType
                // "pdf" give "report.pdf".
                String newUri = copyUriToFile(uri, fileName + "." + fileType);

                return new Pair<Uri, String>(uri, newUri);
            }

            @Override
            protected void onPostExecute(Pair<Uri, String> result) {
                super.onPostExecute(result);
                ProgressDialogUtils.dismissProgressDialog();
                // A null or empty path means copyUriToFile failed, so nothing is sent.
                if (result == null || result.second == null || TextUtils.isEmpty(result.second)) {
                    return;
                }

                // The type is read from the original uri, not the copy. For example "image/png"
                // goes to sendImageMessage, "audio/mpeg" to sendFileMessage with no reply id, and
                // "application/pdf" to sendFileMessageWithReply. A null type sends nothing.
                String type = MainApplication.Companion.getContext().getContentResolver().getType(uri);
                if (type == null) {
                    return;
                }

                if (type.startsWith("image")) {
                    sendImageMessage(sendConversation, result.second);
                } else if (type.startsWith("video")) {
                    sendVideoMessage(sendConversation, result.second);
                } else if (type.startsWith("audio")) {
                    sendFileMessage(sendConversation, result.second, fileName, fileType);
                } else {
                    sendFileMessageWithReply(sendConversation, result.second, fileName, fileType);
                }
            }
        };

        // Runs on the application's main executor instead of the AsyncTask default.
        task.executeOnExecutor(MainApplication.Companion.getMainExecutor());
    }

    /**
     * Image and video models take only the path; the file name and type are not passed on.
     */
    public static void sendImageMessage(Conversation sendConversation, String url) {
        ImageTransferModel imageTransferModel = new ImageTransferModel();
        imageTransferModel.setImageUrl(url);
        imageTransferModel.setConversationId(sendConversation.getConversationId());
        imageTransferModel.createMessageToDBAndSendFile();
    }

    public static void sendVideoMessage(Conversation sendConversation, String url) {
        VideoTransferModel videoTransferModel = new VideoTransferModel();
        videoTransferModel.setVideoUrl(url);
        videoTransferModel.setConversationId(sendConversation.getConversationId());
        videoTransferModel.createMessageToDBAndSendFile();
    }

    /**
     * Midnight in the Calendar's default time zone, so a time of 15:42:10.500 becomes 00:00:00.000
     * on the same local day. The result is a boxed Long.
     */
    public static Long getDayStartTime(long time) {
        Date date = new Date(time);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
