/*
 * Sets up one feed list screen on top of RSSActivityBase: the feed title and URL come from string
 * resources, items open in RSS content mode in RSSClassicContentActivity, and the layout and
 * decoration overrides return fixed numbers. onCreate connects the swipe_container view so that a
 * pull calls loadFeed(true), while showProgress and onFeedCleared turn its spinner on and off.
 */
package com.synobex.order.quotes;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

public class Rss_1585510464_f9ba30caf7 extends RSSActivityBase
{
	private boolean mediaSupported = true;
	private SwipeRefreshLayout swipeRefresh;

	/**
	 * Created once by the static initializer and shared by every instance; isParentReachable
	 * passes it "material".
	 */
	private static AndromoActivity.ActivityHelper parentChecker;
	/**
	 * Created on the first call to getItemBindingUtils, then reused by every instance of this
	 * class.
	 */
	private static RssItemBindingUtils itemBindingUtils;
	
	/**
	 * Package-visible field that getLinkOpenMode returns, so the mode is set per instance rather
	 * than per override.
	 */
	RSSActivityBase.LinkOpenMode contentMode = RSSActivityBase.LinkOpenMode.SHOW_RSS_CONTENT;
	
	static { parentChecker = new AndromoActivity.ActivityHelper(); }
	
	@Override
	protected int getDecorationType()
	{
		return 1;
	}

	@Override
	protected final LinkOpenMode getLinkOpenMode()
	{
		return contentMode;
	}

	@Override
	protected final boolean supportsMedia()
	{
		// Returns the mediaSupported field, which is always true here; createAdapter receives the
		// same value.
		return this.mediaSupported;
	}
	
	@Override
	protected final String getFeedTitle()
	{
		return this.getString(R.string.Rss_1585510464_f9ba30caf7_activity_title);
	}

	@Override
	protected final String getFeedUrl()
	{
		// The feed URL lives in resources, so pointing this screen at another feed means editing
		// the string, not this class.
		return this.getString(R.string.Rss_1585510464_f9ba30caf7_rss_feed_url);
	}

	@Override
	protected final String getFeedType()
	{
		return "RSS";
	}

	@Override
	protected final Class<?> getDetailActivityClass()
	{
		return RSSClassicContentActivity.class;
	}

	@Override
	protected final int getThemeResourceId()
	{
		return R.style.ActivityTheme_Rss_1585510464_f9ba30caf7;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		Resources res = this.getResources();
		// Reads the shared activity_000_classes array, the same one the sibling feed activity
		// uses.
		String[] names = res.getStringArray(R.array.activity_000_classes);
		return names;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isParentReachable(this, "material");
	}
	
	@Override
	protected final Intent getUpIntent()
	{
		// The up intent targets this same class through ThemeHelper.
		return ThemeHelper.createIntent(this, Rss_1585510464_f9ba30caf7.class);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.rss_main);
	}

	/**
	 * Layout overrides return constants; for example, portrait allows up to 4 spans and landscape
	 * up to 5.
	 */
	@Override
	protected int getLayoutStyle()
	{
		return 0;
	}

	@Override
	protected int getLayoutColumns()
	{
		return 4;
	}

	@Override
	protected boolean getLayoutMatchNaturalSpanSize()
	{
		return true;
	}

	@Override
	protected int getLayoutMaxSpansPortrait()
	{
		return 4;
	}

	@Override
	protected int getLayoutMaxSpansLandscape()
	{
		return 5;
	}

	@Override
	protected float getLayoutMinSpanSize()
	{
		return 180.0F;
	}

	@Override
	protected float getDecorationSize()
	{
		return 4.0F;
	}

	@Override
	protected float getLayoutMaxSpanSize()
	{
		return 0.0F;
	}
	
	@Override
	protected int getLayoutMinSpans()
	{
		return 4;
	}

	/**
	 * Stops the spinner; together with showProgress, it is guarded because findViewById may have
	 * found no swipe_container.
	 */
	@Override
	protected final void onFeedCleared()
	{
		if (swipeRefresh != null)
			swipeRefresh.setRefreshing(false);
	}

	@Override
	protected final void showProgress()
	{
		if (swipeRefresh != null)
			swipeRefresh.setRefreshing(true);
	}

	@Override
	protected RecyclerView.Adapter createAdapter()
	{
		// Passes this activity for three parameters, plus the media flag and the "16:9" string.
		return new FeedAdapter(this, this, this, this.mediaSupported, "16:9");
	}

	@Override
	public ItemBindingUtils getItemBindingUtils()
	{
		if (itemBindingUtils == null)
		{
			itemBindingUtils = new RssItemBindingUtils();
		}
		return itemBindingUtils;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Rss_1585510464_f9ba30caf7_activity_title);

		// If the layout has no swipe_container, pull-to-refresh is absent and both progress
		// methods do nothing.
		swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
		if (swipeRefresh != null)
		{
			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
			{
				@Override
				public final void onRefresh()
				{
					// Called when the user pulls down; passes true to loadFeed.
					loadFeed(true);
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.rss_list_options_menu, menu);
		// Inflates the list menu before delegating, so the base class sees the items already
		// added.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// The state and resume overrides only delegate to the base class.
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
	}
}
