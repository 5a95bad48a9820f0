/*
 * Prints screens rather than checking them. It starts the services and a file server for the
 * feeds, finds the launcher activity of the app's own package, builds it and prints its views. If
 * the open system property is set, it also taps the matching list entry and prints the screen that
 * entry starts. show builds an activity from an explicit intent, waits for the host to settle,
 * lays out the content at 480 by 1600 so views have sizes, and hands the content view to print.
 */
package com.synobex.order.quotes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubserver.FileServer;

/**
 * Starts the app in its host, as the launcher does, and prints what the screen shows. With
 * -Dopen=<entry title> it then taps that entry and prints the screen it opens. Run by the start
 * command in the README, not by the test command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	private PodcastTestSupport host;

	@Test
	public void start() throws Exception {
		// The host runs the app's services, and the podcast and feed hosts serve stubs/server/files.
		host = new PodcastTestSupport();
		host.bindServices();
		HttpServer feeds = FileServer.start(new File("stubs/server/files"), FileServer.FEED_PORT);
		// setPackage limits the query to this app, and get(0) takes the first launcher match; with
		// no match it throws.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
		// setClassName makes the intent explicit, which show needs to read the component's class
		// name.
		Activity home = show(launch.setClassName(info.activityInfo.packageName, info.activityInfo.name));

		String open = System.getProperty("open");
		// The first child of the content root is cast to AdapterView; a home screen whose first
		// child is anything else throws here.
		AdapterView<?> list = (AdapterView<?>) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		// When open is unset the loop does nothing. The loop has no break, so every entry equal to
		// open is tapped.
		for (int i = 0; open != null && i < list.getCount(); i++) {
			if (open.equals(list.getItemAtPosition(i))) {
				// The click passes no view and uses the position as the id.
				list.performItemClick(null, i, i);
				Intent next = shadowOf(home).getNextStartedActivity();
				// An intent with no component, or no intent at all, is only printed, because show
				// needs a class to build.
				if (next != null && next.getComponent() != null) {
					show(next);
				} else {
					System.out.println("started: " + next);
				}
			}
		}
		feeds.stop(0);
		host.stop();
	}

	private Activity show(Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		host.settle();
		View content = activity.findViewById(android.R.id.content);
		// Exact measure specs come before layout so that every view has a size when it is printed.
		content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		content.layout(0, 0, 480, 1600);
		System.out.println("== " + activity.getTitle() + " (" + cls.getSimpleName() + ")");
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
		return activity;
	}

	private static void print(View view) {
		// AdapterView is checked first, so its items are printed through getItemAtPosition and its
		// child views are never walked.
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getCount(); i++) {
				System.out.println("  - " + list.getItemAtPosition(i));
			}
		} else if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof android.widget.ImageView && view.getVisibility() == View.VISIBLE && ((android.widget.ImageView) view).getDrawable() != null) {
			System.out.println("  [image]");
		} else if (view instanceof android.webkit.WebView) {
			System.out.println("  [web] " + shadowOf((android.webkit.WebView) view).getLastLoadedUrl());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
