package com.zalrebex.runo.utils;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;

import com.zalrebex.runo.extended.SmileSpan;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.core.model.sms.Conversation;

import android.support.v4.util.Pair;

import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Day comparisons of message times, and message text to HTML: smile codes become
 * &lt;img src="code"&gt; tags (drawn by HtmlImageGetter), links become &lt;a&gt; tags.
 */
public final class DateUtils {

    private static final Pattern ANCHOR = Pattern.compile("<a href=\"([^\"]*)\">(.*?)</a>");

    private DateUtils() {
    }

    private static Calendar day(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar;
    }

    public static boolean isSameDay(long first, long second) {
        Calendar a = day(first);
        Calendar b = day(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isDifferentDay(long first, long second) {
        return !isSameDay(first, second);
    }

    /**
     * The start (local midnight) of the day of a time given in milliseconds or in seconds, in
     * milliseconds.
     */
    public static long convertTime(long time) {
        long millis = time < 100000000000L ? time * 1000 : time;
        Calendar calendar = day(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** Fills in the contact of a one-to-one conversation from the address book; null stays null. */
    public static Conversation formatConversation(Conversation conversation) {
        if (conversation != null && !conversation.isGroup() && conversation.getContact() == null) {
            conversation.setContact(CoreEngine.getInstance().getContactService().getContactByNumber(conversation.getPhoneNumber()));
        }
        return conversation;
    }

    /**
     * Writes the message as HTML into out (text escaped, line breaks as &lt;br&gt;, smile codes as
     * img tags). True when the message holds a smile, so that HTML is needed to draw it.
     */
    public static boolean replaceSmiles(String message, StringBuilder out) {
        out.setLength(0);
        if (message == null) {
            return false;
        }
        List<Pair<Integer, String>> smiles = new SmileProvider().getSmiles();
        boolean found = false;
        int i = 0;
        while (i < message.length()) {
            String code = null;
            for (Pair<Integer, String> smile : smiles) {
                if (message.startsWith(smile.second, i) && (code == null || smile.second.length() > code.length())) {
                    code = smile.second;
                }
            }
            if (code != null) {
                out.append("<img src=\"").append(TextUtils.htmlEncode(code)).append("\">");
                i += code.length();
                found = true;
            } else {
                char c = message.charAt(i);
                if (c == '\n') {
                    out.append("<br>");
                } else {
                    out.append(TextUtils.htmlEncode(String.valueOf(c)));
                }
                i++;
            }
        }
        return found;
    }

    public static boolean convertToHtml(String message, StringBuilder out) {
        return replaceSmiles(message, out);
    }



    /** The message as HTML with its smiles as img tags. */
    public static String prepareHtml(String message) {
        StringBuilder out = new StringBuilder();
        replaceSmiles(message, out);
        return out.toString();
    }

    /** The message as HTML with smiles as img tags and web links as anchors. */
    public static String convertLinks(String message) {
        String html = prepareHtml(message);
        Matcher matcher = Patterns.WEB_URL.matcher(html);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String url = matcher.group();
            String href = url.contains("://") ? url : "http://" + url;
            matcher.appendReplacement(out, Matcher.quoteReplacement("<a href=\"" + href + "\">" + url + "</a>"));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /** Appends "title url" for each anchor of the HTML, one per line. */
    public static void collectTitlesAndUrls(String html, StringBuilder out) {
        Matcher matcher = ANCHOR.matcher(html);
        while (matcher.find()) {
            out.append(matcher.group(2)).append(' ').append(matcher.group(1)).append('\n');
        }
    }

    /**
     * Puts the text into out with each smile code covered by a SmileSpan. True when it holds a
     * smile.
     */
    public static boolean applyMarkup(String text, SpannableStringBuilder out, Resources resources) {
        out.clear();
        if (text == null) {
            return false;
        }
        out.append(text);
        boolean found = false;
        for (Pair<Integer, String> smile : new SmileProvider().getSmiles()) {
            int start = text.indexOf(smile.second);
            while (start >= 0) {
                Drawable drawable = resources.getDrawable(smile.first);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                out.setSpan(new SmileSpan(drawable, smile.second), start, start + smile.second.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                found = true;
                start = text.indexOf(smile.second, start + smile.second.length());
            }
        }
        return found;
    }
}
