/*
 * Drives the first-run walkthrough through Robolectric and also checks the highlight helper on its
 * own. The first test builds the activity and finds the page showing first_run1 among the pager's
 * children. It checks that page's single bold span, then jumps the pager to its last index and
 * expects a persisted flag, a started Home screen and a finishing activity. The second test calls
 * highlightText with a match in another case and with blank or absent phrases.
 */
package com.taldelin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.taldelin.android.sideload.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    @Test
    public void walkthroughShowsHighlightAndEndsAtHome() {
        final FirstRunActivity activity = Robolectric.buildActivity(FirstRunActivity.class).setup().get();
        final ViewPager pager = activity.findViewById(R.id.firstrun_view_pager);
        // The tab dots count one more than the text pages, so index textIds.length is the page
        // after the last text.
        assertEquals(FirstRunActivity.textIds.length + 1,
                ((TabLayout) activity.findViewById(R.id.firstrun_tab_dots)).getTabCount());

        Spanned page = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            final TextView text = pager.getChildAt(i).findViewById(R.id.firstrun_text);
            if (text.getText().toString().equals(activity.getString(R.string.first_run1))) {
                page = (Spanned) text.getText();
            }
        }
        assertEquals(activity.getString(R.string.first_run1_highlight1), bold(page));

        // Reaching that extra page ends the walkthrough; only bit 0x1 of the persist flags is
        // checked, so the other bits may hold anything.
        pager.setCurrentItem(FirstRunActivity.textIds.length);
        assertEquals(0x1, AppPreferences.getPersistFlags(activity) & 0x1);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void highlightIsCaseInsensitiveAndSkipsBlankOrMissingPhrases() {
        assertEquals("Play", bold(FirstRunActivity.highlightText("Tap Play now", "play")));
        for (final String phrase : new String[] {"", "  ", "stop"}) {
            // "" and "  " are blank and "stop" is absent; each must return the same text with no
            // span of any kind, not merely no bold one.
            final SpannableStringBuilder plain = FirstRunActivity.highlightText("Tap Play now", phrase);
            assertEquals("Tap Play now", plain.toString());
            assertEquals(0, plain.getSpans(0, plain.length(), Object.class).length);
        }
    }

    /** The one bold part of the text. */
    private static String bold(final Spanned text) {
        // Fails unless there is exactly one StyleSpan and it is bold; only then are the characters
        // it covers returned.
        final StyleSpan[] spans = text.getSpans(0, text.length(), StyleSpan.class);
        assertEquals(1, spans.length);
        assertEquals(Typeface.BOLD, spans[0].getStyle());
        return text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString();
    }
}
