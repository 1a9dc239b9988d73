/*
 * Shows a custom action-mode overlay of annotation buttons and turns each tap into a type string
 * passed to onAnnotationTypeSelected, which a subclass supplies. onCreateActionMode inflates the
 * overlay, hides buttons switched off by resource flags or by version 2, and binds one shared
 * click listener to the buttons that remain. Menu item clicks map ids to the same strings.
 * actionTaken records that a type was chosen while the mode was open, so onDestroyActionMode
 * reports "done" only when the mode closes with no choice and suppressDoneEvent is not set; both
 * flags are reset there.
 */
package com.tordenex.reader.menu;

import android.content.Context;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.taldatra.openpage.R;
import com.taldatra.util.AppConstants2;

import java.util.Observable;

/**
 * Handles events associated with the action overlay, used to determine
 * what type of annotation was selected.
 * 
 */
public class AnnotationActionModeCallback extends Observable implements ActionMode.Callback {

	private ActionMode actionMode;
	private Boolean actionTaken = false;
	private Context context;
	/**
	 * Set this before the mode closes to skip the single "done" callback; onDestroyActionMode
	 * clears it again.
	 */
	public boolean suppressDoneEvent = false;
	
    /*
     * Handles a user action requested from the overlay.
     * Calls onAnnotationTypeSelected(type) with the appropriate action parameters.
     */
	View.OnClickListener annotationClickListener = new View.OnClickListener() {
	     @Override
	     public void onClick(View v) {
	    	 actionTaken = true;
	    	 int id = v.getId();
	    	 // Any id the switch does not match, including note_annotation, keeps the "note"
	    	 // default.
	    	 String action = "note";
	         
	         switch(id) {
	         
	         case R.id.weblink_annotation:
	           action = "weblink";
	           break;
	           
	         case R.id.hyperlink_annotation:
	           action = "hyperlink";
	           break;
	         
	         case R.id.highlight_annotation:
	           action = "highlight";
	           break;
	         
	         case R.id.voice_annotation:
	    	   action = "voice";
	    	   break;
	    	   
	         case R.id.file_annotation:
	    	   action = "file";
	    	   break;
	    	   
	         }
	        onAnnotationTypeSelected(action);
	           
	     }
	};
    
	/** Must be overridden; the base implementation throws. */
	public void onAnnotationTypeSelected(String action) {
		throw null;
	}

	public AnnotationActionModeCallback(Context context) {
		this.context = context;
	}
	
    //Hides annotation types that are disabled or unavailable in version 2
    private void hideUnavailableAnnotations(View view) {
    	int version = AppConstants2.version;

		// A button is hidden when its resource flag is false or the version is 2. For example,
		// version 2 hides file, voice and hyperlink even when both flags are true, which leaves
		// note, highlight and weblink.
		if(!context.getResources().getBoolean(R.bool.op2_fileAnnotation) || version == 2)
			view.findViewById(R.id.file_annotation).setVisibility(View.GONE);
		
		if(!context.getResources().getBoolean(R.bool.op2_voiceNoteAnnotation) || version == 2)
			view.findViewById(R.id.voice_annotation).setVisibility(View.GONE);
		
		if(version == 2)
			view.findViewById(R.id.hyperlink_annotation).setVisibility(View.GONE);
    }
    
	@Override
	public boolean onActionItemClicked(ActionMode arg0, MenuItem arg1) {
		String type = "";
		// Marks a choice so that the following onDestroyActionMode does not also report "done".
		actionTaken = true;
		int id = arg1.getItemId();
		
		// Uses the same mapping as annotationClickListener, and unknown ids also become "note".
		if(id == R.id.weblink_annotation)
			type = "weblink";
		else  if(id == R.id.hyperlink_annotation)
			type = "hyperlink";
		else  if(id == R.id.highlight_annotation)
			type = "highlight";
		else  if(id == R.id.voice_annotation)
			type = "voice";
		else if(id == R.id.file_annotation)
			type = "file";
		else
			type = "note"; 
		
		onAnnotationTypeSelected(type);
		return true;
	}

	@Override
	public boolean onCreateActionMode(ActionMode arg0, Menu arg1) {
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View view  = inflater.inflate(R.layout.op2_action_mode, null);
		
		this.actionMode = arg0;
		arg0.setCustomView(view);
	
	    view = actionMode.getCustomView(); 
	    
	    // The conditions in hideUnavailableAnnotations mirror those in bindAnnotationClicks;
	    // change both together so that no visible button is left without a listener.
	    hideUnavailableAnnotations(view);
	    bindAnnotationClicks(view);
	    
		// Returning true lets the action mode start.
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode arg0) {
		
		// Fires once when the mode closes with no selection, unless a caller asked to suppress it.
		if(!actionTaken && !suppressDoneEvent)
			onAnnotationTypeSelected("done");
		
		actionTaken = false;
		if(suppressDoneEvent)
			suppressDoneEvent = false;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode arg0, Menu arg1) {
		// False tells the framework that the menu was not changed.
		return false;
	}
    
    private void bindAnnotationClicks(View view) {
	    view.findViewById(R.id.note_annotation).setOnClickListener(annotationClickListener);
	    view.findViewById(R.id.highlight_annotation).setOnClickListener(annotationClickListener);
	    view.findViewById(R.id.weblink_annotation).setOnClickListener(annotationClickListener);
	    //these items are hidden, and so not bound, in version 2
		int version = AppConstants2.version;
		
		if(version != 2)
			view.findViewById(R.id.hyperlink_annotation).setOnClickListener(annotationClickListener);
		
		if(context.getResources().getBoolean(R.bool.op2_voiceNoteAnnotation) && version != 2)
			view.findViewById(R.id.voice_annotation).setOnClickListener(annotationClickListener);
		
		if(context.getResources().getBoolean(R.bool.op2_fileAnnotation) && version != 2)
			view.findViewById(R.id.file_annotation).setOnClickListener(annotationClickListener);
	    
    }
    
    /**
     * Finishes the current action mode, if there is one.
     */
    public void finishActionMode() {
    	// finish() leads to onDestroyActionMode, which may report "done". Clearing the field makes
    	// any later call do nothing.
    	if (this.actionMode != null) {
    		this.actionMode.finish();
    		this.actionMode = null;
    	}
    }
}
