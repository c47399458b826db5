package app.manager.ui.listener;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import app.connect.BluetoothConnector;

import com.briraro.managerhrs.R;
import com.briraro.managerhrs.activity.MenuActivity;
import com.briraro.managerhrs.activity.WarmActivity;

/**
 * Ecouteur du bouton Warm
 */
public class WarmTouchListener implements View.OnTouchListener {
	
	/**
	 * Activité contenant le bouton
	 */
	public final MenuActivity activity;
	
	/**
	 * Conteur du bouton
	 */
	public final LinearLayout layout;

	/**
	 * Constructeur
	 * @param activity
	 * @param layout
	 */
	public WarmTouchListener(MenuActivity activity, LinearLayout layout) {
		super();
		this.activity = activity;
		this.layout = layout;
	}

	/**
	 * Always returns true, consuming the gesture. Only ACTION_DOWN and ACTION_UP change the
	 * background; other actions have no effect.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// On appuis
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			layout.setBackgroundResource(R.drawable.linearlayout_pressed);
		}else if (event.getAction() == MotionEvent.ACTION_UP) {
			// On quitte le bouton
			layout.setBackgroundResource(R.drawable.linearlayout_normal);
			// Fermeture des connexions
			final BluetoothConnector tmpController = MenuActivity.radioController;
			// The shared connection is released and cleared before the Warm screen opens. When it
			// is already null, nothing is released and the screen still opens.
			if (tmpController != null) {
				tmpController.release();
				MenuActivity.radioController = null;
			}
			// Ouverture de l'activity Warm
			final Intent intent = new Intent(activity, WarmActivity.class);                               
			activity.startActivity(intent);									
		}
		return true;
	}

}
