package com.dalvetix.hajj.helper;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewAnimationUtils;

import com.dalvetix.hajj.R;

/**
 * Helpers for pixel conversion, show/hide animators and activity transitions that pair each start
 * or finish with a fixed slide animation.
 */
public class UIUtils
{
    public static int dpToPx(Context context, int dp)
    {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // The cast truncates toward zero: with density 2.625, 10 dp gives 26.25 and returns 26 px.
        return (int) (dp * displayMetrics.density);
    }

    /**
     * Fungsi ini digunakan untuk membuat efek animasi reveal. Misalnya saat halaman membuka animasi maka beberapa komponen tertentu akan di sembunyikan kemudian baru di munculkan menggunakan fungsi ini.
     *
     * @param view        View yang akan memperoleh efek animasi.
     */
    public static Animator createShowAnimator(View view)
    {
        // get the center for the clipping circle
        int cx = view.getRight();
        int cy = view.getTop();

        Animator anim;
        // Circular reveal needs API 21 or higher, so older devices get an alpha fade combined with
        // a vertical slide.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // create the animator for this view (the start radius is zero)
            anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, (float)Math.sqrt(Math.pow(view.getWidth(), 2) + Math.pow(view.getHeight(), 2)));
        } else
        {
            //jika kurang dari LOLLIPOP maka komponen view dimunculkan dengan animasi alpha sambil digeser turun dari atas ke posisi semula.
            int initialHeight = view.getHeight();
            // Width and height are read when this is called, so the view must already be laid out;
            // a view measuring 0 gets a zero radius or no slide.
            anim = new AnimatorSet();
            ((AnimatorSet) anim).playTogether(
                    ObjectAnimator.ofFloat(view, "alpha", 0f, 1f),
                    ObjectAnimator.ofFloat(view, "translationY", -initialHeight, 0)
            );
        }
        return anim;
    }

    /**
     * Mirrors createShowAnimator; the caller must hide the view once the animator ends, because
     * neither branch changes its visibility.
     */
    public static Animator createHideAnimator(final View view)
    {
        // get the center for the clipping circle
        int cx = view.getRight();
        int cy = view.getTop();

        Animator anim;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // create the animation (the final radius is zero)
            anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, (float)Math.sqrt(Math.pow(view.getWidth(), 2) + Math.pow(view.getHeight(), 2)), 0);
        } else
        {
            //jika kurang dari LOLLIPOP maka komponen view disembunyikan dengan animasi alpha sambil digeser ke atas setinggi view.
            int initialHeight = view.getHeight();
            anim = new AnimatorSet();
            ((AnimatorSet) anim).playTogether(
                    ObjectAnimator.ofFloat(view, "alpha", 1f, 0f),
                    ObjectAnimator.ofFloat(view, "translationY", view.getTranslationY(), -initialHeight)
            );
        }
        return anim;
    }

    public static void closeActivityAndSlideRight(Activity activity) {
        // overridePendingTransition is called after finish so the given slide applies to this
        // activity's closing transition.
        activity.finish();
        activity.overridePendingTransition(R.anim.sliding_right_in,
                R.anim.sliding_right_out);
    }

    public static void closeActivityAndSlideLeft(Activity activity) {
        activity.finish();
        activity.overridePendingTransition(R.anim.sliding_left_in,
                R.anim.sliding_left_out);
    }

    /**
     * Uses the same left-slide pair as closeActivityAndSlideLeft, so going forward looks the same
     * whether or not the current screen closes.
     */
    public static void openNextActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.sliding_left_in,
                R.anim.sliding_left_out);
    }

    public static void openNextAndCloseActivity(Activity activity, Intent intent) {
        // The next activity is started before this one finishes, so the task is never left empty
        // in between.
        activity.startActivity(intent);
        closeActivityAndSlideLeft(activity);
    }

    public static void openPrevAndCloseActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
        closeActivityAndSlideRight(activity);
    }
}
