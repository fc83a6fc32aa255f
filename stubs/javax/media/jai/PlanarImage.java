// Stand-in for JAI, which no registry here serves: only what MatchTemplate calls.
package javax.media.jai;

import java.awt.image.BufferedImage;

/**
 * Unlike JAI's PlanarImage, this stub does not implement RenderedImage.
 */
public abstract class PlanarImage {
    public abstract BufferedImage getAsBufferedImage();
}
