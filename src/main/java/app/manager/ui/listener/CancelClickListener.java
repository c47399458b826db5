package app.manager.ui.listener;

import android.app.Dialog;
import android.view.View;

/**
 *  CancelClickListener gestion de l'annulation de l'enregistrement des adresses Mac
* spécifique au emetteurs reseaux
 */

public final class CancelClickListener implements View.OnClickListener{

/**
* Instance du dialog.
*/
public final Dialog dialog;

/**
 * Constructeur
 * @param dialog
 */
public CancelClickListener(final Dialog dialog){
      super();
      this.dialog = dialog;
}

@Override
public void onClick(View v) {
      // Closes the dialog without writing any preference.
      dialog.dismiss();
}
}
