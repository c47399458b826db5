/*
 * Combines a barcode camera surface, a viewfinder overlay and an optional status text in one
 * FrameLayout inflated from a layout. The constructor picks the layout from the zxing_view
 * attributes, requires the surface and viewfinder ids, and links the viewfinder to the camera
 * preview. WrappedCallback sits between the scanner and another BarcodeCallback, storing a bounded
 * run of possible result points in the viewfinder before passing every call on. The volume keys
 * switch the torch and inform the optional TorchListener.
 */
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

    public BarcodeView barcodeView;
    public ViewfinderView viewFinder;
    public TextView statusView;

    public TorchListener torchListener;

    /**
     * Listener for torch mode
     */
    public interface TorchListener {
        void onTorchOff();
        void onTorchOn();
    }

    /**
     * Result callback that adds the possible result points to the viewfinder,
     * keeping only the most recent ones, and then passes them on.
     */
    public class WrappedCallback implements BarcodeCallback {
        public BarcodeCallback delegate;

        public WrappedCallback(BarcodeCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> results) {
            for(ResultPoint point : results) {
                // For example, when a 21st point is added, the first 11 are removed and 10 remain,
                // so the stored list never exceeds 21 points.
                List<ResultPoint> points = CompoundBarcodeView.this.viewFinder.possibleResultPoints;
                points.add(point);

                // Once more than 20 points are stored, keep only the last 10
                final int size = points.size();
                if (size > 20) {
                    points.subList(0, size - 10).clear();
                }
            }
            delegate.possibleResultPoints(results);
        }

        @Override
        public void barcodeResult(BarcodeResult result) {
            delegate.barcodeResult(result);
        }
    }

    public CompoundBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.zxing_view);

        // Index 0 of the styleable holds an optional custom layout; without it the default scanner
        // layout is used. The attributes are recycled before inflating because only this id is
        // needed.
        int layoutLevel = attributes.getResourceId(0, R.layout.zxing_barcode_scanner);
        attributes.recycle();
        FrameLayout.inflate(getContext(), layoutLevel, this);


        barcodeView = findViewById(R.id.zxing_barcode_surface);
        // The surface and the viewfinder are required and a layout lacking either fails at
        // construction, while the status view may be absent and is then null.
        if(barcodeView == null) {
            throw new IllegalArgumentException("There is no a com.journeyapps.barcodescanner.BarcodeView on provided layout "
                    +"with the id \"zxing_barcode_surface\".");
        }

        barcodeView.initializeAttributes(attrs);

        viewFinder = findViewById(R.id.zxing_viewfinder_view);
        if(viewFinder == null) {
            throw new IllegalArgumentException("There is no a com.journeyapps.barcodescanner.ViewfinderView on provided layout "
                    +"with the id \"zxing_viewfinder_view\".");
        }

        viewFinder.setCameraPreview(barcodeView);

        statusView = findViewById(R.id.zxing_status_view);
    }

    public BarcodeView getBarcodeView() {
        // Looks the surface up by id on each call instead of returning the field.
        return findViewById(R.id.zxing_barcode_surface);
    }

    public TextView getStatusView() {
        return statusView;
    }

    public ViewfinderView getViewFinder() {
        return viewFinder;
    }

    /**
     * Set text of the status view.
     *
     * @param string string to set to the status view
     */
    public void setStatusText(String string) {
        // A null status view, from a layout without one, makes this do nothing.
        if(statusView != null) {
            statusView.setText(string);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume down turns the torch off and volume up turns it on; both are consumed, so the
        // system volume does not change.
        switch(keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                barcodeView.setTorch(false);
                if(torchListener != null) {
                    torchListener.onTorchOff();
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                barcodeView.setTorch(true);
                if(torchListener != null) {
                    torchListener.onTorchOn();
                }
                return true;
            case KeyEvent.KEYCODE_CAMERA:
            // Camera and focus keys are consumed with no action, so they get no default handling.
            case KeyEvent.KEYCODE_FOCUS:
                // Consumed without further action
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    public void setTorchListener(TorchListener listener) {
        this.torchListener = listener;
    }

}
