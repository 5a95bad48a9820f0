/*
 * Base screen that applies detail theme overrides, lets the subclass set its layout, then sets up
 * the action bar. The same parent rules serve both showing the Up arrow in onCreate and handling
 * it in onOptionsItemSelected. A detail screen goes Up by finishing, which returns to whoever
 * opened it. Any other screen goes Up by starting the first loadable parent class from
 * getParentClassNamesArray() and finishing itself. Subclasses change this by overriding the
 * protected hooks.
 */
package com.synobex.order.quotes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. The subclass supplies its layout through setContentView(), and the base
 * sets up the action bar title and Up to the first parent named by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Answers whether Up-to-parent applies for a UI style. The app's style is "material".
	 */
	public static class ActivityHelper {
		/**
		 * Only the exact lowercase "material" answers true; null or any other style answers false.
		 */
		public boolean isParentReachable(Context context, String style) {
			return "material".equals(style);
		}
	}

	protected abstract void setContentView();

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isParentReachable() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected int getDetailOverridesResId() {
		return R.style.DetailOverrides_UnpinnedNoImage;
	}

	public void onDelayedAdLoad() {
	}

	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The overrides are applied before super.onCreate and before the layout is inflated, so
		// the views are built with them.
		if (isDetailActivity()) {
			getTheme().applyStyle(getDetailOverridesResId(), true);
		}
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, so the subclass's layout and toolbar exist before
		// getSupportActionBar() is asked for them.
		setContentView();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (!isToolbarEnabled()) {
				actionBar.hide();
			}
			// The arrow shows only where onOptionsItemSelected can act on it: a detail screen, or
			// one with a parent class that loads and is not this screen.
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && (isDetailActivity() || getParentClass() != null));
		}
	}

	/**
	 * Ends a screen's onCreateOptionsMenu, whose menu the inflater has filled: the menu is shown
	 * when it has actions to show.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasVisibleActions) {
		// False when the superclass declines the menu or when no action is visible, so an empty
		// overflow is not shown.
		return super.onCreateOptionsMenu(menu) && hasVisibleActions;
	}

	protected void setToolbarTitle(int resId) {
		setToolbarTitle(getString(resId));
	}

	protected void setToolbarTitle(CharSequence title) {
		ActionBar actionBar = getSupportActionBar();
		// Without an action bar, the window title is used instead.
		if (actionBar != null) {
			actionBar.setTitle(title);
		} else {
			setTitle(title);
		}
	}

	/** The first parent class that loads and is not this screen, or null. */
	private Class<?> getParentClass() {
		for (String className : getParentClassNamesArray()) {
			try {
				Class<?> parent = Class.forName(className);
				// A screen naming itself is skipped, so Up never reopens the screen it leaves.
				if (parent != getClass()) {
					return parent;
				}
			} catch (ClassNotFoundException e) {
				// try the next name
			}
		}
		return null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// A detail screen's parent is the screen below it in the task, so finishing is enough.
			if (isDetailActivity()) {
				finish();
				return true;
			}
			Class<?> parent = getParentClass();
			if (parent != null) {
				// CLEAR_TOP with SINGLE_TOP brings back a parent already in the task instead of
				// stacking a new copy.
				startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
