/*
 * String constants naming the fields of stored download rows and the JSON files kept per book.
 * StoragePaths joins the two file names onto a book's folder.
 */
package app.util;

/**
 * Keys of the stored download rows and names of the per-book JSON files.
 */
public class IntentKeys {

	public static final String bookIdKey = "bookId";
	public static final String downloadIdKey = "downloadId";
	public static final String bookDetailDownloadIdKey = "bookDetailDownloadId";
	public static final String saveSyncDownloadIdKey = "saveSyncDownloadId";
	public static final String searchDownloadIdKey = "searchDownloadId";
	public static final String isbnKey = "isbn";
	public static final String bookTitleKey = "bookTitle";
	public static final String bookCoverKey = "cover";

	/**
	 * Fixed names are enough because each book gets its own folder under its id.
	 */
	public static final String bookDetailFileName = "bookDetail.json";
	public static final String saveSyncFileName = "saveSync.json";
}
