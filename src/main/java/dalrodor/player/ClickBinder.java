package dalrodor.player;

import android.view.View;

public final class ClickBinder implements View.OnClickListener {
    public final SearchFragment.ResultAdapter listener;
    public final String label;
    public final String url;
    public final String category;
    public final String tag;

    public ClickBinder(SearchFragment.ResultAdapter listener, String label, String url, String category, String tag) {
        this.listener = listener;
        this.label = label;
        this.url = url;
        this.category = category;
        this.tag = tag;
    }

    @Override
    public final void onClick(View v) {
        listener.showActionsFor(this.label, this.url, this.category, this.tag, v);
    }
}
