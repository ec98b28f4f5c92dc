/*
 * Draws a small arrow-with-circle figure as a stroked path, rotated about a fixed pivot by an
 * angle kept separately for each of two directions. Callers use the direction contract in order.
 * directionSelected stores the direction, rebuilds the path for that shape and schedules a redraw.
 * angleSelected then writes into the angle field of whichever direction is current. Each onDraw
 * turns the canvas by that angle before drawing the path.
 */
package com.belnonex.cooljitsu.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.belnonex.cooljitsu.Utils.FanDirectionContract;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.fglair.R;

public class FanSettingsArrow extends View implements FanDirectionContract{
    Paint linePaint;
    Path linePath;
    Matrix matrix;
    Matrix auxMatrix;
    FujitsuDataModel dataModel;
    Context context;
    /**
     * Degrees used while the direction is not 1; angleSelected with null restores this same -50.
     */
    Float horizontalAngle=-50f;
    /**
     * Degrees used while the direction is exactly 1; it starts at 220, but angleSelected with null
     * sets 320 instead.
     */
    Float verticalAngle=220f;
    /**
     * 0 builds the horizontal shape in init and any other value builds the vertical one, while
     * onDraw picks the vertical angle and pivot only for exactly 1.
     */
    int direction=0;
    boolean directionApplied=false;
    public FanSettingsArrow(Context context) {
        super(context);
        this.context=context;
        matrix=new Matrix();
        auxMatrix=new Matrix();
        init(direction);
        postInvalidate();
    }

    /**
     * Creates a new paint and path on each call, so a direction change replaces the figure rather
     * than adding to it. The horizontal shape is a shaft from x 70 to 30 on y 50, barbs from x 25
     * to (40,60) and (40,40), and a radius-10 circle at (90,50). The vertical shape is a similar
     * figure further left with shorter barbs.
     */
    private void init(int direction) {
        linePaint= new Paint();
        linePaint.setColor(getColor());
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(5f);
        //to draw Horizontal grill flipper control
        if(direction==0) {
            linePath = new Path();
            linePath.moveTo(70f, 50f);
            linePath.lineTo(30f, 50f);
            linePath.moveTo(25f, 50f);
            linePath.lineTo(40f, 60f);
            linePath.lineTo(25f, 50f);
            linePath.lineTo(40f, 40f);
            linePath.lineTo(25f, 50f);
            linePath.addCircle(90f, 50f, 10f, Path.Direction.CW);
            linePath.close();
        }else {
            //to draw Vertical grill flipper control
            linePath = new Path();
            linePath.moveTo(50f, 50f);
            linePath.lineTo(10f, 50f);
            linePath.moveTo(5f, 50f);
            linePath.lineTo(15f, 60f);
            linePath.lineTo(5f, 50f);
            linePath.lineTo(15f, 40f);
            linePath.lineTo(5f, 50f);
            linePath.addCircle(70f, 50f, 10f, Path.Direction.CW);
            linePath.close();
        }
    }

    public FanSettingsArrow(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        matrix=new Matrix();
        auxMatrix=new Matrix();
        init(direction);
        postInvalidate();
    }

    public FanSettingsArrow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context=context;
        matrix=new Matrix();
        auxMatrix=new Matrix();
        init(direction);
        postInvalidate();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FanSettingsArrow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context=context;
        matrix=new Matrix();
        auxMatrix=new Matrix();
        init(direction);
        postInvalidate();
    }

    /**
     * Uses the resource color unless it resolves to 0, which is fully transparent; in that case it
     * uses the fixed hex color.
     */
    private int getColor() {
        int color=0;
        if(context.getResources().getColor(R.color.grey_black_1000)!=0)
            color=context.getResources().getColor(R.color.grey_black_1000);
        else
         color=Color.parseColor("#0071B5");
        return color;
    }

    /**
     * Returns the view width plus the left padding as a float, and logs the value.
     */
    private float getXpos() {
        Float x=Float.valueOf(getWidth());
        x=x+getPaddingLeft();
        Log.e("X pos ",String.valueOf(x));
        return x;
    }
    private float getYPos() {
        Float y=Float.valueOf(getHeight());
        y=y+getPaddingTop();
        Log.e("Y pos ",String.valueOf(y));
        return y;
    }
    // Override onMeasure to set the proper width and height of the view
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //Need to set height and width manually
        setMeasuredDimension(150, 150);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(direction==1) {
            matrix.setRotate(verticalAngle, 85f, 50f);
            canvas.concat(matrix);
        }else
        {
            matrix.setRotate(horizontalAngle, 65f, 50f);
            canvas.concat(matrix);
        }
        canvas.drawPath(linePath, linePaint);
    }

    @Override
    public void directionSelected(int position) {
        direction=position;
        init(position);
        invalidate();
    }

    @Override
    public void angleSelected(Float angle) {
        if(direction==0) {
            if(angle==null)
                horizontalAngle=-50f;
            else
                horizontalAngle=angle;
        }    else {
            if(angle==null)
                verticalAngle = 320f;
            else
                verticalAngle = angle;
        }
        invalidate();
    }
}
