/*
 * Shows the home screen and sets the app title each time the fragment resumes. On SDK versions
 * above 27 a different layout (frg_close) is used, and neither the touch listener nor the options
 * menu is set up.
 */
package mag.com.infotel.trial.ui;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import mag.com.infotel.trial.R;

public class Frg_home extends Fragment {
	
	public void setTitle(String txt) {
		TextView tv = (TextView) MainActivity.activity.findViewById(R.id.textTitle);
		tv.setText(txt);
	} // end setTitle
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		if (Build.VERSION.SDK_INT > 27) {
			view = inflater.inflate(R.layout.frg_close, container, false);
		}
		else {
			view = inflater.inflate(R.layout.frg_home, container,	false);
			LinearLayout mainswaip = (LinearLayout) view.findViewById(R.id.mainswaip);
			// Consumes all touch events on the main layout.
			mainswaip.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View arg0, MotionEvent event) {
					if (event.getAction()==MotionEvent.ACTION_MOVE) {
					}
					// Returning true for every action, including ACTION_MOVE, stops the touches
					// from reaching other handlers.
					return true;
				}
			});

			
			this.setHasOptionsMenu(true);
		} 
		return view;
	} // end onCreateView

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the title is reset when the user comes back to this screen.
		setTitle(getString(R.string.Frg_home1));
	}

}
