/*
 * Draws one filled shape sized in dp. The size is turned into pixels once, onMeasure reports that
 * square whatever the parent asks, and onDraw picks the figure from shapeType and draws it with
 * the shared paint.
 */
package io.draveza.service.main.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A solid shape of the debug overlay: 1 circle, 2 ring, 3 rounded square, 4 square.
 */
public class ShapeView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int shapeType = 1;
    private int sizePx;

    public ShapeView(Context context) {
        super(context);
        setSize(40);
    }

    public void setShapeType(int shapeType) {
        this.shapeType = shapeType;
    }

    /** The size in dp. */
    public void setSize(int sizeDp) {
        sizePx = (int) (sizeDp * getResources().getDisplayMetrics().density);
        requestLayout();
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(sizePx, sizePx);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = sizePx / 2f;
        // Values other than 2, 3 or 4 fall to the default full circle.
        switch (shapeType) {
            case 2:
                paint.setStyle(Paint.Style.STROKE);
                // At 40 dp and density 2, sizePx is 80, so a 10 px stroke centred on radius 30
                // spans 25 to 35 px and stays inside the square.
                paint.setStrokeWidth(sizePx / 8f);
                canvas.drawCircle(half, half, half - sizePx / 8f, paint);
                // The paint is shared across draws, so the style goes back to FILL; otherwise
                // every later shape would be drawn as an outline.
                paint.setStyle(Paint.Style.FILL);
                break;
            case 3:
                canvas.drawRoundRect(0, 0, sizePx, sizePx, sizePx / 5f, sizePx / 5f, paint);
                break;
            case 4:
                canvas.drawRect(0, 0, sizePx, sizePx, paint);
                break;
            default:
                canvas.drawCircle(half, half, half, paint);
                break;
        }
    }
}
