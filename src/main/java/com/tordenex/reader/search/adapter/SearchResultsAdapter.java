/*
 * Feeds an expandable list with search results grouped under chapter and topic headers. Each group
 * is a map whose "searchItems" entry holds that group's child maps. getGroupView and getChildView
 * inflate a row view or reuse one, then fill it from those maps. Each child title goes through
 * applyHighlight, which marks case-insensitive literal matches of the search term, and each
 * child's type goes through setTypeIcon to choose its icon. The search term, the highlight switch
 * and the tab type are fixed in the constructor and shared by every row.
 */
package com.tordenex.reader.search.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldatra.openpage.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchResultsAdapter extends BaseExpandableListAdapter {

    private String searchTerm = "";
    /**
     * When false, applyHighlight still runs the matcher once but adds no spans, so titles appear
     * unmarked.
     */
    private Boolean highlightEnabled = false;
    /**
     * Kept as the caller's list, not a copy; each group map's "searchItems" value must be an
     * ArrayList of child maps, or the casts in getChild and getChildrenCount fail.
     */
    private ArrayList<HashMap<String, Object>> groups;
    private Context context;
    /**
     * Read only for "file" items, where it chooses between two file icons.
     */
    private String tabType;

    public SearchResultsAdapter(Context mContext, ArrayList<HashMap<String, Object>> searchList, String term, Boolean highlight, String type) {
        searchTerm = term;
        context = mContext;
        groups = searchList;
        highlightEnabled = highlight;
        tabType = type;
    }

    /**
     * A null type hides the icon. Any other type shows it, and the chain picks the first matching
     * branch, so "quiz" and "HDLAssess" share one icon and an unrecognised type falls through to
     * the generic "other" icon. Visibility is set on every call because the view may be recycled
     * from a row that had hidden it.
     */
    private void setTypeIcon(String type, ImageView imgView, boolean downloadable) {
        if (type != null) {
            imgView.setVisibility(View.VISIBLE);
            if (type.equals("note")) {
                imgView.setImageResource(R.drawable.op2_ic_search_note);
            } else if (type.equals("weblink")) {
                imgView.setImageResource(R.drawable.op2_ic_search_weblink);
            } else if (type.equals("hyperlink")) {
                imgView.setImageResource(R.drawable.op2_ic_search_hyperlink);
            } else if (type.equals("voice")) {
                imgView.setImageResource(R.drawable.op2_ic_search_voice);
            } else if (type.equals("file")) {
                // In the "enrichments" tab a file gets the plain file icon; every other tab gets
                // the search-file icon.
                if (tabType.equals("enrichments")) {
                    imgView.setImageResource(R.drawable.op2_ic_file_icon);
                } else { 
                    imgView.setImageResource(R.drawable.op2_ic_search_file);
                }
            } else if (type.equals("image")) {
                imgView.setImageResource(R.drawable.op2_ic_image_icon);
            } else if (type.equals("audio")) {
                imgView.setImageResource(R.drawable.op2_ic_audio_icon);
            } else if (type.equals("video")) {
                imgView.setImageResource(R.drawable.op2_ic_html_weblink);
            } else if (type.equals("tip")) {
                imgView.setImageResource(R.drawable.op2_ic_tips_icon);
            } else if (type.equals("quiz") || type.equals("HDLAssess")) {
                imgView.setImageResource(R.drawable.op2_ic_quiz_icon_toc);
            } else if (type.equals("gallery")) {
                imgView.setImageResource(R.drawable.op2_ic_ppt_icon);
            } else if (type.equals("html") && downloadable == true) {
                imgView.setImageResource(R.drawable.op2_ic_html_package);
            } else if (type.equals("html") && !downloadable == true) {
                imgView.setImageResource(R.drawable.op2_ic_html_weblink);
            } else if (type.equals("file")) {
                imgView.setImageResource(R.drawable.op2_ic_file_icon);
            } else if (type.equals("doc")) {
                imgView.setImageResource(R.drawable.op2_ic_file_doc);
            } else if (type.equals("pdf")) {
                imgView.setImageResource(R.drawable.op2_ic_file_pdf);
            } else if (type.equals("spreadsheet")) {
                imgView.setImageResource(R.drawable.op2_ic_file_spreadsheet);
            } else if (type.equals("compressed")) {
                imgView.setImageResource(R.drawable.op2_ic_file_zip);
            } else if (type.equals("text")) {
                imgView.setImageResource(R.drawable.op2_ic_file_txt);
            } else if (type.equals("HDLReports")) {
                imgView.setImageResource(R.drawable.op2_ic_report_icon);
            } else {
                imgView.setImageResource(R.drawable.op2_ic_file_other);
            }
        } else {
            imgView.setVisibility(View.GONE);
        }
    }

    public Object getChild(int groupPosition, int childPosition) {
        // The "searchItems" list of the group is indexed directly, so an out-of-range child
        // position throws.
        return ((ArrayList<?>) groups.get(groupPosition).get("searchItems")).get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        // Puts the group in the upper 32 bits and the child in the lower 32. For example, group 2
        // and child 5 give (2 << 32) | 5 = 8589934597. The mask stops a negative child index from
        // sign-extending into the group bits.
        return ((long) groupPosition << 32) | (childPosition & 0xFFFFFFFFL);
    }

    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        // A child map is read through the keys "title", "url", "type", "linkedBookTitle",
        // "downloadable" and "level".
        HashMap<String, Object> childItem = (HashMap<String, Object>) getChild(
                groupPosition, childPosition);
        // A recycled row is refilled in place, so every field set below is also reset for the
        // cases that don't apply.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.op2_adapter_search_child_view,
                    null);
        }
        TextView txtContent = (TextView) convertView
                .findViewById(R.id.txt_content);
        TextView txtAnnotationDetail = (TextView) convertView
                .findViewById(R.id.txtAnnotationDetail);
        ImageView img = (ImageView) convertView.findViewById(R.id.imgSearchView);
        String text = (String) childItem.get("title");
        String url = (String) childItem.get("url");
        String type = (String) childItem.get("type");
        String linkedBookTitle = (String) childItem.get("linkedBookTitle");
        // A missing "downloadable" entry counts as false.
        boolean downloadable = (childItem.get("downloadable") != null) ? (Boolean) childItem.get("downloadable") : false;
        CharSequence newText = applyHighlight(text, searchTerm);
        txtContent.setText(newText);
        
        //Set the Margin Bottom Dynamically, when the gray content block is not there.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)txtContent.getLayoutParams();
        // The detail line is shown only for hyperlinks and weblinks, and then the title needs no
        // bottom margin. Other types hide it and keep the existing left, top and right margins
        // while adding a bottom margin of the content padding.
        if (type != null && (type.equals("hyperlink") || type.equals("weblink"))) {
            txtAnnotationDetail.setVisibility(View.VISIBLE);
            params.setMargins(0, 0, 0, 0);
        } else {
            txtAnnotationDetail.setVisibility(View.GONE);
            int bottomMargin = (int) context.getResources().getDimension(R.dimen.op2_contentTextPadding);
            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, bottomMargin);
        }
        txtContent.setLayoutParams(params);

        // Cleared first so a reused row drops old text. A non-empty linked book title is set after
        // the url, so it replaces the url when both are present.
        txtAnnotationDetail.setText("");
        if (url != null && !url.equals(""))
            txtAnnotationDetail.setText(url);

        if (linkedBookTitle != null && !linkedBookTitle.equals(""))
            txtAnnotationDetail.setText(linkedBookTitle);
        // Items with a level above zero are indented by shifting the icon with left padding. Level
        // zero or no level resets the padding, which a recycled row may still carry.
        if (childItem.get("level") != null && ((Integer) childItem.get("level") > 0)) {
            int currentPadding = img.getPaddingLeft();
            int dimen = (int) (context.getResources().getDimensionPixelSize(R.dimen.op2_paddingEnrichmentLevel));
            img.setPadding(dimen, 0, 0, 0);
        } else {
            img.setPadding(0, 0, 0, 0);
        }
        setTypeIcon(type, img, downloadable);
        return convertView;
    }

    public int getChildrenCount(int groupPosition) {
        return ((ArrayList<?>) groups.get(groupPosition).get("searchItems"))
                .size();
    }

    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    public int getGroupCount() {
        return groups.size();
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        // Group maps supply "topicName" and "chapName"; an empty topic name hides the topic line.
        HashMap<String, Object> groupItem = (HashMap<String, Object>) getGroup(groupPosition);
        String topicName = (String) groupItem.get("topicName");
        String chapName = (String) groupItem.get("chapName");
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.op2_adapter_search_header,
                    null);
        }
        TextView topicNameTextView = (TextView) convertView
                .findViewById(R.id.txt_topic_name);
        TextView exhibitTextView = (TextView) convertView
                .findViewById(R.id.txt_chapter_name);
        ImageView imgArrow = (ImageView) convertView
                .findViewById(R.id.img_arrow);

        exhibitTextView.setText(chapName);
        topicNameTextView.setText(topicName);
        int padding = (int) context.getResources().getDimension(R.dimen.op2_contentTextPadding);
        // With no topic line the chapter name is padded on all four sides. With one, its bottom
        // padding is zero so the topic line sits directly beneath it.
        if (topicName.equals("")) {
            topicNameTextView.setVisibility(View.GONE);
            exhibitTextView.setPadding(padding, padding, padding, padding);
        } else {
            topicNameTextView.setVisibility(View.VISIBLE);
            exhibitTextView.setPadding(padding, padding, padding, 0);
        }

        convertView.setBackgroundResource(R.drawable.op2_list_enrichment_selector);

        topicNameTextView.setTextColor(context.getResources().getColor(R.color.op2_dark_grey));
        convertView.setBackgroundColor(context.getResources().getColor(R.color.op2_searchViewColor));

        // The arrow drawable tracks the expand state on every bind, since recycled headers keep
        // the previous one.
        if (isExpanded)
            imgArrow.setBackgroundResource(R.drawable.op2_ic_list_expanded);
        else
            imgArrow.setBackgroundResource(R.drawable.op2_ic_list_collapse_blue);

        return convertView;
    }

    /**
     * Ids are built from positions, which shift when the data changes, so the list is told not to
     * treat them as stable.
     */
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row is selectable, so any of them can receive clicks.
        return true;
    }

    /**
     * @param text
     *            CharSequence on which the term is to be highlighted
     * @param term
     *            the search term that has to be highlited
     * @return highlighted CharSequence
     */
    private CharSequence applyHighlight(String text, String term) {
        // Spans are added to this copy, so the original string is left unchanged.
        SpannableStringBuilder str = new SpannableStringBuilder(text);
        try {
            // The escaped term is matched literally, ignoring case. For example, the term "a+b" in
            // "A+B and a+b" becomes the pattern "a\+b" and matches the ranges 0–3 and 8–11. A null
            // term throws inside escapeRegex and is caught below.
            Matcher matcher = Pattern.compile(escapeRegex(term),
                    Pattern.CASE_INSENSITIVE).matcher(text);
            // find() runs before the flag is checked, so when highlighting is off the loop leaves
            // after one match attempt.
            while (matcher.find() && highlightEnabled) {
                int start = matcher.start();
                int end = matcher.end();
                int currentColor = context.getResources().getColor(R.color.op2_searchBackgroundColor);
                // Each match gets its own background span over exactly the matched range.
                str.setSpan(new BackgroundColorSpan(currentColor), start, end, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    private String escapeRegex(String input) {
        // Prefixes a backslash to each regex metacharacter and to the two listed zero-width
        // characters, so the term can be compiled as a literal pattern.
        return input.replaceAll("([\\\\\\.\\[\\]\\{\\}\\(\\)\\*\\+\\?\\^\\$\\|\u200c\u200b])", "\\\\$1");
    }
}
