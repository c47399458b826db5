/*
 * Checks the preview size strategies in two ways. A StrategyComparator built from each strategy
 * and the 1280x720 target sorts a fixed list of candidate sizes. Each strategy's computeRect
 * places a camera size on the target rectangle. The list includes a size of zero width, so the
 * tests also check that non-positive sizes sort last.
 */
package camera.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.journeyapps.barcodescanner.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SizeStrategyTest {
    static final Size TARGET = new Size(1280, 720);

    /**
     * The sort works in place, so each call builds its own ArrayList from the same five sizes and
     * one strategy's order never carries over to the next.
     */
    static List<Size> sorted(SizeStrategy strategy) {
        List<Size> sizes = new ArrayList<>(Arrays.asList(new Size(0, 480), new Size(640, 480), new Size(1920, 1080), new Size(800, 600), new Size(1280, 720)));
        sizes.sort(new StrategyComparator(strategy, TARGET));
        return sizes;
    }

    @Test
    public void eachStrategySortsTheBestSizeFirstAndNonPositiveLast() {
        assertEquals("[1280x720, 1920x1080, 800x600, 640x480, 0x480]", sorted(new ExactFitStrategy()).toString());
        assertEquals("[1280x720, 1920x1080, 800x600, 640x480, 0x480]", sorted(new WidthFitStrategy()).toString());
        List<Size> height = sorted(new HeightFitStrategy());
        // For height fit only the first two places and the last one are fixed; the middle is
        // checked through score, where 640x480 must score below 1920x1080.
        assertEquals("[1280x720, 1920x1080]", height.subList(0, 2).toString());
        assertEquals("0x480", height.get(4).toString());
        assertTrue(new HeightFitStrategy().score(new Size(640, 480), TARGET) < new HeightFitStrategy().score(new Size(1920, 1080), TARGET));
    }

    @Test
    public void previewRectangles() {
        // Exact fit ignores the camera size and fills the whole target.
        assertEquals(new Rect(0, 0, 1280, 720), new ExactFitStrategy().computeRect(new Size(640, 480), TARGET));
        assertEquals(new Rect(0, 0, 1280, 720), new HeightFitStrategy().computeRect(new Size(1920, 1080), TARGET));
        // Height fit scales 480 to 720, which is ×1.5, so 640 becomes 960, centred as (1280 − 960)
        // / 2 = 160, giving 160..1120.
        assertEquals(new Rect(160, 0, 1120, 720), new HeightFitStrategy().computeRect(new Size(640, 480), TARGET));
        // Width fit scales 640 to 1280, which is ×2, so 480 becomes 960, centred as (720 − 960) /
        // 2 = −120, giving −120..840 and overflowing the target.
        assertEquals(new Rect(0, -120, 1280, 840), new WidthFitStrategy().computeRect(new Size(640, 480), TARGET));
        SizeRequest request = new SizeRequest(3, TARGET);
        assertTrue(request.strategy instanceof HeightFitStrategy);
    }
}
