/*
 * Builds and shows the app's alert dialogs and keeps a single static record, currentDialog, of the
 * one most recently shown. Almost every show method follows the same path. It gets a builder from
 * createAlertBuilder, which attaches cancel and dismiss listeners that clear that record. It then
 * fills in title, message and buttons, and calls create(). setCurrentDialog then dismisses
 * whatever was recorded before and records the new dialog, show() puts it on screen, and the
 * window width is fixed at 90% of the shorter display side. Many public methods are only aliases
 * that forward to another method with the same arguments.
 */
package com.zalrebex.zangi.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.core.content.ContextCompat;
import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.screens.BaseZangiFragment;
import com.zalrebex.zangi.screens.callout.CallOutDialog;
import com.zalrebex.zangi.screens.sms.HelpLinkListener;

import java.util.HashMap;

/**
 * All members are static, so every caller shares the same currentDialog; showing a new dialog from
 * anywhere closes the one shown before it.
 */
public class AlertDialogHelper {
    private static final String TAG = "AlertDialogHelper";

    /**
     * Holds the last dialog passed to setCurrentDialog, or null once it has been dismissed or
     * cleared; only dismissCurrentDialog, setCurrentDialog and the dismiss listener change it.
     */
    private static AlertDialog currentDialog;

    /** Dismisses that dialog, and forgets it when it is the one shown. */
    public static void dismissCurrentDialog(DialogInterface dialog) {
        // A null dialog is ignored, so callers may pass the interface they got in a click callback
        // without checking it.
        if (dialog == null) {
            return;
        }
        // When the dialog is the recorded one, the path through dismissCurrentDialog() also clears
        // the record; any other dialog is simply closed and the record is left alone.
        if (dialog == currentDialog) {
            dismissCurrentDialog();
        } else {
            dialog.dismiss();
        }
    }

