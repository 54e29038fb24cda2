/*
 * Static helpers for the app's screens: unit and size conversions, bitmap rounding and circle
 * masks, search-term highlighting in text views, phone-number parsing and formatting, label
 * lookups, and the account reset flow. Every highlight method goes through findHighlightRange,
 * which returns a start offset and a length, with -1 as the start meaning no match. Account reset
 * runs from requestPermissionAndReset to runAccountReset, which works on a pool thread and either
 * checks a profile edit or asks the server to delete the account. On success, clearAllUserData
 * wipes caches, preferences, avatar and database, restarts MainActivity and kills the process. The
 * static smoothedAmplitude is shared by all callers of getSmoothedAmplitude, and getDisplaySize
 * stores its last result in displaySize.
 */
package com.zalrebex.zangi.utils;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainActivity;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.interfaces.ProgressCallback;
import com.zalrebex.zangi.core.database.ZangiDatabaseHelper;
import com.zalrebex.zangi.core.managers.AvatarManager;
import com.zalrebex.zangi.core.managers.AvatarSizeType;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.http.ProfileSearchObject;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.recent.CallStatus;
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl;
import com.zalrebex.zangi.core.services.impl.ProfileService;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.utils.FileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PermissionHelper;
import com.zalrebex.zangi.core.utils.PrefKeys;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.managers.AccountManager;
import com.zalrebex.zangi.managers.CacheCleaner;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.BaseZangiFragment;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.EmptyActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.utils.ImageLoader;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UiHelper {
    private static String TAG = "UiHelper";
    /**
     * Matches a run of digits and hyphens, so the parse methods below get "-12" from "ab-12cd"; a
     * run such as "1-2" matches as a whole, fails to parse, and those methods then return 0.
     */
    public static Pattern NUMBER_PATTERN = Pattern.compile("[\\-0-9]+");
    public static volatile MessageThread sharedQueue = new MessageThread("globalQueue");
    /**
     * Both spans are built from the application context when the class loads, so MainApplication's
     * context must be set before UiHelper is first used. The default highlight methods reuse this
     * one highlightSpan instance on every spannable they build.
     */
    private static TextAppearanceSpan highlightSpan = new TextAppearanceSpan(MainApplication.Companion.getContext(), R.style.searchTextHiglight);
    public static TextAppearanceSpan highlightSpanAlt = new TextAppearanceSpan(MainApplication.Companion.getContext(), R.style.searchTextHiglight);
    private static int[] displaySize = null;
    /**
     * Running value for getSmoothedAmplitude, kept across calls and shared by every recorder
     * passed in.
     */
    private static double smoothedAmplitude = 0.0;

    /**
     * Width goes in [0] and height in [1], with the status bar height taken off the height: a
     * 1080x2340 window with a 63 px bar gives {1080, 2277}. The array is also stored in
     * displaySize.
     */
    public static int[] getDisplaySize(Context activity) {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int[] size = new int[2];
        Point point = new Point();
        display.getSize(point);
        size[0] = point.x;
        size[1] = point.y - getStatusBarHeight();
        displaySize = size;
        return displaySize;
    }

    /**
     * Paints the source through a clamped shader into a new ARGB_8888 bitmap of the same size, so
     * only pixels inside a rounded rectangle with corner radius roundPx are drawn and the corners
     * stay transparent.
     */
    public static Bitmap toRoundedBitmap(Bitmap bitmap, int roundPx) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);
        RectF rectF = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        return output;
    }

    /**
     * Takes the display from the first live screen, in this order: HomeActivity, then the activity
     * held by EmptyActivity's weak reference, then CallingFragmentActivity. With none of them
     * alive, the result stays {0, 0}.
     */
    public static int[] getScreenSize() {
        int[] size;
        Display display = null;

        if (HomeActivity.getInstance() != null) {
            display = HomeActivity.getInstance().getWindowManager().getDefaultDisplay();
        } else if (EmptyActivity.Companion.getActivityRef() != null && EmptyActivity.Companion.getActivityRef().get() != null) {
            display = EmptyActivity.Companion.getActivityRef().get().getWindowManager().getDefaultDisplay();
        } else if (CallingFragmentActivity.getInstance() != null) {
            display = CallingFragmentActivity.getInstance().getWindowManager().getDefaultDisplay();
        }
        size = new int[2];
        if (display != null) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            display.getMetrics(displaymetrics);
            size[0] = displaymetrics.widthPixels;
            size[1] = displaymetrics.heightPixels;
        }
        return size;
    }

    /**
     * The screen size in pixels, width first, from the given context's display metrics.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
        return new int[] {displaymetrics.widthPixels, displaymetrics.heightPixels};
    }



    /**
     * Uses the shared highlightSpan, so text returned by earlier calls can lose its mark when the
     * same span object is set again.
     */
    public static Spannable highlightText(CharSequence text,String searchingName) {
        return highlightTextWithSpan(text,searchingName,highlightSpan);
    }

    /**
     * Returns null only for null text; with no match or an empty search, the text comes back as a
     * plain SpannableString. The span covers range[1] characters from range[0], and after a
     * word-start match that count includes the space: "Ann Lee" searched for "lee" gives {3, 4}
     * and marks " Lee".
     */
    public static Spannable highlightTextWithSpan(CharSequence text, String searchingName, Object span) {
        if (text == null) {
            return null;
        }
        int[] range = findHighlightRange(text.toString(), searchingName);
        if (range[0] == -1) {
            return new SpannableString(text);
        }
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(span, range[0], range[0] + range[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Without a match, the text goes in plain. It is appended when the field has no selection (a
     * start below 0); otherwise it replaces the selection, whose ends are put in order with min
     * and max because they can come reversed, and focus is then cleared. Any exception is
     * swallowed, and the method reports false.
     */
    public static boolean appendHighlighted(EditText tv, CharSequence text, String searchingName) {
        if(text == null) return false;
        boolean ret = false;
        try {
            int[] range = findHighlightRange(text.toString(), searchingName);
            if(range[0] == -1) {
                int start = tv.getSelectionStart();
                int end = tv.getSelectionEnd();
                if(start < 0)
                    tv.append(text);
                else {
                    tv.getText().replace(Math.min(start, end), Math.max(start, end), text, 0, text.length());
                    tv.clearFocus();
                }
                // An empty search counts as success; a non-empty search that found nothing does
                // not.
                ret = TextUtils.isEmpty(searchingName);
            } else {
                SpannableString spannable = new SpannableString(text);
                spannable.setSpan(highlightSpan, range[0], range[0] + range[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv.append(spannable);
                ret = true;
            }
        } catch (Exception e) {
        }
        return ret;
    }

    public static boolean setHighlightedText(TextView tv, CharSequence text,String searchingName,TextView.BufferType type) {
        return setHighlightedTextWithSpan(tv,text,searchingName,highlightSpan,type);

    }

    /**
     * Returns false for null text, without touching the view, and also when a non-empty search has
     * no match; in that second case the plain text is still set with the given buffer type.
     */
    public static boolean setHighlightedTextWithSpan(TextView tv, CharSequence text, String searchingName, Object span, TextView.BufferType type) {
        if(text == null) return false;
        boolean ret = true;
        int[] range = findHighlightRange(text.toString(), searchingName);
        if(range[0] == -1) {
            tv.setText(text, type);
            ret = TextUtils.isEmpty(searchingName);
        } else {
            SpannableString spannable = new SpannableString(text);
            spannable.setSpan(span, range[0], range[0] + range[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText( spannable, type);
        }
        return ret;
    }


    /**
     * Returns {start, length}. The start is -1 for an empty search, with the length left at 0, and
     * also for a search that is not found. Example: "John Smith" searched for "sm" fails at index
     * 0, then the scan for " sm" finds it at 4, giving {4, 3}.
     */
    public static int[] findHighlightRange(String text,String searchingName) {
        int[] range = new int[2];
        if (!TextUtils.isEmpty(searchingName)) {
            // Compared char by char ignoring case, so the offsets are those of text even where
            // lowercasing would change its length, as a dotted capital I does.
            String lsearchingName = searchingName;
            if (text.regionMatches(true, 0, lsearchingName, 0, lsearchingName.length())) {
                range[0] = 0;
            } else {
                // A match is accepted only at the very start or right after a space, so "ohn" in
                // "John" is not found and the start stays -1.
                lsearchingName = " " + lsearchingName;
                range[0] = -1;
                // The scan stops at the first hit, so the earliest word start wins, and the bound
                // keeps each compared region inside the text.
                for (int i = 0; range[0] == -1 && i + lsearchingName.length() <= text.length(); i++) {
                    if (text.regionMatches(true, i, lsearchingName, 0, lsearchingName.length())) range[0] = i;
                }
            }
            // In the word-start case this length counts the added space, so the span begins on
            // that space.
            range[1] = lsearchingName.length();
        } else {
            range[0] = -1;
        }
        return range;
    }

    /**
     * True only for text that Long.parseLong accepts, meaning an optional sign and digits within
     * the long range. So "+12" passes, while "1 2", "", null and a 20-digit number throw
     * NumberFormatException and give false.
     */
    public static boolean isNumeric(String str) {
        try
        {
            long l = Long.parseLong(str);
            return true;
        }
        catch(NumberFormatException nfe)
        {
            return false;
        }
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /** Whole seconds of a length in milliseconds. */
    public static int toSeconds(long millis) {
        return (int) (millis / 1000);
    }

    public static String jidToNumber(String jid) {
        return AppUtils.stripServerDomain(jid);
    }

    /** The number written with the digits of the device language. */
    public static String localizeNumber(String number) {
        if (number == null) {
            return null;
        }
        // Each ASCII digit is shifted onto the default locale's zero digit, so '3' becomes zero +
        // 3; any other character passes through unchanged.
        char zero = java.text.DecimalFormatSymbols.getInstance().getZeroDigit();
        StringBuilder localized = new StringBuilder(number.length());
        for (char c : number.toCharArray()) {
            localized.append(c >= '0' && c <= '9' ? (char) (zero + (c - '0')) : c);
        }
        return localized.toString();
    }

    public static void applySpans(StringBuilder builder, Spanned spanned) {
        UiUtils.replaceImageSpansWithCentered(builder, spanned);
    }

    /** Sets the text with every match of the search text, in any case, highlighted. */
    public static void highlightSearchText(TextView view, String text, String searchText, TextView.BufferType type) {
        if (view == null) {
            return;
        }
        if (text == null || searchText == null || searchText.isEmpty()) {
            view.setText(text, type);
            return;
        }
        android.text.SpannableString spannable = new android.text.SpannableString(text);
        // The offsets found in lowerText are applied to text, so they line up only while
        // default-locale lowercasing keeps every character's length.
        String lowerText = text.toLowerCase();
        String lowerSearch = searchText.toLowerCase();
        int start = lowerText.indexOf(lowerSearch);
        while (start >= 0) {
            // CharacterStyle.wrap makes a fresh span for each match; setting the same span object
            // twice on one spannable would only move it to the last range.
            spannable.setSpan(android.text.style.CharacterStyle.wrap(highlightSpanAlt), start, start + lowerSearch.length(),
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The search resumes after the whole match, so overlapping matches are not marked:
            // "aa" in "aaa" marks only 0 to 2.
            start = lowerText.indexOf(lowerSearch, start + lowerSearch.length());
        }
        view.setText(spannable, type);
    }

    /** A phone number as typed: 4 to 15 digits, an optional plus, spaces, dashes and brackets. */
    public static boolean isValidNumber(String phone) {
        // Spaces, dashes and brackets are removed before matching: "+1 (555) 123-4567" becomes
        // "+15551234567", 11 digits, which is valid, while "12-3" leaves 3 digits and fails.
        return phone != null && phone.replaceAll("[\\s\\-()]", "").matches("\\+?\\d{4,15}");
    }

    /**
     * Sets the text with the buffer type given; the watcher, when given, does not hear the change.
     */
    public static void setText(TextView view, CharSequence text, android.text.TextWatcher watcher, TextView.BufferType type) {
        if (view == null) {
            return;
        }
        if (watcher != null) {
            view.removeTextChangedListener(watcher);
        }
        view.setText(text, type);
        // The watcher is added back only after setText, so it still hears the edits that come
        // later.
        if (watcher != null) {
            view.addTextChangedListener(watcher);
        }
    }

    /**
     * The whole value must be made of characters from the class, so an empty string matches. The
     * pattern is compiled again on each call.
     */
    public static boolean isUrlSafe(String value) {
        return Pattern.compile("[a-zA-Z0-9=+,-_.~*]*").matcher(value).matches();
    }

    /**
     * Rewrites the digits with the default locale's digits, keeping a leading plus and the leading
     * zeros that parsing drops. "+0044" parses to 44, so zeros = 4 - 2 = 2, and with ASCII digits
     * this gives "+0044" again. Text that doesn't parse as a long, such as one with spaces or a
     * second plus, comes back unchanged.
     */
    public static String normalizePhoneNumber(String phoneNumber) {
        if(phoneNumber != null) {
            boolean hasPlus = phoneNumber.startsWith("+");
            String phoneNumberWoPlus = hasPlus ? phoneNumber.substring(phoneNumber.indexOf("+") + 1, phoneNumber.length()) : phoneNumber;
            try {
                long number = Long.parseLong(phoneNumberWoPlus);
                String num = String.valueOf(number);
                int zeros = phoneNumberWoPlus.length() - num.length();
                NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
                // With grouping off, large numbers are not split by locale separators, such as
                // commas between thousands.
                format.setGroupingUsed(false);
                num = format.format(number);
                if (zeros > 0) {
                    // The padding zero is formatted too, so it uses the same digit set as the rest
                    // of the number.
                    String zero = format.format(0);
                    for (int i =0; i < zeros; ++i) {
                        num = zero + num;
                    }
                }
                phoneNumber = hasPlus ? ("+" + num) : num;
            } catch (java.lang.NumberFormatException e) {
            }
        } else {
            phoneNumber = null;
        }
        return phoneNumber;
    }

    /**
     * A null context gives null; a null or unknown label falls back to the mobile title.
     */
    public static String getPhoneLabel(String phoneLabel, Context ctx) {
        String ret = null;
        if(ctx == null) return ret;
        if(phoneLabel == null) {
            ret = ctx.getString(R.string.title_mobile);
        } else {
            switch(phoneLabel) {
                case "main":
                    ret = ctx.getString(R.string.title_main);
                    break;
                case "mobile":
                    ret = ctx.getString(R.string.title_mobile);
                    break;
                case "home":
                    ret = ctx.getString(R.string.title_home);
                    break;
                case "work":
                    ret = ctx.getString(R.string.title_work);
                    break;
                case "fax_home":
                    ret = ctx.getString(R.string.title_home_fax);
                    break;
                case "fax_work":
                    ret = ctx.getString(R.string.title_work_fax);
                    break;
                case "pager":
                    ret = ctx.getString(R.string.title_pager);
                    break;
                case "other":
                    ret = ctx.getString(R.string.title_other);
                    break;
                default:
                    ret = ctx.getString(R.string.title_mobile);
            }
        }
        return ret;
    }

    /**
     * Returns 0 for null, for text with no digit or hyphen, or when the first run fails to parse,
     * such as a lone "-" or a value beyond int range; the last two cases are logged. "Room 12,
     * floor 3" gives 12.
     */
    public static Integer parseFirstInt(String str) {
        Integer ret = 0;
        if (str == null) {
            return ret;
        }
        try {
            Matcher m = NUMBER_PATTERN.matcher(str);
            if (m.find()) {
                ret = Integer.parseInt(m.group(0));
            }
        } catch (Exception e) {
            Logger.error("parseInt", e.getMessage());
        }
        return ret;
    }

    /**
     * Same rules as parseFirstInt, but over the long range.
     */
    public static Long parseFirstLong(String str) {
        Long ret = 0l;
        if (str == null) {
            return ret;
        }
        try {
            Matcher m = NUMBER_PATTERN.matcher(str);
            if (m.find()) {
                ret = Long.parseLong(m.group(0));
            }
        } catch (Exception e) {
            Logger.error("parseLong", e.getMessage());
        }
        return ret;
    }

    /**
     * Uses the system density, with float division before rounding: 110 px at density 2.75 gives
     * 40.
     */
    public static int pxToDp(int px)
    {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return Math.round(px / displayMetrics.density);
    }

    /**
     * Truncates toward zero through dpToPxInt, unlike dpToPxCeil, which rounds up.
     */
    public static int dpToPx(int dp) {
        return dpToPxInt(dp);
    }

    public static int msToSeconds(int ms) {
        return msToSeconds((long) ms);
    }

    /**
     * Anything under 700 ms gives 0; from there it rounds to the nearest second, so 700 gives 1,
     * 1499 gives 1 and 1500 gives 2.
     */
    public static int msToSeconds(long ms) {
        if(ms < 700l) return 0;
        return Math.round(ms / 1000f);
    }

    public static void lockOrientation(Activity act) {
        // Portrait is requested on every API level except 26, where the orientation is left as it
        // is.
        if (Build.VERSION.SDK_INT != 26) {
            act.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Scales a 16-bit amplitude (at most 32767) onto 0 to 255: 16384 gives 127. The int cast
     * truncates before abs, so a negative input gives the level of its magnitude.
     */
    public static int amplitudeToLevel(double amplitude) {
        amplitude = Math.abs((int)(amplitude / 32767.0 * 255.0));
        return (int)amplitude;
    }

    public static float spToPx(Resources resources, float sp) {
        return sp * resources.getDisplayMetrics().scaledDensity;
    }

    public static float spToPxDefault(float sp) {
        return sp * MainApplication.Companion.getContext().getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * The product is truncated, so 14 sp at a scaled density of 2.75 gives 38, not 38.5.
     */
    public static int spToPxInt(int sp) {
        return (int)(sp * MainApplication.Companion.getContext().getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * When offline, this only shows a not-connected toast. Otherwise it shows a progress dialog
     * and moves the work to AsyncTask's thread pool: a partial reset goes through
     * checkAndResetAccount, and a full one asks the server to delete the account. A failed or null
     * server result dismisses the dialog and clears nothing; success hands over to
     * clearAllUserData.
     */
    private static void runAccountReset(
            final Activity act,
            final boolean full,
            final ProgressCallback callback) {
        if (NotificationHelper.getInstance().getNetworkService().isConnected()) {
            // Only a full delete gets a dialog title; a partial reset shows the wait message
            // alone.
            final String txt = full ? act.getResources().getString(R.string.deleting_account) : "";
            ProgressDialogUtils.showProgressDialog(
                    act, txt, act.getResources().getString(R.string.please_wait), true);
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                if (!full) {
                    checkAndResetAccount(act, callback);
                } else {
                    ServiceResult<String> result =
                            HttpServiceImpl.getInstance().deleteAccount(
                                    AppUtils.getIdentityUsername());
                    if (result == null || !result.isOk()) {
                        ProgressDialogUtils.dismissProgressDialog();
                    } else {
                        clearAllUserData(act, callback);
                    }
                }
            });
        } else {
            BaseZangiFragment.showCustomToastRes(MainApplication.Companion.getContext(), R.string.not_connected);
        }
    }

    /**
     * Package-level entry point that clearAllUserData uses to remove the user's own avatar and
     * profile.
     */
    static void clearOwnAvatar() {
        clearCurrentUserAvatar();
    }

    /**
     * Looks up the platform's status_bar_height dimension by name; when that identifier isn't
     * found, the height is 0.
     */
    public static int getStatusBarHeight() {
        int result = 0;
        Resources res = MainApplication.Companion.getContext().getResources();
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Walks from the end so that deleting a character doesn't shift the ones still to be checked.
     * With plusAllowed, a plus is kept wherever it sits: "+1 (23)+4" gives "+123+4". Null input
     * gives null.
     */
    public static String stripNonDigits(String input, boolean plusAllowed){
        if (input == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder( input );
        String accept = "0123456789";
        if (plusAllowed) accept += "+";
        for (int i = sb.length()-1; i >= 0; i--){
            if (!accept.contains(sb.substring(i,i+1))){
                sb.deleteCharAt(i);
            }
        }
        return sb.toString();
    }

    /**
     * Scales the bitmap to a square of the size AvatarManager gives for the type. It then paints
     * an opaque circle and draws the bitmap over it with SRC_IN, so only pixels inside the circle
     * survive. The circle's color serves only as coverage and never shows.
     */
    public static Bitmap toCircleAvatar(Bitmap bitmap, AvatarSizeType avatarSizeType) {

        if (bitmap == null)
            return null;

        Bitmap resampled = Bitmap.createScaledBitmap(bitmap, AvatarManager.INSTANCE.getAvatarSize(avatarSizeType), AvatarManager.INSTANCE.getAvatarSize(avatarSizeType), true);
        Bitmap output = Bitmap.createBitmap(resampled .getWidth(),resampled .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, resampled.getWidth(), resampled.getHeight());

        paint.setAntiAlias(true);
        // Clears the canvas to transparent, so everything outside the circle ends up with zero
        // alpha.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(resampled.getWidth() / 2, resampled.getHeight() / 2,
                resampled.getWidth() / 2, paint);
        // The mode is set after the circle is drawn and before the bitmap, because SRC_IN keeps
        // the source only where the destination already has coverage.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(resampled, rect, rect, paint);
        return output;
    }

    /**
     * Statuses without a case give an empty string; a null status throws in the switch.
     */
    public static String getCallStatusLabel(CallStatus status, Context ctx) {
        String ret;
        switch (status) {
            case INCOMING:
                ret = ctx.getString(R.string.status_incoming);
                break;
            case CALL_OUT:
                ret = ctx.getString(R.string.call_out);
                break;
            case OUTGOING:
                ret = ctx.getString(R.string.status_outgoing);
                break;
            case CALLBACK:
                ret = ctx.getString(R.string.status_callback);
                break;
            case CANCELED:
                ret = ctx.getString(R.string.status_canceled);
                break;
            case MISSED:
                ret = ctx.getString(R.string.status_missed);
                break;
            case FAILED:
                ret = ctx.getString(R.string.status_failed);
                break;
            default:
                ret = "";
        }
        return ret;
    }

    // Decodes "=XX" hex escapes; returns null when an escape is malformed or cut off
    public static byte[] decodeQuotedPrintable(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        for (int i = 0; i < bytes.length; i++) {
            byte current = bytes[i];
            if (current == '=') {
                try {
                    // Both ++i steps move past the two hex digits, so the loop carries on after
                    // the escape: "=4F" writes (4 << 4) + 15 = 79. An escape cut off at the end
                    // runs past the array, and the catch turns that into null.
                    int high = Character.digit((char) bytes[++i], 16);
                    int low = Character.digit((char) bytes[++i], 16);
                    if (high < 0 || low < 0) {
                        return null;
                    }
                    buffer.write((char) ((high << 4) + low));
                } catch (Exception e) {
                    return null;
                }
            } else {
                buffer.write(current);
            }
        }
        byte[] decoded = buffer.toByteArray();
        try {
            buffer.close();
        } catch (Exception e) {
        }
        return decoded;
    }

    /**
     * Reads the push token and the database name before anything is cleared, because the
     * background step wipes the preferences that hold them. callback.onStart runs on the calling
     * thread, which in runAccountReset is a pool thread. The first failing background step skips
     * the rest and is only logged. onPostExecute still runs in that case: it logs the user out,
     * restarts MainActivity in a fresh task and kills the process.
     */
    private static void clearAllUserData(final Context context, final ProgressCallback callback) {
        final String pushToken = ZangiEngine.getInstance().getPreferences().getString(
                PrefKeys.identity, "");
        // the open helper's own file: one opened before sign-up keeps the name it had then
        final String dbName = ZangiDatabaseHelper.factory.obtain(context).getDatabaseName();
        if (callback != null) {
            callback.onStart();
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    CacheCleaner.instance.clearCache(context);
                    HttpServiceImpl.getInstance().unRegisterPushNotification(pushToken, false);
                    NotificationHelper.getInstance().getStorage().getCache().clear();
                    // The preference file name uses the current profile's key, so this must run
                    // before clearOwnAvatar, which removes that profile.
                    String preferenceName = AppConstants.hashMapFromPreferenceKey + ZangiEngine.getInstance().getProfileManager().getCurrentProfile().getKey();
                    context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit().clear().apply();
                    UiHelper.clearOwnAvatar();
                    // The app preferences are cleared only here, after pushToken was read at the
                    // start of the method.
                    ZangiEngine.getInstance().getPreferences().clear();
                    NotificationHelper.getInstance().cancelAllNotifications();
                    HttpServiceImpl.getInstance().stop();
                    NotificationHelper.getInstance().resetState();
                    // The database is deleted last, after the HTTP service has stopped and the
                    // notification state has been reset.
                    ZangiDatabaseHelper.factory.deleteDatabase(context, dbName);
                } catch (Exception e) {
                    Logger.error(UiHelper.TAG, "Error" + e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // The progress dialog is dismissed only when the context is a
                // BaseFragmentActivity; the restart below happens either way.
                if (context instanceof BaseFragmentActivity) {
                    ((BaseFragmentActivity) context).runOnUiThread(ProgressDialogUtils::dismissProgressDialog);
                }
                AccountManager.INSTANCE.setLoggedOut(true);
                NotificationHelper.getInstance().getStorage().setWasImported(false);
                NotificationHelper.getInstance().setCurrentChat(null);
                Intent i = new Intent(MainApplication.Companion.getContext(), MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainApplication.Companion.getContext().startActivity(i);
                // Killing the process straight after startActivity means the new MainActivity
                // starts in a fresh process and no static state survives.
                android.os.Process.killProcess(android.os.Process.myPid());

            }
        }.executeOnExecutor(MainApplication.Companion.getMainExecutor());
    }

    /**
     * Deletes the stored avatar only when the profile has no image set. After that, in every case,
     * it deletes the directory named by getMyJid, drops the cached images and removes both the
     * contact and the profile for the user's id.
     */
    private static void clearCurrentUserAvatar() {
        final String userJid = AppUtils.getIdentityDisplayName();
        if (TextUtils.isEmpty(ProfileService.getInstance().findProfile(userJid).getImg())) {
            NotificationHelper.getInstance().getProfileManager().deleteAvatar(userJid);
            ImageLoader.getImageCache().removeBitmap(userJid);
        }
        final File profileDirectory =
                new File(NotificationHelper.getInstance().getProfileManager().getMyJid());
        FileUtils.deleteRecursively(profileDirectory);
        ProfileService.getInstance().setFlag(userJid, true);
        ProfileService.getInstance().setFlag(userJid, false);
        AvatarManager.INSTANCE.removeProfileImageCache(userJid, null);
        AvatarLoader.INSTANCE.removeBitmap(userJid);
        NotificationHelper.getInstance().getContactService().removeContact(userJid);
        ZangiEngine.getInstance().getProfileManager().removeProfile(userJid);
}

    /**
     * Uses request code 1007. When requestPermissions returns true, the reset starts right away;
     * otherwise the listener starts it when it is called with more set to false.
     */
    public static void requestPermissionAndReset(
            final Activity act,
            final boolean full,
            final ProgressCallback callback) {
        if (PermissionHelper.requestPermissions(act,
                1007,
                true,
                (permissions, more) -> {
                    if (!more) {
                        runAccountReset(act, full, callback);
                    }
                })) {
            runAccountReset(act, full, callback);
        }
    }

    /**
     * Runs on the pool thread. It sends a profile edit with empty fields and clears data only when
     * the response body reads "true", ignoring case; any other outcome just dismisses the dialog.
     */
    private static void checkAndResetAccount(
            final Activity act,
            final ProgressCallback callback) {
        ServiceResult<Boolean> result =
                HttpServiceImpl.getInstance().editProfile("", "", "", false);
        if (result == null || !result.isOk()) {
            ProgressDialogUtils.dismissProgressDialog();
        } else {
            if (result.getBody().toString().equalsIgnoreCase("true")) {
                clearAllUserData(act, callback);
            } else {
                ProgressDialogUtils.dismissProgressDialog();
            }
        }
    }


    /**
     * Rounds up, so any nonzero fraction adds a pixel: 1 dp at density 2.75 gives 3.
     */
    public static int dpToPxCeil(float dpValue) {
        if (dpValue == 0.0f) {
            return 0;
        }
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int)Math.ceil(displayMetrics.density * dpValue);

    }

    /**
     * The added 0.5 makes a later int cast round to the nearest pixel, so the float itself is half
     * a pixel high: 10 dp at density 2.0 gives 20.5.
     */
    public static float dpToPx(Resources resources, float dp) {
        final float scale = resources.getDisplayMetrics().density;
        return dp * scale + 0.5f;
    }

    public static float dpToPxSystem(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Converts with the given resources' metrics and truncates: 3 dp at 2.75 gives 8.
     */
    public static int dpToPxTypedValue(float dp,Resources resources) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
    }

    /**
     * Uses the system density and truncates: 3 dp at 2.75 is 8.25, which becomes 8.
     */
    public static int dpToPxInt(int dp) {
        return (int)(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Makes a new mapper on each call; when serialization fails, the error is logged and the
     * result is null.
     */
    public static String toJson(ProfileSearchObject object) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        String json = null;
        try {
            json = mapper.writeValueAsString(object);
        } catch (IOException e) {
            Logger.errorWithThrowable(TAG,e.getMessage(), e);
        }
        return json;
    }

    /**
     * MediaRecorder.getMaxAmplitude reports the peak since its previous call, so each call here
     * starts a new measuring window. A null recorder reads as 0.
     */
    public static double getRecorderAmplitude(MediaRecorder mediaRecorder) {
        if (mediaRecorder != null) {
            return mediaRecorder.getMaxAmplitude();
        } else {
            return 0.0;
        }
    }

    /**
     * Exponential smoothing with weight 0.6 on the new reading. Starting from 0, a reading of 1000
     * gives 600, and a second reading of 1000 gives 840; a null recorder then decays it to 336.
     * The state is static, so it carries over between recordings and callers.
     */
    public static double getSmoothedAmplitude(MediaRecorder mediaRecorder) {
        double a = 0.6;
        smoothedAmplitude = a * getRecorderAmplitude(mediaRecorder) + smoothedAmplitude * (1 - a);
        return smoothedAmplitude;
    }

    /**
     * The identifier must parse as a long contact id and asks for the high-resolution photo. When
     * the contact has no photo, the result is null, and any other failure prints the stack trace
     * and gives null too.
     */
    private static Bitmap loadContactPhoto(String identifier, Context context) {
        try {
            long contactId = Long.valueOf(identifier);
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri, true);
            Bitmap photo = null;
            if (input != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
                photo = BitmapFactory.decodeStream(input, null, options);
                input.close();
            }
            return photo;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Decodes to ARGB_8888; a missing or unreadable file prints the stack trace and gives null.
     */
    public static Bitmap decodeFileBitmap(String filePath) {
        Bitmap f = null;
        try {
            File file = new File(filePath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            FileInputStream fis = new FileInputStream(file);
            f = BitmapFactory.decodeStream(fis, null, options);
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return f;
    }

    /**
     * Same circle mask as toCircleAvatar, but at the bitmap's own size. The radius is half the
     * width and the circle is centered, so on a taller bitmap the top and bottom bands stay
     * transparent.
     */
    public static Bitmap toCircleBitmapNoScale(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(bitmap.getWidth()/ 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Uses the application context's default display, and unlike getDisplaySize it doesn't remove
     * the status bar height.
     */
    public static Point getDisplaySizePoint() {
        WindowManager windowManager = (WindowManager)MainApplication.Companion.getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        return point;
    }

    /**
     * Reads "flags/" plus the lowercased ISO code plus ".png", so "US" opens flags/us.png. A
     * missing asset is logged and leaves the stream null, and decodeStream on a null stream gives
     * null.
     */
    public static Bitmap loadFlagFromAssets(String isoCode) {
        AssetManager assetManager = MainApplication.Companion.getContext().getAssets();
        InputStream in = null;
        try {
            in = assetManager.open("flags/" + isoCode.toLowerCase() + ".png");
        } catch (IOException e) {
            Logger.error(TAG, "getFlagFromAssets EX = " + e.toString());
        }
        Bitmap bmp = null;
        try {
            bmp = BitmapFactory.decodeStream(in);
            if (in != null) {
                in.close();
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.toString());
        }
        return bmp;
    }

    public static int getDisplayHeight(FragmentActivity activity) {

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        return height;
    }

    /**
     * Converts centimetres to inches by dividing by 2.54, then multiplies by the x or y DPI: 1 cm
     * at 420 dpi is about 165.4 px. When no window manager or display is found, the metrics stay
     * zero and so does the result.
     */
    public static float cmToPx(float cm, boolean wFromDpi)
    {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager)MainApplication.Companion.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                display.getMetrics(dm);
            }
        }
        return  cm / 2.54f * (wFromDpi ? dm.xdpi : dm.ydpi);
    }

    /**
     * Null gives an empty string. A value with "@" keeps only the part before the first "@", so
     * "123@host" gives "+123".
     */
    public static String addPlusPrefix(String jid)
    {
        if(jid == null) {
            return "";
        }
        if (jid.contains("@")){
            return  "+" + jid.substring(0,jid.indexOf("@"));
        }
        return "+" + jid;
    }

    /**
     * With one number, it tries the stored avatar file for that number without its plus. For a
     * contact, it then tries the phone photo under defaultValue, or when that is empty, under the
     * first number's contact identifier, but only when the contact service knows that id. With
     * several numbers, the first avatar file found wins. The contact fallback then needs a known
     * contact whose getPpUriSuffix is set.
     */
    public static Bitmap loadAvatarBitmap(List<ContactNumber> numbers, String defaultValue, Context context, boolean isContact) {
        Bitmap imageBitmap = null;
        if (numbers == null || numbers.isEmpty()) {
            return imageBitmap;
        }
        if (numbers.size() == 1) {
            String numid = numbers.get(0).getNumber().replace("+","");
            imageBitmap = BitmapFactory.decodeFile(NotificationHelper.getInstance().getProfileManager().getAvatarPath(numid), new BitmapFactory.Options());
            if (imageBitmap == null && isContact) {
                String identifier = defaultValue;
                // An empty defaultValue means the identifier has to come from the numbers' own
                // contacts.
                if (identifier.equals("")) {
                    for (ContactNumber cn : numbers) {
                        if (cn.getFirstContact() != null) {
                            identifier = cn.getFirstContact().getIdentifire();
                            break;
                        }
                    }
                }
                if (!identifier.equals("") && ZangiEngine.getInstance().getContactService().findContact(identifier) != null) {
                    imageBitmap = loadContactPhoto(identifier, context);
                }
            }
        } else if (numbers.size() > 1) {
            for (int i = 0; i < numbers.size(); ++i) {
                String numid = numbers.get(i).getNumber().replace("+","");
                imageBitmap = BitmapFactory.decodeFile(NotificationHelper.getInstance().getProfileManager().getAvatarPath(numid), new BitmapFactory.Options());
                if (imageBitmap != null) break;
            }
            if (imageBitmap == null && isContact) {
                if (!defaultValue.equals("")) {
                    Contact c = ZangiEngine.getInstance().getContactService().findContact(defaultValue);
                    if (c != null && c.getPpUriSuffix() != null) {
                        imageBitmap = loadContactPhoto(defaultValue, context);
                    }
                } else {
                    String identifier = "";
                    // The identifier keeps its last value when a later number has no contact, so
                    // an identifier that already failed can be tried again.
                    for (int i = 0; i < numbers.size(); ++i) {
                        if (numbers.get(i).getFirstContact() != null) {
                            identifier = numbers.get(i).getFirstContact().getIdentifire();
                        }
                        if (!identifier.equals("") && ZangiEngine.getInstance().getContactService().findContact(identifier) != null && ZangiEngine.getInstance().getContactService().findContact(identifier).getPpUriSuffix() != null) {
                            imageBitmap = loadContactPhoto(identifier, context);
                            if (imageBitmap != null) break;
                        }
                    }
                }
            }
        }
        return imageBitmap;
    }

    public static String passThrough(String value) { return value; }

    public static int getAvatarRadius() {
        return 30;
    }

}
