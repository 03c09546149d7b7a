/*
 * Stateless transformer, shared through one static instance, that sets each page's horizontal
 * scale to 0.999 whatever its position.
 */
package dalrodor.player.pager;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ScaleNudgeTransformer implements ViewPager.PageTransformer {

    public static final ViewPager.PageTransformer NUDGE_TRANSFORMER = new ScaleNudgeTransformer();

    private static final float NUDGED_SCALE = 0.999f;

    @Override
    public void transformPage(View view, float position) {
        view.setScaleX(NUDGED_SCALE);
    }
}
