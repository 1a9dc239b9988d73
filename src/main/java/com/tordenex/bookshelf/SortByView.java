/*
 * Activity showing a single-choice list of sort options from a resource array, with the current
 * choice from the sortData extra checked. Apply returns the checked option in sortData with
 * RESULT_OK. When op1 support is on and the selectedTab extra is eReader 1.0, the last-read and
 * recently-added options are dropped first, and the trimmed array backs both the list and the
 * returned value.
 */
package com.tordenex.bookshelf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.taldatra.openpage.R;

import org.apache.commons.lang.ArrayUtils;

/**
 * This class is used to create a view for Sort by View
 */
public class SortByView extends Activity {

	private ListView listView;
	private Button cancelButton;
	private Button applyButton;
	private String[] sortOptions;
	private boolean op1Supported;

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int i = v.getId();
			if (i == R.id.btn_apply) {
				applySelection();
			} else if (i == R.id.btn_cancel) {
				finish();
			}
		}
	};

	private void initViews(){
		// The sort dialog layout reuses the listView_language id.
		listView = (ListView) findViewById(R.id.listView_language);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		applyButton = (Button) findViewById(R.id.btn_apply);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!getResources().getBoolean(R.bool.op2_isTablet)){
			this.setTheme(R.style.op2_BaseStyle);
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.op2_dialog_sortby);

		initViews();
		Intent data = getIntent();
		String sortData = data.getStringExtra("sortData");
		
		String selectedTabFlag = data.getStringExtra("selectedTab");
		sortOptions = getResources().getStringArray(R.array.sortby);
		boolean selectedOptionExist = false;
		
		op1Supported = getResources().getBoolean(R.bool.op2_op1Support);
		
		if(op1Supported && selectedTabFlag.equals("eReader 1.0")) {
			// ArrayUtils.removeElement returns a new array without the first matching element, or
			// an equal copy when there is none.
			sortOptions = (String[]) ArrayUtils.removeElement(sortOptions, getString(R.string.op2_BOOKSHELF_LAST_READ));
			sortOptions = (String[]) ArrayUtils.removeElement(sortOptions, getString(R.string.op2_BOOKSHELF_RECENTLY_ADDED));
		}
		
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView
				.setAdapter(new ArrayAdapter<String>(this,
						android.R.layout.simple_list_item_single_choice,
						sortOptions));
		
		for(int i=0 ; i < sortOptions.length ; i++){
			if (sortOptions[i].equals(sortData)){
				selectedOptionExist = true;
				break;
			}	
		}

		// Nothing is checked when sortData is empty or not among the remaining options, for
		// example a last-read choice on the eReader 1.0 tab.
		if(!sortData.equals("") && selectedOptionExist){
			listView.setItemChecked(indexOfOption(sortData), true);
		}
		
		cancelButton.setOnClickListener(clickListener);
		applyButton.setOnClickListener(clickListener);
	}

	private void applySelection() {

		int i = listView.getCheckedItemPosition();

		// A position below 0 means nothing is checked. In that case no result is set and the
		// caller gets RESULT_CANCELED.
		if (i >= 0) {
			Intent result = new Intent();
			result.putExtra("sortData", sortOptions[i]);
			setResult(RESULT_OK, result);
		}
		finish();
	}
	
	/**
	 * Returns the first matching index, or 0; onCreate calls this only after confirming a match
	 * exists.
	 */
	private int indexOfOption(String option) {
		int index = 0;
		int lengthOfOption = sortOptions.length;

		if (sortOptions != null && lengthOfOption > 0) {
			for (int i = 0; i < lengthOfOption; i++) {
				if (option.equals(sortOptions[i])) {
					index = i;
					break;
				}
			}
		}

		return index;
	}
}
