/*
 * Shows a help overlay as a swipeable ViewPager of instruction pages, either for the bookshelf
 * (two pages on large screens, three otherwise) or for the reader (three pages). onCreate reads
 * the intent extras, builds the HTML font tags and calls selectLayout, which sets the screen
 * layout and fills layoutIds, reversed for right-to-left. initPager then creates
 * OverlayPagerAdapter, and a row of dots tracks the current page. The adapter routes each page,
 * when it inflates it, to one init method chosen by position, right-to-left order and large-screen
 * mode; that method sets the typeface, builds HTML labels and hides items by resource flags or
 * book count. Tapping the got-it button records through AppUtils that the bookshelf or reader help
 * was shown and finishes the activity, while the back key is ignored.
 */
package com.tordenex.main;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import app.util.Constants;

import com.taldatra.openpage.R;
import com.taldatra.util.AppConstants2;
import com.taldatra.util.AppUtils;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.main.model.UserProxy;

import java.util.ArrayList;

/**
 * onCreate and selectLayout set the state fields before any page is inflated. The view fields
 * below are bound by whichever page init ran for them, so each stays null until a page containing
 * it has been instantiated.
 */
public class UserInstructionOverlay extends BaseActivity {
    /**
     * Taken from the books_count extra, with 0 as the default; any value of 0 or below hides the
     * search and overview hints.
     */
    private int booksCount;
    /**
     * Taken from the extra keyed by Constants.viewGrid; when true, the overview arrow and text get
     * margins set in code instead of their XML positions.
     */
    private boolean showArrows = false;
    /**
     * True only for the bookshelf on a large screen; it selects the two-page mapping in
     * instantiateItem and the tablet page handlers. It stays false for the reader overlay.
     */
    private boolean legacyMode;
    /**
     * Taken from bookshelf_overlay_key; it chooses bookshelf pages over reader pages in
     * selectLayout and in each page-init dispatcher.
     */
    private boolean bookshelfOverlay = false;
    /**
     * Layout resource ids in pager order, already reversed when reversedOrder is set; the adapter
     * inflates the entry at each position.
     */
    private ArrayList<Integer> layoutIds;
    /**
     * Set by the dots setup to the adapter's count; it bounds the reset loop in onPageSelected.
     */
    private int pageCount;
    /**
     * True when AppUtils reports a right-to-left layout; it reverses layoutIds and starts both the
     * pager and the focused dot on the last page.
     */
    private boolean reversedOrder;
    private LinearLayout dotsContainer;
    /**
     * One bullet TextView per page, indexed like the pager positions.
     */
    private TextView dotViews[];
    /**
     * Both overlays come from the phone bookshelf layout; the orientation at creation time picks
     * which one is visible.
     */
    private View portraitOverlay;
    private View landscapeOverlay;
    private ViewPager viewPager;
    private OverlayPagerAdapter pagerAdapter;
    /**
     * Opening HTML font tag that carries the accent color; it stays empty until onCreate fills it,
     * so HTML built before then would carry no color.
     */
    String openFontTag = "";
    String closeFontTag = "</font>";
    /**
     * Font tag for the white color, used around the joining word in buildHelpListText.
     */
    String whiteFontTag = "";
    TextView libFirstText, libSecondText, previousFirstText, previousSecondText, previousThirdText,
            contentsFirstText, contentsSecondText, searchFirstText, searchSecondText, swipeText, swipeText1, pageSliderText, jumpToText, bookmarkFirstText, bookmarkSecondText, bookmarkThirdText;
    private TextView settingText, annotationHintText, moreIconText, moreIconBelowText;
    /**
     * Taken from the showGlossary extra, with true as the default; together with a resource flag
     * it decides whether the bookmark page lists the glossary item.
     */
    private Boolean showGlossary;

    /**
     * Loaded once in onCreate from the app assets and applied to the labels each page init binds.
     */
    Typeface typeface;

    private TextView quickLinksText;
    private TextView overviewText;
    private TextView searchBooksText;
    private TextView redeemPointsText;
    private TextView toggleText;
    private TextView pullDownText;
    private TextView tapDoneText;
    private TextView highlightText;
    private TextView noteText;
    private TextView webLinkText;
    private TextView hyperlinkText;
    private TextView annotationText;
    private TextView voiceNoteText;
    private TextView fileArrowText;

    private ImageView overviewArrow;
    private ImageView searchBooksArrow;

    private ImageView fileArrow;
    private ImageView voiceArrow;
    private ImageView hyperlinkArrow;

    private ImageView rightHand;

    /**
     * Each wrapper is shown or removed together with its arrow and label by the matching
     * set...Visible helper.
     */
    private LinearLayout fileAnnotationWrapper;
    private LinearLayout voiceNoteWrapper;
    private LinearLayout hyperlinkWrapper;


    /**
     * Must run after a pager builder has set viewPager and layoutIds, and before the dots are
     * built, because the dots read pagerAdapter.getCount().
     */
    private void initPager() {
        pagerAdapter = new OverlayPagerAdapter(layoutIds);
        viewPager.setAdapter(pagerAdapter);
        // Right-to-left starts on the last position, because that slot holds the first instruction
        // page in the reversed list.
        viewPager.setCurrentItem(reversedOrder ? pagerAdapter.getCount() - 1 : 0);
        // The listener is attached after setCurrentItem, so it does not fire for the start page;
        // the dots setup highlights that dot itself.
        viewPager.setOnPageChangeListener(pageChangeListener);
    }

    /**
     * Inflates one overlay layout per position and passes the new view to a page init of the
     * activity, which fills the view and binds its labels into activity fields.
     */
    public class OverlayPagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;
        /**
         * getCount reads this reference while instantiateItem reads the activity field. Both point
         * to the list passed by initPager, so replacing the activity list without building a new
         * adapter would split them.
         */
        private ArrayList<Integer> layoutIds;

        public OverlayPagerAdapter(ArrayList<Integer> layoutIds) {
            this.layoutIds = layoutIds;
        }

