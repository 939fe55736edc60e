package net.sourceforge.zbar;

/**
 * Stand-in for ZBar's configuration names (see ImageScanner): the ones the app sets.
 */
public class Config {
    public static final int ENABLE = 0;
    public static final int X_DENSITY = 256;
    public static final int Y_DENSITY = 257;
}
