/*
 * Holds one book's catalog metadata, its groups, subscriptions, table of contents, topics,
 * enrichments and annotations, and tells registered observers when some of these lists are filled.
 * parseJson fills the scalar fields from a book JSON object and passes the "groups" string to
 * parseGroups and the "subscriptions" array to parseSubscriptions, while toJsonString writes a
 * subset of those fields back out. Non-pending groups are kept in the transient groupsJson array,
 * and groups not typed private or public also go into privateGroups. Invited groups go into
 * pendingGroups instead. The chapterFilter list is shared by setTocJson, parseTopics,
 * parseEnrichments and parseAnnotations, which skip entries outside it when it is non-empty, so
 * the filter must be set before those parsers run.
 */
package com.tordenex.bookshelf.model;

import android.util.Log;

import app.events.NamedPayload;
import app.bookmark.Bookmark;
import app.util.Constants;

import com.taldatra.util.SerializableJsonArray;
import com.tordenex.main.ReaderState;
import com.tordenex.main.model.ContentItem;
import com.tordenex.main.model.SectionInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Because groupsJson, settings and eventMetadata are transient, a deserialized Book has them as
 * null until parseJson, parseGroups, addGroup or setSettings fills them again.
 */
public class Book extends Observable implements Serializable {

	private boolean searchDbEncrypted;
	/**
	 * coverUrl starts as "" because parseJson only takes the "cover" value while coverUrl is still
	 * empty.
	 */
	private String coverUrl = "", bookId, title, isbn, author, expiry,
			publisher, copyright, description, webSrcUrl, packageDocPath,
			downloadUrl, testPlanYear = "", resourceLinkId = "", encryptionKey,
			lastReadLocation;
	private String originalCoverUrl = "";
	/**
	 * lastSyncTime is kept as a string, "0" until parseJson or setLastSyncTime replaces it.
	 */
	private String version = "", lastSyncTime = "0", opcrUrl = "";
	/**
	 * updateRequiredOnType stays -1 unless the book JSON carries that key or the setter is called.
	 */
	private int totalPages, readPage, bookReadStatus = 0, sortOrder,
			downloadStatus,
			pendingInvites,
			bookDetailPopulated,
			saveSyncPopulated,
			searchDbDownloadStatus = 0, updateRequiredOnType = -1,
			bookStatus = 0;
	private boolean glossaryDefined = true,
			readOnly;
	private String revokeMessage = "";
	private long createdTime, lastOpenedTime, lastAccessTime = 0, expiryTime;
	private Group parentGroup, secondaryGroup;
	/**
	 * Despite the name, the elements are Group objects added with JSONArray.put(Object), and every
	 * reader casts them back to Group.
	 */
	private transient JSONArray groupsJson; // json list of groups
	private ArrayList<Group> privateGroups, pendingGroups;
	private ArrayList<Subscription2> subscriptions;
	/**
	 * Used only when the book JSON has a "version" key whose value is empty.
	 */
	private String defaultVersion = "1.0.0";
	private ArrayList<ContentItem> enrichments = new ArrayList<ContentItem>();
	private ArrayList<SectionInfo> topics = new ArrayList<SectionInfo>();
	private ArrayList<com.tordenex.main.model.Book> tocEntries = new ArrayList<com.tordenex.main.model.Book>();
	private String searchDbPath = "";

	public ArrayList<Bookmark> annotations = new ArrayList<Bookmark>();
	/**
	 * An empty filter means no filtering, and a non-empty one restricts the parsed TOC, topics,
	 * enrichments and annotations to the listed chapter ids.
	 */
	private ArrayList<String> chapterFilter = new ArrayList<String>();
	private ArrayList<String> restrictedChapterIds = new ArrayList<String>();
	private transient JSONObject settings;

	/**
	 * A Boolean, so it stays null until setPendingFlag is called.
	 */
	private Boolean pendingFlag;
	private transient JSONObject eventMetadata;

