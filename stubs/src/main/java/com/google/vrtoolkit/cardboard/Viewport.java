// Stand-in for the Google Cardboard SDK's com.google.vrtoolkit.cardboard.Viewport (fields x, y,
// width, height).
package com.google.vrtoolkit.cardboard;

public class Viewport {

    public int x;
    public int y;
    public int width;
    public int height;
}
