/*
 * Draws a filled-and-stroked figure of two arms that run from an apex circle out to hooked tips
 * above and below it, in a fixed 200-pixel square. directionSelected rebuilds the path for the
 * chosen shape and schedules a redraw. onDraw rotates the canvas only when the direction is 1. The
 * angle callback leaves every field unchanged, so what is drawn depends on the direction field
 * alone.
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
import android.view.View;

import com.belnonex.cooljitsu.Utils.FanDirectionContract;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.fglair.R;

/**
 * View for FanSettings with Arc Arrows
 */
public class FanSettingsArrowArc extends View implements FanDirectionContract {

    FujitsuDataModel dataModel;
    Paint linePaint;
    Path linePath;
    int direction=0;
    /**
     * Set to false here and not read by any code in this class.
     */
    Boolean directionApplied=false;
    Matrix matrix;

    public FanSettingsArrowArc(Context context) {
        super(context);
        matrix=new Matrix();
        init(direction);
    }

    public FanSettingsArrowArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        matrix=new Matrix();
        init(direction);
    }


    public FanSettingsArrowArc(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        matrix=new Matrix();
        init(direction);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FanSettingsArrowArc(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        matrix=new Matrix();
        init(direction);
    }

    @Override
    public void directionSelected(int position) {
        direction=position;
        init(position);
        invalidate();
    }

    @Override
    public void angleSelected(Float angle) {

    }

    // Override onMeasure to set the proper width and height of the view
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //Need to set height and width manually
        setMeasuredDimension(200, 200);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(direction==1){
            matrix.setRotate(270f, 100f, 100f);
            canvas.concat(matrix);
        }
        canvas.drawPath(linePath, linePaint);
    }

    /**
     * Each shape is one polyline. It runs from the apex to the upper tip, makes a 5-pixel hook,
     * and returns to the apex. It then goes to the lower tip and its hook, and a radius-10 circle
     * marks the apex. Direction 0 puts the apex at (180,100) near the right edge. The other shape
     * is the same figure moved 80 left, so its apex sits on the rotation pivot.
     */
    private void init(int direction)
    {
        linePaint= new Paint();
        linePaint.setColor(getColor());
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(10f);
        if(direction==0) {
            linePath = new Path();
            linePath.moveTo(180f, 100f);
            linePath.lineTo(130, 10);
            linePath.lineTo(135, 10);
            linePath.lineTo(135, 15);
            linePath.lineTo(130, 10);
            linePath.lineTo(180, 100);
            linePath.lineTo(130, 190);
            linePath.lineTo(135, 190);
            linePath.lineTo(135, 185);
            linePath.lineTo(130, 190);
            linePath.addCircle(180f, 100, 10, Path.Direction.CW);
            linePath.close();
        }else
        {
            linePath = new Path();
            linePath.moveTo(100f, 100f);
            linePath.lineTo(50, 10);
            linePath.lineTo(55, 10);
            linePath.lineTo(55, 15);
            linePath.lineTo(50, 10);
            linePath.lineTo(100, 100);
            linePath.lineTo(50, 190);
            linePath.lineTo(55, 190);
            linePath.lineTo(55, 185);
            linePath.lineTo(50, 190);
            linePath.addCircle(100f, 100, 10, Path.Direction.CW);
            linePath.close();
        }
    }

    /**
     * A resource color that resolves to 0, which is transparent, falls back to the fixed hex
     * color.
     */
    private int getColor() {
        int color=0;
        if(getResources().getColor(R.color.grey_black_1000)!=0)
            color=getResources().getColor(R.color.grey_black_1000);
        else
            color=Color.parseColor("#0071B5");
        return color;
    }
}
