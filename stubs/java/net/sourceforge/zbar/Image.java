package net.sourceforge.zbar;

/**
 * Stand-in for a ZBar image (see ImageScanner): a grey frame, Y800, one byte a pixel (a camera's NV21
 * frame starts with it), and the rectangle of it to scan.
 */
public class Image {
    private final int width;
    private final int height;
    byte[] data;
    int[] crop;

    public Image(int width, int height, String format) {
        if (!"Y800".equals(format)) {
            throw new IllegalArgumentException("Only Y800 images are read here: " + format);
        }
        this.width = width;
        this.height = height;
        this.crop = new int[]{0, 0, width, height};
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setCrop(int x, int y, int w, int h) {
        crop = new int[]{x, y, w, h};
    }
}
