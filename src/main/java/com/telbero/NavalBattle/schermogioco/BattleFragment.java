/*
 * Runs a naval battle board on a 15 by 15 grid whose first row and first column hold letter and
 * number headers, leaving 14 by 14 playable cells. Before a game, the ship buttons select a ship
 * and tryPlaceShip previews it in GameState.previewShips. Grid clicks move the preview, and a
 * second press on the button copies it into GameState.placedShips; the send button then issues the
 * challenge. During a game refreshGrid rebuilds cellStates from the static GameState arrays,
 * showing either the own fleet or the shots fired depending on myTurn, and a grid click sends a
 * shot through BluetoothChat. onCreateView must run before onActivityCreated, which needs its
 * views.
 */
package com.telbero.NavalBattle.schermogioco;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbero.NavalBattle.BluetoothChat;
import com.telbero.NavalBattle.GameState;
import com.telbero.NavalBattle.R;

import java.util.ArrayList;
import java.util.List;

public class BattleFragment extends Fragment
{
	/**
	 * The hosting activity, taken from getActivity in onCreateView; it is the context for toasts,
	 * dialogs and the adapter, and the channel for outgoing messages.
	 */
	private BluetoothChat bluetoothChat;
	private GridView gridView = null;
	/**
	 * Display codes for the 225 grid positions, shared by the adapter constructor, refreshGrid,
	 * updateCell and hasVisibleShips. createCell and updateCell turn codes 1 to 6 into drawables.
	 * The builders write 1 and 4 copied from GameState.shots, 3 for a hit on the own fleet, 5 for
	 * a ship's middle segment and 6 for its end segments; 0 draws the blank square.
	 */
	private int[] cellStates;
	private ImageButton orientationButton, sendButton, chatSendButton, stopButton, submarineButton, patrolBoatButton,
						destroyerButton, frigateButton, carrierButton;
	private TextView statusText;
	private View rootView;

	public GestureDetector gestureDetector = null;
	public View.OnTouchListener touchListener = null;

    /**
     * Gives every ship whose first cell is set its "_up" button image. Cell 0 is never playable,
     * so a first entry above zero means the ship is placed. shipId always equals the loop index.
     */
    private void markPlacedShips()
    {
    	int shipId = 0;
		for(int i = 0; i < GameState.placedShips.length; i++)
		{
		    if(GameState.placedShips[i][0] > 0){
		        highlightShip(shipId, true);
		    }
		    shipId = shipId + 1;
		}
    }
    
    /**
     * Reports whether the grid currently draws own ship segments (codes 5 or 6), which is the case
     * while the fleet view rather than the shot view is shown. onCellClicked uses it to refuse
     * shots until the grid has been switched.
     */
    private boolean hasVisibleShips()
    {
	    boolean vis = false;
	    for(int i = 0; i < cellStates.length; i++)
	    {
	        if(cellStates[i] == 6 || cellStates[i] == 5)
	        {
	            vis = true;
	            break;
	        }
	    }
	    return vis;
    }

    /**
     * Repaints every previewed cell as a blank square and then empties the preview arrays, so a
     * new preview starts from nothing. The rebuilt array keeps the row lengths 1, 2, 3, 4 and 6,
     * the same as placedShips and shipHits.
     */
    private void clearPreview()
    {
		for(int i = 0; i < GameState.previewShips.length; i++)
		{
		    for(int j = 0; j < GameState.previewShips[i].length; j++)
		    {
		        if(GameState.previewShips[i][j] > 0)
                {
                    refreshCell(GameState.previewShips[i][j], R.drawable.cartaquadretti);
		        }
		    }
		}
		GameState.previewShips = new int[][]{{0}, {0, 0}, {0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}};
    }

	/**
	 * Feeds the GridView with one CellItem per position. The list is filled once in the
	 * constructor and afterwards edited in place through setCellImage and setCellContent.
	 */
	public class CellAdapter extends BaseAdapter
	{
		private class CellItem
		{
			public String text;
			public int imageRes;
			CellItem(String t, int r)
			{
				text = t;
				imageRes = r;
			}
		}

		private Context context;
		private List<CellItem> cells = new ArrayList<CellItem>();
		private LayoutInflater inflater;

