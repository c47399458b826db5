package com.journeyapps.barcodescanner;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.briraro.managerhrs.R;
import com.google.zxing.ResultPoint;

import java.util.List;

/**
 * Composite for {@link BarcodeView} with {@link ViewfinderView} and status text.
 *
 * Handles volume keys for torch.
 */
public class CompoundBarcodeView  extends FrameLayout {

    /**
     * The scanner surface. The constructor throws if the layout lacks it, so it is never null
     * after construction.
     */
    public BarcodeView b_4;
    public ViewfinderView c;
    public TextView d;

    public a_2 e;

    /**
     * Listener for torch mode
     */
    public interface a_2 {
        void a();
        void b();
    }

    /**
     * Result callback that adds the possible result points to the viewfinder,
     * keeping only the most recent ones, and then passes them on.
     */
    public class b_2 implements BarcodeCallback {
        public BarcodeCallback a;

        public b_2(BarcodeCallback delegate) {
            a = delegate;
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> results) {
            for(ResultPoint point : results) {
                // Points go straight into the viewfinder's list, one at a time.
                List<ResultPoint> points = CompoundBarcodeView.this.c.possibleResultPoints;
                points.add(point);

                // Once more than 20 points are stored, keep only the last 10
                final int size = points.size();
                if (size > 20) {
                    // At 21 points the first 11 are cleared, leaving 10. The list never holds more
                    // than 21.
                    points.subList(0, size - 10).clear();
                }
            }
            // The delegate receives the full, untrimmed result list.
            a.possibleResultPoints(results);
        }

        @Override
        public void barcodeResult(BarcodeResult result) {
            a.barcodeResult(result);
        }
    }

    public CompoundBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.zxing_view);

        // Attribute 0 selects the layout and falls back to the default scanner layout. The array
        // is recycled before inflating, since it is no longer read.
        int layoutLevel = attributes.getResourceId(0, R.layout.zxing_barcode_scanner);
        attributes.recycle();
        FrameLayout.inflate(getContext(), layoutLevel, this);


        b_4 = (BarcodeView) findViewById(R.id.zxing_barcode_surface);
        if(b_4 == null) {
            throw new IllegalArgumentException("There is no a com.journeyapps.barcodescanner.BarcodeView on provided layout "
                    +"with the id \"zxing_barcode_surface\".");
        }

        b_4.initializeAttributes(attrs);

        c = (ViewfinderView) findViewById(R.id.zxing_viewfinder_view);
        // The surface and viewfinder are required. The status view may be missing, which is why
        // setStatusText checks for null.
        if(c == null) {
            throw new IllegalArgumentException("There is no a com.journeyapps.barcodescanner.ViewfinderView on provided layout "
                    +"with the id \"zxing_viewfinder_view\".");
        }

        c.setCameraPreview(b_4);

        d = (TextView) findViewById(R.id.zxing_status_view);
    }

    public BarcodeView getBarcodeView() {
        return (BarcodeView) findViewById(R.id.zxing_barcode_surface);
    }

    public TextView getStatusView() {
        return d;
    }

    public ViewfinderView getViewFinder() {
        return c;
    }

    /**
     * Set text of the status view.
     *
     * @param string string to set to the status view
     */
    public void setStatusText(String string) {
        if(d != null) {
            d.setText(string);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed so they switch the torch instead of changing the volume. The
        // listener is told only after the torch has been set.
        switch(keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                b_4.setTorch(false);
                if(e != null) {
                    e.a();
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                b_4.setTorch(true);
                if(e != null) {
                    e.b();
                }
                return true;
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
                // Consumed without further action
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    public void setTorchListener(a_2 listener) {
        this.e = listener;
    }

}
