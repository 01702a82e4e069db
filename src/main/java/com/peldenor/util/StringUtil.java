/*
 * Static helpers for text: locale lookup, character checks on input strings, localized weekday
 * names, cutting text to what fits in a TextView's lines, counting newline-separated lines and
 * making random alphanumeric strings.
 */
package com.peldenor.util;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.Patterns;
import android.widget.TextView;

import com.peldenor.dongnaemon.android.R;

import java.util.Locale;
import java.util.Random;

public class StringUtil {
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one.
     */
    private static final int[] WEEKDAYS = {
            R.string.weekday_1, R.string.weekday_2, R.string.weekday_3, R.string.weekday_4,
            R.string.weekday_5, R.string.weekday_6, R.string.weekday_7
    };
    /**
     * 62 characters, each equally likely to be picked.
     */
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random RANDOM = new Random();

    public static Locale getLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    public static String getLanguage(Context context) {
        return getLocale(context).getLanguage();
    }

    public static boolean hasSpace(String s) {
        for (int i = 0; i < s.length(); i++) {
            // An empty string has no characters to test, so it gives false.
            if (Character.isWhitespace(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEmailAddress(String s) {
        return Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }

    /**
     * True when s holds anything but letters (Hangul included) and digits.
     */
    public static boolean hasSpecialChar(String s) {
        for (int i = 0; i < s.length(); i++) {
            // For example, "ab_1" gives true because of the underscore, while "" gives false.
            if (!Character.isLetterOrDigit(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Short localized name of a Calendar.DAY_OF_WEEK value (Calendar.SUNDAY = 1).
     */
    public static String getWeekDay(Context context, int dayOfWeek) {
        // Calendar.MONDAY (2) reads WEEKDAYS[1]. A value outside 1 to 7 throws
        // ArrayIndexOutOfBoundsException.
        return context.getString(WEEKDAYS[dayOfWeek - 1]);
    }

    public static String getMaxlineText(String text, TextView view, int maxLines) {
        // The usable text width is the view's width minus its left and right padding.
        int width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        // A view that has not been laid out yet has width 0, so the screen width is used instead.
        if (width <= 0) {
            width = view.getResources().getDisplayMetrics().widthPixels;
        }
        return getMaxlineText(text, view, maxLines, width);
    }

    /**
     * The start of text that fits in maxLines lines of the view's font at the given width.
     */
    public static String getMaxlineText(String text, TextView view, int maxLines, int maxWidth) {
        if (text == null) {
            return "";
        }
        // Math.max keeps the layout width at least 1 px.
        StaticLayout layout = new StaticLayout(text, view.getPaint(), Math.max(maxWidth, 1),
                Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        if (layout.getLineCount() <= maxLines) {
            return text;
        }
        return text.substring(0, layout.getLineEnd(maxLines - 1)).trim();
    }

    public static int getLineCount(String text) {
        if (text == null) {
            return 0;
        }
        // The limit -1 keeps trailing empty parts, so "a\n" counts 2 lines and "" counts 1.
        return text.split("\n", -1).length;
    }

    public static String getRandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Draws one index in [0, 62) per character.
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
