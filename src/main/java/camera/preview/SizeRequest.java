/*
 * Holds a limit and a target size together with a sizing strategy, which starts as
 * HeightFitStrategy.
 */
package camera.preview;

import com.journeyapps.barcodescanner.Size;

public class SizeRequest {
    public int limit;
    public Size size;
    public SizeStrategy strategy;

    public SizeRequest(int limit, Size size) {
        strategy = new HeightFitStrategy();
        this.limit = limit;
        this.size = size;
    }
}
