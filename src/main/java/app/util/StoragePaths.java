package app.util;

import android.content.Context;

import java.io.File;

/**
 * Where the library keeps its files: one folder per book id (details, sync state, cover) and one
 * per ISBN (book archive, search database, assets), both under the base path.
 */
public class StoragePaths {

	private static StoragePaths instance;
	private static String basePath;

	public static synchronized StoragePaths getInstance() {
		if (instance == null) {
			instance = new StoragePaths();
		}
		return instance;
	}

	/** On the device's storage (the app's external files folder), where the reader opens downloaded files from. */
	public void initialize(Context context) {
		File base = new File(context.getExternalFilesDir(null), "OpenPage");
		base.mkdirs();
		basePath = base.getAbsolutePath();
	}

	/** null until initialize has run **/
	public String getBasePath() {
		return basePath;
	}

	public String getUserPhotoPath() {
		return basePath + File.separator + "userPhoto" + Constants.pngExtension;
	}

	public String getBookDir(String bookId) {
		return basePath + File.separator + bookId;
	}

	public String getBookRootDir(String isbn) {
		return basePath + File.separator + isbn;
	}

	public String getBookCoverPath(String bookId) {
		return getBookDir(bookId) + File.separator + bookId + Constants.pngExtension;
	}

	public String getCoverPath(String bookId) {
		return getBookCoverPath(bookId);
	}

	public String getBookEpubPath(String isbn) {
		return getBookRootDir(isbn) + File.separator + isbn + ".epub";
	}

	public String getBookDbPath(String isbn) {
		return getBookRootDir(isbn) + File.separator + isbn + Constants.dbExtension;
	}

	public String getBookDetailPath(String bookId) {
		return getBookDir(bookId) + File.separator + IntentKeys.bookDetailFileName;
	}

	public String getSaveSyncPath(String bookId) {
		return getBookDir(bookId) + File.separator + IntentKeys.saveSyncFileName;
	}
}