		public CellAdapter(Context ctx)
		{
			context = ctx;
			// Building an adapter recreates the outer cellStates array, so it also resets the
			// shared display codes.
			cellStates = new int[225];
			if(!GameState.gameStarted)
			{
	    		// Before a game only set cells are drawn, with ends as code 6 and middles as 5;
	    		// for example, a ship at 31, 46, 61 gives 6, 5, 6.
	    		for(int i=0; i < GameState.placedShips.length; i++)
	    		{
	    			for(int j=0; j < GameState.placedShips[i].length; j++)
	    			{
	    				if(GameState.placedShips[i][j] > 0)
	    				{
	    					if(j == 0 || j == GameState.placedShips[i].length-1)
	    						cellStates[GameState.placedShips[i][j]] = 6;
	    					else
	    						cellStates[GameState.placedShips[i][j]] = 5;
	    				}
	    			}
	    		}
	    		for(int i = 0; i < GameState.shots.length; i++)
	    			cells.add(createCell(i));
			}else if(GameState.gameStarted)
			{
				// On the opponent's turn the own fleet is drawn with the hits received laid over
				// it. A zero entry writes to cell 0, a header whose code createCell never reads.
				if(!GameState.myTurn)
				{
		    		for(int i=0; i < GameState.placedShips.length; i++)
		    		{
		    			for(int j=0; j < GameState.placedShips[i].length; j++)
		    			{
		    				if(j == 0 || j == GameState.placedShips[i].length-1)
		    					cellStates[GameState.placedShips[i][j]] = 6;
		    				else
		    					cellStates[GameState.placedShips[i][j]] = 5;
		    			}
		    		}
		    		for(int i=0; i < GameState.shipHits.length; i++)
		    		{
		    			for(int j=0; j < GameState.shipHits[i].length; j++)
		    			{
		    				cellStates[GameState.shipHits[i][j]] = 3;
		    			}
		    		}
					for(int i = 0; i < GameState.shots.length; i++)
			    		cells.add(createCell(i));
				}else
				{
		    		// On the player's turn only shot results 1 and 4 are copied, so no code 5 or 6
		    		// remains and hasVisibleShips returns false.
		    		for(int i = 0; i < GameState.shots.length; i++)
		    		{
		    			if(GameState.shots[i] == 1)
		    				cellStates[i] = GameState.shots[i];
		    			if(GameState.shots[i] == 4)
		    				cellStates[i] = GameState.shots[i];
		    			cells.add(createCell(i));
		    		}
				}
			}
			inflater = LayoutInflater.from(context);
		}

		/**
		 * Builds the cell for the given grid position
		 */
		private CellItem createCell(int item){
			String itemText = "";
			int imageres = 0;
			// Row 0 and column 0 are headers with text and no image. Positions 1 to 14 get letters
			// (1 + 64 is 'A', 3 gives 'C'), multiples of 15 get the row number (45 gives "3"), and
			// position 0 stays empty.
			if(item < 15 || item%15 == 0)
			{
				if(item < 15 && item > 0)
					itemText = Character.toString((char)(item+64));
				else if(item > 0)
					itemText = Integer.toString(item/15);
			}else
			{
				// Playable cells start as the blank square and take the drawable for their code; a
				// code outside 1 to 6 keeps the blank square.
				imageres = R.drawable.cartaquadretti;
				if(cellStates[item] == 1)
					imageres = R.drawable.colpo_vuoto_vecchio;
				if(cellStates[item] == 2)
					imageres = R.drawable.colpo;
				if(cellStates[item] == 3)
					imageres = R.drawable.pezzonave_colpito;
				if(cellStates[item] == 4)
					imageres = R.drawable.suopezzonave_colpito;
				if(cellStates[item] == 5)
					imageres = R.drawable.pezzonave;
				if(cellStates[item] == 6)
				{
					itemText = "";
					imageres = R.drawable.pezzonave_terminale;
				}
			}

			return new CellItem(itemText, imageres);
		}
		/**
		 * Changes the stored item in place and asks the grid to redraw; each call triggers a full
		 * notifyDataSetChanged.
		 */
		public void setCellImage(int i, int res)
		{
			((CellItem)getItem(i)).imageRes = res;
			notifyDataSetChanged();
		}
		public void setCellContent(int i, int res, String txt)
		{
			((CellItem)getItem(i)).imageRes = res;
			((CellItem)getItem(i)).text = txt;
			notifyDataSetChanged();
		}
		/**
		 * The count is fixed at 225 and must match the list size. The constructor fills the list
		 * from GameState.shots, which resetGame allocates with 225 entries.
		 */
		@Override
		public int getCount() {
			return 225;
		}

		@Override
		public Object getItem(int i) {
			return cells.get(i);
		}

		/**
		 * The id is the item's image resource rather than its position, so cells showing the same
		 * drawable share an id.
		 */
		@Override
		public long getItemId(int i) {
			return cells.get(i).imageRes;
		}

