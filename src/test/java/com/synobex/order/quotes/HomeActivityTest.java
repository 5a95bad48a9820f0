/*
 * Robolectric checks of the launcher list screen. homeList resolves the package's launcher
 * activity through the package manager, builds it, and returns the ListView that is the first
 * child of its content view. The tests then click rows and inspect the intents the app fires. The
 * list holds one row per entry of the home_classes string array, plus one last row that sends an
 * email.
 */
package com.synobex.order.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	static ListView homeList() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.synobex.order.quotes");
		// get(0) takes the first launcher match, so it throws if the package declares none; the
		// cast below fails if that activity is not a HomeActivity.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
		HomeActivity home = (HomeActivity) Robolectric.buildActivity(HomeActivity.class,
				launch.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();
		// The list must be the content view's first child; any other layout root makes this cast
		// fail.
		return (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void launcherListsScreensAndOpensTheTappedOneAndUpComesHome() {
		ListView list = homeList();
		String[] classes = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.home_classes);
		// The extra row beyond the array is the trailing email entry.
		assertEquals(classes.length + 1, list.getAdapter().getCount());
		// Adapter positions line up with indices in home_classes, so the class's array index is
		// also its row.
		int page = Arrays.asList(classes).indexOf(Custompage649011.class.getName());
		assertEquals("Contact", list.getAdapter().getItem(page));

		// A null view and id 0 are enough here, since the listener is given the position.
		list.performItemClick(null, page, 0);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Custompage649011.class.getName(), started.getComponent().getClassName());

		// The screen is built from the very intent the list started, so it sees the same extras
		// and component.
		Custompage649011 screen = Robolectric.buildActivity(Custompage649011.class, started).setup().get();
		// android.R.id.home is the Up button. The screen must handle it by starting HomeActivity
		// and finishing itself.
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void emailEntrySendsThePresetEmail() {
		ListView list = homeList();
		// The last position is the email row, which sits just past the home_classes entries.
		list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
		Intent email = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The email goes out as a SENDTO with a mailto URI. Recipient, subject and body travel as
		// extras, with the recipient as a string array.
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto", email.getData().getScheme());
		assertEquals("orders@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Quote request", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hello, I would like a quote for:", email.getStringExtra(Intent.EXTRA_TEXT));
	}
}
