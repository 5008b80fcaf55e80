/*
 * Robolectric tests that start the app through AppDriver, drive its views with clicks and grid
 * taps, and check the outcome through the static GameState fields and the visible status and chat
 * text. Ship placement follows a fixed order: a ship button's first click shows a preview, grid
 * taps move it, the next click saves it, and a further click asks to delete it.
 */
package com.telbero.NavalBattle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlacementTest {

	/**
	 * Reads the text of the battle page's status view, which is updated by each placement step.
	 */
	private static String status(Fragment battle) {
		return ((TextView) battle.getView().findViewById(R.id.status)).getText().toString();
	}

	/**
	 * Passes a null view and id 0, so only the position reaches the grid's item-click listener as
	 * the tapped cell.
	 */
	private static void tapCell(Fragment battle, int cell) {
		GridView grid = battle.getView().findViewById(R.id.gridView1);
		grid.performItemClick(null, cell, 0);
	}

	@Test
	public void pagesDotsAndMessagesFollowTheApp() {
		BluetoothChat app = AppDriver.start(true);
		app.showPage(1);
		// Page changes are posted to the main looper, so it must be idled before the indicator
		// position is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, app.indicator.getScrollPosition());
		app.showPage(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, app.indicator.getScrollPosition());

		app.refuseChallenge();
		// r7's FragmentManager wraps each fragment's view in a frame.
		ListView list = (ListView) ((ViewGroup) AppDriver.page(app, 0).getView()).getChildAt(0);
		assertEquals("Me: I refused the challenge", list.getAdapter().getItem(list.getAdapter().getCount() - 1));
	}

	@Test
	public void shipsArePreviewedMovedTurnedAndSaved() {
		BluetoothChat app = AppDriver.start(true);
		Fragment battle = AppDriver.page(app, 1);
		View submarine = battle.getView().findViewById(R.id.sottomarino);
		submarine.performClick();
		// An unmoved preview always starts at cell 16, as the other ships' previews also show.
		assertEquals(16, GameState.previewShips[0][0]);
		assertEquals("Tap to save", ((TextView) battle.getView().findViewById(R.id.sottomarino_txt)).getText().toString());

		tapCell(battle, 50);
		assertEquals(50, GameState.previewShips[0][0]);
		tapCell(battle, 30);
		// A rejected tap clears the preview to 0 and does not keep it at 50, so the next tap has
		// to place it again.
		assertEquals("The ship does not fit here", ShadowToast.getTextOfLatestToast());
		assertEquals(0, GameState.previewShips[0][0]);
		tapCell(battle, 50);
		submarine.performClick();
		assertEquals(50, GameState.placedShips[0][0]);
		assertEquals("Ship saved: place the next one", status(battle));

		// A horizontal patrol boat from 29 would end on the label column; from 49 it would overlap the submarine.
		battle.getView().findViewById(R.id.orientamento).performClick();
		assertTrue(GameState.horizontal);
		battle.getView().findViewById(R.id.pilotina).performClick();
		// The horizontal patrol boat takes two consecutive cells, 16 and 17.
		assertArrayEquals(new int[] {16, 17}, GameState.previewShips[1]);
		tapCell(battle, 29);
		assertArrayEquals(new int[] {0, 0}, GameState.previewShips[1]);
		tapCell(battle, 49);
		assertArrayEquals(new int[] {0, 0}, GameState.previewShips[1]);
		tapCell(battle, 61);
		battle.getView().findViewById(R.id.pilotina).performClick();
		assertArrayEquals(new int[] {61, 62}, GameState.placedShips[1]);

		// Each remaining ship is saved at its default preview, with one click to preview and one
		// to save.
		for (int id : new int[] {R.id.cacciatorpediniere, R.id.fregata, R.id.portaerei}) {
			battle.getView().findViewById(id).performClick();
			battle.getView().findViewById(id).performClick();
		}
		assertTrue(GameState.allShipsPlaced);
		assertEquals("Fleet ready: press send to challenge", status(battle));
	}

	@Test
	public void tappingAPlacedShipAsksToDeleteIt() {
		BluetoothChat app = AppDriver.start(true);
		Fragment battle = AppDriver.page(app, 1);
		View submarine = battle.getView().findViewById(R.id.sottomarino);
		submarine.performClick();
		submarine.performClick();
		// The third click lands on an already saved ship, which opens the delete dialog.
		submarine.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete ship", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog's button handler only takes effect after the main looper runs, and it returns
		// the ship from placed to its default preview.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, GameState.placedShips[0][0]);
		assertEquals(16, GameState.previewShips[0][0]);
	}
}