    /**
     * Closes the recorded dialog, if there is one, and always forgets it afterwards, even when the
     * dismissal fails.
     */
    public static void dismissCurrentDialog() {
        if (currentDialog != null) {
            // dismiss() can throw, for example when the owning window has already gone; the
            // failure is logged and otherwise ignored.
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                Logger.error(TAG, "Can't dismiss dialog");
            }
            // The record is cleared even after a failed dismiss, so a dead dialog is never kept.
            currentDialog = null;
        }
    }

    /**
     * Every dialog built here starts cancelable and gets the two listeners below; callers may
     * still override cancelability on the returned builder.
     */
    public static AlertDialog.Builder createAlertBuilder(Context context) {
        // A null context falls back to the application context, so the builder can still be
        // created; showTwoButtonDialog refuses that context in testing mode.
        if (context == null) {
            context = MainApplication.Companion.getMainContext();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomAlertDialog);
        builder.setCancelable(true);

        // On cancel (back key or outside touch), setCurrentDialog(null) dismisses whatever dialog
        // is recorded at that moment and clears the record.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setCurrentDialog(null);
            }
        });
        // Dismissal clears the record only when the closing dialog is still the recorded one, so
        // an older dialog closing late cannot erase a newer one.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dialog == currentDialog) {
                    currentDialog = null;
                }
            }
        });
        return builder;
    }

    /**
     * Multiplying before dividing keeps integer precision: a 1080 x 2340 display gives min 1080,
     * then 1080 * 90 / 100 = 972 pixels.
     */
    public static int getDialogWidth() {
        final int[] is = UiHelper.getDisplaySize(MainApplication.Companion.getMainContext());
        return Math.min(is[0], is[1]) * 90 / 100;
    }

    /**
     * Alias of dismissCurrentDialog().
     */
    public static void dismissDialog() {
        dismissCurrentDialog();
    }

    /**
     * Alias of createAlertBuilder(context).
     */
    public static AlertDialog.Builder createDialogBuilder(Context context) {
        return createAlertBuilder(context);
    }

    /**
     * Shows an OK dialog under the app title resource; same path as showOkDialog.
     */
    public static void showAlert(Context context, int msgRes, boolean cancelable) {
        showOkDialog(context, R.string.titel_zangi, msgRes, cancelable);
    }

    /**
     * Alias of showTwoButtonDialog with identical arguments.
     */
    public static void showAlertDialog(Context context, int titleRes, int msgRes, int okTextRes, int cancelTextRes,
            DialogInterface.OnClickListener okClick, DialogInterface.OnClickListener cancelClick, boolean cancelable) {
        showTwoButtonDialog(context, titleRes, msgRes, okTextRes, cancelTextRes, okClick, cancelClick, cancelable);
    }

    /** Gives the buttons of a shown dialog the app's colour. */
    public static void styleDialog(AlertDialog dialog) {
        if (dialog == null) {
            return;
        }
        // The colour is resolved from the dialog's own context. Positive, negative and neutral
        // buttons are each checked, and any that getButton returns as null is skipped.
        int color = ContextCompat.getColor(dialog.getContext(), R.color.app_main_color);
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            if (dialog.getButton(which) != null) {
                dialog.getButton(which).setTextColor(color);
            }
        }
    }

    /**
     * Alias of styleDialog(dialog).
     */
    public static void applyDialogStyle(AlertDialog dialog) {
        styleDialog(dialog);
    }

    /**
     * Alias of getDialogWidth().
     */
    public static int getAlertDialogWidth() {
        return getDialogWidth();
    }

    /**
     * Alias of showOkDialog with identical arguments.
     */
    public static void showMessageDialog(final Context context, final int titleRes, final int msgRes, final boolean cancelable) {
        showOkDialog(context, titleRes, msgRes, cancelable);
    }

    /**
     * Resource-message form; forwards to showTwoButtonDialog.
     */
    public static void showConfirmDialog(Context context, int titleRes, int msgRes, int okTextRes, int cancelTextRes,
            DialogInterface.OnClickListener okClick, DialogInterface.OnClickListener cancelClick, boolean cancelable) {
        showTwoButtonDialog(context, titleRes, msgRes, okTextRes, cancelTextRes, okClick, cancelClick, cancelable);
    }

    /**
     * String-message form; forwards to showMessageTwoButtonDialog.
     */
    public static void showConfirmDialog(Context context, int titleRes, String message, int okTextRes, int cancelTextRes,
            DialogInterface.OnClickListener okClick, DialogInterface.OnClickListener cancelClick, boolean cancelable) {
        showMessageTwoButtonDialog(context, titleRes, message, okTextRes, cancelTextRes, okClick, cancelClick, cancelable);
    }

    /**
     * Alias of showTypedDialog with identical arguments.
     */
    public static void showDataStorageDialog(Context context, Object object, DataStorageDialog.AlertType alertType, DataStorageDialog.DialogDelegate dialogDelegate) {
        showTypedDialog(context, object, alertType, dialogDelegate);
    }

    public static AlertDialog getCurrentDialog() {
        return currentDialog;
    }

    /**
     * The previous dialog is always dismissed first, so passing null just closes and forgets the
     * current one.
     */
    public static void setCurrentDialog(AlertDialog dialog) {
        dismissCurrentDialog();
        currentDialog = dialog;
    }

    /**
     * A null context returns without showing anything. The positive, neutral and negative labels
     * are looked up from resources and upper-cased; each listener may be null.
     */
    public static void showThreeButtonDialog(
            final Context context,
            final int titleRes,
            final int msgRes,
            final int okTextRes,
            final int cancelTextRes,
            final int neutralTextRes,
            final DialogInterface.OnClickListener okClick,
            final DialogInterface.OnClickListener cancelClick,
            final DialogInterface.OnClickListener neutralClick,
            final boolean cancelable) {
        if (context == null) {
            return;
        }

        final AlertDialog.Builder builder = AlertDialogHelper.createAlertBuilder(context);
        builder.setTitle(titleRes);
        builder.setMessage(msgRes);
        builder.setCancelable(cancelable);

        builder.setPositiveButton(context.getString(okTextRes).toUpperCase(), okClick);
        builder.setNeutralButton(context.getString(neutralTextRes).toUpperCase(), neutralClick);
        builder.setNegativeButton(context.getString(cancelTextRes).toUpperCase(), cancelClick);
        final AlertDialog dialog = builder.create();
        // Recording before show() means the previous dialog is closed before this one appears.
        setCurrentDialog(dialog);
        dialog.show();
        if (dialog.getWindow() != null) {
            // The width is applied after show(), once the dialog window exists; the height still
            // follows the content.
            dialog.getWindow().setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Same flow as showThreeButtonDialog without a neutral button.
     */
    public static void showTwoButtonDialog(
            final Context context,
            final int titleRes,
            final int msgRes,
            final int okTextRes,
            final int cancelTextRes,
            final DialogInterface.OnClickListener okClick,
            final DialogInterface.OnClickListener cancelClick,
            final boolean cancelable) {
        if (context == null) {
            return;
        }
        // In testing mode a dialog must not be shown with the application context
        if (AppConstants.IS_TESTING_MODE) {
            // Comparison is by identity with the context MainApplication returns, so only that
            // exact object triggers the exception.
            if (context == MainApplication.Companion.getMainContext()) {
                throw new IllegalStateException();
            }
        }

        final AlertDialog.Builder builder = AlertDialogHelper.createAlertBuilder(context);
        builder.setTitle(titleRes);
        builder.setMessage(msgRes);
        builder.setCancelable(cancelable);

        builder.setPositiveButton(context.getString(okTextRes).toUpperCase(), okClick);
        builder.setNegativeButton(context.getString(cancelTextRes).toUpperCase(), cancelClick);
        final AlertDialog dialog = builder.create();
        setCurrentDialog(dialog);
        dialog.show();
        // Unlike the three-button form, the window is used here without a null check.
        dialog.getWindow().setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * A titleRes of 0 leaves the dialog without a title. The button label is used as written, not
     * upper-cased. The context must be an Activity, because the cast below is unchecked.
     */
    public static void showSingleButtonDialog(
            Context context,
            final int titleRes,
            final int msgRes,
            final int single,
            final DialogInterface.OnClickListener callback,
            final boolean cancelable) {
        if (context == null) {
            return;
        }

        final AlertDialog.Builder builder = AlertDialogHelper.createAlertBuilder(context);
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        builder.setMessage(msgRes);
        builder.setCancelable(cancelable);

        builder.setPositiveButton(context.getString(single), callback);
        final AlertDialog dialog = builder.create();
        setCurrentDialog(dialog);
        // The dialog is recorded as current even when the activity is finishing; in that case it
        // is not shown and its width is not set.
        if (!((Activity) context).isFinishing()) {
            dialog.show();
            dialog.getWindow().setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Shows a titled message with a single OK button.
     */
    public static void showOkDialog(final Context context, final int titleRes, final int msgRes, final boolean cancelable) {
        if (context == null) {
            return;
        }

        final AlertDialog.Builder builder = AlertDialogHelper.createAlertBuilder(context);
        builder.setTitle(titleRes);
        builder.setMessage(msgRes);
        builder.setCancelable(cancelable);

        // The empty listener still closes the dialog, because AlertDialog buttons dismiss it after
        // the click; the dismiss listener then clears the record.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog dialog = builder.create();
        setCurrentDialog(dialog);
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Same as showTwoButtonDialog, but the message is a ready string rather than a resource id,
     * and there is no testing-mode check.
     */
    public static void showMessageTwoButtonDialog(
            final Context context,
            final int titleRes,
            final String msgRes,
            final int okTextRes,
            final int cancelTextRes,
            final DialogInterface.OnClickListener okClick,
            final DialogInterface.OnClickListener cancelClick,
            final boolean cancelable) {
        if (context == null) {
            return;
        }

        final AlertDialog.Builder builder = AlertDialogHelper.createAlertBuilder(context);
        builder.setTitle(titleRes);
        builder.setMessage(msgRes);
        builder.setCancelable(cancelable);

        builder.setPositiveButton(context.getString(okTextRes).toUpperCase(), okClick);
        builder.setNegativeButton(context.getString(cancelTextRes).toUpperCase(), cancelClick);
        final AlertDialog dialog = builder.create();
        setCurrentDialog(dialog);
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * String-message counterpart of showSingleButtonDialog. A titleRes of 0 gives no title, and
     * the label is upper-cased here. There is no Activity cast or finishing check, so the dialog
     * is always shown.
     */
    public static void showMessageOneButtonDialog(
            Context context,
            final int titleRes,
            final String msgRes,
            final int single,
            final DialogInterface.OnClickListener callback,
            final boolean cancelable) {
        if (context == null) {
            return;
        }

        final AlertDialog.Builder builder = AlertDialogHelper.createAlertBuilder(context);

        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }

        builder.setMessage(msgRes);
        builder.setCancelable(cancelable);
        builder.setPositiveButton(context.getString(single).toUpperCase(), callback);
        final AlertDialog dialog = builder.create();
        setCurrentDialog(dialog);
        dialog.show();
        dialog.getWindow().setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);

    }

    /**
     * String-message counterpart of showOkDialog.
     */
    public static void showMessageOkDialog(final Context context, final int titleRes, final String msgRes, final boolean cancelable) {
        if (context == null) {
            return;
        }

        final AlertDialog.Builder builder = AlertDialogHelper.createAlertBuilder(context);
        builder.setTitle(titleRes);
        builder.setMessage(msgRes);
        builder.setCancelable(cancelable);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog dialog = builder.create();
        setCurrentDialog(dialog);
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Uses the fixed app title and a single OK button; the message comes from a resource id.
     */
    public static void showZangiMessageDialog(
            final Context context,
            final int msgRes,
            final boolean cancelable) {
        if (context == null) {
            return;
        }

        final AlertDialog.Builder builder = AlertDialogHelper.createAlertBuilder(context);
        builder.setTitle(R.string.titel_zangi);
        builder.setMessage(msgRes);
        builder.setCancelable(cancelable);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog dialog = builder.create();
        setCurrentDialog(dialog);
        dialog.show();
        dialog.getWindow().setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Same as showZangiMessageDialog, but takes the message as a string and upper-cases the OK
     * label.
     */
    public static void showZangiStringDialog(
            final Context context,
            final String msgRes,
            final boolean cancelable) {
        if (context == null) {
            return;
        }

        final AlertDialog.Builder builder = AlertDialogHelper.createAlertBuilder(context);
        builder.setTitle(R.string.titel_zangi);
        builder.setMessage(msgRes);
        builder.setCancelable(cancelable);
        builder.setPositiveButton(context.getString(R.string.ok).toUpperCase(),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        final AlertDialog dialog = builder.create();
        setCurrentDialog(dialog);
        dialog.show();
        dialog.getWindow().setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    /**
     * titleStr is set as the dialog message, so the dialog shows titleRes as title and then that
     * text above customView.
     */
    public static void showCustomViewDialog(
            final Context context,
            final int titleRes,
            final CharSequence titleStr,
            final View customView,
            final boolean cancelable) {
        if (context == null) {
            return;
        }

        final AlertDialog.Builder builder = AlertDialogHelper.createAlertBuilder(context);
        builder.setTitle(titleRes);
        builder.setMessage(titleStr);
        builder.setCancelable(cancelable);
        builder.setView(customView);
        final AlertDialog dialog = builder.create();
        setCurrentDialog(dialog);
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Shows a resource message whose tail, from the last occurrence of "ElloHelp" to the end, is a
     * clickable link. A titleRes of 0 falls back to the app title.
     */
    public static void showHelpLinkDialog(
            final Context context,
            final int titleRes,
            final int textRes,
            final int okRes,
            final boolean cancelable,
            final HelpLinkListener helpListener) {
        if (context == null) {
            return;
        }

        final AlertDialog.Builder builder = AlertDialogHelper.createAlertBuilder(context);
        final String msg = context.getString(textRes);
        // The text must contain "ElloHelp"; otherwise index is -1 and setSpan rejects the range
        // with an exception.
        int index = msg.lastIndexOf("ElloHelp");

        SpannableStringBuilder ssb = new SpannableStringBuilder(msg);

        // Tapping the link closes the recorded dialog before notifying helpListener, which must
        // not be null.
        ClickableSpan cs = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                dismissCurrentDialog();
                helpListener.onLinkClick();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the link colour from the paint but draws it without an underline.
                ds.setUnderlineText(false);
            }
        };
        // Example: for "Visit ElloHelp" index is 6 and the length is 14, so characters 6 to 13
        // become clickable and, in the next step, 1.1 times larger.
        ssb.setSpan(cs, index, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new RelativeSizeSpan(1.1f), index, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (titleRes == 0) {
            builder.setTitle(R.string.titel_zangi);
        } else {
            builder.setTitle(titleRes);
        }
        builder.setMessage(ssb);
        builder.setCancelable(cancelable);
        // okRes is passed as a resource id, so its label is not upper-cased like the other
        // buttons.
        builder.setPositiveButton(okRes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        setCurrentDialog(dialog);
        dialog.show();

        // The message TextView exists only after show(); without LinkMovementMethod the span would
        // not react to taps. A missing view is swallowed here.
        try {
            ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

        } catch (Exception ignored) {
            // IGNORED
        }

        dialog.getWindow().setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Builds the content and behaviour from a DataStorageDialog and chooses title, message and
     * buttons by alertType. Types without a case of their own keep the default builder setup, with
     * the container as view and no buttons. context is used directly for resources, so it must not
     * be null.
     */
    public static void showTypedDialog(Context context, Object object, final DataStorageDialog.AlertType alertType, final DataStorageDialog.DialogDelegate dialogDelegate) {
        final DataStorageDialog dataStorageDialog = new DataStorageDialog(context, object, dialogDelegate, alertType);
        LinearLayout linearLayout = dataStorageDialog.getContainer();
        final AlertDialog.Builder builder = AlertDialogHelper.createAlertBuilder(context);
        // DELETE_CHANNEL_MESSAGE shows a plain message, so the container is left out for it.
        if (alertType != DataStorageDialog.AlertType.DELETE_CHANNEL_MESSAGE) {
            builder.setView(linearLayout);
        }
        builder.setCancelable(true);
        switch (alertType) {
            case CHANNEL_SUBSCRIPTION:
                builder.setTitle(context.getResources().getString(R.string.piad_channel));
                // This type overrides the cancelable default set just above, so it can only close
                // through its own content.
                builder.setCancelable(false);
                break;
            case DATA_STORAGE_TIME:
                builder.setTitle(context.getResources().getString(R.string.keep_media));
                break;
            case CACHE_USAGE_MEDIA_TYPE:
                builder.setTitle(context.getResources().getString(R.string.cache_usage));

                builder.setNegativeButton(context.getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissCurrentDialog();
                    }
                });

                // The label starts with a formatted size of zero bytes. DataStorageDialog receives
                // this button after show() and can update it as the selection changes.
                builder.setPositiveButton(context.getString(R.string.clear_cache).toUpperCase().
                        concat(" ".concat("(").concat(AppUtils.formatByteSize(0L)).concat(")")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // onListSelected is skipped when nothing has been selected.
                        if (dataStorageDialog.getSelectedItems() != null) {
                            dialogDelegate.onListSelected(dataStorageDialog.getSelectedItems());
                        }
                        dismissCurrentDialog();
                    }


                });
                break;
            case NOTIFICATION_PREVIEW:
                builder.setTitle(context.getResources().getString(R.string.notification_preview_text));
                break;
            case DELETE_MESSAGE:
                builder.setTitle(context.getResources().getString(R.string.delete));
                break;

            case DELETE_CHANNEL_MESSAGE:
                // For this type, object must be a HashMap whose "title" entry is a String and
                // whose "message" entry is text; the unchecked cast fails at runtime otherwise.
                HashMap<String, CharSequence> map = (HashMap<String, CharSequence>) object;
                builder.setTitle(((String) map.get("title")));
                builder.setMessage(map.get("message"));
                builder.setPositiveButton(context.getString(R.string.delete).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before the delegate is notified, so a dialog
                        // opened from onIndexSelected stays visible. 0 means the positive choice
                        // and 1 the negative one.
                        dismissCurrentDialog();
                        dialogDelegate.onIndexSelected(0);
                    }
                });

                builder.setNegativeButton(context.getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissCurrentDialog();
                        dialogDelegate.onIndexSelected(1);
                    }
                });
                break;
            // Same pattern as the channel delete: the positive choice reports index 0 (create a
            // new contact) and the negative one index 1 (add to an existing contact), each after
            // the dialog is dismissed.
            case SAME_CONTACT:
                builder.setTitle(context.getResources().getString(R.string.alert_save_contact_title));
                builder.setMessage(context.getResources().getString(R.string.alert_save_contact_message));
                builder.setPositiveButton(context.getString(R.string.create_new_contact), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissCurrentDialog();
                        dialogDelegate.onIndexSelected(0);
                    }
                });

                builder.setNegativeButton(context.getString(R.string.add_to_existing_contact), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissCurrentDialog();
                        dialogDelegate.onIndexSelected(1);
                    }
                });
                break;
            // Only a title and message are set, so this dialog has no buttons of its own and
            // closes by cancel.
            case DELETE_USER_HISTORE:
                builder.setTitle(context.getResources().getString(R.string.sign_out));
                builder.setMessage(context.getResources().getString(R.string.delete_history_after_signing_out));
                break;
        }
        final AlertDialog dialog = builder.create();
        setCurrentDialog(dialog);
        dialog.show();
        // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. The buttons are
        // fetched after show(), because they are created only then.
        dataStorageDialog.setPositiveButton(dialog.getButton(-1));
        dataStorageDialog.setNegativeButton(dialog.getButton(-2));
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Returns quietly for a null or finishing activity, or an empty code; the text may be empty.
     */
    public static void showCustomDialog(Activity activity, BaseZangiFragment baseFragment, String code, String text) {
        if (activity == null || activity.isFinishing() || TextUtils.isEmpty(code)) {
            return;
        }
        CallOutDialog dialog = new CallOutDialog(activity, baseFragment, code, text, R.style.CustomAlertDialog);
        dialog.show();
        // Here show() comes before recording, so the previous dialog is dismissed after this one
        // appears. This dialog is not built through createAlertBuilder, so it does not get that
        // builder's cancel and dismiss listeners.
        AlertDialogHelper.setCurrentDialog(dialog);
    }

}
