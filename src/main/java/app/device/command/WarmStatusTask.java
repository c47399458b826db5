/*
 * Sends a status request to a remote device over the shared Bluetooth link on a background thread,
 * and turns the binary reply into a readable text report shown in an alert. onPreExecute shows a
 * waiting dialog. doInBackground switches the link to APC mode, sends an at$tx request built from
 * the address and channel, and then polls the link once a second for up to 15 seconds, publishing
 * the seconds left so that onProgressUpdate can refresh the dialog. A reply containing
 * INFO_SIT_WARM is decoded by parseWarmReply or by an inline decoder, chosen by
 * AppUtils.isFrameTypeValid on the address, and a NAK line becomes an error message with its RSSI.
 * The text lands in result, which onPostExecute shows after the modem is reset.
 */
package app.device.command;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.format.DateFormat;

import androidx.fragment.app.FragmentActivity;

import app.util.CommandBuilder;
import app.bluetooth.BluetoothManager;
import app.ui.AppUtils;

import com.briraro.managerhrs.R;
import com.briraro.managerhrs.activity.RepeteurActivity;
import com.briraro.managerhrs.activity.WarmActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The fields are public and shared by the task callbacks. doInBackground writes result, and
 * onPostExecute reads it after doInBackground returns. message holds the base waiting text that
 * each progress update extends.
 */
