/*
 * Subclasses score a candidate size against a target and compute its preview rectangle.
 */
package camera.preview;

import android.graphics.Rect;

import com.journeyapps.barcodescanner.Size;

public abstract class SizeStrategy {
    public abstract float score(Size size, Size target);

    public abstract Rect computeRect(Size preview, Size target);
}
