package com.telbero.NavalBattle;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telbero.NavalBattle.schermogioco.BattleFragment;
import com.telbero.NavalBattle.schermogioco.CircleFlowIndicator;
import com.telbero.NavalBattle.schermogioco.CustomViewPager;
import com.telbero.NavalBattle.schermogioco.MessagesFragment;
import com.telbero.NavalBattle.schermogioco.PagesAdapter;

import java.util.List;
import java.util.Vector;

/**
 * Questa è l'activity principale della app.Viene chiamata all'inizio.
 * 
 */
public class BluetoothChat extends FragmentActivity  {
	
	/** 
	 * Il titolo a sinistra.
	 */
	private TextView titleText;
	
	/**
	 * Un indicatore, in forma di puntini sotto il gioco, che mostra in quale delle due schermate si trova.
	 */
	public CircleFlowIndicator indicator;
	
	
	/**
	 * Il Pages Adapter: abbiamo due pagine, quella per scrivere le note e quella per il gioco vero e proprio.
	 */
	private PagesAdapter pagesAdapter;
	
	
	
	/**
	 * Il ViewPager: abbiamo due pagine, quella per scrivere le note e quella per il gioco vero e proprio.
	 */
	private ViewPager viewPager;

	/**
	 * Riferimento al Bluetooth Adapter che permette di connetterci agli altri device.
	 */
	private BluetoothAdapter bluetoothAdapter = null;

	/**
	 * Buffer in uscita
	 */
	private StringBuffer outBuffer;

	/**
	 * Qui il servizio per scambiare informazioni tra i device.
	 */
	private BluetoothChatService chatService = null;
	
	/**
	 * Questo metodo controlla quando finisce il gioco.
	 * Puoi usare questo metodo in due modi, per vedere quanto ti restano da affondare
	 *  (quindi controllare qualcosa di tuo),
	 *  oppure per vedere quando arriva a 16 con i colpi colpiti (quindi controllare qualcosa
	 *  che hai preso dal tuo compagno)  
	 *  
     * @param userGrid true se tu controlli qualcosa di tuo, false altrimenti
	 */
	private void checkGameOver(boolean userGrid) {
		// With userGrid=true the player has lost once no shipHits cell is 0. A single 0 means the
		// grid is not fully hit yet.
		if(userGrid) {
			boolean notFull = false;
			for (int i = 0; i < GameState.shipHits.length; i++) {
				for (int j = 0; j < GameState.shipHits[i].length; j++) {
					if(GameState.shipHits[i][j] == 0) {
						notFull = true;
						break;
					}
				}
			}
			if(!notFull) {
				GameState.gameStarted = false;
				GameState.messages.add(this.getString(R.string.haiperso));
				GameState.sound.play(4);
				GameState.resultShown = true;
				((BattleFragment)pagesAdapter.getItem(1)).showResult(false);
			}
			else {
				((BattleFragment)pagesAdapter.getItem(1)).updateSunkShips();
			}
		}
		else {
			// Counts cells marked 4 (a confirmed hit on the opponent); reaching 16 means victory.
			int counter = 0;
			for (int i = 0; i < GameState.shots.length; i++) {
				if(GameState.shots[i] == 4)
					counter++;
			}
			if(counter >= 16) {
				GameState.gameStarted = false;
				GameState.messages.add(this.getString(R.string.haivinto));
				GameState.sound.play(3);
				GameState.resultShown = true;
				((BattleFragment)pagesAdapter.getItem(1)).showResult(true);
			}
		}
	}

	/**
	 * Converte la posizione ricevuta in un indice di casella.
	 * @param position la posizione come testo
	 * @return l'indice della casella, oppure -1 se non e' una casella della griglia
	 */
	private int parsePosition(String position) {
		// Non-numeric text and values outside 0..shots.length-1 both return -1, so callers
		// need only check for a negative result.
		try {
			int cell = Integer.parseInt(position);
			if (cell >= 0 && cell < GameState.shots.length)
				return cell;
		} catch (NumberFormatException e) {
		}
		return -1;
	}

