/*
 * Draws a filled banner: a rectangle across the full width, rectHeight tall, with a downward
 * triangle below it whose tip sits at the horizontal centre, triangleHeight further down. Every
 * constructor goes through sharedInit, which fixes the fill colour once. It uses the program's
 * primary colour, or the accent colour in the layout editor preview or when the program colour is
 * white. Both heights start at 0, so nothing shows until the setters are called.
 */
package com.belnobex.loyaledge.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.belnobex.loyaledge.R;
import com.belnobex.loyaledge.persistence.LocalPersistence;

public class HeaderView extends View {

    private Paint paint;
    private int rectHeight, triangleHeight;
    private RectF rect;
    private Path rectPath;
    private Path trianglePath;

    public HeaderView(Context context) {
        super(context);
        sharedInit(null);
    }

    public HeaderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        sharedInit(attrs);
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        sharedInit(attrs);
    }

    private void sharedInit(AttributeSet attrs) {
        int color;
        // In the layout editor preview the accent colour is used and LocalPersistence is not read.
        if (isInEditMode()) {
            color = ContextCompat.getColor(getContext(), R.color.colorAccent);
        } else {
            color = LocalPersistence.getProgram(getContext()).getPrimaryColor();
            // White means no colour is set, so a white program colour also falls back to the
            // accent colour.
            if( color == Color.WHITE ){
                color = ContextCompat.getColor(getContext(), R.color.colorAccent);
            }
        }

        rectPath = new Path();
        rect = new RectF();
        trianglePath = new Path();

        // The colour is fixed here, so a later change to the program colour needs a new view.
        paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    protected void onDraw(Canvas canvas) {
        // start from empty paths so shapes from earlier draws don't pile up
        rectPath.reset();
        trianglePath.reset();
        // Example: width 400, rectHeight 100 and triangleHeight 40 give a rectangle from (0,0) to
        // (400,100) and a triangle through (0,100), (200,140) and (400,100).
        rect.left = 0;
        rect.top = 0;
        rect.right = getWidth();
        rect.bottom = getRectHeight();
        rectPath.addRect(rect, Path.Direction.CW);
        trianglePath.moveTo(0, getRectHeight());
        // Integer division puts the tip at 200 for a width of 401.
        trianglePath.lineTo(getWidth()/2, getRectHeight() + getTriangleHeight());
        trianglePath.lineTo(getWidth(), getRectHeight());
        trianglePath.close();
        // Merging the triangle into the rectangle path draws both shapes with a single drawPath
        // call.
        rectPath.addPath(trianglePath);
        canvas.drawPath(rectPath, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The sizes are taken from the specs whatever their mode, so the measured height does not
        // follow from rectHeight and triangleHeight.
        final int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);

        //MUST call this
        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    public int getRectHeight() {
        return rectHeight;
    }

    /**
     * Nothing is redrawn here; the new height appears on the next draw.
     */
    public void setRectHeight(int rectHeight) {
        this.rectHeight = rectHeight;
    }

    public int getTriangleHeight() {
        return triangleHeight;
    }

    public void setTriangleHeight(int triangleHeight) {
        this.triangleHeight = triangleHeight;
    }
}
