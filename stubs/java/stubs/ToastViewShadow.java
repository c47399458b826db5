/*
 * Host glue, not app code: Robolectric's ShadowToast gives Toast.makeText toasts no view, while a
 * device gives apps that target SDK 29 or lower the classic one (a background holding the TextView
 * android:id/message), which the app recolours. This shadow adds that view and keeps ShadowToast's
 * text. Registered in robolectric.properties for the tests and the start.
 */
package stubs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class ToastViewShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        LinearLayout view = new LinearLayout(context);
        view.setBackground(new ColorDrawable(Color.DKGRAY));
        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        message.setText(text);
        view.addView(message);
        toast.setView(view);
        return toast;
    }
}
