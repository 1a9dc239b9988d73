/*
 * Connects the feeds screen to a presenter, a bookshelf manager and an annotation manager kept in
 * the registry under fixed keys. a() finds or creates all three, then reads the FeedsModel and the
 * current book's groups. setFeedsActivity stores the screen and builds the type filters. a(g)
 * reacts to the four event names that c() returns. feedsProxy and feedsData stay null until a()
 * has run, so the clear, refresh and reload methods depend on it having run first.
 */
package com.tordenex.reader.feeds.mediator;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;

import c.a.a.a.b.g;

import com.taldatra.openpage.R;
import com.taldatra.util.AppConstants2;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.DataManager;
import com.tordenex.main.model.Book;
import com.tordenex.main.model.BookshelfManager;
import com.tordenex.reader.annotation.model.Annotation;
import com.tordenex.reader.annotation.model.AnnotationManager;
import com.tordenex.reader.feeds.FeedsActivity;
import com.tordenex.reader.feeds.model.FeedsModel;
import com.tordenex.reader.feeds.presenter.FeedsPresenter;

import java.util.ArrayList;

import org.json.JSONObject;

public class FeedsMediator extends c.a.a.a.c.c.a_2 implements FeedsView {

    private BookshelfManager libraryProxy;
    private FeedsPresenter feedsProxy;
    private AnnotationManager annotationProxy;
    private ArrayList<String> filterTypes;
    private Activity baseActivity;
    private c.a.a.a.c.b.a_2 registry;
    private ArrayList<Group> books;
    private ArrayList<Book> groups;
    private Group currentBook;
    private FeedsActivity feedsActivity;
    private FeedsModel feedsData;
    private com.tordenex.bookshelf.model.Book bookshelfModel;

    public FeedsMediator(Activity activity) {

        super("FeedsViewMediator", activity);
        this.baseActivity = activity;

    }

    /**
     * The list is built once, in this order: note, weblink, highlight if enabled, then hyperlink
     * and voice if enabled, the last two only when AppConstants2.version is 1. For example,
     * highlights on, version 1 and voice off give [note, weblink, highlight, hyperlink]. It reads
     * resources through feedsActivity, so it runs only after that field is set.
     */
    private void initFilters() {

        if (filterTypes == null) {

            int minVersion = AppConstants2.version;

            filterTypes = new ArrayList<String>();

            filterTypes.add("note");
            filterTypes.add("weblink");
            Resources res = feedsActivity.getResources();
            boolean allowHighlights = res.getBoolean(R.bool.op2_highlights_in_feeds);

            if (allowHighlights) {
                filterTypes.add("highlight");
            }

            if (minVersion == 1) {

                filterTypes.add("hyperlink");

                boolean allowVoiceNote = res.getBoolean(R.bool.op2_voiceNoteAnnotation);

                if (allowVoiceNote) {
                    filterTypes.add("voice");
                }
            }
        }

        // The list is pushed on every call, but only once the presenter exists; if
        // setFeedsActivity runs before a(), the filters are built but not sent.
        if (feedsProxy != null) {
            feedsProxy.updateSelection(filterTypes);
        }

    }

    @Override
    public void clearFeeds() {

        // clearFeeds, clearAnnotations and clearGroupFeeds differ only in which FeedsModel id
        // collection they empty (pending, removed or filter ids) before the list is rebuilt.
        feedsData.getPendingIds().clear();
        feedsProxy.updateFeedList();
    }

    @Override
    public void refreshFeeds() {

        feedsProxy.updateFeedList();
    }

    @Override
    public void onAnnotationAction(String annotationId, int event) {

        // Codes 105, 106 and 107 are forwarded as event names with the id; any other code does
        // nothing.
        switch (event) {

            case 105:
                a("LAUNCH_ANNOTATION_FROM_FEEDS", annotationId);
                break;

            case 106:
                a("EDIT_ANNOTATION_FROM_FEEDS", annotationId);
                break;

            case 107:
                a("DELETE_ANNOTATION_FROM_FEEDS", annotationId);
                break;

        }
    }

    @Override
    public ArrayList<String> getFilters() {

        return filterTypes;
    }

    @Override
    public ArrayList<Book> getGroups() {

        return groups;
    }

