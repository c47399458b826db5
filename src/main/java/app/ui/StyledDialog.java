/*
 * A Dialog that always uses the DialogTitle style resource as its theme.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;

import com.briraro.managerhrs.R;

public class StyledDialog extends Dialog {
    public StyledDialog(Context context) {
        super(context, R.style.DialogTitle);
    }
}
