/*
 * Runs every test once per web page class, with the class name and its expected action-bar title
 * as parameters. Before each test the class is built and brought to the resumed state, and its
 * WebView and the WebViewClient it installed are fetched. The tests then call the client's
 * callbacks directly and check what the activity did in response.
 */
package com.synobex.order.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;

/** The four web pages: the same job, each through its own class. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CustompageTest {

	/**
	 * The test name pattern {0} labels each run with the page's class name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> pages() {
		return Arrays.asList(new Object[][] {
				{ "Custompage648484", "About Us" },
				{ "Custompage649011", "Contact" },
				{ "Custompage650995", "Find Us" },
				{ "Custompage896631", "Links" } });
	}

	private final String page;
	private final String title;
	private AndromoActivity activity;
	private WebView webView;
	private WebViewClient client;

	public CustompageTest(String page, String title) {
		this.page = page;
		this.title = title;
	}

	@Before
	@SuppressWarnings("unchecked")
	public void open() throws Exception {
		// The class is loaded by name from this package, so a renamed page fails here with
		// ClassNotFoundException.
		Class<? extends AndromoActivity> cls = (Class<? extends AndromoActivity>) Class.forName("com.synobex.order.quotes." + page);
		activity = Robolectric.buildActivity(cls).setup().get();
		webView = (WebView) activity.findViewById(R.id.webView1);
		client = shadowOf(webView).getWebViewClient();
	}

	private String main() {
		// Every page is expected to start at index.html in an asset folder named after its class.
		return "file:///android_asset/" + page + "/index.html";
	}

	@Test
	public void opensWithTitleAndContent() {
		assertEquals(title, activity.getSupportActionBar().getTitle());
		assertEquals(main(), shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void linksStartTheMatchingIntents() {
		// A tel link containing a space becomes a dial intent with the separators stripped, as
		// UriUtils.getPhoneUri does.
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel://555 0100"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550100", dial.getDataString());

		for (String link : new String[] { "mailto:orders@example.com", "geo:51.5,-0.12", "market://details?id=x" }) {
			assertTrue(client.shouldOverrideUrlLoading(webView, link));
			Intent view = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(link, view.getDataString());
		}
	}

	@Test
	public void linkNoAppCanOpenShowsThePageToast() {
		// With checkActivities on, starting an activity that nothing resolves throws. That is what
		// makes the page show its no-app toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		client.shouldOverrideUrlLoading(webView, "market://details?id=x");
		assertEquals("No app found to open the store link.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshReloadsAndBackWalksHistory() {
		// Reporting the page starts lets the activity track the page on screen, so refresh reloads
		// more.html and not the main page.
		client.onPageStarted(webView, main(), null);
		webView.loadUrl("file:///android_asset/" + page + "/more.html");
		client.onPageStarted(webView, "file:///android_asset/" + page + "/more.html", null);

		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
		assertEquals("file:///android_asset/" + page + "/more.html", shadowOf(webView).getLastLoadedUrl());

		shadowOf(webView).setCanGoBack(true);
		// The back key is consumed and handed to the WebView's history once, since the shadow now
		// says the view can go back.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
	}

	@Test
	public void backAfterRendererCrashDoesNotTouchTheDeadView() {
		// Returning true tells the WebView that the crash was handled. After the back press, the
		// test expects the view to have been destroyed.
		assertTrue(client.onRenderProcessGone(webView, null));
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(webView).wasDestroyCalled());
	}

	@Test
	public void failedMainPageOffersRetry() {
		client.onPageStarted(webView, main(), null);
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", main());
		// A failed main page is replaced by a blank page before the retry dialog appears.
		assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertEquals("Please check your connection and try again.",
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The retry's reload is only seen after the main looper runs its pending work.
		ShadowLooper.idleMainLooper();
		assertEquals(main(), shadowOf(webView).getLastLoadedUrl());
	}
}
