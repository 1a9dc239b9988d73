/*
 * Turns a list of annotation JSON objects into rows for an Android list. getView inflates a row or
 * reuses one, then calls bindAnnotation, which reads the object's icon, label, id, type, page-link
 * flag and CSS class to decide which subviews show and what string tags they carry. Taps on the
 * row body and on the delete controls go to onAnnotationClick, and taps on the four colour buttons
 * go through onClick to applyHighlight. Both hooks have empty bodies here, so click behaviour
 * comes from overriding them. The check-mark image fields are overwritten on every bind, so
 * selectHighlightColor acts on the row bound most recently.
 */
package app.tabs;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.taldatra.openpage.R;

import app.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnotationAdapter extends BaseAdapter implements View.OnClickListener {
	private int layoutResId;
	private Activity activity;
	/**
	 * Held by reference as passed in. getCount treats null as an empty list.
	 */
	private ArrayList<JSONObject> annotations;
	/**
	 * Starts true. It is read only in the single-row highlight layout, where false hides the
	 * delete control and the vertical bar.
	 */
	private boolean editMode = true;
	/**
	 * Reassigned in each bindAnnotation to the check images of the row being bound, so they always
	 * point at the last row bound.
	 */
	ImageView highlightYellowCheck,highlightGreenCheck,highlightPinkCheck,highlightBlueCheck;

	public AnnotationAdapter(Activity act, int layoutResourceId,
			ArrayList<JSONObject> annotations) {
		this.layoutResId = layoutResourceId;
		this.activity = act;
		this.annotations = annotations;
	}

	public void setEditMode(boolean value) {
		this.editMode = value;
	}

	@Override
	public int getCount() {
		if (annotations == null) {
			return 0;
		}
		return annotations.size();
	}

	@Override
	public Object getItem(int position) {
		return annotations.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so a given annotation's id changes when items before it
		// are inserted or removed.
		return position;
	}
	/**
	 * One listener serves the delete area, the trash icon and the row body. The handler can tell
	 * the action apart by the view's string tag prefix ("edit_", "delete_", "viewPageLink_",
	 * "launchGlossaryPopup_").
	 */
	View.OnClickListener clickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			onAnnotationClick(v);
			
		}
	}; 
	private void bindAnnotation(View listItem, JSONObject annotation) {
		ImageView leftimage = (ImageView) listItem
				.findViewById(R.id.annotationIcon);
		TextView annotationLabel = (TextView) listItem
				.findViewById(R.id.annotationLabel);

		RelativeLayout overlappingRelativeLayout = (RelativeLayout) listItem
				.findViewById(R.id.overlappingRelativeLayout);
		// Rows are reused, and the highlight branch can leave this GONE, so each bind shows it
		// again before the type checks run.
		overlappingRelativeLayout.setVisibility(View.VISIBLE);

		TextView secondInfo = (TextView) listItem
				.findViewById(R.id.secondInfo);
		TextView thirdinfo = (TextView) listItem.findViewById(R.id.thirdinfo);
		RelativeLayout deleteAnnotation = (RelativeLayout) listItem
				.findViewById(R.id.deleteAnnotation);
		ImageView deleteAnnotationTrash  = 
		(ImageView) listItem.findViewById(R.id.deleteAnnotation_trash);
		deleteAnnotationTrash.setVisibility(View.GONE);
		
		//for highlight
		RelativeLayout annotation_highlight_color_options_layout = (RelativeLayout) listItem.findViewById(R.id.annotation_highlight_color_options);
		annotation_highlight_color_options_layout.setVisibility(View.GONE);
		
		View colors = listItem.findViewById(R.id.highlight_color_layout);
		RelativeLayout highlight_strip_layout = (RelativeLayout) colors.findViewById(R.id.highlight_strip_layout);
		RelativeLayout btnYellowlayout = (RelativeLayout) colors.findViewById(R.id.btnColor1layout);
		RelativeLayout btnGreenlayout = (RelativeLayout) colors.findViewById(R.id.btnColor2layout);
		RelativeLayout btnPinklayout = (RelativeLayout) colors.findViewById(R.id.btnColor3layout);
		RelativeLayout btnBluelayout = (RelativeLayout) colors.findViewById(R.id.btnColor4layout);
		
		highlightYellowCheck = (ImageView) colors.findViewById(R.id.imgBtnColor1check);
		highlightGreenCheck = (ImageView) colors.findViewById(R.id.imgBtnColor2check);
		highlightPinkCheck = (ImageView) colors.findViewById(R.id.imgBtnColor3check);
		highlightBlueCheck = (ImageView) colors.findViewById(R.id.imgBtnColor4check);
		TextView verticalBarLine = (TextView) listItem.findViewById(R.id.vertical_bar);	
		
		//listeners for highlight
		btnYellowlayout.setOnClickListener(this);
		btnGreenlayout.setOnClickListener(this);
		btnPinklayout.setOnClickListener(this);
		btnBluelayout.setOnClickListener(this);
		// All four check marks are cleared first, so a reused row never keeps an old colour;
		// selectHighlightColor then turns on at most one.
		highlightYellowCheck.setVisibility(View.GONE);
		highlightGreenCheck.setVisibility(View.GONE);
		highlightPinkCheck.setVisibility(View.GONE);
		highlightBlueCheck.setVisibility(View.GONE);
		deleteAnnotation.setOnClickListener(clickListener);
		deleteAnnotationTrash.setOnClickListener(clickListener);
		overlappingRelativeLayout.setOnClickListener(clickListener);
		
		// These defaults stay in effect if a JSON read below fails, so the tagging after the try
		// still has values to use.
		String annotationId = "";
		Boolean isPageLink = false;
		String ntype = "";
		// Each getInt or getString throws JSONException when its key is missing. That skips the
		// rest of this block, but the tagging after the catch still runs. For example, with no
		// "label" the icon is set but the text keeps whatever the reused row showed.
		try {
			int resId = annotation.getInt("annotationIcon");
			// Unescapes JavaScript-style sequences, so a stored \n or \' becomes a real newline or
			// quote.
			String label = StringEscapeUtils.unescapeJavaScript(annotation	.getString("label"));
			annotationId = annotation.getString("id");
			String type = "";
			leftimage.setImageDrawable(activity.getResources().getDrawable(resId));
			secondInfo.setText(label);
			secondInfo.setPadding(0,0,0,activity.getResources().getDimensionPixelSize(R.dimen.op2_topicLabelMarginRight));
			if (annotation.has("type")) {
				type = annotation.getString("type");
				ntype=type;
			}

			if (annotation.has(Constants.isPageLinkKey)) {
				isPageLink = annotation.getBoolean(Constants.isPageLinkKey);
			}

			if (type.equals("note")) {
				secondInfo.setSingleLine(true);
				annotationLabel.setVisibility(View.INVISIBLE);
			} else {
				// For every type other than "note", a true page-link flag wins over the weblink,
				// hyperlink and other branches below.
				if (isPageLink) {
					secondInfo.setSingleLine(true);
					annotationLabel.setVisibility(View.INVISIBLE);
				} else if (type.equals("weblink")) {
					annotationLabel.setText(label);
					secondInfo.setText(annotation.getString("link"));					
				} else if (type.equals("hyperlink")) {
					annotationLabel.setText(label);
					secondInfo.setText(annotation.getString("linkedBookTitle"));
					thirdinfo.setVisibility(View.VISIBLE);
					thirdinfo.setText(annotation.getString("linkedChapterTitle"));						
				}  else if (type.equals("voice") || type.equals("file")) {
					
					annotationLabel.setVisibility(View.INVISIBLE);
				} 
				else if (type.equals("highlight")) {
					
					// All four colour buttons share this one map, so onClick gets the same id and
					// selectedText whichever colour is tapped.
					HashMap<String,String> clickedData =new HashMap<String,String>();
					clickedData.put("id", annotationId);
					if(annotation.has("selectedText"))
						clickedData.put("selectedText", annotation.getString("selectedText"));
					else
						clickedData.put("selectedText", "");
					
					btnYellowlayout.setTag(clickedData);
					btnGreenlayout.setTag(clickedData);
					btnPinklayout.setTag(clickedData);
					btnBluelayout.setTag(clickedData);
					
					// When the key is missing it stays empty; selectHighlightColor matches no
					// colour, and all check marks stay hidden.
					String cssClass="";
					if(annotation.has("cssClass")){
						cssClass = annotation.getString("cssClass");
					}
					
					
					
					annotationLabel.setVisibility(View.INVISIBLE);
					deleteAnnotation.setVisibility(View.VISIBLE);
					
					
					
					// A boolean resource chooses the layout: false shows only a trash icon, and
					// true shows the colour picker with the delete area and a vertical bar.
					boolean showColor = activity.getResources().getBoolean(R.bool.op2_showHighlightColor);
					if(!showColor){
						deleteAnnotationTrash.setVisibility(View.VISIBLE);
						deleteAnnotation.setVisibility(View.GONE);
						verticalBarLine.setVisibility(View.GONE);
					}else {

						deleteAnnotationTrash.setVisibility(View.GONE);
						verticalBarLine.setVisibility(View.VISIBLE);
						overlappingRelativeLayout.setVisibility(View.GONE);	
						annotation_highlight_color_options_layout.setVisibility(View.VISIBLE);

						
						selectHighlightColor(cssClass);
						
						// A list with one annotation (or none) gets a compact layout. The icon is
						// hidden, and the picker, colour buttons, delete area and bar take margins
						// from the "_single" dimensions.
						if(getCount() <= 1){
							leftimage.setVisibility(View.GONE);	
							
							int sp_highlight_coloricon = (int) activity.getResources().getDimension(R.dimen.op2_editmode_highlight_coloricon_margin_single);
							int iconLeftMargin = (int) activity.getResources().getDimension(R.dimen.op2_editmode_left_margin_single);

							LayoutParams lp=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							lp.setMargins(iconLeftMargin, 0, 0, 0);
							annotation_highlight_color_options_layout.setLayoutParams(lp);
							
							
							// The cast works only because the colour buttons sit inside a
							// RelativeLayout; the margins are changed on the existing params and
							// then set again.
							LayoutParams lp1=(LayoutParams) btnGreenlayout.getLayoutParams();
							lp1.setMargins(sp_highlight_coloricon, 0, 0, 0);
							btnGreenlayout.setLayoutParams(lp1);

							
							LayoutParams lp2=(LayoutParams) btnPinklayout.getLayoutParams();
							lp2.setMargins(sp_highlight_coloricon, 0, 0, 0);
							btnPinklayout.setLayoutParams(lp2);

							LayoutParams lp3=(LayoutParams) btnBluelayout.getLayoutParams();
							lp3.setMargins(sp_highlight_coloricon, 0, 0, 0);
							btnBluelayout.setLayoutParams(lp3);
							
							
							int deletemargin = (int) activity.getResources().getDimension(R.dimen.op2_deletelayout_margin_right_single);
							
							LayoutParams delparam=(LayoutParams) deleteAnnotation.getLayoutParams();
							delparam.setMargins(0, 0, deletemargin, 0);
							deleteAnnotation.setLayoutParams(delparam);
							
							int vertbarmargin = (int) activity.getResources().getDimension(R.dimen.op2_verticalbar_margin_right_single);
						
							LayoutParams vertbarparam=(LayoutParams) verticalBarLine.getLayoutParams();
							vertbarparam.setMargins(0, 0, vertbarmargin, 0);
							verticalBarLine.setLayoutParams(vertbarparam);
							
							// Only this single-row layout checks editMode; in lists with more rows
							// the delete area stays visible whatever editMode is.
							if(!editMode){
								deleteAnnotation.setVisibility(View.GONE);
								verticalBarLine.setVisibility(View.GONE);
							}
						}
						else {
							leftimage.setVisibility(View.VISIBLE);	
							verticalBarLine.setVisibility(View.GONE);	
						}
					}
					
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The row-body tag encodes the action and its data. Page links give "viewPageLink_" plus
		// the link. Glossary entries give "launchGlossaryPopup_" plus JSON holding id, x and y,
		// such as id "g1", x "10", y "20" (key order may vary). Everything else gives "edit_" plus
		// the id.
		if (isPageLink) {
			try {
				overlappingRelativeLayout.setTag("viewPageLink_" + annotation.getString("link"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (ntype.equals("glossary")) {
			JSONObject ongoto = new JSONObject();
			try {
				ongoto.put("id", annotationId);
				ongoto.put("x", annotation.getString("x"));
				ongoto.put("y", annotation.getString("y"));
				overlappingRelativeLayout.setTag("launchGlossaryPopup_" + ongoto.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			overlappingRelativeLayout.setTag("edit_" + annotationId);
		}	
		// The delete tag goes only on whichever delete control the branches above left visible,
		// the delete area first.
		if(deleteAnnotation.getVisibility() == View.VISIBLE){
			deleteAnnotation.setTag("delete_" + annotationId);
		}else if(deleteAnnotationTrash.getVisibility() == View.VISIBLE){
			deleteAnnotationTrash.setTag("delete_" + annotationId);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is tagged with its annotation id. A recycled view is retagged with this
		// position's id and rebound.
		View listItem = convertView;
		JSONObject annotation = annotations.get(position);
		String annotationId = "";
		try {
			// If "id" is missing, the row is tagged with the empty string and binding still goes
			// ahead.
			annotationId = annotation.getString("id");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if (listItem == null) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listItem = inflater.inflate(layoutResId, null);
			listItem.setTag(annotationId);
			bindAnnotation(listItem, annotation);
		} else {
			listItem.setTag(annotationId);
			bindAnnotation(listItem, annotation);
		}
		return listItem;
	}

	public void onAnnotationClick(View v) {
		// override this method for the listitem onclick functionality
	}


	@Override
	public void onClick(View v) {
		
		String color="";
		// Maps the tapped button's view id to a CSS class name. Any other id leaves the colour as
		// the empty string.
		if(v.getId() == R.id.btnColor1layout){
			color = "op_highlightYellow";			
		}else if(v.getId() == R.id.btnColor2layout){
			color = "op_highlightGreen";							
		}else if(v.getId() == R.id.btnColor3layout){
			color = "op_highlightPink";
		}else if(v.getId() == R.id.btnColor4layout){
			color = "op_highlightBlue";			
		}
		
		// The tag is the map stored in the highlight branch of bindAnnotation. A missing
		// selectedText falls back to the empty string.
		HashMap<String,String> clickedData =(HashMap<String,String>) v.getTag();
		String id=clickedData.get("id");
		String selectedText =clickedData.containsKey("selectedText") ? clickedData.get("selectedText") : "";
		applyHighlight(color, id, selectedText);
		

	}
	
	
	/**
	 * Each of the four known class names shows its own check mark and hides the other three. Any
	 * other string, including the empty string, leaves the marks as they are; bindAnnotation has
	 * already hidden them all.
	 */
	public void selectHighlightColor(String cssClass) {

		if(cssClass.equals("op_highlightYellow")){
			highlightYellowCheck.setVisibility(View.VISIBLE);
			highlightGreenCheck.setVisibility(View.GONE);
			highlightPinkCheck.setVisibility(View.GONE);
			highlightBlueCheck.setVisibility(View.GONE); 
		}else if(cssClass.equals("op_highlightGreen")){
			highlightYellowCheck.setVisibility(View.GONE);
			highlightGreenCheck.setVisibility(View.VISIBLE);
			highlightPinkCheck.setVisibility(View.GONE);
			highlightBlueCheck.setVisibility(View.GONE);
		}else if(cssClass.equals("op_highlightPink")){
			highlightYellowCheck.setVisibility(View.GONE);
			highlightGreenCheck.setVisibility(View.GONE);
			highlightPinkCheck.setVisibility(View.VISIBLE);
			highlightBlueCheck.setVisibility(View.GONE);
		}else if(cssClass.equals("op_highlightBlue")){
			highlightYellowCheck.setVisibility(View.GONE);
			highlightGreenCheck.setVisibility(View.GONE);
			highlightPinkCheck.setVisibility(View.GONE);
			highlightBlueCheck.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Receives the CSS class name, the annotation id and the stored selected text from onClick.
	 * The body is empty, so a colour tap has no effect unless this is overridden.
	 */
	public void applyHighlight(String color,String annotationId,String selectedText) {
		
	}
	 


}
