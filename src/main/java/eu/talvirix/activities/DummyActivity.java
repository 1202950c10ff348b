package eu.talvirix.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import eu.talvirix.util.TalviRixUtils;

/**
 * Empty Activity which is only started to keep the service alive; it finishes right away.
 */
public class DummyActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		TalviRixUtils.log(Log.DEBUG, "Service keep-alive triggered!");
		super.onCreate(savedInstanceState);
		// Calling finish() in onCreate means the activity never becomes visible, so starting it is
		// the whole keep-alive effect.
		finish();
		TalviRixUtils.log(Log.DEBUG, "Service keep-alive finished!");
	}
}
