/*
 * Draws square file-type badges: a 35 dp opaque bitmap filled with a color chosen by the
 * extension's group, with the extension text centered in white bold. Unknown and unsupported types
 * are labelled "file" instead. Every createIcon call reuses one Canvas, TextPaint and bounds Rect,
 * so calls share mutable drawing state.
 */
package com.zalrebex.zangi.screens.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.utils.UiHelper;

public class FileTypeIconRenderer {

    private final TextPaint textPaint = new TextPaint();
    private final Rect textBounds = new Rect();
    private final Canvas canvas = new Canvas();
    private final int textSize;

    public FileTypeIconRenderer(Context context) {
        Resources res = context.getResources();

        textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        textSize = res.getDimensionPixelSize(R.dimen.extension_tail_size);
    }

    /**
     * Archives, PDF and presentations share one color, text documents another, and spreadsheets
     * and installers a third. UNKNOWN, UNSUPPORTED_DOCUMENT and any constant not listed fall back
     * to the other-files color.
     */
    private int colorForType(FileExtensionType type, Context context) {
        switch (type) {
            case PDF:
            case PPT:
            case PPTX:
            case RAR:
            case ZIP:
                return context.getResources().getColor(R.color.pdf_ppt_pptx_zip_color);
            case DOC:
            case DOCX:
            case RTF:
            case TXT:
                return context.getResources().getColor(R.color.doc_docs_rtf_txt_color);
            case CSV:
            case XLS:
            case APK:
            case DMG:
            case EXE:
            case XLSX:
                return context.getResources().getColor(R.color.csv_xls_xlsx_color);
            case UNKNOWN:
            case UNSUPPORTED_DOCUMENT: {
                return context.getResources().getColor(R.color.other_files_color);
            }
        }

        return context.getResources().getColor(R.color.other_files_color);
    }

    public Bitmap createIcon(FileExtensionType type, Context context) {
        int iconSize = UiHelper.dpToPxInt(35);
        // RGB_565 has no alpha channel, so the background fill covers the whole square.
        Bitmap icon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.RGB_565);
        String text = (type.equals(FileExtensionType.UNKNOWN) || type.equals(FileExtensionType.UNSUPPORTED_DOCUMENT)) ? "file" : type.getTypeStr();

        Canvas c = canvas;
        c.setBitmap(icon);
        c.drawColor(colorForType(type, context));
        textPaint.setTextSize(textSize);
        // Bounds are measured for this exact text. With a 70 px icon and a label 20 px tall, the
        // baseline lands at 35 + 10 = 45.
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        // Centers the label horizontally and vertically on the icon
        c.drawText(text, 0, text.length(), iconSize / 2, iconSize / 2 + (textBounds.bottom - textBounds.top) / 2, textPaint);
        return icon;
    }

}