public class WarmStatusTask
extends AsyncTask<Void, Integer, Void> {
	public FragmentActivity context = null;
    public ProgressDialog progressDialog = null;
    /**
     * Base text of the waiting dialog, set in onPreExecute and reused by onProgressUpdate so that
     * the countdown is appended to the same text each time.
     */
    public String              message = "";
    /**
     * Final text for the alert. It is reset to empty at the start of doInBackground and stays
     * empty if no reply arrives within the 15 second window.
     */
    public String              result = "";

	// Inputs
	public String  address;
	/**
	 * Written as a decimal number into the second field of the at$tx request.
	 */
	public int     channel;

	/**
	 * Only stores the inputs. The dialog and all link I/O start when the task is executed.
	 */
	public WarmStatusTask(FragmentActivity context, String address, int channel) {
		this.context            = context;
		this.address            = address;
		this.channel            = channel;
	}
	
    /**
     * Runs on the UI thread before doInBackground. The dialog cannot be dismissed by touch or
     * back, so it stays until onPostExecute dismisses it.
     */
    @Override
    public void onPreExecute() {
    	// Kept in the message field so that each countdown update can rebuild the text from the
    	// same base.
    	message = context.getString(R.string.msg_attente_aimant);
        try {
            // Any exception while building or showing the dialog is swallowed, so the task still
            // runs the background exchange.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(message);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {
        }
    }
	
	/**
	 * Runs the whole exchange on the link channel passed as 0 to every write and read. The order
	 * of steps is: switch to APC mode, send the request, poll for one reply, send the modem reset,
	 * then unregister listeners. It returns nothing; the outcome travels through the result field.
	 */
	@Override
	public Void doInBackground(Void... params) {

		// A single 255-byte buffer serves every read. Each decoded field is read at a fixed offset
		// from the reply start, so a reply that starts late in the buffer can index past its end.
		byte[] inputBuffer = new byte[255];
		int nbReadByte = 0;
		result = "";
		
		// The answer to the mode switch is read into inputBuffer and never examined. A failing
		// read is ignored, and the buffer is zeroed before each poll.
		byte[] socketToModeAPCFrame = CommandBuilder.getSocketToModeAPCFrame(true).getBytes();
		BluetoothManager.getInstance().write(0, socketToModeAPCFrame, socketToModeAPCFrame.length);
		try {
			BluetoothManager.getInstance().read(0, inputBuffer, inputBuffer.length);
		} catch (Exception e) {
		}

	    // Slashes go here and dots are dropped when the address is appended, so "1.2/3" becomes
	    // "123" in the request.
	    String rebuiltDevice = address.replace("/", ""); // Remove the slashes from the address

    	// With address "1.2/3" and channel 5, the finished request is "at$tx=123,5,0,3,12\r\n".
    	String deviceRequest = "at$tx=";
    	
    	// Address
		deviceRequest += rebuiltDevice.replace(".", "") + ",";
	    deviceRequest += channel + ",";
	    deviceRequest += "0,";
	    deviceRequest += "3,";
	    deviceRequest += "12\r\n";
	    
        // Zero means the clock has not started. It starts on the first poll, not when the request
        // is sent.
        long startTimestamp  = 0;
        long elapsed;

        byte[] deviceRequestBytes = deviceRequest.getBytes();
        BluetoothManager.getInstance().write(0, deviceRequestBytes, deviceRequestBytes.length);

        // Each pass reads once, sleeps one second and publishes the seconds left. The loop ends
        // after a decoded reply (break) or once 15000 ms have elapsed since the first poll.
        do {
        	// Zeroing stops bytes from an earlier, longer read from showing up in the new String
        	// built from the whole buffer.
        	Arrays.fill(inputBuffer, (byte) 0);
            try {
				// If read throws, nbReadByte keeps the value from the previous read.
				nbReadByte = BluetoothManager.getInstance().read(0, inputBuffer, 255);
			} catch (Exception e) {
			}

            // On the first pass only the clock is started; any bytes read in that pass are not
            // examined.
            if (startTimestamp <= 0) {
            	startTimestamp = (new Date()).getTime();
            } else if (nbReadByte > 0) {
            	// The String is built from all 255 bytes, zero padding included. Only the search
            	// for markers and "\r\n" relies on it.
            	String response = new String(inputBuffer);
                if (response.indexOf("INFO_SIT_WARM") > -1) { // Response frame
                    // Skip the first line and its "\r\n"
                    int pos = response.indexOf("\r\n");
                    // The binary frame starts just after the first "\r\n". If none is found,
                    // indexOf gives -1 and pos becomes 1.
                    pos += 2;
                    // The address decides the frame layout: parseWarmReply reads one set of
                    // offsets, and the inline branch below reads another for the same request
                    // type.
                    if (AppUtils.isFrameTypeValid(address)) {
                    	response = parseWarmReply(inputBuffer, pos);
                    } else {
                    	// The frame length passed to isValidFrame is the byte at pos+3 plus 6; a
                    	// byte of 0x50 (80) gives 86.
                    	if ( CommandBuilder.isValidFrame(inputBuffer, pos, ((inputBuffer[pos + 3] & 0xff) + 6)) ) {
                    		// Every field offset is counted from pos+36 (6+8+8+2+12), so the
                    		// request type byte sits at pos+36. Only the value 131 is decoded;
                    		// anything else gives the incorrect-reply message.
                    		int requestType = inputBuffer[pos + 6 + 8 + 8 + 2 + 12] & 0xFF;
                    		if (requestType == 131) {
                            	String version1 = "";
                            	String version2 = "";
                            	
                            	// The byte is printed as two hex digits and a comma is put before
                            	// the last one, so 0x12 becomes "1,2".
                            	version1 = String.format("%02x", inputBuffer[pos + 6 + 8 + 8 + 2 + 12 + 2] & 0xFF);
                            	StringBuilder sbVersion1 = new StringBuilder(version1);
					            sbVersion1.insert(sbVersion1.length()-1, ",");
					            version1 = sbVersion1.toString();
					            response = "Version Hardware: " + version1 + "\r\n";

					            version2 = String.format("%02x", inputBuffer[pos + 6 + 8 + 8 + 2 + 12 + 3] & 0xFF);
					            StringBuilder sbVersion2 = new StringBuilder(version2);
					            sbVersion2.insert(sbVersion2.length()-1, ",");
					            version2 = sbVersion2.toString();
					            response += "Version Software: " + version2 + "\r\n";
					            
					            // Paramétrage de la date de référence
					            long millis = 0;
					            // The reference date is parsed in the default time zone, and the
					            // result is in milliseconds since the epoch.
					            SimpleDateFormat dateConvert = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.FRANCE);
					            try {
									millis = dateConvert.parse("01/01/2012" + " 00:00:00").getTime();
					            } catch (ParseException e) {
									e.printStackTrace();
					            }
					            // Calendar.getInstance uses the default zone. Its zone plus
					            // daylight offset, taken at the date set below, is subtracted from
					            // the parsed reference instant.
					            Calendar cal = Calendar.getInstance();
					            cal.set(Calendar.YEAR, 2012);
					            cal.set(Calendar.MONTH, Calendar.FEBRUARY);
					            cal.set(Calendar.DAY_OF_MONTH, 1); // 1 février 2012
					            cal.set(Calendar.HOUR_OF_DAY,  0); // 00h00
					            cal.set(Calendar.MINUTE,       0); // 00mn00
					            cal.set(Calendar.SECOND,       0); // 00s00
					            int ofs = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
					            // The next four bytes, pos+53 to pos+56, form a little-endian
					            // seconds count with pos+53 as the lowest byte. Bytes 0x10,0,0,0
					            // add 16 s, that is 16000 ms.
					            millis = millis - ofs;
					            // Seconds elapsed since the reference date
					            millis += (  (inputBuffer[pos + 6 + 8 + 8 + 2 + 12 + 20] & 0xff) << 24
					            	       | (inputBuffer[pos + 6 + 8 + 8 + 2 + 12 + 19] & 0xff) << 16
					            	       | (inputBuffer[pos + 6 + 8 + 8 + 2 + 12 + 18] & 0xff) << 8
					            	       | (inputBuffer[pos + 6 + 8 + 8 + 2 + 12 + 17] & 0xff)) * 1000L;

            					// The date is shown in the device's current zone through android
            					// DateFormat.
            					Date dDate = new Date(millis);
            					response += "\r\n";
								response += "Date/heure: " + DateFormat.format("dd/MM/yyyy HH:mm", dDate) + "\r\n";
								response += "\r\n";

            					// Masking and then casting back to byte keeps the bit pattern, so
            					// the bit tests below behave as on the raw byte.
            					byte statutValveTubeMag = (byte)(inputBuffer[pos + 6 + 8 + 8 + 2 + 12 + 16] & 0xFF);

            					// A valve is reported only when bit 0x80 is set. Its state is the
            					// value of the three low bits; any other value is a manoeuvre.
            					if ((statutValveTubeMag & 0x80) != 0x80)
            						response += "Pas d'électrovanne" + "\r\n";
            					else if ((statutValveTubeMag & 0x07) == 0x01)
            						response += "Electrovanne ouverte" + "\r\n";
            					else if ((statutValveTubeMag & 0x07) == 0x02)
            						response += "Electrovanne fermée" + "\r\n";
            					else if ((statutValveTubeMag & 0x07) == 0x03)
            						response += "Electrovanne en position intermédiaire" + "\r\n";
            					else if ((statutValveTubeMag & 0x07) == 0x07)
            						response += "Défaut électrovanne" + "\r\n";
            					else
            						response += "Manoeuvre en cours" + "\r\n";
            					
            					response += "\r\n";
            					// The key byte at pos+63 is formatted as two hex digits, for
            					// example 0x0a as "0a", and then mapped to a label by
            					// cleMetierLabel.
            					response += "Clé métier: " + cleMetierLabel( String.format("%02x", inputBuffer[pos + 6 + 8 + 8 + 2 + 12 + 27] & 0xFF) ) + "\r\n";
            					// Alarm Matrix & Parameters
            					byte statutAlarmMatrixParam = (byte)(inputBuffer[pos + 6 + 8 + 8 + 2 + 12 + 26] & 0xFF);
            					// Bits 0x01, 0x02 and 0x08 of the byte at pos+62 each give a
            					// separate yes/no line; bit 0x04 is not shown.
            					if ( (statutAlarmMatrixParam & 0x01) == 0x01 )
            						response += "Matrice alarme: Haute\r\n";
            					else
            						response += "Matrice alarme: Basse\r\n";
            					if ( (statutAlarmMatrixParam & 0x02) == 0x02)
            						response += "Gestion heure d'été: Oui\r\n";
            					else
            						response += "Gestion heure d'été: Non\r\n";
            					if ( (statutAlarmMatrixParam & 0x08) == 0x08)
            						response += "Défense au bruit RF: Oui\r\n";
            					else
            						response += "Défense au bruit RF: Non\r\n";
            					// Index offset
            					long indexOffset = (((long) (inputBuffer[pos + 6 + 8 + 8 + 2 + 12 + 76] & 0xff))       ) 
            							         | (((long) (inputBuffer[pos + 6 + 8 + 8 + 2 + 12 + 77] & 0xff)) << 8)
            							         | (((long) (inputBuffer[pos + 6 + 8 + 8 + 2 + 12 + 78] & 0xff)) << 16)
            							         | (((long) (inputBuffer[pos + 6 + 8 + 8 + 2 + 12 + 79] & 0xff)) << 24);
            					// The four bytes at pos+112 to pos+115 are little-endian, lowest
            					// byte first, and are cast to int before printing. Bytes
            					// 0x10,0x27,0,0 give 10000, and values from 0x80000000 up print as
            					// negative.
            					response += "\r\nOffset index: " + (int) indexOffset + "\r\n";
            					
            					long indexCourant = (((long) (inputBuffer[pos + 6 + 8 + 8 + 2 + 12 + 80] & 0xff))       ) 
                  	                  				  | (((long) (inputBuffer[pos + 6 + 8 + 8 + 2 + 12 + 81] & 0xff)) << 8)
                  	                  				  | (((long) (inputBuffer[pos + 6 + 8 + 8 + 2 + 12 + 82] & 0xff)) << 16)
                  	                  				  | (((long) (inputBuffer[pos + 6 + 8 + 8 + 2 + 12 + 83] & 0xff)) << 24);
            					// Same little-endian layout as the offset, read from pos+116 to
            					// pos+119, the highest offset used. pos must therefore be at most
            					// 135 for the 255-byte buffer.
            					response += "Index courant: " + (int) indexCourant + "\r\n";
            					
            					// Mode(s) radio activé(s)
            					response += "\r\nMode radio activés: ";
            					// Each set bit of the byte at pos+58 appends one mode name
            					// followed by a space; a zero byte leaves the line empty.
            					byte modeRadio = (byte)(inputBuffer[pos + 6 + 8 + 8 + 2 + 12 + 22] & 0xFF);
            					if ( (modeRadio & 0x01) == 0x01)
            						response += "NET ";
            					if ( (modeRadio & 0x02) == 0x02)
            						response += "WB/DB ";
            					if ( (modeRadio & 0x04) == 0x04)
            						response += "LR ";
            					if ( (modeRadio & 0x08) == 0x08)
            						response += "BUPP ";
            					if ( (modeRadio & 0x10) == 0x10)
            						response += "FNinWB ";
            					if ( (modeRadio & 0x20) == 0x20)
            						response += "BakLRinFN ";
            					
            					// Bit 0x01 of the group byte gates the whole alarm section.
            					// Without it only the no-alarm line is shown, whatever the other
            					// bits are.
            					response += "\r\n\r\n";
            					
            					// The group byte selects which sections are listed. The five state
            					// bytes that follow hold the detail bits, and several bytes feed
            					// more than one section.
            					byte groupeAlarme = (byte)(inputBuffer[pos + 6 + 8 + 8 + 2 + 12 + 4] & 0xFF);
            					if ( (groupeAlarme & 0x01) == 0x01) {
            						byte etatEquipement1 = (byte)(inputBuffer[pos + 6 + 8 + 8 + 2 + 12 + 5] & 0xFF);
            						byte etatEquipement2 = (byte)(inputBuffer[pos + 6 + 8 + 8 + 2 + 12 + 6] & 0xFF);
            						byte etatSystem1 = (byte)(inputBuffer[pos + 6 + 8 + 8 + 2 + 12 + 7] & 0xFF);
            						byte etatSystem2 = (byte)(inputBuffer[pos + 6 + 8 + 8 + 2 + 12 + 8] & 0xFF);
            						byte etatEau = (byte)(inputBuffer[pos + 6 + 8 + 8 + 2 + 12 + 9] & 0xFF);

            						// With bit 0x02 the section heading is printed even if none of
            						// its detail bits are set.
            						if ( (groupeAlarme & 0x02) == 0x02) {
                	    				response += ">> Metrologie:\r\n";
                	    				// Etat equipement 1                	    				
                	    				if ( (etatEquipement1 & 0x01) == 0x01)
                	    					response += "Compteur bloqué" + "\r\n";
                	    				if ( (etatEquipement1 & 0x02) == 0x02)
                	    					response += "Compteur monté à l'envers" + "\r\n";
                	    				if ( (etatEquipement1 & 0x04) == 0x04)
                	    					response += "Surdimensionnement compteur - petit calibre" + "\r\n";
                	    				if ( (etatEquipement1 & 0x08) == 0x08)
                	    					response += "Surdimensionnement compteur - gros calibre" + "\r\n";        	    					
                	    				if ( (etatEquipement1 & 0x10) == 0x10)
                	    					response += "Sous-dimensionnement compteur - petit calibre" + "\r\n";
                	    				if ( (etatEquipement1 & 0x20) == 0x20)
                	    					response += "Sous-dimensionnement compteur - gros calibre" + "\r\n";
                	    				if ( (etatEquipement1 & 0x40) == 0x40)
                	    					response += "Sur débit - petit calibre" + "\r\n";
                	    				if ( (etatEquipement1 & 0x80) == 0x80)
                	    					response += "Sur débit - gros calibre" + "\r\n";
                    					// Etat equipement 2
                	    				if ( (etatEquipement2 & 0x01) == 0x01)
                	    					response += "Débit démarrage - petit calibre" + "\r\n";
                	    				if ( (etatEquipement2 & 0x02) == 0x02)
                	    					response += "Débit démarrage - gros calibre" + "\r\n";
                	    				if ( (etatEquipement2 & 0x04) == 0x04)
                	    					response += "Sous comptage - petit calibre" + "\r\n";
                	    				if ( (etatEquipement2 & 0x08) == 0x08)
                	    					response += "Sous comptage - gros calibre" + "\r\n";
                	    				if ( (etatEquipement2 & 0x10) == 0x10)
                	    					response += "Blocage intermittent" + "\r\n";
                	    				if ( (etatEquipement2 & 0x20) == 0x20)
                	    					response += "Température basse (gel)" + "\r\n";                        	    				
            						}

            						// The system section draws on the two high bits of
            						// etatEquipement2, all of etatSystem1 and the three low bits
            						// of etatSystem2.
            						if ( (groupeAlarme & 0x04) == 0x04) {
            	    					response += ">> Système:\r\n";
            	    					// Etat equipement 2
                	    				if ( (etatEquipement2 & 0x40) == 0x40)
                	    					response += "Watchdog" + "\r\n";
                	    				if ( (etatEquipement2 & 0x80) == 0x80)
                	    					response += "Pile" + "\r\n";
                	    				// Etat systeme 1
                	    				if ( (etatSystem1 & 0x01) == 0x01)
                	    					response += "Module remis à l'heure" + "\r\n";
                	    				if ( (etatSystem1 & 0x02) == 0x02)
                	    					response += "Valeur anormale du courant de repos" + "\r\n";
                	    				if ( (etatSystem1 & 0x04) == 0x04)
                	    					response += "Supervison de tension" + "\r\n";
                	    				if ( (etatSystem1 & 0x08) == 0x08)
                	    					response += "Reconfiguration du module" + "\r\n";
                	    				if ( (etatSystem1 & 0x10) == 0x10)
                	    					response += "Electrovanne" + "\r\n";
                	    				if ( (etatSystem1 & 0x20) == 0x20)
                	    					response += "Défense au bruit: limite RSSI franchie" + "\r\n";
                	    				if ( (etatSystem1 & 0x40) == 0x40)
                	    					response += "Défense au bruit: réceptions radio suspendues" + "\r\n";
                	    				if ( (etatSystem1 & 0x80) == 0x80)
                	    					response += "Défense au bruit: écoutes LR suspendues" + "\r\n";

                	    				// Etat systeme 2
                	    				if ( (etatSystem2 & 0x01) == 0x01)
                	    					response += "Température basse (débrayage radio)" + "\r\n";
                	    				if ( (etatSystem2 & 0x02) == 0x02)
                	    					response += "Limitation des cycles d'alarme immédiate" + "\r\n";
                	    				if ( (etatSystem2 & 0x04) == 0x04)
                	    					response += "Expiration du délai de remise à l'heure du module" + "\r\n";
            						}

            						// Bits 0x08 to 0x40 of etatSystem2 hold the fraud details, and
            						// bit 0x80 belongs to the water quality section.
            						if ( (groupeAlarme & 0x08) == 0x08) {
            							response += ">> Fraude:\r\n";     
                        				// Etat systeme 2
                	    				if ( (etatSystem2 & 0x08) == 0x08)
                	    					response += "Compteur retourné" + "\r\n";
                	    				if ( (etatSystem2 & 0x10) == 0x10)
                	    					response += "Fraude magnétique" + "\r\n";
                	    				if ( (etatSystem2 & 0x20) == 0x20)
                	    					response += "démontage module" + "\r\n";
                	    				if ( (etatSystem2 & 0x40) == 0x40)
                	    					response += "Défaut étage d'acquisition" + "\r\n";
            						}

            						// Water backflow level 1 comes from etatSystem2 bit 0x80,
            						// while level 2 and the temperatures come from etatEau.
            						if ( (groupeAlarme & 0x10) == 0x10) {                      	    				
            							response += ">> Qualité de l'eau:\r\n";
                        				// Etat systeme 2
                	    				if ( (etatSystem2 & 0x80) == 0x80)
                	    					response += "Retour d'eau L1" + "\r\n";
                	    				// Etat eau
                	    				if ( (etatEau & 0x01) == 0x01)
                	    					response += "Retour d'eau L2" + "\r\n";
                	    				if ( (etatEau & 0x02) == 0x02)
                	    					response += "Température haute - petit calibre" + "\r\n";
                	    				if ( (etatEau & 0x04) == 0x04)
                	    					response += "Température haute - gros calibre" + "\r\n";
                	    				if ( (etatEau & 0x08) == 0x08)
                	    					response += "Température de séjour" + "\r\n";
            						}

                        			// One heading covers both bits. When both are set, 0x20 takes
                        			// precedence and only the past-persistence line is printed.
                        			if ( ((groupeAlarme & 0x20) == 0x20) ||
                    				    ((groupeAlarme & 0x40) == 0x40)) {  
                            			response += ">> Persistance d'écoulement:\r\n";
                            			if ( (groupeAlarme & 0x20) == 0x20)
                            				response += "Persistance passée dans la période" + "\r\n";
                            			else if ( (groupeAlarme & 0x40) == 0x40)
                            				response += "Persistance en cours" + "\r\n";
                        				else
                            				response += "Persistance impactante en cours" + "\r\n";
                        			}

                        			// Its detail bits 0x10 and 0x20 come from etatEau, which
                        			// shares the byte with the water quality bits 0x01 to 0x08.
                        			if ( (groupeAlarme & 0x80) == 0x80) {
                            			response += ">> Arrêts/Fuites:\r\n";
                            			if ( (etatEau & 0x10) == 0x10)
                            				response += "Persistance d'arrêt" + "\r\n";
                        				if ( (etatEau & 0x20) == 0x20)
                            				response += "Fuite intermittente" + "\r\n";        	    				
                        			}            						
            					} else {
            						response += ">> Aucune alarme en cours !\r\n";
            					}
                    		} else {
                    			// The frame passed isValidFrame but its request type was not 131.
                    			response = context.getString(R.string.msg_incorrect_reponse);
                    		}
                    	} else {
                        	response = context.getString(R.string.msg_incorrect_reponse);
                    	}
                    }
                } else {
                	// Keep only the first line of the response
                    int pos = response.indexOf("\r\n");
                    // Any non-empty reply without the marker ends the wait here: a NAK line
                    // becomes an error message, and any other line is returned as its own text.
                    if (pos > -1) {
                        response = response.substring(0, pos);
                    }
                    // Parse the response to find error code
                    if (response.indexOf("NAK") >= 0) {
                        // Get the error code and the rssi from the NAK frame
                        pos = response.indexOf(":") + 1;
                        // Expected NAK shape: "NAK:12 RSSI:-80" yields the code "12" and the RSSI
                        // "-80". The code ends at the first space after the first colon, or at the
                        // end without a space. The RSSI is whatever follows the next colon.
                        String erreurCode = response.substring(pos);
                        // rssi starts from the same text as the code. The next colon in it marks
                        // where the RSSI value begins. If there is no such colon, indexOf gives
                        // -1, pos becomes 0 and the whole remainder is kept.
                        String rssi       = response.substring(pos);
                        pos = erreurCode.indexOf(" ");
                        erreurCode = (pos > -1) ? erreurCode.substring(0, pos) : erreurCode;
                        erreurCode = erreurCode.replace(" ", "");
                        pos = rssi.indexOf(":") + 1;
                        rssi = rssi.substring(pos);
                        rssi = rssi.replace(" ", ""); // Remove spaces
                        // The same address test that chose the frame layout also chooses which
                        // table turns the code into a message.
                        if (AppUtils.isFrameTypeValid(address)) {
                        	erreurCode = AppUtils.getErrorMessage(context, erreurCode);
                        } else {
                        	erreurCode = AppUtils.getDeviceErrorMessage(context, erreurCode);
                        }
                        // Result format: result label, ":", error message, the line-end string,
                        // then the RSSI label and the value.
                        response = context.getString(R.string.lab_resultat) + ":" + erreurCode + context.getString(R.string.lab_FinLigne) + context.getString(R.string.lab_niveau_rssi) + rssi;
                    }
                }
                // Written only when a reply was handled. On timeout, result keeps the empty string
                // set at the start.
                result = response;
                break;
        	}
    		// The one-second sleep sets the polling rate. The progress value is the whole seconds
    		// left: with elapsed 3200 ms, (15000-3200)/1000 gives 11.
    		SystemClock.sleep(1000);
    		elapsed = (new Date()).getTime() - startTimestamp;
    		publishProgress((int) ((15000 - elapsed) / 1000));
        } while (elapsed < 15000);
        
		// Reset the modem
		String cmdToModem = "ath\n";
		// Sent whether the exchange succeeded or timed out. The length is the character count,
		// which equals the byte count for this ASCII command.
		BluetoothManager.getInstance().write(0, cmdToModem.getBytes(), cmdToModem.length());
		// Only one screen's listeners are released: the repeater screen is checked first, and the
		// other screen is checked only when no repeater instance exists.
		if (RepeteurActivity.instance != null) {
			if (RepeteurActivity.connection != null) {
				RepeteurActivity.connection.unregisterListeners();
			}
		} else if (WarmActivity.instance != null) {
			if (WarmActivity.connector != null) {
				WarmActivity.connector.unregisterListeners();
			}
		}

		return null;
	}
	
	/**
	 * Runs on the UI thread after doInBackground. The alert is shown even when result is empty
	 * after a timeout.
	 */
	@Override
	public void onPostExecute(Void useless) {
		if (progressDialog != null && progressDialog.isShowing() ) {
	        progressDialog.dismiss();
		}
		AppUtils.showAlert(context, result);
	}

    /**
     * Receives the seconds left from doInBackground and puts them on a new line under the base
     * waiting text.
     */
    @Override
    public void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        progressDialog.setMessage(message + context.getString(R.string.lab_FinLigne) + values[0] + context.getString(R.string.lab_Secondes));
    }

	/**
	 * Decodes the reply for addresses that AppUtils.isFrameTypeValid accepts. Offsets are again
	 * counted from ofs+36, with request type 131 required, but the fields sit elsewhere than in
	 * the inline decoder. The local result hides the field of the same name; the caller copies the
	 * returned text into it. An invalid frame or a wrong type returns the incorrect-reply message.
	 */
	public final String parseWarmReply(byte[] buffer, int ofs) {
		String result = "";

   		// The length check uses the byte at ofs+3 plus 6, as in the inline decoder.
   		if ( CommandBuilder.isValidFrame(buffer, ofs, ((buffer[ofs + 3] & 0xff) + 6)) ) {
            int requestType = buffer[ofs + 6 + 8 + 8 + 2 + 12] & 0xFF;

            if (requestType == 131) {
            	String version1 = "";
            	String version2 = "";
            	
            	// Versions come from ofs+59 and ofs+60, formatted as in the inline path: 0x21
            	// gives "2,1".
            	version1 = String.format("%02x", buffer[ofs + 6 + 8 + 8 + 2 + 12 + 23] & 0xFF);
            	StringBuilder sbVersion1 = new StringBuilder(version1);
	            sbVersion1.insert(sbVersion1.length()-1, ",");
	            version1 = sbVersion1.toString();
	            result = "Version Hardware: " + version1 + "\r\n";

	            version2 = String.format("%02x", buffer[ofs + 6 + 8 + 8 + 2 + 12 + 24] & 0xFF);
	            StringBuilder sbVersion2 = new StringBuilder(version2);
	            sbVersion2.insert(sbVersion2.length()-1, ",");
	            version2 = sbVersion2.toString();
	            result += "Version Software: " + version2 + "\r\n\r\n";
            	
    			// Type C007
    			byte modeC007 = (byte) (buffer[ofs + 6 + 8 + 8 + 2 + 12 + 3] & 0xFF);
    			// Set from bit 0x01 of the byte at ofs+39. It picks which schedule and alarm
    			// layout is decoded further down.
    			boolean warmWbdb;
    			
    			if ((modeC007 & 0x01) == 0x01) {
    				result += "Type Warm: Warm WBDB\r\n";        		
    				warmWbdb = true;
    			} else {
    				result += "Type Warm: NET\r\n";
    				warmWbdb = false;
    			}

    			if ((modeC007 & 0x02) == 0x02) {
    				result += "Etat Warm: installé\r\n";        		
    			} else {
    				result += "Etat Warm: non installé\r\n";
    			}	    			
    			
    			// Only when bit 0x04 is set is the valve state read, from the two low bits of the
    			// byte at ofs+67. modeC007 is reused to hold that byte.
    			if ((modeC007 & 0x04) == 0x04) {
        			modeC007 = (byte)(buffer[ofs + 6 + 8 + 8 + 2 + 12 + 31] & 0xFF);

        			if ((modeC007 & 0x03) == 0x00)
        				result += "Présence électrovanne: défaut\r\n";
        			else if ((modeC007 & 0x03) == 0x01)
        				result += "Présence électrovanne: ouverte\r\n";
        			else if ((modeC007 & 0x03) == 0x02)
        				result += "Présence électrovanne: fermée\r\n";
        			else if ((modeC007 & 0x03) == 0x03)
        				result += "Présence électrovanne: non montée\r\n";
	    			
    			} else {
    				result += "Présence électrovanne: sans\r\n";    				
    			}
    			
    			// Alarm Matrix & Parameters
    			byte statutAlarmMatrixParam = (byte)(buffer[ofs + 6 + 8 + 8 + 2 + 12 + 4] & 0xFF);

    			result += "\r\n";

    			// Métier Key
    			modeC007 = (byte)(buffer[ofs + 6 + 8 + 8 + 2 + 12 + 4] & 0xFF);
    			// A byte of 0x23 gives key "03" and, through bit 0x20, the high alarm matrix.
    			modeC007 = (byte)(modeC007 & 0x0f); // Mask of 4 lower bits only
    			String metierKey = String.format("%02x", modeC007);
    	        result += "Clé métier: " + cleMetierLabel(metierKey) + "\r\n";

    			// Alarm Matrix
    			if ((statutAlarmMatrixParam & 0x20) == 0x20)
    				result += "Matrice alarme: Haute\r\n";        		
    			else
    				result += "Matrice alarme: Basse\r\n";

		         // Date
		         String jour  = String.format("%02d", buffer[ofs + 6 + 8 + 8 + 2 + 12 + 5] & 0xFF);
		         StringBuilder datestr = new StringBuilder(jour);
		         // Day, month and year come from ofs+41, ofs+42 and ofs+43 as two-digit decimals,
		         // so bytes 5, 3 and 24 give "05/03/24 - ". The byte at ofs+44 is skipped.
		         String mois  = String.format("%02d", buffer[ofs + 6 + 8 + 8 + 2 + 12 + 6] & 0xFF);
		         datestr.append("/" + mois);
		         String année = String.format("%02d", buffer[ofs + 6 + 8 + 8 + 2 + 12 + 7] & 0xFF);
		         datestr.append("/" + année + " - ");

		         // Heure:mn
		         String heure  = String.format("%02d", buffer[ofs + 6 + 8 + 8 + 2 + 12 + 9]  & 0xFF);
		         String mn     = String.format("%02d", buffer[ofs + 6 + 8 + 8 + 2 + 12 + 10] & 0xFF);
		         String second = String.format("%02d", buffer[ofs + 6 + 8 + 8 + 2 + 12 + 11] & 0xFF);
		         datestr.append(heure + ":" + mn + ":" + second);
		         
		         result += "\r\nDate/heure: " + datestr + "\r\n";
		         
		         // Big-endian current index
		         long index = (((long)(buffer[ofs + 6 + 8 + 8 + 2 + 12 + 30] & 0xff))       ) 
	                     | (((long)(buffer[ofs + 6 + 8 + 8 + 2 + 12 + 29] & 0xff)) << 8) 
	                     | (((long)(buffer[ofs + 6 + 8 + 8 + 2 + 12 + 28] & 0xff)) << 16) 
	                     | (((long)(buffer[ofs + 6 + 8 + 8 + 2 + 12 + 27] & 0xff)) << 24);
		         
		         // Bytes at ofs+63 to ofs+66 equal to 00 00 01 02 give 258. Values with the top
		         // bit set print as negative after the int cast.
		         result += "\r\nIndex courant: " + (int) index + "\r\n";
		         
    			if (warmWbdb) {
                	// Planning
    				byte analyseI_D_H = (byte) (buffer[ofs + 6 + 8 + 8 + 2 + 12 + 16] & 0x07);
	                if (analyseI_D_H == 0x01)
	                {
	                    result += "Plage horaire : 5j/7j de 7h à 19h" + "\r\n";
	                }
	                else if (analyseI_D_H == 0x02)
	                {
	                    result += "Plage horaire : 7j/7j de 7h à 19h" + "\r\n";
	                }
	                else if (analyseI_D_H == 0x03)
	                {
	                    result += "Plage horaire : 7j/7j de 24h/24h" + "\r\n";
	                }

	                // -- Anniversaire --
	                String  jour_anniversaire  = String.format("%02d", buffer[ofs + 6 + 8 + 8 + 2 + 12 + 17] & 0xff);
	                String mois_anniversaire = String.format("%02d", buffer[ofs + 6 + 8 + 8 + 2 + 12 + 18] & 0xff);
	                result += "Anniversaire le " + jour_anniversaire + "/" + mois_anniversaire + " ";
	                
	                // The low three bits of the byte at ofs+55 pick the period. Values 6 and 7
	                // append nothing, which leaves the anniversary line without its line end.
	                byte  ucAnnivEvent = (byte) (buffer[ofs + 6 + 8 + 8 + 2 + 12 + 19] & 0x07);
	                if ( ucAnnivEvent == 0x00 )
	                	result += "(1 fois par an)" + "\r\n";
	                else if ( ucAnnivEvent == 0x01 )
	                	result += "(1 fois par 6 mois)" + "\r\n";
	                else if ( ucAnnivEvent == 0x02 )
	                	result += "(1 fois par 4 mois)" + "\r\n";
	                else if ( ucAnnivEvent == 0x03 )
	                	result += "(1 fois par 3 mois)" + "\r\n";
	                else if ( ucAnnivEvent == 0x04 )
	                	result += "(1 fois par 2 mois)" + "\r\n";
	                else if ( ucAnnivEvent == 0x05 )
	                	result += "(1 fois par mois)" + "\r\n";

	                // Each set bit adds a label ending in "+", so 0x41 gives "Alarme Radio+Seuil
	                // batterie 1+". The trailing "+" is kept in the output.
	                byte statutAlarm = (byte) (buffer[ofs + 6 + 8 + 8 + 2 + 12 + 20] & 0xFF);
	                
	                String lstAlarmWarn = "";
	                
	                // -- Voie radio --
	    			if ((statutAlarm & 0x01) == 0x01) {
	    				lstAlarmWarn = "Alarme Radio+";
	    			}
	                // -- Persistence de débit --
	    			if ((statutAlarm & 0x02) == 0x02) {
	                	lstAlarmWarn += "Persistance de débit+";
	    			}
	                // -- Persistence de débit en cours --
	    			if ((statutAlarm & 0x04) == 0x04)
	                	lstAlarmWarn += "Persistance de débit en cours+";
	                // -- Retour d'eau --
	    			if ((statutAlarm & 0x08) == 0x08)
	                	lstAlarmWarn += "Retour d'eau+";
	                // -- Coupure cable ou arrachement --
	    			if ((statutAlarm & 0x10) == 0x10)
	                	lstAlarmWarn += "Coupure câble ou arrachement+";                	                	
	                // -- Défaut capteur --
	    			if ((statutAlarm & 0x20) == 0x20)
	                	lstAlarmWarn += "Défaut capteur+";
	                // -- Batterie --
	    			if ((statutAlarm & 0x40) == 0x40)
	    				if ((statutAlarm & 0x80) == 0x80)
	    					lstAlarmWarn += "Seuil batterie 3+";
	    				else
	    					lstAlarmWarn += "Seuil batterie 1+";
	    			else if ((statutAlarm & 0x80) == 0x80)
	                	lstAlarmWarn += "Seuil batterie 2+";
	                
	                // The alarms line is printed only when at least one label was added.
	                if (!lstAlarmWarn.equals("")) {
	                	result += "\r\nAlarmes: " + lstAlarmWarn + "\r\n";
	                }
    			} else {
                    // -- Canal PT --
                    // -- Heure d'émission --
	    			byte statutEmission = (byte) (buffer[ofs + 6 + 8 + 8 + 2 + 12 + 21] & 0xFF);
	                if ((statutEmission & 0x01) == 0x01)
	                    result += "Emission trame P1: émission 1 trame sur 2" + "\r\n";
	                else
	                    result += "Emission trame P1: toutes les trames sont émises" + "\r\n";
	                // Bits 1 and 2 of the same byte at ofs+57 pick the period, while bit 0 decided
	                // the P1 line above. All four combinations produce a line.
	                byte periodeEmission = (byte) (buffer[ofs + 6 + 8 + 8 + 2 + 12 + 21] & 0x06);
	                if (periodeEmission == 0x00)
	                    result += "toutes les 12h00, index 'horaire' toutes les 1h00" + "\r\n";
	                else if (periodeEmission == 0x02)
	                    result += "toutes les 6h00, index 'horaire' toutes les 3h00" + "\r\n";
	                else if (periodeEmission == 0x04)
	                    result += "toutes les 3h00, index 'horaire' toutes les 1h15" + "\r\n";
	                else if (periodeEmission == 0x06)
	                    result += "toutes les 1h00, index 'horaire' toutes les 0h05" + "\r\n";
	                
	                // In this layout the alarm byte is at ofs+58, and each bit maps to its own
	                // label, the battery levels included.
	                byte statutAlarm = (byte) (buffer[ofs + 6 + 8 + 8 + 2 + 12 + 22] & 0xFF);
	                
	                String lstAlarmWarn = "";
	                
	                // -- Batterie+ --
	    			if ((statutAlarm & 0x01) == 0x01)
	                	lstAlarmWarn += "Seuil batterie 1+";
	    			if ((statutAlarm & 0x02) == 0x02)
	                	lstAlarmWarn += "Seuil batterie 2+";
	    			if ((statutAlarm & 0x04) == 0x04)
	                	lstAlarmWarn += "Seuil batterie 3+";
	                // -- Retour d'eau --
	    			if ((statutAlarm & 0x08) == 0x08)
	                	lstAlarmWarn += "Retour d'eau niveau 1+";
	    			if ((statutAlarm & 0x10) == 0x10)
	                	lstAlarmWarn += "Retour d'eau niveau 2+";	                
	                // -- Persistence de debit --
	    			if ((statutAlarm & 0x20) == 0x20)
	                	lstAlarmWarn += "Persistance de débit+";
	                // -- Fraude --
	    			if ((statutAlarm & 0x40) == 0x40)
	                	lstAlarmWarn += "Coupure câble ou arrachement+";
	                // -- Defaut capteur --
	    			if ((statutAlarm & 0x80) == 0x80)
	                	lstAlarmWarn += "Défaut capteur+";
	                
	                if (!lstAlarmWarn.equals("")) {
	                	result += "\r\nAlarmes: " + lstAlarmWarn + "\r\n";
	                }             	            		
	            }
    			
                // MODE FNINWB --
                modeC007 = (byte) (buffer[ofs + 6 + 8 + 8 + 2 + 12 + 32] & 0xFF);    			    			

                if ((modeC007 & 0x01) == 0x01 )
                {
                	result += "\r\nMode FNinWB: Actif";

                    // Bits 1 and 2 give the channel. When both are clear, no channel is appended.
                    if ((modeC007 & 0x06) == 0x02 )
                    	result += " (canal 1)";
                    else if ((modeC007 & 0x06) == 0x04 )
                    	result += " (canal 2)";
                    else if ((modeC007 & 0x06) == 0x06 )
                    	result += " (canal 3)";
                }
                else
                {
                    // The report ends here without a final line end.
                    result += "\r\nMode FNinWB: Inactif";
                }

            } else {
            	result = context.getString(R.string.msg_incorrect_reponse);
            }
	    } else {
	    	result = context.getString(R.string.msg_incorrect_reponse);
	    }

		return result;
	}

    /**
     * Turns a key string into a label through two parallel string arrays. It takes the first entry
     * of valCleMetier that occurs anywhere in metierKey and returns the entry at the same index of
     * libCleMetier. If no entry matches, the key is returned unchanged, for example "0a" stays
     * "0a". libCleMetier must be at least as long as the matching index.
     */
    public final String cleMetierLabel(String metierKey) {
    	String[] libCleMetier = context.getResources().getStringArray(R.array.HR_libCleMetier);
    	String[] valCleMetier = context.getResources().getStringArray(R.array.HR_valCleMetier);
    	
    	int cnt = 0;
    	for(String cle : valCleMetier) {
    		// The match uses indexOf, so an entry shorter than the key can match any key that
    		// contains it. Array order decides which entry wins.
    		if (metierKey.indexOf(cle) >= 0) {
    			metierKey = libCleMetier[cnt];
    			break;
    		}
    		// Increase the array index
    		cnt += 1;
    	}
    	
    	return metierKey;
    }
}
