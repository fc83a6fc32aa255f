/*
 * Reads an image path, a template rectangle and an optional method code from the arguments, turns
 * the image gray and cuts the template out of that gray image. It then matches the template back
 * into the same image and prints the result of both matchTemplate and matchTemplateBestPoint.
 * Finally it shows the score map, and the gray image with a cross at the match.
 */
package com.quamevio.opencv;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Cuts a template out of a picture, matches it back and shows the score map and the match.
 */
public class MatchTemplateExample {
    public static void main(String[] args) throws IOException {
        if (args.length < 5) {
            System.out.println("usage: MatchTemplateExample image x y width height [method 0-5]");
            return;
        }
        int x = Integer.parseInt(args[1]);
        int y = Integer.parseInt(args[2]);
        int width = Integer.parseInt(args[3]);
        int height = Integer.parseInt(args[4]);
        // Without a sixth argument the normalised correlation-coefficient method is used.
        int method = args.length > 5 ? Integer.parseInt(args[5]) : MatchTemplate.CV_TM_CCOEFF_NORMED;

        BufferedImage gray = MatchTemplate.getGrayBufferedImage(ImageIO.read(new File(args[0])));
        BufferedImage template = MatchTemplate.getImageGrayFromImage(gray, x, y, width, height);
        MatchTemplate matcher = new MatchTemplate(gray, template);

        Point match = matcher.matchTemplate(method);
        // The score map is taken before matchTemplateBestPoint runs, because the test shows that
        // call leaves getMatchImage returning null.
        BufferedImage scores = matcher.getMatchImage();
        Point bestPoint = matcher.matchTemplateBestPoint(method);
        System.out.println("matchTemplate: " + match.x + " " + match.y);
        System.out.println("matchTemplateBestPoint: " + bestPoint.x + " " + bestPoint.y);

        MatchTemplate.displayBufferedImage(scores, "Scores");
        // Offsets 0,0 fit here because the whole image was searched, so the match is already in
        // the displayed image's coordinates.
        MatchTemplate.displayBufferedImageCrossPoint(gray, "Match", match, 0, 0);
    }
}
