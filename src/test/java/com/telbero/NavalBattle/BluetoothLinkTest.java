/*
 * Exercises the Bluetooth link through the app: picking a device from the scan list, incoming and
 * outgoing connections, chat text both ways, the discoverable and share menus, and the game
 * stopping when the link drops. The peer's side is played through the shadow socket AppDriver
 * returns.
 */
package com.telbero.NavalBattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkTest {

	@Test
	public void scanListsPairedDevicesAndConnectsToThePickedOne() {
		BluetoothChat app = AppDriver.start(true);
		// The peer is paired, so DeviceListActivity lists it first and discovery adds other
		// devices after it.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(AppDriver.peer()));
		// An old message that must be gone once the connection is made.
		GameState.messages.add("old");
		AppDriver.menu(app, R.id.scan);
		Intent scan = shadowOf(app).getNextStartedActivityForResult().intent;
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, scan).setup().get();
		ListView devices = list.findViewById(R.id.devices);
		assertEquals("Peer\n" + AppDriver.PEER_ADDRESS, devices.getAdapter().getItem(0));
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(found).setName("Other");
		// A found broadcast for an unpaired device; idling the looper delivers it to the list's
		// receiver, which appends it at index 1.
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Other\n66:77:88:99:AA:BB", devices.getAdapter().getItem(1));
		// Tapping the paired entry returns RESULT_OK with its address, which is then fed back to
		// the app as the scan result.
		devices.performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());

		shadowOf(app).receiveResult(scan, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		AppDriver.waitFor(() -> AppDriver.title(app).equals("connected to Peer"));
		assertEquals("Connected to Peer", ShadowToast.getTextOfLatestToast());
		// The message list is empty after connecting, so "old" was dropped.
		assertEquals(0, GameState.messages.getCount());
	}

	@Test
	public void bytesGoBothWays() throws Exception {
		BluetoothChat app = AppDriver.start(true);
		BluetoothSocket socket = AppDriver.connect(app);
		// Text ending in _chat is chat: the app lists it as "Peer: hi", without the suffix.
		AppDriver.send(socket, "hi_chat");
		AppDriver.waitFor(() -> GameState.messages.getCount() == 1);
		assertEquals("Peer: hi", GameState.messages.getItem(0));

		// The app writes the text as given and lists it as "Me:  hello there", with two spaces and
		// no suffix.
		app.sendMessage("hello there_chat");
		assertEquals("hello there_chat", AppDriver.received(socket));
		assertEquals("Me:  hello there", GameState.messages.getItem(1));
	}

	@Test
	public void listeningServiceTakesAnIncomingConnection() {
		BluetoothChat app = AppDriver.start(true);
		// Private fields are read by reflection to reach the server socket of the AcceptThread
		// that start() opened.
		Object service = ReflectionHelpers.getField(app, "chatService");
		BluetoothServerSocket server = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "acceptThread"), "serverSocket");
		// Simulates the peer connecting: accept() returns and the link comes up with no scan at
		// all.
		shadowOf(server).deviceConnected(AppDriver.peer());
		AppDriver.waitFor(() -> AppDriver.title(app).equals("connected to Peer"));
	}

	@Test
	public void discoverableAndShareMenus() {
		BluetoothChat app = AppDriver.start(true);
		AppDriver.menu(app, R.id.discoverable);
		Intent discoverable = shadowOf(app).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
		// Discoverability is asked for 300 seconds.
		assertEquals(300, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));

		AppDriver.menu(app, R.id.invia_applink);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share intent wrapped in the chooser carries the app's link as its text.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://market.android.com/details?id=com.example.navalbattle", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	private static void chat(String text) {
		// The chat dialog is the latest AlertDialog and its view is the text field; the positive
		// button sends.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void chatIsSentFromTheMenuAndTheChatButtonOnlyWhenConnected() throws Exception {
		BluetoothChat app = AppDriver.start(true);
		AppDriver.menu(app, R.id.inviachat);
		// Before any connection the chat menu only shows a toast.
		assertEquals("You are not connected to a device", ShadowToast.getTextOfLatestToast());

		BluetoothSocket socket = AppDriver.connect(app);
		AppDriver.menu(app, R.id.inviachat);
		chat("  ");
		// Blank text is not sent at all.
		assertEquals("", AppDriver.received(socket));
		AppDriver.menu(app, R.id.inviachat);
		chat("hello");
		// Sent chat carries the _chat suffix.
		assertEquals("hello_chat", AppDriver.received(socket));
		// The battle page's chat button opens the same dialog.
		AppDriver.page(app, 1).getView().findViewById(R.id.invia_chat_btn).performClick();
		chat("again");
		assertEquals("again_chat", AppDriver.received(socket));
	}

	@Test
	public void droppedConnectionStopsTheGame() throws Exception {
		BluetoothChat app = AppDriver.start(true);
		BluetoothSocket socket = AppDriver.connect(app);
		// A game is started, so the drop has one to stop.
		app.startGame(true);
		// Closing the feeder ends the app's read loop, so ConnectedThread reports the link as
		// lost.
		shadowOf(socket).getInputStreamFeeder().close();
		AppDriver.waitFor(() -> "Device connection was lost".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(GameState.gameStarted);
		// After the toast the title goes back to "not connected".
		AppDriver.waitFor(() -> AppDriver.title(app).equals("not connected"));
	}
}
