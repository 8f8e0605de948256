/*
 * Where RadarView placed a pilgrim's icon: the bearing (angle and quadrant) it keeps from frame to
 * frame.
 */
package com.dalvetix.hajj.model;

public class IconLocation {
    private final int angle;
    private final int area;

    public IconLocation(int angle, int area, float x, float y, int width, int height) {
        this.angle = angle;
        this.area = area;
    }

    public int getAngle() {
        return angle;
    }

    public int getArea() {
        return area;
    }
}
