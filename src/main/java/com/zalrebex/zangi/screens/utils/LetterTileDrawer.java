package com.zalrebex.zangi.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Draws the initials avatar shown when a contact, group or link has no picture: one or two letters
 * on a square whose colour is picked from the id, so one id always gets the same colour.
 */
public class LetterTileDrawer {

    private static final int DEFAULT_TILE_DP = 56;

    // Backgrounds for avatar tiles.
    private static final int[] TILE_COLORS = {
            0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF9575CD, 0xFF7986CB, 0xFF64B5F6,
            0xFF4FC3F7, 0xFF4DD0E1, 0xFF4DB6AC, 0xFF81C784, 0xFFFFB74D, 0xFFA1887F
    };
    // Darker shades of the same hues, readable as text colour on a white background.
    private static final int[] TEXT_COLORS = {
            0xFFC62828, 0xFFAD1457, 0xFF6A1B9A, 0xFF4527A0, 0xFF283593, 0xFF1565C0,
            0xFF0277BD, 0xFF00838F, 0xFF00695C, 0xFF2E7D32, 0xFFEF6C00, 0xFF4E342E
    };

    private final Context context;
    private final boolean forAvatar;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect bounds = new Rect();

    /**
     * forAvatar picks the light tile palette; false picks the darker palette used for names.
     */
    public LetterTileDrawer(Context context, boolean forAvatar) {
        this.context = context;
        this.forAvatar = forAvatar;
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public int getColor(long id) {
        int[] palette = forAvatar ? TILE_COLORS : TEXT_COLORS;
        return palette[(int) Math.abs(id % palette.length)];
    }

    /** The letters in the middle of a size x size square of the id's colour. */
    public Bitmap createBitmap(String letters, long id, int letterSize, int size) {
        return draw(letters, getColor(id), letterSize, size);
    }

    public Bitmap createTile(String letters, long id, int size) {
        return createBitmap(letters, id, size / 2, size);
    }

    public Bitmap createTile(String firstName, String lastName, String identifier) {
        return createTile(initials(firstName, lastName), idOf(identifier), defaultSize());
    }

    public Bitmap getLetterTile(String letters, long id, int size) {
        return createTile(letters, id, size);
    }

    public Bitmap getLetterTile(String firstName, String lastName, String identifier) {
        return createTile(firstName, lastName, identifier);
    }

    public Bitmap drawLetter(String firstName, String lastName, String identifier) {
        return createTile(firstName, lastName, identifier);
    }

    public Bitmap createLetterTile(String letters, long id, int size) {
        return createTile(letters, id, size);
    }

    /** The first letter of text on the given background colour. */
    public Bitmap createLetterBitmap(String text, int color, int size) {
        return draw(firstLetter(text), color, size / 2, size);
    }

    public Bitmap createLetterBitmap(String text, long id, int size) {
        return createBitmap(firstLetter(text), id, size / 2, size);
    }

    private Bitmap draw(String letters, int color, int letterSize, int size) {
        if (size <= 0) {
            size = defaultSize();
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        String text = letters == null ? "" : letters.trim().toUpperCase(Locale.getDefault());
        if (!text.isEmpty()) {
            paint.setTextSize(letterSize);
            paint.getTextBounds(text, 0, text.length(), bounds);
            canvas.drawText(text, size / 2f, size / 2f + bounds.height() / 2f, paint);
        }
        return bitmap;
    }

    private int defaultSize() {
        return (int) (DEFAULT_TILE_DP * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static String firstLetter(String text) {
        if (TextUtils.isEmpty(text)) return "";
        return text.trim().isEmpty() ? "" : text.trim().substring(0, 1);
    }

    private static String initials(String firstName, String lastName) {
        return firstLetter(firstName) + firstLetter(lastName);
    }

    /** A numeric identifier is its own id; any other text is hashed. */
    private static long idOf(String identifier) {
        if (TextUtils.isEmpty(identifier)) return 0;
        try {
            return Long.parseLong(identifier.replace("+", ""));
        } catch (NumberFormatException e) {
            return identifier.hashCode();
        }
    }
}
