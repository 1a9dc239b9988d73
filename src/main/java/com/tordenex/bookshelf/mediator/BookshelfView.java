package com.tordenex.bookshelf.mediator;

import android.content.Context;
import android.os.Bundle;

import c.a.a.a.b.e;

import com.tordenex.bookshelf.model.Subscription;

import org.json.JSONObject;

/**
 * BookshelfCommand looks this view up as "BookshelfViewMediator" and reuses it when registered, so
 * one instance serves repeated commands and its state persists between them.
 */
public interface BookshelfView extends e {
    void cancelDownload(String bookId);
    /**
     * Asks before deleting the book's downloaded content.
     *
     * @param bookId The book whose content is deleted.
     */
    void showMessage(String bookId);

    /**
     * Attaches this view to the given context.
     */
    void setContext(Context view);

    void showHelpOverlay();

    void onLanguageSelected(String title);

    void applyPlan(JSONObject selectedBook);

    void openReader(JSONObject books);

    void removeFromShelf(String bookId);

    void searchBookshelf(String query);

    void downloadCover(String bookId);

    void onActivityResume();

    void borrowLibraryBook();

    Subscription getSubscription(String bookId);

    void returnBook(String bookId);
    void downloadBook(String bookId);

    void openWebPage(String title, String message);

    void handlePendingDataScheme();

    void openHelp();

    void clearSearch();
    void openLanguageSettings();

    void refreshShelf();

    void buyBook(String type);

    void clearSubjectFilter();

    void extendBook(String type);

    void checkNetworkAndRefresh();

    void clearSelection();

    boolean isAccessAllowed();

    String getActiveTab();

    Bundle getNavigationItems();

    void openOverview(String query);

    void openMyGroups(String bookId, boolean dakta);

    /**
     * Unlike openMyGroups, the flag here is a boxed Boolean, so callers may pass null and
     * implementations must decide what that means.
     */
    void startBookDownload(String bookId, Boolean aBoolean);

    void syncBookshelf();

    void onSortSelected(String bookId);
    void handleDataSchemeLaunch();
    void openXapiReport();

    void openSortOptions();
    int sortBooks(String book);

    void showProfilePopup(int anchorId);
    void logout();

    boolean isFilterActive();

    int getBorrowedBookCount();

    void raiseTicket();

    void openPendingBook();

    String getUserId();

    void setCurrentBookKey(String id);
}
