/*
 * Switches the Warm screen between two panels when a radio button is checked. rdReseau shows
 * layWarmReseau and hides layWarmCollect, and rdCollecte does the reverse.
 */
package app.manager.ui.listener;

import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.briraro.managerhrs.R;
import com.briraro.managerhrs.activity.WarmActivity;

/**
 *  WarmRadioListener
 */

public class WarmRadioListener implements RadioGroup.OnCheckedChangeListener {
	
	/**
	 * Appel activity
	 */
	public final WarmActivity activity;
	
	/**
	 * Constructeur
	 * @param activity 
	 */
	public WarmRadioListener(WarmActivity activity){
		this.activity = activity;
	}

    @Override
    public void onCheckedChanged(final RadioGroup group, final int checkedId) {
        final LinearLayout recmLayout = activity.findViewById(R.id.layWarmReseau);
        // If either layout is missing, nothing changes. Any other checked id, such as -1 when the
        // group is cleared, also leaves both panels as they were.
        if (recmLayout != null){
            final LinearLayout collectLayout = activity.findViewById(R.id.layWarmCollect);
            if (collectLayout != null){
                if (checkedId == R.id.rdReseau) {
                    recmLayout.setVisibility(android.view.View.VISIBLE);
                    collectLayout.setVisibility(android.view.View.GONE);
                } else if (checkedId == R.id.rdCollecte) {
                    recmLayout.setVisibility(android.view.View.GONE);
                    collectLayout.setVisibility(android.view.View.VISIBLE);
                }
            }
        }
    }

}