		@Override
		public View getView(int i, View v, ViewGroup container){
			// Recycled views already carry their child widgets in tags keyed by the child ids, so
			// findViewById runs only for newly inflated views.
			if(v == null)
			{
				//next we inflate a new view from an xml file
				v = inflater.inflate(R.layout.squareimagetext, container, false);

				// cache view fields into the holder
				v.setTag(R.id.text, v.findViewById(R.id.text));
				v.setTag(R.id.picture, v.findViewById(R.id.picture));
			}

			// Get the holder with the widgets
			SquareImageView pi = (SquareImageView)v.getTag(R.id.picture);
			TextView ti = (TextView)v.getTag(R.id.text);

			// This condition is false only for position 0, so every other cell gets CENTER_INSIDE
			// scaling.
			if(i > 14 || i%15 != 0){
				pi.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}

			CellItem item = (CellItem)getItem(i);

			// assign the image and the text of the selection to the appropriate holder fields
			pi.setImageResource(item.imageRes);
			ti.setText(item.text);

			return v;
		}
	}

	/**
	 * Changes only one cell's image and leaves cellStates untouched, so the next refreshGrid
	 * redraws that cell from the state arrays. It is used for preview, aim and blank marks.
	 */
	public void refreshCell(int i, int res)
	{
		((CellAdapter)gridView.getAdapter()).setCellImage(i, res);
	}
	/**
	 * The first call creates the adapter, whose constructor computes cellStates. Later calls keep
	 * the existing adapter, repeat the same three-case rebuild of cellStates and push each
	 * position through updateCell.
	 */
	private void refreshGrid()
	{
		//refresh current grid state
		CellAdapter adapter = (CellAdapter)gridView.getAdapter();
    	if(adapter == null)
		{
    		gridView.setAdapter(new CellAdapter(bluetoothChat.getApplicationContext()));
		}else{
			cellStates = new int[225];
			if(!GameState.gameStarted)
			{
	    		for(int i=0; i < GameState.placedShips.length; i++)
	    		{
	    			for(int j=0; j < GameState.placedShips[i].length; j++)
	    			{
	    				if(GameState.placedShips[i][j] > 0)
	    				{
	    					if(j == 0 || j == GameState.placedShips[i].length-1)
	    						cellStates[GameState.placedShips[i][j]] = 6;
	    					else
	    						cellStates[GameState.placedShips[i][j]] = 5;
	    				}
	    			}
	    		}
	    		for(int i = 0; i < GameState.shots.length; i++)
	    			updateCell(i);
			}else if(GameState.gameStarted)
			{
				if(!GameState.myTurn)
				{
		    		for(int i=0; i < GameState.placedShips.length; i++)
		    		{
		    			for(int j=0; j < GameState.placedShips[i].length; j++)
		    			{
		    				if(j == 0 || j == GameState.placedShips[i].length-1)
		    					cellStates[GameState.placedShips[i][j]] = 6;
		    				else
		    					cellStates[GameState.placedShips[i][j]] = 5;
		    			}
		    		}
		    		for(int i=0; i < GameState.shipHits.length; i++)
		    		{
		    			for(int j=0; j < GameState.shipHits[i].length; j++)
		    			{
		    				cellStates[GameState.shipHits[i][j]] = 3;
		    			}
		    		}
		    		for(int i = 0; i < GameState.shots.length; i++)
		    			updateCell(i);
				}else
				{
		    		for(int i = 0; i < GameState.shots.length; i++)
		    		{
		    			if(GameState.shots[i] == 1)
		    			{
		    				cellStates[i] = GameState.shots[i];
		    			}
		    			if(GameState.shots[i] == 4)
		    				cellStates[i] = GameState.shots[i];
		    			updateCell(i);
		    		}
				}
			}
		}
	}

	/**
	 * Recomputes text and image for one position from cellStates, using the same header and code
	 * rules as createCell, and writes both into the existing item.
	 */
	private void updateCell(int item)
	{
		String itemText;
		int imageres;
		if(item >= 15 && item%15 != 0)
		{
			imageres = R.drawable.cartaquadretti;
			if(cellStates[item] == 1)
				imageres = R.drawable.colpo_vuoto_vecchio;
			if(cellStates[item] == 2)
				imageres = R.drawable.colpo;
			if(cellStates[item] == 3)
				imageres = R.drawable.pezzonave_colpito;
			if(cellStates[item] == 4)
				imageres = R.drawable.suopezzonave_colpito;
			if(cellStates[item] == 5)
				imageres = R.drawable.pezzonave;
			if(cellStates[item] == 6)
				imageres = R.drawable.pezzonave_terminale;
			itemText = "";
		}else if(item < 15 && item > 0)
		{
			itemText = Character.toString((char)(item+64));
			imageres = 0;
		}else if(item > 0)
		{
			itemText = Integer.toString(item/15);
			imageres = 0;
		}else
		{
			itemText = "";
			imageres = 0;
		}
		((CellAdapter)gridView.getAdapter()).setCellContent(item, imageres, itemText);
	}

