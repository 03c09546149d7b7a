/*
 * Shows one article text from ArticleData.texts, picked by a position index. The index comes from
 * the fragment arguments when it was created for the single-pane layout, or else from the position
 * saved in the instance state, while in the two-pane layout the host calls showArticle directly.
 * onCreateView must run before showArticle, because it binds the text view.
 */
package dalrodor.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class TabArticleFragment extends Fragment
{
    private TextView articleView;
    /**
     * -1 means no article shown yet; onStart then leaves the view empty.
     */
    private int position = -1;

    // Save the position with the instance state
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("position", position);
    }

    // Change the article text according to the position
    @Override
    public void onStart()
    {
        super.onStart();
        Bundle args = getArguments();
        int position;
        // Arguments win over the saved position, so a fragment created for a selection always
        // shows that selection.
        if (args != null)
            position = args.getInt("position");
        else if (this.position != -1)
            position = this.position;
        else
            return;
        showArticle(position);
    }

    // Display the article text
    void showArticle(int position)
    {
        // Set the article text
        articleView.setText(ArticleData.texts[position]);
        this.position = position;
    }

    // Inflates the article fragment layout
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.article_view, container, false);
        // Restore the position when the fragment is recreated
        if (savedInstanceState != null)
            position = savedInstanceState.getInt("position");
        articleView = view.findViewById(R.id.article);
        return view;
    }
}
