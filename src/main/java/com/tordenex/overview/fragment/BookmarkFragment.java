/*
 * Shows the current book's non-deleted bookmarks in an expandable list grouped by chapter and then
 * topic, with expand-all and collapse-all controls. onCreateView runs the build in a fixed order:
 * bind views, load the book, set the callback, filter out deleted bookmarks, reorder the rest by
 * table-of-contents position, group consecutive runs into chapter and topic maps, and attach the
 * adapter. The host activity, ActivityOverview or FRBookmarkActivity, supplies the book title and,
 * through OverviewCallback, receives bookmark removals and picks. Group expand and collapse events
 * keep a running count that decides which of the two controls is enabled.
 */
package com.tordenex.overview.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.bookmark.Bookmark;
import app.tabs.BookmarkExpandableAdapter;

import com.taldatra.openpage.R;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.ReaderFlags;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.main.model.BookshelfManager;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.overview.BookmarkMarker;
import com.tordenex.overview.FRBookmarkActivity;
import com.tordenex.overview.OverviewCallback;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkFragment extends Fragment implements BookmarkMarker {

    /**
     * Chapter maps built by groupBookmarks, keyed chapName, chapterId and topicsBookMark; each
     * topic map holds topicId, topicName and list_bookmark, and the adapter receives this list as
     * is.
     */
    private ArrayList<HashMap<String, Object>> chapters;
    /**
     * Non-deleted bookmarks reordered to follow the table of contents; groupBookmarks needs this
     * order so each chapter and topic forms one contiguous run.
     */
    private ArrayList<Bookmark> filteredBookmarks;
    /**
     * Non-deleted bookmarks in the book's annotation order, filled by filterBookmarks.
     */
    private ArrayList<Bookmark> bookmarks;
    private OverviewCallback callback;
    private ExpandableListView bookmarkList;
    private TextView expandAllButton;
    private TextView collapseAllButton;
    private TextView bookTitle;
    private BookmarkExpandableAdapter adapter;
    private TextView noBookmarksText;
    private ActivityOverview overviewActivity;
    private FRBookmarkActivity bookmarkActivity;
    private Book library;
    /**
     * Number of groups currently expanded, kept between 0 and the adapter's group count by the two
     * group listeners.
     */
    private int expandedCount = 0;
    /**
     * When true, the next onResume expands every group once and clears the flag.
     */
    private boolean needsRefresh = true;
    View.OnClickListener expandClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int viewId = view.getId();

            if (viewId == R.id.txt_expand) {
                expandAll();
            } else if (viewId == R.id.txt_collapse) {
                collapseAll();
            }
        }
    };
    ExpandableListView.OnGroupExpandListener groupExpandListener = new ExpandableListView.OnGroupExpandListener() {
        @Override
        public void onGroupExpand(int i) {
            // Example: with 3 groups, the third expansion brings the count to 3 and disables
            // expand all, while a count of 1 or 2 enables both controls; a count already at the
            // maximum is not raised further.
            int groupCount = adapter.getGroupCount();

            if (expandedCount < groupCount) {
                expandedCount++;
                if (expandedCount == groupCount) {
                    disableExpandButton();
                } else {
                    enableBothExpandButtons();
                }
            } else {
                disableExpandButton();
            }
        }
    };
    ExpandableListView.OnGroupCollapseListener groupCollapseListener = new ExpandableListView.OnGroupCollapseListener() {
        @Override
        public void onGroupCollapse(int i) {
            // Mirror of the expand listener: reaching 0 disables collapse all, and the count never
            // drops below 0.
            if (expandedCount > 0) {
                expandedCount--;
                if (expandedCount == 0) {
                    disableCollapseButton();
                } else {
                    enableBothExpandButtons();
                }
            } else {
                disableCollapseButton();
            }
        }
    };

    private void setListeners() {
        // The title comes from whichever host was recorded in onCreateView, so bindViews must run
        // after that host check.
        if (bookTitle != null) {
            if (this.overviewActivity != null) {
                bookTitle.setText(overviewActivity.getBookTitle());
            } else {
                bookTitle.setText(bookmarkActivity.getBookTitle());
            }
        }
        expandAllButton.setOnClickListener(expandClickListener);
        collapseAllButton.setOnClickListener(expandClickListener);

        bookmarkList.setOnGroupExpandListener(groupExpandListener);
        bookmarkList.setOnGroupCollapseListener(groupCollapseListener);
    }

    private void buildChapterList() {
        ArrayList<com.tordenex.main.model.Book> tocEntries = library.getTocEntries();
        // Bookmarks are copied in table-of-contents order, chapter-level ones first and then those
        // of each topic in turn; a bookmark whose chapter or topic is not in the contents is left
        // out.
        for (int i = 0; i < tocEntries.size(); i++) {
            String chapterId = tocEntries.get(i).getId();
            addChapterBookmarks(chapterId);
            ArrayList<com.tordenex.main.model.Book.Topic> topics = tocEntries.get(i).getTopics();
            if (topics.size() > 0) {
                for (int j = 0; j < topics.size(); j++) {
                    String topicId = topics.get(j).getId();
                    addMatchingBookmarks(chapterId, topicId);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.op2_fragment_bookmarks, container, false);
        // Any host that is not ActivityOverview is cast to FRBookmarkActivity.
        if (getActivity() instanceof ActivityOverview) {
            overviewActivity = (ActivityOverview) getActivity();
        } else {
            bookmarkActivity = (FRBookmarkActivity) getActivity();
        }
        bindViews(view);
        chapters = new ArrayList<HashMap<String, Object>>();
        filteredBookmarks = new ArrayList<Bookmark>();
        BookshelfManager bsm = (BookshelfManager) AppFacade.getInstance().j("LIBRARY_PROXY");
        library = bsm.getCurrentBook();
        ArrayList<Bookmark> temp = library.getAnnotations();
        bookmarks = new ArrayList<Bookmark>();
        // The callback must be set before filterBookmarks, which calls it when no bookmark
        // survives filtering.
        if (getActivity() instanceof OverviewCallback) {
            setCallback((OverviewCallback) getActivity());
        }
        //filter out the deleted one
        filterBookmarks(temp);
        // Each step consumes the list the previous one built: bookmarks, then filteredBookmarks,
        // then chapters, which the adapter wraps.
        buildChapterList();
        groupBookmarks();
        setupAdapter();

        // Set so the first onResume after the views are filled expands all groups.
        needsRefresh = true;

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (needsRefresh) {
            needsRefresh = false;

            expandAll();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Becoming visible again after the initial expansion re-arms the flag and reruns onResume,
        // so the list is fully expanded each time the page is shown.
        if (isVisibleToUser && !needsRefresh) {
            needsRefresh = true;

            onResume();
        }
    }

    private void enableBothExpandButtons() {
        showExpandButtons();
        expandAllButton.setEnabled(true);
        collapseAllButton.setEnabled(true);
        expandAllButton.setBackgroundColor(getResources().getColor(R.color.op2_expandAllBackground));
        collapseAllButton.setBackgroundColor(getResources().getColor(R.color.op2_expandAllBackground));
    }

    private void disableExpandButton() {
        showExpandButtons();
        // The disabled control gets the lighter colour, while the other one gets the selector
        // drawable.
        expandAllButton.setEnabled(false);
        collapseAllButton.setEnabled(true);
        expandAllButton.setBackgroundColor(getResources().getColor(R.color.op2_expandAllLightBackground));
        collapseAllButton.setBackgroundResource(R.drawable.op2_expand_all_selector);
    }

    private void disableCollapseButton() {
        showExpandButtons();
        expandAllButton.setEnabled(true);
        collapseAllButton.setEnabled(false);
        expandAllButton.setBackgroundResource(R.drawable.op2_expand_all_selector);
        collapseAllButton.setBackgroundColor(getResources().getColor(R.color.op2_expandAllLightBackground));
    }

    private void collapseAll() {
        if (adapter != null) {
            // Groups without children are skipped, so no collapse event reaches the counter for
            // them.
            int groupCount = adapter.getGroupCount();
            for (int i = 0; i < groupCount; i++) {
                int children = adapter.getChildrenCount(i);
                if (children > 0) {
                    bookmarkList.collapseGroup(i);
                }
            }
        }
    }

    private void expandAll() {
        // Unlike collapseAll, this assumes setupAdapter has already run.
        int groupCount = adapter.getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            int children = adapter.getChildrenCount(i);
            if (children > 0) {
                bookmarkList.expandGroup(i);
            }
        }
    }

    private void groupBookmarks() {
        ArrayList<Bookmark> mList_bookmark = null;
        ArrayList<HashMap<String, Object>> topicsBookmark = null;
        HashMap<String, Object> chapterMap = null;
        HashMap<String, Object> topicMap = null;
        String curr_SpineId = null;
        String curr_ItemId = null;

        // Example: A(c1, no topic), B(c1, t1), C(c2, t2) in that order. A starts the run; B
        // changes topic, so the c1 no-topic map is stored; C changes chapter, so the t1 map is
        // stored and chapter c1 added; at the last index the t2 map and chapter c2 are added.
        // Result: c1 with two topics, c2 with one. An empty list adds no chapter.
        for (int i = 0; i < filteredBookmarks.size(); i++) {
            // Only true at the first bookmark, which opens the first chapter and topic run.
            if (curr_SpineId == null && curr_ItemId == null) {
                curr_SpineId = filteredBookmarks.get(i).getChapterId();
                curr_ItemId = filteredBookmarks.get(i).getTopicId();
                mList_bookmark = new ArrayList<Bookmark>();
                topicMap = new HashMap<String, Object>();
                topicsBookmark = new ArrayList<HashMap<String, Object>>();
                chapterMap = new HashMap<String, Object>();
            }
            if (filteredBookmarks.get(i).getChapterId().equals(curr_SpineId) && filteredBookmarks.get(i).getTopicId().equals(curr_ItemId)) {
                mList_bookmark.add(filteredBookmarks.get(i));

            } else if (filteredBookmarks.get(i).getChapterId().equals(curr_SpineId) && !filteredBookmarks.get(i).getTopicId().equals(curr_ItemId)) {
                // Same chapter, new topic: the finished topic joins the chapter's topic list and a
                // new bookmark list starts.
                addTopicBookmarks(topicMap, curr_SpineId, curr_ItemId, mList_bookmark, topicsBookmark);
                topicMap = new HashMap<String, Object>();
                mList_bookmark = new ArrayList<Bookmark>();

                curr_ItemId = filteredBookmarks.get(i).getTopicId();
                mList_bookmark.add(filteredBookmarks.get(i));
            } else {
                // New chapter: the finished topic and then the whole chapter are stored before
                // fresh containers start.
                addTopicBookmarks(topicMap, curr_SpineId, curr_ItemId, mList_bookmark, topicsBookmark);
                addTopicGroup(curr_SpineId, curr_ItemId, topicsBookmark, chapterMap);
                chapterMap = new HashMap<String, Object>();
                topicMap = new HashMap<String, Object>();
                topicsBookmark = new ArrayList<HashMap<String, Object>>();
                mList_bookmark = new ArrayList<Bookmark>();

                curr_SpineId = filteredBookmarks.get(i).getChapterId();
                curr_ItemId = filteredBookmarks.get(i).getTopicId();
                mList_bookmark.add(filteredBookmarks.get(i));
            }
            // The last bookmark's open topic and chapter are never closed by a later change, so
            // they are flushed here.
            if (i == filteredBookmarks.size() - 1) {
                addTopicBookmarks(topicMap, curr_SpineId, curr_ItemId, mList_bookmark, topicsBookmark);
                addTopicGroup(curr_SpineId, curr_ItemId, topicsBookmark, chapterMap);
            }
        }

    }

    private void showExpandButtons() {
        collapseAllButton.setVisibility(View.VISIBLE);
        expandAllButton.setVisibility(View.VISIBLE);
        noBookmarksText.setVisibility(View.GONE);
    }

    private void showNoBookmarks() {
        collapseAllButton.setVisibility(View.GONE);
        expandAllButton.setVisibility(View.GONE);
        noBookmarksText.setVisibility(View.VISIBLE);
    }

    private void filterBookmarks(ArrayList<Bookmark> temp) {
        // The empty state is decided from deleted flags alone, before any bookmark is matched
        // against the contents.
        boolean shouldShowNoBookmarks = true;
        for (int i = 0; i < temp.size(); i++) {
            Bookmark bookmark = temp.get(i);
            if (!bookmark.isDeleted()) {
                bookmarks.add(bookmark);
                shouldShowNoBookmarks = false;
            }
        }
        if (shouldShowNoBookmarks) {
            // The placeholder text appears only when both reader flags are set; otherwise the host
            // is told through onLibraryChanged.
            if (ReaderFlags.isSearchEnabled && ReaderFlags.isOfflineMode) {
                showNoBookmarks();
            } else {
                callback.onLibraryChanged();
            }
        }
    }

    private void addMatchingBookmarks(String chapterId, String topicId) {
        for (int i = 0; i < bookmarks.size(); i++) {
            Bookmark bookmark = bookmarks.get(i);
            // An empty topicId selects chapter-level bookmarks, the same ones addChapterBookmarks
            // adds.
            if (topicId.equals("") && bookmark.getChapterId().equals(chapterId) && bookmark.getTopicId().equals("")) {
                filteredBookmarks.add(bookmark);
            } else if ((!topicId.equals("") && bookmark.getChapterId().equals(chapterId) && bookmark.getTopicId().equals(topicId))) {
                filteredBookmarks.add(bookmark);
            }
        }
    }

    public void setCallback(OverviewCallback callback) {
        this.callback = callback;
    }

    private void bindViews(View view) {
        expandAllButton = (TextView) view.findViewById(R.id.txt_expand);
        collapseAllButton = (TextView) view.findViewById(R.id.txt_collapse);
        bookmarkList = (ExpandableListView) view.findViewById(R.id.list_bookmarks);
        noBookmarksText = (TextView) view.findViewById(R.id.txtNoBookmarks);
        // Only bookTitle is null-checked in setListeners; the other views are used as found in
        // op2_fragment_bookmarks.
        bookTitle = (TextView) view.findViewById(R.id.txtBookTitle);

        setListeners();
    }

    /**
     * Chapters are matched by id, not title. On a match, that chapter's topic list is replaced
     * rather than extended, and the chapterMap passed in is discarded. These key names define the
     * map layout handed to BookmarkExpandableAdapter.
     */
    private void addChapterEntry(String spTitle, String spineId, ArrayList<HashMap<String, Object>> topicsMap, HashMap<String, Object> chapterMap) {
        boolean found = false;
        for (int i = 0; i < chapters.size(); i++) {
            if (spineId.equals(chapters.get(i).get("chapterId"))) {
                chapters.get(i).put("topicsBookMark", topicsMap);
                found = true;
                break;
            }
        }
        if (!found) {
            chapterMap.put("chapName", spTitle);
            chapterMap.put("chapterId", spineId);
            chapterMap.put("topicsBookMark", topicsMap);
            chapters.add(chapterMap);
        }
    }

    private void addChapterBookmarks(String chapterId) {
        for (int i = 0; i < bookmarks.size(); i++) {
            Bookmark bookmark = bookmarks.get(i);
            // Only bookmarks with an empty topic id count as chapter-level.
            if (bookmark.getChapterId().equals(chapterId) && bookmark.getTopicId().equals("")) {
                filteredBookmarks.add(bookmark);
            }
        }
    }

    private void addTopicGroup(String curr_spId, String curr_itId, ArrayList<HashMap<String, Object>> topicsBookmark, HashMap<String, Object> chapterMap) {
        // The chapter title becomes chapName; it is null when no table-of-contents entry has this
        // id.
        String[] entries = lookupChapterAndTopicNames(curr_spId, curr_itId);
        String spTitle = entries[0];
        String itTitle = entries[1];

        addChapterEntry(spTitle, curr_spId, topicsBookmark, chapterMap);
    }

    private void addTopicBookmarks(HashMap<String, Object> topicMap, String curr_spId, String curr_itId, ArrayList<Bookmark> mList_bookmark, ArrayList<HashMap<String, Object>> topicsBookmark) {
        String itTitle = lookupChapterAndTopicNames(curr_spId, curr_itId)[1];
        // Chapter-level bookmarks match no topic, so their group gets an empty name instead of
        // null.
        if (itTitle == null) {
            itTitle = "";
        }

        topicMap.put("topicId", curr_itId);
        topicMap.put("topicName", itTitle);
        topicMap.put("list_bookmark", mList_bookmark);
        topicsBookmark.add(topicMap);
    }

    private String[] lookupChapterAndTopicNames(String spineId, String itemId) {
        String[] result = new String[2];
        String spTitle = null;
        String itTitle = null;
        ArrayList<com.tordenex.main.model.Book> tocEntries = library.getTocEntries();

        // Returns chapter title then topic title; the topic is searched only inside the first
        // chapter whose id matches, and either slot stays null when nothing matches.
        for (int i = 0; i < tocEntries.size(); i++) {
            if (tocEntries.get(i).getId().equals(spineId)) {
                spTitle = tocEntries.get(i).getTitle();
                ArrayList<com.tordenex.main.model.Book.Topic> topics = tocEntries.get(i).getTopics();

                for (int j = 0; j < topics.size(); j++) {
                    String topicId = itemId;
                    if (topicId.equals(topics.get(j).getId())) {
                        itTitle = topics.get(j).getTitle();
                        break;
                    }
                }
                break;
            }
        }
        result[0] = spTitle;
        result[1] = itTitle;
        return result;
    }

    public void setupAdapter() {
        // The adapter reads chapters directly and reports user actions back through these two
        // overrides.
        adapter = new BookmarkExpandableAdapter(getActivity(), chapters) {
            @Override
            public void onBookmarkRemoved(String annotationId, int childCount) {
                JSONObject jObj = new JSONObject();

                try {
                    jObj.put("type", "bookmark");
                    jObj.put("id", annotationId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A removal goes out as type bookmark with its id to onBookmarkOpened, which
                // FRBookmarkActivity forwards to its view.
                BookmarkFragment.this.callback.onBookmarkOpened(jObj);

                // When the adapter reports no children left, the same empty-state rule as in
                // filterBookmarks applies.
                if (childCount < 1) {
                    if (ReaderFlags.isSearchEnabled && ReaderFlags.isOfflineMode) {
                        showNoBookmarks();
                    } else {
                        BookmarkFragment.this.callback.onLibraryChanged();
                    }
                }
            }

            @Override
            public void openBookmark(String annotationId) {
                JSONObject jObj = new JSONObject();

                try {
                    jObj.put("id", annotationId);
                    jObj.put("type", "bookmarks");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A pick goes to onBookmarkPicked; in FRBookmarkActivity that returns the JSON as
                // the activity result and closes the screen.
                BookmarkFragment.this.callback.onBookmarkPicked(jObj);
            }
        };
        bookmarkList.setAdapter(adapter);
    }
}
