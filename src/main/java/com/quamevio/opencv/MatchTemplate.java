/*
 * Finds where a template image sits inside a larger source image by passing flattened float pixel
 * arrays to a native library, and offers Swing helpers to show the result. The constructor records
 * both sizes and flattens the template once, and each search flattens a chosen region of the
 * source, calls a native routine and adds the region offset back to the found position.
 * matchTemplate keeps the native score array and its size in fields, which getMatchImage and the
 * getters read afterwards, while matchTemplateBestPoint clears them. A static initializer copies
 * the native library from the classpath into a new temporary directory and loads it before any
 * constructor or static method can run.
 */
package com.quamevio.opencv;

import com.sun.media.jai.widget.DisplayJAI;

import java.awt.Point;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedImageAdapter;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

public class MatchTemplate {
    /**
     * Method codes passed unchanged to the native calls; on the Java side, codes 0 and 1 make
     * matchTemplate pick the lowest score and every other code the highest.
     */
    public static final int CV_TM_SQDIFF = 0;
    public static final int CV_TM_SQDIFF_NORMED = 1;
    public static final int CV_TM_CCORR = 2;
    public static final int CV_TM_CCORR_NORMED = 3;
    public static final int CV_TM_CCOEFF = 4;
    public static final int CV_TM_CCOEFF_NORMED = 5;

    private BufferedImage sourceImgBI = null;
    private BufferedImage templateImgBI = null;

    private final int SOURCE_W;
    private final int SOURCE_H;
    private final int TEMPLATE_W;
    private final int TEMPLATE_H;
    /**
     * Not final because each search sets them: matchTemplate derives them from the region size,
     * and matchTemplateBestPoint resets them to zero.
     */
    private int RESULT_W;
    private int RESULT_H;

    /**
     * Template pixels flattened once in the constructor and reused by every search.
     */
    private float[] templateImgData = null;
    /**
     * Score grid from the last matchTemplate call, row by row with RESULT_W entries per row; null
     * before any call and after matchTemplateBestPoint.
     */
    private float[] cvMatchTemplateFloat = null;

    private static native float[] cvMatchTemplate(float[] srcData,
        int srcWidth, int srcHeight, float[] templateData,
        int templateWidth, int templateHeight, int method);
    private static native int[] cvMatchTemplateBestPoint(float[] srcData,
        int srcWidth, int srcHeight, float[] templateData,
        int templateWidth, int templateHeight, int method);

    public MatchTemplate(BufferedImage sourceImgBI, BufferedImage templateImgBI) {
        this.sourceImgBI = sourceImgBI;
        SOURCE_W = this.sourceImgBI.getWidth();
        SOURCE_H = this.sourceImgBI.getHeight();

        this.templateImgBI = templateImgBI;
        TEMPLATE_W = this.templateImgBI.getWidth();
        TEMPLATE_H = this.templateImgBI.getHeight();

        // The template size fields must match this array, since the native calls receive both.
        templateImgData = getFloatPixels(this.templateImgBI);
    }

    public Point matchTemplateBestPoint(int method) {
        return matchTemplateBestPoint(0,0,SOURCE_W, SOURCE_H, method);
    }

    public Point matchTemplateBestPoint(int offsetX, int offsetY, int width, int height, int method) {
        float[] srcData = getFloatPixels(sourceImgBI, offsetX, offsetY, width, height);
        // The native routine returns the best position itself, so no score grid is kept; the first
        // two entries are taken as x and y inside the region.
        int[] resultData = cvMatchTemplateBestPoint(srcData, width, height,
                                           templateImgData, TEMPLATE_W, TEMPLATE_H, method);

        cvMatchTemplateFloat = null;
        RESULT_W = 0;
        RESULT_H = 0;

        // Adding the offset turns a region position into a source position, e.g. (3,4) found in a
        // region at (100,50) gives (103,54).
        return new Point(resultData[0] + offsetX, resultData[1] + offsetY);
    }

    public Point matchTemplate(int method) {
        return matchTemplate(0, 0, SOURCE_W, SOURCE_H, method);
    }

    public Point matchTemplate(int offsetX, int offsetY, int width, int height, int method) {
        float[] srcData = getFloatPixels(sourceImgBI, offsetX, offsetY, width, height);
        cvMatchTemplateFloat = cvMatchTemplate(srcData, width, height,
                                               templateImgData, TEMPLATE_W, TEMPLATE_H, method);

        // One score per template placement that fits in the region, e.g. a 100-wide region and a
        // 20-wide template give 81 columns.
        RESULT_W = width - TEMPLATE_W + 1;
        RESULT_H = height - TEMPLATE_H + 1;

        Point result = null;
        if (method == CV_TM_SQDIFF || method == CV_TM_SQDIFF_NORMED) {
            result = findMinPoint(offsetX, offsetY);

        } else {
            result = findMaxPoint(offsetX, offsetY);
        }

        return result;
    }

