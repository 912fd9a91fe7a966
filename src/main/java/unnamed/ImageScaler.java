/*
 * Resizes an image by nearest-neighbour sampling of its ARGB pixels, keeping the aspect ratio.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageScaler {
    // nearest-neighbour scaling to the given width, keeping the aspect ratio
    public static Image scale(Image src, int newWidth) throws Exception {
        int width = src.getWidth();
        int height = src.getHeight();
        // The height keeps the ratio with integer division: 200x100 scaled to 50 wide gives 25. A
        // source width of 0 throws ArithmeticException.
        int newHeight = height * newWidth / width;
        // An unchanged width returns the source image itself, not a new image.
        if (width == newWidth) {
            return src;
        } else {
            int[] srcPixels = new int[width * height];
            src.getRGB(srcPixels, 0, width, 0, 0, width, height);
            int[] scaledPixels = new int[newWidth * newHeight];

            for(int i = 0; i < newHeight; ++i) {
                int rowStart = i * newWidth;
                // Each target row and column maps back to the source by integer scaling: for
                // 200x100 to 50x25, target row 10 reads source row 40 and target column 3 reads
                // source column 12.
                int row = i * height / newHeight * width;

                for(int x = 0; x < newWidth; ++x) {
                    scaledPixels[rowStart + x] = srcPixels[row + x * width / newWidth];
                }
            }

            System.gc();
            // Passing true keeps the alpha channel read by getRGB.
            return Image.createRGBImage(scaledPixels, newWidth, newHeight, true);
        }
    }
}
