/*
 * Mirrors the edited text into eight digit cells, with txtIdxNum1 holding the last character and
 * txtIdxNum8 the eighth from the end. It then writes "0" into every cell the text did not reach.
 * Nothing happens if the Editable is null or any of the eight cells is missing from the layout.
 */
package app.manager.ui.listener;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briraro.managerhrs.R;
import com.briraro.managerhrs.activity.WarmActivity;

/**
 * WarmTextWatcher
 */

public class WarmTextWatcher implements TextWatcher{

	/**
	 * Activité appelante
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
	public WarmTextWatcher(WarmActivity activity,LinearLayout layout){
		this.activity = activity;
		this.layout = layout;
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (s != null){
			final String value = s.toString();
			final TextView txtIdxNum8 = layout.findViewById(R.id.txtIdxNum8);
			if (txtIdxNum8 != null){
				final TextView txtIdxNum7 = layout.findViewById(R.id.txtIdxNum7);
				if (txtIdxNum7 != null){
					final TextView txtIdxNum6 = layout.findViewById(R.id.txtIdxNum6);
					if (txtIdxNum6 != null){
						final TextView txtIdxNum5 = layout.findViewById(R.id.txtIdxNum5);
						if (txtIdxNum5 != null){
							final TextView txtIdxNum4 = layout.findViewById(R.id.txtIdxNum4);
							if (txtIdxNum4 != null){
								final TextView txtIdxNum3 = layout.findViewById(R.id.txtIdxNum3);
								if (txtIdxNum3 != null){
									final TextView txtIdxNum2 = layout.findViewById(R.id.txtIdxNum2);
									if (txtIdxNum2 != null){
										final TextView txtIdxNum1 = layout.findViewById(R.id.txtIdxNum1);
										if (txtIdxNum1 != null){
											// Affichage des chiffres en partant de la droite
											final char[] digits = new StringBuilder(value).reverse().toString().toCharArray();
											// index is the 1-based number of the next cell to
											// fill; after the loop it equals the text length plus
											// one.
											int index = 1;
											for (char digit : digits){
												final String text = String.valueOf(digit);
												// Characters past the eighth from the end fall into
												// default and are dropped. For example, "123456789"
												// displays as 23456789 and the leading 1 is lost.
												switch (index) {
												case 1:
													txtIdxNum1.setText(text);
													break;
												case 2:
													txtIdxNum2.setText(text);
													break;
												case 3:
													txtIdxNum3.setText(text);
													break;
												case 4:
													txtIdxNum4.setText(text);
													break;
												case 5:
													txtIdxNum5.setText(text);
													break;
												case 6:
													txtIdxNum6.setText(text);
													break;
												case 7:
													txtIdxNum7.setText(text);
													break;
												case 8:
													txtIdxNum8.setText(text);
													break;
												default:
													break;
												}
												index++;
											}
											// Les positions restantes sont mises à zéro
											if (index < 9){
												// Starting at i = index - 1 makes i + 1 the first
												// unused cell; the run ends at cell 9, which default
												// ignores. For "42", index is 3, so cells 3 to 8
												// become "0" and the display reads 00000042. Empty
												// text clears all eight cells to "0". Eight or more
												// characters skip this fill entirely.
												for (int i = index - 1; i < 9; i++){
													switch (i + 1) {
													case 1:
														txtIdxNum1.setText("0");
														break;
													case 2:
														txtIdxNum2.setText("0");
														break;
													case 3:
														txtIdxNum3.setText("0");
														break;
													case 4:
														txtIdxNum4.setText("0");
														break;
													case 5:
														txtIdxNum5.setText("0");
														break;
													case 6:
														txtIdxNum6.setText("0");
														break;
													case 7:
														txtIdxNum7.setText("0");
														break;
													case 8:
														txtIdxNum8.setText("0");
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
						}
					}
				}
			}
		}
	}

	/**
	 * The other two TextWatcher callbacks stay empty; only afterTextChanged updates the display.
	 */
	@Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    	// Nothing
    }

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
}
