package dalrodor.player;

import android.view.View;

/**
 * Click listener that hands a station's stored fields, together with the clicked view, to the
 * adapter's action menu.
 */
public final class ActionClickListener2 implements View.OnClickListener {
    public final StationListFragment.FolderLoadTask.StationAdapter callback;
    public final String stationId;
    public final String stationName;
    public final String data;
    public final String genre;
    public final String countryName;
    public final String extra;

    public ActionClickListener2(StationListFragment.FolderLoadTask.StationAdapter callback, String stationId, String stationName, String data, String genre, String countryName, String extra) {
        this.callback = callback;
        this.stationId = stationId;
        this.stationName = stationName;
        this.data = data;
        this.genre = genre;
        this.countryName = countryName;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        // Fields are passed in the same order as the constructor received them.
        this.callback.showStationActions(this.stationId, this.stationName, this.data, this.genre, this.countryName, this.extra, view);
    }
}
