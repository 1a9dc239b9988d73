package com.tordenex.overview;

/**
 * A marker interface for the bookmarks fragment
 *
 */
public interface BookmarkMarker {
}
