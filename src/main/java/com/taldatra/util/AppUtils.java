package com.taldatra.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.taldatra.openpage.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;

/**
 * Holds shared helpers behind one lazily created instance. Whichever of createInstance or
 * getInstance runs first creates it, and later calls reuse it.
 */
public class AppUtils {

    private static AppUtils instance = null;

    public static void createInstance() {
        if (instance == null) {
            instance = new AppUtils();
        }
    }

    public static AppUtils getInstance() {
        if (instance == null) {
            instance = new AppUtils();
        }
        return instance;
    }

    /**
     * Get the screen density of the device
     */
    public float getScreenDensity(Activity ctx) {
        DisplayMetrics metrics = new DisplayMetrics();
        ctx.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.density;
    }

    /**
     * Compute a good size scaled to fit into the given required dimensions width and height
     * maintaining the aspect ratio.
     *
     * @param actualWidth    - actual width of the image
     * @param actualHeight   - actual height of the image
     * @param requiredWidth  - required width of the scaled image
     * @param requiredHeight - required height of the scaled image
     * @return array of optimal size of the scaled image (WIDTH - index 0 and HEIGHT - index 1).
     */
    public int[] computeScaledSize(int actualWidth, int actualHeight, int requiredWidth, int requiredHeight) {
        int[] imageScaledSize = new int[2];
        // Only the longer side of the image is checked against the larger required side. If it
        // fits, the image keeps its own size and is never scaled up.
        int maxImageSize = requiredHeight > requiredWidth ? requiredHeight : requiredWidth;
        if (Math.max(actualWidth, actualHeight) <= maxImageSize) {
            imageScaledSize[0] = actualWidth;   // image width
            imageScaledSize[1] = actualHeight;  // image height
            return imageScaledSize;
        }
        // The side with the larger ratio is pinned to its required size, and the other side is
        // divided by the same ratio. Example: 2000x1000 into 500x500 gives ratios 4 and 2, so the
        // result is 500x250.
        float widthRatio = actualWidth / (float) requiredWidth;
        float heightRatio = actualHeight / (float) requiredHeight;
        if (widthRatio > heightRatio) {
            imageScaledSize[0] = requiredWidth;
            imageScaledSize[1] = (int) (actualHeight / (double) widthRatio);
        } else {
            imageScaledSize[0] = (int) (actualWidth / (double) heightRatio);
            imageScaledSize[1] = requiredHeight;
        }
        return imageScaledSize;
    }

