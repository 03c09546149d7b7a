/*
 * Lists ArticleData.titles and reports the tapped row index to the host activity through
 * OnHeadlineSelectedListener. onAttach stores the host as the listener and fails at once with a
 * ClassCastException when the host lacks the interface, so onListItemClick calls it without a
 * check. In the two-pane layout, where the article fragment is present, single choice mode keeps
 * the chosen row highlighted.
 */
package dalrodor.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

public class TabHeadlinesFragment extends ListFragment
{
    // The fragment's container activity should implement this interface so that it can be notified of an item selection
    public interface OnHeadlineSelectedListener
    {
        void onHeadlineSelected(int position);
    }
    private OnHeadlineSelectedListener listener;

    // Use single choice mode when the article pane is shown
    @Override
    public void onStart()
    {
        super.onStart();
        // Single choice is enabled only when the article pane exists, since in the single-pane
        // layout the list is replaced by the article on selection.
        if (getFragmentManager().findFragmentById(R.id.article_fragment) != null)
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // Notifies the active parent activity that an item has been selected
        listener.onHeadlineSelected(position);
        // Set the item to be selected
        getListView().setItemChecked(position, true);
    }

    // Ensures that the host Activity implements the callback interface
    // In order to be able to deliver events through that interface
    // Stores a reference to the host activity in listener
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try {
            listener = (OnHeadlineSelectedListener) activity;
        }
        catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    // Reads the headlines to inflate into the array adapter within this fragment
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Populate the headlines
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_activated_1, ArticleData.titles));
    }
}
