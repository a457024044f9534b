package com.mivorio.dev731979.app825638;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Base of the app's screens: sets the layout, the toolbar with its Up arrow, and the detail
 * theme overrides that the subclass asks for.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	/**
	 * Finds the parent screen of an activity among the classes its parent array names.
	 */
	public static class ParentResolver {
		/**
		 * True when a class named in the activity's parent array, other than its own, loads.
		 */
		public boolean isReachable(MivorioActivity activity, String style) {
			return findParent(activity) != null;
		}

		Class<?> findParent(MivorioActivity activity) {
			String[] classNames = activity.getParentClassNamesArray();
			if (classNames != null) {
				for (String className : classNames) {
					// The activity's own class is skipped, so Up never reopens the same screen.
					if (className != null && !className.equals(activity.getClass().getName())) {
						try {
							// The first name that loads wins, so the order of the array matters.
							return Class.forName(className);
						}
						catch (ClassNotFoundException e) {
							// Not in this app; try the next one.
						}
					}
				}
			}
			return null;
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Sets the screen's layout.
	 */
	protected abstract void setContentView();

	protected int getDetailOverridesResId() {
		return R.style.DetailOverrides_UnpinnedNoImage;
	}

	/**
	 * Called when ads may be loaded after the screen has started.
	 */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (isDetailActivity()) {
			// The overrides are applied before the layout is inflated, so its views pick them up.
			getTheme().applyStyle(getDetailOverridesResId(), true);
		}
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				// After setSupportActionBar, getSupportActionBar returns the toolbar's action bar,
				// so it is not null here.
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = new ParentResolver().findParent(this);
			if (parent != null) {
				// CLEAR_TOP brings back an existing parent and closes the screens above it; this
				// one finishes too.
				startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
				return true;
			}
		}
		// With no parent found, Home gets the default handling.
		return super.onOptionsItemSelected(item);
	}

	protected void setToolbarTitle(int titleResId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleResId);
		}
		else {
			// Without an action bar the window's own title is set.
			setTitle(titleResId);
		}
	}
}
