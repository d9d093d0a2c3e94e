/*
 * Draws a fixed grid chart, with temperature in steps of 5 up the Y axis and hours 0 to 24 in
 * steps of 3 along X. It plots up to four series, each as an outline plus a translucent filled
 * area. setData stores the full list and copies it into areaData. setCurrent then moves the chosen
 * series to index 0, and since drawing goes from the last index down, that series is painted last,
 * on top. arrPaint is indexed by position in areaData, so colours are reassigned whenever the
 * order changes. The view is sized to screen width by ten grid rows.
 */
package com.renletro.myviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.renletro.R;

import java.util.ArrayList;

public class PanelAreaChart extends View {
    private int currentIndex;

    private int ScrWidth, ScrHeight;
    private int lnSpaceX;

    private Paint PaintText = null;
    private Paint[] arrPaint;
    private int lnSpaceY=27;
    private float textSize=22;
    private ArrayList<AreaChartData> defaultData = new ArrayList<AreaChartData>(),
            areaData = new ArrayList<AreaChartData>();

    public PanelAreaChart(Context context, AttributeSet attrs) {
        super(context, attrs);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        ScrWidth=dm.widthPixels;

        lnSpaceY = getResources().getDimensionPixelOffset(R.dimen.lnSpaceY_PanelAreaChart);
        ScrHeight = lnSpaceY * 10;
        // One column is the screen width over 9.5. With width 1080 that is (int) 113.68 = 113 px.
        lnSpaceX=(int) ((float)ScrWidth/9.5);

        // Four paint slots, one per position in areaData.
        arrPaint = new Paint[4];

        PaintText = new Paint();
        PaintText.setAntiAlias(true);

        //获取屏幕适配后的字体大小
        textSize = getResources().getDimension(R.dimen.textsize_tiny_l);

        PaintText.setTextSize(textSize);
    }
    /**
     * 初始化画笔
     */
    private void initPaint() {
        if (areaData != null) {
            Resources res = getResources();
            for (int i = 0; i < areaData.size(); i++) {
                arrPaint[i] = new Paint();
                arrPaint[i].setAntiAlias(true);
                // The stroke width is set on a paint that onDraw also uses for fills; it only
                // affects the outline pass.
                arrPaint[i].setColor(res.getColor(areaData.get(i).colorRes));
                arrPaint[i].setStyle(Paint.Style.FILL);
                arrPaint[i].setStrokeWidth(getResources().getDimension(R.dimen.line_PanelAreaChart));
            }
        }
    }

    private void initColors() {
        if (areaData != null) {
            Resources res = getResources();
            for (int i = 0; i < areaData.size(); i++) {
                // After reordering, the paint at position i takes the colour of the series that
                // now sits at i.
                arrPaint[i].setColor(res.getColor(areaData.get(i).colorRes));
            }
        }
    }

    public void setData(ArrayList<AreaChartData> data) {
        this.defaultData = data;
        areaData.clear();
        areaData.addAll(data);
        initPaint();
        // Reapplies the saved index so the same position stays in front with new data. If the new
        // list is too short, setCurrent does nothing and the given order stays.
        setCurrent(currentIndex);
    }

    public void setCurrent(int index) {
        if (defaultData != null && defaultData.size() > index) {
            areaData.clear();
            areaData.addAll(defaultData);
            // Example: defaultData [A, B, C] with index 2 becomes [A, B], then [C, A, B].
            areaData.remove(index);
            areaData.add(0, defaultData.get(index));
            initColors();
            invalidate();
            // The index is stored only when the reorder actually happened.
            currentIndex = index;
        }
    }

    public int getCurrent(){
        return currentIndex;
    }

