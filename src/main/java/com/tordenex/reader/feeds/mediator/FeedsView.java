/*
 * The contract that FeedsMediator implements. FeedsInitCommand and the feeds host reach the
 * mediator through it; it extends e, so the same object can be passed to appM.a.
 */
package com.tordenex.reader.feeds.mediator;

import c.a.a.a.b.e;

import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.model.Book;
import com.tordenex.reader.feeds.FeedsActivity;
import com.tordenex.reader.feeds.model.FeedsModel;

import java.util.ArrayList;

public interface FeedsView extends e {

    /**
     * FeedsMediator handles event codes 105, 106 and 107 and ignores all others.
     */
    void onAnnotationAction(String annotationId, int event);

    void clearFeeds();

    void refreshFeeds();

    ArrayList<String> getFilters();

    ArrayList<Book> getGroups();

    void launchAnnotation(com.tordenex.reader.annotation.model.Annotation annotation);

    void setFeedsActivity(FeedsActivity activity);

    ArrayList<Group> getBooks();

    Group getCurrentBook();

    FeedsModel getFeedsData();

    void clearAnnotations();

    void reloadFeeds();

    void clearGroupFeeds();
}
