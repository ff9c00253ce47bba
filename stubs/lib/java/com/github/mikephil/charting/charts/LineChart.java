package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/**
 * Stand-in for MPAndroidChart 2.x's LineChart: only the members this app calls; a plain View that
 * keeps what it is given and draws it simply: each set as a polyline (straight segments) with its
 * points, values, optional fill, the x labels, a legend line and the description text. The y
 * range is the left axis' min/max where set, else the data's; the y axes themselves are not drawn.
 */
public class LineChart extends View {

    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String description = "";
    private int descriptionColor = Color.BLACK;
    private LineData data;

    /**
     * Nothing here handles touch: the library's chart drags, zooms and highlights on its own,
     * while this View reacts to touches only through listeners the app attaches.
     */
    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setDescriptionColor(int descriptionColor) {
        this.descriptionColor = descriptionColor;
    }

    public void setData(LineData data) {
        this.data = data;
    }

    public LineData getData() {
        return data;
    }

    /** The largest y value over every entry of every set; 0 when there is none. */
    public float getYMax() {
        boolean found = false;
        float max = 0f;
        if (data != null) {
            for (ILineDataSet set : data.getDataSets()) {
                for (Entry e : set.getYVals()) {
                    if (!found || e.getVal() > max) {
                        max = e.getVal();
                        found = true;
                    }
                }
            }
        }
        return max;
    }

    private float getYMin() {
        boolean found = false;
        float min = 0f;
        for (ILineDataSet set : data.getDataSets()) {
            for (Entry e : set.getYVals()) {
                if (!found || e.getVal() < min) {
                    min = e.getVal();
                    found = true;
                }
            }
        }
        return min;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float text = 10 * density;
        float row = text * 1.5f;
        paint.setTextSize(text);
        boolean labelsAtBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float left = text;
        float right = getWidth() - text;
        float top = text + row + (labelsAtBottom ? 0 : row);
        float bottom = getHeight() - text - row - (labelsAtBottom ? row : 0);

        // With no data set, this stub draws only the description, while the library shows its
        // no-data text instead.
        if (data != null) {
            List<String> xVals = data.getXVals();
            int n = xVals.size();
            float min = Float.isNaN(axisLeft.getAxisMinValue()) ? getYMin() : axisLeft.getAxisMinValue();
            float max = Float.isNaN(axisLeft.getAxisMaxValue()) ? getYMax() : axisLeft.getAxisMaxValue();
            if (max <= min) {
                max = min + 1;
            }
            float stepX = n > 1 ? (right - left) / (n - 1) : 0;

            // x 轴线、网格与标签
            float axisY = labelsAtBottom ? bottom : top;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0);
            paint.setColor(xAxis.getAxisLineColor());
            canvas.drawLine(left, axisY, right, axisY, paint);
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < n; i += xAxis.getLabelsToSkip() + 1) {
                float x = n > 1 ? left + i * stepX : (left + right) / 2;
                if (xAxis.isDrawGridLinesEnabled()) {
                    paint.setColor(xAxis.getAxisLineColor());
                    canvas.drawLine(x, top, x, bottom, paint);
                }
                Paint.Align align = Paint.Align.CENTER;
                if (xAxis.isAvoidFirstLastClippingEnabled() && n > 1 && i == 0) {
                    align = Paint.Align.LEFT;
                } else if (xAxis.isAvoidFirstLastClippingEnabled() && n > 1 && i == n - 1) {
                    align = Paint.Align.RIGHT;
                }
                paint.setTextAlign(align);
                paint.setColor(xAxis.getTextColor());
                canvas.drawText(xVals.get(i), x, labelsAtBottom ? axisY + row : axisY - text / 2, paint);
            }

            // 数据集：填充、折线、圆点、数值
            for (int s = 0; s < data.getDataSets().size(); s++) {
                ILineDataSet set = data.getDataSets().get(s);
                List<Entry> entries = set.getYVals();
                if (entries.isEmpty()) {
                    continue;
                }
                Path line = new Path();
                float firstX = 0, lastX = 0;
                for (int j = 0; j < entries.size(); j++) {
                    Entry e = entries.get(j);
                    float x = n > 1 ? left + e.getXIndex() * stepX : (left + right) / 2;
                    float y = bottom - (e.getVal() - min) / (max - min) * (bottom - top);
                    if (j == 0) {
                        line.moveTo(x, y);
                        firstX = x;
                    } else {
                        line.lineTo(x, y);
                    }
                    lastX = x;
                }
                // The fill uses the line colour at a fixed alpha of 85 here, where the library
                // uses the set's own fill colour and fill alpha.
                if (set.isDrawFilledEnabled()) {
                    Path fill = new Path(line);
                    fill.lineTo(lastX, bottom);
                    fill.lineTo(firstX, bottom);
                    fill.close();
                    Drawable drawable = set.getFillDrawable();
                    if (drawable != null) {
                        canvas.save();
                        canvas.clipPath(fill);
                        drawable.setBounds((int) left, (int) top, (int) right, (int) bottom);
                        drawable.draw(canvas);
                        canvas.restore();
                    } else {
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(set.getColor());
                        paint.setAlpha(85);
                        canvas.drawPath(fill, paint);
                    }
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(set.getLineWidth() * density);
                paint.setColor(set.getColor());
                canvas.drawPath(line, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextAlign(Paint.Align.CENTER);
                ValueFormatter formatter = set.getValueFormatter();
                for (Entry e : entries) {
                    float x = n > 1 ? left + e.getXIndex() * stepX : (left + right) / 2;
                    float y = bottom - (e.getVal() - min) / (max - min) * (bottom - top);
                    paint.setColor(set.getCircleColor());
                    // Circles have a fixed radius of 3 dp with a 1.5 dp hole here, while the
                    // library takes the radius from the data set.
                    canvas.drawCircle(x, y, 3 * density, paint);
                    paint.setColor(set.getCircleColorHole());
                    canvas.drawCircle(x, y, 1.5f * density, paint);
                    paint.setColor(set.getValueTextColor());
                    String value = formatter != null
                            ? formatter.getFormattedValue(e.getVal(), e, s, viewPortHandler)
                            : String.valueOf(e.getVal());
                    canvas.drawText(value, x, y - 5 * density, paint);
                }
            }

            // 图例
            float legendX = left;
            float legendY = getHeight() - text;
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.LEFT);
            for (ILineDataSet set : data.getDataSets()) {
                paint.setColor(set.getColor());
                if (legend.getForm() == Legend.LegendForm.CIRCLE) {
                    canvas.drawCircle(legendX + text / 2, legendY - text / 3, text / 2, paint);
                } else {
                    canvas.drawRect(legendX, legendY - text, legendX + text, legendY, paint);
                }
                legendX += text * 1.5f;
                paint.setColor(legend.getTextColor());
                String label = set.getLabel() == null ? "" : set.getLabel();
                canvas.drawText(label, legendX, legendY, paint);
                legendX += paint.measureText(label) + text;
            }
        }

        // 描述文字
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setColor(descriptionColor);
        canvas.drawText(description == null ? "" : description, getWidth() - text, getHeight() - text, paint);
    }
}
