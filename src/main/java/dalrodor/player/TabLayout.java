/*
 * Hosts the headline list and article fragments and routes selections between them. In the
 * two-pane layout the article fragment is already in the layout and only its text changes. In the
 * single-pane layout, recognised by the fragment_container view, onCreate adds the headline list
 * and each selection replaces it with a new article fragment on the back stack, so Back returns to
 * the list.
 */
package dalrodor.player;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

public class TabLayout extends FragmentActivity implements TabHeadlinesFragment.OnHeadlineSelectedListener
{
    // Show the article or replaces the current with the new one
    @Override
    public void onHeadlineSelected(int position)
    {
        TabArticleFragment articleFragment = (TabArticleFragment) getSupportFragmentManager().findFragmentById(R.id.article_fragment);
        // A null result means the single-pane layout; e.g. selecting row 2 there creates a
        // fragment whose arguments hold position 2, read back in its onStart.
        if (articleFragment != null)
            articleFragment.showArticle(position);
        else
        {
            /**
             * If article frag is not available, create new fragment and pass the data programmatically
             * Replace the fragment container with the new fragment
             * Add the previous fragment to back stack so it can bring back
             */
            TabArticleFragment newFragment = new TabArticleFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            newFragment.setArguments(args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, newFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    // Checks if the fragment container layout is available and inflates the layout
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Inflate the layout for the fragments
        setContentView(R.layout.news_articles);
        // Create the TabHeadlinesFragment
        if (findViewById(R.id.fragment_container) != null)
        {
            // If restored from a previous state, no need to add the fragment
            if (savedInstanceState != null)
                return;
            TabHeadlinesFragment headlinesFragment = new TabHeadlinesFragment();
            // Pass intent extras as arguments
            headlinesFragment.setArguments(getIntent().getExtras());
            // Add the fragment to the 'fragment_container' container
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, headlinesFragment);
            transaction.commit();
        }
    }
}