    private Point findMaxPoint(int offsetX, int offsetY) {
        float maxValue = -Float.MAX_VALUE;
        int maxIndex = 0;
        for (int i = 0; i < cvMatchTemplateFloat.length; i++) {
            // Using >= lets a later equal score replace an earlier one, so on ties the last index
            // in row order wins.
            if (cvMatchTemplateFloat[i] >= maxValue) {
                maxValue = cvMatchTemplateFloat[i];
                maxIndex = i;
            }
        }

        // Row-major index to grid position: with RESULT_W 5, index 12 gives y 2 and x 2.
        int maxY = maxIndex / RESULT_W;
        int maxX = maxIndex - maxY * RESULT_W;
        return new Point(maxX + offsetX, maxY + offsetY);
    }

    private Point findMinPoint(int offsetX, int offsetY) {
        float minValue = Float.MAX_VALUE;
        int minIndex = 0;
        for (int i = 0; i < cvMatchTemplateFloat.length; i++) {
            // Same scan as findMaxPoint with the comparison reversed; ties also go to the last
            // index.
            if (cvMatchTemplateFloat[i] <= minValue) {
                minValue = cvMatchTemplateFloat[i];
                minIndex = i;
            }
        }

        int minY = minIndex / RESULT_W;
        int minX = minIndex - minY * RESULT_W;
        return new Point(minX + offsetX, minY + offsetY);
    }

    public int getResultWidth() {
        return RESULT_W;
    }

    public int getResultHeight() {
        return RESULT_H;
    }

    /**
     * Returns the field itself, so changes by the caller are seen by getMatchImage.
     */
    public float[] getCvMatchTemplateFloat() {
        return cvMatchTemplateFloat;
    }

    private static float[] getFloatPixels(BufferedImage bufferedImage) {
        return getFloatPixels(bufferedImage, 0, 0,
            bufferedImage.getWidth(), bufferedImage.getHeight());
    }

    private static float[] getFloatPixels(BufferedImage bufferedImage,
                                          int x, int y, int w, int h) {
        Raster raster = bufferedImage.getData();
        // Passing null makes getPixels allocate the array; it holds w*h values per band, row by
        // row, with bands interleaved.
        return raster.getPixels(x, y, w, h, (float[])null);
    }

    public BufferedImage getMatchImage() {
        BufferedImage img = null;
        // Without a prior matchTemplate call this returns null, because the score grid is absent.
        if (cvMatchTemplateFloat != null) {
            img = new BufferedImage(RESULT_W, RESULT_H,
                BufferedImage.TYPE_BYTE_GRAY);

            WritableRaster wr = img.getRaster();
            float[] pixelsFloat = new float[cvMatchTemplateFloat.length];
            for (int i=0; i<cvMatchTemplateFloat.length; i++) {
                //"plus 1" to eliminate negative number.
                //"multiply 127.5" to normalize the max number to 255, otherwise
                // it's black image.
                pixelsFloat[i] = (cvMatchTemplateFloat[i] + 1) * 127.5f;
            }

            wr.setPixels(0, 0, RESULT_W, RESULT_H, pixelsFloat);
        }
        return img;
    }

    public static BufferedImage getGrayBufferedImage(RenderedImage rImage) {
        // The adapter lets JAI hand back a BufferedImage for any RenderedImage; ColorConvertOp
        // with a null destination then creates a new single-channel gray image.
        PlanarImage image = new RenderedImageAdapter(rImage);
        BufferedImage bufferedImage = image.getAsBufferedImage();
        ColorSpace gray = ColorSpace.getInstance(ColorSpace.CS_GRAY);
        ColorConvertOp toGray = new ColorConvertOp(gray, null);
        return toGray.filter(bufferedImage, null);
    }

    private static void drawCrossPoint(BufferedImage destBI,
                                Point pt) {
        // Each arm reaches RANGE pixels either side of the point, so the cross is 21 pixels wide
        // and tall.
        final int RANGE = 10;

        WritableRaster wr = destBI.getRaster();

        try {
            for (int i = pt.x - RANGE; i <= pt.x + RANGE; i++) {
                float[] tmp = wr.getPixel(i, pt.y, new float[1]);
                // For values 0 to 255, |v - 255| equals 255 - v, so each touched pixel is inverted
                // and shows on both dark and light areas.
                float reverse = tmp[0] - 255;
                tmp[0] = Math.abs(reverse);
                wr.setPixel(i, pt.y, tmp);
            }
        } catch(ArrayIndexOutOfBoundsException e) { }

        try {
            for (int i = pt.y - RANGE; i <= pt.y + RANGE; i++) {
                float[] tmp = wr.getPixel(pt.x, i, new float[1]);
                float reverse = tmp[0] - 255;
                tmp[0] = Math.abs(reverse);
                wr.setPixel(pt.x, i, tmp);
            }
        } catch(ArrayIndexOutOfBoundsException e) { }
    }

