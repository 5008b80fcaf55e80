/*
 * Plays whole games against the peer over the connected socket: challenges sent, accepted and
 * refused, turns of shots and answers until all 16 cells of one fleet are hit, bad shot text, and
 * stops from either side. The peer speaks in MARKER plus a suffix, and each step waits until
 * GameState shows the app handled it.
 */
package com.telbero.NavalBattle;

import static com.telbero.NavalBattle.AppDriver.MARKER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	/**
	 * The 16 cells placeFleet fills, ship by ship: 1 + 2 + 3 + 4 + 6.
	 */
	private static final int[] FLEET = {16, 17, 32, 18, 33, 48, 19, 34, 49, 64, 20, 35, 50, 65, 80, 95};

	private BluetoothChat app;
	private BluetoothSocket socket;

	@Before
	public void connect() throws Exception {
		app = AppDriver.start(true);
		socket = AppDriver.connect(app);
	}

	private View battle(int id) {
		return AppDriver.page(app, 1).getView().findViewById(id);
	}

	private String status() {
		return ((TextView) battle(R.id.status)).getText().toString();
	}

	private void peerSends(String message, BooleanSupplier done) throws Exception {
		// done tells when the app has handled the message; waitFor polls it.
		AppDriver.send(socket, MARKER + message);
		AppDriver.waitFor(done);
	}

	private void challengeArrives() throws Exception {
		// MARKER on its own is a challenge, which opens the dialog.
		AppDriver.send(socket, MARKER);
		AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("Challenge from Peer", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	private void answer(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		// The click's effects are posted, so the looper is idled before anything is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Places the fleet and accepts the peer's challenge; gives what the app answered. */
	private String acceptWithFleet() throws Exception {
		AppDriver.placeFleet(app);
		challengeArrives();
		answer(AlertDialog.BUTTON_POSITIVE);
		return AppDriver.received(socket);
	}

	/** The i-th playable cell from row 11 on, past the fleet. */
	private static int freeCell(int i) {
		// Starts at column 1 of row 11 (166 = 11 × 15 + 1) and takes 14 cells a row: i 0 gives
		// 166, 13 gives 179, 14 gives 181 and 15 gives 182, all past the fleet's highest cell 95.
		return 166 + i % 14 + (i / 14) * 15;
	}

	/** The app's turn: send shows the shots grid, then a tap fires at the cell. */
	private void fire(int cell) throws Exception {
		// On the app's turn the send button shows the shots grid; the tapped cell is sent as
		// _colpo with its index.
		battle(R.id.invia_btn).performClick();
		((GridView) battle(R.id.gridView1)).performItemClick(null, cell, 0);
		assertEquals(MARKER + "_colpo" + cell, AppDriver.received(socket));
	}

	@Test
	public void sendChallengesOnlyWithTheFleetPlaced() throws Exception {
		// Without a placed fleet, send only shows a toast and writes nothing.
		battle(R.id.invia_btn).performClick();
		assertEquals("Select a ship and place your fleet first", ShadowToast.getTextOfLatestToast());
		assertEquals("", AppDriver.received(socket));

		AppDriver.placeFleet(app);
		battle(R.id.invia_btn).performClick();
		// With the fleet placed, the same button sends the bare MARKER, a challenge.
		assertEquals(MARKER, AppDriver.received(socket));
		assertEquals("Challenge sent to Peer - waiting for the answer", GameState.messages.getItem(GameState.messages.getCount() - 1));
	}

	@Test
	public void acceptingWithThePlacedFleetStartsTheGameAndUsesUpTheChallenge() throws Exception {
		// Accepting with a placed fleet answers _sfidaaccettata; the challenger shoots first, so
		// it is not the app's turn.
		assertEquals(MARKER + "_sfidaaccettata", acceptWithFleet());
		assertTrue(GameState.gameStarted);
		assertFalse(GameState.myTurn);
		assertFalse(GameState.challengeReceived);
		// The pager moves to the battle page.
		assertEquals(1, ((ViewPager) app.findViewById(R.id.viewpager)).getCurrentItem());
	}

	@Test
	public void acceptingWithoutAFleetPlacesShipsFirstAndRefusingAnswersNo() throws Exception {
		challengeArrives();
		answer(AlertDialog.BUTTON_POSITIVE);
		// Accepting without a fleet answers _posizionomezzi and opens the battle page for placing
		// ships; no game starts.
		assertEquals(MARKER + "_posizionomezzi", AppDriver.received(socket));
		assertFalse(GameState.gameStarted);
		assertEquals(1, ((ViewPager) app.findViewById(R.id.viewpager)).getCurrentItem());

		challengeArrives();
		answer(AlertDialog.BUTTON_NEGATIVE);
		// Refusing answers _sfidanonaccettata.
		assertEquals(MARKER + "_sfidanonaccettata", AppDriver.received(socket));
		assertFalse(GameState.gameStarted);
	}

	@Test
	public void challengerWinsWithSixteenHits() throws Exception {
		AppDriver.placeFleet(app);
		battle(R.id.invia_btn).performClick();
		AppDriver.received(socket);
		// The peer accepting the app's challenge gives the app the first turn.
		peerSends("_sfidaaccettata", () -> GameState.myTurn);
		assertTrue(GameState.myTurn);
		for (int i = 0; i < 16; i++) {
			int cell = freeCell(i);
			fire(cell);
			assertFalse(GameState.myTurn);
			// The peer reports each shot a hit; the wait ends on the cell being marked 4 or on the
			// game ending, since the sixteenth hit ends it.
			peerSends("_mihaicolpito" + cell, () -> GameState.shots[cell] == 4 || !GameState.gameStarted);
			if (i < 15) {
				assertEquals(4, GameState.shots[cell]);
				// Below 15 hits the peer shoots back at cell 200, outside the fleet, so the app
				// answers _nonmihaicolpito and gets the turn again.
				peerSends("_colpo200", () -> GameState.myTurn);
				assertEquals(MARKER + "_nonmihaicolpito200", AppDriver.received(socket));
			}
		}
		assertFalse(GameState.gameStarted);
		assertEquals("You won!", status());
		// The win sound is checked on the SoundPool held by the shared player.
		assertTrue(shadowOf(GameState.sound.soundPool).wasResourcePlayed(R.raw.vittoria));
	}

	@Test
	public void fleetFullyHitLosesAndSunkShipsAreCrossed() throws Exception {
		// The app accepted, so the peer shoots first.
		acceptWithFleet();
		for (int i = 0; i < 16; i++) {
			// Each shot hits the next fleet cell; the wait ends on the app's turn or, after the
			// last hit, on the game ending.
			peerSends("_colpo" + FLEET[i], () -> GameState.myTurn || !GameState.gameStarted);
			assertEquals(MARKER + "_mihaicolpito" + FLEET[i], AppDriver.received(socket));
			if (i == 0)
				assertEquals(R.drawable.sottomarino_x, shadowOf(((ImageButton) battle(R.id.sottomarino)).getDrawable()).getCreatedFromResId());
			// The app fires back after every hit but the last.
			if (i < 15)
				fire(freeCell(i));
		}
		assertFalse(GameState.gameStarted);
		assertEquals("You lost!", status());
		assertTrue(shadowOf(GameState.sound.soundPool).wasResourcePlayed(R.raw.sconfitta));
	}

	@Test
	public void badShotTextIsDroppedAndAStopFromEitherSideEndsTheGame() throws Exception {
		acceptWithFleet();
		// A _colpo whose cell is not a number gets no answer: nothing is written before the stop
		// below.
		AppDriver.send(socket, MARKER + "_colpo2x");
		// A stop from the peer ends the game without any reply.
		peerSends("_stopgioco", () -> !GameState.gameStarted);
		assertEquals("", AppDriver.received(socket));
		assertFalse(GameState.myTurn);
		assertEquals("Game stopped", status());

		// Starts a fresh game directly, so the stop button has one to stop.
		app.startGame(false);
		battle(R.id.stopgioco_btn).performClick();
		assertEquals(MARKER + "_stopgioco", AppDriver.received(socket));
		// Idled so the app's own stop is handled before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(GameState.gameStarted);
		assertEquals("Me :I stopped the game", GameState.messages.getItem(GameState.messages.getCount() - 1));
		// Stopping from this side also returns the pager to the messages page.
		assertEquals(0, ((ViewPager) app.findViewById(R.id.viewpager)).getCurrentItem());
	}
}
