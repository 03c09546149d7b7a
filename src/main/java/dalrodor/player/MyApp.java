package dalrodor.player;

import android.app.Application;

/**
 * The application: it knows the open Player so that the launch screen can close it before the
 * station database is rebuilt or moved.
 */
public class MyApp extends Application {
	private Player mMainActivity = null;

	public void setMainActivity(Player player) {
		mMainActivity = player;
	}

	public void closeMainActivity() {
		if (mMainActivity != null) {
			mMainActivity.finish();
			mMainActivity = null;
		}
	}
}
