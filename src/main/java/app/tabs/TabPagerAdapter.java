/*
 * Keeps a TabHost and a ViewPager on the same position, with one fragment class per tab that is
 * created on demand from the arguments given to addTab. A tab change moves the pager without
 * animation and restyles the widget, and a page selection sets the current tab with widget focus
 * blocked. Fragments are kept by position in a cache filled by getItem and instantiateItem and
 * emptied page by page in destroyItem. The constructor registers the adapter as both listeners and
 * as the pager's adapter.
 */
package app.tabs;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.taldatra.openpage.R;

import java.util.ArrayList;
import java.util.HashMap;

public class TabPagerAdapter extends FragmentPagerAdapter
		implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
	/**
	 * Static, so the last adapter constructed supplies the context that getItem, addTab and
	 * styleTabWidget use.
	 */
	private static Context context;
	private final TabHost tabHost;
	private final ViewPager viewPager;
	private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
	private Fragment currentFragment;
	private HashMap<Integer, Fragment> fragmentCache;

	static final class TabInfo {
		private final Class<?> fragmentClass;
		private final Bundle arguments;

		TabInfo(String _tag, Class<?> _class, Bundle _args) {
			fragmentClass = _class;
			arguments = _args;
		}
	}

	static class ViewTabFactory implements TabHost.TabContentFactory {
		private final Context context;

		public ViewTabFactory(Context context) {
			this.context = context;
		}

		/**
		 * Returns an empty view of zero minimum size, because the pager, not the TabHost, shows
		 * each tab's content.
		 */
		public View createTabContent(String tag) {
			View v = new View(context);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	public TabPagerAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
		super(activity.getSupportFragmentManager());
		context = activity;
		this.tabHost = tabHost;
		this.viewPager = pager;
		this.tabHost.setOnTabChangedListener(this);
		this.viewPager.setAdapter(this);
		this.viewPager.setOnPageChangeListener(this);
		this.fragmentCache = new HashMap<Integer, Fragment>();
	}

	public Fragment getCurrentFragment() {

		return currentFragment;

	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Only the destroyed page leaves the cache; instantiateItem records it again when it returns.
		fragmentCache.remove(position);
		super.destroyItem(container, position, object);

	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object fragment = super.instantiateItem(container, position);
		fragmentCache.put(position, (Fragment) fragment);
		return fragment;
	}

	public int getCount() {
		return tabs.size();
	}

	public Fragment getItem(int position) {
		TabInfo info = tabs.get(position);
		Fragment fragment =Fragment. instantiate(context, info.fragmentClass.getName(), info.arguments);
	
	
		if (fragmentCache != null)
			fragmentCache.put(position, fragment);

		return fragment;

	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	@Override
	public void onPageScrollStateChanged(int state) {

		 Log.d("JSLogs", "state:"+state );
	}

	public void onPageSelected(int position) {
		TabWidget widget = tabHost.getTabWidget();
		int oldFocusability = widget.getDescendantFocusability();
		// Descendant focus is blocked while the tab switches, so setCurrentTab does not move focus
		// into the tab widget; the old setting is restored afterwards.
		widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		tabHost.setCurrentTab(position);
		widget.setDescendantFocusability(oldFocusability);
	}

	public void onTabChanged(String tabIndex) {
		int position = tabHost.getCurrentTab();
		// false skips the scroll animation.
		viewPager.setCurrentItem(position, false);
		styleTabWidget(tabHost);
	}

	public Parcelable saveState() {
		super.saveState();
		Bundle bundle = new Bundle();
		// The returned bundle holds only a null states entry, not the state computed by the base
		// class.
		bundle.putParcelableArray("states", null);
		return bundle;
	}

	/**
	 * Records the page the pager reports as primary, so getCurrentFragment follows the visible
	 * tab.
	 */
	public void setPrimaryItem(ViewGroup container, int position, Object object) {

		Fragment fragment = getCurrentFragment();
		if (fragment != object) {
			currentFragment = ((Fragment) object);
		}
		super.setPrimaryItem(container, position, object);

	}

	public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {

		tabSpec.setContent(new ViewTabFactory(context));

		String tag = tabSpec.getTag();
		TabInfo info = new TabInfo(tag, clss, args);
		tabs.add(info);
		tabHost.addTab(tabSpec);
		// Lets the pager pick up the new tab count.
		notifyDataSetChanged();

	}

	public Fragment getCachedFragment(int position) {
		// Returns null when the cache is empty or holds no fragment for that position.
		if ((fragmentCache != null) && (!fragmentCache.isEmpty()))
			return fragmentCache.get(position);
		return null;
	}
	
	public static void styleTabWidget(TabHost tabs) {
    	int i;
    	// Sets the tab widget's background to the op2 background color; the static context must
    	// already be set by a constructor.
    	for (i = 0; i < tabs.getTabWidget().getChildCount(); i++) {
    	   tabs.getTabWidget().setBackgroundColor(context.getResources().getColor(R.color.op2_background_color));
    	}
    }
}
