/*
 * Builds a horizontal row in code: a 44dp icon, a weighted column with the name above size and
 * type, and an end-aligned column with the date above the time. configureItem fills these from one
 * ZangiMessage. It falls back to the message text for the name, and to empty size and type when
 * there is no file info. The constructor flag sets the layout direction, so start, end and
 * margin-end placements flip for RTL.
 */
package com.zalrebex.zangi.screens.shared.media;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.utils.FileUtils;
import com.zalrebex.zangi.utils.TimeFormatter;
import com.zalrebex.zangi.utils.UiHelper;
import com.zalrebex.zangi.utils.UiUtils;

/**
 * A row of a chat's shared files: the file's type icon, its name, its size and type, and when it
 * was sent (date and time). An RTL row is laid out from the right.
 */
public class ShareDocumentItem extends LinearLayout {

    public final ImageView imageView;
    public final TextView displayName;
    public final TextView textSize;
    public final TextView tvDate;
    public final TextView fileType;
    public final TextView fileTime;

    public ShareDocumentItem(Activity activity, boolean isRtl) {
        super(activity);
        setLayoutDirection(isRtl ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 12dp horizontal padding, reused below as the gap after the icon.
        int padding = UiHelper.dpToPxInt(12);
        setPadding(padding, UiHelper.dpToPxInt(8), padding, UiHelper.dpToPxInt(8));
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        imageView = new ImageView(activity);
        int iconSize = UiHelper.dpToPxInt(44);
        LayoutParams iconParams = new LayoutParams(iconSize, iconSize);
        // Margin end follows the layout direction, so in RTL the gap sits on the icon's left.
        iconParams.setMarginEnd(padding);
        addView(imageView, iconParams);

        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(VERTICAL);
        displayName = newText(activity, 16, R.color.color_black);
        displayName.setSingleLine();
        // Cutting from the middle keeps both the start and the extension visible, as in
        // "quarterly_re…final.pdf".
        displayName.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        texts.addView(displayName);
        LinearLayout details = new LinearLayout(activity);
        details.setOrientation(HORIZONTAL);
        textSize = newText(activity, 13, R.color.color_gray);
        fileType = newText(activity, 13, R.color.color_gray);
        fileType.setPadding(UiHelper.dpToPxInt(6), 0, 0, 0);
        details.addView(textSize);
        details.addView(fileType);
        texts.addView(details);
        // Width 0 with weight 1 gives this column all the space left after the icon and the date
        // column, which keeps its natural width.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        LinearLayout dates = new LinearLayout(activity);
        dates.setOrientation(VERTICAL);
        dates.setGravity(Gravity.END);
        tvDate = newText(activity, 12, R.color.color_gray);
        fileTime = newText(activity, 12, R.color.color_gray);
        dates.addView(tvDate);
        dates.addView(fileTime);
        addView(dates);
    }

    private static TextView newText(Activity activity, int sizeSp, int color) {
        TextView text = new TextView(activity);
        // The int overload of setTextSize takes scaled pixels.
        text.setTextSize(sizeSp);
        text.setTextColor(ContextCompat.getColor(activity, color));
        return text;
    }

    public void configureItem(ZangiMessage message) {
        ZangiFileInfo info = message.getZangiFileInfo();
        String name = info != null ? info.getFileName() : null;
        // When there is no file info or no file name, the message text is shown instead.
        displayName.setText(name != null ? name : message.getMsg());
        textSize.setText(info != null ? FileUtils.formatFileSize(info.getFileSize(), true) : "");
        String type = info != null ? info.getFileType() : null;
        // Shown upper-cased, so "pdf" reads "PDF"; with no type the field stays empty.
        fileType.setText(type != null ? type.toUpperCase() : "");
        FileExtensionType extensionType = FileUtils.getFileExtensionType(type);
        // The icon is set only when an extension type is found; otherwise the image view keeps the
        // drawable it had.
        if (extensionType != null) {
            UiUtils.setFileTypeIcon(getContext(), imageView, extensionType);
        }
        // The same send time feeds both lines: the section date above and the clock time below.
        tvDate.setText(TimeFormatter.formatSectionDate(getContext(), message.getTime()));
        fileTime.setText(TimeFormatter.formatTime(message.getTime(), getContext()));
    }
}
