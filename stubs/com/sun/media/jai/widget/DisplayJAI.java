// Stand-in for JAI, which no registry here serves: only what MatchTemplate calls.
package com.sun.media.jai.widget;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;

import javax.swing.JPanel;

/**
 * Paints the image at its top-left corner and asks for the image's size, so that a JScrollPane
 * shows all of it.
 */
public class DisplayJAI extends JPanel {
    private final RenderedImage image;

    public DisplayJAI(RenderedImage image) {
        this.image = image;
        setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        ((Graphics2D) g).drawRenderedImage(image,
            AffineTransform.getTranslateInstance(-image.getMinX(), -image.getMinY()));
    }
}
