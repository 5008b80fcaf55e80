/*
 * Checks start-up: the title texts and the two pager pages, the guide shown on first run in the
 * device's language until its checkbox turns it off, and the app finishing with a toast when
 * Bluetooth is refused or missing.
 */
package com.telbero.NavalBattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.telbero.NavalBattle.schermogioco.BattleFragment;
import com.telbero.NavalBattle.schermogioco.MessagesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private static WebViewActivity openGuide(Intent intent) {
		// The intent must target WebViewActivity; the guide is then built from that same intent.
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
	}

	@Test
	public void firstStartShowsTitlePagesAndGuideUntilTurnedOff() {
		// false means the guide was not yet seen, so starting opens it.
		BluetoothChat app = AppDriver.start(false);
		assertEquals("NavalBattle", ((TextView) app.findViewById(R.id.title_left_text)).getText().toString());
		assertEquals("not connected", ((TextView) app.findViewById(R.id.title_right_text)).getText().toString());
		assertTrue(AppDriver.page(app, 0) instanceof MessagesFragment);
		assertTrue(AppDriver.page(app, 1) instanceof BattleFragment);

		WebViewActivity guide = openGuide(shadowOf(app).getNextStartedActivity());
		WebView webView = guide.findViewById(R.id.webView1);
		// The default English locale loads the English copy of the guide from assets.
		assertEquals("file:///android_asset/en/index.htm", shadowOf(webView).getLastLoadedUrl());
		View check = guide.findViewById(R.id.no_guida_chk);
		assertEquals(View.VISIBLE, check.getVisibility());
		// Ticking the box stores no_guida as true, which a later start reads.
		check.performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(guide).getBoolean("no_guida", false));

		// With the flag set no activity opens at start; the guide then comes only from its menu
		// item, and there without the checkbox.
		BluetoothChat next = AppDriver.start(true);
		assertNull(shadowOf(next).getNextStartedActivity());
		AppDriver.menu(next, R.id.menu_guida);
		guide = openGuide(shadowOf(next).getNextStartedActivity());
		assertEquals(View.GONE, guide.findViewById(R.id.no_guida_chk).getVisibility());
	}

	@Test
	@Config(qualifiers = "it")
	public void guideFollowsItalianLocale() {
		WebViewActivity guide = openGuide(shadowOf(AppDriver.start(false)).getNextStartedActivity());
		// With the Italian qualifier the guide's path switches to the it folder.
		assertEquals("file:///android_asset/it/index.htm", shadowOf((WebView) guide.findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	@Test
	public void refusingBluetoothClosesTheApp() {
		// The flag is set by hand and, unlike AppDriver.start, the adapter is left disabled, so
		// the app asks to enable Bluetooth.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("no_guida", true).commit();
		BluetoothChat app = Robolectric.buildActivity(BluetoothChat.class).setup().get();
		Intent enable = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		// Refusing that request finishes the activity with a toast.
		shadowOf(app).receiveResult(enable, Activity.RESULT_CANCELED, null);
		assertTrue(app.isFinishing());
		assertEquals("Bluetooth was not enabled. Leaving NavalBattle.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noBluetoothAdapterClosesTheApp() {
		// Makes getDefaultAdapter() return null, so create() alone already finishes the activity.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		BluetoothChat app = Robolectric.buildActivity(BluetoothChat.class).create().get();
		assertTrue(app.isFinishing());
		assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
	}
}