    /**
     * For each of the three keys, registry.d decides whether a new object is created and passed to
     * registry.a, or the existing one is cast from registry.j. The presenter's flag comes from the
     * same resource that initFilters uses.
     */
    @Override
    public void a() {

        try {

            registry = R0();

            if (!registry.d("FEEDS_PROXY")) {

                feedsProxy = new FeedsPresenter("FEEDS_PROXY", baseActivity.getResources().getBoolean(
                        R.bool.op2_highlights_in_feeds));
                registry.a(feedsProxy);

            } else {

                feedsProxy = (FeedsPresenter) registry.j("FEEDS_PROXY");
            }

            if (!registry.d("LIBRARY_PROXY")) {

                libraryProxy = new BookshelfManager("LIBRARY_PROXY");
                registry.a(libraryProxy);

            } else {

                libraryProxy = (BookshelfManager) registry.j("LIBRARY_PROXY");

            }
            if (!registry.d("ANNOTATION_PROXY")) {

                annotationProxy = new AnnotationManager("ANNOTATION_PROXY");
                registry.a(annotationProxy);
            } else {

                annotationProxy = (AnnotationManager) registry.j("ANNOTATION_PROXY");
            }

            feedsData = feedsProxy.getFeedsModel();

            // The book and its TOC entries are captured only on the first call; later calls keep
            // that book but re-read its private and parent groups.
            if (bookshelfModel == null) {

                bookshelfModel = libraryProxy.getCurrentBook();
                groups = bookshelfModel.getTocEntries();
            }
            books = bookshelfModel.getPrivateGroups();
            currentBook = bookshelfModel.getParentGroup();

            bookshelfModel.getSecondaryGroup();

            feedsProxy.filterSelectedBooks();

        } catch (Exception e) {
            Log.e("JSLogs", "Something went wrong in Reader");
        }
    }

    @Override
    public void b(String resource, Object content) {

        super.b(resource, content);

    }

    @Override
    public Group getCurrentBook() {

        return currentBook;
    }

    @Override
    public void a(String rs) {
        a_4 = rs;
    }

    @Override
    public String[] c() {

        // Exactly the four names that a(g) branches on.
        return new String[]{
                "FILTERED_ANNOTATION_LIST", "UPDATE_FEEDS_ANNOTATION_LIST", "DELETE_FEEDS_ANNOTATION", "groupsUpdated"
        };
    }

    @Override
    public void a(g notification) {

        String event = notification.getName();

        if (event.equals("FILTERED_ANNOTATION_LIST")) {

            // As with the other events, the activity is only used when it is set.
            if (feedsActivity != null) {
                feedsActivity.refreshFeeds();
            }

        } else if (event.equals("UPDATE_FEEDS_ANNOTATION_LIST")) {

            // When no activity is set, the update and delete events only turn on multi-select in
            // the model.
            if (feedsActivity != null) {
                Annotation annotation = (Annotation) notification.getBody();
                annotation.publish("updateAnnotationFeeds", annotation);
            } else {
                feedsData.setMultiSelect(true);
            }

        } else if (event.equals("DELETE_FEEDS_ANNOTATION")) {

            if (feedsActivity != null) {
                JSONObject noteJSON = (JSONObject) notification.getBody();
                String noteId = null;
                try {
                    // A body without "id" logs the stack trace, and null is passed on to
                    // addAnnotationById.
                    noteId = noteJSON.getString("id");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                feedsProxy.addAnnotationById(noteId);
            } else {
                feedsData.setMultiSelect(true);
            }

        } else if (event.equals("groupsUpdated")) {

            // Unlike the other events, this branch does not check for an activity.
            feedsData.setCollapsed(true);
        }
    }

    @Override
    public void e() {

        super.e();

        // Registers the presenter only if a() has already created or found it.
        if (feedsProxy != null) {
            feedsProxy.register();
        }
    }

    @Override
    public void launchAnnotation(Annotation annotation) {

        a("launchLinkAnnotation", annotation);
    }

    @Override
    public void clearAnnotations() {

        feedsData.getRemovedIds().clear();
        feedsProxy.updateFeedList();

    }

    @Override
    public void clearGroupFeeds() {

        feedsData.getFilterIds().clear();
        feedsProxy.updateFeedList();
    }

    @Override
    public void reloadFeeds() {

        feedsProxy.loadAnnotations();
    }

    @Override
    public void setFeedsActivity(FeedsActivity feedsActivity) {

        this.feedsActivity = feedsActivity;

        // The reference is passed to a() even when it is null; DataManager setup and filter
        // building run only for a non-null activity.
        a("FEEDS_ACTIVITY_REF", this.feedsActivity);

        if (this.feedsActivity != null) {
            DataManager.createInstance(this.feedsActivity);
            initFilters();
        }
    }

    @Override
    public FeedsModel getFeedsData() {

        return feedsData;
    }

    @Override
    public ArrayList<Group> getBooks() {

        return books;
    }

}
