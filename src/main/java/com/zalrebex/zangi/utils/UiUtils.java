/*
 * Stateless static helpers for views: animator factories for scale, alpha and translation, colour
 * tints that follow state for buttons and text views, theme dimensions, text measuring, replacing
 * image spans with centered ones, file-type icons, voice durations, password visibility,
 * right-to-left alignment and small string trims. Each animator factory returns an ObjectAnimator
 * with its duration set, and the caller must start it.
 */
package com.zalrebex.zangi.utils;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.actions.ButtonStyle;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.model.sms.CenteredImageSpan;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.managers.RtlUtils;
import com.zalrebex.zangi.screens.utils.FileTypeIconRenderer;

public class UiUtils {
    static {
        System.getProperty("line.separator");
    }

    public static ObjectAnimator createScaleAnimator(View view, float from, float to, long duration) {
        return scaleAnimator(view, from, to, duration);
    }

    /**
     * Changes the view only when the layout direction is right-to-left.
     */
    public static void setupTextView(TextView textView) {
        setTextAlignmentStart(textView);
    }

    public static int dpToPx(int dp) {
        return UiHelper.dpToPxInt(dp);
    }

    /**
     * Drawables with no intrinsic size report -1, such as plain color drawables, and
     * Bitmap.createBitmap throws for sizes of 0 or less, so such a side is drawn 1 pixel long.
     */
    public static Bitmap drawableToBitmap(Context mContext, int DrawableRes) {
        Drawable drawable = ContextCompat.getDrawable(mContext, DrawableRes);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds cover the whole bitmap, so the drawable is drawn to fill it.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * opacity is the alpha channel, 0 to 255, and a value such as 128 with DECLINE gives a
     * half-transparent red (255, 59, 48). Styles without a case get the green in default.
     */
    public static int getTintColorForButton(int opacity, ButtonStyle buttonStyle)  {
        int color;
        switch (buttonStyle) {
            case MESSAGE:
                color = Color.argb(opacity, 255, 255, 255);
                break;
            case ACCEPT:
                color = Color.argb(opacity, 88, 106, 125);
                break;
            case DECLINE:
                color = Color.argb(opacity, 255, 59, 48);
                break;
            case CONTAINER:
                color = Color.argb(opacity, 255, 255, 255);
                break;
            default:
                color = Color.argb(opacity, 112, 190, 100);
                break;
        }

        return color;
    }

    /**
     * CONTAINER gets a dark blue-grey text, ACCEPT, DECLINE and MESSAGE get white, and any other
     * style gets the same green as the tint.
     */
    public static int getTextColorForButton(int opacity, ButtonStyle buttonStyle)  {
        int color;
        switch (buttonStyle) {
            case CONTAINER:
                color = Color.argb(opacity, 70, 88, 110);
                break;
            case ACCEPT:
                color = Color.argb(opacity, 255, 255, 255);
                break;
            case DECLINE:
                color = Color.argb(opacity, 255, 255, 255);
                break;
            case MESSAGE:
                color = Color.argb(opacity, 255, 255, 255);
                break;
            default:
                color = Color.argb(opacity, 112, 190, 100);
                break;
        }

        return color;
    }

    /**
     * Resolves the platform's preferred list item height from the activity theme and turns it into
     * pixels with the default display's metrics.
     */
    public static int getListItemHeight(Activity mActivity) {
        TypedValue typedValue = new TypedValue();
        try {
            mActivity.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
        }catch (Exception ex) {
            mActivity.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (int)typedValue.getDimension(metrics);
    }

    /**
     * measure(0, 0) passes UNSPECIFIED for both sides, so the text is laid out without wrapping
     * and the width is that of its widest line. The size is in pixels, so no scaling is applied.
     */
    public static int measureTextWidth(Spanned spanned, float textSizePx, Context ctx) {
        TextView tv = new TextView(ctx);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        tv.setText(spanned);
        tv.measure(0, 0);
        return tv.getMeasuredWidth();
    }

    /**
     * Gives 0 when the theme does not define actionBarSize. The TypedArray has to be recycled
     * after use, and the dimension is read before that.
     */
    public static int getActionBarHeight(Context ctx) {
        TypedArray actionbarSizeTypedArray = ctx.getTheme().obtainStyledAttributes(new int[] {R.attr.actionBarSize});
        int actionHeight = (int) actionbarSizeTypedArray.getDimension(0, 0);
        actionbarSizeTypedArray.recycle();
        return actionHeight;
    }

    /**
     * The same from and to values go to both axes, so the view scales evenly, e.g. 1f to 0.8f
     * shrinks it to 80% in both directions.
     */
    public static ObjectAnimator scaleAnimator(View btn, float from, float to, long duration) {
        float[] values = {from, to};
        PropertyValuesHolder pvScaleX = PropertyValuesHolder.ofFloat("scaleX", values);
        PropertyValuesHolder pvScaleY = PropertyValuesHolder.ofFloat("scaleY", values);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(btn, pvScaleX, pvScaleY);
        animator.setDuration(duration);
        return animator;
    }

    public static ObjectAnimator fadeAnimator(View view, float from, float to, long duration) {
        PropertyValuesHolder pvAlpha = PropertyValuesHolder.ofFloat("alpha", from, to);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, pvAlpha);
        animator.setDuration(duration);

        return animator;
    }

    public static ObjectAnimator translateXAnimator(View view, float from, float to, long duration) {
        PropertyValuesHolder pvTranslateX = PropertyValuesHolder.ofFloat("translationX", from, to);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, pvTranslateX);
        animator.setDuration(duration);
        return animator;
    }

