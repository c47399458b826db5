package camera.preview;

import android.graphics.Rect;

import com.journeyapps.barcodescanner.Size;

public class HeightFitStrategy extends SizeStrategy {
    /**
     * Scores a size by its scaleFit result against the target; a higher score is a better match.
     */
    @Override
    public float score(Size size, Size target) {
        // Non-positive sizes score 0, so they rank last and the divisions below never divide by a
        // zero size.
        if (size.width <= 0 || size.height <= 0) return 0;

        final Size scaled = size.scaleFit(target);
        // score based on the width of the scaled image
        float score = scaled.width * 1f / size.width;
        // when the image is scaled up, use the inverse ratio raised to 1.1
        if (score > 1f) {
            // find the inverse
            score = 1f / score;
            // Upscaling by a factor scores a little below downscaling by it: 2x gives about 0.47
            // instead of 0.5.
            score = (float) Math.pow(score, 1.1);
        }
        // ratio of the target to the scaled size, multiplied over both dimensions
        float xDiff = ((target.width * 1f) / scaled.width);
        float yDiff = ((target.height * 1f) / scaled.height);
        // The product is cubed below. A scaled size equal to the target keeps the factor at 1, and
        // half in each dimension gives 4, dividing the score by 64.
        yDiff *= xDiff;
        // invert so that it goes towards zero
        score = (1f / yDiff) / yDiff / yDiff * score;

        return score;
    }

    /**
     * Compute the cropped region based on scaling of the preview given its scaled size.
     *
     * @param preview The original preview size
     * @param target  The desired size
     * @return The rectangle in the scaled preview corresponding to the given target dimensions
     * centered in the preview.
     */
    @Override
    public Rect computeRect(Size preview, Size target) {
        final Size scaled = preview.scaleFit(target);

        final int dx = (scaled.width - target.width) / 2;
        final int dy = (scaled.height - target.height) / 2;

        return new Rect(-dx, -dy, scaled.width - dx, scaled.height - dy);
    }
}
