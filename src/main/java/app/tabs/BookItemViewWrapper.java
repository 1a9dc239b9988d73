/*
 * Tile built by BookAdapter.getView that forwards the download progress of its book to its
 * adapter's onDownloadProgress.
 */
package app.tabs;

import android.content.Context;

class BookItemViewWrapper extends BookAdapter.BookItemView {

	final BookAdapter adapter;

	BookItemViewWrapper(BookAdapter adapter, Context context) {
		adapter.super(context);
		this.adapter = adapter;
	}

	@Override
	public void onDownloadProgress(Integer b) {
		adapter.onDownloadProgress(b);
	}     

}
