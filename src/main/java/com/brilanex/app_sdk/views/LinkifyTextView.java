package com.brilanex.app_sdk.views;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TextView that turns every match of the registered patterns into a clickable span. A click
 * reports the matched text to the listener.
 */
public class LinkifyTextView extends TextView {

    public static final Pattern MENTION_PATTERN = Pattern.compile("(@[a-zA-Z0-9_]+)");
    public static final Pattern HASHTAG_PATTERN = Pattern.compile("(#[a-zA-Z0-9_-]+)");
    /**
     * Matches http or https in any letter case. A match stops at a space, comma, quote, '>', ']'
     * or ')', and its last character cannot be a period, so a period that ends a sentence is left
     * out.
     */
    public static final Pattern URL_PATTERN 	= Pattern.compile("([Hh][tT][tT][pP][sS]?:\\/\\/[^ ,'\">\\]\\)]*[^\\. ,'\">\\]\\)])");

    public interface OnTextLinkClickListener {
        void onLinkClick(View view, String matchedText);
    }

    private SpannableString spannable;
    private ArrayList<LinkMatch> matches = new ArrayList<>();
    OnTextLinkClickListener linkListener;

    private ArrayList<Pattern> patterns = new ArrayList<>();

    public LinkifyTextView(Context context) {
        super(context, null);
    }

    /**
     * Removing first means a pattern that was already added moves to the end instead of being
     * stored twice.
     */
    public void addLinkPattern(Pattern pattern) {
        patterns.remove(pattern);
        patterns.add(pattern);
    }

    /**
     * Patterns are applied in the order they were added. Overlapping matches each get their own
     * span. The matches of an earlier text are dropped first.
     */
    public void setLinkText(String text) {
        spannable = new SpannableString(text);
        matches.clear();
        for (Pattern pattern : patterns) {
            findMatches(matches, spannable, pattern);
        }
        for (int i = 0; i < matches.size(); i++) {
            LinkMatch match = matches.get(i);
            spannable.setSpan(match.span, match.start, match.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(spannable);
        MovementMethod m = getMovementMethod();
        // ClickableSpan only receives taps with a LinkMovementMethod. It is installed only when
        // links are clickable.
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            if (getLinksClickable()) {
                setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    /**
     * set listener to receive callbacks on link clicks
     * @param listener
     */
    public void setOnTextLinkClickListener(OnTextLinkClickListener listener) {
        linkListener = listener;
    }

    /**
     * Adds a clickable match to the list for every occurrence of the pattern in the text
     *
     * @param matches the list receiving the matches
     * @param sp      the text to search
     * @param pattern the pattern to look for
     */
    private final void findMatches(ArrayList<LinkMatch> matches, Spannable sp, Pattern pattern) {
        Matcher matcher = pattern.matcher(sp);
        while (matcher.find()) {
            int matchStart = matcher.start();
            int matchEnd = matcher.end();
            LinkMatch lm = new LinkMatch();
            lm.text = sp.subSequence(matchStart, matchEnd);
            lm.span = new LinkSpan(lm.text.toString());
            lm.start = matchStart;
            lm.end = matchEnd;
            matches.add(lm);
        }
    }

    public class LinkSpan extends ClickableSpan {
        private String text;
        public LinkSpan(String string) {
            text = string;
        }
        @Override
        public void onClick(View widget) {
            // linkListener must be set before any link can be tapped.
            linkListener.onLinkClick(widget, text);
        }
    }

        class LinkMatch {
        CharSequence text;
        LinkSpan span;
        int start;
        int end;
    }
}
