/*
 * Activity that shows one annotation passed as JSON in the "data" extra or saved state, using a
 * ViewFlipper whose first page is the preview and whose next page is the editor. onCreate parses
 * the data and hands "INITIALIZE_ANNOTATION_VIEW" to AppFacade with an AnnotationInitCommand and
 * this activity; onResult then receives the AnnotationMediator and attaches this activity to it.
 * The string field mode ("create", "preview", "edit", "readOnly") decides back handling, discard
 * behaviour and page flips. The activity ends through finishWithResult with an intent whose
 * actionType is "delete" or "Cancel". onSaveDone, setModeState, onEditDone and onSaveClicked have
 * empty bodies in this class.
 */
package com.tordenex.reader.annotation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import c.a.a.a.b.e;

import com.taldatra.openpage.R;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.ReaderState;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.reader.annotation.command.AnnotationInitCommand;
import com.tordenex.reader.annotation.mediator.AnnotationMediator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnotationActivity extends BaseActivity implements View.OnClickListener, AnnotationListener {


	public View cancelButton;
	public TextView titleText;
	public Bundle extras;

	public TextView titleEditText;
	/**
	 * Taken from the annotation's "readOnly" key in parseAnnotation.
	 */
	protected Boolean readOnly = false;

	/**
	 * Starts as the "mode" extra; enterEditMode and enterPreviewMode change it as they flip pages,
	 * and restoreMode and handleBack branch on it.
	 */
	public String mode;
	protected Boolean createPreview;

	public String ownerName;
	public ViewFlipper viewFlipper;

	public AnnotationMediator annotationsMediator;
	/**
	 * Group ids as a JSON array, replaced from the annotation's "groups" key or by the share
	 * dialog, and set to null by finishWithResult.
	 */
	protected JSONArray groups = new JSONArray();

	protected JSONObject annotation = null;
	protected Boolean dirty = false;
	private GroupsDialog groupPicker;

	/**
	 * Keeps the mode the activity was launched with, while mode itself changes.
	 */
	public String currentMode = "";
	private AppFacade mediator;
	private ImageView shareButton;
	private ImageView editButton;
	private ImageButton deleteButton;
	public View saveButton;
	private ImageView userImage, userImageEdit;
	private View userInfoEdit;
	private TextView userNameText;
	private TextView creationTimeText;
	private TextView groupsText;
	private TextView userNameEditText;
	private TextView creationTimeEditText;
	private TextView groupsEditText;
	private Button cancelEditButton;
	/**
	 * Filled from annotationsMediator.getBooks in updateHeaderViews and used both to build the
	 * share dialog and to map ids to titles.
	 */
	private ArrayList<Group> bookshelfItems;


	/**
	 * Copies groups into a list of strings; an entry for which getString throws is logged and
	 * skipped.
	 */
	private ArrayList<String> getGroupIds() {
		ArrayList<String> groupIds = new ArrayList<>();
		for(int i=0; i < groups.length(); i++) {
			try {
			groupIds.add(groups.getString(i));
			} catch (JSONException e) {
			e.printStackTrace();
			}
		}
	return groupIds;
	}

	/**
	 * Returns true without adding items, so the options menu has no entries.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	private void onEditClicked() {
		enterEditMode();
	}

	/**
	 * The dialog receives the current ids and bookshelf items, and its onGroupsUpdated is routed
	 * to onGroupsChanged, which also clears the groupPicker reference.
	 */
	private void onShareClicked() {
		groupPicker = new GroupsDialog(this, shareButton, getGroupIds(), bookshelfItems) {

			@Override
			public void onGroupsUpdated(JSONArray selectedGroups) {
				onGroupsChanged(selectedGroups);
			}
		};

		groupPicker.showAtPosition(null, 56);

	}

	/**
	 * Bind_click_listeners.
	 */
	private void bindClickListeners() {
		if (deleteButton != null)
			deleteButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		if (editButton != null)
			editButton.setOnClickListener(this);

		if (shareButton != null)
			shareButton.setOnClickListener(this);
	}

	/**
	 * The same notification name is passed to mediator.a twice, first with a new
	 * AnnotationInitCommand and then with this activity; onDestroy later uses that name again.
	 */
	private void initMediator() {
		mediator = AppFacade.getInstance();

		mediator.a("INITIALIZE_ANNOTATION_VIEW", new AnnotationInitCommand());
		mediator.a("INITIALIZE_ANNOTATION_VIEW", this);
	}

	/**
	 * find_views.
	 */
	private void findViews() {
		saveButton = findViewById(R.id.btn_save);
		cancelButton = findViewById(R.id.btn_cancel);
		titleText = (TextView) findViewById(R.id.txt_title);
		titleEditText = (TextView) findViewById(R.id.txt_title_edt);
		shareButton = (ImageView) findViewById(R.id.btnShare);
		editButton = (ImageView) findViewById(R.id.btnEdit);
		deleteButton = (ImageButton) findViewById(R.id.btnDeleteAnnotation);
		userInfoEdit = findViewById(R.id.userInfo_edt);


		RelativeLayout noteEditLayout = (RelativeLayout)findViewById(R.id.rl_note);

		userNameText = (TextView) findViewById(R.id.txtUserName);
		creationTimeText = (TextView) findViewById(R.id.txtCreationTime);
		groupsText = (TextView) findViewById(R.id.txtGroups);
		userImage = (ImageView) findViewById(R.id.userImg);
		findEditViews();
		updateHeaderViews();
	}

	/**
	 * If annotation is null or has no "lastModifiedTime", the text is "" + " " + the localized
	 * "ago" string, that is, a leading space and the suffix.
	 */
	private void updateTimestamps() {
		String lastModifiedTime = "";
		try {
			if (annotation != null)
				lastModifiedTime = AppUtils.getTimeAgo(annotation.getString("lastModifiedTime"), this);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String ago = getResources().getString(R.string.op2_COMMON_AGO);
		creationTimeText.setText( lastModifiedTime + " " + ago );
		creationTimeEditText.setText( lastModifiedTime + " " + ago);
	}

	/**
	 * Reads annotationsMediator.getBooks, so this can run only after onResult has set
	 * annotationsMediator.
	 */
	private void updateHeaderViews() {
		String created = getResources().getString(R.string.op2_ANNOTATION_COMMON_CREATED_BY);

		// getColor returns an int, so the font COLOR attributes carry decimal integer values
		// rather than hex strings.
		String owner = "<font COLOR="+getResources().getColor(R.color.op2_dark_grey)+">"+created+" </font>"+"<font COLOR="+getResources().getColor(R.color.op2_black_grey)+"><b>"+ownerName+"</b></font>";
		userNameText.setText(Html.fromHtml(owner));
		userNameEditText.setText(Html.fromHtml(owner));

		titleText.setTextColor(getResources().getColor(R.color.op2_annotationTextolor));

		bookshelfItems = annotationsMediator.getBooks();

		// The displayed count is one less than the array length: an array of three ids shows "2"
		// followed by the group label.
		int groupsNo = groups.length()-1;
		String g = getResources().getString(R.string.op2_COMMON_GROUP);
		groupsText.setText(groupsNo + " " + g);
		groupsEditText.setText(groupsNo + " " + g);

		// With no bookshelf items there is nothing to share with, so the share button is dimmed
		// and disabled.
		if(bookshelfItems.size() < 1) {
			disableView(shareButton);
			shareButton.setEnabled(false);
		}

		updateTimestamps();

		// A selectedTitle of "2" picks the teacher icon; the same check gates sharing in
		// enterEditMode and enterPreviewMode.
		if(ReaderState.selectedTitle.equals("2")) {
			setAvatarImage(R.drawable.op2_ic_teacher);
		} else {
			setAvatarImage(R.drawable.op2_ic_student);
		}

		// INVISIBLE still takes up layout space, so each avatar's width is also set to 1 and a new
		// layout is requested.
		if(!getResources().getBoolean(R.bool.op2_showAnnotationAvatar)) {
			userImage.setVisibility(View.INVISIBLE);
			userImage.getLayoutParams().width=1;
			userImage.requestLayout();

			userImageEdit.setVisibility(View.INVISIBLE);
			userImageEdit.getLayoutParams().width=1;
			userImageEdit.requestLayout();
		}


	}

	/**
	 * Puts the annotation's type into the message by replacing the op2_COMMON_ANNOTATION_SMALL
	 * text. "voice" is always swapped for its localized label, but "hyperlink" is swapped only
	 * when op2_crossBookHyperlink is false; any other type appears as its raw value.
	 */
	private void confirmDelete() {
		String confirmationMessage = getResources().getString( R.string.op2_ANNOTATION_DELETE_MESSAGE );
		String annotationName = "";
		try {
			annotationName = annotation.getString("type");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if(annotationName.equals("hyperlink")) {
			if(!getResources().getBoolean(R.bool.op2_crossBookHyperlink)) {
				annotationName = getString(R.string.op2_COMMON_HYPERLINK);
			}
		}

		if(annotationName.equals("voice"))
			annotationName = getString(R.string.op2_COMMON_VOICE_ANNOTATION);

		String sm = getResources().getString(R.string.op2_COMMON_ANNOTATION_SMALL);
		confirmationMessage = confirmationMessage.replace(sm, annotationName );

		new AlertDialog.Builder(AnnotationActivity.this)
				.setMessage(confirmationMessage)
				.setTitle(getResources().getString(R.string.op2_COMMON_DELETE_TITLE))
				.setPositiveButton(R.string.op2_ANNOTATION_BTN_DELETE, new DialogInterface.OnClickListener() {
					// finish only schedules the close, so saveAnnotation and the detach still run
					// after the result is set.
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent returnIntent = new Intent();
						String id = "";
						try {
							id = annotation.getString("id");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						returnIntent.putExtra("data", id);
						returnIntent.putExtra("actionType", "delete");

						finishWithResult(returnIntent);
						annotationsMediator.saveAnnotation(annotation);
						annotationsMediator.attach(null);
					}
				})
				.setNegativeButton(R.string.op2_COMMON_CANCEL, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				})
				.show();
	}

	/**
	 * confirmDiscard calls this after revertEdits when discarding an edit.
	 */
	protected void onSaveDone() {

	}

	/**
	 * Each enter*Mode method and startCreate pass the new mode name here after adjusting the
	 * views.
	 */
	protected void setModeState(String mode) {

	}

	/**
	 * handleBack calls this in "edit" and "create" modes, in place of closing the activity.
	 */
	public void onEditDone() {

	}

	/**
	 * Moves from the preview page to the edit page; enterEditMode calls it only when leaving
	 * "preview".
	 */
	private void showNextPage() {
		viewFlipper.setInAnimation(this, R.anim.slide_up);
		viewFlipper.setOutAnimation(this, R.anim.no_slide);
		viewFlipper.showNext();
	}

	public void onSaveClicked() {

	}

	/** Called when groups is changed
	 *
	 * @param selectedGroups the group list as a JSONArray
	 */
	private void onGroupsChanged(JSONArray selectedGroups) {
		groupPicker = null;

		groups = selectedGroups;

		// update group list
		int groupsNo = groups.length()-1;
		String g = getResources().getString(R.string.op2_COMMON_GROUP);
		groupsText.setText(groupsNo + " " + g);
		groupsEditText.setText(groupsNo + " " + g);

		// update annotation
		annotationsMediator.loadAnnotations(annotation, groups);
	}

	/**
	 * Parse_annotation. Load the annotation data or start create from the initial data (if exists)
	 *
	 * @param data the data
	 */
	private void parseAnnotation(String data) {
		if (data != null) {

			try {

				annotation = new JSONObject(data);
				if (annotation.has("groups")) {
					groups = annotation.getJSONArray("groups");
				}
				if (annotation.has("readOnly")) {
					readOnly = annotation.getBoolean("readOnly");
				}
				if (annotation.has("launchedFromPage")) {
					// the value is read but not kept
					annotation.getBoolean("launchedFromPage");
				}
				if (annotation.has("ownerName")) {
					ownerName = annotation.getString("ownerName");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Cancel only closes the dialog and hides the keyboard. Discard ends the activity in "create"
	 * mode, reverts to preview in "edit" mode, and in any other mode only closes the dialog.
	 */
	public void confirmDiscard() {

		String message = getResources().getString(R.string.op2_ANNOTATION_COMMON_SAVE_CHANGE_CONFIRMATION);
		String title = getResources().getString(R.string.op2_ANNOTATION_HYPERLINK_DISCARD_CHANGES);

		new AlertDialog.Builder(this)
				.setMessage(message)
				.setTitle(title)
				.setNegativeButton(R.string.op2_COMMON_CANCEL, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						hideKeyboard();
					}
				})
				.setPositiveButton(R.string.op2_ANNOTATION_COMMON_DISCARD, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						if(mode.equals("create")) {
							cancelAndFinish();
						} else {
							if(mode.equals("edit")) {
								revertEdits();
								onSaveDone();
							}
						}
					}
				})
				.show();
	}

	/**
	 * Reverses showNextPage, sliding the edit page down to show the preview page again.
	 */
	public void showPreviousPage() {
		viewFlipper.setInAnimation(this, R.anim.no_slide);
		viewFlipper.setOutAnimation(this, R.anim.slide_down);
		viewFlipper.showPrevious();
	}

	/**
	 * Load_annotation.
	 *
	 * @param data the data
	 */
	public void loadAnnotation(String data) {

		parseAnnotation(data);

		updateHeaderViews();
		enterPreviewMode();

	}

	/**
	 * Dims to half opacity as well as disabling, so a disabled control looks inactive.
	 */
	public void disableView(View view) {
		view.setAlpha((float)0.5);
		view.setEnabled(false);
	}
	public void enableView(View view) {
		view.setAlpha((float)1.0);
		view.setEnabled(true);
	}

	/**
	 * The actionType here is "Cancel" with a capital C, unlike the lowercase "delete"; receivers
	 * have to match it exactly.
	 */
	public void cancelAndFinish() {
		Intent returnIntent = new Intent();

		returnIntent.putExtra("actionType", "Cancel");
		finishWithResult(returnIntent);
		annotationsMediator.attach(null);
	}

	@Override
	public void onBackPressed() {
		handleBack();
	}

	/**
	 * In "edit" or "create" the back press goes to onEditDone; in "preview" or "readOnly" it
	 * closes with a cancel result; in any other mode it is ignored.
	 */
	public void handleBack() {
		if (mode.equals("edit") || mode.equals("create")) {
			onEditDone();
		} else {
			if (mode.equals("preview") || mode.equals("readOnly")) {
				cancelAndFinish();
			}
		}
	}

	/**
	 * onClick event.
	 * on_click.
	 *
	 * @param v the v
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.btn_save:
				onSaveClicked();
				break;
			case R.id.btn_cancel:
			case R.id.btn_cancel_edt:
				handleBack();
				break;
			case R.id.btnDeleteAnnotation:
				onDeleteClicked();
				break;
			case R.id.btnEdit:
				onEditClicked();
				break;
			case R.id.btnShare:
				onShareClicked();
				break;
		}
	}

	/**
	 * onCreate event.
	 * on_create.
	 *
	 * @param savedInstanceState the saved_intent_state
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// The theme is applied before super.onCreate so it takes effect for the window.
			setTheme(R.style.op2_BaseStyle);
			super.onCreate(savedInstanceState);

			setFinishOnTouchOutside(false);

			viewFlipper = (ViewFlipper)findViewById(R.id.view_flipper);
			RelativeLayout inflatedLayout = (RelativeLayout)findViewById(R.id.editWraper);

			// With measureAllChildren off, the flipper sizes itself to the visible page only.
			viewFlipper.setMeasureAllChildren(false);

			extras = getIntent().getExtras();
			mode = extras.getString("mode");
			currentMode = mode;

			createPreview = getResources().getBoolean(R.bool.op2_annotationCreatePreview);
			String data;
			if (savedInstanceState != null) {
				data = savedInstanceState.getString("data");
			} else {
				data = extras.getString("data");
			}

			parseAnnotation(data);

			initMediator();

		} catch (Exception ex) {
			ex.printStackTrace();
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mediator!=null){
			if(mediator.c("AnnotationsMediator")) {
				if (annotationsMediator != null) {
					annotationsMediator.attach(null);
				}
			}
			if(mediator!=null){
				if(mediator.b("INITIALIZE_ANNOTATION_VIEW")) {
					mediator.f("INITIALIZE_ANNOTATION_VIEW");
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (annotation != null) {
			outState.putString("data", annotation.toString());
		}
	}

	/**
	 * Clears the dirty flag and returns to preview, which flips back from the edit page.
	 */
	public void revertEdits() {
		dirty = false;
		enterPreviewMode();
	}

	/**
	 * The owner and time header is hidden while creating.
	 */
	public void startCreate() {
		userInfoEdit.setVisibility(View.GONE);
		setModeState("create");
	}

	public void onDeleteClicked() {
		confirmDelete();
	}

	/**
	 * The page flips only when coming from "preview", so calling this again in "edit" does not
	 * advance the flipper. The save button starts disabled, and the group labels are hidden unless
	 * selectedTitle is "2" and op2_canShareAnnotation is true.
	 */
	public void enterEditMode() {
		if (mode.equals("preview")) {
			showNextPage();
			mode = "edit";
		}

		userInfoEdit.setVisibility(View.VISIBLE);

		disableView(saveButton);
		setModeState("edit");

		if(!ReaderState.selectedTitle.equals("2") || !getResources().getBoolean(R.bool.op2_canShareAnnotation)) {
			groupsText.setVisibility(View.GONE);
			groupsEditText.setVisibility(View.GONE);
		}
	}

	/**
	 * A mode value outside the four known ones leaves the views as they are.
	 */
	public void restoreMode() {
		if (mode.equals("create")) {
			startCreate();
		} else {
			if (mode.equals("preview")) {
				enterPreviewMode();
			} else {
				if (mode.equals("edit") ) {
					enterEditMode();
				} else {
					if(mode.equals("readOnly")) {
						enterReadOnlyMode();
					}
				}
			}
		}
	}

	/**
	 * Flips back only from "edit" or "create" and then sets mode to "preview", so a repeated call
	 * does not step the flipper again.
	 */
	public void enterPreviewMode() {
		hideKeyboard();

		if (mode.equals("edit") || mode.equals("create")) {
			showPreviousPage();
			mode = "preview";
		}

		deleteButton.setVisibility(View.VISIBLE);

		if(!ReaderState.selectedTitle.equals("2") || !getResources().getBoolean(R.bool.op2_canShareAnnotation)) {
			shareButton.setVisibility(View.GONE);
			groupsText.setVisibility(View.GONE);
		}

		editButton.setVisibility(View.VISIBLE);
		setModeState("preview");
	}

	/**
	 * Hides every action button and always shows the teacher avatar, whatever selectedTitle is.
	 */
	public void enterReadOnlyMode() {
		deleteButton.setVisibility(View.GONE);
		shareButton.setVisibility(View.GONE);
		editButton.setVisibility(View.GONE);

		setModeState("readOnly");
		groupsText.setVisibility(View.GONE);

       	setAvatarImage(R.drawable.op2_ic_teacher);

	}

	/**
	 * Uses the focused view's window token; when nothing has focus there is no keyboard to hide.
	 */
	public void hideKeyboard() {
		View v = getCurrentFocus();
		if (v != null) {
			InputMethodManager imm= (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Also wires the edit-page cancel button, which bindClickListeners does not cover.
	 */
	public void findEditViews() {
		userNameEditText = (TextView) findViewById(R.id.txtUserNameEdt);
		creationTimeEditText = (TextView) findViewById(R.id.txtCreationTimeEdt);
		groupsEditText = (TextView) findViewById(R.id.txtGroupsEdt);
		cancelEditButton = (Button) findViewById(R.id.btn_cancel_edt);
		userImageEdit = (ImageView) findViewById(R.id.userImgEdt);

		cancelEditButton.setOnClickListener(this);
	}

	/**
	 * Order matters here: findViews (which also reads the mediator's books), then listeners, then
	 * the disabled save button, and only then restoreMode, which shows or hides those views.
	 */
	public void setupViews() {
		findViews();
		bindClickListeners();
		disableView(saveButton);

		restoreMode();

		getGroupNames(groups);

	}

	/**
	 * Forwards to the mediator with the action "update", while handleResult uses "create".
	 */
	public void sendUpdate(String pageId, JSONObject annotation) {
		annotationsMediator.updateAnnotation(pageId, annotation, "update");
	}

	private void setAvatarImage(int which) {
		userImage.setImageResource(which);
		userImageEdit.setImageResource(which);
	}

	/**
	 * Returns titles in the order of the ids. For example, ids ["g1","g3"] with bookshelf groups
	 * g1 "Math", g2 "Art" and g3 "Music" give ["Math","Music"]. A repeated id gives a repeated
	 * title, and a null bookshelfItems gives an empty list.
	 */
	private ArrayList<String> getGroupNames(JSONArray array) {
		ArrayList<String> values = new ArrayList<String>();
		String currentGroupKey = "";
		if(bookshelfItems !=null) {
			for (int i = 0; i < array.length(); i++) {
				for (int j =0; j < bookshelfItems.size(); j++) {
					String value = bookshelfItems.get(j).getId();
					try {
						currentGroupKey = (String)array.get(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(value.equals(currentGroupKey)) {
						values.add(bookshelfItems.get(j).getTitle());
					}
				}

			}
		}
		return values;
	}

	/**
	 * For "save" the type and object come from the "data" extra; any other actionType sends an
	 * empty JSONObject with an empty type. Both cases use the action "create", and any failure is
	 * only logged.
	 */
	public void handleResult(Intent returnIntent) {
		Bundle extras = returnIntent.getExtras();
		String actionType = extras.getString("actionType");
		JSONObject annotation = new JSONObject();

		try {
			String type = "";
			if (actionType.equals("save")) {
				String data = extras.getString("data");
				annotation = new JSONObject(data);
				type = annotation.getString("type");
			}
			annotationsMediator.sendAnnotation(type, annotation, "create");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * finish_with_result.
	 *
	 * @param returnIntent the return intent
	 */
	public void finishWithResult(Intent returnIntent) {
		groups = null;
		setResult(RESULT_CANCELED, returnIntent);
		finish();
	}

	@Override
	public void onResult(e annotationFromMediator) {
		annotationsMediator = (AnnotationMediator) annotationFromMediator;
		annotationsMediator.attach(this);
	}
}