    public static void displayBufferedImage(BufferedImage img, String title) {
        final JFrame frame = new JFrame();
        frame.setTitle(title);
        frame.getContentPane().add(new JScrollPane(new DisplayJAI(img)));
        frame.setSize(300, 300);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    public static void displayBufferedImageCrossPoint(
        BufferedImage img, String title,
        Point matchLocation, int offsetX, int offsetY) {

        // Converts a source position into the coordinates of img, e.g. a match at (120,80) shown
        // in an image cut at (100,50) is marked at (20,30).
        Point crossPoint = new Point(matchLocation.x - offsetX, matchLocation.y - offsetY);
        drawCrossPoint(img, crossPoint);
        displayBufferedImage(img, title);
    }

    public static BufferedImage getImageGrayFromImage(BufferedImage source, int x, int y, int width, int height) {
        Raster raster = source.getData();
        // The region's samples are written to a new one-band gray image, so it expects a one-band
        // source such as the output of getGrayBufferedImage.
        float[] pixels = raster.getPixels(x, y, width, height, (float[]) null);
        BufferedImage templateBufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        templateBufferedImage.getRaster().setPixels(0, 0, width, height, pixels);
        return templateBufferedImage;
    }

    private static boolean loadLib(String path) {
        boolean loaded = true;
        try {
            // A value containing the separator is treated as a full file path; anything else is a
            // library name looked up through the library path.
            if (path.indexOf(System.getProperty("file.separator")) != -1) {
                System.load(path);
            } else {
                System.loadLibrary(path);
            }
        }
        catch (UnsatisfiedLinkError loadError) {
            loaded = false;
        }

        return loaded;
    }

    private static boolean loadFromClasspath(String path, String libname) {
        boolean loaded = false;
        FileOutputStream os = null;
        InputStream in = null;
        File extract = new File(path);
        try {
            // Any earlier file at this path is deleted first; if it can't be removed the method
            // gives up rather than load it.
            if (extract.exists()) {
                extract.delete();
            }

            if (extract.exists()) {
                return false;

            } else {
                in = MatchTemplate.class.getResourceAsStream("/" +
                    libname);
                if (in == null)
                    return false;

                byte[] buffer = new byte[4096];
                int read = -1;
                os = new FileOutputStream(path);
                // Copies in 4096-byte chunks until the stream reports end of data.
                while ((read = in.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                }

                os.close();
                in.close();

                if (loadLib(path) == true) {
                    loaded = true;

                } else {
                    loaded = false;
                }
            }

            return loaded;
        }

        catch (Throwable error) {
            try {
                if (os != null)
                    os.close();

            } catch (IOException eos) {
            }

            try {
                if (in != null)
                    in.close();

            } catch (IOException ex) {
            }

            // Any failure, including errors from the load, closes what was opened and returns
            // false instead of propagating.
            return false;
        }
    }

    private static void loadNativeLib() {
        File dir;
        try {
            // A new directory that only this user can write, so no one else can plant or swap the
            // library between the write and the load.
            dir = Files.createTempDirectory(NATIVE_LIB_NAME).toFile();
        } catch (IOException e) {
            // Throwing from here makes the static initializer fail, so the class can't be used
            // without its native code.
            throw new UnsatisfiedLinkError("no temporary directory for " + NATIVE_LIB_NAME +
                ": " + e);
        }
        dir.deleteOnExit();
        String absolutePath = dir.getAbsolutePath();

        String libname = System.mapLibraryName(NATIVE_LIB_NAME);

        // The platform file name, e.g. a lib prefix and .so suffix on Linux, is placed in that
        // directory.
        String path = absolutePath + System.getProperty("file.separator") +
                                libname;
        // deleteOnExit removes entries in reverse order of registration, so registering the file
        // after the directory deletes the file first and leaves the directory empty for its own
        // deletion.
        new File(path).deleteOnExit();
        if (loadFromClasspath(path, libname)) {
            return;

        } else {
            throw new UnsatisfiedLinkError("no " + libname +
                " in classpath or the jar file!!");
        }
    }

    /**
     * A compile-time constant, so it is already set when the static block above runs, even though
     * it is declared later.
     */
    private static final String NATIVE_LIB_NAME = "JavaOpenCVMatchTemplate";

    static {
        // Runs once when the class is initialized, before any native method can be called.
        loadNativeLib();
    }
}
