/*
 * Shows a full-screen, swipeable set of four reader help pages with a row of dots marking the
 * current page, closed only through the Got-it button. onCreate builds the layout list, then the
 * pager and adapter, then the dots, in that order because each step uses what the one before it
 * set. In right-to-left layouts the page list is reversed and the pager starts on its last index,
 * so the first help page still opens first. The adapter inflates each page on demand and hands it
 * to one of four init methods, which fill activity fields, apply a shared typeface and hide
 * features according to configuration. The selected index is saved under "PageNumber" and restored
 * into both the pager and the dots.
 */
package com.tordenex.main;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.taldatra.openpage.R;
import com.taldatra.util.AppConstants2;
import com.taldatra.util.AppUtils;

import java.util.ArrayList;

/**
 * Helpful Instruction screen for user
 * with Viewpager
 *
 */
public class SmartPhoneUserReaderInstructionOverlay extends BaseActivity {

    /**
     * Found inside portraitOverlay by loadLayoutIds, so it is null until that call; setupPager and
     * onSaveInstanceState both rely on it.
     */
    private ViewPager pager;
    private ReaderOverlayPagerAdapter adapter;
    /**
     * Number of pages, copied from the adapter in setupDots; it sizes the dot array and bounds
     * both dot loops.
     */
    private int pageCount;
    /**
     * Page layouts in pager index order, reversed for RTL so that index 0 holds the last help
     * page; the adapter reads this same list.
     */
    private ArrayList<Integer> layoutIds;
    /**
     * One dot per pager index; dot i always stands for page i because the dot row is forced to
     * left-to-right.
     */
    private TextView[] pageDots;
    private ImageView voiceArrow, fileArrow, rightHand, hyperlinkArrow;
    private LinearLayout dotsContainer;
    private LinearLayout voiceNoteAnnotationWrapper, fileAnnotationWrapper,hyperlinkAnnotationWrapper;
    /**
     * Taken from the intent extra, which defaults to true; combined with a resource flag to decide
     * whether the third page lists a glossary item.
     */
    private Boolean showGlossary;
    /**
     * True for right-to-left layouts; it controls the list order, the starting page, the first
     * highlighted dot and which init method each position runs.
     */
    private boolean reversedOrder;
    private TextView fileArrowText, voiceNoteText, webLinkText, highlightText, hyperlinkText, noteText;
    private TextView tapDoneText;
    View portraitOverlay, landscapeOverlay;
    /**
     * Loaded once in onCreate from an asset font and applied to every help text view on every
     * page.
     */
    Typeface typeface;
    /**
     * HTML font tags that color the words between them inside Html.fromHtml strings; the color is
     * written as the int value returned by getColor.
     */
    String openFontTag, closeFontTag;
    /**
     * Text views of the help pages, assigned when their page is inflated; a later inflation of the
     * same page overwrites them.
     */
    TextView gotoLibText, previousPageText1, previousPageText2, indexText, searchText, pageSliderText, swipeText,
            jumpToText, swipeSecondText,
    moreIconText, moreIconBelowText1, moreIconBelowText2,
            moreIconBelowText3,moreIconBelowText5,moreIconBelowText4;

