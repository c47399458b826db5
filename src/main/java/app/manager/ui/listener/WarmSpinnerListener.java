/*
 * Recolours the three lowest digit cells (txtIdxNum1 to txtIdxNum3) when a spinner item is picked.
 * Cell 1 always turns red. Cells 2 and 3 turn red or black depending on which weight string the
 * position selects in HR_valPoidsImpuls.
 */
package app.manager.ui.listener;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briraro.managerhrs.R;
import com.briraro.managerhrs.activity.WarmActivity;

/**
 * WarmSpinnerListener
 */

public class WarmSpinnerListener implements AdapterView.OnItemSelectedListener {
	
	/**
	 * Appel activity
	 */
	public final WarmActivity activity;
	
	/**
	 * LinearLayout
	 */
	public final LinearLayout layout;
	
	/**
	 * Constructeur
	 * @param activity
	 * @param layout 
	 */
	public WarmSpinnerListener(WarmActivity activity,LinearLayout layout){
		this.activity = activity;
		this.layout = layout;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		final TextView txtIdxNum3 = layout.findViewById(R.id.txtIdxNum3);
		if (txtIdxNum3 != null){
			final TextView txtIdxNum2 = layout.findViewById(R.id.txtIdxNum2);
			if (txtIdxNum2 != null){
				final TextView txtIdxNum1 = layout.findViewById(R.id.txtIdxNum1);
				if (txtIdxNum1 != null){
					txtIdxNum1.setBackgroundColor(activity.getResources().getColor(R.color.red));
					// Change les zeros en fonction de la valeur de l'impulsion
					final String[] poids = activity.getResources().getStringArray(R.array.HR_valPoidsImpuls);
					// A position beyond the array leaves cells 2 and 3 unchanged, even though cell
					// 1 has already turned red.
					if (poids.length>position){
						// The count is the number of red cells: "1" gives 3, "10" gives 2, "100"
						// gives 1, and any other string falls back to 3. So "10" makes cells 1 and
						// 2 red and cell 3 black, and "100" leaves only cell 1 red.
						int exponent;
						final String value = poids[position];
						if (value.equals("1")){
							exponent = 3;
						}else if (value.equals("10")){
							exponent = 2;
						}else if (value.equals("100")){
							exponent = 1;
						}else{
							exponent = 3;
						}
						for (int i=2;i<4;i++){
							switch (i) {
							case 2:
								txtIdxNum2.setBackgroundColor(exponent>1?activity.getResources().getColor(R.color.red):activity.getResources().getColor(R.color.black));
								break;
							case 3:
								txtIdxNum3.setBackgroundColor(exponent>2?activity.getResources().getColor(R.color.red):activity.getResources().getColor(R.color.black));
								break;

							default:
								break;
							}
						}
					}
				}
				
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
}
