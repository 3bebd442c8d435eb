/*
 * A TextView that draws its text turned a quarter turn, reading top to bottom or bottom to top,
 * unless its gravity asks for normal horizontal text. The constructor reads gravity once to fix
 * the direction. onMeasure measures the text lying flat with width and height swapped, and onDraw
 * rotates the canvas to match.
 */
package eu.ralvavik.edgesenseplus.sidepanel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;

public class VerticalTextView extends AppCompatTextView {
    final boolean horizontal;
    final boolean topToBottom;

    public VerticalTextView(Context context) {
        this(context, null);
    }

    public VerticalTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        int gravity = getGravity();
        // Horizontal mode applies only when the horizontal bits equal FILL_HORIZONTAL exactly;
        // CENTER_HORIZONTAL, for example, stays vertical.
        this.horizontal = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.FILL_HORIZONTAL;
        if (this.horizontal) {
            this.topToBottom = false;
        } else if (!Gravity.isVertical(gravity) || (gravity & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.BOTTOM) {
            this.topToBottom = true;
        } else {
            this.topToBottom = false;
            setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
        }
    }

    protected void onDraw(Canvas canvas) {
        if (this.horizontal) {
            super.onDraw(canvas);
            return;
        }
        // super.onDraw is skipped, so the paint's color and drawable state are set here and only
        // the text layout is drawn.
        TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();
        canvas.save();
        float degrees;
        if (this.topToBottom) {
            // Moving the origin to the top-right corner before a 90° turn makes the text run down
            // the view; the other branch starts at the bottom-left and turns -90° so it runs up.
            canvas.translate(getWidth(), 0.0f);
            degrees = 90.0f;
        } else {
            canvas.translate(0.0f, getHeight());
            degrees = -90.0f;
        }
        canvas.rotate(degrees);
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        getLayout().draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.horizontal) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // The specs are passed swapped so the text is measured lying flat; a result of 200 wide by
        // 40 tall is then reported as 40 wide by 200 tall.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }
}
