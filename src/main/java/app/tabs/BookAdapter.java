/*
 * Supplies one bookshelf tile per Book to a list or grid, with the tile's look driven by the
 * book's download state and by the subscription that matches shelfType. On first use, getView
 * inflates the item layout into a BookItemViewWrapper and stores it on the row under tagKey. Later
 * calls reuse it by unbinding the old book and resetting the progress and cover views before
 * binding the new one. Each tile observes its Book, and update turns named events into view
 * refreshes posted to the UI thread through the Activity context. A book id of "0" gets a
 * placeholder tile instead of book details.
 */
package app.tabs;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.events.NamedPayload;
import app.util.Analytics;

import com.taldatra.openpage.R;
import com.taldatra.util.AppConstants2;
import com.taldatra.util.AppUtils;
import com.taldatra.util.DebugLog;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Subscription2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Every view change is posted with runOnUiThread on context cast to Activity, so the adapter must
 * be built with an Activity.
 */
public class BookAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Book> books;
	private String shelfType = "";
	private int itemLayoutId;
	private AppUtils helper;

	/**
	 * Key under which each row keeps its BookItemView; getView reads it back with the same key
	 * when the row is recycled.
	 */
	private int tagKey = -1;

	public BookAdapter(Context context, int itemLayoutId,
			ArrayList<Book> books,String shelfType) {
		this.itemLayoutId = itemLayoutId;
		this.context = context;
		this.books = books;
		helper = AppUtils.getInstance();
		this.shelfType = shelfType;
	}

	/**
	 * Only swaps the reference; the list redraws only after the caller calls notifyDataSetChanged.
	 */
	public void setBooks(ArrayList<Book> books) {
		this.books = books;
	}

	@Override
	public int getCount() {
		// A null list shows as zero rows rather than failing.
		return this.books == null ? 0 : this.books.size();
	}

	@Override
	public Object getItem(int position) {
		return books.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not follow a book when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		View row = convertView;
		BookItemView view;

		Book book = (Book)books.get(position);
		String bookId = book.getBookId();

		// With the wrapper passed as root, inflate attaches the layout to it and returns it, so
		// row and view are the same object; initViews can only find children after this.
		if (convertView == null) {
			view = new BookItemViewWrapper(this, context);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			
			row = inflater.inflate(itemLayoutId, view);
			view.initViews();

			row.setTag(tagKey,view);	

		} else {
			view = (BookItemView) row.getTag(tagKey);
			// A tile that last showed a placeholder has its normal views and backgrounds restored
			// first; if the new book is also "0", bind paints the placeholder again.
			if(view.book != null && view.book.getBookId().equals("0")) view.clearPlaceholder();
			// Stops the old book's events from repainting a row that now shows another book.
			view.unbind();
			view.progressLayout.setVisibility(View.GONE);
			// Shows the loader image until loadCover sets the new cover, so the old book's cover
			// is not briefly shown.
			view.coverImage.setImageResource(R.drawable.op2_loader_img);
			view.loaderProgress.setVisibility(View.GONE);
		}

		view.bind(book);
		
		// Placeholders have no download state, so only real books get their progress, overlay and
		// badge set here.
		if(!bookId.equals("0")) view.onDownloadStatusChanged(book.getDownloadStatus());


		// Tile clicks go to onItemClick, while the buttons inside the tile use itemClickListener
		// and onActionClick.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onItemClick(v);
			
			}
		});

		return row;
	}

	public void onItemClick(View v) {
		throw null;
	}

	public void onDownloadProgress(Integer b) {
		throw null;
	}
	
	public void onBookSelected(String bookId) {
		throw null;
	}
	
	public void onActionClick(View view) {
		throw null;
	}
	
	/**
	 * Shared by the more, cancel and download buttons and the borrow text; the tag set in bind or
	 * showPlaceholder tells them apart.
	 */
	View.OnClickListener itemClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			onActionClick(view);			
		}
	};

	/**
	 * One tile, filled by initViews after inflation, holding one Book at a time and observing it.
	 * It uses the adapter's context, helper and shelfType.
	 */
	class BookItemView extends RelativeLayout implements Observer {

		private Book book;
		private ImageView coverImage;
		private TextView nameText;
		private TextView authorText;
		private TextView expiryText;
		private TextView bookIdText;
		private ProgressBar listProgress;
		private RelativeLayout progressLayout;
		private RelativeLayout pendingInvitesLayout;
		private TextView pendingInvitesListText;
		private TextView pendingInvitesGridText;
		private ImageButton cancelButton;
		private ImageView subscriptionTag;
		private ImageView tagImage;
		private ImageView sampleTag;
		private ImageView downloadButton;
		private ImageView moreButton;
		private ProgressBar loaderProgress;
		private View background;
		private TextView borrowBooksText;
		private RelativeLayout listLayout = null;
		private RelativeLayout gridLayout = null;


		private FrameLayout itemImageLayout = null;
		private RelativeLayout moreLayout = null;

		/**
		 * Filled once in initViews, before any placeholder paint, so clearPlaceholder can rebuild
		 * the original backgrounds that showPlaceholder overwrites.
		 */
		private Drawable.ConstantState listBackground = null;
		private Drawable.ConstantState gridBackground = null;
		private Drawable.ConstantState imageLayoutBackground = null;
		private Drawable.ConstantState moreLayoutBackground = null;

		public BookItemView(Context context) {
			super(context);
		}

		/**
		 * Must run after the item layout is inflated into this view. The bringToFront calls keep
		 * the progress, download and tag overlays drawn above the cover.
		 */
		private void initViews () {

			this.coverImage = (ImageView)findViewById(R.id.item_image);
			
			this.coverImage.setImageResource(R.drawable.op2_loader_img);
			this.coverImage.setBackgroundColor(context.getResources().getColor(R.color.op2_transparent));
			// The cover starts dimmed; updateOverlay and updateBadge later decide whether it goes
			// to full opacity.
			this.coverImage.setAlpha((float) 0.2);
			
			this.nameText = (TextView) findViewById(R.id.txtbookname);
			this.authorText = (TextView) findViewById(R.id.txtbookauthor);
			this.expiryText = (TextView) findViewById(R.id.txtExpiryDate);
			this.pendingInvitesLayout = (RelativeLayout) findViewById(R.id.pendingInvitesLayout);
			this.pendingInvitesListText = (TextView) findViewById(R.id.txtPendingInvitesInListView);
			this.pendingInvitesGridText = (TextView) findViewById(R.id.txtPendingInvitesInGridView);
			this.moreButton = (ImageView) findViewById(R.id.img_popupwindow);
			this.bookIdText = (TextView)findViewById(R.id.txt_grid_bookid);

			this.listProgress= (ProgressBar)findViewById(R.id.progressBarListView);
			this.listProgress.bringToFront();

			this.loaderProgress = (ProgressBar)findViewById(R.id.progressBarLoader);
			this.progressLayout = (RelativeLayout)findViewById(R.id.progressBarLayout);
			this.progressLayout.bringToFront();

			this.downloadButton = (ImageView)findViewById(R.id.imgStartDownload);
			this.downloadButton.bringToFront();

			this.background = findViewById(R.id.viewBackground);

			this.cancelButton = (ImageButton)findViewById(R.id.imgBtnCancel);
			this.tagImage = (ImageView)findViewById(R.id.img_tag);
			this.tagImage.bringToFront();

			this.sampleTag = (ImageView)findViewById(R.id.sample_book_tag);			
			this.subscriptionTag = (ImageView)findViewById(R.id.subscription_tag);
			this.subscriptionTag.bringToFront();

			this.borrowBooksText = (TextView)findViewById(R.id.txtBorrowBooks);	
			
			this.itemImageLayout = (FrameLayout)findViewById(R.id.item_image_layout);
			this.moreLayout = (RelativeLayout)findViewById(R.id.layout_more_popup);
			
			this.listLayout = (RelativeLayout)findViewById(R.id.rl_list_adapter);
			this.gridLayout = (RelativeLayout)findViewById(R.id.grid_layout);
			
			this.listBackground = savedBackground(listLayout);
			this.gridBackground = savedBackground(gridLayout);
			this.imageLayoutBackground = savedBackground(itemImageLayout);
			this.moreLayoutBackground = savedBackground(moreLayout);
			
			context.getResources();
			
			sampleTag.setVisibility(View.GONE);

			progressLayout.bringToFront();

			applyRtlLayout();
			
		}
		
		private void applyRtlLayout() {
			// Only on API level 19 or lower and in a right-to-left locale, the list and grid
			// layouts get RTL direction and are turned 180 degrees about the Y axis; newer levels
			// are left unchanged.
			if (Build.VERSION.SDK_INT <= 19) {
				if(helper.isRtl(context)){
					if(listLayout != null){
						this.listLayout.setLayoutDirection(RelativeLayout.LAYOUT_DIRECTION_RTL);
						this.listLayout.setRotationY(180);
					}
					if(gridLayout != null){
						this.gridLayout.setLayoutDirection(RelativeLayout.LAYOUT_DIRECTION_RTL);
						this.gridLayout.setRotationY(180);
					}
					
					DebugLog.debug("layoutSupportRTLinLowerVersion in adapter",""+Build.VERSION.SDK_INT);
					
					
				}
				
			}
			
			
		}

		@Override
		public void update(Observable arg0, Object arg) {
			// arg must be a NamedPayload, and for "downloadStatusChanged" its payload must be an
			// Integer; other event names are ignored.
			NamedPayload payload = (NamedPayload)arg;
			String eventName = payload.name;

			if(eventName.equals("coverImageDownloaded")) {
				this.loadCover();
			}else if(eventName.equals("downloadStatusChanged")) {
				final Integer status = (Integer)payload.payload;
				// The analytics event is sent on the calling thread, before the UI work is posted.
				if(status == 1) Analytics.sendEventWithLabel("Bookshelf", "Book Download Success",this.book.getBookId());
				// The status comes from the download's timer thread; the tile's views change on the UI thread.
				Activity activity = (Activity)context;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// In a BookItemViewWrapper, onDownloadProgress forwards the status to the
						// adapter.
						onDownloadStatusChanged(status);
						onDownloadProgress(status);
					}
				});
			}else if(eventName.equals("READ_STATUS_CHANGED")) {
				updateReadStatus();
			}
		}

		/**
		 * Reads the book's values on the calling thread and applies them to the views in one
		 * posted UI task. year holds the Date year, which counts from 1900, of the start date of
		 * the subscription matching shelfType, or 0 when there is no such subscription.
		 */
		private void bindBookDetails(Book book){



			final String bookId = book.getBookId();
			final String title = book.getTitle();
			book.getAuthor();
			final String testPlanYear = book.getTestPlanYear();
			final String startDate;
			final int pendingInvites = book.getPendingInvites();
			int bookDownloadYear = 0;

			Subscription2 sub = book.findSubscriptionById(shelfType);

			if(sub != null){
				startDate = sub.getStartDate();
				bookDownloadYear = AppUtils.getInstance().parseDate(startDate).getYear();
			}

			final int year = bookDownloadYear;

			Activity activity = (Activity)context;
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					moreButton.setVisibility(View.VISIBLE);

					if(nameText!=null)
					{
						updateTitle();
					}

					// The pending-invites row shows only when version is 2 and the count is above
					// zero; in both branches the author field is set to the test-plan year.
					if(AppConstants2.version == 2)
					{
						if(pendingInvites>0&&pendingInvitesLayout!=null)
						{
							if(pendingInvitesListText != null){
								pendingInvitesLayout.setVisibility(View.VISIBLE);
								pendingInvitesListText.setText(pendingInvites+" "+getResources().getString(R.string.op2_BOOKSHELF_PENDING_INVITES));
							}
							if(pendingInvitesGridText != null){
								pendingInvitesGridText.setText(pendingInvites+"");
							}
						}else{

							if(pendingInvitesLayout!=null)
								pendingInvitesLayout.setVisibility(View.GONE);
						}

						if(authorText!=null)
							authorText.setText(testPlanYear);
					}
					else{
						if(pendingInvitesLayout!=null)
							pendingInvitesLayout.setVisibility(View.GONE);

						if(authorText!=null)
							authorText.setText(testPlanYear);

					}

					// Library shelves never show expiry text, and nothing changes when no
					// subscription matches shelfType.
					if(expiryText!=null&&!shelfType.equals("library"))
					{
						String licenseId = getLicenseId();

						if(!licenseId.equals("")){
							Date date = AppUtils.getInstance().parseDate(licenseId);
							String formatedDate = formatExpiry(date);


							// With a start in 2020 (year 120) and an expiry in 2030 (year 130),
							// the gap is 10, so the text is shown unless it contains "2599". With
							// a gap over 50, organization and "eReader 1.0" shelves hide it.
							if((date.getYear() - year) > 50 ) {

								if(shelfType.equals("organization") || shelfType.equals("eReader 1.0")) {
									expiryText.setVisibility(GONE);
								}else if(!formatedDate.contains("2599")) {
									expiryText.setVisibility(View.VISIBLE);
									expiryText.setText(formatedDate);
								}else {
									expiryText.setVisibility(GONE);	
								}

							}else if(!formatedDate.contains("2599")){
								expiryText.setVisibility(View.VISIBLE);
								expiryText.setText(formatedDate);
							}else{
								expiryText.setVisibility(GONE);						
							}

						}				

					}
					// "eReader 1.0" shelves hide the more button and the tag image whatever was
					// set above.
					if(shelfType.equals("eReader 1.0")){
						moreButton.setVisibility(INVISIBLE);
						tagImage.setVisibility(GONE);
					}


					if(bookIdText!=null)
						bookIdText.setText(title);
				}
			});


			// These listeners are set on the calling thread; the tags from bind let onActionClick
			// tell the buttons and books apart.
			moreButton.setOnClickListener(itemClickListener);
			cancelButton.setOnClickListener(itemClickListener);

			this.downloadButton.setOnClickListener(itemClickListener);
			this.coverImage.setTag(bookId);
		}

		
		/**
		 * Posts a task that shows the progress layout in state 3, with the list progress and
		 * cancel button visible. A second task animates the bar to b over one second. A later
		 * setLayoutState call by the same caller runs after this and can hide it again.
		 */
		private void animateProgress(final Integer b){
			this.setLayoutState(0, 3);

			Activity activity = (Activity)context;
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ObjectAnimator animation = ObjectAnimator.ofInt(listProgress, "progress",b);
					
					animation.setDuration(1000);
					animation.setInterpolator(new DecelerateInterpolator());
					animation.start();

				}
			});
		}

		/**
		 * The first match wins: book status 3 gives "revokedBook", then an expired subscription of
		 * shelfType gives "expired", then update-required type 1 or 2 gives "outdated". A null
		 * subscription list returns "" before the outdated check.
		 */
		private String getBookStatus() {
			
			if(book.getBookStatus() == 3) {
				return "revokedBook";
			}else {
				ArrayList<Subscription2> subs = book.getSubscriptions();

				if(subs == null) return "";
				
				for(int i=0;i<subs.size();i++) {
					Subscription2 sub = subs.get(i);				
					if(sub.getType().equals(shelfType)&&sub.getStatus().equals("expired")) {
						return "expired";
					}
				}

				int updateOn = book.getUpdateRequiredOnType();

				if(updateOn == 1 || updateOn == 2) {
					return "outdated";
				}

			}
			
			return "";
		}
		/**
		 * Returns the expiry of the first subscription whose type equals shelfType, or "" when
		 * none matches.
		 */
		private String getLicenseId() {
			
			ArrayList<Subscription2> subs = book.getSubscriptions();
			for(int i=0;i<subs.size();i++) {
				Subscription2 sub = subs.get(i);				
				if(sub.getType().equals(shelfType)) {
					return sub.getExpiry();
				}
			}
			return "";
		}


		private String getCoverUrl() {
			return book.getCoverUrl();
		}


		/**
		 * Full opacity with the background hidden happens only for download status 1 with no
		 * problem status; every other case dims the cover to 0.2 and shows the background.
		 */
		private void updateOverlay() {
			if(book.getDownloadStatus() == 1){
				String status = getBookStatus();
				if(status.equals("revokedBook") || status.equals("expired") || status.equals("outdated")){
					background.setVisibility(View.VISIBLE);
					coverImage.setAlpha((float)0.2);

				}else{
					background.setVisibility(View.GONE);
					coverImage.setAlpha((float)1.0);
				}
			}else{
				background.setVisibility(View.VISIBLE);
				coverImage.setAlpha((float)0.2);
			}
		}

		/**
		 * Clears the tag image on the UI thread, then refreshes the badge from the current status.
		 */
		private void updateReadStatus(){

			Integer downloadStatus = book.getDownloadStatus();
			context.getResources();

			if(downloadStatus==0||downloadStatus==4)
			{
			}
			else if(downloadStatus==1)
			{
			}

			Activity activity = (Activity)context;
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					tagImage.setImageDrawable(null);
				}
			});
			updateBadge();
		}

		/**
		 * Revoked and expired books hide the download button and outdated ones show it; with no
		 * status, the button keeps its visibility. Visibility is set on the calling thread, while
		 * the badge image is set in a posted task.
		 */
		private void updateBadge(){

			String status = getBookStatus();
			Resources res = context.getResources();
			Drawable drawable = null;

			if(status.equals("revokedBook"))
			{
				drawable = res.getDrawable(R.drawable.op2_revoked_badge);
				this.downloadButton.setVisibility(View.GONE);
			}
			else if(status.equals("expired"))
			{				
				drawable = res.getDrawable(R.drawable.op2_expired_badge);
				this.downloadButton.setVisibility(View.GONE);
			}else if(status.equals("outdated")) {
				drawable = res.getDrawable(R.drawable.op2_outdated_badge);
				this.downloadButton.setVisibility(View.VISIBLE);
			}

			final Drawable currentBadge = drawable;

			Activity activity = (Activity)context;

			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					subscriptionTag.setImageDrawable(currentBadge);

					// A null badge clears the tag but leaves the dimming as updateOverlay set it.
					if(currentBadge != null) {
						background.setVisibility(View.VISIBLE);
						coverImage.setAlpha((float)0.2);
					}
				}
			});


			// Only on the "portal" shelf, when the book has an active portal, the sample badge is
			// shown.
			if(shelfType.equals("portal"))
			{
				if(book.hasActivePortal())
				{
					sampleTag.setVisibility(View.VISIBLE);					
					final Drawable badge = res.getDrawable(R.drawable.op2_badge_sample);

					activity = (Activity)context;
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							sampleTag.setImageDrawable(badge);
						}
					});
				}
			}
		}

		/**
		 * Hides the book's views and shows the borrow text instead, tagged with the placeholder's
		 * book id, with grey backgrounds and dotted borders. clearPlaceholder undoes the
		 * visibility and background parts.
		 */
		private void showPlaceholder() {

			Activity activity = (Activity)context;
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					if(coverImage!=null)
						coverImage.setVisibility(View.GONE);

					if(pendingInvitesLayout!=null)
					{
						if(AppConstants2.version!=1&&book.getPendingInvites()>0){
							pendingInvitesLayout.setVisibility(View.VISIBLE);
						}else{
							pendingInvitesLayout.setVisibility(View.GONE);
						}
					}
					if(authorText!=null)
						authorText.setVisibility(View.GONE);

					if(expiryText!=null)
						expiryText.setVisibility(View.INVISIBLE);

					if(moreButton!=null)
						moreButton.setVisibility(View.INVISIBLE);

					if(listProgress!=null)
						listProgress.setVisibility(View.GONE);

					if(loaderProgress!=null)
						loaderProgress.setVisibility(View.GONE);

					if(subscriptionTag!=null)
						subscriptionTag.setVisibility(View.GONE);

					if(progressLayout!=null)
						progressLayout.setVisibility(View.GONE);

					if(cancelButton!=null)
						cancelButton.setVisibility(View.GONE);

					if(tagImage!=null)
						tagImage.setVisibility(View.GONE);

					if(nameText!=null)
						nameText.setVisibility(View.GONE);

					borrowBooksText.setVisibility(View.VISIBLE);
					borrowBooksText.setOnClickListener(itemClickListener);
					borrowBooksText.setTag(book.getBookId());
					borrowBooksText.setTextColor(Color.rgb(126, 126, 127));

					// The grid layout is painted grey only when both the image and more layouts
					// exist.
					if(itemImageLayout != null && moreLayout != null) {
						itemImageLayout.setBackgroundColor(Color.rgb(234, 234, 234));
						moreLayout.setBackgroundColor(Color.rgb(234, 234, 234));
						gridLayout.setBackgroundColor(Color.rgb(234, 234, 234));
					}

					RelativeLayout progressBar = moreLayout;
					

					if(listLayout != null) {
						listLayout.setBackgroundColor(Color.rgb(234, 234, 234));
						// The dotted-border resource replaces the grey colour set just before as
						// the list background.
						listLayout.setBackgroundResource(R.drawable.op2_dotted_border);
					}

					if(gridLayout != null ){						
						gridLayout.setBackgroundResource(R.drawable.op2_dotted_border);
					}
				}

			});

		}

		/**
		 * Returns null for a missing view or a view with no background, and restoreBackground
		 * treats that as "no background".
		 */
		private Drawable.ConstantState savedBackground(View v) {
			Drawable d = v == null ? null : v.getBackground();
			return d == null ? null : d.getConstantState();
		}

		private void restoreBackground(View v, Drawable.ConstantState state) {
			// newDrawable gives each restore its own Drawable instance built from the saved state.
			if(v != null) v.setBackgroundDrawable(state == null ? null : state.newDrawable());
		}

		/**
		 * Undoes the view changes made by showPlaceholder so the row can show a real book.
		 */
		private void clearPlaceholder() {
			coverImage.setVisibility(View.VISIBLE);
			if(nameText!=null) nameText.setVisibility(View.VISIBLE);
			if(authorText!=null) authorText.setVisibility(View.VISIBLE);
			borrowBooksText.setVisibility(View.GONE);
			restoreBackground(listLayout, listBackground);
			restoreBackground(gridLayout, gridBackground);
			restoreBackground(itemImageLayout, imageLayoutBackground);
			restoreBackground(moreLayout, moreLayoutBackground);
		}

		public void unbind() {
			// Stops the current book's events from updating this tile.
			if(this.book!=null) this.book.deleteObserver(this);
		}

		/**
		 * Tags the tile and its buttons with the book id, for example "cancelBtn_" plus the id, so
		 * click handlers can find the book. Real books are observed, filled in and given their
		 * cover and badge; id "0" gets the placeholder.
		 */
		public void bind(Book book) {
			this.book = book;
			String bookId = book.getBookId();

			setTag(bookId);

			if(this.moreButton != null )
				this.moreButton.setTag("moreBtn_" + bookId);

			this.cancelButton.setTag("cancelBtn_" + bookId);
			this.downloadButton.setTag("downloadBtn_" + bookId);

			if(!bookId.equals("0")) {
				if(this.book!= null ){
					// Removing before adding keeps this tile registered at most once with the
					// book.
					this.book.deleteObserver(this);
					this.book.addObserver(this);
				}
				this.bindBookDetails(book);			
				// Hides the progress layout in state 0; getView then applies the book's own
				// download status.
				this.setLayoutState(8, 0);

				this.loadCover();          
				this.updateReadStatus();



			}else{
				this.showPlaceholder();
			}		
		}
		/**
		 * On phones, titles over 61 characters are cut: an 80-character title becomes its first 61
		 * characters plus "...", 64 in all, over three lines. Shorter phone titles keep their text
		 * and line count. Tablets always use three lines with an end ellipsis.
		 */
		public void updateTitle()
		{
			nameText.setText(book.getTitle());
			if(!getResources().getBoolean(R.bool.op2_isTablet))
			{
				if(nameText.getText().length()>61)
				{
					String _title = nameText.getText().toString();
					_title = _title.substring(0, 61);
					_title += "...";
					nameText.setText(_title);
					nameText.setLines(3);

				}
			}else{
				nameText.setLines(3);
				nameText.setEllipsize(TextUtils.TruncateAt.END);
			}
		}
		/**
		 * Dates before now use the expired-on text and later dates use expires-on. The date
		 * follows in "dd MMM yyyy" form, in English for right-to-left locales and in the default
		 * locale otherwise.
		 */
		private String formatExpiry(Date expiryDate) {
			Boolean hasExpiry = (expiryDate.before(new Date()));

			String retVal;

			if(hasExpiry)
				retVal = getResources().getString(R.string.op2_BOOKSHELF_EXPIRED_ON);
			else
				retVal = getResources().getString(R.string.op2_BOOKSHELF_EXPIRES_ON);

			if (expiryDate != null) {
				
				Locale locale;
				if(helper.isRtl(context)) {
					locale = Locale.ENGLISH;
				}else {
					locale = Locale.getDefault();
				}

				SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy",locale);	

				return retVal + " " + f.format(expiryDate);
			} else {
				return "";
			}

		}

		/**
		 * visibilty is a View visibility value, where 0 is VISIBLE and 8 is GONE; b is a state for
		 * updateProgressVisibility. Both are applied together in one posted UI task.
		 */
		private void setLayoutState(final Integer visibilty,Integer b) {
			final int currentVisibility = this.progressLayout.getVisibility();
			final Integer progressState = b;
			Activity activity = (Activity)context;
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					progressLayout.setVisibility(visibilty);
					updateProgressVisibility(progressState);
				}
			});
		}

		private void updateProgressVisibility(int progressState) {			
			// States -1, 0, 1 and 4 hide the list progress, cancel button and loader. State 2
			// shows only the loader, state 3 shows the list progress and cancel button, and any
			// other value leaves them unchanged.
			switch (progressState) {
			case -1:
			case 0:
			case 1:  
				this.listProgress.setVisibility(View.GONE);
				this.cancelButton.setVisibility(View.GONE);
				this.loaderProgress.setVisibility(View.GONE);
				break;
			case 2:
				this.listProgress.setVisibility(View.GONE);
				this.cancelButton.setVisibility(View.GONE);
				this.loaderProgress.setVisibility(View.VISIBLE);
				break;
			case 3:
				this.listProgress.setVisibility(View.VISIBLE);
				this.cancelButton.setVisibility(View.VISIBLE);
				this.loaderProgress.setVisibility(View.GONE);
				break;
			case 4:
				this.listProgress.setVisibility(View.GONE);
				this.cancelButton.setVisibility(View.GONE);
				this.loaderProgress.setVisibility(View.GONE);
				break;

			default:
				break;
			}
		}


		/**
		 * Every case first runs animateProgress and then mostly overrides it. For status 1, the
		 * state-3 task is followed by setLayoutState(8, 1), so the tile ends with the progress
		 * hidden. Only status 3 skips setLayoutState, so the progress bar and cancel button stay
		 * visible. Unlisted values change nothing.
		 */
		private void onDownloadStatusChanged(Integer status) {
			Log.d("Download 5", "status in AdapterBookshelf ="+status);
			switch (status) {
			case -1:
			case 0:
				this.downloadButton.setVisibility(View.VISIBLE);			
				animateProgress(this.book.getSortOrder());
				this.setLayoutState(8,0);
				this.updateOverlay();
				this.updateReadStatus();

			break;

			case 1:
				this.downloadButton.setVisibility(View.GONE);
				animateProgress(this.book.getSortOrder());
				this.setLayoutState(8,1);
				this.updateOverlay();
				this.updateReadStatus();

			break;

			case 2:
				animateProgress(this.book.getSortOrder());
				this.setLayoutState(0, 2);
				this.updateOverlay();
				this.updateReadStatus();
				this.downloadButton.setVisibility(View.GONE);
				
			break;
			case 3:
				
				this.downloadButton.setVisibility(View.GONE);
				
				animateProgress(this.book.getSortOrder());
				this.updateOverlay();
				
			break;
			case 4:
				this.downloadButton.setVisibility(View.VISIBLE);			
				animateProgress(this.book.getSortOrder());
				this.setLayoutState(8,0);
				this.updateOverlay();
				this.updateReadStatus();
				
			break;

			}
		}



		public void loadCover() {
			String coverImagePath = this.getCoverUrl();


			if(coverImagePath.indexOf("http://")!=-1||coverImagePath.indexOf("https://")!=-1)
			{
				onBookSelected(this.book.getBookId());
			}

			else
			{
				final int width = (int)context.getResources().getDimensionPixelSize(R.dimen.op2_library_grid_width);
				final int height = (int)context.getResources().getDimensionPixelSize(R.dimen.op2_library_grid_height);

				// The bitmap is decoded on the calling thread, scaled to the grid tile size, with
				// the no-cover image as fallback; only setting it is posted to the UI thread.
				final Bitmap cover = helper.loadScaledBitmap(coverImagePath, context,R.drawable.op2_no_cover,width,height);

				Activity activity = (Activity)context;

				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						coverImage.setImageBitmap(cover);
					}
				});

			}		

		}

		/**
		 * No-op by default; BookItemViewWrapper overrides it to reach the adapter.
		 */
		public void onDownloadProgress(Integer b) {}
	}

}
