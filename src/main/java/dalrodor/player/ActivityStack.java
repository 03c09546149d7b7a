package dalrodor.player;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

class ActivityStack
{
	private List<Activity>	activities;
	private static ActivityStack instance;
	
	
	private ActivityStack()
	{
	}
	
	
	/**
	 * Created lazily on first call; synchronized so only one instance is made.
	 */
	public static synchronized ActivityStack getInstance()
	{
		if (instance == null)
		{
			instance = new ActivityStack();
		}
		return instance;
	}
	
	
	/**Push an activity to stack top.
	 * 
	 * @param activity Given activity to be pushed.
	 */
	public void push(Activity activity)
	{
		// The list is created lazily on first use.
		if (activities == null)
		{
			init();
		}
		activities.add(activity);
	}
	
	
	/**Get the number of stacked activities.
	 * 
	 * @return The stack size.
	 */
	public int size()
	{
		if (activities == null)
		{
			init();
		}
		return activities.size();
	}
	
	
	/**
	 * Calling init again replaces the list and drops all pushed activities.
	 */
	public void init()
	{
		activities = new LinkedList<Activity>();
	}
}
