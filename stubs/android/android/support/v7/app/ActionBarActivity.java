// Stand-in for the appcompat-v7 class android.support.v7.app.ActionBarActivity, written for this
// project (the real library is not available from any registry). It is a support-v4
// FragmentActivity whose "support" progress-bar methods do the framework Activity's work.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {

	/** Shows or hides the window's progress bar (Activity.setProgressBarVisibility). */
	@SuppressWarnings("deprecation")
	public void setSupportProgressBarVisibility(boolean visible) {
		setProgressBarVisibility(visible);
	}

	/** Sets the window's progress bar value (Activity.setProgress). */
	@SuppressWarnings("deprecation")
	public void setSupportProgress(int progress) {
		setProgress(progress);
	}
}
