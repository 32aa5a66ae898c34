/*
 * Shows the karma rules as a swipeable pager of nine chapters, each built from the same page
 * layout with its own logo, title and text. The slideLayouts array sets the page count for both
 * the adapter and the dot indicator, while the title and chapter string arrays and the drawables
 * named karma_rulez_logo_ plus the position are read by page position. Tapping the pager advances
 * one page, and each page change rebuilds the dots with the current one in red. Chapter text has
 * placeholders filled from the app's constant dictionary before it is displayed.
 */
package ru.zendavex.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;

public class KarmaRulezFragment extends BaseFragment {
    private ViewPager viewPager;
    private IntroSlidesPagerAdapter slidesViewPagerAdapter;
    private LinearLayout dotsLayout;
    private TextView[] dots;
    private int[] slideLayouts;

    private String[] karmaRulezChapterTitles;
    private String[] karmaRulezChapters;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        root = inflater.inflate(
                R.layout.fragment_karma_rulez, null);

        karmaRulezChapterTitles = getResources().getStringArray(R.array.karma_rulez_chapter_titles);
        karmaRulezChapters = getResources().getStringArray(R.array.karma_rulez_chapters);

        viewPager = (ViewPager) root.findViewById(R.id.view_pager);
        dotsLayout = (LinearLayout) root.findViewById(R.id.layoutDots);

        // one page layout per karma rules chapter
        slideLayouts = new int[]{
                R.layout.view_karma_rulez_page,
                R.layout.view_karma_rulez_page,
                R.layout.view_karma_rulez_page,
                R.layout.view_karma_rulez_page,
                R.layout.view_karma_rulez_page,
                R.layout.view_karma_rulez_page,
                R.layout.view_karma_rulez_page,
                R.layout.view_karma_rulez_page,
                R.layout.view_karma_rulez_page
        };

        // adding bottom dots
        addBottomDots(0);

        slidesViewPagerAdapter = new IntroSlidesPagerAdapter();
        viewPager.setAdapter(slidesViewPagerAdapter);
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);

        viewPager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getItem(+1) is the next page index; the bound check stops the last page from
                // trying to advance.
                final int currentPage = getItem(+1);
                if (currentPage < slideLayouts.length) {
                    viewPager.setCurrentItem(currentPage);
                }
            }
        });

        return root;
    }

    /**
     * Recreates every dot on each call instead of recoloring, so the row always matches
     * slideLayouts.length; currentPage must be a valid page index.
     */
    private void addBottomDots(int currentPage) {
        dots = new TextView[slideLayouts.length];

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(getActivity());
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            // Inactive dots are light grey; the current one is recolored below.
            dots[i].setTextColor(0xffd8d8d8);
            dotsLayout.addView(dots[i]);
        }

        if (dots.length > 0) {
            dots[currentPage].setTextColor(getResources().getColor(R.color.karma_red_color));
        }
    }

    /**
     * Offsets the current page index, e.g. on page 3 getItem(+1) returns 4.
     */
    private int getItem(int i) {
        return viewPager.getCurrentItem() + i;
    }

    /**
     * Only page selection matters here; the scroll callbacks are left empty.
     */
    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            addBottomDots(position);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    public class IntroSlidesPagerAdapter extends PagerAdapter {
        private LayoutInflater layoutInflater;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            layoutInflater = (LayoutInflater) getActivity().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = layoutInflater.inflate(slideLayouts[position], container, false);
            container.addView(view);

            ImageView karmaRulezChapterLogo = (ImageView) view.findViewById(R.id.karma_rulez_chapter_logo);
            // The logo is looked up by name, so page 0 uses drawable karma_rulez_logo_0, page 1
            // karma_rulez_logo_1 and so on, within the package named by
            // R.string.package_name_for_resources.
            karmaRulezChapterLogo.setImageResource(getResources()
                    .getIdentifier("karma_rulez_logo_" + position, "drawable", getResources()
                            .getString(R.string.package_name_for_resources)));

            TextView karmaRulezChapterTitle = (TextView) view.findViewById(R.id.karma_rulez_chapter_title);
            // Titles and chapters are indexed by page, so both arrays need at least as many
            // entries as slideLayouts.
            karmaRulezChapterTitle.setText(karmaRulezChapterTitles[position]);

            TextView karmaRulezChapterText = (TextView) view.findViewById(R.id.karma_rulez_chapter);
            karmaRulezChapterText.setText(replaceKarmaValues(karmaRulezChapters[position]));

            return view;
        }

        @Override
        public int getCount() {
            return slideLayouts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return view == obj;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key is the view added in instantiateItem, so removing it undoes that add.
            View view = (View) object;
            container.removeView(view);
        }
    }

    @Override
    public String getActionBarTitle() {
        if (getActivity() != null) {
            return getString(R.string.str_neeed_more_karma_karma_laws);
        }
        return null;
    }


    /**
     * Replaces each §key§ marker with the value stored under that key in constantDictionary's
     * rulezconst object, e.g. "need §min§ points" with {"min":"5"} becomes "need 5 points"; the
     * text is returned unchanged when the dictionary or that object is absent.
     */
    private String replaceKarmaValues(String str) {
        if (LPApplication.constantDictionary != null) {
            if (LPApplication.constantDictionary.has("rulezconst")) {
                JSONObject rulezConst = LPApplication.constantDictionary.optJSONObject("rulezconst");
                if (rulezConst != null) {
                    JSONArray jkeys = rulezConst.names();
                    if (jkeys != null) {
                        String key = "";
                        for (int i = 0; i < jkeys.length(); i++) {
                            key = jkeys.optString(i);
                            if (key != null) {
                                if (!key.isEmpty()) {
                                    // replaceAll reads the marker as a regular expression and the
                                    // value as a replacement pattern, so characters such as $ or \
                                    // in either take their regex meaning.
                                    str = str.replaceAll("§" + key + "§", rulezConst.optString(jkeys.optString(i)));
                                }
                            }
                        }
                    }
                }
            }
        }
        return str;
    }

    @Override
    public void cleanUp() {
        // do nothing
    }
}
