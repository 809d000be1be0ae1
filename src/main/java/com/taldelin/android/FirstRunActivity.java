/*
 * Shows a swipeable first-run walkthrough: a ViewPager linked to a row of tab dots, where each
 * page shows one introductory string with a phrase set in bold. The pager has one more page than
 * there are strings, and that last page builds no view. Page changes go to a FirstRunPageListener
 * built with this activity.
 */
package com.taldelin.android;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.taldelin.android.sideload.R;

import java.util.Locale;

public class FirstRunActivity extends AppCompatActivity {

    /**
     * The text and highlight arrays are read in parallel by page index, so both must keep the same
     * length and order.
     */
    static final int[] textIds = {
            R.string.first_run1, R.string.first_run2, R.string.first_run3,
            R.string.first_run4, R.string.first_run5, R.string.first_run6,
    };

    private static final int[] highlightIds = {
            R.string.first_run1_highlight1, R.string.first_run2_highlight1, R.string.first_run3_highlight1,
            R.string.first_run4_highlight1, R.string.first_run5_highlight1, R.string.first_run6_highlight1,
    };

    private ViewPager viewPager;

    /**
     * Returns the text with the first case-insensitive match of the phrase in bold. An empty or
     * all-blank phrase, or one that is not found, gives the text unstyled. Both strings are
     * lowered with Locale.US, so the match does not depend on the device locale. Example: text
     * "Tap Play now" and phrase "play" match at index 4, so characters 4 to 8 are bolded.
     */
    public static SpannableStringBuilder highlightText(String followingText, String phraseToHighlight) {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        if (phraseToHighlight.length() > 0 && !phraseToHighlight.trim().equals("")) {
            String followingTextLowerCase = followingText.toLowerCase(Locale.US);
            String phraseToHighlightLowerCase = phraseToHighlight.toLowerCase(Locale.US);

            int start = followingTextLowerCase.indexOf(phraseToHighlightLowerCase);
            int end = start + phraseToHighlightLowerCase.length();

            if (start >= 0 && end >= 0) {
                builder.append(followingText);
                builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);

                return builder;
            }
        }

        return builder.append(followingText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_first_run);

        viewPager = (ViewPager) findViewById(R.id.firstrun_view_pager);
        viewPager.setAdapter(new FirstRunPagerAdapter(this));
        viewPager.setOnPageChangeListener(new FirstRunPageListener(this, this));

        TabLayout tabDots = (TabLayout) findViewById(R.id.firstrun_tab_dots);
        tabDots.setupWithViewPager(viewPager, true);
    }

    public class FirstRunPagerAdapter extends PagerAdapter {
        private Context context;

        public FirstRunPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return FirstRunActivity.textIds.length + 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // The extra final page adds nothing to the container and returns null as its key.
            if (position == FirstRunActivity.textIds.length) {
                return null;
            }

            // The page is inflated with attachToRoot false and added by hand below, so the same
            // layout is both shown in the pager and returned as the key that destroyItem later
            // removes.
            ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.firstrun_content, collection, false);
            TextView text = layout.findViewById(R.id.firstrun_text);

            SpannableStringBuilder stringBuilder = FirstRunActivity.highlightText(
                    getString(textIds[position]),
                    getString(highlightIds[position]));

            text.setText(stringBuilder);

            collection.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View)view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is keyed by its own root view, which destroyItem relies on when it casts
            // the key back to a View.
            return view == object;
        }
    }
}
