package mag.com.infotel.trial.preference;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ZoomControls;

import mag.com.infotel.trial.R;

/**
 * Dialog-style screen that previews a logo drawable, lets the user scale it with zoom controls and
 * stores the chosen factor as a preference.
 */
public class LogoSize extends Activity implements View.OnClickListener{

	Button okButton;
	ZoomControls zoomControls;
	ImageView logoImage;
	public Context context = this;
	public static int sizeMode = 0;
    /**
     * Static, so a caller sets it before starting this activity; it picks which preference key the
     * zoom factor is read from and written to.
     */
    public static boolean dbMode;

	int minSize = 10;
    int maxSize = 5;
    /**
     * Multiplier on the image's natural size: loaded in onCreate, changed by the zoom buttons, and
     * stored only when OK is pressed.
     */
    float zoomScale=1.0f;

    /**
     * Falls back to 1.0 (natural size) when nothing has been stored under the selected key.
     */
    public void loadZoom() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        if (!dbMode)
        zoomScale = settings.getFloat("zoomImage", 1.0f);
        else
        zoomScale = settings.getFloat("dbzoomImage", 1.0f);
        }

    /**
     * Uses the same key choice as loadZoom, so the next opening of this screen starts from the
     * saved factor.
     */
    protected void saveZoom() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        if(!dbMode)
         editor.putFloat("zoomImage", zoomScale);
        else
         editor.putFloat("dbzoomImage", zoomScale);
        editor.commit();
    }

	@Override
	public void onAttachedToWindow(){
		super.onAttachedToWindow();
	}

	 @Override
	 public void onClick(View view) {  
 		 
		   if (view.getId() == R.id.buttonOK) {
		  	  saveZoom();
		   }
		   // Any click closes the dialog; only OK stores the zoom
		   finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	     	super.onCreate(savedInstanceState);
            // Must run before the first sizing below, or the preview would open at the default
            // factor instead of the stored one.
            loadZoom();
	     	setContentView(R.layout.dlg_imagelsize);

	     	okButton = (Button) findViewById(R.id.buttonOK);
		    okButton.setOnClickListener(this);
		    zoomControls = (ZoomControls) findViewById(R.id.zoomControls1);
	        logoImage=(ImageView) findViewById(R.id.imageSimlogo);

            logoImage.setImageResource(R.drawable.i22);
	        // Measuring with unspecified specs (0, 0) yields the drawable's natural size
	        // regardless of the layout params set earlier, so scaling never compounds.
	        logoImage.measure(0, 0);

            float width= logoImage.getMeasuredWidth();
			   // For example, a natural width of 200 px at factor 1.3 becomes 260 px.
			   width = Math.round(width * zoomScale);

			  int height = logoImage.getMeasuredHeight();
			      height = Math.round(height * zoomScale);
	
		LinearLayout.LayoutParams params
			=    new LinearLayout.LayoutParams((int)width,height);

			
			             logoImage.setLayoutParams(params);  
	              
	               zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                    // Each tap adds 0.1; this handler sets no upper bound.
                    zoomScale = zoomScale+0.1f;
                    // Re-measures to get the natural size again, so the new params come from the
                    // original size times the updated factor.
                    logoImage.measure(0, 0);

                    float width= logoImage.getMeasuredWidth();
                    width = Math.round(width * zoomScale);

                    int height = logoImage.getMeasuredHeight();
                    height = Math.round(height * zoomScale);

                    LinearLayout.LayoutParams params
                            =    new LinearLayout.LayoutParams((int)width,height);


                    logoImage.setLayoutParams(params);
   }
   });

	               
				  zoomControls.setOnZoomOutClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    // Same as zoom in, with the factor lowered by 0.1, down to 0.1.
                    zoomScale = Math.max(0.1f, zoomScale-0.1f);
                    // Same natural-size measurement as in zoom in; a 100 px width at the 0.1 floor
                    // shows as 10 px.
                    logoImage.measure(0, 0);

                    float width= logoImage.getMeasuredWidth();
                    width = Math.round(width * zoomScale);

                    int height = logoImage.getMeasuredHeight();
                    height = Math.round(height * zoomScale);

                    LinearLayout.LayoutParams params
                            =    new LinearLayout.LayoutParams((int)width,height);


                    logoImage.setLayoutParams(params);
				}
				});


	      }
	@Override
	protected void onDestroy() {
    super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}
}
