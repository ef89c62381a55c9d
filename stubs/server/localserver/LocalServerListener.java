// Starts the local replacement server before the first test (and the start class) runs, so the
// app's server addresses point at it from the first use on.
package localserver;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class LocalServerListener extends RunListener {

	@Override
	public void testRunStarted(Description description) throws Exception {
		LocalServer.start();
	}
}
