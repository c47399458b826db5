package com.briraro.managerhrs.activity;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.manager.ui.listener.WarmRadioListener;
import app.manager.ui.listener.WarmSpinnerListener;
import app.manager.ui.listener.WarmTextWatcher;
import app.bluetooth.BluetoothListener;
import app.bluetooth.BluetoothManager;
import app.connect.BluetoothConnector;
import app.device.command.DeviceCommandTask;
import app.device.command.WarmStatusTask;
import app.model.Packet;
import app.ui.AppUtils;

import com.briraro.managerhrs.R;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Calendar;
import java.util.Date;

public class WarmActivity extends AppCompatActivity implements BluetoothListener {

	// VARIABLES
	public static WarmActivity instance; // Instance de l'activite
	/**
	 * Static state shared by every instance of this activity; the two task fields hold the command
	 * waiting for the Bluetooth connection.
	 */
	public static BluetoothConnector connector = null;
	public static DeviceCommandTask sendTask = null;
	public static WarmStatusTask readTask = null;
	/**
	 * Message returned to the caller; empty means no result.
	 */
	public String result = "";

	// MENUS
	//=======
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_warm, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// Home closes the activity through the same result path as the back button.
			return finishWithResult();
		}
		else if (id == R.id.menu_barcode) {
			// Lecture code barre
			IntentIntegrator integrator = new IntentIntegrator(instance);
			integrator.setDesiredBarcodeFormats((java.util.Collection<String>) null);
			String prompt = getString(R.string.lab_lecture_code_barre);
			if (prompt != null) {
				integrator.addExtra("PROMPT_MESSAGE", prompt);
			}
			integrator.addExtra("SCAN_CAMERA_ID", 0);
			integrator.addExtra("BEEP_ENABLED",true);
			integrator.addExtra("BARCODE_IMAGE_ENABLED", false);
			integrator.addExtra("SCAN_ORIENTATION_LOCKED", true);
			integrator.initiateScan();
		}
		else if (id == R.id.menu_magnet) {
			// On ouvre la connection Bluetooth
			String device = AppUtils.getPreference(getString(R.string.pref_licence_adr_iotr));
			// An empty preference means no antenna address was set; nothing is sent in that case.
			if (device.equals("")) { // Verification si une adresse d'antenne a ete renseignee
				AppUtils.showAlert(WarmActivity.instance, getString(R.string.msg_adr_antenne_non_def));	
			}
			else {
				// Passing "" clears the number field and returns it only when it has the focus, so
				// the read command is sent only while that field is focused.
				EditText edtNumWarm = setNumberText("");
				if (edtNumWarm != null) { // Ecriture du numero wMBus (si le champ du numero a le focus)
					if (MenuActivity.instance != null) {
						String command = "at$c1\r\n";
						sendCommand(WarmActivity.instance, device, command, 12, null, edtNumWarm);
					}
				}
			}
		}

		return super.onOptionsItemSelected(item);
	}

	// OnActivityResult method
	//========================
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Traitement de la lecture code a barre
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanResult != null) {
			String content = scanResult.getContents();
			if (content != null) {
				Context context = WarmActivity.instance;
				Toast toast = Toast.makeText(context, content, Toast.LENGTH_LONG);
				View view = toast.getView();
				if (view != null) {
					view.getBackground().setColorFilter(context.getResources().getColor(R.color.grey900), PorterDuff.Mode.SRC_IN);
					TextView textView = view.findViewById(android.R.id.message);
					textView.setTextColor(context.getResources().getColor(R.color.white));
				}
				toast.show();
				// The scanned code is copied into the number field only if it has the focus; the
				// toast is shown in every case.
				setNumberText(content);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The result is set and the activity finished before the back dispatch runs.
		finishWithResult();
		getOnBackPressedDispatcher().onBackPressed();
	}

	// Activite Create
	//================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_warm);
		// instance must be set before any listener or menu action runs, since they pass it as the
		// context.
		instance = this;
		// On recupere l'eventuel numero transmis par l'appelant
		Bundle b = getIntent().getExtras();
		// With no extras the field starts empty; with extras but no key, getString returns null.
		String request = (b != null) ? b.getString("managerhrs_request") : "";

		// On ajoute le bouton "home" dans la barre d'action (fleche de retour visible)
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Ajout du titre de l'activite dans la barre d'action
			actionBar.setTitle(getResources().getString(R.string.menu_Warm));
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		// Saisie du numero du wMBus
		EditText edtNumWarm = findViewById(R.id.edtNumWarm);
		if (edtNumWarm != null) { 
			edtNumWarm.setHint(R.string.hint_numWarm);
			// Filtre de saisie du numero (16 caracteres)
			AppUtils.setHexInputFilter(edtNumWarm, 16);
			edtNumWarm.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			// On ecrit la chaine (si elle existe)
			edtNumWarm.setText(request);
		}
		
		// On parametre le choix de l'antenne de reception du portail IoTR
		Spinner spinCanalRx = findViewById(R.id.spinCanalRx);
		if (spinCanalRx != null) {
			// Preselects the sixth entry of the reception channel list; the list must have at
			// least six items.
			spinCanalRx.setSelection(5);
		}
		// Initialisation du menu des compteurs
		LinearLayout layMenu = findViewById(R.id.layMenuWarm);
		if (layMenu != null) {
			TextView item = layMenu.findViewById(R.id.txtIdxNum1);
			if (item != null) item.setBackgroundColor(getResources().getColor(R.color.red));
			item = layMenu.findViewById(R.id.txtIdxNum2);
			if (item != null) item.setBackgroundColor(getResources().getColor(R.color.red));
			item = layMenu.findViewById(R.id.txtIdxNum3);
			if (item != null) item.setBackgroundColor(getResources().getColor(R.color.red));
			EditText edtIndex = layMenu.findViewById(R.id.edtIndex);
			if (edtIndex != null) {
				edtIndex.setHint(R.string.hint_Index);
				edtIndex.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			}
		}
		// On initialise le controleur de date
		DatePicker dateMem = findViewById(R.id.spinDateMem);
		if (dateMem != null) {
			// On masque le champ des annees
			dateMem.findViewById(getResources().getIdentifier("year", "id", "android")).setVisibility(View.GONE);
			// On initialise la date au 01/01/2000
			dateMem.init(2000, 0, 1, null);
		}
		// Le selecteur du mode de communication
		RadioGroup radioGroup = findViewById(R.id.radioGroupMode);
		if (radioGroup != null) {
			radioGroup.setOnCheckedChangeListener(new WarmRadioListener(WarmActivity.this));
		}
		// On gere le choix de l'index du compteur
		LinearLayout layCompteur = findViewById(R.id.layWarmIndex);
		if (layCompteur != null) {
			Spinner spinCleMetier = findViewById(R.id.spinCleMetier);
			if (spinCleMetier != null) {
				// Interception de la selection du type de cle metier
				spinCleMetier.setOnItemSelectedListener(new WarmSpinnerListener(WarmActivity.this, layCompteur));
			}
			EditText edtIndex = layCompteur.findViewById(R.id.edtIndex);
			if (edtIndex != null) {
				edtIndex.setHint(R.string.hint_Index);
				edtIndex.addTextChangedListener(new WarmTextWatcher(WarmActivity.this, layCompteur));
			}
		}
		// Bouton de programmation du W-MBus
		Button butProgrammer = findViewById(R.id.butProgrammer);
		if (butProgrammer != null) {
			// Sur appui du bouton "Programmer"
			// - On analyse le numero du W-MBus (il DOIT contenir 16 caracteres HEXA)
			// - On controle que la configuration des index soit valide
			// - On envoie le message
			butProgrammer.setOnClickListener(programListener);
		}
		// Bouton de controle du W-MBus
		Button butControler = findViewById(R.id.butControler);
		if (butControler != null) {
			// Sur appui du bouton "Controler"
			// - On analyse le numero du W-MBus (il DOIT contenir 16 caracteres HEXA)
			// - On envoie le message
			butControler.setOnClickListener(controlListener);
		}
	}	

	
	// Ecouteurs
	//===========
	// Sur appui du bouton "Controler"
	public View.OnClickListener controlListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// On controle le numero du wMBus (il DOIT contenir 16 caracteres HEXA)
			EditText edtNumWarm = findViewById(R.id.edtNumWarm);
			if (edtNumWarm == null) return;
			String strWarm = edtNumWarm.getText().toString();
			strWarm = strWarm.replace("/", "");
			strWarm = strWarm.replace(".", "");
			// After removing "/" and "." separators, the number must be exactly 16 uppercase hex
			// digits, e.g. "0123.4567/89AB.CDEF" passes, while lowercase letters or 15 digits are
			// rejected.
			if (strWarm.length() != 16 || !strWarm.matches("[0-9A-F]+")) {
				Toast.makeText(instance, getString(R.string.msg_warm_adr_incorrect), Toast.LENGTH_SHORT).show();
				return;
			}
			// On recupere l'antenne de reception du portail IoTR
			Spinner spinCanalRx = findViewById(R.id.spinCanalRx);
			if (spinCanalRx == null) return;
			// Spinner entries must be plain integers, otherwise parseInt throws and the click ends
			// without sending anything.
			int canalRx = Integer.parseInt(spinCanalRx.getSelectedItem().toString());

			//-------------------------------------------
			// Creation et envoi de la trame de controle
			//-------------------------------------------
			// On ouvre la connexion Bluetooth
			Activity activity = WarmActivity.this;
			String device = AppUtils.getPreference(activity.getString(R.string.pref_licence_adr_iotr));
			if (device.equals("")) { // Test si une adresse d'antenne a ete renseignee
				AppUtils.showAlert(WarmActivity.instance, activity.getString(R.string.msg_adr_antenne_non_def));
			}
			else {
				if (connector == null) {
					connector = new BluetoothConnector();
					connector.register(instance);
				}
				// Same connect-or-notify sequence as sendCommand, but for the read task, which is
				// stored first so that onAddressChanged can run it.
				readTask = new WarmStatusTask(instance, strWarm, canalRx);
				// a send task left from an earlier tap would otherwise run in its place
				sendTask = null;
				if (!(BluetoothManager.getInstance().isConnected(0, device))) {
					connector.connectDevice(AppUtils.toColonSeparated(device));
				}
				else {
					((BluetoothListener) connector.activity).onAddressChanged(device);
				}
			}
		}
	};
	
	// Sur appui du bouton "Programmer"
	public View.OnClickListener programListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String strCommand = "";
			// On recupere l'adresse de l'antenne
			String device = AppUtils.getPreference(getString(R.string.pref_licence_adr_iotr));
			// Checked first, so no field validation runs when the antenna address is missing.
			if (device.equals("")) { // Test si une adresse d'antenne a ete renseignee
				AppUtils.showAlert(WarmActivity.instance, getString(R.string.msg_adr_antenne_non_def));
				return;
			}

			// On controle le numero du wMBus (il DOIT contenir 16 caracteres HEXA)
			EditText edtNumWarm = findViewById(R.id.edtNumWarm);
			if (edtNumWarm == null) return;
			String strWarm = edtNumWarm.getText().toString();
			strWarm = strWarm.replace("/", "");
			strWarm = strWarm.replace(".", "");
			// Same rule as the control button: 16 uppercase hex digits once "/" and "." are
			// removed.
			if (strWarm.length() != 16 || !strWarm.matches("[0-9A-F]+")) {
				Toast.makeText(instance, getString(R.string.msg_warm_adr_incorrect), Toast.LENGTH_SHORT).show();
				return;
			}

			// Controles si les compteurs sont definis
			LinearLayout layCompteur = findViewById(R.id.layWarmIndex);
			if (layCompteur == null) return;
			EditText edtIndex = layCompteur.findViewById(R.id.edtIndex);
			if (edtIndex == null) return;
			String strIndex = edtIndex.getText().toString();
			// Verification si des index ont ete saisis
			if (strIndex.equals("")) {
				Toast.makeText(instance, getString(R.string.msg_offest_non_def), Toast.LENGTH_SHORT).show();
				return;
			}
			// On recupere l'antenne de reception du portail IoTR
			Spinner spinCanalRx = findViewById(R.id.spinCanalRx);
			if (spinCanalRx == null) return;
			int canalRx = Integer.parseInt(spinCanalRx.getSelectedItem().toString());
			// On recupere la cle metier selectionnee par l'utilisateur
			Spinner spinCleMetier = findViewById(R.id.spinCleMetier);
			if (spinCleMetier == null) return;
			// The spinner position is used directly as an index into HR_valCleMetier, so both must
			// list the same entries in the same order.
			int selectCleMetier = spinCleMetier.getSelectedItemPosition();
			String[] lstCleMetier = getResources().getStringArray(R.array.HR_valCleMetier);
			if (lstCleMetier.length < selectCleMetier) return;
			String cleMetier = lstCleMetier[selectCleMetier];

			// On prepare l'horodatage des index
			Date currentDate = new Date();
			String strDatIndex = DateFormat.format("dd_MM_yy", currentDate).toString();// on recupere la date du jour au format dd_MM_yy
			Calendar cal = Calendar.getInstance();
			cal.setTime(currentDate);
			// Calendar.DAY_OF_WEEK runs from 1 to 7, so subtracting 1 gives 0 to 6. The full stamp
			// has the shape dd_MM_yy_w_HH_mm_ss.
			int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1; // vaut 0 (dimanche) -> 6 (samedi)
			strDatIndex = strDatIndex + "_" + dayOfWeek + "_";
			strDatIndex = strDatIndex + DateFormat.format("HH_mm_ss", currentDate).toString();
			
			RadioButton rdMatriceHaute = findViewById(R.id.rdMatriceHaute);
			if (rdMatriceHaute == null) return;
			// On gere l'activation de la matrice haute
			String strMatriceHaute = "0";
			// The flag is sent as "1" when the high matrix is chosen, "0" otherwise.
			if (rdMatriceHaute.isChecked()) {
				strMatriceHaute = "1";
			}
			// On recupere le mode de fonctionnement (reseau ou collecte)
			RadioButton rdReseau = findViewById(R.id.rdReseau);
			if (rdReseau == null) return;
			//---------------- PROGRAMMATION EN RESEAU -------------------
			if (rdReseau.isChecked()) {
				LinearLayout layWarmReseau = findViewById(R.id.layWarmReseau);
				if (layWarmReseau == null) return;

				Spinner spinCanalRepeteur = layWarmReseau.findViewById(R.id.spinCanalRepeteur);
				if (spinCanalRepeteur == null) return;
				int canalRepeteur = Integer.parseInt(spinCanalRepeteur.getSelectedItem().toString());

				// Network frame field order: number, reception channel, 0, 1, 12, business key,
				// high matrix flag, repeater channel, timestamp, index, 11, then CRLF.
				strCommand = "at$tx=";
				strCommand = strCommand + strWarm.replace("/", "").replace(".", "") + ",";
				strCommand = strCommand + canalRx + ",";
				strCommand = strCommand + "0,";
				strCommand = strCommand + "1,";
				strCommand = strCommand + "12,";
				// La cle metier
				strCommand = strCommand + cleMetier + ",";
				// Activation de la matrice haute
				strCommand = strCommand + strMatriceHaute + ",";
				// Canal du repeteur
				strCommand = strCommand + canalRepeteur + ",";
				// Ajout de l'horodatage (s'il existe) et de l'index
				if (strDatIndex.equals("")) strCommand = strCommand + "," + strIndex;
				else  {
					strCommand = strCommand + strDatIndex + ",";
					strCommand = strCommand + strIndex + ",";
					strCommand = strCommand + "11";
				}
				strCommand = strCommand + "\r\n";
			}
			//---------------- PROGRAMMATION EN ABONNE -------------------
			else {
				LinearLayout layWarmCollect = findViewById(R.id.layWarmCollect);
				if (layWarmCollect == null) return;
				// On gere les dates de memorisation des index
				DatePicker spinDateMem = layWarmCollect.findViewById(R.id.spinDateMem);
				if (spinDateMem == null) return;
				// DatePicker months are 0-based, hence the +1; values are not zero-padded, so 1
				// January gives "1_1".
				String strDateMem = String.valueOf(spinDateMem.getDayOfMonth()) + "_" + String.valueOf(spinDateMem.getMonth() + 1);
				// On gere les frequences de transmission
				Spinner spinFreqMem = layWarmCollect.findViewById(R.id.spinFreqMem);
				int indxFreqMem = spinFreqMem.getSelectedItemPosition();

				// On recupere le canal d'emission du module wMBus 
				Spinner spinCanalWarm = layWarmCollect.findViewById(R.id.spinCanalWarm);
				if (spinCanalWarm == null) return;
				Integer.parseInt(spinCanalWarm.getSelectedItem().toString());
				// Le numero du compteur abonne
				strWarm = strWarm.replace("/", "").replace(".", "");
				// On prepare la trame
				strCommand = "at$tx=";
				// Le numero du wMBus
				strCommand = strCommand + strWarm.replace("/", "").replace(".", "") + ",";
				strCommand = strCommand + String.valueOf(canalRx) + ",";
				strCommand = strCommand + "0,";
				strCommand = strCommand + "2,";
				strCommand = strCommand + "12,";
				// La cle metier
				strCommand = strCommand + cleMetier + ",";
				// Activation de la matrice haute
				strCommand = strCommand + strMatriceHaute + ",";
				// L'horodatage et l'index
				strCommand = strCommand + strDatIndex + ",";
				strCommand = strCommand + strIndex + ",";
				strCommand = strCommand + "0,";
				strCommand = strCommand + "1,";
				// La date et la frequence de memorisation
				strCommand = strCommand + strDateMem + ",";
				// The position in the spinner is sent, not the displayed text.
				strCommand = strCommand + indxFreqMem + ",";
				strCommand = strCommand + "0,";
				// The trailing 5 is added only when the number fails isFrameTypeValid; otherwise
				// the frame ends with "0," before CRLF.
				if (!AppUtils.isFrameTypeValid(strWarm)) {
					strCommand = strCommand + 5;
				}
				strCommand = strCommand + "\r\n";
			}
			// Envoi de la commande
			sendCommand(instance, device, strCommand, 20, null, null);
		}
	};

	// Sequence d'envoi de commande via le Bluetooth 
	//==============================================
	public void sendCommand(Activity activity, String device, String strCommand, int timeout, TextView txtApercu, EditText edtNumTriphasik) {
		// The task is stored before the connection is opened so that onAddressChanged can find and
		// run it once the box reports its address.
		sendTask = new DeviceCommandTask(activity, strCommand, timeout, null, edtNumTriphasik);
		// On ouvre la connection Bluetooth
		if (connector == null) {
			connector = new BluetoothConnector();
			connector.register(activity);
		}
		if (!(BluetoothManager.getInstance().isConnected(0, device))) {
			connector.connectDevice(AppUtils.toColonSeparated(device));
		}
		else {
			((BluetoothListener) connector.activity).onAddressChanged(device);
		}
	}

	//***********************************************
	//*	PROCEDURES D'INTERFACE BLUETOOTH
	//************************************************
	@Override
	public String onRequest(String type, String request) {
		return "";
	}

	@Override
	public void onCommand(Packet packet) {
		
	}

	// Boitier Bluetooth est Connecte
	@Override
	public void onConnected() {
		// On vide les taches en attente
		if (readTask != null) {
			readTask = null;
		}
		if (sendTask != null) {
			sendTask = null;
		}
	}

	@Override
	public void onDisconnecting() {
	}

	// Boitier Bluetooth est déconnecté
	@Override
	public void onDisconnected() {
		runOnUiThread(new Runnable() {
		@Override
		public void run() {
		}
		});
	}
	
	// On memorise le message a renvoyer
	//**************************************************************
	@Override
	public void onError(String message) {
		this.result = message;
	}

	// Adresse du boitier Bluetooth a change : on lance la tache en attente
	//**************************************
	@Override
	public void onAddressChanged(String address) {
		// A pending send task takes precedence over a pending read task, so if both are set only
		// the send task runs here; neither field is cleared after execute().
		if (sendTask != null) {
			sendTask.execute();
		}
		else if (readTask != null) {
			readTask.execute();
		}
	}
	
	// Boitier Bluetooth sur une remise a zero
	//**********************************************************************
	@Override
	public void onReset() {
		runOnUiThread(new Runnable() {
		@Override
		public void run() {
			}
		});
	}


	// Methodes de Recuperation des objets d'interface
	//================================================
	// On ecrit le numero dans le champ s'il a le focus
	public EditText setNumberText(String content) {
		// On controle si le champ existe et a le focus
		EditText edtNumTriphasik = findViewById(R.id.edtNumWarm);
		// Returns null when the field is missing or unfocused; callers treat null as "do not
		// write".
		if (edtNumTriphasik == null || !edtNumTriphasik.hasFocus()) return null;
		edtNumTriphasik.setText(content);
		return edtNumTriphasik;
	}

	// Methodes d'interface
	//=====================
	// Envoi le message en retour s'il existe
	public final boolean finishWithResult() {
		Intent intent = new Intent();
		intent.putExtra("managerhrs_result_write", result);
		// result is filled only by onError; an empty string gives RESULT_CANCELED, any message
		// gives RESULT_OK with the message as the extra.
		int resultCode = (result.equals("") ? RESULT_CANCELED : RESULT_OK);
		setResult(resultCode, intent);
		System.gc();
		finish();
		return true;
	}	
	
	@Override
	public void onDestroy() {
		// On ferme le Bluetooth
		if (connector != null) {
			connector.release();
			connector = null;
		}
		// Cleared so the static field does not keep a destroyed activity; listeners and toasts
		// that use instance need a live activity.
		instance = null;
		super.onDestroy();
	}
}
