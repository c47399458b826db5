package camera.preview;

import android.graphics.Rect;

import com.journeyapps.barcodescanner.Size;

public class WidthFitStrategy extends SizeStrategy {
    /**
     * Scores a size by its scaleCrop result against the target; a higher score is a better match.
     */
    @Override
    public float score(Size size, Size target) {
        // Non-positive sizes score 0, so they rank last and the divisions below never divide by a
        // zero size.
        if (size.width <= 0 || size.height <= 0) return 0;

        final Size scaled = size.scaleCrop(target);
        // score based on the width of the scaled image
        float score = scaled.width * 1f / size.width;
        // when the image is scaled up, use the inverse ratio raised to 1.1
        if (score > 1f) {
            // find the inverse
            score = 1f / score;
            // Upscaling scores a little below downscaling by the same factor: 2x gives about 0.47
            // against 0.5.
            score = (float) Math.pow(score, 1.1);
        }
        // ratio of the scaled size to the target, summed over both dimensions
        float xDiff = ((scaled.width * 1f) / target.width);
        float yDiff = ((scaled.height * 1f) / target.height);
        // A scaled size equal to the target sums to 2, so the score is divided by 4.
        xDiff += yDiff;
        // invert so that it goes towards zero
        score = (1f / xDiff) / xDiff * score;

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
        final Size scaled = preview.scaleCrop(target);

        final int dx = (scaled.width - target.width) / 2;
        final int dy = (scaled.height - target.height) / 2;

        return new Rect(-dx, -dy, scaled.width - dx, scaled.height - dy);
    }
}
