/*
 * Starts a background thread that sleeps for millisecs and then ends the whole process with
 * System.exit(0). The static canStart flag allows only one such thread to be pending at a time; it
 * is set back to true just before the exit or when the sleep is interrupted.
 */
package mag.com.infotel.trial;

import android.content.Context;

public class TrialTimer {
	
	public static boolean canStart = true;
	
	public TrialTimer(Context ctx, int millisecs, int secs) {
		if (canStart) {
			canStart = false;
			Thread exTimer = new Thread(new ExitTimer(ctx, millisecs));
			exTimer.start();
		}
	}

	public class ExitTimer implements Runnable {
		
		int count = 0;
		Context context;
		int delayMillis;
		
		public ExitTimer(Context ctx, int millisecs) {
			
			context = ctx;
			delayMillis = millisecs;
		}
		
		@Override
		public void run() {
			
		    try {
				Thread.sleep(delayMillis);
				canStart = true;
				System.exit(0);
			} catch (InterruptedException e) {
				canStart = true;
			}
			
		}
			
		
	}
}
