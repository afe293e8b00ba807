package mag.com.infotel.trial.setting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Saturation / value square of ColorPickerDialog for the current hue. Saturation runs from 0 at
 * the left edge to 1 at the right, value from 1 at the top to 0 at the bottom, which is the
 * mapping the dialog's touch handler uses (saturation = x / width, value = 1 - y / height).
 */
public class AmbilWarnaSquare extends View {

    private final Paint paint = new Paint();

    /**
     * Hue, saturation and value of the colour at the right top corner: the pure hue.
     */
    private final float[] hueColor = {0.f, 1.f, 1.f};

    public AmbilWarnaSquare(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Hardware drawing does not compose two shaders of the same kind before API 28, so this
        // view is drawn in software.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Sets the hue in degrees (0 to 360) and redraws the square for it.
     */
    public void setHue(float hue) {
        hueColor[0] = hue;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getMeasuredWidth();
        float height = getMeasuredHeight();
        // Top to bottom: white to black gives the value. Left to right: white to the pure hue
        // gives the saturation. Multiplying the two yields the colour of each point.
        Shader valueShader = new LinearGradient(0.f, 0.f, 0.f, height,
                0xffffffff, 0xff000000, Shader.TileMode.CLAMP);
        Shader saturationShader = new LinearGradient(0.f, 0.f, width, 0.f,
                0xffffffff, Color.HSVToColor(hueColor), Shader.TileMode.CLAMP);
        paint.setShader(new ComposeShader(valueShader, saturationShader,
                PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(0.f, 0.f, width, height, paint);
    }
}
