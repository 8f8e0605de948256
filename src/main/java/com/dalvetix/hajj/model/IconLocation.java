/*
 * Where RadarView drew a pilgrim's icon: its bearing (angle and quadrant) and its bounds.
 */
package com.dalvetix.hajj.model;

public class IconLocation {
    private final int angle;
    private final int area;
    private final float x;
    private final float y;
    private final int width;
    private final int height;

    public IconLocation(int angle, int area, float x, float y, int width, int height) {
        this.angle = angle;
        this.area = area;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getAngle() {
        return angle;
    }

    public int getArea() {
        return area;
    }
}