    /**
     * This method set grid view height based on children views.
     *
     * @param gridView   - grid view for which height to be set
     * @param gridColumn - grid column count
     */
    public void setGridViewHeight(GridView gridView, int gridColumn) {
        ListAdapter mListAdapter = gridView.getAdapter();
        if (mListAdapter == null) {
            return;
        }

        // Sums the measured heights of the first gridColumn adapter items on top of 10 px. The
        // adapter must hold at least gridColumn items.
        int totalHeight = 10; // initialized with padding value

        for (int i = 0; i < gridColumn; i++) {
            View mView = mListAdapter.getView(i, null, gridView);
            if (mView instanceof ViewGroup) {
                // WRAP_CONTENT params let an UNSPECIFIED measure report the item's natural height.
                mView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            mView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalHeight += mView.getMeasuredHeight();
        }
        ViewGroup.LayoutParams mParams = gridView.getLayoutParams();
        mParams.height = totalHeight;
        gridView.setLayoutParams(mParams);
    }

    /**
     * Checks the activation state using the application context.
     *
     * @param context - activity context
     * @return true if activated otherwise false
     */
    public boolean hasActivation(Activity context) {
        return ActivationChecker.isActivated(context.getApplicationContext());
    }

    /**
     * load scaled bitmap from image file path.
     * otherwise use default resource.
     *
     * @param path              location of the image file
     * @param context           android context
     * @param default_thumb_res default resource id of the image
     * @return image bitmap
     */
    public Bitmap loadScaledBitmap(String path,
                                   Context context,
                                   int default_thumb_res,
                                   int REQ_IMAGE_WIDTH,
                                   int resizeWidth) {
        Bitmap bm = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
            // Bounds-only pass. decodeFile returns no pixels here and only fills outWidth and
            // outHeight, which both sizing calls below read.
            options.inJustDecodeBounds = true;

            bm = BitmapFactory.decodeFile(path, options);
            // Compute scaled size maintaining the aspect ratio.
            int[] scaledSize = computeScaledSize(options.outWidth, options.outHeight, REQ_IMAGE_WIDTH, resizeWidth);
            // The power-of-two sample size cuts memory while decoding, and createScaledBitmap then
            // produces the exact size. resizeWidth is used as the required height in both calls.
            options.inSampleSize = calculateInSampleSize(options, REQ_IMAGE_WIDTH, resizeWidth);
            options.inJustDecodeBounds = false;

            bm = BitmapFactory.decodeFile(path, options);
            // The decode yields null when the file is missing or can't be decoded, and the default
            // resource is used instead.
            if (bm == null) {
                bm = BitmapFactory.decodeResource(context.getResources(), default_thumb_res);
            } else {
                bm = Bitmap.createScaledBitmap(bm, scaledSize[0], scaledSize[1], true);
            }
        } catch (OutOfMemoryError o) {
            o.printStackTrace();

            //if bitmap size is too large then out of memory problem will happen so to resolve it
            //grab(request) the garbage collector to collect
            System.gc();
            try {
                bm = BitmapFactory.decodeFile(path);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }

        return bm;
    }

    /**
     * load the scaled bitmap from an image and downsize the memory when loading the image so that we
     * can set appropriate size and it will load faster in the ImageView and no memory issues.
     *
     * @param options   - Creates a new set of options object which is used for configuration of
     *                  pixel data.
     * @param reqWidth  - require image width of the image
     * @param reqHeight - require image height of the image
     * @return calculation of InSampleSize depending on reqWidth & reqHeight given
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Example: a 4000x3000 image with 500x500 requested has halves 2000x1500. The loop doubles
        // to 2, then to 4, then stops because 2000/4 = 500 is not > 500. The result is 4, so
        // 1000x750 is decoded.
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Returns the OS version.
     *
     * @return OS version
     */
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns the status bar height.
     *
     * @param activity - activity context
     * @return status bar position top.
     */
    public int getStatusBarHeight(Activity activity) {
        Rect rectangle = new Rect();
        Window window = activity.getWindow();
        // The top of the visible display frame is the space taken above the app window, which is
        // read here as the status bar height.
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight = rectangle.top;

        return statusBarHeight;
    }

    /**
     * Saves the app version code.
     *
     * @param context - activity context
     */
    public void saveAppVersion(Context context) {
        try {
            // Stored in the preferences file named after the package under "appVersion". On any
            // failure the error is printed and nothing is stored.
            SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("appVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Text file reader
     */
    public String readFileText(String path) {
        // Returns null for a null or blank path, or when reading fails.
        if (path == null || path.trim().length() <= 0) {
            return null;
        }
        String fileText = null;

        try {
            File file = new File(path);
            FileInputStream stream = new FileInputStream(file);
            // The buffer is sized from file.length() and filled by a single read, so an empty file
            // yields "".
            byte[] buffer = new byte[(int) file.length()];

            int len = stream.read(buffer);

            fileText = new String(buffer, 0, len, java.nio.charset.StandardCharsets.UTF_8);

            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return fileText;
    }

    /**
     * Write content to any file
     */
    public void writeFile(String path, String content) {
        File file = new File(path);
        // Writes only when the file already exists, replacing its contents. A missing file is left
        // uncreated. The bytes use the platform default charset.
        if (file.exists()) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                fos.write(content.getBytes());
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Set selected language
     *
     * @param mContext  retrieves context from public variable or current activity
     * @param languages retrieves the language ISO code
     */
    public void setLanguage(Context mContext, String languages) {
        Locale mLocale = new Locale(languages);
        // Changes the process-wide default locale as well as this context's resources. The layout
        // direction follows the locale, so an RTL language makes isRtl return true.
        Locale.setDefault(mLocale);
        Configuration mConfig = new Configuration();
        mConfig.locale = mLocale;
        mConfig.setLayoutDirection(mLocale);
        mContext.getResources().updateConfiguration(mConfig, null);
        SharedPreferences mPreferences = mContext.getSharedPreferences("languageSelected", Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPreferences.edit();
        // Saved under the same file and key that getSelectedLanguage reads.
        mEditor.putString("languageSelected", languages);
        mEditor.commit();
    }

    /**
     * Get the system Android ID
     *
     * @param mContext retrieves context from public variable or current activity
     * @return System Android ID
     */
    public String getAndroidId(Context mContext) {
        // String concatenation turns a null ID into the text "null", so this never returns null.
        return "" + Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the saved sort type.
     */
    public String getSortType(Context context) {
        String sortType;
        SharedPreferences mPreferences = context.getSharedPreferences("sortType", Context.MODE_PRIVATE);
        sortType = mPreferences.getString("sortType", "");
        return sortType;
    }

    // Checks for a TR10CS1 device running API level 17
    public boolean isTr10Cs1Device() {
        return Build.PRODUCT.contains("TR10CS1") && Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * Restarts the app from its launch activity and ends the current process.
     */
    public void restartApp(Context context) {
        // Requires the package to have a launch activity; otherwise the intent is null. The flags
        // clear the existing task, and the start request is sent before System.exit ends the
        // process. That resets all static state, including the shared instance.
        Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(mStartActivity);
        System.exit(0);
    }

    /**
     * Compare the feed saved date with current date.
     *
     * @param feedCreatedDate will retrieve feed created date.
     * @return comparing value
     */
    public String compareWithNow(long feedCreatedDate) {
        // Callers compare against these exact strings. Equality means the same millisecond.
        long now = new Date().getTime();
        if (feedCreatedDate > now) {
            return "isGreater";
        } else if (feedCreatedDate < now) {
            return "isLesser";
        } else {
            return "isEqual";
        }
    }

    /**
     * Check if RTL is enabled or not
     *
     * @param context - activity context
     * @return true if rtl is enabled otherwise false
     */
    public boolean isRtl(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Parses the given date string
     */
    public Date parseDate(String mDate) {
        //Sun Aug 18 2019 11:00:03
        DateFormat mDateFormat = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss", Locale.US);

        Date mFormatedDate = null;
        try {
            mFormatedDate = mDateFormat.parse(mDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mFormatedDate;
    }

    /**
     * Returns the Epoch(long) value for the date parsed
     */
    public long parseDateToMillis(String mDate) {
        Date mDateData = parseDate(mDate);
        return mDateData != null ? mDateData.getTime() : 0L;
    }

    /**
     * Returns the date given for timezone
     */
    private Date parseZonedDate(String mDate) {
        //sample input - Sun Aug 18 2019 11:00:03 GMT+0530 (IST)
        DateFormat mDateFormat = new SimpleDateFormat("EEE MMM dd yyyy kk:mm:ss ZZZZ", Locale.US);
        Date mFormatedDate = null;
        try {
            mFormatedDate = mDateFormat.parse(mDate);
        } catch (Exception p) {
            mFormatedDate = null;
        }
        return mFormatedDate;
    }

    /**
     * Returns the Epoch(long) value for the date parsed
     */
    public long parseZonedDateToMillis(String mDate) {
        Date mDateData = parseZonedDate(mDate);
        return mDateData != null ? mDateData.getTime() : 0L;
    }

    /**
     * Returns the current date and time formatted as text
     */
    public static String getCurrentDateString() {
        // Uses the US locale so names stay English whatever the app language. The year comes last
        // here, so this text does not match the pattern parseDate expects.
        return new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZ yyyy", Locale.US).format(Calendar.getInstance().getTime());
    }

    public boolean isValidEmail(CharSequence target) {
        // Null or empty input is false before the pattern is tried.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Get Selected Language from shared preferences
     *
     * @param mContext - get context for shared preferences
     * @return selected language string format
     */
    public String getSelectedLanguage(Context mContext) {
        String mSelectedLanguage;
        SharedPreferences mPreferences = mContext.getSharedPreferences("languageSelected", Context.MODE_PRIVATE);
        String[] mArrLanguage = mContext.getResources().getStringArray(R.array.language);
        Resources mRes = mContext.getResources();

        // The default used when nothing is saved depends on the first entry of R.array.language.
        // That array needs at least two entries. A saved value always wins. With no match and
        // nothing saved the result is "".
        if (mArrLanguage != null && mArrLanguage.length >= 2 && mArrLanguage[0].toLowerCase().equals(mRes.getString(R.string.op2_BOOKSHELF_LANGUAGE_VIETNAMESE))) {
            mSelectedLanguage = mPreferences.getString("languageSelected", "vi");
        } else if (mArrLanguage != null && mArrLanguage.length >= 2 && mArrLanguage[0].toLowerCase().equals(mRes.getString(R.string.op2_JAPANESE))) {
            mSelectedLanguage = mPreferences.getString("languageSelected", "ja");
        } else if (mArrLanguage != null && mArrLanguage.length >= 2 && mArrLanguage[0].toLowerCase().equals(mRes.getString(R.string.op2_BOOKSHELF_LANGUAGE_ARABIC))) {
            mSelectedLanguage = mPreferences.getString("languageSelected", "ar");
        } else
            mSelectedLanguage = mPreferences.getString("languageSelected", "");
        return mSelectedLanguage;
    }

    /**
     * Get the time elapsed since the given date
     *
     * @param crDate   the old date
     * @param mContext context for string resources
     * @return the elapsed time in its largest unit, or an empty string if the date can't be parsed
     */
    public static String getTimeAgo(String crDate, Context mContext) {
        DateFormat dateFormat = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss", Locale.US);
        Date created = null;
        try {
            created = dateFormat.parse(crDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Date specificDate = new Date();
        if (created != null) {
            long numSeconds;
            long numMinutes;
            long numHours;
            long numDays;
            long numYears;
            long diff = specificDate.getTime() - created.getTime();
            if (diff <= 0) {
                // A creation time at or after now is shown as zero seconds.
                return "0 " + mContext.getResources().getString(R.string.op2_COMMON_SECONDS);
            }
            // Only the largest non-zero unit is returned. Example: a diff of 90,000,000 ms is 1
            // day, so it shows 1 day. A diff of 3,700,000 ms shows 1 hour. Years count 365-day
            // blocks.
            numSeconds = (diff / 1000) % 60;
            numMinutes = (diff / (60 * 1000)) % 60;
            numHours = (diff / (60 * 60 * 1000)) % 24;
            numDays = diff / (24 * 60 * 60 * 1000);
            numYears = numDays / 365;
            if (numYears >= 1) {
                return numYears + " " + mContext.getResources().getString(R.string.op2_COMMON_YEARS);
            } else if (numDays >= 1) {
                return numDays + " " + mContext.getResources().getString(R.string.op2_COMMON_DAYS);
            } else if (numHours > 0 && numHours < 24) {
                return numHours + " " + mContext.getResources().getString(R.string.op2_COMMON_HOURS);
            } else if (numMinutes > 0 && numMinutes < 60) {
                return numMinutes + " " + mContext.getResources().getString(R.string.op2_COMMON_MINUTES);
            } else {
                return numSeconds + " " + mContext.getResources().getString(R.string.op2_COMMON_SECONDS);
            }
        }
        return "";
    }


    /**
     * Loads helps screen status.
     *
     * @param context - application context
     * @return true if help overlay has been shown already other wise false
     */
    public static boolean isHelpOverlayShown(Context context) {
        SharedPreferences mPreferences = context
                .getSharedPreferences("HELP_OVERLAY_DISPLAY_SCREEN_PREFERNCE", Context.MODE_PRIVATE);
        return mPreferences.getBoolean("HELP_OVERLAY_DISPLAY_SCREEN_PREFERNCE_VALUE", false);
    }

    /**
     * Saves helps screen status.
     *
     * @param context - application context
     * @param shown   - whether the help overlay has been shown
     */
    public static void setHelpOverlayShown(Context context, boolean shown) {
        SharedPreferences.Editor mEditor = context
                .getSharedPreferences("HELP_OVERLAY_DISPLAY_SCREEN_PREFERNCE", Context.MODE_PRIVATE).edit();
        mEditor.putBoolean("HELP_OVERLAY_DISPLAY_SCREEN_PREFERNCE_VALUE", shown);
        mEditor.commit();
    }

    /**
     * Loads helps screen status of bookshelf.
     *
     * @param context - application context
     * @return true if help overlay has been shown already other wise false
     */
    public static boolean isBookshelfHelpShown(Context context) {
        SharedPreferences mPreferences = context.getSharedPreferences("HELP_OVERLAY_BOOKSHELFDISPLAY_SCREEN_PREFERNCE", Context.MODE_PRIVATE);
        return mPreferences.getBoolean("HELP_OVERLAY_BOOKSHELFDISPLAY_SCREEN_PREFERNCE_VALUE", false);
    }

    /**
     * Saves helps screen status of bookshelf.
     *
     * @param context - application context
     * @param shown   - whether the bookshelf help overlay has been shown
     */
    public static void setBookshelfHelpShown(Context context, boolean shown) {
        SharedPreferences.Editor mEditor = context
                .getSharedPreferences("HELP_OVERLAY_BOOKSHELFDISPLAY_SCREEN_PREFERNCE", Context.MODE_PRIVATE).edit();
        mEditor.putBoolean("HELP_OVERLAY_BOOKSHELFDISPLAY_SCREEN_PREFERNCE_VALUE", shown);
        mEditor.commit();
    }

    /**
     * Check if plan ID exist or not
     *
     * @param context context for shared preferences
     * @return true if plan ID exist otherwise false
     */
    public static boolean hasPlanId(Context context) {
        SharedPreferences mPreferences = context.getSharedPreferences("subjectFilter", Context.MODE_PRIVATE);
        // A missing or empty planId counts as absent.
        return !mPreferences.getString("planId", "").equals("");
    }

    // This method will put default boolean to preference manager
    public static boolean putDefaultBoolean(Context context, String key, boolean mValue) {
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isCommit = false;
        // Returns the result of the synchronous commit. It is false when preferences are
        // unavailable or the write fails.
        if (mPref != null) {
            SharedPreferences.Editor mEditor = mPref.edit();
            mEditor.putBoolean(key, mValue);
            isCommit = mEditor.commit();
        }
        return isCommit;
    }

    // This method will get default boolean from preference manager
    public static boolean getDefaultBoolean(Context context, String key, boolean mDefaultValue) {
        boolean mCurrentVal;
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
        if (mPref != null) {
            mCurrentVal = mPref.getBoolean(key, mDefaultValue);
        } else {
            mCurrentVal = mDefaultValue;
        }
        return mCurrentVal;
    }

    /**
     * Map a connection type code to the app's connection type code
     *
     * @param type - type of network connection
     * @return mapped type: 3 for 1, 2 for 2 and 3, 1 for -1, 0 and 4, otherwise 0
     */

    public static int mapConnectionType(int type) {
        int connectionType;

        switch (type) {
            case -1:
            case 0:
            case 4:
                connectionType = 1;
                break;
            case 1:
                connectionType = 3;
                break;
            case 2:
            case 3:
                connectionType = 2;
                break;
            default:
                connectionType = 0;
                break;
        }
        return connectionType;
    }

    /**
     * This method checks if activity is large screen layout
     *
     * @param ctx - activity context
     * @return true if layout is large screen
     */
    public static boolean isLargeScreen(Context ctx) {
        // 3 is SCREENLAYOUT_SIZE_LARGE, so both large and xlarge layouts return true.
        return (ctx.getResources().getConfiguration().screenLayout& Configuration.SCREENLAYOUT_SIZE_MASK) >= 3;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    private String formatNumber(double value) {
        // Keeps at most two decimals and drops trailing zeros: 1.50 becomes "1.5". Digits and
        // separator follow the default locale at the time the format is created.
        DecimalFormat df = new DecimalFormat("#.##");
        return df.format(value);
    }

    /**
     * @param bytes pass in file byte size value as long.
     * @return Returns the human-readable format of the file size reads in bytes.
     */
    public String formatFileSize(long bytes, Context context){
        String base = "";
        // Under RTL the process default becomes English before formatting, so numbers use Western
        // digits and '.'. The change stays in effect afterwards.
        if (isRtl(context)){
            Locale.setDefault(new Locale("en"));
        }
        // Units are powers of 1024, and each range excludes its upper bound. Example: 1,572,864
        // bytes becomes "1.5 MB".
        if (bytes < 1024) {
            base = formatNumber((double) bytes) + " Bytes";
        } else if (bytes >= 1024 && bytes < 1048576) {
            base = formatNumber((double) bytes / 1024) + " KB";
        } else if (bytes >= 1048576 && bytes < 1073741824) {
            base = formatNumber((double) bytes / 1048576) + " MB";
        } else if (bytes >= 1073741824 && bytes < 1099511627776L) {
            base = formatNumber((double) bytes / 1073741824) + " GB";
        } else if (bytes >= 1099511627776L && bytes < 1125899906842624L) {
            base = formatNumber((double) bytes / 1099511627776L) + " TB";
        } else if (bytes >= 1125899906842624L && bytes < 1152921504606846976L) {
            base = formatNumber((double) bytes / 1125899906842624L) + " PB";
        } else if (bytes >= 1152921504606846976L) {
            base = formatNumber((double) bytes / 1152921504606846976L) + " EB";
        }
        return base;
    }


    /**
     * Set Sort Type
     */
    public void setSortType(Context context, String selectedType) {
        SharedPreferences mPreferences = context.getSharedPreferences("sortType", Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPreferences.edit();
        mEditor.putString("sortType", selectedType);
        mEditor.commit();
    }

    /**
     * Mark the First Launch in Shared Preferences
     */
    public void setFirstLaunch(Context context, boolean isFirstLaunch) {
        SharedPreferences mPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPreferences.edit();
        mEditor.putBoolean("isfirstlaunch", isFirstLaunch);
        mEditor.commit();
    }

    public void applySavedLanguage(Context context) {
        String mSelectedLanguage = getSelectedLanguage(context);
        // Applies the saved language only when it differs from the current default language.
        if (mSelectedLanguage.equals("")) {
            setLanguage(context, "en");
        } else if (!mSelectedLanguage.equals(Locale.getDefault().getLanguage())) {
            setLanguage(context, mSelectedLanguage);
        }
    }

    /**
     * Get the image resource from feed type
     */
    public int getFeedIconResId(String feedType) {
        // Types not listed fall back to the note icon. feedType must not be null.
        int imgResId = R.drawable.op2_ic_feed_note;
        if(feedType.equals("note")){
            imgResId = R.drawable.op2_ic_feed_note;
        }else if(feedType.equals("weblink")){
            imgResId = R.drawable.op2_ic_feed_weblink;
        }else if(feedType.equals("hyperlink")){
            imgResId = R.drawable.op2_ic_feed_link;
        }else if(feedType.equals("voice")){
            imgResId = R.drawable.op2_ic_feed_voice;
        }else if(feedType.equals("highlight")){
            imgResId = R.drawable.op2_ic_feed_highlight;
        }else if(feedType.equals("file")){
            imgResId = R.drawable.op2_ic_feed_file;
        }
        return imgResId;
    }

    /**
     * Decodes a Base64 string and XORs its characters with the given key
     *
     * @param src input string encoded with base64 after xor with the key
     * @param key xor key
     * @return decoded string
     */
    public static String decodeXorBase64(String src, byte[] key) {
        // The key repeats cyclically, so character i is XORed with key character i % key length
        // and the key must be non-empty. Both byte-to-string conversions use the platform default
        // charset.
        String strKey = new String(key);
        StringBuilder result = new StringBuilder();
        String realSrc = new String(Base64.decodeBase64(src.getBytes()));
        for (int i = 0; i < realSrc.length(); i++)
            result.append((char) (realSrc.charAt(i) ^ strKey.charAt(i % strKey.length())));
        return result.toString();
    }

    /**
     * Displays Toast in the center of the screen
     *
     * @param context   - activity context
     * @param message   - toast message
     * @param duration  - Toast duration
     */
    public static void showToast(Context context, String message, int duration) {
        Toast mToast = Toast.makeText(context, message, duration);
        if (mToast == null) {
            return;
        }
        // From API 30 a text toast has no custom view to reach, so centering the text only happens
        // on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            TextView mTextView = mToast.getView().findViewById(android.R.id.message);
            if (mTextView != null) {
                mTextView.setGravity(Gravity.CENTER);
            }
        }
        mToast.show();
    }

    /**
     * This method shows message dialog.
     *
     * @param context - activity context
     * @param title   - dialog title
     * @param message - dialog message
     */
    public static void showAlertDialog(Context context, String title, String message) {
        // The empty listener is enough, because the neutral button dismisses the dialog by itself.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }
}
