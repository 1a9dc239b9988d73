/*
 * Holds one book's shelf state as a Parcelable so it can travel between Android components in
 * Intents or Bundles. An instance is filled through setters, by copying a Book, or by reading a
 * Parcel. writeToParcel and the Parcel constructor must handle the same fields in the same order
 * and with the same types, since a Parcel carries no field names.
 */
package com.tordenex.bookshelf.model;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationModel implements Parcelable {

    /**
     * Android looks up this static field by the name CREATOR to rebuild instances from a Parcel;
     * newArray only allocates an array of nulls of the given size.
     */
    public static final Creator<NotificationModel> CREATOR = new Creator<NotificationModel>() {
        @Override
        public NotificationModel createFromParcel(Parcel in) {
            return new NotificationModel(in);
        }

        @Override
        public NotificationModel[] newArray(int size) {
            return new NotificationModel[size];
        }
    };
    private String bookId;
    private String title;
    /**
     * These initial values hold only for the no-argument constructor; the Parcel and Book
     * constructors overwrite every field, so a parcelled null replaces the empty string and -1
     * gives way to whatever status was written.
     */
    private String author = "";
    private int status = -1;
    private String coverUrl;
    private String detailUrl;
    private String summary;
    private String source;
    private int pages;
    private boolean read;
    private int progress;
    private int totalPages;
    private long lastReadTime;
    private long createTime;
    private long updateTime;
    private int rating;
    private int version;
    private String tag = "";
    private long fileSize = 0L;
    private int sortOrder = 0;
    private int flags = 0;
    private String note = "";

    /**
     * Reads fields in exactly the order writeToParcel wrote them, ending with status even though
     * it is declared fourth; moving a line in one method without the other shifts every later
     * value, e.g. an int read where a long was written.
     */
    protected NotificationModel(Parcel in) {
        bookId = in.readString();
        title = in.readString();
        author = in.readString();
        coverUrl = in.readString();
        detailUrl = in.readString();
        summary = in.readString();
        source = in.readString();
        pages = in.readInt();
        // The boolean was written as one byte, 1 for true and 0 for false, so any nonzero byte
        // reads back as true.
        read = in.readByte() != 0;
        progress = in.readInt();
        totalPages = in.readInt();
        lastReadTime = in.readLong();
        createTime = in.readLong();
        updateTime = in.readLong();
        rating = in.readInt();
        version = in.readInt();
        tag = in.readString();
        fileSize = in.readLong();
        sortOrder = in.readInt();
        flags = in.readInt();
        note = in.readString();
        status = in.readInt();
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getBookId() {
        return bookId;
    }

    public String getTitle() {
        return title;
    }

    public long getLastReadTime() {
        return lastReadTime;
    }

    public int getPages() {
        return pages;
    }

    public int getProgress() {
        return progress;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public long getFileSize() {
        return fileSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bookId);
        dest.writeString(title);
        dest.writeString(author);
        dest.writeString(coverUrl);
        dest.writeString(detailUrl);
        dest.writeString(summary);
        dest.writeString(source);
        dest.writeInt(pages);
        dest.writeByte((byte) (read ? 1 : 0));
        dest.writeInt(progress);
        dest.writeInt(totalPages);
        dest.writeLong(lastReadTime);
        dest.writeLong(createTime);
        dest.writeLong(updateTime);
        dest.writeInt(rating);
        dest.writeInt(version);
        dest.writeString(tag);
        dest.writeLong(fileSize);
        dest.writeInt(sortOrder);
        // The parameter flags shadows the field, so this. is needed to write the model's own flags
        // rather than the write flags passed in by Android.
        dest.writeInt(this.flags);
        dest.writeString(note);
        dest.writeInt(status);
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getStatus() {
        return status;
    }

    public void setLastReadTime(long lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public NotificationModel() {
    }
    /**
     * Each field takes the Book value listed beside it regardless of matching names, so for
     * example getCoverUrl() on this model returns what Book.getIsbn() gave and getPages() returns
     * the download status.
     */
    public NotificationModel(Book book) {
        bookId = book.getBookId();
        title = book.getTitle();
        author = book.getCoverUrl();
        coverUrl = book.getIsbn();
        detailUrl = book.getDescription();
        summary = book.getWebSrcUrl();
        source = book.getDownloadUrl();
        pages = book.getDownloadStatus();
        read = book.isReadOnly();
        progress = book.getReadPage();
        totalPages = book.getSortOrder();
        lastReadTime = book.getLastOpenedTime();
        createTime = book.getCreatedTime();
        updateTime = book.getExpiryTime();
        rating = book.getBookDetailPopulated();
        version = book.getSaveSyncPopulated();
        tag = book.getOpcrUrl();
        fileSize = book.getLastAccessTime();
        sortOrder = book.getSearchDbDownloadStatus();
        flags = book.getBookStatus();
        note = book.getVersion();
        status = book.getUpdateRequiredOnType();
    }
}
