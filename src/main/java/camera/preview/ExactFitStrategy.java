package camera.preview;

import android.graphics.Rect;

import com.journeyapps.barcodescanner.Size;

public class ExactFitStrategy extends SizeStrategy {
    /**
     * A ratio and its reciprocal give the same value, at least 1 for positive input. Both 0.5 and
     * 2 give 2.
     */
    public static float invertIfBelowOne(float score) {
        if (score < 1)
            score = 1f / score;
        return score;
    }

    @Override
    public float score(Size size, Size target) {
        if (size.width <= 0 || size.height <= 0) return 0;

        // find the closest match for each coordinate
        float xdiff = invertIfBelowOne((size.width * 1f) / target.width);
        float ydiff = invertIfBelowOne((size.height * 1f) / target.height);
        // An exact match gives 1. Each dimension off by 2x halves the score.
        float score = 1f / xdiff / ydiff;

        // penalize proportions that are significantly different
        float proportion = (size.width * 1f) / size.height;
        float targetProportion = (target.width * 1f) / target.height;
        proportion = invertIfBelowOne(proportion / targetProportion);
        // An aspect ratio off by 2x, in either direction, divides the score by 8.
        score = 1f / proportion / proportion / proportion * score;

        return score;
    }

    /**
     * Compute the region of the preview: the whole target, without cropping.
     *
     * @param preview The original preview size
     * @param target  The desired size
     * @return The rectangle covering the given target dimensions.
     */
    @Override
    public Rect computeRect(Size preview, Size target) {
        // there should be no cropping
        return new Rect(0,0,target.width,target.height);
    }
}
