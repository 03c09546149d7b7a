/*
 * Keeps one favorite's fields, captured when its row is bound. On a click it passes them, together
 * with the clicked view, to the adapter's openActions, so each row's listener acts on its own
 * values rather than looking the item up later.
 */
package dalrodor.player;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener
{
    public final FavoritesFragment.LoadFavoritesTask.FavoritesAdapter callback;
    public final String type;
    public final String id;
    public final String name;
    public final String folder;
    public final String memo;
    public final String data;

    public ActionClickListener(FavoritesFragment.LoadFavoritesTask.FavoritesAdapter callback, String type, String id, String name, String folder, String memo, String data)
    {
        this.callback = callback;
        this.type = type;
        this.id = id;
        this.name = name;
        this.folder = folder;
        this.memo = memo;
        this.data = data;
    }

    @Override public final void onClick(View v)
    {
        callback.openActions(type, id, name, folder, memo, data, v);
    }
}