    /**
     * 绘制坐标区域
     */
    @SuppressLint("DrawAllocation")
	@Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);

        // The left margin is 0.8 of a column. With width 1080: 1080 / 9.5 * 0.8 = 90.9, stored as
        // 90.
        int startx=(int) ((float)ScrWidth/9.5*0.8);
        //坐标轴原点坐标
        int initX = startx, initY = lnSpaceY*9, startY=lnSpaceY*9;

        // 绘制Y坐标轴及刻度
        int YCount = 9;
        int XCount = 9,i;
        // Each pass moves startY up one row and draws at startY + lnSpaceY. Lines go from the axis
        // (9 rows) up to 2 rows. Labels 5 to 35 sit on rows 8 to 2, and the unit label sits on row
        // 1. startY ends at 0.
        for ( i = 0; i < YCount; i++) {
            startY-=lnSpaceY;
            PaintText.setColor(getResources().getColor(R.color.line_color));
            if(i<YCount-1)
                canvas.drawLine(initX, startY+lnSpaceY, ScrWidth - lnSpaceX / 4, startY+lnSpaceY, PaintText);
            if(i!=0) {
                PaintText.setColor(getResources().getColor(R.color.gray));
                canvas.drawText(i==YCount-1?"\u00b0C":Integer.toString(i * 5), initX - (int) (textSize * 1.5), startY + lnSpaceY + 10, PaintText);
            }
        }

        // 绘制X坐标轴及刻度
        for ( i = 0; i < XCount; i++) {
            startx=initX+lnSpaceX*i;
            PaintText.setColor(getResources().getColor(R.color.line_color));
            // Because startY is 0 after the Y loop, vertical lines run from row 1 down to the
            // axis.
            canvas.drawLine(startx,startY+lnSpaceY, startx, initY, PaintText);
            PaintText.setColor(getResources().getColor(R.color.gray));
            // X labels read 0, 3, ..., 21, and the ninth position reads 24h.
            canvas.drawText(i==XCount-1?"24h":Integer.toString(i*3), lnSpaceX*i + initX -(int)(textSize*0.5), lnSpaceY + initY, PaintText);
        }

        // 绘图
        if (areaData.size() != 0) {
            for ( i = areaData.size() - 1; i >= 0; i--) {
                if (areaData.get(i).data != null) {
                    Path linePath = new Path();
                    linePath.moveTo(initX, initY - areaData.get(i).data[0] * lnSpaceY / 5);
                    // One paint serves both the outline and the fill, so style and alpha are reset
                    // before each pass.
                    arrPaint[i].setStyle(Paint.Style.STROKE);
                    arrPaint[i].setAlpha(255);
                    for (int j = 0; j < XCount; j++) {
                        // The value maps to initY - v * lnSpaceY / 5, so 35 lands two rows down,
                        // on the "35" line. j % length repeats series shorter than nine points.
                        linePath.lineTo(initX + lnSpaceX * j, (int) (initY - areaData.get(i).data[j % areaData.get(i).data.length] * lnSpaceY / 5));
                    }
                    canvas.drawPath(linePath, arrPaint[i]);

                    Path areaPath = new Path();
                    areaPath.moveTo(initX, initY);
                    arrPaint[i].setStyle(Paint.Style.FILL);
                    // The front series at index 0 is filled with alpha 128, more see-through than
                    // the 178 used for the others.
                    arrPaint[i].setAlpha( i == 0 ? 128 : 178);
                    for (int j = 0; j < XCount; j++) {
                        areaPath.lineTo(initX + lnSpaceX * j, (int) (initY - areaData.get(i).data[j % areaData.get(i).data.length] * lnSpaceY / 5));
                        // At the last column the path drops to the axis. The fill then closes it
                        // back to the origin, forming the area under the line.
                        if (j == 8)
                            areaPath.lineTo(initX + lnSpaceX * j, initY);
                    }
                    canvas.drawPath(areaPath, arrPaint[i]);
                }
            }
        }
    }

    /**
     * 确定绘制区域的大小
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored and the view always takes the size set in the constructor.
        setMeasuredDimension(ScrWidth, ScrHeight);
    }

    /**
     * Holds one series: its values, read directly by the chart, and a colour resource id that is
     * resolved when paints are built.
     */
    public static class AreaChartData {
        float[] data;
        int colorRes;

        public AreaChartData(float[] data, int colorRes) {
            this.data = data;
            this.colorRes = colorRes;
        }
    }
}
