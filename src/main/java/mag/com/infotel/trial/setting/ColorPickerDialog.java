/*
 * Shows a color picker dialog with a vertical hue strip, a saturation/brightness square and, when
 * alpha is enabled, a vertical alpha strip. Every touch handler writes into the shared
 * currentColorHsv array or the alpha field, then moves the matching cursor and repaints the
 * new-color preview from getColor. A one-shot layout listener places the cursors once the views
 * have measured sizes. OK and Cancel report to the OnColorPickListener, set
 * SettingMessag.restoreOverlay and call onResume on the static settingsScreen, so settingsScreen
 * has to be assigned before either button is pressed with a non-null listener.
 */
package mag.com.infotel.trial.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import mag.com.infotel.trial.R;

@SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
public class ColorPickerDialog {

	// onColorSelected receives the ARGB value built by getColor; onCancel is reached through the
	// dialog's cancel path, both from the Cancel button and from a back-press cancel.
	public interface OnColorPickListener {
		public void onCancel(ColorPickerDialog dialog);
		public void onColorSelected(ColorPickerDialog dialog, int color);
	}
	
	final AlertDialog dialog;
	final OnColorPickListener listener;
	final View viewHue;
	final AmbilWarnaSquare viewSatBri;
	final ImageView viewCursor;
	final View viewOldColor;
	final View viewNewColor;
	final ImageView viewTarget;
	final ViewGroup viewContainer;
	final View viewOverlay;
	final ImageView viewAlphaCursor;
	final ImageView viewAlphaOverlay;
	// Hue in degrees from 0 up to but not including 360, then saturation and value, each from 0 to
	// 1; alpha is kept apart in the alpha field as 0 to 255.
	final float[] currentColorHsv = new float[3];
	private final boolean supportsAlpha;
	int alpha;
	
	public ColorPickerDialog(Context context, int color, OnColorPickListener listener) {
		this(context, color, false, listener);
	}

