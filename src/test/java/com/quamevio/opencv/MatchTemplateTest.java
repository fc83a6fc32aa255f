/*
 * Tests MatchTemplate on a seeded 64x48 gray noise image, using a 12x10 template cut from it at
 * (37,21) by the shared noise and matcher helpers. They check that the template is found again
 * under several methods, over the whole image and over the window 20,10,40,30. They also check the
 * score map's size and its brightest pixel, that bad method codes are refused, the gray conversion
 * and region copy, and that the match cross is drawn inverted and shown in a window.
 */
package com.quamevio.opencv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Random;

import org.junit.Test;

public class MatchTemplateTest {
    /**
     * The template spans x 37..48 and y 21..30, inside the search window used below, which spans x
     * 20..59 and y 10..39.
     */
    private static final int TEMPLATE_X = 37;
    private static final int TEMPLATE_Y = 21;
    private static final int TEMPLATE_W = 12;
    private static final int TEMPLATE_H = 10;

    private static BufferedImage noise() {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_BYTE_GRAY);
        // The fixed seed makes the noise, and so every expected value, repeat between runs.
        Random random = new Random(7);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.getRaster().setSample(x, y, 0, random.nextInt(256));
            }
        }
        return img;
    }

    private static MatchTemplate matcher(BufferedImage source) {
        return new MatchTemplate(source, MatchTemplate.getImageGrayFromImage(source,
            TEMPLATE_X, TEMPLATE_Y, TEMPLATE_W, TEMPLATE_H));
    }

    @Test
    public void matchTemplateFindsTheTemplateAtTheMinimumOrMaximum() {
        MatchTemplate matcher = matcher(noise());
        Point expected = new Point(TEMPLATE_X, TEMPLATE_Y);

        assertEquals(expected, matcher.matchTemplate(MatchTemplate.CV_TM_SQDIFF));
        // There is one score per template position, so the result is 64-12+1 = 53 wide and 48-10+1
        // = 39 high.
        assertEquals(64 - TEMPLATE_W + 1, matcher.getResultWidth());
        assertEquals(48 - TEMPLATE_H + 1, matcher.getResultHeight());
        // The float scores hold 53*39 = 2067 values, one per position.
        assertEquals(matcher.getResultWidth() * matcher.getResultHeight(),
            matcher.getCvMatchTemplateFloat().length);

        assertEquals(expected, matcher.matchTemplate(MatchTemplate.CV_TM_CCOEFF_NORMED));
        // The point is expected in source coordinates, while the result shrinks to the window:
        // 40-12+1 = 29 by 30-10+1 = 21.
        assertEquals(expected, matcher.matchTemplate(20, 10, 40, 30, MatchTemplate.CV_TM_SQDIFF));
        assertEquals(40 - TEMPLATE_W + 1, matcher.getResultWidth());
        assertEquals(30 - TEMPLATE_H + 1, matcher.getResultHeight());
    }

    @Test
    public void matchTemplateBestPointAddsTheOffsetAndClearsTheScoreMap() {
        MatchTemplate matcher = matcher(noise());
        // This first run leaves a score map in place, which the later assertNull shows is cleared.
        matcher.matchTemplate(MatchTemplate.CV_TM_SQDIFF);

        assertEquals(new Point(TEMPLATE_X, TEMPLATE_Y),
            matcher.matchTemplateBestPoint(20, 10, 40, 30, MatchTemplate.CV_TM_SQDIFF_NORMED));
        assertNull(matcher.getMatchImage());
        assertEquals(new Point(TEMPLATE_X, TEMPLATE_Y),
            matcher.matchTemplateBestPoint(MatchTemplate.CV_TM_CCOEFF_NORMED));
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUnknownMethodIsRefused() {
        matcher(noise()).matchTemplate(MatchTemplate.CV_TM_CCOEFF_NORMED + 1);
    }

    @Test
    public void getMatchImageDrawsTheBestMatchWhite() {
        MatchTemplate matcher = matcher(noise());
        matcher.matchTemplate(MatchTemplate.CV_TM_CCOEFF_NORMED);

        BufferedImage scores = matcher.getMatchImage();
        assertEquals(matcher.getResultWidth(), scores.getWidth());
        assertEquals(matcher.getResultHeight(), scores.getHeight());
        // The template's own position scores best, so it is drawn at full white.
        assertEquals(255, scores.getRaster().getSample(TEMPLATE_X, TEMPLATE_Y, 0));
    }

    @Test
    public void getGrayBufferedImageMakesOneGrayBand() {
        BufferedImage colour = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        colour.setRGB(0, 0, Color.WHITE.getRGB());
        colour.setRGB(1, 0, Color.RED.getRGB());

        BufferedImage gray = MatchTemplate.getGrayBufferedImage(colour);
        assertEquals(1, gray.getRaster().getNumBands());
        assertEquals(255, gray.getRaster().getSample(0, 0, 0));
        int red = gray.getRaster().getSample(1, 0, 0);
        // Pure red has to fall in a narrow band well below white's 255.
        assertTrue("red gives " + red, red > 40 && red < 70);
    }

    @Test
    public void getImageGrayFromImageCopiesTheRegion() {
        BufferedImage source = noise();
        BufferedImage region = MatchTemplate.getImageGrayFromImage(source, 5, 6, 3, 2);

        assertEquals(BufferedImage.TYPE_BYTE_GRAY, region.getType());
        assertArrayEquals(source.getRaster().getPixels(5, 6, 3, 2, (int[]) null),
            region.getRaster().getPixels(0, 0, 3, 2, (int[]) null));
    }

    @Test
    public void displayBufferedImageCrossPointInvertsTheCrossAndShowsIt() {
        BufferedImage source = noise();
        // The image is cut at 20,10 so that the cross has to be drawn with the offset subtracted.
        BufferedImage cut = MatchTemplate.getImageGrayFromImage(source, 20, 10, 40, 30);
        Point match = new Point(TEMPLATE_X, TEMPLATE_Y);

        MatchTemplate.displayBufferedImageCrossPoint(cut, "cross", match, 20, 10);

        // The cross centre in cut coordinates is 37-20 = 17 and 21-10 = 11.
        int x = TEMPLATE_X - 20;
        int y = TEMPLATE_Y - 10;
        // Each arm pixel at ±1 and ±10 must be the source value inverted, 255 minus it.
        for (int d : new int[] {-10, -1, 1, 10}) {
            assertEquals(255 - source.getRaster().getSample(TEMPLATE_X + d, TEMPLATE_Y, 0),
                cut.getRaster().getSample(x + d, y, 0));
            assertEquals(255 - source.getRaster().getSample(TEMPLATE_X, TEMPLATE_Y + d, 0),
                cut.getRaster().getSample(x, y + d, 0));
        }
        // The pixel 11 to the right stays as in the source, so the horizontal arm stops before it.
        assertEquals(source.getRaster().getSample(TEMPLATE_X + 11, TEMPLATE_Y, 0),
            cut.getRaster().getSample(x + 11, y, 0));

        Frame shown = null;
        // The window is found by its title; if several match, the last one is kept.
        for (Frame frame : Frame.getFrames()) {
            if ("cross".equals(frame.getTitle())) {
                shown = frame;
            }
        }
        assertTrue(shown != null && shown.isVisible());
        // Disposing the window keeps it from outliving the test.
        shown.dispose();
    }
}
