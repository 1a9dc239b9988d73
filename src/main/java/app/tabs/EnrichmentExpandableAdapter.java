/*
 * Drives an expandable list where each group is a chapter map with "chapName", "isSample" and
 * "topicsQuiz", and each child is a topic map whose "list_quiz" holds SectionInfo entries.
 * getGroupView draws the chapter header with its expand arrow, and getChildView draws a topic
 * header above a nested ListView of quizzes backed by QuizListAdapter. "isSample" decides whether
 * a chapter's quiz lists respond to taps, while the interactive flag decides whether taps act and
 * whether quizzes are dimmed. A tapped entry of type "HDLReports" goes to openReport as JSON; any
 * other entry goes to openTopic with its URL and spine id.
 */
package app.tabs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taldatra.openpage.R;
import com.tordenex.main.model.SectionInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class EnrichmentExpandableAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * Values are read by casting, so each map must hold a String, a Boolean and a list of topic
     * maps under these keys.
     */
    private ArrayList<HashMap<String, Object>> groups; //each group: chapName, isSample, topicsQuiz
    /**
     * When false, taps on quizzes are ignored and QuizListAdapter dims its rows.
     */
    private Boolean interactive = true;

    public EnrichmentExpandableAdapter(Context context, ArrayList<HashMap<String, Object>> listchapters,
                                       Boolean interactive) {
        this.context = context;
        this.groups = listchapters;
        this.interactive = interactive;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The children of a group are its topic maps, indexed by position.
        return getQuizzes(groupPosition).get(childPosition);
    }


    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup parent) {

        HashMap<String, Object> child = (HashMap<String, Object>) getChild(groupPosition, childPosition);
        // A row is inflated without a parent only when the list has no view to recycle.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.op2_adapter_enrichment_row, null);
        }
        Boolean selectable = (Boolean) groups.get(groupPosition).get("isSample");
        TextView headerContent = (TextView) view.findViewById(R.id.txt_content);
        ListView quizlist = (ListView) view.findViewById(R.id.listview_);
        View divider = view.findViewById(R.id.header_divider);


        final ArrayList<SectionInfo> quizzes = (ArrayList<SectionInfo>) child.get("list_quiz");
        // The nested ListView gets a fixed height of one item size per quiz, so all quizzes show
        // inside the outer list without scrolling; for example, 3 quizzes at 56 px each give 168
        // px.
        int itemHeight = context.getResources().getDimensionPixelSize(R.dimen.op2_enrichmentListviewItemSize);
        int listHeight = quizzes.size() * itemHeight;
        quizlist.setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), listHeight));
        // A new adapter is built on every bind; its dimmed flag is the inverse of interactive.
        QuizListAdapter adapter = new QuizListAdapter(context, R.layout.op2_adapter_quiz, quizzes, !interactive);
        quizlist.setAdapter(adapter);

        String headerName = (String) child.get("topicName");
        headerContent.setText(headerName);

        // An empty topic name hides both the header text and its divider, leaving only the quiz
        // list.
        if(headerName.equals("")) {
            divider.setVisibility(View.GONE);
            headerContent.setVisibility(View.GONE);
        }else {
            divider.setVisibility(View.VISIBLE);
            headerContent.setVisibility(View.VISIBLE);
        }

        // Non-sample chapters get a disabled, half-transparent list; the click listener is set
        // only in this branch.
        if (selectable) {
            quizlist.setEnabled(true);
            quizlist.setAlpha(1f);
            quizlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // interactive is checked at tap time, so sample lists in a non-interactive
                    // adapter receive taps but do nothing.
                    if(interactive) {
                        SectionInfo item = quizzes.get(position);
                        // Report entries pass their whole JSON form; other entries open by URL and
                        // spine id.
                        if (item.getType().equals("HDLReports")) {
                            String jsontext = item.toJSON();
                            openReport(jsontext);
                        } else {

                            String path = quizzes.get(position).getUrl();
                            String pathId = quizzes.get(position).getSpineId();
                            openTopic(path, pathId);
                        }
                    }
                }
            });
        } else {
            quizlist.setEnabled(false);
            quizlist.setAlpha(0.5f);
        }
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Counts topics, not quizzes; each topic becomes one child row that holds its own quiz
        // list.
        return getQuizzes(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // The chapter name, used as the header title.
        return (String) groups.get(groupPosition).get("chapName");
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.op2_adapter_header_content, null);
        }
        TextView sectionHeader = (TextView) view.findViewById(R.id.txt_chapter_name);
        ImageView expandCollapseImage = (ImageView) view.findViewById(R.id.img_arrow);
        sectionHeader.setText(headerTitle);

        Boolean selectable = (Boolean) groups.get(groupPosition).get("isSample");
        // The selector is reset on every bind so a recycled header that was expanded loses its
        // solid highlight; the expanded branch then replaces it with a solid colour.
        view.setBackgroundResource(R.drawable.op2_list_enrichment_selector);
        sectionHeader.setTextColor(context.getResources().getColor(R.color.op2_dark_grey));
        if (isExpanded) {
            view.setBackgroundColor(context.getResources().getColor(R.color.op2_overviewListSelected));
            sectionHeader.setTextColor(context.getResources().getColor(R.color.op2_dark_grey));
            expandCollapseImage.setBackgroundResource(R.drawable.op2_ic_list_expanded);
        } else {
            view.setBackgroundResource(R.drawable.op2_list_enrichment_selector);
            sectionHeader.setTextColor(context.getResources().getColor(R.color.op2_dark_grey));
            expandCollapseImage.setBackgroundResource(R.drawable.op2_ic_list_collapse_blue);
        }

        // Non-sample chapters show their header text at half opacity, matching their disabled quiz
        // lists.
        if (!selectable) {
            sectionHeader.setAlpha(0.5f);
        } else {
            sectionHeader.setAlpha(1f);
        }

        return view;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they are not stable across data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child reports itself selectable; taps are handled inside the nested quiz lists.
        return true;
    }

    public ArrayList<HashMap<String, Object>> getQuizzes(int groupPosition) {
        // Unchecked cast; "topicsQuiz" must hold a list of topic maps.
        return (ArrayList<HashMap<String, Object>>) groups.get(groupPosition).get("topicsQuiz");
    }

    public void openTopic(String path, String pathId) {
        throw null;
    }
    public void openReport(String jsonString) {
        throw null;
    }
}
