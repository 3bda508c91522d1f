// Stand-in of the Paper API for building and running the plug-in without a server.
package org.bukkit;

/**
 * Immutable colour with red, green and blue parts, each of which the constructor rejects outside
 * 0-255. Unlike Paper's Color, this stub keeps no alpha channel.
 */
public final class Color {
    private final int red;
    private final int green;
    private final int blue;

    private Color(int red, int green, int blue) {
        if ((red | green | blue) >>> 8 != 0) throw new IllegalArgumentException("Color component out of range 0-255");
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public static Color fromRGB(int red, int green, int blue) { return new Color(red, green, blue); }

    public int getRed() { return red; }

    public int getGreen() { return green; }

    public int getBlue() { return blue; }

    public int asRGB() { return red << 16 | green << 8 | blue; }

    @Override
    public boolean equals(Object o) { return o instanceof Color c && c.asRGB() == asRGB(); }

    @Override
    public int hashCode() { return asRGB(); }

    @Override
    public String toString() { return String.format("#%06x", asRGB()); }
}