	private void onCellClicked(int pos, View v) {

		// During a game a click becomes a shot only on the player's turn, only when the shot view
		// is showing, and only on a playable cell not already shot (shots value 1 or 4). A header
		// click just plays sound 5.
		if(GameState.gameStarted)
		{
			if(GameState.myTurn)
			{
				if(hasVisibleShips())
				{
					GameState.showToast(bluetoothChat, getString(R.string.showtoast3));
				}else if(pos >= 15 && pos%15 != 0)
				{
					if(GameState.shots[pos] == 1 || GameState.shots[pos] == 4)
					{
						GameState.sound.play(5);
						GameState.showToast(bluetoothChat, getString(R.string.giasparato));
					}else
					{
						// The turn is handed over before the message is sent, so any further click
						// goes straight to the wait-your-turn branch.
						GameState.myTurn = false;

						String avv = getString(R.string.nomeavversario);
						if(GameState.opponentName != null)
							avv = GameState.opponentName;
						statusText.setText(getString(R.string.turno) + avv);

						GameState.sound.play(6);
						refreshCell(pos, R.drawable.mirino);
						// The shot message is the fixed prefix followed by "_colpo" and the cell
						// index. For example, row 3, column 2 is 3*15+2 = 47, giving
						// "..._colpo47".
						bluetoothChat.sendMessage("1bdcbae4-df57-4ece-8b44-8f14b9a8fdbf_colpo" + pos);
					}
				}else
				{
					GameState.sound.play(5);
				}
			}else
			{
				GameState.showToast(bluetoothChat, getString(R.string.attenditurno));
			}
		}else{
			// Before a game a click moves the selected ship's preview to the clicked cell. alert
			// is true here, so an illegal spot shows a toast instead of searching onward.
			if(GameState.selectedShip >= 0)
			{
				clearPreview();
				tryPlaceShip(GameState.selectedShip, pos, true);
			}
			else
			{
				if(GameState.allShipsPlaced)
				{
					GameState.showToast(bluetoothChat, getString(R.string.avviasfida));
				}else
				{
					GameState.showToast(bluetoothChat, getString(R.string.selezionamezzo));
				}
			}
		}
	}
	private void handleSend() {
		if(GameState.gameStarted)
		{
			// On the player's turn the send button only redraws the turn text and grid, which
			// switches from the own fleet to the shot view that firing requires.
			if(GameState.myTurn)
			{
				updateTurnText();
			}else
			{
				GameState.showToast(bluetoothChat, getString(R.string.showtoast4));
			}
		}else if(GameState.allShipsPlaced)
		{
			// Before a game the button sends the challenge, once the whole fleet is placed.
			bluetoothChat.sendMessage("1bdcbae4-df57-4ece-8b44-8f14b9a8fdbf");
		}else
		{
			GameState.showToast(bluetoothChat, getString(R.string.selezionamezzo));
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// resetGame needs gridView and the buttons from onCreateView; its refresh creates the
		// adapter on first use, and the click listener is attached afterwards.
		resetGame();
		GameState.gameStarted = false;
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				onCellClicked(pos, v);
			}
		});
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Detaches the drawable callback and clears the background of each direct SquareImageView
	 * child of the group. The cast requires the argument to be a ViewGroup.
	 */
	private void releaseImageViews(View v)
	{
        ViewGroup vg = (ViewGroup)v;
        for (int i = 0; i < vg.getChildCount(); i++)
        {
        	View child = vg.getChildAt(i);
        	if(child instanceof SquareImageView)
        	{
        		if(child.getBackground() != null)
        		{
        			child.getBackground().setCallback(null);
        		}
        		child.setBackgroundResource(0);
        	}
        }
	}

	@Override
	public void onDestroy()
	{
		// The grid images are cleared first, then the static GameState, which outlives this
		// fragment, is reset.
		releaseImageViews(gridView);
		resetGame();
		GameState.gameStarted = false;
		super.onDestroy();
	}

	/**
	 * With set true, every other ship button gets its plain image, and the chosen one gets its
	 * "_d" image and the clicktosave label; all other labels read clicktoplace. With set false,
	 * the chosen button returns to its plain image. Passing 5 matches no button, so set true
	 * clears every selection. markPlacedShips and updateSunkShips run last, so "_up" and "_x"
	 * images override these.
	 */
	private void setShipSelected(int sh, boolean set)
	{
		if(set)
		{
			if(sh != 0)
				submarineButton.setImageResource(R.drawable.sottomarino);
			if(sh != 1)
				patrolBoatButton.setImageResource(R.drawable.pilotina);
			if(sh != 2)
				destroyerButton.setImageResource(R.drawable.cacciatorpediniere);
			if(sh != 3)
				frigateButton.setImageResource(R.drawable.frigate);
			if(sh != 4)
				carrierButton.setImageResource(R.drawable.portaerei);
		}
		if(sh == 0)
		{

			submarineButton.setImageResource(set ? R.drawable.sottomarino_d : R.drawable.sottomarino);
			TextView tv = (TextView) rootView.findViewById(R.id.sottomarino_txt);
			tv.setText(set ? getString(R.string.clicktosave) : getString(R.string.clicktoplace));
		}else
		{
			TextView tv = (TextView) rootView.findViewById(R.id.sottomarino_txt);
			tv.setText(getString(R.string.clicktoplace));
		}

		if(sh == 1)
		{
			patrolBoatButton.setImageResource(set ? R.drawable.pilotina_d : R.drawable.pilotina);
			TextView tv = (TextView) rootView.findViewById(R.id.pilotina_txt);
			tv.setText(set ? getString(R.string.clicktosave) : getString(R.string.clicktoplace));
		}else
		{
			TextView tv = (TextView) rootView.findViewById(R.id.pilotina_txt);
			tv.setText(getString(R.string.clicktoplace));
		}

		if(sh == 2)
		{
			destroyerButton.setImageResource(set ? R.drawable.cacciatorpediniere_d : R.drawable.cacciatorpediniere);
			TextView tv = (TextView) rootView.findViewById(R.id.cacciatorpediniere_txt);
			tv.setText(set ? getString(R.string.clicktosave) : getString(R.string.clicktoplace));
		}else
		{
			TextView tv = (TextView) rootView.findViewById(R.id.cacciatorpediniere_txt);
			tv.setText(getString(R.string.clicktoplace));
		}

		if(sh == 3)
		{
			frigateButton.setImageResource(set ? R.drawable.frigate_d : R.drawable.frigate);
			TextView tv = (TextView) rootView.findViewById(R.id.fregata_txt);
			tv.setText(set ? getString(R.string.clicktosave) : getString(R.string.clicktoplace));
		}else
		{
			TextView tv = (TextView) rootView.findViewById(R.id.fregata_txt);
			tv.setText(getString(R.string.clicktoplace));
		}

		if(sh == 4)
		{
			carrierButton.setImageResource(set ? R.drawable.portaerei_d : R.drawable.portaerei);
			TextView tv = (TextView) rootView.findViewById(R.id.portaerei_txt);
			tv.setText(set ? getString(R.string.clicktosave) : getString(R.string.clicktoplace));
		}else
		{
			TextView tv = (TextView) rootView.findViewById(R.id.portaerei_txt);
			tv.setText(getString(R.string.clicktoplace));
		}
		//reset images of placed ships
		markPlacedShips();
		updateSunkShips();
	}

	/**
	 * Fails if any segment, target = h + i horizontally or h + 15*i vertically, lies past cell
	 * 224, in the header row or column, or on a placed ship. The header column blocks horizontal
	 * wrap: a two-cell ship at 29 would need cell 30, a column-0 header. A vertical ship of three
	 * at 200 would need 230. Success only fills previewShips; commitShip places the ship.
	 */
	private boolean tryPlaceShip(int sh, int h, boolean alert)
	{
		boolean success;
		boolean fail = false;
		for(int i = 0; i < GameState.previewShips[sh].length; i++)
		{
			int target = h+((GameState.horizontal) ? 1*i : 15*i);
			if(target > GameState.shots.length-1)
				fail = true;
			if(target < 15 || target % 15 == 0)
				fail = true;
			for(int j = 0; j < GameState.placedShips.length; j++)
			{
				for(int l = 0; l < GameState.placedShips[j].length; l++)
				{
					if(GameState.placedShips[j][l] == target)
					{
						fail = true;
					}

					if(fail)
						break;
				}
				if(fail)
					break;
			}
			if(fail)
			{
				break;
			}
		}
		if(fail == true)
		{
			// Without alert the search continues at h+1, so a call from 16 previews the first
			// legal cell in reading order. This call still returns false even when a later cell
			// succeeds; the callers in this class ignore the result.
			if(alert){
				GameState.showToast(bluetoothChat, getString(R.string.showtoast2));
				GameState.sound.play(2);
			}else
			{
				// look for the next free position
				if((h+1) < GameState.shots.length-1)
				{
					tryPlaceShip(sh,h+1,false);
				}
			}
			success = false;
		}else
		{
			GameState.sound.play(1);
			for(int i = 0; i < GameState.previewShips[sh].length; i++)
			{
				int target = h+((GameState.horizontal) ? 1*i : 15*i);
				// Successful cells are written into previewShips and marked with piazzapezzo on
				// the items only.
				GameState.previewShips[sh][i] = target;
				refreshCell(target, R.drawable.piazzapezzo);
			}

			success = true;
		}
		return success;
	}
	/**
	 * The null checks matter because onCreateView calls setShipSelected, and through it this
	 * method, before the later ship buttons are assigned. Only set true changes an image.
	 */
	private void highlightShip(int sh, boolean set)
	{
		if(sh == 0 && submarineButton != null){
			if(set)
				submarineButton.setImageResource(R.drawable.sottomarino_up);
		}

		if(sh == 1 && patrolBoatButton != null){
			if(set)
				patrolBoatButton.setImageResource(R.drawable.pilotina_up);
		}

		if(sh == 2 && destroyerButton != null){
			if(set)
				destroyerButton.setImageResource(R.drawable.cacciatorpediniere_up);
		}

		if(sh == 3 && frigateButton != null){
			if(set)
				frigateButton.setImageResource(R.drawable.frigate_up);
		}

		if(sh == 4 && carrierButton != null){
			if(set)
				carrierButton.setImageResource(R.drawable.portaerei_up);
		}
	}

	/**
	 * Shows " Me" or the opponent's name, falling back to nomeavversario, and then lets
	 * refreshGrid switch the grid to match myTurn.
	 */
	public void updateTurnText()
	{

		String avv = getString(R.string.nomeavversario);
		if(GameState.opponentName != null)
			avv = GameState.opponentName;
		statusText.setText(getString(R.string.turno) + ((GameState.myTurn) ? " Me" : " " + avv));

		refreshGrid();

	}

	/**
	 * A ship counts as sunk when none of its shipHits entries is zero, so after resetGame no ship
	 * is marked.
	 */
	public void updateSunkShips()
	{
		for(int i = 0; i < GameState.shipHits.length; i++)
		{
			boolean sunk = true;
			for(int j = 0; j < GameState.shipHits[i].length; j++)
			{
				if(GameState.shipHits[i][j] == 0)
					sunk = false;
				if(!sunk)
					break;
			}

			if(sunk)
				markShipSunk(i);
		}
	}

	public void setStatusText(String txt)
	{
		statusText.setText(txt);

	}
	public void setStatusAndRefresh(String txt)
	{
		setStatusText(txt);
		refreshGrid();
	}

	/**
	 * Checks for null for the same reason as highlightShip, since updateSunkShips also runs during
	 * onCreateView.
	 */
	private void markShipSunk(int sh)
	{
		if(sh == 0 && submarineButton != null)
			submarineButton.setImageResource(R.drawable.sottomarino_x);
		if(sh == 1 && patrolBoatButton != null)
			patrolBoatButton.setImageResource(R.drawable.pilotina_x);
		if(sh == 2 && destroyerButton != null)
			destroyerButton.setImageResource(R.drawable.cacciatorpediniere_x);
		if(sh == 3 && frigateButton != null)
			frigateButton.setImageResource(R.drawable.frigate_x);
		if(sh == 4 && carrierButton != null)
			carrierButton.setImageResource(R.drawable.portaerei_x);
	}

	/**
	 * Clears the selection, copies the preview into placedShips and empties the preview. The fleet
	 * is complete only when every ship's first cell is above zero.
	 */
	private void commitShip(int sh)
	{
		boolean fin = true;
		GameState.selectedShip = -1;
		for(int j = 0; j < GameState.previewShips[sh].length; j++)
		{
			GameState.placedShips[sh][j] = GameState.previewShips[sh][j];
		}
		GameState.previewShips = new int[][]{{0}, {0, 0}, {0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}};
		// The redraw shows the committed ship with codes 5 and 6 and drops the preview marks that
		// refreshCell had set only on the items.
		setStatusAndRefresh("");

		for(int i = 0; i < GameState.placedShips.length; i++)
		{
			if(GameState.placedShips[i][0] == 0)
				fin = false;
		}
		GameState.allShipsPlaced = fin;

		statusText.setText(fin ? getString(R.string.prontoattacco) : getString(R.string.continuapiazzamento));
	}

	/**
	 * OK blanks and zeroes the ship's cells, marks the fleet incomplete, selects the ship and
	 * previews it again from cell 16. Cancel keeps the ship, recomputes allShipsPlaced and clears
	 * the selection images with setShipSelected(5, true).
	 */
	protected void showDeleteDialog(final int sh)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(bluetoothChat);

		// set title
		alertDialogBuilder.setTitle(getString(R.string.eliminamezzo));


		// set dialog message
		alertDialogBuilder
			.setMessage(getString(R.string.alertdelete))
			.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					//replace placed ship with new one...
					for(int j = 0; j < GameState.placedShips[sh].length; j++)
					{
						// Each cell is blanked before its entry is zeroed, since the zero would
						// lose the index; entries already 0 are unset and skipped.
						if(GameState.placedShips[sh][j] > 0)
							refreshCell(GameState.placedShips[sh][j], R.drawable.cartaquadretti);
						GameState.placedShips[sh][j] = 0;
					}
					setStatusAndRefresh("");
					GameState.allShipsPlaced = false;

					setShipSelected(sh, true);
					GameState.selectedShip = sh;
					tryPlaceShip(GameState.selectedShip, 16, false);
					statusText.setText(getString(R.string.chiediclick));
				}
			  })
			.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					// keep the ship and restore the placement status
					boolean fin = true;
					for(int i = 0; i < GameState.placedShips.length; i++)
					{
						if(GameState.placedShips[i][0] == 0)
							fin = false;
					}
					GameState.allShipsPlaced = fin;
					statusText.setText(fin ? getString(R.string.prontoattacco) : getString(R.string.continuapiazzamento));
					setShipSelected(5, true);
					markPlacedShips();
				}
			});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	/**
	 * Clears every placement and shot array, deselects and sets vertical orientation. The redraw
	 * and status clearing are skipped while GameState.resultShown is set; the ship button handlers
	 * redraw and clear the flag on the next press.
	 */
	public void resetGame()
	{
		GameState.allShipsPlaced = false;
		GameState.shots = new int[225];
		GameState.selectedShip = -1;
		GameState.horizontal = false;
		orientationButton.setImageResource(GameState.horizontal ? R.drawable.compass_90 : R.drawable.compass);
		GameState.previewShips = new int[][]{{0}, {0, 0}, {0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}};
		GameState.placedShips = new int[][]{{0}, {0, 0}, {0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}};
		GameState.shipHits = new int[][]{{0}, {0, 0}, {0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}};

		if(!GameState.resultShown)
		{
			setStatusAndRefresh("");
		}
		setShipSelected(5, true);
	}

	/**
	 * resetGame runs first because it may clear the status text, which would wipe the win or lose
	 * message.
	 */
	public void showResult(boolean vinc)
	{
		resetGame();
		statusText.setText(vinc ? getString(R.string.haivinto) : getString(R.string.haiperso));
	}

	/**
	 * The five ship handlers share one pattern: pressing the selected ship's button commits it,
	 * pressing a placed ship's button asks to delete it, and otherwise the ship is selected and
	 * previewed at the first free spot from cell 16 (row 1, column 1). Every handler does nothing
	 * once a game has started.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState)
	{
		if(container==null)
		{
			return null;
		}
		bluetoothChat=(BluetoothChat) getActivity();
		rootView = inflater.inflate(R.layout.naval_battle, container, false);
		submarineButton = (ImageButton) rootView.findViewById(R.id.sottomarino);
		// setShipSelected runs with set false before the later buttons exist, which is why
		// highlightShip and markShipSunk check for null.
		setShipSelected(0, false);
		submarineButton.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View i) {
				 if (!GameState.gameStarted) {
					 // The first ship press after a result clears the result text, redraws and
					 // drops the flag.
					 if (GameState.resultShown) {
						 setStatusAndRefresh("");
						 GameState.resultShown = false;
					 }
					 if (GameState.selectedShip == 0) {
						 commitShip(0);
						 setShipSelected(0, false);
					 } else {
						 // Removes any other ship's pending preview before this ship is handled.
						 clearPreview();
						 if (GameState.placedShips[0][0] > 0) {
							 showDeleteDialog(0);
						 } else {
							 setShipSelected(0, true);
							 GameState.selectedShip = 0;
							 tryPlaceShip(GameState.selectedShip, 16, false);
							 statusText.setText(getString(R.string.chiediclick));

						 }
					 }
				 }
			 }
  		});
		patrolBoatButton = (ImageButton) rootView.findViewById(R.id.pilotina);
		setShipSelected(1, false);
		patrolBoatButton.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View i) {
				 if(!GameState.gameStarted)
				 {
					 if(GameState.resultShown)
					 {
						 setStatusAndRefresh("");
						 GameState.resultShown = false;
					 }
					 if( GameState.selectedShip == 1)
					 {
						 commitShip(1);
						 setShipSelected(1, false);
					 }else
					 {
						 clearPreview();
						 if(GameState.placedShips[1][0] > 0)
						 {
							 showDeleteDialog(1);
						 }else
						 {
							 setShipSelected(1, true);
							 GameState.selectedShip = 1;
							 tryPlaceShip(GameState.selectedShip, 16, false);
							 statusText.setText(getString(R.string.chiediclick));
						 }
					 }
				 }
			 }
  		});
		destroyerButton = (ImageButton) rootView.findViewById(R.id.cacciatorpediniere);
		setShipSelected(2, false);
		destroyerButton.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View i) {
				 if(!GameState.gameStarted){
					 if( GameState.resultShown)
					 {
						 setStatusAndRefresh("");
						 GameState.resultShown = false;
					 }
					 if( GameState.selectedShip == 2)
					 {
						 commitShip(2);
						 setShipSelected(2, false);
					 }else
					 {
						 clearPreview();
						 if(GameState.placedShips[2][0] > 0)
						 {
							 showDeleteDialog(2);
						 }else
						 {
							 setShipSelected(2, true);
							 GameState.selectedShip = 2;
							 tryPlaceShip(GameState.selectedShip, 16, false);
							 statusText.setText(getString(R.string.chiediclick));
						 }
					 }
				 }
			 }
  		});
		frigateButton = (ImageButton) rootView.findViewById(R.id.fregata);
		setShipSelected(3, false);
		frigateButton.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View i) {
				 if(!GameState.gameStarted){
					 if( GameState.resultShown)
					 {
						 setStatusAndRefresh("");
						 GameState.resultShown = false;
					 }
					 if( GameState.selectedShip == 3)
					 {
						 commitShip(3);
						 setShipSelected(3, false);
					 }else
					 {
						 clearPreview();
						 if(GameState.placedShips[3][0] > 0)
						 {
							 showDeleteDialog(3);
						 }else
						 {
							 setShipSelected(3, true);
							 GameState.selectedShip = 3;
							 tryPlaceShip(GameState.selectedShip, 16, false);
							 statusText.setText(getString(R.string.chiediclick));
						 }
					 }
				 }
			 }
  		});
		carrierButton =  (ImageButton) rootView.findViewById(R.id.portaerei);
		setShipSelected(4, false);
		carrierButton.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View i) {
				 if(!GameState.gameStarted){
					 if( GameState.resultShown)
					 {
						 setStatusAndRefresh("");
						 GameState.resultShown = false;
					 }
					 if(GameState.selectedShip == 4)
					 {
						 commitShip(4);
						 setShipSelected(4, false);
					 }else
					 {
						 clearPreview();
						 if(GameState.placedShips[4][0] > 0)
						 {
							 showDeleteDialog(4);
						 }else
						 {
							 setShipSelected(4, true);
							 GameState.selectedShip = 4;
							 tryPlaceShip(GameState.selectedShip, 16, false);
							 statusText.setText(getString(R.string.chiediclick));
						 }
					 }
				 }
			 }
  		});
		// Stop and chat actions are handed to the hosting activity.
		stopButton = (ImageButton) rootView.findViewById(R.id.stopgioco_btn);
		stopButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			    bluetoothChat.stopGame();
			}
		});
		chatSendButton = (ImageButton) rootView.findViewById(R.id.invia_chat_btn);
		chatSendButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				bluetoothChat.showChatDialog();
			}
		});
		sendButton = (ImageButton) rootView.findViewById(R.id.invia_btn);
		sendButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			    handleSend();
            }
		});

		orientationButton = (ImageButton) rootView.findViewById(R.id.orientamento);
		orientationButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Only the flag and icon change; the current preview keeps its cells until the
				// next tryPlaceShip.
				GameState.horizontal = !GameState.horizontal;
				orientationButton.setImageResource(GameState.horizontal ? R.drawable.compass_90 : R.drawable.compass);
			}
		});
		// gridView and statusText are assigned last, so earlier code in this method must not call
		// refreshGrid or touch statusText.
		gridView = (GridView)rootView.findViewById(R.id.gridView1);
		statusText = (TextView)rootView.findViewById(R.id.status);
		return rootView;
	}

}
