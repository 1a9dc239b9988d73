/*
 * Lists enrichment items with a type icon, title, file size and a download control whose look
 * follows each item's download status. Each row is an ItemView that observes its ContentItem and
 * redraws when the item sends "assetDownloadStatusChanged" or "assetDownloadProgressChanged"
 * events. The adapter field currentItem is shared state: getView sets it before any ItemView
 * method runs, and ItemView reads its data from that field instead of from an argument. Rows and
 * their click targets are tagged with the item id; recycled rows are matched by that tag, and
 * clicks use it to find their item again. When editable is true, icon clicks turn the item's
 * status into an action passed to onItemAction.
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
import android.widget.TextView;

import com.taldatra.customviews.ProgressButton;
import com.taldatra.openpage.R;
import com.taldatra.util.AppUtils;

import com.tordenex.main.model.ContentItem;

import app.events.NamedPayload;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * This class used to display the list of enrichments in overview screen.
 * 
 */
public class EnrichmentListAdapter extends BaseAdapter {

	ArrayList<ContentItem> items;

	private Context context;

	private int layoutResId;

	private String label;

	private Boolean editable = false;

	/**
	 * Set to the item being bound. ItemView's binding methods read this field, so it must be
	 * assigned before they are called.
	 */
	ContentItem currentItem = null;

	public EnrichmentListAdapter(Context context, int layoutResId, ArrayList<ContentItem> items, String label,
			Boolean editable) {
		this.layoutResId = layoutResId;
		this.context = context;
		this.items = items;
		this.label = label;
		this.editable = editable;
	}

	public int getCount() {
		if (items == null) {
			return 0;
		}
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
//Builds the row view for the given position, reusing the given view when possible
	public View getView(final int listPosition, View view, ViewGroup parent) {
		// The recycled view is one this adapter returned, so it is an ItemView.
		ItemView curView = (ItemView) view;
		currentItem = items.get(listPosition);
		String cur_id = currentItem.getId();
        //Checks whether ItemView is null; Creates an Item view if null;
		if(curView == null) {
			curView = new ItemView(context, parent);
			curView.initView();	
		} else if (!cur_id.equals(curView.getTag())) {
			// A recycled row that shows a different item stops observing its old item, found
			// through the id in its tag, and is then rebound. A row whose tag already equals this
			// id keeps its views and observer and only has its state refreshed below.
			ContentItem oldItem = findItem(curView);
			if (oldItem != null) {
				oldItem.deleteObserver(curView);
			}
			curView.initView();
		}
		// Download state is recomputed on every call, including when a row is reused for the same
		// item, so it reflects the item's current status.
		curView.updateState();
		bindItem(curView, listPosition);
		return curView;
	}

    //ClickListener for downloadIcon
	private void handleItemAction(final ContentItem item) {
		// Items that are not downloadable are ignored before the status is read; status 2 and any
		// value other than 0, 1 or 3 lead to no action.
		int status = item.getDownloadStatus();
		if (!item.isDownloadable())
			return;
		if (status == 0) {
			// not downloaded: download
			onItemAction(4, item);
		} else if (status == 3) {
			// downloaded: delete
			onItemAction(5, item);
		} else if (status == 1) {
			onItemTapped(item);
		}
	}//handleItemAction ends

	//Click listeners of the download icon and the progress layout
	private void bindItem(ItemView view, int position) {
		currentItem = items.get(position);
		if (editable == true) {
			view.downloadIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The item is resolved through the clicked view's tag when the click happens
					// rather than by capturing currentItem, which is overwritten as other rows
					// bind.
					ContentItem currentItem = findItem(v);
					handleItemAction(currentItem);
				}
			});

			view.progressLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ContentItem currentItem = findItem(v);
					onItemTapped(currentItem);
				}
			});

		}
	}

	/**
	 * Linear search for the item whose id equals the view's tag; returns null when no item
	 * matches.
	 */
	private ContentItem findItem(View v) {
		ContentItem retVal = null;
		for (int i = 0; i < items.size(); i++) {
			ContentItem item = items.get(i);
			String cur_id = item.getId();
			if (v.getTag().equals(cur_id)) {
				retVal = item;
				break;
			}
		}
		return retVal;
	}