    /**
     * loadLayoutIds must run before setupPager because it finds the pager and fills layoutIds, and
     * setupPager must run before setupDots, which reads the adapter's count. Orientation then
     * decides which of the two overlay containers is shown; any other orientation value leaves
     * both as the layout set them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.op2_activity_smart_phone_user_instruction_overlay);
        portraitOverlay = findViewById(R.id.overlay_portrait);
        landscapeOverlay = findViewById(R.id.overlay_landscape);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/jrh.ttf");
        openFontTag = "<font color='" + getResources().getColor(R.color.op2_overlay_textcolor) + "'>";
        closeFontTag = "</font>";

        if (getIntent() != null) {
            showGlossary = getIntent().getBooleanExtra("showGlossary", true);
        }

        reversedOrder = AppUtils.getInstance().isRtl(this);

        loadLayoutIds();
        setupPager(savedInstanceState);
        setupDots(savedInstanceState);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            portraitOverlay.setVisibility(View.GONE);
            landscapeOverlay.setVisibility(View.VISIBLE);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            portraitOverlay.setVisibility(View.VISIBLE);
            landscapeOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the current pager index under "PageNumber" so that setupPager and setupDots can
     * restore the same page and dot after recreation, for example after a rotation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pager != null) {
            outState.putInt("PageNumber", pager.getCurrentItem());

        }
    }

    //setting up pager adapter with listener
    private void setupPager(Bundle savedInstanceState) {
        // A fresh start opens the first help page: index 0 normally, or the last index in RTL,
        // where with four pages index 3 holds overlay1. On restore the saved index is used, or 0
        // if the key is missing.
        adapter = new ReaderOverlayPagerAdapter(layoutIds);
        pager.setAdapter(adapter);
        if (savedInstanceState == null) {
            pager.setCurrentItem(reversedOrder ? adapter.getCount() - 1 : 0);
        } else {
            pager.setCurrentItem(savedInstanceState.getInt("PageNumber"));

        }
        // Registered only after the initial setCurrentItem, so that jump does not recolor any
        // dots; setupDots highlights the starting dot itself.
        pager.setOnPageChangeListener(pageChangeListener);

    }

    /**
     * Looks up the pager in the portrait container and lists the four page layouts, reversed when
     * RTL so that the pages read from right to left; instantiateItem mirrors this order when it
     * picks an init method.
     */
    private void loadLayoutIds() {
        pager = (ViewPager) portraitOverlay.findViewById(R.id.viewPager);

        layoutIds = new ArrayList<Integer>();
        if (!reversedOrder) {
            layoutIds.add(R.layout.op2_smartphone_reader_overlay1);
            layoutIds.add(R.layout.op2_smartphone_reader_overlay2);
            layoutIds.add(R.layout.op2_smartphone_reader_overlay3);
            layoutIds.add(R.layout.op2_smartphone_reader_overlay4);
        } else {
            layoutIds.add(R.layout.op2_smartphone_reader_overlay4);
            layoutIds.add(R.layout.op2_smartphone_reader_overlay3);
            layoutIds.add(R.layout.op2_smartphone_reader_overlay2);
            layoutIds.add(R.layout.op2_smartphone_reader_overlay1);
        }

    }
    //initialise the First Page
    private void initFirstOverlay(View view) {
        // The Got-it button is looked up in the activity rather than in the page, so every page
        // init sets the same listener on one shared button. Fixed-layout books get a different
        // swipe-hand image.
        Button btnGotIt = (Button) findViewById(R.id.btn_gotit);
        swipeText = (TextView) view.findViewById(R.id.swipe_text);
        swipeSecondText = (TextView) view.findViewById(R.id.swipe_text1);
        rightHand = (ImageView) view.findViewById(R.id.right_hand);
        swipeText.setTypeface(typeface);
        swipeSecondText.setTypeface(typeface);
        if (ReaderState.isFixedLayout) {
            rightHand.setImageResource(R.drawable.op2_ic_reader_hand_swipe_fixedlayout);
        } else {
            rightHand.setImageResource(R.drawable.op2_ic_reader_hand_swipe);
        }
        btnGotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.setHelpOverlayShown(SmartPhoneUserReaderInstructionOverlay.this, true);
                finish();
            }
        });
    }

    /**
     * Fills the second help page; each label is HTML in which the key word sits between
     * openFontTag and closeFontTag and <br> breaks the line. Jump To stays visible only for
     * fixed-layout or reflowable books.
     */
    public void initialiseSecondOverLay(View view) {
        Button btnGotIt = (Button) findViewById(R.id.btn_gotit);
        RelativeLayout jumpToTextLayout = (RelativeLayout) view.findViewById(R.id.smartphone_jump_to_layout);
        gotoLibText = (TextView) view.findViewById(R.id.goto_lib_text);
        previousPageText1 = (TextView) view.findViewById(R.id.previous_page_text1);
        previousPageText2 = (TextView) view.findViewById(R.id.previous_page_text2);
        indexText = (TextView) view.findViewById(R.id.index_text);
        searchText = (TextView) view.findViewById(R.id.search_text);
        pageSliderText = (TextView) view.findViewById(R.id.page_slider_text);
        jumpToText = (TextView) view.findViewById(R.id.jump_to_text);
        gotoLibText.setTypeface(typeface);
        previousPageText1.setTypeface(typeface);
        previousPageText2.setTypeface(typeface);
        indexText.setTypeface(typeface);
        searchText.setTypeface(typeface);
        pageSliderText.setTypeface(typeface);
        jumpToText.setTypeface(typeface);
        // For example, this renders the GOTO string, a line break, and then the LIBRARY string in
        // the overlay color.
        gotoLibText.setText(Html.fromHtml(getResources().getString(R.string.op2_READER_HELP_GOTO)+"<br>"+openFontTag+getResources().getString(R.string.op2_READER_HELP_LIBRARY)+closeFontTag));
        previousPageText2.setText(Html.fromHtml(openFontTag+getResources().getString(R.string.op2_READER_HELP_PREVIOUS)+closeFontTag+" "+
                getResources().getString(R.string.op2_SMARTPHONE_READER_HELP_PAGE_SMALL)));
        indexText.setText(Html.fromHtml(getResources().getString(R.string.op2_READER_HELP_INDEX_OF)+"<br>"+openFontTag+
                getResources().getString(R.string.op2_READER_HELP_CONTENTS)+closeFontTag+"<br>"+
                getResources().getString(R.string.op2_READER_HELP_AND_BOOKMARKS)));
        searchText.setText(Html.fromHtml(openFontTag+getResources().getString(R.string.op2_COMMON_SEARCH)+closeFontTag+" "+
                getResources().getString(R.string.op2_SMARTPHONE_READER_HELP_WITHIN)+"<br>"+
                getResources().getString(R.string.op2_SMARTPHONE_READER_HELP_THE_BOOK)));

        //hide Jump To if not required
        if (ReaderState.isFixedLayout || ReaderState.isReflowable)
            jumpToTextLayout.setVisibility(View.VISIBLE);
        else
            jumpToTextLayout.setVisibility(View.GONE);

        btnGotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.setHelpOverlayShown(SmartPhoneUserReaderInstructionOverlay.this, true);
                finish();
            }
        });
    }

    /**
     * Fills the numbered list of More-menu entries on the third page, styling every line with the
     * shared typeface.
     */
    public void initialiseThirdOverlay(View view) {
        moreIconText = (TextView) view.findViewById(R.id.smartphone_overlay_moreicon_txt);
        moreIconBelowText1 = (TextView) view.findViewById(R.id.smartphone_overlay_moreicon_belowtxt_1);
        moreIconBelowText2 = (TextView) view.findViewById(R.id.smartphone_overlay_moreicon_belowtxt_2);
        moreIconBelowText3 = (TextView) view.findViewById(R.id.smartphone_overlay_moreicon_belowtxt_3);
        moreIconBelowText4 = (TextView) view.findViewById(R.id.smartphone_overlay_moreicon_belowtxt_4);
        moreIconBelowText5 = (TextView) view.findViewById(R.id.smartphone_overlay_moreicon_belowtxt_5);

        moreIconText.setTypeface(typeface);
        moreIconBelowText1.setTypeface(typeface);
        moreIconBelowText2.setTypeface(typeface);
        moreIconBelowText3.setTypeface(typeface);
        moreIconBelowText4.setTypeface(typeface);
        moreIconBelowText5.setTypeface(typeface);


        // The glossary is listed only when both the op2_showGlossary resource and the intent extra
        // are true; it then becomes item 4 and sync moves to item 5.
        if (getResources().getBoolean(R.bool.op2_showGlossary) && showGlossary) {

            moreIconBelowText1.setText(Html.fromHtml("1. "+openFontTag+
                    getResources().getString(R.string.op2_COMMON_BOOKMARK)+closeFontTag+" "+
                    getResources().getString(R.string.op2_READER_HELP_THIS_PAGE)));
            moreIconBelowText2.setText(Html.fromHtml("2. "+getResources().getString(R.string.op2_READER_HELP_VIEW_YOUR)+" "+
                    getResources().getString(R.string.op2_READER_HELP_SMALL_ANNOTATION)+" "+openFontTag+
                    getResources().getString(R.string.op2_READER_HELP_FEEDS)));

            moreIconBelowText3.setText(Html.fromHtml("3. "+getResources().getString(R.string.op2_READER_HELP_APPLICATION)+" "+openFontTag+
                    getResources().getString(R.string.op2_COMMON_SETTINGS)+closeFontTag));

            moreIconBelowText5.setText(Html.fromHtml("5. "+openFontTag+
                    getResources().getString(R.string.op2_READER_HELP_SYNC)+closeFontTag+" "+getResources().getString(R.string.op2_READER_HELP_BOOKMARK_ANNOTATION_CLOUD)));

            moreIconBelowText4.setText(Html.fromHtml("4. "+openFontTag+getResources().getString(R.string.op2_COMMON_GLOSSARY)+closeFontTag+" "+
                    getResources().getString(R.string.op2_READER_HELP_OF_IMPORTANT_WORDS)));

        } else {

            // Without the glossary the list has four items, sync becomes item 4, and
            // moreIconBelowText5 keeps whatever text its layout gives it.
            moreIconBelowText1.setText(Html.fromHtml("1. "+openFontTag+
                    getResources().getString(R.string.op2_COMMON_BOOKMARK)+closeFontTag+" "+
                    getResources().getString(R.string.op2_READER_HELP_THIS_PAGE)));
            moreIconBelowText2.setText(Html.fromHtml("2. "+getResources().getString(R.string.op2_READER_HELP_VIEW_YOUR)+" "+
                    getResources().getString(R.string.op2_READER_HELP_SMALL_ANNOTATION)+" "+openFontTag+
                    getResources().getString(R.string.op2_READER_HELP_FEEDS)));
            moreIconBelowText3.setText(Html.fromHtml("3. "+getResources().getString(R.string.op2_READER_HELP_APPLICATION)+" "+openFontTag+
                    getResources().getString(R.string.op2_COMMON_SETTINGS)+closeFontTag));
            moreIconBelowText4.setText(Html.fromHtml("4. "+openFontTag+getResources().getString(R.string.op2_READER_HELP_SYNC)+closeFontTag+" "+
                    getResources().getString(R.string.op2_READER_HELP_BOOKMARK_ANNOTATION_CLOUD)));

        }

    }

    //disabling onBackPressed
    @Override
    public void onBackPressed() {
        // Back is ignored, so the overlay can only be closed through the Got-it button.
        return;
    }

    /**
     * Created along with the activity instance, so it already exists when setupPager registers it;
     * only page selection is handled, and the scroll callbacks are left empty.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {

            // Resets every dot to white and then highlights the selected one; because the dots
            // follow pager index order left to right, position maps directly to
            // pageDots[position].
            for (int i = 0; i < pageCount; i++) {
                pageDots[i].setTextColor(getResources().getColor(R.color.op2_white));
            }
            pageDots[position].setTextColor(getResources().getColor(R.color.op2_overlay_dot_focus));

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    //initialise the Last Page
    protected void initAnnotationOverlay(View view) {
        // Fills the annotation page, then shows the file and voice-note rows only when their
        // resource flag is set and AppConstants2.version is 1, while hyperlinks need only version
        // 1; any other version hides all three rows.
        tapDoneText = (TextView) view.findViewById(R.id.ic_overlay_tapdonetxt);
        TextView actionDone = (TextView) view.findViewById(R.id.overlay_actiondone);
        noteText = (TextView) view.findViewById(R.id.overlay_note);
        highlightText = (TextView) view.findViewById(R.id.overlay_highlight_txt);
        webLinkText = (TextView) view.findViewById(R.id.overlay_webliktxt);
        hyperlinkText = (TextView) view.findViewById(R.id.overlay_hyperlinktxt);
        voiceNoteText = (TextView) view.findViewById(R.id.overlay_voicenotetxt);
        fileArrowText = (TextView) view.findViewById(R.id.ic_files_arrowtxt);
        fileArrow = (ImageView) view.findViewById(R.id.ic_files_arrow);
        voiceArrow = (ImageView) view.findViewById(R.id.ic_voice_arrow);
        hyperlinkArrow = (ImageView) view.findViewById(R.id.ic_hyperlink_arrow);
        fileAnnotationWrapper = (LinearLayout) view.findViewById(R.id.file_annotationWraper);
        voiceNoteAnnotationWrapper = (LinearLayout) view.findViewById(R.id.voice_note_annotationWraper);
        hyperlinkAnnotationWrapper = (LinearLayout) view.findViewById(R.id.hyperlink_annotationWraper);


        fileArrowText.setTypeface(typeface);
        voiceNoteText.setTypeface(typeface);
        hyperlinkText.setTypeface(typeface);
        webLinkText.setTypeface(typeface);
        highlightText.setTypeface(typeface);
        noteText.setTypeface(typeface);
        tapDoneText.setTypeface(typeface);
        int version = AppConstants2.version;
        setFileAnnotationVisible(getResources().getBoolean(R.bool.op2_fileAnnotation) && version == 1);
        setVoiceNoteVisible(getResources().getBoolean(R.bool.op2_voiceNoteAnnotation) && version == 1);
        setHyperlinkVisible(version == 1);
    }

    /**
     * Wires the Got-it button and builds one dot per page; it has to run after setupPager because
     * it reads adapter.getCount().
     */
    private void setupDots(Bundle savedInstanceState) {

        Button btnGotIt = (Button) findViewById(R.id.btn_gotit);
        btnGotIt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AppUtils.setHelpOverlayShown(SmartPhoneUserReaderInstructionOverlay.this, true);
                finish();
            }
        });

        //setting up dots view
        dotsContainer = (LinearLayout) findViewById(R.id.viewPagerCountDots);
        pageCount = adapter.getCount();
        pageDots = new TextView[pageCount];

        for (int i = 0; i < pageCount; i++) {
            pageDots[i] = new TextView(this);
            // Each dot is a TextView holding a single character from an HTML entity, sized in
            // pixels from a dimension resource.
            pageDots[i].setText(Html.fromHtml("&#8226;"));
            pageDots[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.op2_smartphone_bookshelf_dots_size));
            pageDots[i].setTextColor(getResources().getColor(R.color.op2_white));
            pageDots[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            pageDots[i].setGravity(Gravity.CENTER_VERTICAL);
            // Forcing left-to-right on the dots and their container keeps dot i in the same place
            // as pager index i even in RTL, where the page list itself is already reversed.
            pageDots[i].setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);

            dotsContainer.addView(pageDots[i]);
            dotsContainer.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
        }

        // Highlights the starting dot to match setupPager: the saved index on restore, otherwise
        // 0, or pageCount - 1 in RTL (3 for four pages).
        if (savedInstanceState != null) {
            pageDots[savedInstanceState.getInt("PageNumber")].setTextColor(getResources().getColor(R.color.op2_overlay_dot_focus));
        } else {
            pageDots[reversedOrder ? pageCount - 1 : 0].setTextColor(getResources().getColor(R.color.op2_overlay_dot_focus));
        }
    }

    /**
     * Shows or hides the arrow, wrapper and label together; GONE also frees the layout space they
     * took up.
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
     * The same three-view toggle, applied to the voice-note row.
     */
    private void setVoiceNoteVisible(boolean visible) {
        if (visible) {
            voiceArrow.setVisibility(View.VISIBLE);
            voiceNoteAnnotationWrapper.setVisibility(View.VISIBLE);
            voiceNoteText.setVisibility(View.VISIBLE);
        } else {
            voiceArrow.setVisibility(View.GONE);
            voiceNoteAnnotationWrapper.setVisibility(View.GONE);
            voiceNoteText.setVisibility(View.GONE);
        }
    }
    /**
     * The same toggle for the hyperlink row, which initAnnotationOverlay decides by version alone.
     */
    private void setHyperlinkVisible(boolean visible) {
        if (visible) {
            hyperlinkArrow.setVisibility(View.VISIBLE);
            hyperlinkAnnotationWrapper.setVisibility(View.VISIBLE);
            hyperlinkText.setVisibility(View.VISIBLE);
        } else {
            hyperlinkArrow.setVisibility(View.GONE);
            hyperlinkAnnotationWrapper.setVisibility(View.GONE);
            hyperlinkText.setVisibility(View.GONE);
        }
    }

    /**
     * Each page is keyed by its own inflated View, so destroyItem and isViewFromObject both work
     * on view identity.
     */
    public class ReaderOverlayPagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;
        /**
         * The same list object the activity passes in setupPager, so getCount and the outer list
         * read in instantiateItem always agree.
         */
        private ArrayList<Integer> layoutIds;

        public ReaderOverlayPagerAdapter(ArrayList<Integer> layoutIds) {
            this.layoutIds = layoutIds;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page the pager is discarding; if that page is revisited, instantiateItem
            // inflates it again and reruns its init method.
            View view = (View) object;
            ((ViewPager) container).removeView(view);
        }

        @Override
        public int getCount() {
            return layoutIds.size();
        }

        /**
         * Inflates the layout at this index without attaching it, runs the matching init method,
         * then adds the view. In LTR, positions 0 to 3 run the first, second, third and annotation
         * inits; RTL reverses this, so RTL position 0 holds overlay4 and runs
         * initAnnotationOverlay.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(SmartPhoneUserReaderInstructionOverlay.this.layoutIds.get(position), container, false);
            if (!reversedOrder) {
                if (position == 0) {
                    initFirstOverlay(view);
                } else if (position == 1) {

                    initialiseSecondOverLay(view);

                } else if (position == 2) {

                    initialiseThirdOverlay(view);

                } else {
                    initAnnotationOverlay(view);
                }
            } else {
                if (position == 0) {
                    initAnnotationOverlay(view);
                } else if (position == 1) {
                    initialiseThirdOverlay(view);
                } else if (position == 2) {
                    initialiseSecondOverLay(view);
                } else {
                    initFirstOverlay(view);
                }
            }
            ((ViewPager) container).addView(view);
            return view;

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // True only when the key is the very same View that instantiateItem returned.
            return (view == (View) object);
        }
    }

}
