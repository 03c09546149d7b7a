/*
 * Base ViewPager transformer that first runs an optional delegate, by default the shared scale
 * nudge, then always lets the subclass apply its own effect to the same page.
 */
package dalrodor.player.pager;

import android.annotation.TargetApi;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public abstract class BasePageTransformer implements ViewPager.PageTransformer {

    ViewPager.PageTransformer delegate = ScaleNudgeTransformer.NUDGE_TRANSFORMER;

    @Override
    @TargetApi(11)
    public void transformPage(View view, float position) {
        if (delegate != null) {
            delegate.transformPage(view, position);
        }

        applyEffect(view, position);
    }

    protected abstract void applyEffect(View page, float position);

}