	@SuppressLint("ClickableViewAccessibility")
	public ColorPickerDialog(Context context, int color, boolean supportsAlpha, OnColorPickListener listener) {
		this.supportsAlpha = supportsAlpha;
		this.listener = listener;
		
		// Without alpha support the color is forced opaque, so an input of 0x00FF0000 is treated
		// as 0xFFFF0000 and can't start out invisible.
		if (!supportsAlpha) {
			color |= 0xff000000;
		}
		
		Color.colorToHSV(color, currentColorHsv);
		alpha = Color.alpha(color);

		// The view is inflated with no parent and attached later through dialog.setView with zero
		// padding.
		final View view = LayoutInflater.from(context).inflate(R.layout.ambilwarna_dialog, null);
		viewHue = view.findViewById(R.id.ambilwarna_viewHue);
		viewSatBri = (AmbilWarnaSquare) view.findViewById(R.id.ambilwarna_viewSatBri);
		viewCursor = (ImageView) view.findViewById(R.id.ambilwarna_cursor);
		viewOldColor = view.findViewById(R.id.ambilwarna_oldColor);
		viewNewColor = view.findViewById(R.id.ambilwarna_newColor);
		viewTarget = (ImageView) view.findViewById(R.id.ambilwarna_target);
		viewContainer = (ViewGroup) view.findViewById(R.id.ambilwarna_viewContainer);
		viewOverlay = view.findViewById(R.id.ambilwarna_overlay);
		viewAlphaCursor = (ImageView) view.findViewById(R.id.ambilwarna_alphaCursor);
		viewAlphaOverlay = (ImageView) view.findViewById(R.id.ambilwarna_alphaCheckered);

		
		// All three alpha views are GONE rather than INVISIBLE when alpha is off, so they take no
		// space in the layout.
		viewOverlay.setVisibility(supportsAlpha ? View.VISIBLE : View.GONE);
		viewAlphaCursor.setVisibility(supportsAlpha ? View.VISIBLE : View.GONE);
		viewAlphaOverlay.setVisibility(supportsAlpha ? View.VISIBLE : View.GONE);
		
		viewSatBri.setHue(getHue());
		viewOldColor.setBackgroundColor(color);
		viewNewColor.setBackgroundColor(color);
		
		viewHue.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only DOWN, MOVE and UP are handled; any other action, such as CANCEL, returns
				// false and leaves the color unchanged.
				if (event.getAction() == MotionEvent.ACTION_MOVE || 
					event.getAction() == MotionEvent.ACTION_DOWN || 
					event.getAction() == MotionEvent.ACTION_UP) {

					float y = event.getY();
					if (y < 0.f) y = 0.f;
					if (y > viewHue.getMeasuredHeight()) {
						y = viewHue.getMeasuredHeight() - 0.001f; // to avoid looping from end to start.
					}
					// The top of the strip is hue 360, which becomes 0 on the next line, and the
					// bottom is nearly 0; with a height of 300, y = 150 gives 360 - 1.2 * 150 =
					// 180.
					float hue = 360.f - 360.f / viewHue.getMeasuredHeight() * y;
					if (hue == 360.f) hue = 0.f;
					setHue(hue);
					
					// update view
					viewSatBri.setHue(getHue());
					updateHueCursor();
					viewNewColor.setBackgroundColor(getColor());
					updateOverlay();
					return true;
				}
				return false;
			}
		});
		
		if (supportsAlpha) {
			viewAlphaOverlay.setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_MOVE || 
						event.getAction() == MotionEvent.ACTION_DOWN || 
						event.getAction() == MotionEvent.ACTION_UP) {

						float y = event.getY();
						if (y < 0.f) y = 0.f;
						if (y > viewAlphaOverlay.getMeasuredHeight()) {
							y = viewAlphaOverlay.getMeasuredHeight() - 0.001f; // to avoid looping from end to start.
						}
						// The top of the strip is fully opaque and the bottom transparent; with a
						// height of 255, y = 55 gives 255 - 55 = 200.
						int a = Math.round(255.f - ((255.f / viewAlphaOverlay.getMeasuredHeight()) * y));
						setAlpha(a);
						
						// update view
						updateAlphaCursor();
						int col = getColor();
						// The preview puts the new alpha into the top byte over the RGB of the
						// current HSV color; the overlay is not redrawn because it depends only on
						// hue, saturation and value.
						col = a << 24 | (col & 0x00ffffff);
						viewNewColor.setBackgroundColor(col);
						return true;
					}
					return false;
				}
			});
		}

		viewSatBri.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE || 
					event.getAction() == MotionEvent.ACTION_DOWN || 
					event.getAction() == MotionEvent.ACTION_UP) {
				
					float x = event.getX();
					float y = event.getY();
					if (x < 0.f) x = 0.f;
					if (x > viewSatBri.getMeasuredWidth()) x = viewSatBri.getMeasuredWidth();
					if (y < 0.f) y = 0.f;
					if (y > viewSatBri.getMeasuredHeight()) y = viewSatBri.getMeasuredHeight();
					
					// Saturation grows from left to right and value falls from top to bottom; in a
					// 200 by 100 square, x = 50 and y = 25 give saturation 0.25 and value 0.75.
					setSaturation(1.f / viewSatBri.getMeasuredWidth() * x);
					setValue(1.f - (1.f / viewSatBri.getMeasuredHeight() * y));
					
					// update view
					updateSatBriTarget();
					viewNewColor.setBackgroundColor(getColor());
					updateOverlay();
					return true;
				}
				return false;
			}
		});
		
		dialog = new AlertDialog.Builder(context)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// When the listener is null the button does nothing, so onResume and the
					// restoreOverlay flag are skipped.
					if (ColorPickerDialog.this.listener != null) {
						ColorPickerDialog.this.listener.onColorSelected(ColorPickerDialog.this, getColor());
						// dismiss() does not fire the OnCancelListener set below, so the listener
						// receives no onCancel after onColorSelected.
						dialog.dismiss();
						SettingMessag.restoreOverlay = true;
						settingsScreen.onResume();
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (ColorPickerDialog.this.listener != null) {
						// cancel() fires the OnCancelListener below, which tells the listener.
						dialog.cancel();
						// Cancel is fired before dismiss, so onCancel and the OnCancelListener's
						// restoreOverlay flag come first.
						dialog.dismiss();
						SettingMessag.restoreOverlay = true;
						settingsScreen.onResume();
					}
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (ColorPickerDialog.this.listener != null) {
						ColorPickerDialog.this.listener.onCancel(ColorPickerDialog.this);
						SettingMessag.restoreOverlay = true;
					}
				}
			})
			.create();

		// kill all padding from the dialog window
		dialog.setView(view, 0, 0, 0, 0);

		// move cursor & target on first draw
		ViewTreeObserver vto = view.getViewTreeObserver();
		// Measured sizes are still zero until the first layout pass, so the cursors are placed
		// here; the listener removes itself so later layouts don't move them back.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				updateHueCursor();
				if (ColorPickerDialog.this.supportsAlpha) {
					updateAlphaCursor();
				}
				updateSatBriTarget();
				if (ColorPickerDialog.this.supportsAlpha) {
					updateOverlay();
				}
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}

	public void show() {
		dialog.show();
	}

	private void setHue(float hue) {
		currentColorHsv[0] = hue;
	}
	private void setAlpha(int newAlpha) {
		alpha = newAlpha;
	}
	private void setSaturation(float sat) {
		currentColorHsv[1] = sat;
	}	
	private void setValue(float val) {
		currentColorHsv[2] = val;
	}	

	private int getColor() {
		// The HSV color always comes back opaque, so its alpha byte is masked off and replaced;
		// alpha 128 turns RGB 0x336699 into 0x80336699.
		return Color.HSVToColor(currentColorHsv) & 0x00ffffff | (alpha << 24);
	}
	private float getHue() {
		return currentColorHsv[0];
	}	
	private float getAlpha() {
		return alpha;
	}	
	private float getSaturation() {
		return currentColorHsv[1];
	}
	private float getValue() {
		return currentColorHsv[2];
	}

	// The gradient runs from the current opaque color at the top to fully transparent at the
	// bottom, behind the checkered alpha strip.
	private void updateOverlay() {
		 
		GradientDrawable gd = new GradientDrawable(
		        GradientDrawable.Orientation.TOP_BOTTOM,
		        new int[] {Color.HSVToColor(currentColorHsv),0}
		    );
		viewOverlay.setBackgroundDrawable(gd);
	}
	
	protected void updateHueCursor() {
		// This is the inverse of the touch mapping: with a height of 300, hue 90 gives y = 225,
		// and hue 0 gives y = 300, which is moved to 0 so the cursor sits at the top.
		float y = viewHue.getMeasuredHeight() - (getHue() * viewHue.getMeasuredHeight() / 360.f);
	
		// to avoid looping from end to start.
		if (y == viewHue.getMeasuredHeight()) y = 0.f;
		
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewCursor.getLayoutParams();
		// The margins center the cursor on the strip's left edge and vertical position; container
		// padding is subtracted because the margins are measured inside that padding.
		layoutParams.leftMargin = (int) (viewHue.getLeft() - Math.floor(viewCursor.getMeasuredWidth() / 2) - viewContainer.getPaddingLeft());
		layoutParams.topMargin = (int) (viewHue.getTop() + y - Math.floor(viewCursor.getMeasuredHeight() / 2) - viewContainer.getPaddingTop());
		viewCursor.setLayoutParams(layoutParams);
	}	

	protected void updateAlphaCursor() {
		int h = viewAlphaOverlay.getMeasuredHeight();
		// Alpha 255 puts the cursor at the top and 0 at the bottom; with a height of 200, alpha 51
		// gives y = 160.
		float y = h - (getAlpha() * h / 255.f);

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewAlphaCursor.getLayoutParams();
		layoutParams.leftMargin = (int) (viewAlphaOverlay.getLeft() - Math.floor(viewAlphaCursor.getMeasuredWidth() / 2) - viewContainer.getPaddingLeft());
		layoutParams.topMargin = (int) (viewAlphaOverlay.getTop() + y - Math.floor(viewAlphaCursor.getMeasuredHeight() / 2) - viewContainer.getPaddingTop());
		viewAlphaCursor.setLayoutParams(layoutParams);
	}
	
	protected void updateSatBriTarget() {
		// Saturation 0.5 and value 0.25 in a 200 by 100 square give x = 100 and y = 75, where the
		// target is centered.
		float x = getSaturation() * viewSatBri.getMeasuredWidth();
		float y = (1.f - getValue()) * viewSatBri.getMeasuredHeight();

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewTarget.getLayoutParams();
		layoutParams.leftMargin = (int) (viewSatBri.getLeft() + x - Math.floor(viewTarget.getMeasuredWidth() / 2) - viewContainer.getPaddingLeft());
		layoutParams.topMargin = (int) (viewSatBri.getTop() + y - Math.floor(viewTarget.getMeasuredHeight() / 2) - viewContainer.getPaddingTop());
		viewTarget.setLayoutParams(layoutParams);
	}
	// Used only by the OK and Cancel handlers; it has to be assigned before they run with a
	// non-null listener.
	public static SettingMessag settingsScreen;
}