	// this method checks if current user exists in the owner's list of the
	// group
	private boolean containsCurrentUser(Group group) {
		// Compares each owner entry's "id" with ReaderState.selectedPath. A malformed entry is
		// logged and skipped, so the scan continues with the next owner.
		JSONArray owernJsonList = group.getOwners();
		for (int i = 0; i < owernJsonList.length(); i++) {
			try {
				JSONObject user = owernJsonList.getJSONObject(i);
				if (user.getString("id").equals(ReaderState.selectedPath)) {
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return false;
	}

	public String getPackageDocPath() {
		return packageDocPath;
	}

	public int getTotalPages() {
		return totalPages;
	}

	public ArrayList<Group> getPendingGroups() {
		return pendingGroups;
	}

	public int getPendingInvites() {
		return pendingInvites;
	}

	public Group getParentGroup() {
		return parentGroup;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public Group getSecondaryGroup() {
		return secondaryGroup;
	}

	public String getPublisher() {
		return publisher;
	}

	public ArrayList<SectionInfo> getTopics() {
		return topics;
	}

	public int getBookReadStatus() {
		return bookReadStatus;
	}

	public String getResourceLinkId() {
		return resourceLinkId;
	}

	public ArrayList<String> getRestrictedChapterIds() {
		return restrictedChapterIds;
	}

	public String getRevokeMessage() {
		return revokeMessage;
	}

	public long getExpiryTime() {
		return expiryTime;
	}

	/**
	 * @return the readOnly
	 */
	public boolean isReadOnly() {
		return this.readOnly;
	}

	/** Fixed-layout books are opened read-only: their annotations are not synced **/
	public void setAllowSync(Boolean readOnly) {
		this.readOnly = readOnly;
	}

	public int getSearchDbDownloadStatus() {
		return searchDbDownloadStatus;
	}

	public long getLastAccessTime() {
		return lastAccessTime;
	}

	public JSONObject getSettings() {
		return settings;
	}

	public String getWebSrcUrl() {
		return webSrcUrl;
	}

	public ArrayList<Subscription2> getSubscriptions() {
		return subscriptions;
	}

	/**
	 * If subscriptions has never been parsed, this returns an empty array rather than null.
	 */
	public JSONArray getSubscriptionJsonArray() {
		ArrayList<Subscription2> list = subscriptions;
		JSONArray jsonList = new JSONArray();
		if (list != null) {
			for (int index = 0; index < list.size(); index++) {
				jsonList.put(list.get(index).toJson());
			}
		}
		return jsonList;
	}

	/**
	 * Same shape as getSubscriptionJsonArray but uses toJsonWithThirdPartyId, and this is the form
	 * toJsonString stores under "subscriptions".
	 */
	public JSONArray getSubscriptionSummaryJson() {
		ArrayList<Subscription2> list = subscriptions;
		JSONArray jsonList = new JSONArray();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				jsonList.put(list.get(i).toJsonWithThirdPartyId());
			}
		}
		return jsonList;
	}

	public String getTestPlanYear() {
		return testPlanYear;
	}

	public ArrayList<com.tordenex.main.model.Book> getTocEntries() {
		return tocEntries;
	}

	/**
	 * Returns the first non-blank third-party id. If none qualifies, it returns whatever the last
	 * entry gave (null or a blank string), and null for an empty list. subscriptions must already
	 * be non-null here, since this method does not check it.
	 */
	public String getFirstTpSubscriptionId() {
		String tpSubscriptionId = null;
		for (int i = 0; i < subscriptions.size(); i++) {
			tpSubscriptionId = subscriptions.get(i)
					.getThirdPartySubscriptionId();
			if (tpSubscriptionId != null && tpSubscriptionId.trim().length() > 0)
				return tpSubscriptionId;

		}
		return tpSubscriptionId;
	}

	public int getUpdateRequiredOnType() {
		return updateRequiredOnType;
	}

	/**
	 * Creates both collections on first use and appends to both, so privateGroups and groupsJson
	 * stay in step for groups added this way.
	 */
	public void addGroup(Group group) {
		if (privateGroups == null) {
			privateGroups = new ArrayList<Group>();
		}
		if (groupsJson == null) {
			groupsJson = new JSONArray();
		}
		privateGroups.add(group);
		groupsJson.put(group);
	}

	public String getVersion() {
		return version;
	}

	public void setSettings(JSONObject settings) {
		this.settings = settings;
	}

	public String getOpcrUrl() {
		return opcrUrl;
	}

	public String getAuthor() {
		return author;
	}

	public String getSearchDbPath() {
		return searchDbPath;
	}

	public String getBookId() {
		return bookId;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public int getBookDetailPopulated() {
		return bookDetailPopulated;
	}

	public int getReadPage() {
		return readPage;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	/**
	 * Gives three results: null when no subscriptions were parsed, true at the first entry typed
	 * "portal" that is a sample with status "active", and otherwise false. Any exception while
	 * checking one entry is logged and that entry is skipped.
	 */
	public Boolean hasActivePortal() {
		ArrayList<Subscription2> list = subscriptions;
		if (list == null) {
			return null;
		}
		for (int index = 0; index < list.size(); index++) {
			try {
				Subscription2 subscription2 = list.get(index);
				if (subscription2.getType().equals("portal")
						&& subscription2.getSample()
						&& subscription2.getStatus().equals("active"))
					return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public String getTitle() {
		return title;
	}

	public int getSaveSyncPopulated() {
		return saveSyncPopulated;
	}

	public ArrayList<Bookmark> getAnnotations() {
		return annotations;
	}

	public boolean isSearchDbEncrypted() {
		return searchDbEncrypted;
	}

	public void setBookId(String id) {
		this.bookId = id;
	}

	public boolean isGlossaryDefined() {
		return glossaryDefined;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public String getDescription() {
		return description;
	}

	public void setLastSyncTime(String lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}

	public int getDownloadStatus() {
		return downloadStatus;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getOriginalCoverUrl() {
		return originalCoverUrl;
	}

	public String getEncryptionKey() {
		return encryptionKey;
	}

	public ArrayList<ContentItem> getEnrichments() {
		return enrichments;
	}

	public JSONObject getEventMetadata() {
		return eventMetadata;
	}

	public ArrayList<Group> getPrivateGroups() {
		return privateGroups;
	}

	/**
	 * Reads getId() from each Group held in groupsJson. This requires parseGroups or addGroup to
	 * have created that array first.
	 */
	public JSONArray getGroupIds() {
		JSONArray jsonArray = new JSONArray();
		Group g = null;
		for (int i = 0; i < groupsJson.length(); i++) {
			try {
				g = (Group) groupsJson.get(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(g.getId());
		}
		return jsonArray;
	}

	public JSONArray getGroupsJson() {
		return groupsJson;
	}

	/**
	 * Converts each held Group with its toJson, giving one JSONObject per non-pending group in
	 * insertion order.
	 */
	public ArrayList<JSONObject> getGroupJsonList() {
		JSONArray groupJson = groupsJson;
		Group g = null;
		ArrayList<JSONObject> groupList = new ArrayList<JSONObject>();
		for (int i = 0; i < groupJson.length(); i++) {
			try {
				g = (Group) groupJson.get(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			groupList.add(g.toJson());
		}
		return groupList;
	}

	public Boolean getPendingFlag() {
		return pendingFlag;
	}

	public String getIsbn() {
		return isbn;
	}

	public String getLastReadLocation() {
		return lastReadLocation;
	}

	public String getLastSyncTime() {
		return lastSyncTime;
	}

	public void setPendingFlag(Boolean pendingFlag) {
		this.pendingFlag = pendingFlag;
	}

	/**
	 * The id match ignores case, and the first match wins, for example "EN-7" finds an item whose
	 * id is "en-7".
	 */
	public ContentItem findEnrichment(String enrichmentId) {
		int size = enrichments.size();
		for (int i = 0; i < size; i++) {
			ContentItem e = enrichments.get(i);
			if (e.getId().equalsIgnoreCase(enrichmentId)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * The given value is compared with each subscription's getType(), not with any id field. The
	 * first match is returned, and null is returned when nothing was parsed or nothing matches.
	 */
	public Subscription2 findSubscriptionById(String subscriptionId) {
		ArrayList<Subscription2> list = subscriptions;
		if (list == null) {
			return null;
		}
		for (int index = 0; index < list.size(); index++) {
			try {
				Subscription2 subscription2 = list.get(index);
				if (subscription2.getType().equals(subscriptionId))
					return subscription2;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public int getBookStatus() {
		return bookStatus;
	}

	public void setBookReadStatus(int bookReadStatus) {
		this.bookReadStatus = bookReadStatus;
	}

	/**
	 * Each array element becomes a com.tordenex.main.model.Book. If the JSON breaks midway,
	 * entries parsed so far stay in tocEntries and no event fires.
	 */
	public void setTocJson(String tocData) {
		tocEntries.clear();
		JSONArray tocArray;
		try {
			tocArray = new JSONArray(tocData);
			for (int i = 0; i < tocArray.length(); i++) {
				com.tordenex.main.model.Book bookItem = new com.tordenex.main.model.Book();
				JSONObject obj = tocArray.getJSONObject(i);
				bookItem.parse(obj);
				tocEntries.add(bookItem);
			}
			// Reapplies the current filter so that tocEntries and restrictedChapterIds are pruned
			// against the freshly parsed TOC.
			if (chapterFilter.size() > 0) {
				setRestrictedChapters(chapterFilter);
			}
			fireEvent("tocDataPopulated", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getCopyright() {
		return copyright;
	}

	public void setLastReadLocation(String lastReadLocation) {
		this.lastReadLocation = lastReadLocation;
	}

	public long getLastOpenedTime() {
		return lastOpenedTime;
	}

	/**
	 * Unlike findEnrichment and findTopic, this match is exact and case-sensitive.
	 */
	public com.tordenex.main.model.Book findTocEntry(String tocId) {
		int size = tocEntries.size();
		for (int i = 0; i < size; i++) {
			com.tordenex.main.model.Book entry = tocEntries.get(i);
			if (tocId.equals(entry.getId()))
				return entry;
		}
		return null;
	}

	/**
	 * A null or blank id returns false. Only privateGroups is changed, so the group remains in
	 * groupsJson and still appears in getGroupIds and toJsonString.
	 */
	public boolean removeGroup(String groupId) {
		if ((groupId == null) || (groupId.trim().length() <= 0)) {
			return false;
		}
		for (int i = 0; i < privateGroups.size(); i++) {
			// updating the group list
			Group group = privateGroups.get(i);
			if (group.getId().equals(groupId)) {
				privateGroups.remove(group);
				return true;
			}
		}
		return false;
	}

	// method to parse topics json
	public void parseTopics(String topicsJson) {
		// Topics whose chapterId is outside a non-empty chapterFilter are dropped. A JSON error
		// stops the loop and keeps the topics parsed so far.
		topics.clear();
		try {
			JSONArray topicsArray = new JSONArray(topicsJson);

			for (int z = 0; z < topicsArray.length(); z++) {
				JSONObject obj = topicsArray.getJSONObject(z);
				String topicId = obj.optString("topicId");
				String chapterId = obj.optString("chapterId");
				if (chapterFilter.size() > 0
						&& !chapterFilter.contains(chapterId)) {
					continue;
				}
				SectionInfo section = new SectionInfo();
				section.parse(obj);
				section.parse(topicsArray.getJSONObject(z));
				topics.add(section);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setUpdateRequiredOnType(int type) {
		updateRequiredOnType = type;
	}

	public void setExpiryTime(long expiryTime) {
		this.expiryTime = expiryTime;
	}

	public void setReadPage(int readPage) {
		this.readPage = readPage;
	}

	/**
	 * The previous list is emptied and then replaced by the caller's list, which the book holds
	 * from then on. The event fires after the swap.
	 */
	public void setEnrichments(ArrayList<ContentItem> enrichments) {
		this.enrichments.clear();
		this.enrichments = enrichments;
		fireEvent("enrichmentDataPopulated", "");
	}

	public void setSecondaryGroup(Group secondaryGroup) {
		this.secondaryGroup = secondaryGroup;
	}

	/**
	 * This only stores the filter. Unlike setRestrictedChapters, it does not prune tocEntries or
	 * rebuild restrictedChapterIds.
	 */
	public void setChapterFilter(ArrayList<String> filterIds) {
		chapterFilter = filterIds;
	}

	// method to form json of book
	public String toJsonString(String srcUrl, boolean isConverted,
			boolean needDefault) {
		// Keys follow parseJson's names where both exist. "cover" is srcUrl prefixed to coverUrl,
		// so "/books/42" with "/c.jpg" gives "/books/42/c.jpg", and "src_url" is the srcUrl
		// argument, not the field. totalPages, lastSyncTime, settings, revokeMessage, testPlanYear
		// and the populated flags are not written.
		JSONObject bookObj = new JSONObject();
		try {
			bookObj.put("resourceLinkId", resourceLinkId);
			bookObj.put("id", bookId);
			bookObj.put("title", title);
			bookObj.put("cover", srcUrl + coverUrl);
			bookObj.put("isbn", isbn);
			bookObj.put("author", author);
			bookObj.put("expiry", expiry);
			bookObj.put("publisher", publisher);
			bookObj.put("copyright", copyright);
			bookObj.put("description", description);
			bookObj.put("src_url", srcUrl);
			bookObj.put("web_src_url", webSrcUrl);
			bookObj.put("package_doc_path", packageDocPath);
			bookObj.put("download_url", downloadUrl);
			bookObj.put("encryptionKey", encryptionKey);
			bookObj.put("lastReadLocation", lastReadLocation);
			// A converted book gets srcUrl plus a trailing slash, for example "/books/42/".
			// Otherwise the stored opcrUrl is written.
			if (isConverted) {
				bookObj.put("opcr_url", srcUrl + "/");
			} else {
				bookObj.put("opcr_url", opcrUrl);
			}
			bookObj.put("searchDBDownloadStatus", searchDbDownloadStatus);
			JSONArray jsonList = new JSONArray();
			// Each element is a Group, written out in its toJson form.
			if (groupsJson != null && groupsJson.length() > 0) {
				for (int i = 0; i < groupsJson.length(); i++) {
					jsonList.put(((Group) groupsJson.get(i)).toJson());
				}
			}
			// When there are no groups, an empty array is still written under "groups".
			bookObj.put("groups", new SerializableJsonArray(jsonList)
					.getSource());
			bookObj.put("downloadStatus", downloadStatus);
			bookObj.put("bookReadStatus", bookReadStatus);
			bookObj.put("bookStatus", bookStatus);
			bookObj.put("version", version);
			bookObj.put("subscriptions", getSubscriptionSummaryJson());
			bookObj.put("glossaryDefined", glossaryDefined);
			bookObj.put("pendingInvites", pendingInvites);
			bookObj.put("isSearchDBEncrypted", searchDbEncrypted);
			// eventMetadata is included only when the caller asks for defaults and metadata was
			// parsed.
			if (eventMetadata != null && needDefault) {
				bookObj.put("eventMetadata", eventMetadata);
			}
			// The key is written only as true, and it is absent rather than false when no filter
			// is set.
			if (chapterFilter.size() > 0) {
				bookObj.put("hasRestrictedAccess", true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bookObj.toString();
	}

	/**
	 * The match ignores case, the first hit is returned, and null means no topic in the filtered
	 * list has that id.
	 */
	public SectionInfo findTopic(String topicId) {
		int size = topics.size();
		for (int i = 0; i < size; i++) {
			SectionInfo s = topics.get(i);
			if (s.getId().equalsIgnoreCase(topicId)) {
				return s;
			}
		}
		return null;
	}

	public void setLastOpenedTime(long lastOpenedTime) {
		this.lastOpenedTime = lastOpenedTime;
	}

	public void setBookDetailPopulated(int bookDetailPopulated) {
		this.bookDetailPopulated = bookDetailPopulated;
	}

	public void setParentGroup(Group parentGroup) {
		this.parentGroup = parentGroup;
	}

	// update the pending group list; an accepted group moves to the private
	// groups
	public boolean removePendingGroup(String groupId, boolean isAccepted) {
		// An accepted invite loses its pending flag and goes through addGroup into privateGroups
		// and groupsJson, while a declined one is just dropped. pendingInvites drops by one either
		// way, so 3 becomes 2.
		if (pendingGroups == null) {
			return false;
		}
		if ((groupId == null) || (groupId.trim().length() <= 0)) {
			return false;
		}
		for (int i = 0; i < pendingGroups.size(); i++) {
			// updating the group list
			Group group = pendingGroups.get(i);
			if (group.getId().equals(groupId)) {
				if (isAccepted) {
					group.setPendingStatus(false);
					addGroup(group);
				}
				pendingGroups.remove(group);
				pendingInvites--;
				return true;
			}
		}
		return false;
	}

	public void setSaveSyncPopulated(int saveSyncPopulated) {
		this.saveSyncPopulated = saveSyncPopulated;
	}

	public void setPendingInvites(int pendingInvites) {
		this.pendingInvites = pendingInvites;
	}

	public void setLastAccessTime(long lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}

	/**
	 * Appends each topic id of one TOC entry without removing duplicates, so the ids follow their
	 * chapter's id in restrictedChapterIds.
	 */
	private void collectRestrictedIds(ArrayList<com.tordenex.main.model.Book.Topic> topics) {
		for (int i = 0; i < topics.size(); i++) {
			com.tordenex.main.model.Book.Topic topic = topics.get(i);
			restrictedChapterIds.add(topic.getId());
		}
	}

	public void setSearchDbDownloadStatus(int searchDbDownloadStatus) {
		this.searchDbDownloadStatus = searchDbDownloadStatus;
	}

	// json array of groups, including the pending ones
	public JSONArray getAllGroupsJson() {
		// Non-pending groups come first, then pending ones, each in its stored order.
		JSONArray jsonList = new JSONArray();
		if (groupsJson != null) {
			for (int i = 0; i < groupsJson.length(); i++) {
				jsonList.put(((Group) groupsJson.opt(i)).toJson());
			}
		}
		if (pendingGroups != null) {
			for (int i = 0; i < pendingGroups.size(); i++) {
				jsonList.put(pendingGroups.get(i).toJson());

			}
		}
		return jsonList;
	}

	// create book object from json
	public void parseJson(JSONObject bookJsonObj) {
		// "id" is the only required key. If it is missing, or any typed getter fails, the
		// JSONException skips every later field, leaving it at its previous value.
		try {
			if (bookJsonObj.has("resourceLinkId")) {
				resourceLinkId = bookJsonObj.getString("resourceLinkId");
			}
			bookId = bookJsonObj.getString("id");
			if (bookJsonObj.has("title")) {
				title = bookJsonObj.getString("title");
			}
			// A cover already set, by an earlier parse or by setCoverUrl, survives reparsing.
			// originalCoverUrl is only updated together with coverUrl.
			if (bookJsonObj.has("cover") && coverUrl.equals("")) {
				coverUrl = bookJsonObj.getString("cover");
				originalCoverUrl = bookJsonObj.getString("cover");
			}
			if (bookJsonObj.has("isbn")) {
				isbn = bookJsonObj.getString("isbn");
			}
			if (bookJsonObj.has("author")) {
				author = bookJsonObj.getString("author");
			}
			if (bookJsonObj.has("expiry")) {
				expiry = bookJsonObj.getString("expiry");
			}
			if (bookJsonObj.has("publisher")) {
				publisher = bookJsonObj.getString("publisher");
			}
			if (bookJsonObj.has("copyright")) {
				copyright = bookJsonObj.getString("copyright");
			}
			if (bookJsonObj.has(Constants.pagesKey)) {
				totalPages = bookJsonObj.getInt(Constants.pagesKey);
			}
			if (bookJsonObj.has("description")) {
				description = bookJsonObj.getString("description");
			}
			if (bookJsonObj.has("src_url")) {
				webSrcUrl = bookJsonObj.getString("src_url");
			}
			if (bookJsonObj.has("package_doc_path")) {
				String value = bookJsonObj.getString("package_doc_path");
				// Normalizes to a leading slash, so "OEBPS/content.opf" becomes
				// "/OEBPS/content.opf", while "/x.opf" is kept unchanged.
				if (!(value.indexOf("/") == 0)) {
					value = "/" + value;
				}
				packageDocPath = value;
			}
			if (bookJsonObj.has("download_url")) {
				downloadUrl = bookJsonObj.getString("download_url");
			}
			
			// Logs only whether the key is JSON null, not its value.
			Log.d("JSLog", "value ---  " + bookJsonObj.isNull("encryptionKey"));

			// A JSON null leaves any earlier encryptionKey in place instead of storing a null
			// string.
			if (bookJsonObj.has("encryptionKey")
					&& !bookJsonObj.isNull("encryptionKey")) {
				encryptionKey = bookJsonObj.getString("encryptionKey");
			}
			if (bookJsonObj.has("lastReadLocation")) {
				lastReadLocation = bookJsonObj.getString("lastReadLocation");
			}
			if (bookJsonObj.has("opcr_url")) {
				opcrUrl = bookJsonObj.getString("opcr_url");
			}
			if (bookJsonObj.has("groups")) {
				String groups = bookJsonObj.getString("groups");
				// An empty groups string leaves the groups from a previous parse untouched.
				if (!groups.equals("")) {
					parseGroups(groups, false);

				}

			}

			if (bookJsonObj.has("downloadStatus")) {
				downloadStatus = bookJsonObj.getInt("downloadStatus");
			}

			if (bookJsonObj.has("searchDBDownloadStatus")) {
				searchDbDownloadStatus = bookJsonObj
						.getInt("searchDBDownloadStatus");
			}

			if (bookJsonObj.has("bookReadStatus")) {
				bookReadStatus = bookJsonObj.getInt("bookReadStatus");
			}

			if (bookJsonObj.has("lastSyncTime")) {
				lastSyncTime = bookJsonObj.getString("lastSyncTime");
			}
			if (bookJsonObj.has("settings")) {
				this.settings = bookJsonObj.getJSONObject("settings");
			}

			if (bookJsonObj.has("isBookDetailPopulated")) {
				bookDetailPopulated = bookJsonObj.getInt("isBookDetailPopulated");
			}
			if (bookJsonObj.has("isSaveSyncPopulated")) {
				saveSyncPopulated = bookJsonObj.getInt("isSaveSyncPopulated");
			}
			// A non-empty value is used, a present but empty value becomes defaultVersion "1.0.0",
			// and an absent key keeps the previous version.
			if (bookJsonObj.has("version")
					&& !bookJsonObj.getString("version").equals("")) {
				version = bookJsonObj.getString("version");
			} else if (bookJsonObj.has("version")) {
				version = defaultVersion;
			}
			if (bookJsonObj.has("updateRequiredOnType")) {
				updateRequiredOnType = bookJsonObj.getInt("updateRequiredOnType");
			}
			String thirdPartySubscriptionId = null;
			if (bookJsonObj.has("subscriptions")) {
				// The third-party id is read only alongside "subscriptions" and is handed to every
				// parsed subscription.
				if (bookJsonObj.has("tpSubscriptionId")) {
					thirdPartySubscriptionId = bookJsonObj
							.getString("tpSubscriptionId");
				}
				parseSubscriptions(bookJsonObj.getJSONArray("subscriptions"),
						thirdPartySubscriptionId);
			}
			if (bookJsonObj.has("revokeMessage")) {
				revokeMessage = bookJsonObj.getString("revokeMessage");
			}
			if (bookJsonObj.has("glossaryDefined")) {
				glossaryDefined = bookJsonObj.getBoolean("glossaryDefined");
			}
			if (bookJsonObj.has("bookStatus")) {
				// A nested catch is used so that a non-numeric bookStatus keeps the old value
				// without skipping the remaining keys.
				try {
					bookStatus = bookJsonObj.getInt("bookStatus");
				} catch (JSONException j) {
					j.printStackTrace();
				}
			}
			if (bookJsonObj.has("pendingInvites")) {
				pendingInvites = bookJsonObj.getInt("pendingInvites");
			}
			if (bookJsonObj.has("isSearchDBEncrypted")) {
				searchDbEncrypted = bookJsonObj.getBoolean("isSearchDBEncrypted");
			}
			if (bookJsonObj.has("testPlanYear")) {
				testPlanYear = bookJsonObj.getString("testPlanYear");
			}
			if (bookJsonObj.has("eventMetadata")) {
				eventMetadata = bookJsonObj.getJSONObject("eventMetadata");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void parseSubscriptions(JSONArray jsonArray,
			String thirdPartySubscriptionId) {
		Subscription2 subscription;
		// Replaces the whole list on each call, with one Subscription2 per array element in array
		// order.
		subscriptions = new ArrayList<Subscription2>();
		JSONObject subscriptionJson = null;
		for (int index = 0; index < jsonArray.length(); index++) {
			try {
				subscriptionJson = jsonArray.getJSONObject(index);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			subscription = new Subscription2();
			subscription.populateFromJson(subscriptionJson,
					thirdPartySubscriptionId);
			subscriptions.add(subscription);
		}
	}

	/**
	 * Non-pending mode rebuilds groupsJson and privateGroups, and pending mode rebuilds
	 * pendingGroups and resets pendingInvites. It returns the parsed array as a string, or "" if
	 * the JSON fails. For example, a pending list typed "private", "public", "team" sets
	 * parentGroup, sets secondaryGroup, and adds the third to pendingGroups with pendingInvites at
	 * 1.
	 */
	public String parseGroups(String groupsJsonStr, boolean pending) {
		if (!pending) {
			groupsJson = new JSONArray();
			privateGroups = new ArrayList<Group>();

		} else {
			// this condition is for pending groups
			pendingInvites = 0;
			pendingGroups = new ArrayList<Group>();
		}
		try {

			JSONArray groupsJsonList = new JSONArray(groupsJsonStr);
			groupsJsonList = new SerializableJsonArray(groupsJsonList)
					.getSource();

			for (int j = 0; j < groupsJsonList.length(); j++) {
				JSONObject groupJson = groupsJsonList.getJSONObject(j);
				if (pending) {
					// Marks every invited entry before parsing so that Group.parseJson sets
					// pendingStatus to true.
					groupJson.put("hasStatusPending", true);
				}
				Group group = new Group();
				group.parseJson(groupJson);
				// The owner flag is derived here rather than parsed, by matching the owners list
				// against the current user.
				group.setOwner(containsCurrentUser(group));
				String type = group.getGroupType();
				// A group flagged pending in a non-pending list is kept out of groupsJson and
				// privateGroups, though a private or public type still becomes the parent or
				// secondary group.
				if (!pending && !group.isPendingStatus()) {
					// populating all groups
					groupsJson.put(group);
				}
				// Adding in array list
				if (type.equals("private")) {
					setParentGroup(group);
				} else if (type.equals("public")) {
					setSecondaryGroup(group);
				} else if (pending) {
					pendingInvites += 1;
					pendingGroups.add(group);
				} else if (!group.isPendingStatus()) {
					privateGroups.add(group);
				}
			}
			return groupsJsonList.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	public void parseEnrichments(JSONArray enrichmentsJson,
			String currentBookId, boolean isFromServer) {

		// Besides applying the chapter filter, each item is stamped with the given book id and
		// this book's isbn. The event fires even when the JSON fails midway.
		enrichments.clear();
		try {
			enrichmentsJson = new SerializableJsonArray(enrichmentsJson)
					.getSource();
			for (int z = 0; z < enrichmentsJson.length(); z++) {
				JSONObject obj = enrichmentsJson.getJSONObject(z);
				String topicId = obj.optString("topicId");
				String chapterId = obj.optString("chapterId");
				if (chapterFilter.size() > 0
						&& !chapterFilter.contains(chapterId)) {
					continue;
				}
				ContentItem enrichment = new ContentItem();
				enrichment.populate(obj, isFromServer);
				enrichment.setBookId(currentBookId);
				enrichment.setIsbn(isbn);
				enrichments.add(enrichment);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		fireEvent("enrichmentDataPopulated", "");
	}

	public void setCreatedTime(long l) {
		createdTime = l;
	}

	public void fireEvent(String name, Object payload) {
		NamedPayload event = new NamedPayload(name, payload);
		// Observable.notifyObservers does nothing unless the changed flag is set first. Observers
		// receive a NamedPayload carrying the name and payload.
		setChanged();
		notifyObservers(event);
		clearChanged();
	}

	public void parseAnnotations(JSONArray jsonObjects) {
		// Each entry is tried separately, so a malformed one is logged and skipped while the rest
		// still load.
		annotations.clear();
		for (Integer i = 0; i < jsonObjects.length(); i++) {
			try {
				JSONObject obj = jsonObjects.getJSONObject(i);
				String topicId = obj.optString("topicId");
				String chapterId = obj.optString("chapterId");
				if (chapterFilter.size() > 0
						&& !chapterFilter.contains(chapterId)) {
					continue;
				}
				Bookmark bookmark = new Bookmark();
				bookmark.fromJson(jsonObjects.getJSONObject(i));
				annotations.add(bookmark);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The chapter filter is not applied here, and malformed JSON adds nothing.
	 */
	public void addAnnotation(String bookmarkJson) {
		Bookmark bookmark = new Bookmark();
		try {
			JSONObject json = new JSONObject(bookmarkJson);
			bookmark.fromJson(json);
			annotations.add(bookmark);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public JSONArray getAnnotationsJson(Boolean includeAll) {
		JSONArray data = new JSONArray();
		for (int i = 0; i < annotations.size(); i++) {
			data.put(annotations.get(i).toJson(includeAll));
		}
		return data;
	}

	public void setRestrictedChapters(ArrayList<String> filterIds) {
		// With an empty TOC only the filter is stored, and setTocJson applies it after parsing.
		// Otherwise TOC [c1,c2,c3] with filter [c3,c1] keeps [c1,c3] in TOC order, and
		// restrictedChapterIds becomes c1, its topic ids, then c3 and its topic ids.
		chapterFilter = filterIds;
		if (tocEntries.size() <= 0) {
			return;
		}

		restrictedChapterIds = new ArrayList<String>();
		ArrayList<com.tordenex.main.model.Book> books = new ArrayList<com.tordenex.main.model.Book>();
		for (int i = 0; i < tocEntries.size(); i++) {
			com.tordenex.main.model.Book b = tocEntries.get(i);
			if (filterIds.contains(b.getId())) {
				restrictedChapterIds.add(b.getId());
				collectRestrictedIds(b.getTopics());
				books.add(b);
			}
		}
		tocEntries = books;
	}

	/**
	 * The filter is cleared in place, which also empties a list the caller passed in earlier.
	 * Annotations, groups and subscriptions are not reset.
	 */
	public void clearAll() {
		tocEntries.clear();
		enrichments.clear();
		topics.clear();
		chapterFilter.clear();
		restrictedChapterIds.clear();
	}
}
