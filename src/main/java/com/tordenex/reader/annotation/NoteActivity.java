package com.tordenex.reader.annotation;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.taldatra.customviews.CustomLayoutKeyboardListener;
import com.taldatra.openpage.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for creating, editing and viewing note annotations.
 **/
public class NoteActivity extends AnnotationActivity {

	private EditText mNoteEditText;
	private TextView mNoteLabelEditText;
	private CustomLayoutKeyboardListener mNoteKeyboardView;
	private String mSavedNoteLabel;
	
	
	/**
	 * Every change to the note text re-checks whether the save button may be enabled.
	 */
	TextWatcher textWatcher = new TextWatcher () {

		@Override
		public void afterTextChanged(Editable edt) {
		}

		@Override
		public void beforeTextChanged(CharSequence edt, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence edt, int start, int before,
				int count) {
			getGroupIds();
		}
	};
	
	
	// / Sets up the window and the content layout.
	private void onEditClicked() {

		// The window feature has to be requested before setContentView, because Android throws
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.op2_annotation_note);

		mNoteKeyboardView = ((CustomLayoutKeyboardListener) findViewById(R.id.note_view));

		// Only tablets get the keyboard listener, so only there does the note field switch between
		// 2 and 8 lines.
		if (getResources().getBoolean(R.bool.op2_isTablet)) {
			mNoteKeyboardView.setOnSoftKeyboardListener(mKeyboardListener);
		}

	}


	// / Finds the note views and attaches their listeners.
	private void onShareClicked() {

		mNoteEditText = ((EditText) findViewById(R.id.note_text));
		mNoteLabelEditText = (TextView) findViewById(R.id.txtLabel);

		// This runs after both views are found, since initMediator writes into them.
		initMediator ();

		// The watcher is attached after initMediator has set the text, so filling the fields from
		// the annotation does not run getGroupIds.
		mNoteEditText.addTextChangedListener(textWatcher);

		mNoteEditText.setOnTouchListener(new View.OnTouchListener () {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (v.getId () == R.id.note_text) {

					// Lets the note field scroll instead of its parent:
					v.getParent().requestDisallowInterceptTouchEvent(true);

					// Masking strips the pointer index bits, so multi-touch events compare by
					// action alone.
					switch (event.getAction() & MotionEvent.ACTION_MASK) {

					case MotionEvent.ACTION_UP:

						v.getParent().requestDisallowInterceptTouchEvent(false);

						break;
					}
				}

				// Returning false lets the EditText handle the touch itself for the cursor and
				// scrolling.
				return false;
			}
		});
		
		setupViews();

	}


	// / Builds the JSON of the note being edited.
	private String bindClickListeners ()
	{
		JSONObject json = new JSONObject ();

		String noteText = mNoteEditText.getText().toString();

		// The text is trimmed, so a whitespace-only note is stored as "".
		noteText = noteText.trim();

		try
		{
			json.put ("noteText", noteText);

			json.put ("groups", groups);
			json.put("type","note");

			// Only an existing annotation has an id, so new notes are sent without one.
			if (annotation != null && annotation.has("id")) {
				json.put("id", annotation.getString("id"));
			}

		}
		catch (JSONException exc) {
			exc.printStackTrace ();
		}

		return json.toString();
	}

	
	// / Fills the note fields from the annotation.
	private void initMediator ()
	{
		if (annotation != null) {

			try
			{
				// A missing noteText throws before anything is assigned, which leaves the label,
				// the views and mSavedNoteLabel as they were.
				mSavedNoteLabel = annotation.getString ("noteText");

				mNoteEditText.setText (mSavedNoteLabel);
				mNoteEditText.setSelection (mSavedNoteLabel.length ());
				
				mNoteLabelEditText.setText (mSavedNoteLabel);

			}
			catch (JSONException exc) {
				exc.printStackTrace ();
			}
		}
	}


	// / Stores the edited text in the annotation and in the label.
	private void findViews () {

		String noteText = mNoteEditText.getText().toString();
		noteText = noteText.trim();

		try
		{
			annotation.put ("noteText", noteText);

		}
		catch (JSONException exc) {
			exc.printStackTrace ();
		}

		mNoteLabelEditText.setText (noteText);
		// The trimmed text becomes the new baseline that getGroupIds and onEditDone compare
		// against.
		mSavedNoteLabel = noteText;
		
	}

	// / Restores the saved note text in the edit field.
	@Override
	public void onSaveDone () {
		
		mNoteEditText.setText (mSavedNoteLabel);
		mNoteEditText.setSelection (mSavedNoteLabel.length ());
		
	}
	
	@Override
	public void showPreviousPage () {
		super.showPreviousPage ();
	}
	
	// / Enables the save button only when the note text is not empty and has changed.
	public void getGroupIds()
	{
		String label = mNoteEditText.getText().toString().trim ();


		// Example: if the saved text is "abc" and the field holds "abc ", trimming gives "abc", so
		// save stays disabled unless dirty is set.
		if (label.equals ("") || label.equals (mSavedNoteLabel))
		{
			if (dirty && !label.equals(""))
				enableView (saveButton);
			else
				disableView (saveButton);
		}
		else
		{
			enableView (saveButton);
		}
	}
	
	// / Loads the note annotation on the UI thread.
	@Override
	public void loadAnnotation (final String json)
	{
        // runOnUiThread lets this be called from any thread, because parseAnnotation writes into
        // views.
        runOnUiThread(new Runnable () {

            public void run ()
            {

                parseAnnotation (json);
            }
        });
	}
	
	
	// / Set the title to "Edit Note" or "Note" based on state:
	@Override
	protected void setModeState (String state) {

		TextView label = titleText;

		if (state.equals ("edit") || state.equals ("create"))
		{
			label = titleEditText;
		}

		int key = R.string.op2_COMMON_NOTE;

		if (state.equals ("edit"))
		{
			key = R.string.op2_ANNOTATION_NOTE_EDIT;
		}

		String name = getString (key);

		// Read-only always shows the plain title, even in edit state.
		if (readOnly)
		{
			name = getString(R.string.op2_COMMON_NOTE);
		}
		
		label.setText (name);


	}
		
	public void parseAnnotation (String json) {

		// The base class loads first, then initMediator fills the fields from annotation.
		super.loadAnnotation (json);


		initMediator ();
	}
	
	
	// / Asks to discard changes, or closes or reverts when nothing has changed.
	@Override
	public void onEditDone ()
	{
		super.onEditDone ();

		if (mode.equals ("create")) {
			
			if (!mNoteEditText.getText().toString().trim().equals(""))
				confirmDiscard();
			else
				cancelAndFinish();
			
		}
		else if (mode.equals ("edit")) {

			String label = mNoteEditText.getText().toString().trim ();

			// && binds tighter than ||, so this reads (non-empty and changed) or dirty.
			if (!label.equals ("") && !label.equals (mSavedNoteLabel) || dirty) {
				
				confirmDiscard ();
			}
			else {
				
				revertEdits ();

				// Puts the saved text back into the edit field:
				if (mNoteEditText != null) {
					
					mNoteEditText.setText (mSavedNoteLabel);
				}
			}
		}
	}
	
	
	// / Handle the back button press.
	@Override
	public void handleBack () {
		super.handleBack ();
	}
	
	
	// / Called by keyboard listener to help emulate layout resizing.
	CustomLayoutKeyboardListener.OnSoftKeyboardListener mKeyboardListener = new CustomLayoutKeyboardListener.OnSoftKeyboardListener ()
	{
		@Override
		public void onSoftKeyboardShown () {
			
			mNoteEditText.setLines (2);
		}

		@Override
		public void onSoftKeyboardHidden () {
			
			mNoteEditText.setLines (8);
		}
	};
	
	
	// / Handles the rotation by resetting the gravity of the note field.
	@Override
	public void onConfigurationChanged (Configuration config)
	{
		super.onConfigurationChanged (config);

		mNoteEditText.setGravity (Gravity.TOP | Gravity.START);

		mNoteEditText.requestLayout ();

	}
	
	
	// / Entry point for the activity.
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{		

		// The layout is set before super.onCreate so the views exist when viewFlipper is used
		// below.
		onEditClicked ();

		super.onCreate (savedInstanceState);
		
		// Shows the edit page in create or edit mode:
		if (mode.equals("create") || mode.equals("edit")) {

			viewFlipper.showNext();

		}
		
		onShareClicked();
	}
	
	
	@Override
	public void startCreate ()
	{
		super.startCreate ();
		
	}

	
	
	@Override
	public void enterEditMode ()
	{
		super.enterEditMode ();
	}
	
	
	@Override
	public void enterPreviewMode ()
	{

		super.enterPreviewMode ();
	}
	
	// / Disables the note field in read-only view:
	@Override
	public void enterReadOnlyMode () {

		super.enterReadOnlyMode ();
		
		mNoteEditText.setEnabled (false);
	}

	
	// / Saves the note, or updates it in edit mode.
	@Override
	public void onSaveClicked ()
	{
		// The JSON is built once, and both branches use the same trimmed text.
		String json = bindClickListeners ();



		// If we're in edit mode, we fire the edit message instead of save.
		if (mode.equals ("edit"))
		{

			try
			{
				// A parse failure skips the update, but the activity still moves on to preview.
				sendUpdate ("note", new JSONObject (json));
			}
			catch (JSONException exc)
			{
				exc.printStackTrace ();
			}

			// This runs after the update, so annotation and the saved label match the text that
			// was sent.
			findViews ();
			hideKeyboard ();
			enterPreviewMode ();
		}
		else
		{
			// Build the intent to pass back to the calling activity:
			Intent intent = new Intent ();
			intent.putExtra ("actionType", "save");
			intent.putExtra ("data", json);

			if (createPreview)
			{
				handleResult(intent);
			}
			else
			{
				finishWithResult (intent);
			}
		}
	}
}
