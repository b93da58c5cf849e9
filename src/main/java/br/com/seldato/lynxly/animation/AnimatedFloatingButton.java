/*
 * Slides a floating action button out of view and back, with one static flag that tracks
 * visibility for every button passed in. hideFab acts only while the flag is true and showFab only
 * while it is false, so a repeated call in the same direction is ignored. On ICE_CREAM_SANDWICH
 * and later both methods use the view's property animator to change its Y translation. On older
 * releases they run framework slide animations and switch clickability when those end. Both
 * methods read the current activity from ApplicationModel, either for the display size or as the
 * animation context.
 */
package br.com.seldato.lynxly.animation;

import android.graphics.Point;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import br.com.seldato.lynxly.models.ApplicationModel;

/**
 * Animates the floating action button in and out of the screen.
 * <p>
 */
public class AnimatedFloatingButton {

    /**
     * Starts false, so hideFab does nothing until showFab has run at least once.
     */
    private static boolean isFabShowing;

    public static void hideFab(final FloatingActionButton btnFloation) {
        if (isFabShowing) {
            isFabShowing = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Move the button below the bottom edge of the display
                Point screenSize = new Point();
                ApplicationModel.getInstance().getCurrentActivity().getWindowManager()
                        .getDefaultDisplay().getSize(screenSize);
                // getY includes any current translation, so this is the button's top minus the
                // display height. For example, y=1500 on a 1920-pixel display gives -420, and
                // translating by +420 puts the top at 1920, just out of view.
                float currentPos = btnFloation.getY() - screenSize.y;
                btnFloation.animate().translationYBy(-currentPos).start();
            } else {
                // On old releases the button exits sideways rather than downward, because
                // makeOutAnimation with true slides toward the right.
                Animation anim = AnimationUtils.makeOutAnimation(ApplicationModel.getInstance().getCurrentActivity(), true);
                // Legacy animations move only the drawing and not the view. Fill-after keeps the
                // button drawn off screen, and clickability is removed at the end because the real
                // view stays where it was.
                anim.setFillAfter(true);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        btnFloation.setClickable(false);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                btnFloation.startAnimation(anim);
            }
        }

    }

    public static void showFab(final FloatingActionButton btnFloation) {
        if (!isFabShowing) {
            isFabShowing = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Absolute translation back to 0, which undoes whatever offset hideFab applied,
                // whatever its size.
                btnFloation.animate().translationY(0).start();
            } else {
                // false makes the button slide in from the right, mirroring the exit in hideFab.
                Animation anim = AnimationUtils.makeInAnimation(ApplicationModel.getInstance().getCurrentActivity(), false);
                anim.setFillAfter(true);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Clicks return only after the slide-in finishes, not when it starts.
                        btnFloation.setClickable(true);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                btnFloation.startAnimation(anim);
            }
        }

    }
}
