package dalrodor.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

class BlurUtil {
    public static Bitmap blurBitmap(Context mContext, Bitmap srcBitmap) {
        Bitmap destBitmap = null;
        try {
            float imgScale = (float) 0.3;
            int width = Math.round(srcBitmap.getWidth() * imgScale);
            int height = Math.round(srcBitmap.getHeight() * imgScale);
            srcBitmap = Bitmap.createScaledBitmap(srcBitmap, width, height, false);
            destBitmap = Bitmap.createBitmap(srcBitmap);
            float blurStrength = 3;
            RenderScript rs = RenderScript.create(mContext);
            ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            Allocation allIn = Allocation.createFromBitmap(rs, srcBitmap);
            Allocation allOut = Allocation.createFromBitmap(rs, destBitmap);
            blurScript.setRadius(blurStrength);
            blurScript.setInput(allIn);
            blurScript.forEach(allOut);
            allOut.copyTo(destBitmap);
            allIn.destroy();
            allOut.destroy();
            blurScript.destroy();
            rs.destroy();
        } catch (Exception ignored) {
        }
        return destBitmap;
    }
}
