/*
 * Holds one station's id, name, folder, memo, data and url, fixed at construction, and on each
 * click passes them together with the clicked view to the adapter's showStationActions.
 */
package dalrodor.player;

import android.view.View;

public final class ActionClickListener2 implements View.OnClickListener {
    public final StationListFragment.FolderLoadTask.StationAdapter callback;
    public final String stationId;
    public final String stationName;
    public final String folder;
    public final String memo;
    public final String data;
    public final String url;

    public ActionClickListener2(StationListFragment.FolderLoadTask.StationAdapter callback, String stationId, String stationName, String folder, String memo, String data, String url) {
        this.callback = callback;
        this.stationId = stationId;
        this.stationName = stationName;
        this.folder = folder;
        this.memo = memo;
        this.data = data;
        this.url = url;
    }

    @Override
    public final void onClick(View view) {
        // Every click forwards the same stored values; only the view argument changes, so the
        // adapter can tell which on-screen control was pressed.
        this.callback.showStationActions(this.stationId, this.stationName, this.folder, this.memo, this.data, this.url, view);
    }
}
