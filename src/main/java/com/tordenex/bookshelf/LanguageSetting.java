/*
 * Activity showing a single-choice list of language names from a resource array, with the entry
 * passed in the language extra checked. Apply returns the checked name in a language extra with
 * RESULT_OK; Cancel just finishes, so the caller sees RESULT_CANCELED. The list is filtered before
 * the adapter is built, and the same filtered array backs both the rows and the returned value, so
 * list positions map straight to array entries.
 */
package com.tordenex.bookshelf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldatra.openpage.R;
import com.taldatra.util.AppConstants2;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class is used to set the language
 * that user prefers.
 */
public class LanguageSetting extends Activity {

	private ListView listView;
	private Button cancelButton;
	private Button applyButton;


	private String[] languages;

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

	/**
	 * The checked position indexes the same filtered array the adapter displays.
	 */
	private void applySelection(){

		int i = listView.getCheckedItemPosition();
		Intent result = new Intent();
		result.putExtra("language", languages[i]);
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme and window feature are set before setContentView, which the platform requires
		// for requestWindowFeature.
		if(!getResources().getBoolean(R.bool.op2_isTablet)){
			this.setTheme(R.style.op2_BaseStyle);
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.op2_dialog_language);

		initViews();

		Intent data = getIntent();
		String language = data.getStringExtra("language");
		languages = filterLanguages(getResources().getStringArray(R.array.language));
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice, languages) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				TextView textviewLanguage = (TextView) super.getView(position,
						convertView, parent);

				textviewLanguage.setPadding((int)getResources().getDimension(R.dimen.op2_languageLeftPadding), 0, 0, 0);
				textviewLanguage.setPaddingRelative((int)getResources().getDimension(R.dimen.op2_languageLeftPadding), 0, 0, 0);
				// Row 0 is styled smaller and orange. The two view types keep that row's view from
				// being recycled for ordinary rows, which never reset these styles.
				if (position == 0) {
					CheckedTextView checkedTextView = (CheckedTextView) textviewLanguage;
					checkedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension( R.dimen.op2_TextSizeMicro ));
					checkedTextView.setTextColor(getResources().getColor(R.color.op2_orange));
				}
				return textviewLanguage;
			}

			@Override
			public int getViewTypeCount() {
				return 2;
			}

			@Override
			public int getItemViewType(int position) {
				return position == 0 ? 1 : 0;
			}
		};

		listView.setAdapter(adapter);
		// When nothing matches, indexOfLanguage returns 0, so the first row is checked.
		listView.setItemChecked(indexOfLanguage(language), true);

		cancelButton.setOnClickListener(clickListener);
		applyButton.setOnClickListener(clickListener);

		adapter.notifyDataSetChanged();
	}

	// In version 2 the Arabic entry is removed from the list
	private String[] filterLanguages(String[] languages){
		// The target array is one entry shorter, matching the list after a single removal, so
		// toArray fills it exactly; five entries become four. In other versions the input array is
		// returned unchanged.
		String [] languagesToPopulate = new String[languages.length -1];
		if(AppConstants2.version == 2){
			ArrayList<String> languageList;
			languageList = new ArrayList<String>(Arrays.asList(languages));
			languageList.remove(languageList.indexOf(getResources().getString(R.string.op2_BOOKSHELF_LANGUAGE_ARABIC)));
			languages = languageList.toArray(languagesToPopulate);
		}
		return languages;
	}

	private void initViews(){
		listView = (ListView) findViewById(R.id.listView_language);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		applyButton = (Button) findViewById(R.id.btn_apply);
	}

	/**
	 * Returns the index of the first equal entry, or 0 when none matches.
	 */
	private int indexOfLanguage(String language){
		int index = 0;
		int lengthOflang = languages.length;

		if (languages != null && lengthOflang > 0) {
			for (int i = 0; i < lengthOflang; i++) {
				if (language.equals(languages[i])) {
					index = i;
					break;
				}
			}
		}
		return index;

	}
}
