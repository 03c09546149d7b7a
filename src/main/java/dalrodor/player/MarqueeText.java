/*
 * Marquee-scrolling text view, inflated from layout XML through the two-argument constructor, that
 * never loses its reported focus.
 */
package dalrodor.player;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

//始终处于焦点状态的文本控件，使跑马灯效果持续滚动
public class MarqueeText extends AppCompatTextView {
    public MarqueeText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isFocused() {//返回为true，始终被视为焦点视图
        return true;
    }
}
