package dalrodor.player;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Click listener of the manual station editor's save button: hands the dialog's fields and the
 * station's stored values to StationListFragment.saveManualStation.
 */
public final class SaveManualClickListener implements View.OnClickListener {
    private final StationListFragment fragment;
    private final Spinner folderSpinner, genSpinner, locSpinner;
    private final EditText stationEdit, folderEdit, urlEdit, memoEdit;
    private final CheckBox checkBox;
    private final String name, folderId, url, genre, location, memo, id;
    private final Dialog dialog;

    public SaveManualClickListener(StationListFragment fragment, Spinner folderSpinner, EditText stationEdit, EditText folderEdit, EditText urlEdit, EditText memoEdit,
                                   CheckBox checkBox, Spinner genSpinner, Spinner locSpinner, String name, String folderId, String url, String genre, String location,
                                   String memo, String id, Dialog dialog) {
        this.fragment = fragment;
        this.folderSpinner = folderSpinner;
        this.stationEdit = stationEdit;
        this.folderEdit = folderEdit;
        this.urlEdit = urlEdit;
        this.memoEdit = memoEdit;
        this.checkBox = checkBox;
        this.genSpinner = genSpinner;
        this.locSpinner = locSpinner;
        this.name = name;
        this.folderId = folderId;
        this.url = url;
        this.genre = genre;
        this.location = location;
        this.memo = memo;
        this.id = id;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        fragment.saveManualStation(folderSpinner, stationEdit, folderEdit, urlEdit, memoEdit, checkBox, genSpinner, locSpinner, name, folderId, url, genre, location, memo, id, dialog, view);
    }
}
