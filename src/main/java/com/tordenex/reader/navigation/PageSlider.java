/*
 * Drives a page seek bar and a floating tooltip for paging through a book. setPages sets the range
 * and attaches the seek listener. While the user drags, each progress change shows the page label
 * above the thumb. It also sends the listener a JSON request with the 1-based page number and the
 * flag true. updateProgress moves the thumb from code, which the seek bar reports as not from the
 * user, so no request is sent.
 */
package com.tordenex.reader.navigation;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import c.a.a.a.b.e;

import com.taldatra.customviews.FixedLayoutSeekbar;
import com.taldatra.openpage.R;
import com.tordenex.main.ReaderState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class PageSlider extends Observable
{

    private FixedLayoutSeekbar seekBar;
    private FrameLayout sliderContainer;
    private LinearLayout tooltip;
    private TextView tooltipText;
    private ArrayList<HashMap<String, String>> pageInfos;
    private GotoPageListener listener;
    private Boolean skipTooltip;

    private ImageButton backButton;

    public PageSlider(final Activity activity, final View containerView, Boolean useEnhancedTOC)
    {
        // isDragging and skipTooltip are Boolean objects, so they are set here to keep showTooltip
        // from unboxing null.
        isDragging = false;
        currentProgress = 0;
        skipTooltip = false;

        seekBar = (FixedLayoutSeekbar)containerView.findViewById(R.id.seekBarPages);
        sliderContainer = (FrameLayout)containerView.findViewById(R.id.paginationSlider);
        sliderContainer.setVisibility(View.VISIBLE);
        tooltip = (LinearLayout) containerView.findViewById(R.id.sliderTooltip);
        tooltipText = (TextView) tooltip.findViewById(R.id.sliderInfo);

        backButton = (ImageButton)containerView.findViewById(R.id.hyperlink_back);
        TextView bookTitle = (TextView)containerView.findViewById(R.id.txtBookTitle);

        // These changes are posted to the UI thread, and the tooltip stays hidden until a drag
        // shows it.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                seekBar.setVisibility(View.VISIBLE);
                tooltip.setVisibility(View.INVISIBLE);
            }
        });

        int height = containerView.getHeight();
        int padding = (int)activity.getResources().getDimension(R.dimen.op2_reader_overview_padding);
        // getWidth is 0 if the back button has not been laid out yet, and the offset is then only
        // the padding.
        tooltipOffset = backButton.getWidth() + padding;

    }

    /**
     * Each map is looked up by its own index as a string key, so position 3 reads
     * pageInfos.get(3).get("3"). An index past the list gives "", and a map without that key gives
     * null.
     */
    private String getPageLabel(Integer p_position)
    {
        String position = Integer.toString(p_position);
        HashMap<String, String> pageInfo = new HashMap<String, String>();
        if (p_position < pageInfos.size())
        {
            pageInfo = pageInfos.get(p_position);
            return pageInfo.get(position);
        }
        return "";
    }

    public void setPages(Integer p_pageCount, ArrayList<HashMap<String, String>> p_pageInfos)
    {

        pageInfos = p_pageInfos;
        // The bar runs from 0 to count − 1, so 10 pages give max 9 and positions 0 to 9.
        seekBar.setMax(p_pageCount - 1);

        // Calling setPages again replaces the seek listener, since a SeekBar holds only one.
        attachSeekListener(seekBar);
    }

    Integer currentProgress;
    private Boolean isDragging;
    private int tooltipOffset;

    public void updateProgress(Integer p_currentPage)
    {
        // onProgressChanged also sees isFromUser as false for this move, so no tooltip or page
        // request follows.
        isDragging = false;
        if (ReaderState.isFixedLayout)
            seekBar.setProgress(p_currentPage);
        else
        {
            seekBar.setProgress(p_currentPage);
        }
    }

    protected void attachSeekListener(SeekBar p_seekBar)
    {
        p_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {

            @Override
            public void onStopTrackingTouch(SeekBar p_seekBar)
            {
                hideTooltip();
                // After release, the next showTooltip call hides the tooltip and clears this flag
                // instead of showing it. The first progress change of the next drag therefore
                // shows no label.
                skipTooltip = true;
            }

            @Override
            public void onStartTrackingTouch(SeekBar p_seekBar)
            {

            }

            @Override
            public void onProgressChanged(SeekBar p_seekBar, int p_progress, boolean p_isFromUser)
            {
                isDragging = p_isFromUser;
                if (isDragging)
                {
                    // currentProgress keeps the last position the user dragged to.
                    currentProgress = p_progress;
                    onPageSelected(currentProgress);
                }
            }
        });

    }

    protected void onPageSelected(Integer p_position)
    {
        // With no page info, there is no label lookup or tooltip, but the page request below is
        // still sent.
        if (pageInfos != null && pageInfos.size() > 0)
            showTooltip(getPageLabel(p_position));

        // Seek positions are 0-based and page numbers 1-based, so position 4 is sent as "5".
        String pageIndex = Integer.toString(p_position + 1);
        JSONObject infoJson = null;
        try
        {
            infoJson = new JSONObject();
            infoJson.put("pageNumber", pageIndex);
            infoJson.put("noCallBAck", true);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // setListener must have been called before the first drag, since the listener is used here
        // unchecked.
        listener.sendPageRequest(infoJson.toString(), true);
    }

    protected void showTooltip(String p_label)
    {
        tooltip.setVisibility(View.INVISIBLE);
        // The tooltip is hidden first, so a call that returns early leaves it hidden.
        if (!isDragging || skipTooltip)
        {
            skipTooltip = false;
            return;
        }
        tooltipText.setText(p_label);

        Rect thumbRect = seekBar.getSeekBarThumb().getBounds();
        Integer labelWidth = (tooltipText.getWidth()/2);

        int offsetX = 5;

        //position the tooltip centered on the slider's thumb
        int thumbX = thumbRect.centerX() - offsetX + tooltipOffset - labelWidth;

        // For example, a thumb centre of 200, offsetX 5, tooltipOffset 60 and a label 80 wide
        // (half 40) give x = 200 − 5 + 60 − 40 = 215.
        tooltip.setX(thumbX);
        tooltip.setVisibility(View.VISIBLE);
    }

    private void hideTooltip()
    {
        tooltip.setVisibility(View.INVISIBLE);
    }

    public void setListener(e p_listener)
    {
        // The argument must implement GotoPageListener, or the cast throws.
        listener = (GotoPageListener)p_listener;
    }
}
