/*
 * Edits and shows an annotation that attaches up to five device files to the current book, kept as
 * a JSON array of entries holding sourceUrl, name, id, size and downloadStatus. Picking a file
 * starts FileExplorer with request code 1, and onActivityResult appends the chosen path as a new
 * entry with a random UUID id. On save, onShareClicked copies each source into the book's files
 * directory as id plus extension. The JSON is then either sent as an update (edit mode) or
 * returned to the caller (create mode). The files array, the adapter, the changed flag and
 * selectedPaths are shared by most methods, and several rely on annotationsMediator's stored copy
 * of the annotation to find saved files.
 */
package com.tordenex.reader.annotation;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldatra.openpage.R;
import com.taldatra.util.AppUtils;
import com.tordenex.main.ReaderState;
import com.tordenex.reader.annotation.model.AnnotationFile;
import com.tordenex.reader.annotation.model.FileAnnotation;

import app.util.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileAnnotationActivity extends AnnotationActivity implements
		View.OnClickListener {
	private ListView fileListView;
	private Button browseButton;
	private String savedLabel;
	/**
	 * Entries being edited or shown, in the same shape that toJsonString writes under "files";
	 * updateBrowseButton keeps picking possible only while it holds fewer than five.
	 */
	private JSONArray files;
	private EditText labelEditText;
	private AnnotationListAdapter fileAdapter;
	/**
	 * Set when a file is added or removed; onShareClicked copies files only when it is true, and
	 * getGroupIds treats it as a reason to enable saving.
	 */
	Boolean changed = false;
	private ListView fileListViewEdit;
	private TextView labelText;
	private String filesDir;
	private ArrayList<String> fileNames;
	/**
	 * Source paths already attached, handed to FileExplorer so it can refuse a file that is picked
	 * twice; onActivityResult replaces it with the list the explorer returns.
	 */
	private ArrayList<String> selectedPaths;
	/**
	 * Shared scratch value, overwritten by buildFilePath, linkFile and onActivityResult, so it
	 * only ever holds the latest path used.
	 */
	private String filePath = "";
	String annotationId = "";
	/**
	 * Runs getGroupIds on every keystroke so the save button follows the label as it is typed.
	 */
	TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			getGroupIds();
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
	};

	/**
	 * requestWindowFeature is only allowed before content is set, which is why this runs ahead of
	 * setContentView and before super.onCreate.
	 */
	private void onEditClicked() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.op2_annotation_file);

	}

	/**
	 * Runs only after the list has changed: it first deletes local copies named in fileNames and
	 * drops them from the stored annotation, then copies every current entry's source into
	 * filesDir.
	 */
	private void onShareClicked() {
		if (changed) {
			int len = fileNames.size();
			for (int i = 0; i < len; i++) {
				String name = fileNames.get(i);
				deleteLocalFile(filesDir + name);
				// The part of the name before the first dot is the entry id, e.g. "3f2a-b1.pdf"
				// gives "3f2a-b1".
				String id = name.split("\\.")[0];
				FileAnnotation annotation = (FileAnnotation) annotationsMediator
						.getAnnotation(annotationId);
				if (annotation != null) {
					annotation.removeFileById(id);
				}
			}
			for (int i = 0, n = files.length(); i < n; i++) {

				try {
					JSONObject file = files.getJSONObject(i);
					String path = file.getString("sourceUrl");
					String ext = getExtension(path);
					String id = file.getString("id");
					String filePath = filesDir + "/" + id + ext;
					File newFile = new File(filePath);
					File oldFile = new File(path);
					// The old copy is replaced only from a source still on the device; an entry
					// whose source is gone keeps its local copy.
					if (newFile.exists() && oldFile.exists()) {
						try {
							newFile.delete();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (oldFile.exists()) {
						copyFile(path, filePath);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}

	}

	/**
	 * Copies the files array into an ArrayList so that removeFile can drop an entry by index and
	 * rebuild the array.
	 */
	private ArrayList<JSONObject> bindClickListeners() throws JSONException {
		ArrayList<JSONObject> list = new ArrayList<JSONObject>(files.length());
		for (int i = 0; i < files.length(); i++) {

			list.add(files.getJSONObject(i));
		}
		return list;
	}

	/**
	 * remove the observers from the files of the stored annotation.
	 */
	private void initMediator() {
		FileAnnotation annotation = (FileAnnotation) annotationsMediator
				.getAnnotation(annotationId);
		if (annotation != null) {
			ArrayList<AnnotationFile> files = annotation.getFiles();
			for (int i = 0; i < files.size(); i++) {
				AnnotationFile file = files.get(i);
				file.deleteObservers();
			}
		}

	}

	private void findViews() {
		browseButton = (Button) findViewById(R.id.btnBrowse);
		labelEditText = (EditText) findViewById(R.id.edt_file_annotation);
		fileListView = (ListView) findViewById(R.id.listFile);

		bindListeners();
	}

	/**
	 * Fills the preview label from the annotation, takes its "files" array and sizes the preview
	 * list to match.
	 */
	private void updateTimestamps() {
		if (annotation != null) {
			try {
				if (annotation.has("label")) {

					String lbl = annotation.getString("label");
					labelText.setText(lbl);
				}
				if (annotation.has("files")) {
					files = annotation.getJSONArray("files");

				}
				setupAdapter();
				updateListHeight();
				int cnt = fileAdapter.getCount();

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * collect the source paths of the files of the stored annotation
	 * 
	 */
	private void updateHeaderViews() {
		FileAnnotation annotation = (FileAnnotation) annotationsMediator
				.getAnnotation(annotationId);
		if (annotation != null) {
			ArrayList<AnnotationFile> files = annotation.getFiles();

			for (int i = 0; i < files.size(); i++) {

				// Skips paths already present so that repeated saves do not add the same source
				// twice.
				if (!selectedPaths.contains(files.get(i).getSourceUrl())) {
					selectedPaths.add(files.get(i).getSourceUrl());
				}
			}
		}

	}

	/**
	 * Starts from an empty list before any annotation data is loaded; enterEditMode or
	 * updateTimestamps later replace files.
	 */
	private void confirmDelete() {
		files = new JSONArray();
		fileNames = new ArrayList<String>();
		setupViews();
	}

	/**
	 * Writes the current label, groups, id and files back into the in-memory annotation so the
	 * preview shows the saved values.
	 */
	private void showNextPage() {

		String label = labelEditText.getText().toString();
		try {
			annotation.put("label", label);
			annotation.put("groups", groups);
			annotation.put("id", annotationId);
			annotation.put("files", files);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds the same fields as showNextPage plus "type":"file"; a JSONException is only printed,
	 * so a partly filled object can still be returned.
	 */
	private String toJsonString() {
		String label = labelEditText.getText().toString();
		JSONObject data = new JSONObject();

		try {
			data.put("label", label);
			data.put("groups", groups);
			data.put("id", annotationId);
			data.put("files", files);
			data.put("type", "file");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data.toString();
	}

	/**
	 * Exactly five entries disables picking; after any removal the button is enabled again.
	 */
	private void updateBrowseButton() {
		if (files.length() == 5) {
			disableView(browseButton);
		} else {
			enableView(browseButton);
		}
	}

	/**
	 * Creates the adapter once, then binds it to the edit list in create or edit mode and to the
	 * preview list in every other mode, setting read-only to match.
	 */
	private void setupAdapter() {
		if (fileAdapter == null) {

			(fileAdapter = new AnnotationListAdapter(this, files, readOnly) {
				@Override
				public void handleClick(View view) {
					// Row views are tagged "action_id", e.g. "delete_3f2a-b1" gives action
					// "delete" and id "3f2a-b1"; the UUID ids contain hyphens, never underscores,
					// so the split yields exactly two parts.
					String data = (String) view.getTag();
					String[] info = data.split("_");
					String action = info[0];
					String id = info[1];
					handleAction(action, id);
					updateEditListHeight();
				}

			}).setReadOnly(readOnly);
		}

		if (mode.equals("create") || mode.equals("edit")) {

			fileAdapter.setAnnotations(files);
			fileAdapter.setReadOnly(false);
			fileListViewEdit.setAdapter(fileAdapter);
		} else {
			fileAdapter.setAnnotations(files);
			fileAdapter.setReadOnly(true);
			fileListView.setAdapter(fileAdapter);

		}
	}

	/**
	 * Sets the list height to one item height per row so that every entry shows without scrolling;
	 * three rows give three times the dimension value in pixels.
	 */
	private void updateListHeight() {
		if (fileListView.getVisibility() != View.VISIBLE) {
			fileListView.setVisibility(View.VISIBLE);
		}
		int cnt = fileAdapter.getCount();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fileListView.getLayoutParams();

		int height = 0;
		Resources resources = getResources();
		height = resources.getDimensionPixelSize(R.dimen.op2_enrichmentListviewItemSizeToDraw)
				* cnt;

		params.height = height;
		fileListView.setLayoutParams(params);
		fileListView.requestLayout();
	}

	private void updateEditListHeight() {
		if (fileListViewEdit.getVisibility() != View.VISIBLE) {
			fileListViewEdit.setVisibility(View.VISIBLE);
		}
		int cnt = fileAdapter.getCount();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fileListViewEdit.getLayoutParams();

		int height = 0;
		Resources resources = getResources();
		height = resources.getDimensionPixelSize(R.dimen.op2_enrichmentListviewItemSizeToDraw)
				* cnt;

		params.height = height;
		fileListViewEdit.setLayoutParams(params);
		fileListViewEdit.requestLayout();
	}

	private void bindListeners() {
		browseButton.setOnClickListener(this);
		labelEditText.addTextChangedListener(textWatcher);

	}

	/**
	 * on save save the content and load the list items
	 */
	private void saveAndLoad() {
		showNextPage();
		updateTimestamps();
	}

	/**
	 * Used after a pick: it reuses the adapter when there is one, otherwise it creates one and
	 * attaches it to both lists.
	 */
	private void refreshAdapter() {
		if (fileAdapter != null) {
			fileAdapter.setAnnotations(files);
		} else {
			(fileAdapter = new AnnotationListAdapter(this, files, readOnly) {
				@Override
				public void handleClick(View view) {
					String data = (String) view.getTag();
					String[] info = data.split("_");
					String action = info[0];
					String id = info[1];
					handleAction(action, id);
					updateEditListHeight();

				}

			}).setReadOnly(readOnly);

			fileListViewEdit.setAdapter(fileAdapter);
			fileListView.setAdapter(fileAdapter);
		}

		if (mode.equals("create") || mode.equals("edit")) {

			fileAdapter.setReadOnly(false);

		} else {
			fileAdapter.setReadOnly(true);

		}

	}

	/**
	 * copy the source file to destination
	 * 
	 * @param inPath
	 * @param outPath
	 */
	private void copyFile(String inPath, String outPath) {

		InputStream in = null;
		OutputStream out = null;
		try {

			in = new FileInputStream(inPath);
			out = new FileOutputStream(outPath);

			// Copies in 1024-byte chunks until read signals end of stream.
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}

			// Streams are closed here and again in finally; errors are only printed, so the caller
			// cannot tell whether a copy failed.
			in.close();
			out.close();

		} catch (FileNotFoundException fnfe1) {
			fnfe1.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Gives the local copy path for a saved entry, e.g. name "report.pdf" with id "3f2a-b1"
	 * becomes filesDir + "/3f2a-b1.pdf".
	 */
	private String buildFilePath(String name, String id) {
		String ext = getExtension(name);
		filePath = filesDir + "/" + id + ext;
		return filePath;

	}

	/**
	 * open file if file is already downloaded.
	 */
	private void openFile(String id, String path) {

		// Only an entry whose status is 3 may be opened; that is the value given to new picks and
		// returned by parseAnnotation for ids that are not yet stored.
		int status = parseAnnotation(id);
		if (path.equals("") || status != 3) {
			showToast(getResources()
					.getString(R.string.op2_ANNOTATION_FILE_NOT_DOWNLOADED));

		} else {
			try {

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setAction(android.content.Intent.ACTION_VIEW);
				File file = new File(path);
				String mime_type = getMimeType(path);
				// A null type means MimeTypeMap does not know the extension, so a toast is shown
				// instead of starting a viewer.
				if (mime_type != null) {

					i.setDataAndType(Uri.fromFile(file), mime_type);
					startActivity(i);

				} else {
					showToast(getResources().getString(
							R.string.op2_ANNOTATION_FILE_NOT_SUPPORTED_MSG));
				}

			} catch (ActivityNotFoundException e) {
				showToast(getResources().getString(
						R.string.op2_ANNOTATION_FILE_APPLICATION_NOT_FOUND));
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void deleteLocalFile(String filePath) {

		File file = new File(filePath);
		if (file.exists()) {
			file.delete();
		}

	}

	/**
	 * Removes the first entry whose id matches, then refreshes the list and buttons, marks the
	 * list changed and frees the source path so it can be picked again.
	 */
	private void removeFile(String id) {
		try {
			ArrayList<JSONObject> list = bindClickListeners();
			int len = list.size();
			for (int i = 0; i < len; i++) {
				JSONObject json = list.get(i);
				if (json.getString("id").equals(id)) {
					// The loop breaks right after this removal, so shifting the list's indexes
					// does no harm.
					list.remove(i);
					files = new JSONArray(list);
					fileAdapter.setAnnotations(files);
					fileAdapter.notifyDataSetChanged();

					updateBrowseButton();
					changed = true;

					getGroupIds();
					String sourceUrl = json.getString("sourceUrl");
					if (selectedPaths.contains(sourceUrl)) {
						selectedPaths.remove(sourceUrl);
					}
					break;
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps the extension to a MIME type, e.g. "/sdcard/a.pdf" gives "pdf" and then
	 * "application/pdf"; otherwise null.
	 */
	private String getMimeType(String path) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(path);
		if (extension != null) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					extension);
		}
		return type;
	}

	/**
	 * Looks up an entry's original path in the unsaved list; it returns null when no entry has the
	 * id.
	 */
	private String findSourceUrl(String id) {

		for (int i = 0; i < files.length(); i++) {
			JSONObject file;
			try {
				file = files.getJSONObject(i);
				if (file.getString("id").equals(id)) {
					return file.getString("sourceUrl");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return null;
	}

	/**
	 * open the file with the given id
	 * 
	 * @param id
	 */
	private void linkFile(String id) {
		// A file already in the stored annotation is opened from its local copy, while one picked
		// but not yet saved is opened from its source path.
		AnnotationFile file = findItem(id);
		if (file != null) {
			filePath = buildFilePath(file.getName(), id);
		} else {
			filePath = findSourceUrl(id);
		}

		openFile(id, filePath);

	}

	private void showToast(String message) {
		AppUtils.showToast(this, message, Toast.LENGTH_LONG);
	}

	/**
	 * enable the save button when the label and the file list allow saving
	 */
	public void getGroupIds() {
		String label = labelEditText.getText().toString().trim();

		// Saving is disabled whenever the trimmed label is empty or the list has no entries.
		if (TextUtils.isEmpty(label) || fileAdapter == null
				|| fileAdapter.getCount() <= 0) {
			disableView(saveButton);
		} else {
			// In edit mode saving is enabled by a changed label, a changed list or the dirty flag;
			// in create mode a label plus at least one file is enough.
			if ((mode.equals("edit") && !savedLabel.equals(label)
					&& fileAdapter != null && fileAdapter.getCount() > 0)
					|| changed || dirty) {
				enableView(saveButton);
			}
			if (mode.equals("create") && fileAdapter != null
					&& fileAdapter.getCount() > 0) {
				enableView(saveButton);
			}
		}
	}

	/**
	 * get the download status of the file with the given id
	 * 
	 * @param id
	 */

	public int parseAnnotation(String id) {
		// Returns the stored entry's download status, 3 for ids not in the stored annotation, or
		// -1 when the lookup throws.
		int status = -1;
		try {
			AnnotationFile data = findItem(id);
			if (data != null) {
				status = data.getDownloadStatus();
			} else {
				status = 3;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * Takes the text after the last dot, e.g. "/sdcard/docs/report.pdf" gives ".pdf".
	 */
	public String getExtension(String path) {
		String type = "";
		String[] splitString = path.split("\\.");
		String lastWord = splitString[splitString.length - 1];
		if (lastWord != null) {
			type = "." + lastWord;
		}
		return type;
	}

	/**
	 * Looks only in the annotation stored in annotationsMediator, so entries added since the last
	 * save return null.
	 */
	public AnnotationFile findItem(String id) {
		AnnotationFile file = null;
		FileAnnotation annotation = (FileAnnotation) annotationsMediator
				.getAnnotation(annotationId);
		if (annotation != null) {
			file = annotation.findFileById(id);
		}
		return file;
	}

	/**
	 * Reloads the saved annotation, clears the dirty flag and adds the stored source paths to
	 * selectedPaths.
	 */
	public void onSaved(String annotationId) {
		super.loadAnnotation(annotationId);
		dirty = false;
		updateHeaderViews();
	}

	@Override
	public void handleBack() {
		// Observers on the stored files are removed before leaving, and the same happens before
		// delete and save.
		initMediator();
		super.handleBack();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 1 is the one that onClick uses for FileExplorer; any other result, or a
		// cancelled pick, changes nothing.
		if (resultCode == RESULT_OK
				&& requestCode == 1) {
			filePath = data.getStringExtra("filePath");
			String fileName = data.getStringExtra("fileName");
			// The explorer returns the whole list of selected paths with the new one added, so
			// this replaces the current list.
			selectedPaths = data.getStringArrayListExtra("fileExplorerList");
			JSONObject file = new JSONObject();
			String id = UUID.randomUUID().toString();
			try {
				file.put("sourceUrl", filePath);
				file.put("name", fileName);
				file.put("id", id);
				file.put("size", 0);
				// New picks start with size 0 and status 3, which lets openFile open them from
				// their source path at once.
				file.put("downloadStatus", 3);
				files.put(file);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			changed = true;
			updateBrowseButton();
			refreshAdapter();
			updateEditListHeight();
			getGroupIds();
		}

	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		switch (viewId) {
		case R.id.btn_downloading:
			break;
		case R.id.btnBrowse:
			// Passes the current selection so the explorer can refuse duplicates; its result comes
			// back in onActivityResult.
			Intent i = new Intent(FileAnnotationActivity.this, FileExplorer.class);
			i.putStringArrayListExtra("fileExplorerList", selectedPaths);
			startActivityForResult(i, 1);
			break;
		case R.id.btn_download:
			break;
		}

		// Every click also goes to the base class, including those handled here.
		super.onClick(view);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any exception during setup is printed and the activity finishes rather than staying half
		// built.
		try {

			onEditClicked();
			super.onCreate(savedInstanceState);
			if (mode.equals("create") || mode.equals("edit")) {
				viewFlipper.showNext();
			}
			// Local copies live under the current book's directory in "files/"; mkdir creates only
			// that last folder.
			filesDir = StoragePaths.getInstance().getBookDir(ReaderState.currentBookId) + "/files/";
			File dir = new File(filesDir);
			if (!dir.exists()) {
				dir.mkdir();
			}
			findViews();
			confirmDelete();
			// selectedPaths must exist before updateHeaderViews adds stored paths to it.
			selectedPaths = new ArrayList<String>();
			updateHeaderViews();

		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		selectedPaths = null;

	}

	@Override
	protected void setModeState(String mode) {
		// Edit and create modes show the title in the editable title view, while other modes use
		// the plain one.
		TextView views = titleText;
		if (mode.equals("edit") || mode.equals("create")) {
			views = titleEditText;
		}
		String title = "";
		if (mode.equals("edit")) {
			title = getString(R.string.op2_ANNOTATION_FILE_EDIT_TITLE);

		} else {

			title = getString(R.string.op2_ANNOTATION_FILE_TITLE);
		}
		// Read-only mode always shows the plain title, even when the mode is "edit".
		title = (readOnly ? getString(R.string.op2_ANNOTATION_FILE_TITLE)
				: title);
		views.setText(title);

	}

	@Override
	public void startCreate() {
		super.startCreate();
		// A new annotation gets a random id, which enterEditMode keeps because it is no longer
		// empty.
		annotationId = UUID.randomUUID().toString();
	}

	@Override
	public void onDeleteClicked() {
		initMediator();
		super.onDeleteClicked();
	}

	@Override
	public void enterEditMode() {
		super.enterEditMode();
		try {
			// The id is taken from the loaded annotation only when none has been set yet.
			if (annotationId != null && annotationId.equals("")) {
				annotationId = annotation.getString("id");
			}
			changed = false;
			files = annotation.getJSONArray("files");

			savedLabel = annotation.getString("label");
			labelEditText.setText(savedLabel);
			labelEditText.setSelection(savedLabel.length());
			setupAdapter();
			updateEditListHeight();
			updateBrowseButton();

			int cnt = fileAdapter.getCount();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void enterPreviewMode() {
		super.enterPreviewMode();
		try {
			// Preview and read-only modes always take the id from the loaded annotation before
			// drawing it.
			annotationId = annotation.getString("id");
			updateTimestamps();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void enterReadOnlyMode() {
		super.enterReadOnlyMode();
		try {
			annotationId = annotation.getString("id");
			updateTimestamps();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Read-only mode hides the browse button so no file can be added.
		browseButton.setVisibility(View.GONE);

	}

	@Override
	public void onSaveClicked() {
		// Observers are removed and local copies written before the JSON is built, so the saved
		// entries match the files on disk.
		initMediator();
		onShareClicked();
		String result = null;
		try {
			result = toJsonString();

			if (mode.equals("edit")) {
				try {
					sendUpdate("file", new JSONObject(result));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// After the update is sent, the in-memory annotation and the preview are refreshed
				// from the same values.
				saveAndLoad();
				enterPreviewMode();
			} else {
				Intent data = new Intent();
				data.putExtra("actionType", "save");
				try {
					data.putExtra("data", toJsonString());
				} catch (Exception ignored) {
					ignored.printStackTrace();
				}
				// A new annotation either stays open for preview through handleResult or finishes
				// and returns the JSON under "data".
				if (createPreview) {
					handleResult(data);
				} else {
					finishWithResult(data);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	@Override
	public void findEditViews() {
		super.findEditViews();
		fileListViewEdit = (ListView) findViewById(R.id.listFile_edt);

		labelText = (TextView) findViewById(R.id.txtLabel);

	}

	@Override
	public void onEditDone() {
		super.onEditDone();
		String label = labelEditText.getText().toString();
		label = label.trim();
		// In create mode a typed label with no files asks for confirmation before discarding;
		// every other case cancels at once.
		if (mode.equals("create")) {
			if (fileAdapter == null || label == null) {

				cancelAndFinish();
			} else {
				if (!TextUtils.isEmpty(label) && fileAdapter.getCount() < 1) {
					confirmDiscard();
				} else {
					cancelAndFinish();
				}
			}

		} else if (mode.equals("edit")) {
			if (savedLabel != null && label != null) {
				// In edit mode nothing to lose (same label, no list change, not dirty) reverts
				// silently; otherwise the user confirms the discard.
				if (savedLabel.equals(label) && !changed && !dirty) {
					revertEdits();
				} else {
					confirmDiscard();
				}
			}
		}

	}

	/**
	 * Dispatches the action part of a row tag; tags with any other action are ignored.
	 */
	private void handleAction(String action, String id) {

		if (action.equals("link")) {
			linkFile(id);

		} else if (action.equals("download")) {
			requestDownload(id);
		} else if (action.equals("delete")) {
			removeFile(id);
		} else if (action.equals("Downloading..")) {
			requestStop(id);
		}
	}

	/**
	 * Sends the file's name and download URL, with the annotation and file ids, as a JSON string
	 * to annotationsMediator.deleteAnnotation.
	 */
	private void requestDownload(String id) {
		JSONObject data = null;
		try {
			AnnotationFile file = findItem(id);
			String label = file.getName();
			String url = file.getDownloadUrl();
			data = new JSONObject();
			data.put("id", annotationId);
			data.put("fileId", id);
			data.put("label", label);
			data.put("url", url);
			data.put("type", "file");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		annotationsMediator.deleteAnnotation(data.toString());
	}

	@Override
	public void loadAnnotation(final String annotationId) {
		// onSaved changes views, so it is posted to the UI thread whichever thread calls this.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onSaved(annotationId);

			}
		});
	}

	/**
	 * Sends the file's URL, ids and current book id as JSON to
	 * annotationsMediator.removeAnnotation when a row shows "Downloading..".
	 */
	private void requestStop(String id) {
		JSONObject data = null;
		try {
			AnnotationFile file = findItem(id);
			String url = file.getDownloadUrl();
			data = new JSONObject();
			data.put("id", annotationId);
			data.put("fileId", id);
			data.put("bookId", ReaderState.currentBookId);
			data.put("url", url);
			data.put("type", "file");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		annotationsMediator.removeAnnotation(data.toString());
	}
}
