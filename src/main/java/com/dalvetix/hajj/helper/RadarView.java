/*
 * Draws an animated radar: a circle, a needle turning 1.5 degrees per frame, a footer logo, and
 * one avatar per pilgrim with a beacon, placed at a distance proportional to its computed
 * accuracy. setJamaahList supplies the pilgrims and caches their scaled avatars. onDraw scales the
 * bitmaps once, draws, then requests the next frame. DrawIcon places the icons and records the hit
 * areas of those it draws, which onTouch searches to open DetailActivity.
 */
package com.dalvetix.hajj.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;
import android.view.MotionEvent;
import android.view.View;

import com.dalvetix.hajj.R;
import com.dalvetix.hajj.activity.DetailActivity;
import com.dalvetix.hajj.model.IconLocation;
import com.dalvetix.hajj.model.Jamaah;
import com.dalvetix.sdk.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RadarView extends View implements View.OnTouchListener {

    public final static String TAG = RadarView.class.getSimpleName();
    private final Paint mainPaint;
    private final Context context;
    private final List<Jamaah> jamaahList;
    /**
     * Per-pilgrim angle and quadrant, chosen randomly once and reused every frame, so an icon
     * moves only along its own ray as its distance changes.
     */
    private final Map<Jamaah, IconLocation> mapPilgrim;
    /**
     * Hit rectangles of the icons drawn in the last frame, written by DrawIcon and read by onTouch.
     */
    private final Map<Region, Jamaah> mapRegion;
    /**
     * Scaled avatars keyed by the pilgrim's toString, so each one is decoded and scaled once per
     * key.
     */
    private final Map<String, Bitmap> mapAvatar;

    private int width, height;
    private float radarLineAngle, centerWidth, centerHeight;
    private Bitmap radarLine, radarCircle, footerLogo;

    /**
     * Size-dependent scaling waits for the first onDraw, because the view has no width or height
     * while it is being constructed.
     */
    private boolean firstInit;

    public RadarView(Context context) {
        super(context);
        this.context = context;
        mainPaint = new Paint();
        jamaahList = new ArrayList<>();
        mapPilgrim = new HashMap<>();
        mapRegion = new HashMap<>();
        mapAvatar = new HashMap<>();
        width = 0;
        height = 0;
        radarLineAngle = 0;
        centerWidth = 0;
        centerHeight = 0;
        radarLine = BitmapFactory.decodeResource(context.getResources(), R.drawable.neddle);
        radarCircle = BitmapFactory.decodeResource(context.getResources(), R.drawable.neddle_bg);
        footerLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.dalvetix_logo);

        setOnTouchListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!firstInit) {
            width = this.getWidth();
            height = this.getHeight();
            centerWidth = width / 2;
            centerHeight = height / 2;
            // The needle is scaled to a square half the view's width, and the circle to a
            // full-width square. The originals are replaced, so this must run only once.
            radarLine = Bitmap.createScaledBitmap(radarLine, width / 2, width / 2, false);
            radarCircle = Bitmap.createScaledBitmap(radarCircle, width, width, false);
            int w = getResources().getInteger(R.integer.radar_footer_logo_width);
            int h = getResources().getInteger(R.integer.radar_footer_logo_height);
            footerLogo = Bitmap.createScaledBitmap(footerLogo, w, h, false);
            firstInit = true;
        }
        canvas.drawBitmap(radarCircle, (width - radarCircle.getWidth()) / 2, (height - radarCircle.getHeight()) / 2, mainPaint);
        canvas.drawBitmap(footerLogo, width - footerLogo.getWidth() - 10, height - footerLogo.getHeight() - 10, mainPaint);
        // Advances 1.5 degrees per frame and wraps once past 360: after 240 steps the angle is
        // 360.0, the next step gives 361.5, which resets to 0.
        radarLineAngle += 1.5f;
        if (radarLineAngle > 360) {
            radarLineAngle = 0;
        }
        canvas.save();
        canvas.rotate(radarLineAngle, centerWidth, centerHeight);
        // The needle bitmap's top-left sits at the center, so it extends toward the lower right.
        // Rotating the canvas around the center sweeps it, and restore undoes the rotation before
        // the icons are drawn.
        canvas.drawBitmap(radarLine, centerWidth, centerHeight, mainPaint);
        canvas.restore();

        DrawIcon(canvas);
        // Requests another frame right away, which keeps the sweep and the icons animating while
        // the view is shown.
        invalidate();
    }

    /**
     * Replaces the pilgrim list and makes sure each pilgrim has a square avatar of
     * radar_item_beacon pixels cached. DrawIcon reads these avatars without a null check, so
     * pilgrims must arrive through this method.
     */
    public void setJamaahList(List<Jamaah> jamaahList) {
        this.jamaahList.clear();
        this.jamaahList.addAll(jamaahList);
        int w = getResources().getInteger(R.integer.radar_item_beacon);
        int h = getResources().getInteger(R.integer.radar_item_beacon);
        for (Jamaah jamaah : this.jamaahList) {
            Bitmap avatar = mapAvatar.get(jamaah.toString());
            if (avatar == null) {
                avatar = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), jamaah.avatarResource), w, h, false);
                mapAvatar.put(jamaah.toString(), avatar);
            }
        }
    }

    /**
     * Forgets stored placements, so pilgrims shown again get new random bearings; cached avatars
     * stay, and the hit regions until the next frame replaces them.
     */
    public void clearPilgrimList() {
        jamaahList.clear();
        mapPilgrim.clear();
    }

    private void DrawIcon(Canvas canvas) {
        // Draw the beacon objects; only the icons drawn in this frame can be touched
        mapRegion.clear();
        for (Jamaah jamaah : jamaahList) {
            // The icon's offset from the center is half of 50 times the accuracy, because the sums
            // below are halved. An accuracy of 2 gives 100, placing the icon 50 pixels from the
            // center.
            double distance = 50 * Utility.computeAccuracy(jamaah.beacon);
            IconLocation existingIconLocation = mapPilgrim.get(jamaah);
            int area = existingIconLocation != null ? existingIconLocation.getArea() : randomArea();
            int angle = existingIconLocation != null ? existingIconLocation.getAngle() : randomAngle();

            Bitmap avatar = mapAvatar.get(jamaah.toString());
            // Half the view minus half the avatar centers the icon; half the signed offset then
            // shifts it along the pilgrim's ray.
            float sideX = (float) (width - avatar.getWidth() + getSideX(distance, angle, area)) / 2;
            float sideY = (float) (height - avatar.getHeight() + getSideY(distance, angle, area)) / 2;
            // only draw icons of pilgrims that have a beacon
            if (jamaah.beacon != null) {
                canvas.drawBitmap(avatar, sideX, sideY, mainPaint);
                Region region = new Region((int) sideX, (int) sideY, (int) (avatar.getWidth() + sideX), (int) (avatar.getHeight() + sideY));
                mapRegion.put(region, jamaah);
            }
            IconLocation newIconLocation = new IconLocation(angle, area, sideX, sideY, avatar.getWidth(), avatar.getHeight());
            mapPilgrim.put(jamaah, newIconLocation);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        final int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                final float x = ev.getX();
                final float y = ev.getY();

                for (Map.Entry<Region, Jamaah> map : mapRegion.entrySet()) {
                    Region region = map.getKey();
                    if (region.contains((int) x, (int) y)) {
                        Jamaah jamaah = map.getValue();
                        Intent intent = new Intent(context, DetailActivity.class);
                        intent.putExtra(DetailActivity.DATA, jamaah);
                        UIUtils.openNextActivity((Activity) context, intent);
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            default:
                break;
        }
        return false;
    }

    private int randomAngle() {
        int min = 0;
        int max = 90;
        return new Random().nextInt((max - min) + 1) + min;
    }

    /**
     * Quadrant number 1 to 4; the sign rules in getSideX and getSideY turn it into a direction.
     */
    private int randomArea() {
        int min = 1;
        int max = 4;
        return new Random().nextInt((max - min) + 1) + min;
    }

    /**
     * Area 2 or 3 flips x to the left: distance 100 at angle 0 in area 2 gives x = -100.
     */
    private double getSideX(double distance, int angle, int area) {
        //radian = degree x Math.PI/180
        double radian = Math.toRadians(angle);
        //getting the "x" value of coordinate
        double x = distance * Math.cos(radian);
        //convert positive x to negative x
        if (area == 2 || area == 3) {
            x = x * -1;
        }
        return x;
    }

    /**
     * Area 3 or 4 flips y upward on screen, since canvas y grows downward, so area 1 is the lower
     * right.
     */
    private double getSideY(double distance, int angle, int area) {
        //radian = degree x Math.PI/180
        double radian = Math.toRadians(angle);
        //getting the "y" value of coordinate
        double y = distance * Math.sin(radian);
        //convert positive y to negative y
        if (area == 3 || area == 4) {
            y = y * -1;
        }
        return y;
    }
}