//onItemTapped calls onItemAction with action 6 and the item
	public void onItemTapped(ContentItem item) {
		onItemAction(6, item);
	}
	
	public void onItemAction(int action, ContentItem item) {
		// action method intended to be overriden
		// if you want to listen to events though
	}

	class ItemView extends RelativeLayout implements Observer {

		ImageView icon;

		TextView titleView;

		ImageView downloadIcon;

		ProgressButton progressButton;

		RelativeLayout progressLayout;

		TextView sizeView;

		private int iconPaddingLeft = -1;

		/**
		 * Inflates the row layout into this view itself, so the layout's root becomes a child of
		 * the ItemView; the context must be an Activity.
		 */
		public ItemView(Context context, ViewGroup parent) {
			super(context);
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			inflater.inflate(layoutResId, this);
			// Removes this view from currentItem's observers before initView adds it; removing an
			// observer that is not registered does nothing.
			detach();
		}

		private void bindViews() {
			icon = (ImageView) findViewById(R.id.img_book_enrichment);
			titleView = (TextView) findViewById(R.id.txt_enrichment_listcontent);
			downloadIcon = (ImageView) findViewById(R.id.img_enrichment_download);
			// The download icon and the progress layout carry the item id as their tag, which
			// findItem uses to resolve clicks.
			downloadIcon.setTag(currentItem.getId());
			progressButton = (ProgressButton) findViewById(R.id.progressBarEnrichment);
			progressLayout = (RelativeLayout) findViewById(R.id.progressBarLayout);
			progressLayout.setTag(currentItem.getId());
			TextView txtProgressCancel = (TextView) findViewById(R.id.txtProgressCancel);
			sizeView = (TextView) findViewById(R.id.txt_download_size);
		}

		private void updateState() {
			if (currentItem.isDownloadable()) {
				updateStatus(currentItem.getDownloadStatus());
			} else {
				setDownloadState(View.GONE, View.GONE, R.drawable.op2_ic_trash_disable);
			}
		}

		private void bindData() {
			String type = currentItem.getType();
			String name = currentItem.getTitle();
			int level = currentItem.getLevel();
			int fileSize = currentItem.getFileSize();

			titleView.setText(name);
			setTypeIcon(type, currentItem.isDownloadable().booleanValue());
			// With an empty topic label the icon's left padding is set to 0. On a view's first
			// bind this runs before setLevel caches the left padding, so the cached base is then
			// 0.
			if (label.equals("")) {
				icon.setPadding(0, icon.getPaddingTop(), icon.getPaddingRight(), icon.getPaddingBottom());
			}
			// A size of zero or less hides the size text.
			if (fileSize <= 0) {
				sizeView.setVisibility(View.GONE);
			} else {
				String fileSizeString = AppUtils.getInstance().formatFileSize(fileSize, context);
				sizeView.setText("" + fileSizeString);
				sizeView.setVisibility(View.VISIBLE);
			}
			setLevel(level);
		}

		public void update(Observable observable, Object data) {
			// Runs when the observed item notifies. The data must be a NamedPayload whose payload
			// is an Integer for both handled events; other event names are ignored.
			NamedPayload ndata = (NamedPayload) data;
			String event = ndata.name;
			if (event.equals("assetDownloadStatusChanged")) {
				updateStatus((Integer) ndata.payload);
			} else if (event.equals("assetDownloadProgressChanged")) {
				updateProgress((Integer) ndata.payload);
			}
		}

		private void setLevel(int level) {
			// A value of -1 means the original left padding has not been read yet. It is cached
			// once per view so level padding does not add up across rebinds. E.g. a base of 12 px
			// and a level padding of 10 px give 22 px for any level above 0, with top, right and
			// bottom padding set to 0. Level 0 leaves the padding as it is.
			if (iconPaddingLeft < 0) {
				iconPaddingLeft = icon.getPaddingLeft();
			}
			if (level > 0) {
				int defaultPadding_10 = getResources().getDimensionPixelSize(R.dimen.op2_paddingEnrichmentLevel);
				int v = iconPaddingLeft + defaultPadding_10;
				icon.setPadding(v, 0, 0, 0);
			}
		}

		private void initView() {
			// Registers as observer first, then binds views (which set the id tags), data and a
			// hidden download control; getView then applies the real control state through
			// updateState.
			currentItem.addObserver(this);
			bindViews();
			bindData();
			setDownloadState(View.GONE, View.GONE, 0);
			// The row's own tag records which item it shows; getView checks it on reuse and
			// findItem reads it when detaching.
			setTag(currentItem.getId());
		}

		private void setTypeIcon(String contentType, boolean isDownload) {
			// Types with no match get a generic file icon; "html" gets a package icon when the
			// item is downloadable and a link icon otherwise.
			if (contentType.equals("image")) {
				icon.setImageResource(R.drawable.op2_ic_image_icon);
			} else if (contentType.equals("audio")) {
				icon.setImageResource(R.drawable.op2_ic_audio_icon);
			} else if (contentType.equals("video")) {
				icon.setImageResource(R.drawable.op2_ic_video_icon);
			} else if (contentType.equals("tip")) {
				icon.setImageResource(R.drawable.op2_ic_tips_icon);
			} else if (contentType.equals("quiz")) {
				icon.setImageResource(R.drawable.op2_ic_quiz_icon_toc);
			} else if (contentType.equals("gallery")) {
				icon.setImageResource(R.drawable.op2_ic_ppt_icon);
			} else if (contentType.equals("html") && isDownload == true) {
				icon.setImageResource(R.drawable.op2_ic_html_package);
			} else if (contentType.equals("html") && isDownload == false) {
				icon.setImageResource(R.drawable.op2_ic_html_weblink);
			} else if (contentType.equals("file")) {
				icon.setImageResource(R.drawable.op2_ic_file_icon);
			} else if (contentType.equals("doc")) {
				icon.setImageResource(R.drawable.op2_ic_file_doc);
			}  else if (contentType.equals("pdf")) {
				icon.setImageResource(R.drawable.op2_ic_file_pdf);
			} else if (contentType.equals("spreadsheet")) {
				icon.setImageResource(R.drawable.op2_ic_file_spreadsheet);
			}  else if (contentType.equals("compressed")) {
				icon.setImageResource(R.drawable.op2_ic_file_zip);
			} else if (contentType.equals("text")) {
				icon.setImageResource(R.drawable.op2_ic_file_txt);
			}  else {
				icon.setImageResource(R.drawable.op2_ic_file_other);
			}

		}

		private void updateProgress(int progress) {
			setProgressOnUi(progress);
		}

		/**
		 * Posts the work to the UI thread, so progress events that arrive on another thread can
		 * still update the view. Progress is applied only while the progress button is visible.
		 */
		private void setProgressOnUi(final Integer progress) {
			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					if (progressButton.getVisibility() == View.VISIBLE) {
						progressButton.setProgress(progress.intValue());
					}
				}
			});
		}

		private void setDownloadState(final Integer downloadVisibility, final Integer progressVisibility,
				final int drawable) {
			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					downloadIcon.setImageResource(drawable);
					Integer v1 = progressLayout.getVisibility();
					Integer v2 = downloadIcon.getVisibility();
					// The progress layout and the progress button are shown or hidden together; a
					// visibility is changed only when it differs from the current one, while the
					// drawable is applied every time.
					if (v1 != progressVisibility) {
						progressLayout.setVisibility(progressVisibility);
						progressButton.setVisibility(progressVisibility);
					}

					if (v2 != downloadVisibility) {
						downloadIcon.setVisibility(downloadVisibility);
					}

				}
			});
		}

		private void updateStatus(Integer status) {
			// Statuses 0 and 3 reset the progress to 0; status 2 swaps the download icon for the
			// progress bar; values outside 0–3 leave the row unchanged.
			switch (status.intValue()) {
			case 0:
				// not downloaded
				setProgressOnUi(0);
				setDownloadState(View.VISIBLE, View.GONE, R.drawable.op2_ic_enrich_download);
				break;
			case 1:
				// waiting
				setDownloadState(View.VISIBLE, View.GONE, R.drawable.op2_ic_timmer_icon);
				break;
			case 2:
				// downloading: show the progress
				setDownloadState(View.GONE, View.VISIBLE, R.drawable.op2_ic_enrich_download);
				break;
			case 3:
				// downloaded
				setProgressOnUi(0);
				setDownloadState(View.VISIBLE, View.GONE, R.drawable.op2_ic_trash);
				break;
			}
		}

		public void detach() {
			// Unregisters from currentItem, which is the adapter's most recently bound item, when
			// one has been set.
			if (currentItem != null) {
				currentItem.deleteObserver(this);
			}
		}
	}
}