    public static ObjectAnimator translateYAnimator(View view, float from, float to, long duration) {
        PropertyValuesHolder pvTranslateX = PropertyValuesHolder.ofFloat("translationY", from, to);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, pvTranslateX);
        animator.setDuration(duration);
        return animator;
    }

    /**
     * ColorStateList picks the first entry whose states match, so the enabled entry comes first
     * and the entry that requires not enabled covers the rest. On API 21, an AppCompatButton gets
     * its tint through the support method, and every other case goes through ViewCompat.
     */
    public static void setButtonBackgroundTint(Button button, Context context, int activeColor, int disabledColor) {
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_enabled}, // enabled
                new int[] {-android.R.attr.state_enabled}, // disabled
        };
        int[] colors = new int[] {
                ContextCompat.getColor(context, activeColor), // enabled
                ContextCompat.getColor(context, disabledColor)  // disabled
        };
        final ColorStateList tint  = new ColorStateList(states, colors);
        if (Build.VERSION.SDK_INT == 21 && button instanceof AppCompatButton) {
            ((AppCompatButton)button).setSupportBackgroundTintList(tint);
        } else {
            ViewCompat.setBackgroundTintList(button, tint);
        }

    }

    /**
     * Same approach as the enabled tint, but keyed on the pressed state, with the pressed colour
     * listed first.
     */
    public static void setButtonPressedTint(Button button, Context context, int normalColor, int activeColor) {
        int[][] states = new int[][] {
            new int[] { android.R.attr.state_pressed}, // pressed
            new int[] {-android.R.attr.state_pressed}, // not pressed
        };
        int[] colors = new int[] {
            ContextCompat.getColor(context, activeColor), // pressed
            ContextCompat.getColor(context, normalColor)  // not pressed
        };
        final ColorStateList tint  = new ColorStateList(states, colors);
        if (Build.VERSION.SDK_INT == 21 && button instanceof AppCompatButton) {
            ((AppCompatButton)button).setSupportBackgroundTintList(tint);
        } else {
            ViewCompat.setBackgroundTintList(button, tint);
        }

    }

    /**
     * sb supplies only the range to search. spanned must be a SpannableStringBuilder, because it
     * is cast to one for editing. Each new span is set on the old span's range before the old span
     * is removed, so that range can still be read.
     */
    public static void replaceImageSpansWithCentered(StringBuilder sb, Spanned spanned) {
        ImageSpan[] spans = spanned.getSpans(0, sb.length(), ImageSpan.class);
        for (ImageSpan is : spans) {
            Drawable drawable = is.getDrawable();
            String source = is.getSource();
            CenteredImageSpan centeredImageSpan = new CenteredImageSpan(drawable, source);
            SpannableStringBuilder ssb = (SpannableStringBuilder) spanned;
            ssb.setSpan(centeredImageSpan, ssb.getSpanStart(is), ssb.getSpanEnd(is), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            ssb.removeSpan(is);
        }
    }

    /**
     * Audio clears any bitmap and shows the music_play background. Every other type clears the
     * background and shows the type icon cut to a circle.
     */
    public static void setFileTypeIcon(final Context context, ImageView imageView, FileExtensionType fileType) {
        if (fileType.equals(FileExtensionType.AUDIO)) {
            imageView.setImageBitmap(null);
            imageView.setBackgroundResource(R.drawable.music_play);
        } else {
            imageView.setBackgroundResource(0);
            FileTypeIconRenderer typeIconRenderer = new FileTypeIconRenderer(context);
            imageView.setImageBitmap(UiHelper.toCircleBitmapNoScale(typeIconRenderer.createIcon(fileType, context)));
        }
    }

    /**
     * duration is in seconds, so "75" becomes 75,000 ms before formatting. A null or non-numeric
     * string shows a duration of 0.
     */
    public static void setVoiceDuration(String duration, TextView durationTextView) {
        if (durationTextView == null) return;
        long durationMillis = 0;
        try {
            if (duration != null) {
                durationMillis = Long.valueOf(duration);
            }
        } catch (NumberFormatException ex) {
            Logger.error("UIUtils", "convert voice duration ex = " + ex.toString());
        }
        durationTextView.setText(TimeFormatter.formatDuration(durationMillis * 1000));
    }

    /**
     * Returns the text after the first dash, so "abc-12" gives "12". With no dash, indexOf gives
     * -1 + 1 = 0 and the whole message comes back. A dash at the end ("abc-") or a null or empty
     * message gives def.
     */
    static String getSuffixAfterDash(String message, String def) {
        String newString = def;
        if (message != null && !TextUtils.isEmpty(message)) {
            int indexDash = message.indexOf("-") + 1;

            if (indexDash < message.length()) {
                newString = message.substring(indexDash);
            }
        }
        return newString;
    }

    /**
     * Same enabled/disabled tint as setButtonBackgroundTint; the support path on API 21 is taken
     * only when the view is an AppCompatButton.
     */
    public static void setTextViewTint(TextView textView, Context context, int activeColor, int disabledColor) {
        int[][] states = new int[][] {
            new int[] { android.R.attr.state_enabled}, // enabled
            new int[] {-android.R.attr.state_enabled}, // disabled
        };
        int[] colors = new int[] {
            ContextCompat.getColor(context, activeColor), // enabled
            ContextCompat.getColor(context, disabledColor)  // disabled
        };

        final ColorStateList tint  = new ColorStateList(states, colors);
        if (Build.VERSION.SDK_INT == 21 && textView instanceof AppCompatButton) {
            ((AppCompatButton)textView).setSupportBackgroundTintList(tint);
        } else {
            ViewCompat.setBackgroundTintList(textView, tint);
        }
    }

    /**
     * A null transformation shows plain text and a PasswordTransformationMethod hides it. The
     * typeface is set to the default first, and the cursor is then put after the last character.
     */
    public static void setPasswordVisible(EditText editText, boolean isVisible) {
        if (editText == null) return;
        PasswordTransformationMethod method = isVisible ? null : new PasswordTransformationMethod();
        editText.setTypeface(Typeface.DEFAULT);
        editText.setTransformationMethod(method);
        editText.setSelection(editText.getText().length());
    }

    /**
     * Only right-to-left layouts on API 17 and later are changed; left-to-right views keep their
     * current alignment.
     */
    public static void setTextAlignmentStart(TextView con) {
        if (con == null) return;
        if (Build.VERSION.SDK_INT >= 17) {
            if (RtlUtils.INSTANCE.isRtl()) {
                con.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            }
        }
    }

    /**
     * Forces right-to-left text direction only when the app is in a right-to-left layout on API 17
     * and later.
     */
    public static void setTextDirectionRtl(TextView con) {
        if (con == null) return;
        if (Build.VERSION.SDK_INT >= 17) {
            if (RtlUtils.INSTANCE.isRtl()) {
                con.setTextDirection(View.TEXT_DIRECTION_RTL);
                    }
                }
            }
    /**
     * Removes at most one matching character, so "abc//" with '/' gives "abc/", and null or empty
     * input is returned as it is. trailingChar is unboxed for the comparison, so it must not be
     * null when str is not empty.
     */
    public static String removeTrailingChar(String str, Character trailingChar) {
        if (str == null) return str;
        String newString = str;
        if (str.length() > 0 && str.charAt(str.length() - 1) == trailingChar) {
            str = str.substring(0, str.length() - 1);
            return str;
        }
        return  newString;
    }
}
