package com.tordenex.reader.annotation;

import app.util.PermissionHelper;

import android.Manifest;
import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.taldatra.openpage.R;
import com.taldatra.util.AppUtils;
import com.tordenex.main.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user browse the device's storage and pick one file. It returns the file's path and name plus the
 * updated list of picked paths.
 */
public class FileExplorer extends BaseActivity  implements AdapterView.OnItemClickListener {
	private ListView fileListView;

	private ActionBar actionBar;
	private ArrayList<String> selectedPaths;
	private	PermissionHelper permissionHelper;
	  private HashMap<String, String> currentEntry = null;
	  private ArrayList<HashMap<String, String>> entries = null;
	  private List<String> paths = null;
	  private String rootPath = Environment.getExternalStorageDirectory().getPath();
	  private String[] permissions = { Manifest.permission.READ_EXTERNAL_STORAGE};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.op2_file_explorer);

		setupActionBar();
		bindListView();

		// Paths already attached to the annotation. A file in this list cannot be picked again.
		selectedPaths = getIntent().getStringArrayListExtra("fileExplorerList");
		
    	loadDirectory(rootPath);
		// Item clicks are only handled after this call, because it also registers the click
		// listener.
		requestStoragePermission();
	}

	/**
	 * initialize actionbar with back button
	 */
	private void setupActionBar() {
		actionBar = getActionBar();
		actionBar.setTitle(getResources().getString(R.string.op2_ANNOTATION_FILE_BROWSE));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.show();
	}

	/**
	 * find the list view that shows the directory entries
	 */
	private void bindListView() {
		fileListView = (ListView) findViewById(R.id.listViewFile);
	}


	/**
	 * on item click listener handle click events on item click
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// paths and entries are built in parallel, so a row position indexes both.
		File file = new File(paths.get(position));
		if (file.isDirectory()) {
			if (file.canRead()) {
				loadDirectory(paths.get(position));
			} else {
				showToast(getString(R.string.op2_ANNOTATION_FILE_FOLDER_NOT_SUPPORTED));
			}
		} else {
			String ext = getExtension(file.getName());
			// A file is accepted when its extension is one of the entries in this list.
			String extensions = ".doc, .docx, .txt, .odt,"
					+ ".mp3, .3gp, .wav, .wma,"
					+ ".mp4,.jpg, .jpeg, .png, .gif, .bmp," + ".xls, .xlsx,"
					+ ".ppt, .pptx," + ".pdf,.html";
			if (Arrays.asList(extensions.split("\\s*,\\s*")).contains(ext.toLowerCase(Locale.ROOT))) {
				if (!selectedPaths.contains(file.getAbsolutePath())) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("filePath", file.getAbsolutePath());
					returnIntent.putExtra("fileName", file.getName());
					// Added before returning, so the caller gets the list including this pick.
					selectedPaths.add(file.getAbsolutePath());
					returnIntent.putStringArrayListExtra("fileExplorerList",
							selectedPaths);
					setResult(RESULT_OK, returnIntent);
					finish();
				} else {
					
					showToast(getString(R.string.op2_ANNOTATION_FILE_FILE_ALREADY_ADDED));
				}
			} else {
				showToast(getString(R.string.op2_ANNOTATION_FILE_NOT_SUPPORTED_MSG));
			}

		}
	}

	/**
	 * handle actionbar button click listener.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home: {
			// Leaving by the home button returns no result, which the caller ignores.
			finish();
			break;
		}

		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * show toast
	 * 
	 * @param message
	 */

	private void showToast(String message) {
		 AppUtils.showToast(this, message, Toast.LENGTH_LONG);
	}
	
    /**
     * check permission for read to sdcard.
     */
    private void requestStoragePermission() {
        fileListView.setOnItemClickListener(this);
        // Request code 21 must match the case handled in onRequestPermissionsResult.
        permissionHelper = new PermissionHelper(this, permissions, 21,
                getResources().getString(R.string.op2_ANNOTATION_FILE_SDCARD_SETTING_MSG));
        if (!permissionHelper.hasPermission()) {
            permissionHelper.requestPermissionWithRationale();
        }
    }
	/**
	 * handle permission request result. show a message if the permission was
	 * denied
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 21: {
				// An empty result array means the request was interrupted, which is treated as a
				// denial.
				if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
		            AppUtils.showToast(this, getString(R.string.op2_ANNOTATION_FILE_SDCARD_PERMISSION_DENIED), Toast.LENGTH_SHORT);
		            AppUtils.showToast(this, getResources().getString(R.string.op2_ANNOTATION_FILE_SDCARD_SETTING_MSG), Toast.LENGTH_SHORT);
		        } else {
		            loadDirectory(rootPath);
		        }

			}
		}
	}	
		 private void loadDirectory(String path) {
		    // Both lists are rebuilt together so that their positions stay aligned.
		    paths = new ArrayList<String>();
		    entries = new ArrayList<HashMap<String, String>>();

		    File file = new File(path);
		    // Get all files from current directory
		    File[] files = file.listFiles();

		    // Is not root directory add root and parent entries
		    if (!path.equals(rootPath)) {
		    	addRootEntry();
		      addParentEntry(file);
		    }

		    // listFiles returns null for unreadable paths, leaving only the navigation rows.
		    if (files != null) {
		      for (int i = 0; i < files.length; i++)
		        addEntry(files, i);
		    }

		    FileExplorerAdapter directoryEntries = new FileExplorerAdapter(FileExplorer.this, entries);
		    fileListView.setAdapter(directoryEntries);
		  }


		  /**
		   * Add root directory to the entries List
		   */
		  private void addRootEntry() {
		    currentEntry = new HashMap<String, String>();
		    currentEntry.put("filename", rootPath);
		    currentEntry.put("fileType", "dir");
		    entries.add(currentEntry);
		    paths.add(rootPath);
		  }

		  /**
		   * Add parent directory ("..") to the entries List
		   */
		  private void addParentEntry(File file) {
		    currentEntry = new HashMap<String, String>();
		    currentEntry.put("filename", "../");
		    currentEntry.put("fileType", "dir");
		    entries.add(currentEntry);
		    // For a top-level folder such as "Download" the parent is the storage root, so this row
		    // leads back to the root.
		    paths.add(file.getParent());
		  }

		  /**
		   * Add file or folder (according to type) to the entries List
		   */
		  private void addEntry(File[] files, int i) {
		    currentEntry = new HashMap<String, String>();

		    File file = files[i];
		    paths.add(file.getPath());
		    if (file.isDirectory()) {
		      currentEntry.put("filename", file.getName());
		      currentEntry.put("fileType", "dir");
		    } else {
		      currentEntry.put("filename", file.getName());
		      currentEntry.put("fileType", "file");
		    }

		    entries.add(currentEntry);
		  }
		  
		   public String getExtension(String path){
	    	   String type = "";
	    	   // Keeps the text after the last dot, e.g. "song.mp3" gives ".mp3". A name with no
	    	   // dot becomes "." plus the whole name.
	    	   String[] imageNameword = path.split("\\.");
	    	   String extension = imageNameword[imageNameword.length-1];
	    	   if (extension != null)
	    	   {
	    	    type = "." + extension;
	    	   }
	    	   return type;
	    	   
	    	  }
}
