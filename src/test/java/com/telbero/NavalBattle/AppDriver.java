/*
 * Drives the real BluetoothChat under Robolectric: starts it with the guide preference set, finds
 * its pager pages and menu items, places a fleet, and plays the peer by feeding its socket's input
 * and reading what the app wrote. The app's background threads post to the main looper, so these
 * helpers idle it, or poll with waitFor, before results are checked.
 */
package com.telbero.NavalBattle;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android does and plays the other phone through Robolectric's Bluetooth shadows.
 */
class AppDriver {
	/**
	 * Sent alone it makes a challenge; game messages carry it before their text in both
	 * directions.
	 */
	static final String MARKER = "1bdcbae4-df57-4ece-8b44-8f14b9a8fdbf";
	static final String PEER_ADDRESS = "00:11:22:33:44:55";

	static BluetoothChat start(boolean guideSeen) {
		// Written before the activity is built, so onCreate already sees whether the guide was
		// seen.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("no_guida", guideSeen).commit();
		// Enabled up front, so the app does not ask to turn Bluetooth on.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		return Robolectric.buildActivity(BluetoothChat.class).setup().get();
	}

	static Fragment page(BluetoothChat app, int position) {
		// The tag FragmentPagerAdapter gives the fragment at that pager position.
		return app.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
	}

	static void menu(Activity app, int item) {
		RoboMenu menu = new RoboMenu(app);
		// The menu is built fresh on each call, so its items exist even if the activity never
		// showed one.
		app.onCreateOptionsMenu(menu);
		app.onOptionsItemSelected(menu.findItem(item));
	}

	/** Places the five ships where each first fits, upright: {16}, {17, 32}, {18, 33, 48}, {19 .. 64}, {20 .. 95}. */
	static void placeFleet(BluetoothChat app) {
		for (int id : new int[] {R.id.sottomarino, R.id.pilotina, R.id.cacciatorpediniere, R.id.fregata, R.id.portaerei}) {
			// Each ship button is clicked twice, page 1 looked up again each time, in order from
			// sottomarino to portaerei, giving the cells listed above.
			page(app, 1).getView().findViewById(id).performClick();
			page(app, 1).getView().findViewById(id).performClick();
		}
	}

	static BluetoothDevice peer() {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PEER_ADDRESS);
		shadowOf(device).setName("Peer");
		return device;
	}

	static String title(BluetoothChat app) {
		return ((TextView) app.findViewById(R.id.title_right_text)).getText().toString();
	}

	/** Connects the app to the peer as the scan menu does, and gives the socket that the peer holds. */
	static BluetoothSocket connect(BluetoothChat app) throws IOException {
		BluetoothDevice device = peer();
		menu(app, R.id.scan);
		// The scan menu starts DeviceListActivity for a result; answering it directly with the
		// peer's address skips that screen.
		Intent scan = shadowOf(app).getNextStartedActivityForResult().intent;
		shadowOf(app).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, PEER_ADDRESS));
		// The title turning to "connected to Peer" marks the finished connection.
		waitFor(() -> title(app).equals("connected to Peer"));
		return device.createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	static void send(BluetoothSocket socket, String message) throws IOException {
		// Bytes fed here are what the app's ConnectedThread reads from its socket.
		shadowOf(socket).getInputStreamFeeder().write(message.getBytes());
		shadowOf(socket).getInputStreamFeeder().flush();
	}

	/** What the app has written to the socket since the last call. */
	static String received(BluetoothSocket socket) throws IOException {
		// Idled first so writes posted to the main looper have happened; everything available is
		// then read, giving "" when nothing was written.
		shadowOf(Looper.getMainLooper()).idle();
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		byte[] bytes = new byte[sink.available()];
		sink.read(bytes);
		return new String(bytes);
	}

	/** Runs the main looper until the condition holds, as the app's background threads post to it. */
	static void waitFor(BooleanSupplier condition) {
		// At most 300 rounds of 10 ms, about three seconds, before the final assert fails the test
		// instead of it hanging.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
