/*
 * Lists directory entries, each a map read through its "filename" and "fileType" keys, as rows
 * with a name and an icon. Rows are recycled with a ViewHolder kept in the row's tag, so child
 * lookups happen only when a row is inflated. Directories get a folder icon, and other entries get
 * an icon chosen from the lowercased extension of the name.
 */
package com.tordenex.reader.annotation;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldatra.openpage.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class FileExplorerAdapter extends BaseAdapter {
	private final FileExplorer explorer;
	/**
	 * Caches a row's child views so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		protected ImageView icon;
		protected TextView fileName;
	}
	private final ArrayList<HashMap<String, String>> files;
	
	public FileExplorerAdapter(final FileExplorer explorer, final ArrayList<HashMap<String, String>> files) {
		this.explorer = explorer;
		this.files = files;
	}
	
	@Override
	public int getCount() {
		return (files == null)?0:files.size();
	}
	
	/**
	 * Runs substring tests where the first match wins; e.g. ".jpeg" misses the doc, pdf, ppt and
	 * spreadsheet lists and hits the image list. Extensions in no list get the generic icon.
	 */
	private Drawable getFileIcon(final String ext) {
			final Resources resources = explorer.getResources();
			return (".doc, .docx, .txt, .odt".contains(ext))? resources.getDrawable(R.drawable.op2_ic_file_doc):
				(".pdf".contains(ext))?resources.getDrawable(R.drawable.op2_ic_file_pdf):
			    (".ppt, .pptx".contains(ext))?resources.getDrawable(R.drawable.op2_ic_file_ppt):
			    	(".xls, .xlsx".contains(ext))?resources.getDrawable(R.drawable.op2_ic_file_spreadsheet):
			    		(".jpg, .jpeg, .png, .gif, .bmp".contains(ext))?resources.getDrawable(R.drawable.op2_ic_file_image):
			    			(".mp3, .3gp, .wav, .wma".contains(ext))? resources.getDrawable(R.drawable.op2_ic_file_audio):
			    				(".mp4".contains(ext))? resources.getDrawable(R.drawable.op2_ic_file_video):
			    					(".html".contains(ext))?resources.getDrawable(R.drawable.op2_ic_file_html)
			    						:resources.getDrawable(R.drawable.op2_ic_file_other);
	}
	
	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		ViewHolder viewHolder;
		final String fileBaseName = files.get(position).get("filename");
		final String type = files.get(position).get("fileType");
		View rowView = convertView;
		  // A new row is inflated and given a holder, while a recycled row reuses the holder
		  // stored in its tag.
		  if (convertView == null) {
			final LayoutInflater inflater = explorer.getLayoutInflater();
		    rowView = inflater.inflate(R.layout.op2_adapter_file_explorer, null);
		    viewHolder = new ViewHolder();
		    viewHolder.icon = (ImageView) rowView.findViewById(R.id.imgViewFile) ;
			viewHolder.fileName = (TextView) rowView.findViewById(R.id.txtFileName);
		    rowView.setTag(viewHolder);
		  }else {
			  viewHolder = (ViewHolder) rowView.getTag();
		  }
		viewHolder.fileName.setText(fileBaseName);
		// fileType must be present, and only the value "dir" selects the folder icon.
		if(type.equals("dir")){
			viewHolder.icon.setImageResource(R.drawable.op2_ic_folder_view);
		}else {
			final Drawable icon = getFileIcon(explorer.getExtension(fileBaseName).toLowerCase(Locale.ROOT));
			viewHolder.icon.setImageDrawable(icon);
		}	
		return rowView;
	}
	
	@Override
	public String getItem(final int position) {
		return files.get(position).get("name");
	}
	
	@Override
	public long getItemId(final int position) {
		return position;
	}

}
