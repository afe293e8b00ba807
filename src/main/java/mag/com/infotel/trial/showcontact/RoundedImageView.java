/*
 * Draws its drawable's bitmap as a circle inside a light grey ring with a soft shadow. onMeasure
 * fixes innerWidth, which onDraw uses for both the circle's centre and its radius. The drawable
 * must be a BitmapDrawable, because onDraw casts it.
 */
package mag.com.infotel.trial.showcontact;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

public class RoundedImageView extends AppCompatImageView {

    private Bitmap bitmap;
    private BitmapShader shader;
    private Paint bitmapPaint;
    private Paint borderPaint;
    private int borderWidth = 4;

    private int innerHeight;
    private int innerWidth;

    /**
     * EXACTLY and AT_MOST (wrap_content) take the given size; UNSPECIFIED falls back to the
     * previous innerWidth, which is 0 on the first pass.
     */
    private int measureDimension(int measureSpecification) {
        int measurement;
        final int mode = MeasureSpec.getMode(measureSpecification);
        final int size = MeasureSpec.getSize(measureSpecification);

        switch (mode) {
            case MeasureSpec.EXACTLY:
            case MeasureSpec.AT_MOST:
                measurement = size;
                break;
            default:
                measurement = innerWidth;
        }

        return measurement;
    }

    /**
     * The fallback argument is not read; unspecified mode uses the previous innerHeight. Two
     * pixels are always added, so an AT_MOST height of 100 measures 102.
     */
    private int measureDimensionFallback(int measureSpecification, int fallback) {
        int measurement;
        final int mode = MeasureSpec.getMode(measureSpecification);
        final int size = MeasureSpec.getSize(measureSpecification);

        switch (mode) {
            case MeasureSpec.EXACTLY:
            case MeasureSpec.AT_MOST:
                measurement = size;
                break;
            default:
                measurement = innerHeight;
        }

        return measurement + 2;
    }

    private void initPaints() {
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);

        borderPaint = new Paint();
        // The colour is set after borderPaint exists so that setBorderColor's null check passes.
        setBorderColor(0xffd9d9d9);
        borderPaint.setAntiAlias(true);

        // A software layer is used because the shadow layer set below is drawn on a circle, not on
        // text.
        setLayerType(View.LAYER_TYPE_SOFTWARE, borderPaint);

        setBorderWidth(2);
        borderPaint.setShadowLayer(4.0f, 0.0f, 0.0f, 0xaaeeeeee);
    }

    private void updateBitmap() {
        BitmapDrawable b = (BitmapDrawable) getDrawable();
        // A null drawable leaves the previously captured bitmap in place.
        if (b == null) {
            return;
        }

        bitmap = b.getBitmap();
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        updateBitmap();

        int availableWidth = canvas.getWidth();
        int availableHeight = canvas.getHeight();
        if (bitmap == null || availableWidth <= 0 || availableHeight <= 0) {
            return;
        }

        // The bitmap is stretched to the full canvas on every draw, so the clamped shader maps the
        // whole image under the circle.
        shader = new BitmapShader(Bitmap.createScaledBitmap(bitmap, canvas.getWidth(), canvas.getHeight(), false),
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        bitmapPaint.setShader(shader);
        // The centre uses innerWidth for both axes; with width 100 and border 2, innerWidth is 96
        // and the centre is (50, 50).
        int left = borderWidth + (innerWidth / 2);
        int top = borderWidth + (innerWidth / 2);
        // Ring radius is 50 - 4 = 46 and image radius is 48 - 4 = 44, leaving a ring as wide as
        // borderWidth.
        canvas.drawCircle(left, top, borderWidth + (innerWidth / 2) - 4.0f, borderPaint);
        canvas.drawCircle(left, top, (innerWidth / 2) - 4.0f, bitmapPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureDimension(widthMeasureSpec);
        int height = measureDimensionFallback(heightMeasureSpec, widthMeasureSpec);

        // The border width in effect at measure time is the one that sizes the inner circle.
        innerWidth = width - (borderWidth * 2);
        innerHeight = height - (borderWidth * 2);

        setMeasuredDimension(width, height);
    }

    public void setBorderColor(int borderColor) {
        if (borderPaint != null) {
            borderPaint.setColor(borderColor);
        }

        invalidate();
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        // Only redraws; innerWidth keeps the old border until the next measure pass.
        invalidate();
    }

    public RoundedImageView(Context context) {
        super(context);
        initPaints();
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

}
