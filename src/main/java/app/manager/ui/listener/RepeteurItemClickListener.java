package app.manager.ui.listener;

import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.briraro.managerhrs.R;
import com.briraro.managerhrs.activity.RepeteurActivity;

/**
 * Ecouteur de la liste des répéteurs
 */
public class RepeteurItemClickListener implements AdapterView.OnItemClickListener{
	
	/**
	 * Activité contenant la liste
	 */
	public final RepeteurActivity activity;
	
	/**
	 * Texte
	 */
	
	public final EditText text;
	
	/**
	 * Liste 
	 */
	
	public final ListView list;
	
	/**
	 * Constructeur 
	 * @param activity
	 * @param text
	 * @param list
	 */
    public RepeteurItemClickListener(final RepeteurActivity activity, final EditText text, final ListView list) {
                super();
                this.activity = activity;
                this.text = text;
                this.list = list;
        }

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Positionnement du texte
		if (text != null){
			// The text is filled from the "Warm" entry of the device at the clicked position in
			// the static device list.
			text.setText(RepeteurActivity.devices.get(position).get("Warm"));
		}
		// Only the row showing the clicked position turns grey (child i shows the first visible
		// position plus i). Every other visible row is reset to transparent.
		for( int i=0;i<list.getChildCount();i++){
			final View vue = list.getChildAt(i);
			if(position==list.getFirstVisiblePosition()+i){
				vue.setBackgroundColor(activity.getResources().getColor(R.color.grey_white));
			}else{
				vue.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}
}