        @Override
        public int getCount() {
            return layoutIds.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is keyed by its root view, which is also what instantiateItem returns.
            return view == ((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // The inflater is fetched from the application context on every call. Passing
            // container with attachToRoot false gives the view the pager's layout params without
            // attaching it; addView below attaches it.
            inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(UserInstructionOverlay.this.layoutIds.get(position), container, false);

            // Pages are laid out in reverse for right-to-left layouts
            if (position == 0) {
                // The large-screen bookshelf has two pages, so when reversed, position 0 holds
                // overlay2 and takes the second-page init.
                if (legacyMode) {
                    if (!reversedOrder) {
                        initFirstPage(view);
                    } else {

                        initSecondPage(view);
                    }
                } else {
                    if (!reversedOrder) {
                        initFirstPage(view);
                    } else {

                        initThirdPage(view);
                    }
                }
            } else if (position == 1) {
                // With two pages, position 1 holds overlay1 when reversed; with three pages the
                // middle layout is the same in either order.
                if (legacyMode) {
                    if (!reversedOrder) {
                        initSecondPage(view);
                    } else {
                        initFirstPage(view);
                    }
                } else {
                    initSecondPage(view);
                }
            } else if (position == 2) {
                if (!reversedOrder) {
                    initThirdPage(view);
                } else {
                    initFirstPage(view);
                }
            }

            ((ViewPager) container).addView(view);
            return view;
        }

        /**
         * Middle page: the tablet bookshelf shows only the pull-down text, the phone bookshelf
         * shows the overview hints, and the reader shows the bookmark and settings hints.
         */
        private void initSecondPage(View view) {
            if (bookshelfOverlay) {
                if (legacyMode) {
                    initPullDownText(view);
                } else {
                    initCompactOverviewOverlay(view);
                }
            } else {
                initBookmarkOverlay(view);
            }
        }

        /**
         * First page: the tablet bookshelf gets the full overview page, the phone bookshelf gets
         * the search page, and the reader gets its navigation page.
         */
        private void initFirstPage(View view) {
            if (bookshelfOverlay) {
                if (legacyMode) {
                    initBookshelfOverviewOverlay(view);
                } else {
                    initBookshelfSearchOverlay(view);
                }
            } else {
                firstOverLayInitialise(view);
            }
        }

        /**
         * Last of three pages; the tablet bookshelf has only two, so the bookshelf branch here
         * runs only on phones.
         */
        private void initThirdPage(View view) {
            if (bookshelfOverlay) {
                initPullDownOverlay(view);
            } else {
                initAnnotationOverlay(view);
            }
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches the root view that instantiateItem returned for this position.
            View view = (View) object;
            ((ViewPager) container).removeView(view);
        }

    }

    /**
     * Phone bookshelf's last page. The got-it button is looked up through the activity, because
     * rootView is not attached yet and the button is outside it. Each page init that sets a
     * listener replaces the previous one, but every bookshelf handler writes the same flag, so the
     * result does not depend on which page was inflated last.
     */
    private void initPullDownOverlay(View rootView) {
        Button btn = (Button) findViewById(R.id.btn_gotit);
        pullDownText = (TextView) rootView
                .findViewById(R.id.pullDown_text);

        pullDownText.setTypeface(typeface);
        // The string resource is parsed as HTML, so any tags inside it style the text.
        pullDownText.setText(Html.fromHtml(getResources().getString(R.string.op2_BOOKSHELF_HELP_PULL_DOWN_TXT)));
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The flag is written before finish, so it is recorded even though the activity
                // closes right away.
                AppUtils.setBookshelfHelpShown(UserInstructionOverlay.this, true);
                finish();
            }
        });
    }

    /**
     * Builds the quick-links sentence from resource flags. Each enabled flag appends ", " and its
     * label in the fixed order below, and the raise-ticket label is also added whenever
     * AppConstants2.version is 2.
     */
    private Spanned buildHelpListText() {
        String helpList = "";
        if (getResources().getBoolean(R.bool.op2_useNativeAboutInBookshelf)) {
            helpList += ", " + getResources().getString(R.string.op2_BOOKSHELF_HELP_ABOUT);
        }
        if (getResources().getBoolean(R.bool.op2_useNativeHelpOverlay)) {
            helpList += ", " + getResources().getString(R.string.op2_READER_HELP);
        }
        if (getResources().getBoolean(R.bool.op2_useNativeHelp)) {
            helpList += ", " + getResources().getString(R.string.op2_READER_HELP);
        }
        if (getResources().getBoolean(R.bool.op2_raise_ticket) || AppConstants2.version == 2) {
            helpList += ", " + getResources().getString(R.string.op2_COMMON_RAISE_TICKET);
        }
        if (getResources().getBoolean(R.bool.op2_useLanguageOptionInBookshelf)) {
            helpList += ", " + getResources().getString(R.string.op2_COMMON_LANGUAGE);
        }
        if (getResources().getBoolean(R.bool.op2_useNativeSupportInBookshelf)) {
            helpList += ", " + getResources().getString(R.string.op2_BOOKSHELF_HELP_SUPPORT);
        }
        if (getResources().getBoolean(R.bool.op2_useNativeXAPIReportInBookshelf)) {
            helpList += ", " + getResources().getString(R.string.op2_BOOKSHELF_HELP_REPORT);
        }
        if (getResources().getBoolean(R.bool.op2_useNativeLogoutOption)) {
            helpList += ", " + getResources().getString(R.string.op2_COMMON_LOGOUT);
        }
        // Every entry starts with ", ", so removing the first comma leaves only the leading space
        // of the first entry.
        if (helpList.startsWith(","))
            helpList = helpList.replaceFirst(",", "");
        // If no comma is left, the list has zero or one entries. An empty list yields only the
        // font tags and a line break, and a single entry is shown without the joining word.
        int lastCommaPos = helpList.lastIndexOf(",");
        if (lastCommaPos < 0)
            return Html.fromHtml(openFontTag + helpList + closeFontTag + "<br>");
        // Splits off the last entry, leading space included, so the joining word can go in front
        // of it.
        String text = helpList.substring(lastCommaPos + 1, helpList.length());
        String textWithoutLast = helpList.substring(0, lastCommaPos);
        // With two entries such as " A, B", textWithoutLast is " A", sr has one part and no break
        // is added.
        String[] sr = textWithoutLast.split(",");
        // Break the line after the first two entries when the list is long
        if (sr.length >= 3) {
            // Example with five entries A to E: helpList is " A, B, C, D, E", text is " E",
            // textWithoutLast is " A, B, C, D", sr has 4 parts, firstTwo is " A, B," and the
            // result is " A, B,<br>C, D".
            String firstTwo = sr[0] + "," + sr[1] + ",";
            textWithoutLast = firstTwo + "<br>" + textWithoutLast.replace(firstTwo, "").trim();
        }
        // Produces the accent-colored list, a line break, the white joining word, then the
        // accent-colored last entry and a trailing break.
        return Html.fromHtml(openFontTag + textWithoutLast + closeFontTag + "<br>" + whiteFontTag + getResources().getString(R.string.op2_BOOKSHELF_HELP_AND) + closeFontTag + openFontTag + text + closeFontTag + "<br>");
    }

    /**
     * Large-screen bookshelf pager: two layouts in a pager with its own id, reversed for
     * right-to-left.
     */
    private void initBookshelfTabletPager() {
        viewPager = (ViewPager) findViewById(R.id.viewPager_bookshelf);
        layoutIds = new ArrayList<Integer>();
        if (!reversedOrder) {
            layoutIds.add(R.layout.op2_tablet_bookshelf_overlay1);
            layoutIds.add(R.layout.op2_tablet_bookshelf_overlay2);
        } else {
            layoutIds.add(R.layout.op2_tablet_bookshelf_overlay2);
            layoutIds.add(R.layout.op2_tablet_bookshelf_overlay1);
        }
    }


    /**
     * Phone bookshelf: three layouts, reversed for right-to-left so position 0 holds the last
     * instruction page.
     */
    private void initBookshelfPhonePager() {
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        layoutIds = new ArrayList<Integer>();
        if (!reversedOrder) {
            layoutIds.add(R.layout.op2_smartphone_bookshelf_overlay1);
            layoutIds.add(R.layout.op2_smartphone_bookshelf_overlay2);
            layoutIds.add(R.layout.op2_smartphone_bookshelf_overlay3);
        } else {
            layoutIds.add(R.layout.op2_smartphone_bookshelf_overlay3);
            layoutIds.add(R.layout.op2_smartphone_bookshelf_overlay2);
            layoutIds.add(R.layout.op2_smartphone_bookshelf_overlay1);
        }
    }

    /**
     * Reader overlay, used on every screen size: three layouts, reversed for right-to-left.
     */
    private void initReaderTabletPager() {
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        layoutIds = new ArrayList<Integer>();
        if (!reversedOrder) {
            layoutIds.add(R.layout.op2_tablet_reader_overlay1);
            layoutIds.add(R.layout.op2_tablet_reader_overlay2);
            layoutIds.add(R.layout.op2_tablet_reader_overlay3);
        } else {
            layoutIds.add(R.layout.op2_tablet_reader_overlay3);
            layoutIds.add(R.layout.op2_tablet_reader_overlay2);
            layoutIds.add(R.layout.op2_tablet_reader_overlay1);
        }
    }

    /**
     * Highlights the dot at the selected pager position after resetting all dots to white.
     * Positions and dot indexes match because both follow layoutIds order and the dots row is
     * forced left-to-right.
     */
    OnPageChangeListener pageChangeListener = new OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {

            // pageCount equals dotViews.length, since the dots setup sets both, so indexing by
            // position stays in range.
            for (int i = 0; i < pageCount; i++) {
                dotViews[i].setTextColor(getResources().getColor(android.R.color.white));
            }
            dotViews[position].setTextColor(getResources().getColor(R.color.op2_overlay_dot_focus));
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    /**
     * setContentView must come first so that the overlay views and the pager exist before they are
     * looked up.
     */
    private void initBookshelfPhoneScreen() {
        setContentView(R.layout.op2_smartphone_bookshelf_overlay_screen);
        portraitOverlay = this.findViewById(R.id.overlay_portrait);
        landscapeOverlay = this.findViewById(R.id.overlay_landscape);
        // Only landscape and portrait are handled; any other orientation value leaves both
        // overlays as the layout declares them.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            portraitOverlay.setVisibility(View.GONE);
            landscapeOverlay.setVisibility(View.VISIBLE);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            portraitOverlay.setVisibility(View.VISIBLE);
            landscapeOverlay.setVisibility(View.GONE);
        }

        // No button listener is set on this path; the got-it button gets its listener from the
        // page inits. The dots are built last because they read the adapter count.
        initBookshelfPhonePager();
        initPager();
        initSmartphoneDots();
    }

    /**
     * Tablet bookshelf: the button setup also builds the dots, so it must run after initPager has
     * created the adapter.
     */
    private void initBookshelfTabletScreen() {
        setContentView(R.layout.op2_bookshelf_user_instruction_overlay);
        initBookshelfTabletPager();
        initPager();
        initBookshelfScreenButton();
    }

    /**
     * Reader: follows the same order as the tablet bookshelf, but its button writes the
     * help-overlay flag.
     */
    private void initReaderScreen() {
        setContentView(R.layout.op2_user_instruction_overlay);
        initReaderTabletPager();
        initPager();
        initReaderScreenButton();
    }

    /**
     * findViewById returns null when the inflated layout lacks an id, so the null checks let a
     * page without these views skip them.
     */
    private void hideOverviewArrowIfNoBooks() {
        if (booksCount <= 0) {
            if (overviewArrow != null) overviewArrow.setVisibility(View.GONE);
            if (overviewText != null) overviewText.setVisibility(View.GONE);
        }
    }

    /**
     * Same rule as the overview hint: zero or fewer books removes the search arrow and its text.
     */
    private void hideSearchArrowIfNoBooks() {
        if (booksCount <= 0) {
            if (searchBooksArrow != null) searchBooksArrow.setVisibility(View.GONE);
            if (searchBooksText != null) searchBooksText.setVisibility(View.GONE);
        }
    }

    /**
     * Creates one bullet per page in the dots container, sized for phones; otherwise it matches
     * initTabletDots. Each dot and the container are forced left-to-right, so the dots keep index
     * order on screen in right-to-left locales, where layoutIds is reversed instead.
     */
    private void initSmartphoneDots() {
        dotsContainer = (LinearLayout) findViewById(R.id.viewPagerCountDots);
        pageCount = pagerAdapter.getCount();
        dotViews = new TextView[pageCount];
        for (int i = 0; i < pageCount; i++) {
            dotViews[i] = new TextView(this);
            dotViews[i].setText(Html.fromHtml("&#8226;"));
            dotViews[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.op2_smartphone_bookshelf_dots_size));
            dotViews[i].setTextColor(getResources().getColor(android.R.color.white));
            dotViews[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            dotViews[i].setGravity(Gravity.CENTER_VERTICAL);
            dotViews[i].setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            dotsContainer.addView(dotViews[i]);
            dotsContainer.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        // Focuses the dot for the start item chosen in initPager, because onPageSelected is not
        // called for that item.
        dotViews[reversedOrder ? pageCount - 1 : 0].setTextColor(getResources().getColor(R.color.op2_overlay_dot_focus));
    }

    /**
     * Tablet variant that differs only in dot size; both button setups call it.
     */
    private void initTabletDots() {
        dotsContainer = (LinearLayout) findViewById(R.id.viewPagerCountDots);
        pageCount = pagerAdapter.getCount();
        dotViews = new TextView[pageCount];
        for (int i = 0; i < pageCount; i++) {
            dotViews[i] = new TextView(this);
            dotViews[i].setText(Html.fromHtml("&#8226;"));
            dotViews[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.op2_dots_size));
            dotViews[i].setTextColor(getResources().getColor(android.R.color.white));
            dotViews[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            dotViews[i].setGravity(Gravity.CENTER_VERTICAL);
            dotViews[i].setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            dotsContainer.addView(dotViews[i]);
            dotsContainer.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        dotViews[reversedOrder ? pageCount - 1 : 0].setTextColor(getResources().getColor(R.color.op2_overlay_dot_focus));
    }

    /**
     * Writes the bookshelf-shown flag and finishes on tap, then builds the dots, so it must follow
     * initPager.
     */
    private void initBookshelfScreenButton() {
        Button btn = (Button) findViewById(R.id.btn_gotit);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppUtils.setBookshelfHelpShown(UserInstructionOverlay.this, true);
                finish();
            }
        });
        initTabletDots();
    }

    /**
     * Same as the bookshelf version, but on tap it writes the reader help-overlay flag.
     */
    private void initReaderScreenButton() {
        Button btn = (Button) findViewById(R.id.btn_gotit);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppUtils.setHelpOverlayShown(UserInstructionOverlay.this, true);
                finish();
            }
        });
        initTabletDots();
    }

    /**
     * Reader's first page: binds the navigation labels and sets their typeface, then picks the
     * swipe-hand image and the visibility of the jump-to row from ReaderState.
     */
    public void firstOverLayInitialise(View rootView) {
        Button btn = (Button) findViewById(R.id.btn_gotit);
        libFirstText = (TextView) rootView
                .findViewById(R.id.text_lib_first);
        libSecondText = (TextView) rootView
                .findViewById(R.id.text_lib_second);
        previousFirstText = (TextView) rootView
                .findViewById(R.id.text_previous_first);
        previousSecondText = (TextView) rootView
                .findViewById(R.id.text_previous_second);
        previousThirdText = (TextView) rootView
                .findViewById(R.id.text_previous_third);
        contentsFirstText = (TextView) rootView
                .findViewById(R.id.text_contents_first);
        contentsSecondText = (TextView) rootView
                .findViewById(R.id.text_contents_second);
        searchFirstText = (TextView) rootView
                .findViewById(R.id.text_search_first);
        searchSecondText = (TextView) rootView
                .findViewById(R.id.text_search_second);
        swipeText = (TextView) rootView
                .findViewById(R.id.swipe_text);
        swipeText1 = (TextView) rootView
                .findViewById(R.id.swipe_text1);
        pageSliderText = (TextView) rootView
                .findViewById(R.id.page_slider_text);
        jumpToText = (TextView) rootView
                .findViewById(R.id.jump_to_text);
        rightHand = (ImageView) rootView
                .findViewById(R.id.right_hand);


        libFirstText.setTypeface(typeface);
        libSecondText.setTypeface(typeface);
        previousFirstText.setTypeface(typeface);
        previousSecondText.setTypeface(typeface);
        previousThirdText.setTypeface(typeface);
        contentsFirstText.setTypeface(typeface);
        contentsSecondText.setTypeface(typeface);
        searchFirstText.setTypeface(typeface);
        searchSecondText.setTypeface(typeface);
        swipeText.setTypeface(typeface);
        swipeText1.setTypeface(typeface);
        pageSliderText.setTypeface(typeface);
        jumpToText.setTypeface(typeface);

        // A plain lead-in followed by the contents word in the accent color.
        contentsFirstText.setText(Html.fromHtml(getResources().getString(R.string.op2_READER_HELP_INDEX_OF) + " " + openFontTag + getResources().getString(R.string.op2_READER_HELP_CONTENTS) + closeFontTag));

        LinearLayout jumpTo_layout = (LinearLayout) rootView.findViewById(R.id.jump_to_layout);

        // Fixed-layout books get a separate swipe-hand image.
        if (ReaderState.isFixedLayout) {
            rightHand.setImageResource(R.drawable.op2_ic_reader_hand_swipe_fixedlayout);
        } else {
            rightHand.setImageResource(R.drawable.op2_ic_reader_hand_swipe);
        }

        // The jump-to row shows for fixed-layout or reflowable books and is removed otherwise.
        if (ReaderState.isFixedLayout || ReaderState.isReflowable) {
            jumpTo_layout.setVisibility(View.VISIBLE);
        } else {
            jumpTo_layout.setVisibility(View.GONE);
        }
        // Reader pages write the help-overlay flag, not the bookshelf one.
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppUtils.setHelpOverlayShown(UserInstructionOverlay.this, true);
                finish();
            }
        });
    }

    /**
     * Returns false only when a user proxy is registered and its user model type is 2. A missing
     * proxy gives true, and any exception, such as a proxy of another type or null user info, is
     * printed and also gives true.
     */
    public boolean canShowBookshelfTabs() {
        try {
            UserProxy userProxy = (UserProxy) AppFacade.getInstance().retrieveProxy("USER_PROXY");
            if (userProxy != null && userProxy.getUserInfo().getModelType() == 2) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which selectLayout calls later;
        // Android throws if a feature is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        typeface = Typeface.createFromAsset(getAssets(), "fonts/jrh.ttf");

        // getColor returns an int, so the tag's color attribute holds that resolved value written
        // as a decimal string.
        openFontTag = "<font color='" + getResources().getColor(R.color.op2_overlay_textcolor) + "'>";
        whiteFontTag = "<font color='" +
                getResources().getColor(R.color.op2_white) + "'>";

        // Missing extras fall back to no books, no arrow margins, the reader overlay and a visible
        // glossary item.
        if (getIntent() != null) {
            booksCount = getIntent().getIntExtra("books_count", 0);
            showArrows = getIntent().getBooleanExtra(Constants.viewGrid, false);
            bookshelfOverlay = getIntent().getBooleanExtra("bookshelf_overlay_key", false);
            showGlossary = getIntent().getBooleanExtra("showGlossary", true);
            // Everything the page inits read (typeface, font tags and the extras) is set above,
            // before the layout is built.
            selectLayout(bookshelfOverlay);
        }
    }

    /**
     * Nothing extra is saved; on recreation, onCreate rebuilds the whole overlay from the intent,
     * starting again on the first page.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Tablet bookshelf's second page: fills only the pull-down text and, unlike
     * initPullDownOverlay, sets no button listener.
     */
    private void initPullDownText(View rootView) {
        pullDownText = (TextView) rootView
                .findViewById(R.id.pullDown_text);
        pullDownText.setTypeface(typeface);
        pullDownText.setText(Html.fromHtml(getResources().getString(R.string.op2_BOOKSHELF_HELP_PULL_DOWN_TXT)));
    }


    /**
     * reversedOrder is set first because every pager builder and initPager read it. legacyMode is
     * set only for the bookshelf and stays false for the reader, which therefore uses the
     * three-page mapping in instantiateItem.
     */
    private void selectLayout(boolean isBookshelf) {
        reversedOrder = AppUtils.getInstance().isRtl(this);
        if (isBookshelf) {
            legacyMode = AppUtils.isLargeScreen(this);
            if (legacyMode) {
                initBookshelfTabletScreen();
            } else {
                initBookshelfPhoneScreen();
            }
        } else {
            initReaderScreen();
        }
    }

    /**
     * Phone bookshelf's first page: search, redeem and view-toggle hints, with the key words in
     * the accent color.
     */
    private void initBookshelfSearchOverlay(View rootView) {
        Button btn = (Button) findViewById(R.id.btn_gotit);
        ImageView arrowRedeem = (ImageView) rootView.findViewById(R.id.arrow_redeem_points);
        searchBooksText = (TextView) rootView.findViewById(R.id.text_search_books);
        searchBooksArrow = (ImageView) rootView.findViewById(R.id.arrow_search_books);
        redeemPointsText = (TextView) rootView.findViewById(R.id.text_redeem_points);
        toggleText = (TextView) rootView.findViewById(R.id.text_arrow_toggle);
        searchBooksText.setTypeface(typeface);
        redeemPointsText.setTypeface(typeface);
        toggleText.setTypeface(typeface);

        // The redeem arrow and text follow the op2_showRedeemAccessCode resource; GONE also frees
        // the space they would take.
        if (getResources().getBoolean(R.bool.op2_showRedeemAccessCode)) {
            arrowRedeem.setVisibility(View.VISIBLE);
            redeemPointsText.setVisibility(View.VISIBLE);
        } else {
            arrowRedeem.setVisibility(View.GONE);
            redeemPointsText.setVisibility(View.GONE);
        }

        searchBooksText.setText(Html.fromHtml(openFontTag + getResources().getString(R.string.op2_COMMON_SEARCH) + closeFontTag
                + " " + getResources().getString(R.string.op2_BOOKSHELF_HELP_BOOKS) + "<br>" + getResources().getString(R.string.op2_BOOKSHELF_HELP_IN_BOOKSHELF)));

        redeemPointsText.setText(Html.fromHtml(openFontTag + getResources().getString(R.string.op2_BOOKSHELF_HELP_REDEEM) + closeFontTag
                + " " + getResources().getString(R.string.op2_BOOKSHELF_HELP_YOUR) + "<br>" + getResources().getString(R.string.op2_BOOKSHELF_HELP_ACCESSCODE)));

        toggleText.setText(Html.fromHtml(getResources().getString(R.string.op2_BOOKSHELF_HELP_TOGGLE) + " " + openFontTag + getResources().getString(R.string.op2_BOOKSHELF_HELP_LIST_VIEW)
                + "<br>" + closeFontTag + getResources().getString(R.string.op2_BOOKSHELF_HELP_AND) + " " + openFontTag
                + getResources().getString(R.string.op2_BOOKSHELF_HELP_THUMBNAIL_VIEW) + closeFontTag));
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppUtils.setBookshelfHelpShown(UserInstructionOverlay.this, true);
                finish();
            }
        });
        // Removes the search hint when there are no books to search.
        hideSearchArrowIfNoBooks();
    }

    /**
     * Tablet bookshelf's first page: the same hints as the phone search page, plus the quick-links
     * list and the overview hint.
     */
    private void initBookshelfOverviewOverlay(View rootView) {
        Button btn = (Button) findViewById(R.id.btn_gotit);
        ImageView arrowRedeem = (ImageView) rootView.findViewById(R.id.arrow_redeem_points);
        overviewArrow = (ImageView) rootView.findViewById(R.id.arrow_view_obverview);
        quickLinksText = (TextView) rootView.findViewById(R.id.text_view_your_quick_links);
        overviewText = (TextView) rootView.findViewById(R.id.text_view_obverview);
        searchBooksText = (TextView) rootView.findViewById(R.id.text_search_books);
        searchBooksArrow = (ImageView) rootView.findViewById(R.id.arrow_search_books);
        redeemPointsText = (TextView) rootView.findViewById(R.id.text_redeem_points);
        toggleText = (TextView) rootView.findViewById(R.id.text_arrow_toggle);
        pullDownText = (TextView) rootView.findViewById(R.id.pullDown_text);
        quickLinksText.setTypeface(typeface);
        overviewText.setTypeface(typeface);
        searchBooksText.setTypeface(typeface);
        redeemPointsText.setTypeface(typeface);
        toggleText.setTypeface(typeface);

        if (getResources().getBoolean(R.bool.op2_showRedeemAccessCode)) {
            arrowRedeem.setVisibility(View.VISIBLE);
            redeemPointsText.setVisibility(View.VISIBLE);
        } else {
            arrowRedeem.setVisibility(View.GONE);
            redeemPointsText.setVisibility(View.GONE);
        }

        quickLinksText.setText(buildHelpListText());
        // Version 2 inserts the groups label before the overview label; the rest of the text is
        // the same in both branches.
        if (AppConstants2.version == 2) {
            overviewText.setText(Html.fromHtml(getResources().getString(R.string.op2_COMMON_VIEW) + " " + openFontTag + getResources().getString(R.string.op2_BOOKSHELF_HELP_MY_GROUPS) + " " + closeFontTag +
                    openFontTag + getResources().getString(R.string.op2_BOOKSHELF_HELP_BOOK_OVERVIEW)
                    + closeFontTag + "<br>" + openFontTag
                    + getResources().getString(R.string.op2_BOOKSHELF_HELP_DOWNLOAD) + closeFontTag + " " + getResources().getString(R.string.op2_BOOKSHELF_HELP_BOOK) + "<br>"
                    + getResources().getString(R.string.op2_BOOKSHELF_HELP_OR) + " " + openFontTag + getResources().getString(R.string.op2_BOOKSHELF_HELP_UPDATE) +
                    closeFontTag + " " + getResources().getString(R.string.op2_BOOKSHELF_HELP_NEW_REVISION)));
        } else {
            overviewText.setText(Html.fromHtml(getResources().getString(R.string.op2_COMMON_VIEW) + " " +
                    openFontTag + getResources().getString(R.string.op2_BOOKSHELF_HELP_BOOK_OVERVIEW)
                    + closeFontTag + "<br>" + openFontTag
                    + getResources().getString(R.string.op2_BOOKSHELF_HELP_DOWNLOAD) + closeFontTag + " " + getResources().getString(R.string.op2_BOOKSHELF_HELP_BOOK) + "<br>"
                    + getResources().getString(R.string.op2_BOOKSHELF_HELP_OR) + " " + openFontTag + getResources().getString(R.string.op2_BOOKSHELF_HELP_UPDATE) +
                    closeFontTag + " " + getResources().getString(R.string.op2_BOOKSHELF_HELP_NEW_REVISION)));
        }

        searchBooksText.setText(Html.fromHtml(openFontTag + getResources().getString(R.string.op2_COMMON_SEARCH) + closeFontTag
                + " " + getResources().getString(R.string.op2_BOOKSHELF_HELP_BOOKS) + "<br>" + getResources().getString(R.string.op2_BOOKSHELF_HELP_IN_BOOKSHELF)));

        redeemPointsText.setText(Html.fromHtml(openFontTag + getResources().getString(R.string.op2_BOOKSHELF_HELP_REDEEM) + closeFontTag
                + " " + getResources().getString(R.string.op2_BOOKSHELF_HELP_YOUR) + "<br>" + getResources().getString(R.string.op2_BOOKSHELF_HELP_ACCESSCODE)));

        toggleText.setText(Html.fromHtml(getResources().getString(R.string.op2_BOOKSHELF_HELP_TOGGLE) + " " + openFontTag + getResources().getString(R.string.op2_BOOKSHELF_HELP_LIST_VIEW)
                + "<br>" + closeFontTag + getResources().getString(R.string.op2_BOOKSHELF_HELP_AND) + " " + openFontTag
                + getResources().getString(R.string.op2_BOOKSHELF_HELP_THUMBNAIL_VIEW) + closeFontTag));
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppUtils.setBookshelfHelpShown(UserInstructionOverlay.this, true);
                finish();
            }
        });
        // Replaces the XML layout params: the arrow gets left and top margins, and the text gets a
        // left margin and is placed below the arrow. setMargins sets the left side and
        // setMarginStart the direction-aware start side to the same value.
        if (showArrows) {
            android.widget.RelativeLayout.LayoutParams overviewArrowlp = new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            overviewArrowlp.setMargins((int) getResources().getDimension(R.dimen.op2_arrow_view_obverview_leftmargin), (int) getResources().getDimension(R.dimen.op2_arrow_view_obverview_topmargin), 0, 0);
            overviewArrowlp.setMarginStart((int) getResources().getDimension(R.dimen.op2_arrow_view_obverview_leftmargin));
            overviewArrow.setLayoutParams(overviewArrowlp);

            android.widget.RelativeLayout.LayoutParams overviewTextlp = new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            overviewTextlp.setMargins((int) getResources().getDimension(R.dimen.op2_txt_overviewDownload_leftmargin), 0, 0, 0);
            overviewTextlp.setMarginStart((int) getResources().getDimension(R.dimen.op2_txt_overviewDownload_leftmargin));
            overviewTextlp.addRule(RelativeLayout.BELOW, overviewArrow.getId());
            overviewText.setLayoutParams(overviewTextlp);
        }
        // Hiding runs after positioning, so with no books the views are removed whatever
        // showArrows is.
        hideSearchArrowIfNoBooks();
        hideOverviewArrowIfNoBooks();
    }

    /**
     * Phone bookshelf's middle page: the quick-links list and the overview hint, with the arrow
     * pinned to the parent's right and end edge and the text placed before it.
     */
    private void initCompactOverviewOverlay(View rootView) {
        overviewArrow = (ImageView) rootView.findViewById(R.id.arrow_view_obverview);
        quickLinksText = (TextView) rootView.findViewById(R.id.text_view_your_quick_links);
        overviewText = (TextView) rootView.findViewById(R.id.text_view_obverview);
        quickLinksText.setTypeface(typeface);
        overviewText.setTypeface(typeface);
        quickLinksText.setText(buildHelpListText());

        if (AppConstants2.version == 2) {
            overviewText.setText(Html.fromHtml(getResources().getString(R.string.op2_COMMON_VIEW) + " " + openFontTag + getResources().getString(R.string.op2_BOOKSHELF_HELP_MY_GROUPS) + " " + closeFontTag +
                    openFontTag + getResources().getString(R.string.op2_BOOKSHELF_HELP_BOOK_OVERVIEW)
                    + closeFontTag + "<br>" + openFontTag + getResources().getString(R.string.op2_BOOKSHELF_HELP_DOWNLOAD)
                    + closeFontTag + " " + getResources().getString(R.string.op2_BOOKSHELF_HELP_BOOK) + "<br>"
                    + getResources().getString(R.string.op2_BOOKSHELF_HELP_OR) + " " + openFontTag + getResources().getString(R.string.op2_BOOKSHELF_HELP_UPDATE) +
                    closeFontTag + " " + getResources().getString(R.string.op2_BOOKSHELF_HELP_NEW_REVISION)));
        } else {
            overviewText.setText(Html.fromHtml(getResources().getString(R.string.op2_COMMON_VIEW) + " " +
                    openFontTag + getResources().getString(R.string.op2_BOOKSHELF_HELP_BOOK_OVERVIEW)
                    + closeFontTag + "<br>" + openFontTag + getResources().getString(R.string.op2_BOOKSHELF_HELP_DOWNLOAD)
                    + closeFontTag + " " + getResources().getString(R.string.op2_BOOKSHELF_HELP_BOOK) + "<br>"
                    + getResources().getString(R.string.op2_BOOKSHELF_HELP_OR) + " " + openFontTag + getResources().getString(R.string.op2_BOOKSHELF_HELP_UPDATE) +
                    closeFontTag + " " + getResources().getString(R.string.op2_BOOKSHELF_HELP_NEW_REVISION)));
        }
        // The ternary acts as a logical AND: tabs count as shown only when the resource allows
        // them and canShowBookshelfTabs() returns true. When the resource is false,
        // canShowBookshelfTabs is never called.
        Boolean showBookshelfTabs = getResources().getBoolean(R.bool.op2_showBookshelfTabs);
        if (showBookshelfTabs ? canShowBookshelfTabs() : showBookshelfTabs) {
            // With tabs shown and arrows requested, the tab-specific top margins apply; with tabs
            // shown and no arrows, the XML positions stay.
            if (showArrows) {
                android.widget.RelativeLayout.LayoutParams overviewArrowlp = new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                overviewArrowlp.setMargins(0, (int) getResources().getDimension(R.dimen.op2_smartphone_arrow_view_obverview_topmargin), (int) getResources().getDimension(R.dimen.op2_smartphone_arrow_obverview_rightmargin), 0);
                overviewArrowlp.setMarginEnd((int) getResources().getDimension(R.dimen.op2_smartphone_arrow_obverview_rightmargin));
                overviewArrowlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                overviewArrowlp.addRule(RelativeLayout.ALIGN_PARENT_END);
                overviewArrow.setLayoutParams(overviewArrowlp);
                android.widget.RelativeLayout.LayoutParams overviewTextlp = new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                overviewTextlp.setMargins(0, (int) getResources().getDimension(R.dimen.op2_smartphone_textview_obverview_topmargin), 0, 0);
                // LEFT_OF and START_OF are both set, matching the paired right and end rules on
                // the arrow.
                overviewTextlp.addRule(RelativeLayout.LEFT_OF, overviewArrow.getId());
                overviewTextlp.addRule(RelativeLayout.START_OF, overviewArrow.getId());
                overviewText.setLayoutParams(overviewTextlp);
            }
        } else {
            // Without tabs the hc dimension resources apply, and the arrow and no-arrow cases read
            // different top-margin resources.
            if (showArrows) {
                android.widget.RelativeLayout.LayoutParams overviewArrowlp = new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                overviewArrowlp.setMargins(0, (int) getResources().getDimension(R.dimen.op2_hc_smartphone_arrow_view_obverview_topmargin), (int) getResources().getDimension(R.dimen.op2_smartphone_arrow_obverview_rightmargin), 0);
                overviewArrowlp.setMarginEnd((int) getResources().getDimension(R.dimen.op2_smartphone_arrow_obverview_rightmargin));
                overviewArrowlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                overviewArrowlp.addRule(RelativeLayout.ALIGN_PARENT_END);
                overviewArrow.setLayoutParams(overviewArrowlp);
                android.widget.RelativeLayout.LayoutParams overviewTextlp = new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                overviewTextlp.setMargins(0, (int) getResources().getDimension(R.dimen.op2_hc_smartphone_textview_obverview_topmargin), 0, 0);
                overviewTextlp.addRule(RelativeLayout.LEFT_OF, overviewArrow.getId());
                overviewTextlp.addRule(RelativeLayout.START_OF, overviewArrow.getId());
                overviewText.setLayoutParams(overviewTextlp);
            } else {
                android.widget.RelativeLayout.LayoutParams overviewArrowlp = new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                overviewArrowlp.setMargins(0, (int) getResources().getDimension(R.dimen.op2_hc_smartphone_arrow_obverview_topmargin), (int) getResources().getDimension(R.dimen.op2_smartphone_arrow_obverview_rightmargin), 0);
                overviewArrowlp.setMarginEnd((int) getResources().getDimension(R.dimen.op2_smartphone_arrow_obverview_rightmargin));
                overviewArrowlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                overviewArrowlp.addRule(RelativeLayout.ALIGN_PARENT_END);
                overviewArrow.setLayoutParams(overviewArrowlp);
                android.widget.RelativeLayout.LayoutParams overviewTextlp = new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                overviewTextlp.setMargins(0, (int) getResources().getDimension(R.dimen.op2_hc_smartphone_text_view_obverview_topmargin), 0, 0);
                overviewTextlp.addRule(RelativeLayout.LEFT_OF, overviewArrow.getId());
                overviewTextlp.addRule(RelativeLayout.START_OF, overviewArrow.getId());
                overviewText.setLayoutParams(overviewTextlp);
            }
        }
        // Runs after the layout params are replaced, so with no books the overview hint is removed
        // in every branch.
        hideOverviewArrowIfNoBooks();
    }


    /**
     * Reader's middle page: bookmark, settings and more-menu hints.
     */
    protected void initBookmarkOverlay(View rootView) {
        bookmarkFirstText = (TextView) rootView
                .findViewById(R.id.text_bookmark_first);
        bookmarkSecondText = (TextView) rootView
                .findViewById(R.id.text_bookmark_second);
        bookmarkThirdText = (TextView) rootView
                .findViewById(R.id.text_bookmark_third);
        settingText = (TextView) rootView.findViewById(R.id.overlay_setting_txt);
        annotationHintText = (TextView) rootView.findViewById(R.id.overlay_annotation_txt);
        moreIconText = (TextView) rootView.findViewById(R.id.overlay_moreicon_txt);
        moreIconBelowText = (TextView) rootView
                .findViewById(R.id.overlay_moreicon_belowtxt);

        settingText.setText(getResources().getString(R.string.op2_READER_HELP_VIEW_YOUR));

        // If the VIEW_YOUR string trims to empty, settingText shows the annotation hint itself and
        // the separate hint view is hidden; otherwise both views show.
        String trimmedText = settingText.getText().toString().trim();
        if (trimmedText.length() == 0) {
            settingText.setText(Html.fromHtml(getResources().getString(R.string.op2_READER_HELP_SMALL_ANNOTATION)
                    + "<font color='#E8A046'>"
                    + getResources().getString(R.string.op2_READER_HELP_FEEDS) + "</font>"));
            annotationHintText.setVisibility(View.GONE);
        } else {
            annotationHintText.setVisibility(View.VISIBLE);
            annotationHintText.setText(Html.fromHtml(getResources().getString(R.string.op2_READER_HELP_SMALL_ANNOTATION)
                    + "<font color='#E8A046'>"
                    + getResources().getString(R.string.op2_READER_HELP_FEEDS) + "</font>"));
        }
        // Sets the hint text again after either branch; in the empty case the view is already
        // GONE, so this text is not seen.
        annotationHintText.setText(Html.fromHtml(getResources().getString(R.string.op2_READER_HELP_SMALL_ANNOTATION)
                + "<font color='#E8A046'>"
                + getResources().getString(R.string.op2_READER_HELP_FEEDS) + "</font>"));

        // The glossary entry appears only when both the resource flag and the intent extra allow
        // it; it takes number 2 and moves sync to 3, otherwise sync is number 2. The accent here
        // is a fixed hex color, not openFontTag.
        if (getResources().getBoolean(R.bool.op2_showGlossary) && showGlossary) {
            moreIconBelowText.setText(Html.fromHtml("1." + " "
                    + "<font color='#E8A046'>"
                    + getResources().getString(R.string.op2_READER_HELP_APPLICATION) + "</font>"
                    + getResources().getString(R.string.op2_READER_HELP_APPLICATION_SETTINGS)
                    + "<br>" + "2." + " "
                    + "<font color='#E8A046'>"
                    + getResources().getString(R.string.op2_COMMON_GLOSSARY) + "</font> " + getResources().getString(R.string.op2_READER_HELP_OF_IMPORTANT_WORDS) + "<br>" + "3." + " "
                    + "<font color='#E8A046'>" + getResources().getString(R.string.op2_READER_HELP_SYNC) + "</font> " + getResources().getString(R.string.op2_READER_HELP_BOOKMARK_ANNOTATION_CLOUD)));
        } else {
            moreIconBelowText.setText(Html.fromHtml("1." + " "
                    + "<font color='#E8A046'>"
                    + getResources().getString(R.string.op2_READER_HELP_APPLICATION) + "</font>"
                    + getResources().getString(R.string.op2_READER_HELP_APPLICATION_SETTINGS)
                    + "<br>" + "2." + " " + "<font color='#E8A046'>" + getResources().getString(R.string.op2_READER_HELP_SYNC) + "</font> " + getResources().getString(R.string.op2_READER_HELP_BOOKMARK_ANNOTATION_CLOUD)));
        }

        bookmarkThirdText.setTypeface(typeface);
        bookmarkFirstText.setTypeface(typeface);
        bookmarkSecondText.setTypeface(typeface);
        settingText.setTypeface(typeface);
        annotationHintText.setTypeface(typeface);
        moreIconText.setTypeface(typeface);
        moreIconBelowText.setTypeface(typeface);
    }

    /**
     * Reader's last page: annotation hints. The file and voice-note hints need their resource flag
     * and AppConstants2.version 1, while the hyperlink hint needs only version 1.
     */
    protected void initAnnotationOverlay(View rootView) {
        tapDoneText = (TextView) rootView
                .findViewById(R.id.ic_overlay_tapdonetxt);
        TextView actionDoneText = (TextView) rootView
                .findViewById(R.id.overlay_actiondone);
        noteText = (TextView) rootView.findViewById(R.id.overlay_note);
        highlightText = (TextView) rootView
                .findViewById(R.id.overlay_highlight_txt);
        webLinkText = (TextView) rootView.findViewById(R.id.overlay_webliktxt);
        hyperlinkText = (TextView) rootView.findViewById(R.id.overlay_hyperlinktxt);
        voiceNoteText = (TextView) rootView
                .findViewById(R.id.overlay_voicenotetxt);
        fileArrowText = (TextView) rootView.findViewById(R.id.ic_files_arrowtxt);
        annotationText = (TextView) rootView.findViewById(R.id.annotataion_text);
        fileArrow = (ImageView) rootView
                .findViewById(R.id.ic_files_arrow);
        voiceArrow = (ImageView) rootView
                .findViewById(R.id.ic_voice_arrow);
        hyperlinkArrow = (ImageView) rootView
                .findViewById(R.id.ic_hyperlink_arrow);
        fileAnnotationWrapper = (LinearLayout) rootView.findViewById(R.id.file_annotationWraper);
        voiceNoteWrapper = (LinearLayout) rootView.findViewById(R.id.voice_note_annotationWraper);
        hyperlinkWrapper = (LinearLayout) rootView.findViewById(R.id.hyperlink_annotationWraper);

        fileArrowText.setTypeface(typeface);
        voiceNoteText.setTypeface(typeface);
        hyperlinkText.setTypeface(typeface);
        webLinkText.setTypeface(typeface);
        highlightText.setTypeface(typeface);
        noteText.setTypeface(typeface);
        annotationText.setTypeface(typeface);
        tapDoneText.setTypeface(typeface);

        int applicationType = AppConstants2.version;
        // Each helper toggles an arrow, a wrapper and a label, so all three are bound above before
        // these calls.
        setFileAnnotationVisible(getResources().getBoolean(R.bool.op2_fileAnnotation) && applicationType == 1);
        setVoiceNoteVisible(getResources().getBoolean(R.bool.op2_voiceNoteAnnotation) && applicationType == 1);
        setHyperlinkVisible(applicationType == 1);
    }

    /**
     * Shows or removes the hyperlink arrow, wrapper and text together so the three stay in step.
     */
    private void setHyperlinkVisible(boolean visible) {
        if (visible) {
            hyperlinkArrow.setVisibility(View.VISIBLE);
            hyperlinkWrapper.setVisibility(View.VISIBLE);
            hyperlinkText.setVisibility(View.VISIBLE);
        } else {
            hyperlinkArrow.setVisibility(View.GONE);
            hyperlinkWrapper.setVisibility(View.GONE);
            hyperlinkText.setVisibility(View.GONE);
        }
    }

    /**
     * Shows or removes the file arrow, wrapper and label together.
     */
    private void setFileAnnotationVisible(boolean visible) {
        if (visible) {
            fileArrow.setVisibility(View.VISIBLE);
            fileAnnotationWrapper.setVisibility(View.VISIBLE);
            fileArrowText.setVisibility(View.VISIBLE);
        } else {
            fileArrow.setVisibility(View.GONE);
            fileAnnotationWrapper.setVisibility(View.GONE);
            fileArrowText.setVisibility(View.GONE);
        }
    }

    /**
     * Shows or removes the voice-note arrow, wrapper and label together.
     */
    private void setVoiceNoteVisible(boolean visible) {
        if (visible) {
            voiceArrow.setVisibility(View.VISIBLE);
            voiceNoteWrapper.setVisibility(View.VISIBLE);
            voiceNoteText.setVisibility(View.VISIBLE);
        } else {
            voiceArrow.setVisibility(View.GONE);
            voiceNoteWrapper.setVisibility(View.GONE);
            voiceNoteText.setVisibility(View.GONE);
        }
    }

    /**
     * Back presses are ignored because super is not called, so the overlay stays until a got-it
     * handler calls finish.
     */
    @Override
    public void onBackPressed() {
    }
}