	/**
	 * Inizializza il servizio per scambiarsi dati.
	 */
	private void initChatService() {

		// Inizializza il controller chatService
		chatService = new BluetoothChatService(this,handler);

		// Inizializza il buffer in uscita
		outBuffer = new StringBuffer("");

	}
	
	/**
	 * Inizializza paginatori con le pagine e l'indicatore dei puntini sotto.
	 */
	private void setupViewPager() {
		// create Vector of Fragment type and add our fragments in it
        List<Fragment> fragments = new Vector <Fragment>();
        // Order matters: index 0 is the messages page and index 1 is the game page. Every
        // getItem(1) cast to BattleFragment relies on this.
        fragments.add(Fragment.instantiate(this, MessagesFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, BattleFragment.class.getName()));
         
        // init pages adapter with fragments
        pagesAdapter = 
            new PagesAdapter(this.getSupportFragmentManager(), fragments);
 
        viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(this.pagesAdapter);
        indicator = (CircleFlowIndicator) this.findViewById(R.id.flowindicator);
        indicator.setmCount(this.pagesAdapter.getCount());
        
        /*
         * Controlla il cambio di pagina e quindi aggiorna l'indicatore
         */
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				indicator.updateScroll(position, 0.0f);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// The indicator is moved only when the page index changes, not on every scroll
				// frame.
				if(indicator.getScrollPosition() != position)
					indicator.updateScroll(position, positionOffset);
			}

		});
	}
	
	/**
	 * Ci permette di mostrare una determinata pagina (0 e 1)
	 * @param PageNumber il numero della pagina che vuoi mostrare
	 */
	public void showPage(int PageNumber) {
		viewPager.setCurrentItem(PageNumber);
	}

	
	/**
	 * Manda un messaggio all'altro device
	 */
	public void sendMessage(String message) {
		if(chatService != null) {
	
			// Controlla che siamo in uno stato di connessione
			if (chatService.getState() != 3) {
				GameState.showToast(getBaseContext(), getString(R.string.not_connected));
				return;
			}
			
			// Controlla che ci sia qualcosa da mandare
			if (message.length() > 5) {
				// Otteniamo i byte del messaggio e li mandiamo all'altro device.
				byte[] send = message.getBytes();
				chatService.write(send);
	
				// Resetta il buffer in uscita
				outBuffer.setLength(0);
			}
		}
	}
	
	/**
	 * Il gestore, qui possiamo controllare il messaggio inviato dall'altro device.
	 * Se contiene una certa stringa (quella codificata in questo codice)
	 * allora vuol dire che l'altro device è un device che usa questa app.
	 * Quindi ci fidiamo e mandiamo i messaggi per esempio di sfida,
	 * di colpo, e cosi' via.
	 * Se non contiene quella stringa, probabilmente si tratta di un messaggio di chat.
	 * Quindi lo scriviamo (dopo aver convertito i byte in una stringa)  nella listview.
	 */
	public Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			
			switch (msg.what) {
			case 1:
				// Cambio di stato della connessione
				Log.i("BluetoothChat", "MESSAGE_STATE_CHANGE: " + msg.arg1);
				switch (msg.arg1) {
				// Each new connection clears the message list.
				case 3:
					titleText.setText(R.string.title_connected_to);
					titleText.append(GameState.opponentName);
					GameState.messages.clear();
					break;
				case 2:
					titleText.setText(R.string.title_connecting);
					break;
				case 1:
				case 0:
					titleText.setText(R.string.title_not_connected);
					break;
				}
				break;
			case 3:
				// Messaggio scritto da noi
				byte[] writeBuf = (byte[]) msg.obj;
				// construct a string from the buffer
				String writeMessage = new String(writeBuf);
				// Our own sent bytes come back here too. Anything without the marker string is
				// shown in the list only if it carries "_chat", so an outgoing protocol message is
				// never shown as chat text.
				if(!writeMessage.contains("1bdcbae4-df57-4ece-8b44-8f14b9a8fdbf")) {
					if(writeMessage.contains("_chat")) {
						// Qui scrivo il messaggio nella lista dei messaggi.
						writeMessage = writeMessage.replace("_chat", "");
						GameState.messages.add("Me:  "+writeMessage);
					}
					
				}
				else {
					// Outgoing protocol messages go through the same state machine with
					// receiving=false, so both devices log the same events.
					handleIncomingMessage(writeMessage.trim(), false);
				}
				break;
			case 2:
				// Messaggio letto dall'altro device
				byte[] readBuf = (byte[]) msg.obj;
				// construct a string from the valid bytes in the buffer
				String readMessage = new String(readBuf, 0, msg.arg1);
				if(readMessage.contains("1bdcbae4-df57-4ece-8b44-8f14b9a8fdbf")) {
					handleIncomingMessage(readMessage.trim(), true);
				}
				else {
					if(readMessage.contains("_chat")) {
						GameState.messages.add(GameState.opponentName+": "+readMessage.replace("_chat", ""));
						viewPager.setCurrentItem(0);
					}
				}
				

				break;
			case 4:
				// save the connected device's name
				GameState.opponentName = msg.getData().getString("device_name");
				Toast.makeText(getApplicationContext(),"Connected to " + GameState.opponentName, Toast.LENGTH_SHORT).show();
				break;
			case 5:
				// The toast is skipped while the activity is finishing, but the connection-lost
				// handling below still runs.
				if(!isFinishing())
					GameState.showToast(getApplicationContext(), msg.getData().getString("toast"));
				// This matches the exact toast text, so the service must send this wording for the
				// game to be stopped.
				if(msg.getData().getString("toast").equals("Device connection was lost")) {					
					if(GameState.gameStarted) {
						((BattleFragment)pagesAdapter.getItem(1)).resetGame();	
					}
					GameState.gameStarted = false;
					// Facciamo un po' di rumore se si e' verificato un problema di connessione.
					GameState.sound.play(7);
				}
				break;
			}
			return true;
		}
	});
	
	
	/**
	 * Dobbiamo chiamare questo handler sia se noi siamo l'invitante sia se siamo l'invitato
	 * @param message il messaggio in arrivo
	 * @param receiving se si tratta di un messaggio in arrivo oppure no (un messaggio in uscita)
	 * 
	 */
	public void handleIncomingMessage(String message, boolean receiving) {
		if(!GameState.gameStarted) {
			if(receiving) {
				// challengeReceived makes a second identical challenge add nothing and open no second
				// dialog.
				if(message.equals("1bdcbae4-df57-4ece-8b44-8f14b9a8fdbf") && !GameState.challengeReceived) {
					GameState.challengeReceived = true;
					// vuol dire che l'altro device ci vuole sfidare
					GameState.messages.add(getString(R.string.sfidainarrivo)+" "+GameState.opponentName);
					// Before Honeycomb the support-library dialog is used; newer versions go
					// through ChallengeDialogLauncher.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						new ChallengeAcceptDialog().show(
								BluetoothChat.this.getSupportFragmentManager(), "dialogRating");
					} else {
						ChallengeDialogLauncher.showChallengeDialog(this);
					}

				}
				// Only the challenger receives the acceptance, so it starts with myTurn=true.
				// The accepting side calls startGame(false) in acceptChallenge.
				if(message.contains("_sfidaaccettata")) {
					GameState.messages.add(GameState.opponentName + " "+ getString(R.string.haaccettato));
					// Vuol dire che la sfida e' stata accettata quindi prepariamoci al gioco.
					startGame(true);
				}
				if(message.contains("_sfidanonaccettata")) {
					GameState.messages.add(GameState.opponentName + getString(R.string.nonhaaccettato));
					viewPager.setCurrentItem(0);
				}
				if(message.contains("_posizionomezzi")) {
					GameState.messages.add(GameState.opponentName + " " +getString(R.string.staposizionando));
				}
				
			}
			else {
				if(message.equals("1bdcbae4-df57-4ece-8b44-8f14b9a8fdbf")) {
					GameState.messages.add(getString(R.string.lanciataa) + " " + GameState.opponentName +" "+ getString(R.string.attendiamo));
				}
			}
		}
		else {
			if(receiving) {
				if(message.contains("1bdcbae4-df57-4ece-8b44-8f14b9a8fdbf")) {
					if(message.contains("_stopgioco")) {
						GameState.gameStarted = false;
						GameState.messages.add(GameState.opponentName + " " +getString(R.string.hafermato));
						GameState.sound.play(7);
						((BattleFragment)pagesAdapter.getItem(1)).setStatusAndRefresh(getString(R.string.giocofermo));
						viewPager.setCurrentItem(0);
					}
					// While myTurn is true any further "_colpo" is ignored, so a repeated
					// shot message cannot be applied twice.
					if(message.contains("_colpo") && !GameState.myTurn) {
						// The cell is the text after the last "_colpo", e.g. "<marker>_colpo12"
						// gives "12". A bad or out-of-range value gives -1 and the shot is
						// dropped.
						String position = message.substring(message.lastIndexOf("_colpo")+"_colpo".length()).trim();
						int cell = parsePosition(position);
						if(cell >= 0) {
							((BattleFragment)pagesAdapter.getItem(1)).updateTurnText();
							GameState.myTurn = true;
							boolean hasHit = false;
							for (int i = 0; i < GameState.placedShips.length; i++) {
								for (int j = 0; j < GameState.placedShips[i].length; j++) {
										if(GameState.placedShips[i][j] == cell) {
											// Hit cells are recorded in shipHits;
											// checkGameOver(true) reads that grid to decide
											// defeat.
											GameState.shipHits[i][j] = cell;
											hasHit = true;
											break;
										}
									}
							}
							if(hasHit) {
								((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(150);	
								GameState.sound.play(8);
								((BattleFragment)pagesAdapter.getItem(1)).refreshCell(cell,R.drawable.colpo);
								// Invio il messaggio all'altro device che sono stato colpito mantenendo la posizione
								sendMessage("1bdcbae4-df57-4ece-8b44-8f14b9a8fdbf_mihaicolpito"+position);
								// Faccio il controllo se l'utente ha perso
								this.checkGameOver(true);
							}					
							else {			
								((BattleFragment)pagesAdapter.getItem(1)).refreshCell(cell, R.drawable.waterspout);
								GameState.sound.play(10);										
								sendMessage("1bdcbae4-df57-4ece-8b44-8f14b9a8fdbf_nonmihaicolpito"+position);
							}
							if(GameState.gameStarted)
								((BattleFragment)pagesAdapter.getItem(1)).setStatusText(getString(R.string.premiprepara));
						}
					}
					
					if(message.contains("_mihaicolpito")) {
						String position = message.substring(message.lastIndexOf("_mihaicolpito")+"_mihaicolpito".length()).trim();
						int cell = parsePosition(position);
						if(cell >= 0) {
							GameState.shots[cell] = 4;
							GameState.sound.play(9);
							((BattleFragment)pagesAdapter.getItem(1)).refreshCell(cell,R.drawable.colpo);
							this.checkGameOver(false);
						}
					}
					if(message.contains("_nonmihaicolpito")) {
						String position = message.substring(message.lastIndexOf("_nonmihaicolpito")+"_nonmihaicolpito".length()).trim();
						int cell = parsePosition(position);
						if(cell >= 0) {
							GameState.shots[cell] = 1;
							GameState.sound.play(10);
							((BattleFragment)pagesAdapter.getItem(1)).refreshCell(cell,R.drawable.colpo_vuoto);
						}
						
					}
					
				}
			}
			else {
				if(message.contains("_stopgioco")) {
					GameState.gameStarted = false;
					GameState.messages.add("Me :"+getString(R.string.haifermato));
					viewPager.setCurrentItem(0);
				}
				
				if(message.contains("_colpo")) {
				}
						
			}
		}
		  
		
	}

	/**
	 * Fa partire il gioco, sia a colui che è stato sfidato
	 * sia all'altro.
	 * @param challenger vero se sei tu ad aver lanciato la sfida, falso altrimenti
	 */
	public void startGame(boolean challenger) {
		// myTurn starts true only on the challenger side, so incoming shots are ignored there
		// until it is cleared.
		GameState.gameStarted = true;
		GameState.myTurn = challenger;
		
		((BattleFragment)pagesAdapter.getItem(1)).updateTurnText(); 
		viewPager.setCurrentItem(1);		
	}

	/**
	 * Ci permette di scandire i device disponibili
	 */
	public void scanForDevices() {
		Intent serverIntent = new Intent(this, DeviceListActivity.class);
		startActivityForResult(serverIntent, 1);
	}

	/**
	 * Ci permette di rendere il nostro device un device posto in listening
	 */
	public void ensureDiscoverable() {
		Log.d("BluetoothChat", "ensure discoverable");
		if (bluetoothAdapter.getScanMode() !=
				BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			// Asks for 300 seconds of discoverability, and only if the device is not already
			// connectable and discoverable.
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(discoverableIntent);
		}
	}

	/**
	 * Mandiamo il link dell'app tramite un dialogo Android
	 */
	public void shareApp() {
		String appLink   = "http://market.android.com/details?id=com.example.navalbattle";
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, appLink);
		startActivity(Intent.createChooser(intent, "Share using"));					
	}

	/**
	 * Mandiamo il messaggio di chat tramite l'input nell'edittext di un altro dialogo
	 */
	public void showChatDialog() {
		if(chatService != null) {
			if(chatService.getState() == 3) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothChat.this);			
				builder.setTitle(this.getString(R.string.scrivichattitle));
				builder.setMessage(this.getString(R.string.scrivichatmsg));
				final EditText input = new EditText(BluetoothChat.this);
				builder.setView(input);
	
				builder.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if(input.getText().toString().trim().length()>0) {
									sendMessage(input.getText().toString() + "_chat");
								}
							}
	
						});
	
				builder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Do nothing.
							}
						});
				builder.show();
			}		
			else {
				GameState.showToast(getBaseContext(), getString(R.string.not_connected));
			}
		}
		else {
			GameState.showToast(getBaseContext(), getString(R.string.not_connected));
		}
	}

	/**
	 * Accettiamo la sfida purché gliela abbiano data
	 */
	public void acceptChallenge() {
		// If no challenge has been received, accepting only tells the other side that ships are
		// being placed and opens the game page.
		if(GameState.challengeReceived) {
			GameState.messages.add("Me: "+getString(R.string.haiaccettato));
			sendMessage("1bdcbae4-df57-4ece-8b44-8f14b9a8fdbf_sfidaaccettata");

			// Vuol dire che la sfida e' stata accettata quindi prepariamoci al gioco.
			startGame(false);
		}
		else {
			GameState.messages.add("Me: "+getString(R.string.posiziono));
			GameState.showToast(getBaseContext(), getString(R.string.showtoast1));
			sendMessage("1bdcbae4-df57-4ece-8b44-8f14b9a8fdbf_posizionomezzi");
			viewPager.setCurrentItem(1);
		}
		
	}

	/**
	 * Rifiutiamo la sfida.
	 */
	public void refuseChallenge() {
		GameState.messages.add("Me: "+getString(R.string.hairifiutato));
		sendMessage("1bdcbae4-df57-4ece-8b44-8f14b9a8fdbf_sfidanonaccettata");
	}

	/**
	 * Fermiamo il gioco in corso.
	 */
	public void stopGame() {
		// Without a running game nothing is sent, so stop cannot be requested twice. The game
		// ends when this stop comes back through the handler as an outgoing message.
		if(GameState.gameStarted ) { 
			((BattleFragment)pagesAdapter.getItem(1)).resetGame();
			GameState.sound.play(7);
			sendMessage("1bdcbae4-df57-4ece-8b44-8f14b9a8fdbf_stopgioco");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("BluetoothChat", "onActivityResult " + resultCode);
		switch (requestCode) {
		// Request code 1 is the device list opened by scanForDevices.
		case 1:
			if(resultCode == Activity.RESULT_OK) {
				// Un device e' stato selezionato quindi connettiamo al device
				String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
				chatService.connect(device);
			}
			break;
		// Request code 2 is the enable-Bluetooth request from onStart; refusing it closes the
		// activity.
		case 2:
			if (resultCode == Activity.RESULT_OK) {
				initChatService();
			} 
			else {
				// Il bluetooth non e' stato abilitato quindi chiudiamo
				Log.d("BluetoothChat", "BT not enabled");
				Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	/**
	 * Sono nel momento in cui il ciclo di vita dell'app
	 * è iniziato
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("BluetoothChat", "+++ ON CREATE +++");
		
		// Impostiamo il layout finestra
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

		// Impostiamo il custom title
		titleText = (TextView) findViewById(R.id.title_left_text);
		titleText.setText(R.string.app_name);
		// titleText is rebound to the right-hand title, which the handler updates with the
		// connection state. The left one keeps the app name.
		titleText = (TextView) findViewById(R.id.title_right_text);

		// Prendiamo un riferimento al bluetooth adapter
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
			finish();
		}
 
		else {
			// Inizializziamo il viewpager
			setupViewPager();
			// E i sonori
			GameState.sound.init(getApplicationContext());
			// These ids are the keys passed to play() elsewhere, e.g. 3 on victory, 4 on defeat, 7
			// on a stop or lost connection.
			GameState.sound.load(1, R.raw.click);
			GameState.sound.load(2, R.raw.tastoerrato);
			GameState.sound.load(3, R.raw.vittoria);
			GameState.sound.load(4, R.raw.sconfitta);
			GameState.sound.load(5, R.raw.chiuso);
			GameState.sound.load(6, R.raw.sendshot);
			GameState.sound.load(7, R.raw.stopgioco);
			GameState.sound.load(8, R.raw.colpito);
			GameState.sound.load(9, R.raw.bomb);
			GameState.sound.load(10, R.raw.splash);
			// Quindi controlliamo se l'utente vuole vedere la guida.
			// Utilizziamo le preference per farlo
			boolean noNeedGuide = PreferenceManager.getDefaultSharedPreferences(BluetoothChat.this.getBaseContext()).getBoolean("no_guida", false);
			if(!noNeedGuide) {
				// Mostriamo la guida.
				Intent guidaIntent = new Intent(BluetoothChat.this, WebViewActivity.class);
				startActivity(guidaIntent);
			}
			
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		// Fermiamo il servizio per il bluetooth.
		try {
			// GameState is static state that outlives this activity, so the game is marked stopped
			// before the service is torn down.
			GameState.gameStarted = false;
			if (chatService != null)
				chatService.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e("BluetoothChat", "--- ON DESTROY ---");
		super.onDestroy();
	}

	/**
	 * Il gestore dei bottoni per la action bar
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.scan:
			// Cerchiamo i device
			scanForDevices();
			return true;
		case R.id.discoverable:
			// Ci facciamo trovare cioè andiamo in listening
			ensureDiscoverable();
			return true;
		case R.id.invia_applink:
			shareApp();
			return true;
		case R.id.inviachat:
			showChatDialog();
			return true;
		case R.id.fermagioco:
			stopGame();
			return true;
			
		case R.id.menu_guida:
			Intent guidaIntent = new Intent(this, WebViewActivity.class);
			startActivity(guidaIntent);
			return true;

		}
		return false;
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		Log.e("BluetoothChat", "- ON PAUSE -");
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		Log.e("BluetoothChat", "+ ON RESUME +");
		if (chatService != null) {
			// The service is restarted only from state 0; any other state is left alone.
			if (chatService.getState() == 0) {
				chatService.start();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.e("BluetoothChat", "++ ON START ++");
		// If Bluetooth is off, the service is created later in onActivityResult with request code
		// 2.
		if (!bluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, 2);
		} else if (chatService == null) {
			// Andiamo ad inizializzare il servizio per il bluetooth
			initChatService();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.e("BluetoothChat", "-- ON STOP --");
	}	

}
