/*
 * Builds CompoundBarcodeView directly from an empty attribute set and checks four things: the
 * accessors return the inflated child views, the status text reaches the status view, the volume
 * keys drive the torch listener, and WrappedCallback splits the result points. Volume up turns the
 * torch on and volume down turns it off; camera and focus keys are consumed, while other keys are
 * not. The test reaches package-level fields, which is why it lives in the library's package.
 */
package com.journeyapps.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompoundBarcodeViewTest {

    @Test
    public void inflatedScannerViewShowsStatusSwitchesTheTorchAndTrimsPoints() {
        CompoundBarcodeView view = new CompoundBarcodeView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        assertSame(view.getBarcodeView(), view.barcodeView);
        assertSame(view.getViewFinder(), view.viewFinder);
        view.setStatusText("Placer le code-barres dans le cadre");
        assertEquals("Placer le code-barres dans le cadre", view.getStatusView().getText().toString());

        List<String> torch = new ArrayList<>();
        view.setTorchListener(new CompoundBarcodeView.TorchListener() {
            public void onTorchOff() {
                torch.add("off");
            }

            public void onTorchOn() {
                torch.add("on");
            }
        });
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null));
        // The order shows volume up mapped to on and volume down to off.
        assertEquals(List.of("on", "off"), torch);
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_CAMERA, null));
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_FOCUS, null));
        assertFalse(view.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));

        List<List<ResultPoint>> passedOn = new ArrayList<>();
        // WrappedCallback is an inner class, so it needs the view instance to be created.
        BarcodeCallback wrapped = view.new WrappedCallback(new BarcodeCallback() {
            public void barcodeResult(BarcodeResult result) {
            }

            public void possibleResultPoints(List<ResultPoint> points) {
                passedOn.add(points);
            }
        });
        List<ResultPoint> points = new ArrayList<>();
        for (int i = 0; i < 25; i++) {
            points.add(new ResultPoint(i, i));
        }
        // The assertions expect the wrapped callback to receive all 25 points, while the view
        // finder keeps only the last 14, the points from 11 to 24.
        wrapped.possibleResultPoints(points);
        assertEquals(25, passedOn.get(0).size());
        assertEquals(14, view.viewFinder.possibleResultPoints.size());
        assertEquals(11f, view.viewFinder.possibleResultPoints.get(0).getX(), 0f);
    }
}
