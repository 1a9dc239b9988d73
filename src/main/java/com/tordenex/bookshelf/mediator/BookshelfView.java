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
    void openShelf(String shelf);
    /**
     * Shows the given message.
     *
     * @param message The message to display.
     */
    void showMessage(String message);

    /**
     * Attaches this view to the given context.
     */
    void attach(Context view);

    void reload();

    void showTitle(String title);

    void showBookInfo(JSONObject selectedBook);

    void importBooks(JSONObject books);

    void deleteBook(String bookId);

    void removeBook(String bookId);

    void openBook(String bookId);

    void onPause();

    void onResume();

    Subscription getBookItem(String bookId);

    void selectShelf(String shelf);
    void renameBook(String bookId);

    void showError(String title, String message);

    void setViewMode(int viewMode);

    void hideProgress();

    void showEmptyState();

    void hideEmptyState();
    void refreshShelf();

    void filterBooks(String type);

    void resetFilter();

    void sortBy(String type);

    void selectAll();

    void clearSelection();

    boolean isLoading();

    String getSelectedBookId();

    Bundle saveState();

    void searchBooks(String query);

    void setBookmarked(String bookId, boolean dakta);

    /**
     * Unlike setBookmarked, the flag here is a boxed Boolean, so callers may pass null and
     * implementations must decide what that means.
     */
    void setFavorite(String bookId, Boolean aBoolean);

    void updateView();

    void addBook(String bookId);
    void showLoading();
    void notifyDataChanged();

    String getCurrentShelf();
    int indexOfBook(String book);

    void scrollToTop();
    void reloadAll();

    boolean isSelectionMode();

    int getViewMode();

    void dismissDialog2();
}
