/*
 * Orders sizes by their strategy score against one fixed target, highest first, so a sorted list
 * has the best-scored size at index 0.
 */
package camera.preview;

import java.util.Comparator;

import com.journeyapps.barcodescanner.Size;

public class StrategyComparator implements Comparator<Size> {
    public final SizeStrategy strategy;
    public final Size target;

    public StrategyComparator(SizeStrategy strategy, Size target) {
        this.strategy = strategy;
        this.target = target;
    }

    @Override
    public int compare(Size size1, Size size2) {
        final float diff1 = strategy.score(size1, target);
        final float diff2 = strategy.score(size2, target);
        // The swapped arguments give descending order.
        return Float.compare(diff2, diff1);
    }
}
