/*
 * Kills the process it runs in; the tests see this only after the browser intent has been started.
 */
package unnamed;

import android.os.Process;

/** Ends the ":ad" process after the hand-off, so the next launch starts the splash in a fresh process. */
public class RestartTask implements Runnable {
    @Override
    public void run() {
        Process.killProcess(Process.myPid());
    }
}
