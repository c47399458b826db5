/*
 * Gives the Parameters button a pressed background while a finger is down. On release it restores
 * the normal background and opens PrefsActivity for a result with request code 10.
 */
package app.manager.ui.listener;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.briraro.managerhrs.R;
import com.briraro.managerhrs.activity.MenuActivity;
import com.briraro.managerhrs.activity.PrefsActivity;

/**
 * Ecouteur du bouton Paramètres
 */

public class ParamTouchListener implements View.OnTouchListener{
	/**
	 * Activity
	 */
	public final MenuActivity activity;

	/**
	 * LinearLayout
	 */
	public final LinearLayout layout;
	
	/**
	 * Constructeur
	 * @param activity
	 * @param layout
	 */
	public ParamTouchListener(MenuActivity activity, LinearLayout layout){
		this.activity = activity;
		this.layout = layout;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// On appuis
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			layout.setBackgroundResource(R.drawable.linearlayout_pressed);
		// On quitte le bouton
		}else if (event.getAction() == MotionEvent.ACTION_UP) {
			layout.setBackgroundResource(R.drawable.linearlayout_normal);
			// Ouverture de l'activity Paramètres
			final Intent prefsActivity = new Intent(MenuActivity.instance, PrefsActivity.class);                               
			// The Intent is built from the static MenuActivity.instance but started through the
			// stored activity field. That activity's onActivityResult will receive request code 10
			// when the screen closes.
			activity.startActivityForResult(prefsActivity, 10);									
		}
		return true;
	}
}
