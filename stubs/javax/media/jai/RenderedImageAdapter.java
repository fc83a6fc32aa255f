// Stand-in for JAI, which no registry here serves: only what MatchTemplate calls.
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;

public class RenderedImageAdapter extends PlanarImage {
    private final RenderedImage image;

    public RenderedImageAdapter(RenderedImage image) {
        this.image = image;
    }

    /**
     * Returns a new image holding a copy of the wrapped image's pixels, in its colour model.
     */
    public BufferedImage getAsBufferedImage() {
        WritableRaster raster = Raster.createWritableRaster(
            image.getSampleModel().createCompatibleSampleModel(image.getWidth(), image.getHeight()), null);
        raster.setRect(-image.getMinX(), -image.getMinY(), image.getData());
        return new BufferedImage(image.getColorModel(), raster,
            image.getColorModel().isAlphaPremultiplied(), null);
    }
}
