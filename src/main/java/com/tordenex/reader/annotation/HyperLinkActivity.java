/*
 * Lets the user create, edit or preview a hyperlink annotation that points to a chapter or topic
 * of a book picked from two spinners, and returns the result. Both spinners get lists of
 * JSONObjects whose index 0 is an empty placeholder meaning nothing is picked. The picks land in
 * selectedBook and selectedChapter, while the linked* fields hold the ids read from the stored
 * annotation. findViews compares the picks with the stored ids, and that comparison drives the
 * save button, the leave-page prompts and whether saving is offered. The result leaves as a JSON
 * string in an Intent extra named data, tagged with an actionType of preview, save or savePreview.
 */
package com.tordenex.reader.annotation;

import app.tabs.ChapterTopicAdapter;
import app.util.StoragePaths;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldatra.openpage.R;
import com.taldatra.util.AppUtils;
import com.tordenex.components.CustomisedSpinner;
import com.tordenex.main.model.Book;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HyperLinkActivity extends AnnotationActivity {



    private EditText labelEdit;

    private TextView labelView, bookNameView, chapterNameView, booksLabelView,linkChapterNameView;
    private FrameLayout bookLayout;
    /**
     * Set only by restoreState; when true, populateBooksSpinner applies the restored book index
     * without animation.
     */
    private boolean restoredFromState;
    /**
     * Books from the booksList extra, with an empty placeholder at index 0, so the real books
     * start at index 1.
     */
    private ArrayList<JSONObject> booksList;
    private ChapterTopicAdapter chapterAdapter;
    /**
     * Ids read from the stored annotation. linkedSpineId may hold a plain spine id or JSON object
     * text that carries one, so it is compared only through extractSpineId. Picking a different
     * book clears all three.
     */
    private String linkedSpineId = "", chapterId = "", linkedTopicId = "";
    private BitmapDrawable coverDrawable;
    /**
     * Current spinner picks. An empty JSONObject stands for no pick, which buildResultJson treats
     * as keeping the stored value.
     */
    private JSONObject selectedChapter, selectedBook;
    /**
     * Set by either spinner listener. Cleared whenever the annotation is loaded or saved and
     * whenever edit mode starts; onEditDone uses it to tell whether a spinner was touched.
     */
    private boolean userChanged = false;
    private ImageView bookCoverImage;
    private ImageView bookCoverEditImage;
    private String linkedBookId = "";
    private ImageView linkBookImage;
    /**
     * Chapter position restored from saved state, or -1 for none. populateChapters uses it once
     * and then resets it.
     */
    private int chapterPos = -1;

    /**
     * Binds the edit-page inputs and installs the label watcher, so every keystroke re-checks
     * whether saving is allowed.
     */
    private void findEditViews1() {
        labelEdit = (EditText) findViewById(R.id.edtLabel_edt);
        chapterSpinner = (CustomisedSpinner) findViewById(R.id.spinnerChapter_edt);
        bookSpinner = (CustomisedSpinner) findViewById(R.id.spinnerBooks_edt);
        bookCoverImage = (ImageView) findViewById(R.id.imgHyperlinkBook);
        bookCoverEditImage = ((ImageView) findViewById(R.id.imgHyperlinkBook_edt));
        labelEdit.addTextChangedListener(textWatcher);
        labelEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    HyperLinkActivity.this.hideKeyboard();
                }
            }
        });
        final RelativeLayout hyperlinkView = (RelativeLayout) findViewById(R.id.hyperlink_view);

    }

    private void initMediator() {
        // Android requires requestWindowFeature to run before setContentView, so this pair keeps
        // its order, and onCreate calls it before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.op2_annotation_hyperlink);


    }

    // Returns whether the label, book or chapter differ from the saved annotation.
    private Boolean findViews() {
        // The saved* names here hold the current picks, while linkedBookId and linkedTopicId hold
        // the stored ids, so the test compares picks against the annotation. Any JSONException
        // reports no change.
        try {
            String savedLabel = "", savedBookId = "", savedSpineId = "", savedTopicId = "";
            if (annotation != null) {
                savedLabel = annotation.getString("label");
            }
            String updatedLabel = labelEdit.getText().toString().trim();
            if (selectedBook != null) {
                savedBookId = selectedBook.optString("bookId");
            }
            if (selectedChapter != null) {
                if (selectedChapter.has("spineId")) {
                    savedSpineId = (String) selectedChapter.get("spineId");
                }
                if (selectedChapter.has("topicId")) {
                    savedTopicId = (String) selectedChapter.get("topicId");
                }
            }

            // Both spine ids are reduced to bare ids. For example, stored text {"spineId":"s3"}
            // and a chapter spine of s3 both become s3 and count as equal.
            String id1 = extractSpineId(linkedSpineId);
            String id2 = extractSpineId(savedSpineId);

            // Unchanged needs all of these: dirty is clear, the trimmed label matches, the book
            // matches, and either the topic id matches or, when the annotation has no topic id,
            // the spine matches. Picking another book clears linkedBookId, so a different book
            // always counts as a change.
            if (!dirty && savedLabel.equals(updatedLabel)
                    && savedBookId.equals(linkedBookId)
                    && (savedTopicId.equals(linkedTopicId)
                    || linkedTopicId.equals("") && id1.equals(id2))) {
                return false;
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void updateTimestamps() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int widthPixels = displayMetrics.widthPixels;
        float density = displayMetrics.density;
        boolean isTablet = getResources().getBoolean(R.bool.op2_isTablet);
    }


    /**
     * Copies each key present in the annotation into the preview header views and refreshes
     * linkedBookId. A missing key leaves its view as it was, and a JSON failure stops the
     * remaining copies.
     */
    private void updateHeaderViews() {
        if (annotation != null) {
            try {
                if (this.annotation.has("label")) {
                    String label = annotation.getString("label");
                    this.labelView.setText(label);
                }
                if (this.annotation.has("linkedBookTitle")) {
                    String bookName = annotation.getString("linkedBookTitle");
                    this.bookNameView.setText(bookName);
                }
                if (this.annotation.has("linkedChapterTitle")) {
                    String chapterName = annotation.getString("linkedChapterTitle");
                    this.chapterNameView.setText(chapterName);
                }
                if (this.annotation.has("linkedBookId")) {
                    this.linkedBookId = (String) annotation.get("linkedBookId");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the stored annotation into the edit fields and builds both spinners; onCreate calls it
     * on a fresh start and restoreState calls it after a recreation. getString throws on a missing
     * key, so a missing linkedBookId or linkedSpineId also skips the label and the edit field is
     * set to empty.
     */
    private void confirmDelete() {
        findEditViews1();
        // Cleared first, so an annotation without linkedTopicId falls back to spine matching in
        // populateChapters and findViews.
        linkedTopicId = "";
        int spinnerCount = 0;
        userChanged = false;
        String label = "";

        if (annotation != null) {
            try {
                linkedBookId = this.annotation.getString("linkedBookId");
                linkedSpineId = annotation.getString("linkedSpineId");
                if (this.annotation.has("chapterId")) {
                    chapterId = this.annotation.getString("chapterId");
                }

                if (this.annotation.has("linkedTopicId")) {
                    linkedTopicId = this.annotation.getString("linkedTopicId");
                }
                label = this.annotation.getString("label");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            labelEdit.setText(label);
            labelEdit.setSelection(label.length());

        }
        setupViews();
        updateHeaderViews();
        booksList = readBooksList();
        // In create mode the book index stays 0, the placeholder, so the book spinner starts with
        // no book picked.
        if (!mode.equals("create")) {
            Integer an = findBookIndex(booksList, linkedBookId);
            spinnerCount = an.intValue();
        }

        if (getResources().getBoolean(R.bool.op2_crossBookHyperlink)) {
            populateBooksSpinner(booksList, spinnerCount);
        }

        try {

            // Prefers the current pick's cover. populateBooksSpinner resets selectedBook to an
            // empty object that has no bookId, so the stored book id is used then.
            if (selectedBook != null && selectedBook.has("bookId")) {
				showBookCover(selectedBook.getString("bookId"));
			} else {
				showBookCover(linkedBookId);
			}
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Without cross-book links the book spinner is hidden and the first real book is used:
        // index 1, after the placeholder. booksList must therefore hold at least one book here,
        // and onShareClicked then fills the chapter spinner from it.
        if (!getResources().getBoolean(R.bool.op2_crossBookHyperlink)) {
            booksLabelView.setVisibility(View.GONE);
            bookSpinner.setVisibility(View.GONE);
            selectedBook = (JSONObject) booksList.get(1);
            onShareClicked();
            try {
                showBookCover(selectedBook.getString("bookId"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the current label and picks into the stored annotation one key at a time. A failure,
     * such as a chapter with no title, leaves the earlier keys updated and the later ones
     * unchanged.
     */
    private void showNextPage() {
        try {
            String label = labelEdit.getText().toString();
            this.annotation.put("label", label);
            this.annotation.put("linkedBookId", selectedBook.get("bookId"));
            String bookTitle = (String) selectedBook.get("title");
            this.annotation.put("linkedBookTitle", bookTitle);
            String chapterTitle = (String) selectedChapter.get("title");
            this.annotation.put("linkedChapterTitle", chapterTitle);
            this.annotation.put("linkedSpineId", selectedChapter.get("spineId"));
            this.annotation.put("linkedTopicId", selectedChapter.get("topicId"));
            this.annotation.put("groups", groups);
            this.annotation.put("chapterId", chapterId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the extra is absent or the array text cannot be parsed. A failure while
     * reading items returns the placeholder plus the books read so far.
     */
    private ArrayList<JSONObject> readBooksList() {
        String str = this.extras.getString("booksList");
        ArrayList<JSONObject> books = null;
        if (str != null) {
            try {
                JSONArray array = new JSONArray(str);
                books = new ArrayList<>();
                books.add(new JSONObject());
                int i = 0;
                int l = array.length();
                while (i < l) {
                    JSONObject book = (JSONObject) array.get(i);
                    books.add(book);
                    ++i;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return books;
    }

    /**
     * Builds the outgoing annotation JSON. Each value comes from the current pick when that pick
     * is a non-empty object, and from the stored annotation otherwise, so picking the placeholder
     * keeps the stored link. A missing stored key makes getString throw, and callers catch that.
     */
    private String buildResultJson() throws JSONException {
        String linkedBookId = "";
        String linkedBookTitle = "";
        String linkedChapterTitle = "";
        String linkedSpineId = "";
        String linkedTopicId = "";

        JSONObject object = new JSONObject();
        String label = labelEdit.getText().toString();
        object.put("label", label);
        if (selectedBook != null && selectedBook.length() > 0) {
            linkedBookId = (String) selectedBook.get("bookId");
            linkedBookTitle = selectedBook.getString("title");
        } else {
            linkedBookId = this.annotation.getString("linkedBookId");
            linkedBookTitle = this.annotation.getString("linkedBookTitle");
        }
        if (selectedChapter != null && selectedChapter.length() > 0) {
            linkedChapterTitle = selectedChapter.getString("title");
            linkedSpineId = selectedChapter.getString("spineId");
            linkedTopicId = selectedChapter.getString("topicId");
        } else {
            linkedChapterTitle = this.annotation.getString("linkedChapterTitle");
            linkedSpineId = this.annotation.getString("linkedSpineId");
            if (this.annotation.has("linkedTopicId")) {
                linkedTopicId = this.annotation.getString("linkedTopicId");
            }
        }

        // A spine id given as JSON object text is unwrapped here. Text that does not parse, or has
        // no spineId, is sent unchanged.
        if (linkedSpineId != null && linkedSpineId.length() > 0) {
            try {
                JSONObject jObject = new JSONObject(linkedSpineId);
                linkedSpineId = jObject.getString("spineId");
            } catch (JSONException e) {
                // nothing to do
            }
        }

        object.put("linkedBookId", linkedBookId);
        object.put("linkedBookTitle", linkedBookTitle);
        object.put("linkedChapterTitle", linkedChapterTitle);
        object.put("linkedSpineId", linkedSpineId);
        object.put("linkedTopicId", linkedTopicId);
        object.put("groups", groups);
        object.put("chapterId", chapterId);
        object.put("type", "hyperlink");
        // The id is carried over only when an annotation already exists.
        if (annotation != null) {
            object.put("id", annotation.getString("id"));
        }
        return object.toString();
    }

    /**
     * Runs when the link-book image or the chapter name is tapped. Preview mode, or an annotation
     * with no changes, closes with preview. Otherwise the label must be non-blank and a real
     * chapter must be picked (position 1 or more, past the placeholder) before the save prompt is
     * shown.
     */
    private void onSaveRequested() {
        Boolean changed = findViews();
        if (mode.equals("preview")) {
            finishWithAction("preview");
        } else if (!changed) {
            finishWithAction("preview");
        } else if (TextUtils.isEmpty(labelEdit.getText().toString().trim()) || chapterSpinner.getSelectedItemPosition() < 1) {
            showToast(this.getResources().getString(R.string.op2_COMMON_PLEASE_PROVIDE_ALL_INPUTS));
        } else {
            final String title = "Alert";
            final String message = getString(R.string.op2_ANNOTATION_HYPERLINK_SAVE_MESSAGE);
            showAlert(title, message);
        }
    }

    /**
     * Fills both cover images and wires the preview page's link image and chapter name to onClick,
     * which leads to onSaveRequested.
     */
    private void bindViews() {
        coverDrawable = loadCover(linkedBookId);
        bookCoverImage.setImageDrawable(coverDrawable);
        bookCoverEditImage.setImageDrawable(coverDrawable);
        linkBookImage = (ImageView)findViewById(R.id.imgLinkHyperlinkBook);
        linkBookImage.setOnClickListener(this);

        linkChapterNameView = (TextView)findViewById(R.id.txtChapterName);
        linkChapterNameView.setOnClickListener(this);

        bookLayout = (FrameLayout) findViewById(R.id.bookLayout);

        updateTimestamps();
    }

    private void applyEdits() {
        showNextPage();
        updateHeaderViews();
    }

    /**
     * Returns the no-cover image when cross-book links are on and the book spinner sits on the
     * placeholder. Otherwise it decodes the book's cover file scaled to the hyperlink image size,
     * passing op2_no_cover as the fallback. Any exception returns null, which clears the image
     * views it is set on.
     */
    private BitmapDrawable loadCover(String bookId) {
        Resources res;
        String path;
        Bitmap coverImageBitmap;
        Bitmap bitmap;
        BitmapDrawable d = null;
        try {
            StoragePaths paths = StoragePaths.getInstance();
            path = paths.getCoverPath(bookId);
            res = getResources();
            int mImageWidth = res.getDimensionPixelSize(R.dimen.op2_hyperlinkImageWidth);
            int mImageHeight = res.getDimensionPixelSize(R.dimen.op2_hyperlinkImageHeight);
            if (bookSpinner.getSelectedItemPosition() <= 0 && getResources().getBoolean(R.bool.op2_crossBookHyperlink)) {
                coverImageBitmap = BitmapFactory.decodeResource(
                        res, R.drawable.op2_no_cover);
            } else {
                bitmap = AppUtils.getInstance().loadScaledBitmap(path, this,
                        R.drawable.op2_no_cover, mImageWidth, mImageHeight);
                coverImageBitmap = bitmap;
            }
            d = new BitmapDrawable(getResources(), coverImageBitmap);
        } catch (Exception e) {
        }
        return d;
    }

    /**
     * Returns the spineId member when the text parses as a JSON object that holds one, and the
     * text itself otherwise. An empty string fails to parse and comes back empty.
     */
    private String extractSpineId(String linkedSpineId) {
        String spineId = "";
        try {
            JSONObject jObject = new JSONObject(linkedSpineId);
            spineId = jObject.getString("spineId");
        } catch (JSONException e) {
            spineId = linkedSpineId;
            e.printStackTrace();
        }
        return spineId;
    }

    /**
     * Flattens the book's chapters into one spinner list: the placeholder, then each chapter
     * followed by its topics, told apart by isChapter. It also picks the entry to select: a topic
     * id match, or a spine match when the annotation has no topic id. Later matches overwrite
     * earlier ones, so the last match wins.
     */
    private void populateChapters(String bookId) {
        ArrayList<Book> chaptersArrayList = annotationsMediator.findNotes(bookId);
        ArrayList<JSONObject> chaptersList = new ArrayList<>();
        chaptersList.add(new JSONObject());
        JSONObject chapter = null;
        int selectedIndex = 0;
        boolean flag = annotationsMediator.isSynced();
        for (int i = 0; i < chaptersArrayList.size(); i++) {
            try {
                chapter = new JSONObject();
                String id = "";
                Book chapterObj = chaptersArrayList.get(i);
                try {
                    // with the filter on, chapters that are not visible are left out
                    if (flag && !chapterObj.isForSample()) {
                        continue;
                    }
                    // When a chapter has no spines, or indexing an empty spine array throws, the
                    // chapter keeps an empty spine id. The exception is caught below and the
                    // chapter is still listed.
                    if (chapterObj.getSpines() != null && chapterObj.getSpines()[0] != null) {
                        id = chapterObj.getSpines()[0];
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                chapter.put("spineId", id);
                String chapterTopicId = chapterObj.getId();
                chapter.put("topicId", chapterTopicId);
                chapter.put("title", chapterObj.getTitle());
                chapter.put("isChapter", true);
                chaptersList.add(chapter);
                String spineId = extractSpineId(linkedSpineId);
                String oSpineId = extractSpineId(id);
                if (linkedTopicId.equals(chapterTopicId)) {
                    selectedIndex = chaptersList.size() - 1;
                } else if (linkedTopicId.equals("") && spineId.equals(oSpineId)) {
                    selectedIndex = chaptersList.size() - 1;
                }

                int j = 0;

                ArrayList<Book.Topic> topicsArray = chapterObj.getTopics();


                int len = topicsArray.size();
                while (j < len) {
                    JSONObject topicJSONObject = new JSONObject();
                    Book.Topic topic = topicsArray.get(j);

                    // a topic without its own spine id keeps the previous one
                    if (topic.getSpines() != null) {
                        id = topic.getSpines()[0];
                    }

                    topicJSONObject.put("spineId", id);
                    String topicId = topic.getId();
                    topicJSONObject.put("topicId", topicId);
                    topicJSONObject.put("title", topic.getTitle());
                    topicJSONObject.put("isChapter", false);
                    chaptersList.add(topicJSONObject);
                    oSpineId = extractSpineId(id);
                    if (linkedTopicId.equals(topicId)) {
                        selectedIndex = chaptersList.size() - 1;
                    } else if (linkedTopicId.equals("")) {
                        if (spineId.equals(oSpineId)) {
                            selectedIndex = chaptersList.size() - 1;
                        }
                    }
                    ++j;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A restored position overrides the computed match. It is used only once, so later
        // repopulations go back to matching.
        if (chapterPos != -1) {
            selectedIndex = chapterPos;
            populateChaptersSpinner(chaptersList, Integer.valueOf(selectedIndex));
            chapterPos = -1;
        } else {
            populateChaptersSpinner(chaptersList, Integer.valueOf(selectedIndex));
        }
    }

    // finish with actionType, when filled 'preview' or saved respectively ...
    private void finishWithAction(String actionType) {
        // If the result JSON cannot be built, the Intent still carries actionType, just without
        // data. The mediator is detached only after the result has been handed over.
        Intent intent = new Intent();
        intent.putExtra("actionType", actionType);
        try {
            intent.putExtra("data", buildResultJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        finishWithResult(intent);
        annotationsMediator.attach(null);
    }

    /**
     * Callers pass book ids. Both cover views get the same drawable, so the preview and edit pages
     * show the same cover.
     */
    private void showBookCover(String spineId) {
        bookLayout.setVisibility(View.VISIBLE);
        coverDrawable = loadCover(spineId);
        bookCoverEditImage.setImageDrawable(coverDrawable);
        bookCoverImage.setImageDrawable(coverDrawable);
        updateTimestamps();
    }

    private void showToast(String message) {
        AppUtils.showToast(this, message, Toast.LENGTH_LONG);
    }

    /**
     * After a save, clears both change flags and rebuilds the spinners and cover from the stored
     * values. linkedTopicId is read last, so an annotation without it keeps the previous topic id
     * while the label and book still refresh.
     */
    @Override
    public void onSaveDone() {
        userChanged = false;
        dirty = false;
        String label = "";
        try {
            label = annotation.getString("label");
            linkedBookId = annotation.getString("linkedBookId");
            linkedTopicId = annotation.getString("linkedTopicId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        labelEdit.setText(label);
        Integer bookIndex = findBookIndex(this.booksList, linkedBookId);
        bookSpinner.setSelection(bookIndex.intValue());
        populateChapters(linkedBookId);
        showBookCover(linkedBookId);
    }

    /**
     * Only onTextChanged acts: it calls getGroupIds so the save button follows the label as it is
     * typed.
     */
    TextWatcher textWatcher = new TextWatcher() {
        public void afterTextChanged(Editable editable) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            HyperLinkActivity.this.getGroupIds();
        }
    };


    /**
     * Enables the save button only when the trimmed label is non-empty, findViews reports a change
     * and a real chapter past the placeholder is picked. findViews runs only when the label is
     * non-empty. The button may not exist yet, hence the null checks. The label watcher and both
     * spinner listeners call this.
     */
    public void getGroupIds() {
        if (TextUtils.isEmpty(labelEdit.getText().toString().trim()) || !findViews()
                || chapterSpinner.getSelectedItemPosition() < 1) {
            if (saveButton != null) {
                disableView(saveButton);
            }
        } else {
            if (saveButton != null)
                enableView(saveButton);
        }
    }

    /**
     * While cross-book links are on and no book is picked, the link-book image is hidden; it shows
     * again once a real book is picked.
     */
    public void onEditClicked() {
        if ((bookSpinner.getSelectedItemPosition() <= 0) && (getResources().getBoolean(R.bool.op2_crossBookHyperlink))) {
            if (linkBookImage != null)
                linkBookImage.setVisibility(View.INVISIBLE);
        } else {
            if (linkBookImage != null)
                linkBookImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For a picked book, that book's chapters are loaded. The placeholder has no bookId, so the
     * chapter spinner gets a single untitled entry at position 0, which getGroupIds and
     * onSaveRequested reject. selectedBook must be non-null here.
     */
    protected void onShareClicked() {
        try {
            if (selectedBook.has("bookId")) {
                populateChapters((String) selectedBook.get("bookId"));
            } else {
                ArrayList<JSONObject> chaptersList = new ArrayList<JSONObject>();
                JSONObject emptyChapter = new JSONObject();
                emptyChapter.put("title", "");
                chaptersList.add(emptyChapter);
                populateChaptersSpinner(chaptersList, 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * With the adapter dropped, a later populateChaptersSpinner call builds a new adapter and
     * listener instead of reusing this one.
     */
    @Override
    public void finish() {
        super.finish();
        this.chapterAdapter = null;
    }

    /**
     * Leaving the edit page. In create mode, a blank label or untouched spinners cancel at once,
     * and anything else asks to discard. In edit mode, edits are reverted without asking only when
     * the label equals the stored one and it is blank, findViews sees no change, or no spinner was
     * touched. For example, changing the label from A to B always leads to the discard prompt.
     */
    @Override
    public void onEditDone() {
        super.onEditDone();
        String label = labelEdit.getText().toString().trim();
        if (mode.equals("create")) {
            if (label.equals("") || !userChanged) {
                cancelAndFinish();
            } else {
                confirmDiscard();
            }
        } else if (mode.equals("edit")) {
            hideKeyboard();
            String originalLabel = annotation != null ? annotation.optString("label") : "";
            if (label.equals("") || !findViews() || !userChanged) {
                if (label.equals(originalLabel)) {
                    revertEdits();
                    return;
                }
            }
            confirmDiscard();
        }
    }

    @Override
    public void handleBack() {
        super.handleBack();
    }

    /**
     * The superclass sees every click first. Taps on the chapter name or either link-book image,
     * on the preview or edit page, then go to onSaveRequested.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.txtChapterName || id == R.id.imgLinkHyperlinkBook || id == R.id.imgLinkHyperlinkBook_edt) {
            onSaveRequested();
        }
    }

    /**
     * On a fresh start confirmDelete fills the page here. After a recreation it is skipped,
     * because onRestoreInstanceState runs restoreState, which calls it with the saved mode. Create
     * and edit modes advance the view flipper by one child.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initMediator();
        super.onCreate(savedInstanceState);
        restoredFromState = false;
        if (savedInstanceState == null) {
            confirmDelete();
        }
        if (mode.equals("create") || mode.equals("edit")) {
            viewFlipper.showNext();
        }
    }

    /**
     * Restores this page before the superclass restores its own state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the flipper page, label text, mode, both spinner positions and the annotation JSON.
     * restoreState reads the view-state values back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        int tabNum = viewFlipper.getDisplayedChild();
        String labelTxt = labelEdit.getText().toString();
        int bookIndex = bookSpinner.getSelectedItemPosition();
        int chapterIndex = chapterSpinner.getSelectedItemPosition();
        outState.putInt("TAB_NUMBER", tabNum);
        outState.putString("labelText", labelTxt);
        outState.putString("mode", mode);
        outState.putInt("bookSelection", bookIndex);
        outState.putInt("chapterSelection", chapterIndex);
        if (annotation != null) {
            outState.putString("data", annotation.toString());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Points linkBookImage and bookLayout at the edit-page views, shows the cover for
     * linkedBookId, and sets the link image's visibility from the book spinner.
     */
    @Override
    public void startCreate() {
        super.startCreate();
        linkBookImage = (ImageView) findViewById(R.id.imgLinkHyperlinkBook_edt);
        linkBookImage.setOnClickListener(this);
        bookLayout = (FrameLayout) findViewById(R.id.bookLayout_edt);
        bookLayout.setVisibility(View.GONE);
        showBookCover(linkedBookId);
        onEditClicked();
    }

    /**
     * Clears both change flags so only edits made from here on count, then points linkBookImage
     * and bookLayout at the edit-page views.
     */
    @Override
    public void enterEditMode() {
        super.enterEditMode();
        userChanged = false;
        dirty = false;
        linkBookImage = (ImageView) findViewById(R.id.imgLinkHyperlinkBook_edt);
        linkBookImage.setOnClickListener(this);
        bookLayout = (FrameLayout) findViewById(R.id.bookLayout_edt);
        bookLayout.setVisibility(View.VISIBLE);
    }

    /**
     * bindViews moves linkBookImage and bookLayout back to the preview-page views before the cover
     * is refreshed.
     */
    @Override
    public void enterPreviewMode() {
        super.enterPreviewMode();
        bindViews();
        showBookCover(linkedBookId);
    }

    /**
     * Disables the label and both spinners. bindViews still runs so the cover and link views are
     * filled.
     */
    @Override
    public void enterReadOnlyMode() {
        super.enterReadOnlyMode();
        labelEdit.setEnabled(false);
        bookSpinner.setEnabled(false);
        chapterSpinner.setEnabled(false);
        bindViews();
    }

    /**
     * In edit mode the update is sent, applyEdits copies the picks into the stored annotation and
     * refreshes the headers, and the page switches to preview. Otherwise the result goes out with
     * actionType save: handled in this activity by handleResult when createPreview is set, or
     * returned by finishing. A failure in the first buildResultJson call aborts the whole save
     * through the outer catch.
     */
    @Override
    public void onSaveClicked() {
        try {
            String updatedJSON = buildResultJson();
            if (mode.equals("edit")) {
                JSONObject updatedAnnotation = null;
                try {
                    if (coverDrawable != null)
                        bookCoverEditImage.setImageDrawable(coverDrawable);
                    updatedAnnotation = new JSONObject(updatedJSON);
                    sendUpdate("hyperlink", updatedAnnotation);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                applyEdits();
                hideKeyboard();
                enterPreviewMode();
            } else {
                Intent intent = new Intent();
                intent.putExtra("actionType", "save");
                try {
                    intent.putExtra("data", buildResultJson());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (createPreview) {
                    handleResult(intent);
                } else {
                    finishWithResult(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the preview header views and the book spinner label to the superclass lookups;
     * updateHeaderViews and confirmDelete write to these.
     */
    @Override
    public void findEditViews() {
        super.findEditViews();
        labelView = (TextView) findViewById(R.id.txtLabel);
        chapterNameView = (TextView) findViewById(R.id.txtChapterName);
        bookNameView = (TextView) findViewById(R.id.txtBookName);
        booksLabelView = (TextView) findViewById(R.id.txtBooksSpinnerLabel_edt);
    }

    /**
     * Parsing is posted to the UI thread because it updates views.
     */
    @Override
    public void loadAnnotation(final String str) {
        runOnUiThread(new Runnable() {
            public void run() {
                parseAnnotation(str);
            }
        });
    }

    /**
     * Edit and create modes set the edit-page title and other modes the preview title. Only edit
     * mode uses the edit-hyperlink string, and read-only always shows the plain hyperlink title.
     */
    @Override
    protected void setModeState(String mode) {
        TextView titleTextView = mode.equals("edit") || mode.equals("create") ? titleEditText : titleText;
        int res = mode.equals("edit") ? R.string.op2_ANNOTATION_HYPERLINK_EDIT : R.string.op2_COMMON_HYPERLINK;
        String title = getString(res);
        titleTextView.setText(readOnly ? getString(R.string.op2_COMMON_HYPERLINK) : title);
    }

    /**
     * After the superclass stores the annotation, the headers and covers are refreshed. Both
     * change flags are cleared so the loaded values do not count as user edits. A missing
     * chapterId leaves the previous value.
     */
    public void parseAnnotation(String str) {
        super.loadAnnotation(str);
        updateHeaderViews();
        bindViews();
        try {
            chapterId = annotation.getString("chapterId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        userChanged = false;
        dirty = false;
    }


    /**
     * selectedChapter is reset first, so the chapter counts as unpicked until a pick or the reuse
     * branch sets it. The first call creates the adapter and its listener; later calls swap the
     * items into the same adapter and read the selection directly.
     */
    private void populateChaptersSpinner(final ArrayList<JSONObject> chaptersArrayList, Integer position) {
        selectedChapter = new JSONObject();
        if (chapterAdapter == null) {
            chapterAdapter = new ChapterTopicAdapter(this, chaptersArrayList);
            chapterSpinner.setAdapter(chapterAdapter);
            chapterSpinner.setSelection(position.intValue());
            chapterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                public void onItemSelected(AdapterView<?> adapterView, View view,
                                           int position, long id) {
                    // Every pick marks the page as changed and re-checks the save button. Position
                    // 0 yields the empty placeholder.
                    selectedChapter = (JSONObject) chapterAdapter.getItem(position);
                    userChanged = true;
                    chapterSpinner.setSelection(position);
                    chapterAdapter.setSelectedPosition(position);
                    chapterAdapter.notifyDataSetChanged();
                    getGroupIds();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    Log.d("JSLog", "onNothingSelected---- " + parent);

                }
            });
        } else {
            chapterAdapter.setItems(chaptersArrayList);
            chapterAdapter.notifyDataSetChanged();
            chapterSpinner.setSelection(position.intValue(), true);
            selectedChapter = (JSONObject) chapterAdapter.getItem(position);
        }

        chapterSpinner.setCustomAdapter(chapterAdapter);
        chapterSpinner.setSpinnerType(2);
    }

    /**
     * mode is restored before confirmDelete because confirmDelete branches on it, and chapterPos
     * is set first so populateChapters selects the saved chapter. The saved label then replaces
     * the one confirmDelete loaded from the annotation.
     */
    private void restoreState(Bundle savedInstanceState) {
        String labelTxt = null, mode1;
        int tabNum = savedInstanceState.getInt("TAB_NUMBER");
        int bookIndex = 0;
        viewFlipper.setDisplayedChild(tabNum);
        mode1 = savedInstanceState.getString("mode");
        mode = mode1;
        restoredFromState = true;
        labelTxt = savedInstanceState.getString("labelText");
        bookIndex = savedInstanceState.getInt("bookSelection");
        int chapterIndex = savedInstanceState.getInt("chapterSelection");
        chapterPos = chapterIndex;
        confirmDelete();
        labelEdit.setText(labelTxt);
        bookSpinner.setSelection(bookIndex, false);
        chapterSpinner.setSelection(chapterIndex);

        if (chapterAdapter != null) {
            chapterAdapter.setSelection(bookIndex);
            chapterAdapter.setSelectedPosition(chapterIndex);
            chapterAdapter.notifyDataSetChanged();
        }
        setModeState(mode);
    }

    /**
     * Returns the first index whose bookId equals the given id, or 0 (the placeholder) when none
     * does. For example, [{}, {bookId:b7}, {bookId:b9}] gives 2 for b9 and 0 for x.
     */
    private Integer findBookIndex(ArrayList<JSONObject> books, String linkedBookId) {
        Integer selection = 0;
        for (int i = 0; i < books.size(); i++) {
            JSONObject book = books.get(i);
            try {
                if (book.has("bookId") && book.get("bookId").equals(linkedBookId)) {
                    selection = i;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return selection;
    }

    private CustomisedSpinner bookSpinner;

    private CustomisedSpinner chapterSpinner;

    /**
     * In cross-book mode the chapter spinner stays disabled while the placeholder is selected; the
     * listener enables it when a real book is picked. selectedBook stays an empty object until a
     * pick lands.
     */
    private void populateBooksSpinner(final ArrayList<JSONObject> bookList, Integer bLinkedBookIndex) {
        final ChapterTopicAdapter adapter;
        adapter = new ChapterTopicAdapter(this, bookList);
        bookSpinner.setAdapter(adapter);
        Log.i("Called :: ", "populateBooksForHyperLink & dataFromSaveInstanceState" + restoredFromState);
        if (bLinkedBookIndex == 0 && getResources().getBoolean(R.bool.op2_crossBookHyperlink)) {
            chapterSpinner.setEnabled(false);
        } else {
            chapterSpinner.setEnabled(true);
        }
        selectedBook = new JSONObject();
        bookSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int position, long id) {
                // Picking the placeholder fails at getString because it has no bookId. The caught
                // JSONException skips the cover and the id clearing, and onShareClicked then gives
                // the chapter spinner its empty entry.
                JSONObject book = (JSONObject) adapter.getItem(position);
                selectedBook = bookList.get(position);
                userChanged = true;
                try {
                    String lBookId = selectedBook.getString("bookId");
                    showBookCover(lBookId);
                    // A different book clears the stored ids, so findViews reports a change and
                    // populateChapters has nothing to preselect.
                    if (!lBookId.equals(linkedBookId)) {
                        linkedSpineId = "";
                        linkedTopicId = "";
                        linkedBookId = "";
                    }
                    if (position > 0) {
                        chapterSpinner.setEnabled(true);
                    }
                    bookSpinner.setSelection(position);
                    adapter.setSelection(position);
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.i("Called :: ", " booksList.setOnItemSelectedListener ");
                // After the pick, the chapters are reloaded, the save button is re-checked and the
                // link image is shown or hidden.
                onShareClicked();
                getGroupIds();
                onEditClicked();
            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        bookSpinner.setCustomAdapter(adapter);
        bookSpinner.setSpinnerType(1);
        // A restored index is applied without animation; a fresh start uses the normal selection
        // call.
        if (restoredFromState) {
            bookSpinner.setSelection(bLinkedBookIndex.intValue(), false);
        } else {
            bookSpinner.setSelection(bLinkedBookIndex.intValue());
        }

    }

    /**
     * Save closes the page with savePreview and the current result JSON. Cancel only dismisses the
     * dialog and leaves the edits in place.
     */
    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.op2_COMMON_BTN_SAVE, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        HyperLinkActivity.this.finishWithAction("savePreview");
                    }
                })
                .setNegativeButton(R.string.op2_COMMON_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }
}
