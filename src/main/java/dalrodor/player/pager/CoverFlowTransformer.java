/*
 * Cover-flow page effect: pages shrink around their vertical centre and are pivoted so neighbours
 * lean toward the middle, and each page gets the shadow background.
 */
package dalrodor.player.pager;

import android.annotation.TargetApi;
import android.view.View;

import dalrodor.player.R;

public class CoverFlowTransformer extends BasePageTransformer {

    /**
     * Scale for pages beyond either edge and for the page sliding out to the left, in [-1,0).
     */
    private float minScale = 0.6f;

    @Override
    @TargetApi(11)
    public void applyEffect(View page, float position) {
        try {
            float scaleFactor;
            float width = page.getWidth();
            float height = page.getHeight();
            page.setPivotY(height / 2);
            page.setPivotX(width / 2);

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                page.setScaleX(minScale);
                page.setScaleY(minScale);
                page.setPivotX(width);
            } else if (position <= 1) { // [-1,1]
                if (position < 0) {
                    scaleFactor = minScale;
                } else {
                    scaleFactor = 0.8f;
                }
                page.setScaleX(scaleFactor);
                page.setScaleY(scaleFactor);
                // Pivot X moves from the right edge at -1 to the left edge at 1; for example,
                // position 0.5 gives (1 - 0.5) * 0.5 = 0.25, so the pivot sits at a quarter of the
                // width.
                page.setPivotX(width * ((1 - position) * 0.5f));
            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                page.setPivotX(0);
                page.setScaleX(minScale);
                page.setScaleY(minScale);
            }
            page.setBackgroundResource(R.drawable.shadow);
        } catch (final Exception e) {
        }
    }
}
