/*
 * Fetches power readings for the devices listed in the "macs" extra, adds up the readings that
 * share a timestamp across devices, and draws a window of at most SHOW consecutive points on a
 * line chart. A request starts on each onResume unless one is still pending (isSeek). Its
 * callbacks fill hashMap and the sorted key array, then set count and end and redraw through
 * getChart. end is the index of the rightmost shown point, and getStart derives the left edge from
 * it. A horizontal drag, fed through the GestureDetector, moves end relative to preEnd, which is
 * saved on touch-down. An end of -2 marks the state before any data has arrived.
 */
package com.bravavex.intelligentpow.UI;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.tool.BaseAppCompatActivity;
import com.bravavex.intelligentpow.tool.HttpAPI;
import com.bravavex.intelligentpow.tool.HttpRestClient;
import com.bravavex.intelligentpow.tools.LogUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 功率曲线
 */
public class PowerAty extends BaseAppCompatActivity implements View.OnTouchListener, GestureDetector.OnGestureListener {
    /**
     * Maps a timestamp in milliseconds to the summed power of all devices at that moment; it is
     * cleared on every response.
     */
    private HashMap<Long, Integer> hashMap;

    //原始数据集合的位置
    private int end;//结束点位置
    /**
     * onScroll offsets from this value rather than from the current end, so a drag is measured
     * from where it began and not added up once per scroll event.
     */
    private int preEnd;//上一次结束点记录

    //实例
    private LineChart mChart;
    /**
     * Receives every chart touch through onTouch and calls back onDown and onScroll below.
     */
    private GestureDetector detector;

    //数据获取控制
    private boolean isNet, isFail, isSeek;//isNet网络连接控制；isFail数据获取判断;isSeek数据请求判断

    //显示的最大数量
    private static final int SHOW = 21;
    //宽度，移动距离
    private static final int MOVE_MAX = 300; //平移距离
    /**
     * Screen width in pixels, used to scale a drag so that a full-width drag moves MOVE_MAX
     * points.
     */
    private int width;

    //数据的数量
    private int count;

    //生命周期控制
    private boolean isResume;

    //时间的key
    private Object[] key;

    /**
     * Sorted timestamps; index i here is the data index that end, getStart and the chart entries
     * refer to.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // renderChart has to run after mChart is looked up, since it sets end to -2 and draws the
        // empty loading chart; isSeek is false so the first onResume fetches.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_power);

        //获取屏幕的宽度
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;

        //初始化Toolbar
        initToolbar();
        title.setText("功率曲线");

        //初始化，数据集合
        hashMap = new HashMap<>();

        //实例化
        detector = new GestureDetector(this);//滑动手势
        mChart = (LineChart) findViewById(R.id.chart);

        //设置滑动监听
        mChart.setOnTouchListener(this);

        //设置图表的基本信息
        renderChart();

        isSeek = false;//初始化
    }

    //结束点位置的最大、最小值
    private int getEndMax() {
        // Last data index, or -1 when no data is loaded.
        return count - 1;
    }

    private int getEndMin() {
        // Smallest end that still leaves room for a full window, e.g. count 50 gives 20 (points
        // 0..20); count 10 gives 9, equal to getEndMax, so a short series cannot scroll.
        return count > SHOW ? SHOW - 1 : count - 1;
    }

    //绘制图表开始点
    private int getStart() {
        // Example: end 30 gives 10, so points 10..30 (21 of them) are shown; end 5 gives 0. For
        // end -1 or -2 it returns 0 and getChart's loop runs zero times.
        return end > (SHOW - 1) ? end - SHOW + 1 : 0;
    }

    //服务器获取数据
    private void getData() {
        // Setting this before posting stops an onResume that happens while the reply is pending
        // from starting a second request.
        isSeek = true;//在网络请求之前标记为请求中
        //参数设置
        final String macs = getIntent().getExtras().getString("macs");
        Map<String, Object> params = new HashMap<>();
        params.put("deviceId", macs);
        params.put("type", "1");//请求类型
        params.put("style", "1");//请求分类
        HttpRestClient.post(this, HttpAPI.electricity(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Cleared first so repeated refreshes replace the data instead of adding to it.
                hashMap.clear();
                if (response != null&& response.has("data")) {
                    try {
                        //获取该房间下设备mac的集合
                        JSONArray jsonArrayMacs = new JSONArray(macs);
                        //记录每个房间的分段求和数据
                        for (int i = 0; i < jsonArrayMacs.length(); i++) {
                            //获取json数据
                            JSONArray jsonArray = response.getJSONObject("data").getJSONArray(jsonArrayMacs.getString(i));

                            //用于装载去重之后的数据数据
                            HashMap<Long, Integer> mHashMap = new HashMap<>();
                            //将json的数据加入到mHashMap里面
                            for (int j = 0; j < jsonArray.length(); j++) {
                                // Each element is a [timestamp, power] pair; a timestamp repeated
                                // within one device keeps its last value, because put overwrites.
                                mHashMap.put(jsonArray.getJSONArray(j).getLong(0), jsonArray.getJSONArray(j).getInt(1));

                                // The merge runs once, on the last element, so a device with an
                                // empty array adds nothing. Example: device A reports 100 W and
                                // device B 50 W at the same time, giving 150 there.
                                if (j == jsonArray.length()-1){//循环结束后，将mHashMap的数据添加到已有的数据里面
                                    for (long l : mHashMap.keySet()){
                                        //如果已经存在，则进行叠加
                                        if (hashMap.containsKey(l)){
                                            hashMap.put(l,mHashMap.get(l) + hashMap.get(l));
                                        }else {//如果不存在，则new一个
                                            hashMap.put(l,mHashMap.get(l));
                                        }
                                    }
                                }
                            }
                        }
                        //时间key排序
                        key = hashMap.keySet().toArray();
                        // Long keys sort in their natural order, so key runs from oldest to
                        // newest.
                        Arrays.sort(key);
                        isFail = false;//获取数据成功
                    } catch (JSONException e) {
                        // On a parse error the data is emptied, so count becomes 0 below and
                        // nothing is plotted.
                        isFail = true;
                        hashMap.clear();
                    }
                } else {
                    isFail = true;
                }
                //网络请求判断
                isNet = true;//网络请求成功


                //初始化图表数据
                isSeek = false;
                // end starts at the newest point, so each load shows the latest SHOW readings.
                count = hashMap.size();
                end = count - 1;
                getChart();
                getChart();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // With isNet false, getChart picks between the two network messages using
                // MainAty.isNet.
                hashMap.clear();

                isNet = false;//网络请求失败

                isSeek = false;
                count = hashMap.size();
                end = count - 1;
                getChart();
            }

            // A reply that is no JSON object (an error page, an array) ends the request the same way,
            // so the chart is not left loading and the next resume asks again
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                // An array error body is treated as a plain failure.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // Passing null makes the object handler take its isFail branch, so an array reply
                // shows the fetch-failed message.
                onSuccess(statusCode, headers, (JSONObject) null);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops getChart from invalidating the chart while the activity is in the background.
        isResume = false;
    }

    //界面重新加载数据
    @Override
    public void onResume() {
        super.onResume();

        isResume = true;
        if (!isSeek) {//如果isSeek是false为没有进行网络请求，开始网络请求，如果是true，即处在网络请求中，不进行请求，否则，后台会有多次网络请求叠加
            //服务器获取数据
            getData();
        }
    }

    //绘制背景
    private void renderChart() {

        // Both Y axes are hidden; values appear through the per-point labels formatted below.
        mChart.getAxisLeft().setEnabled(false);
        mChart.getAxisRight().setEnabled(false);


        mChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        mChart.getXAxis().setDrawGridLines(false);
        mChart.getXAxis().setTextColor(Color.WHITE);

        mChart.getXAxis().setAxisLineColor(Color.parseColor("#80FFFFFF"));//坐标轴颜色
        mChart.getXAxis().setAvoidFirstLastClipping(true);//是否避免坐标轴上最后一个标签的截断

        mChart.setDescriptionColor(Color.WHITE);
        Legend l = mChart.getLegend();
        l.setForm(Legend.LegendForm.CIRCLE);
        l.setTextColor(Color.parseColor("#A0FFFFFF"));


        // -2 marks that nothing is loaded yet: getChart then draws no points and shows the loading
        // text, and onScroll ignores drags while preEnd holds -2.
        end = -2;
        getChart();
    }

    //绘制图表
    private void getChart() {

        //x轴时间集合
        ArrayList<String> mxVals = new ArrayList<>();
        //y轴数据集合
        ArrayList<Entry> myVals = new ArrayList<>();

        //x轴时间格式定义
        SimpleDateFormat sdf = new SimpleDateFormat("y-M-d H:mm");

        //添加数据
        for (int i = getStart(); i <= end; i++) {
            // DateFormat.format accepts a Long holding epoch milliseconds.
            String sDateTime = sdf.format(key[i]);
            // Drops the first two characters, so a four-digit year becomes two digits.
            mxVals.add(sDateTime.substring(2,sDateTime.length()));// x轴添加数据
            // The x index is relative to the window start, so the first visible point sits at
            // position 0.
            myVals.add(new Entry(hashMap.get(key[i]), i-getStart()));// y轴添加数据
        }

        //输出对应的时间和功率数据
        for (int i = 0;i < mxVals.size();i++){
            LogUtil.v("Bravavex",getStart() + i+"时间："+mxVals.get(i)+"   功率："+myVals.get(i).getVal());
        }
        // y轴添加数据集合，对数据设置
        LineDataSet set = new LineDataSet(myVals, "功率(单位:瓦)");

        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.bg_power);
        set.setFillDrawable(drawable);
        set.setDrawFilled(true);
        set.setLineWidth(0);//线条的粗细
        set.setColor(Color.WHITE, 160);//线条颜色

        set.setCircleColor(Color.parseColor("#A0FFFFFF"));//点的颜色
        set.setCircleColorHole(Color.TRANSPARENT);
        set.setValueTextColor(Color.WHITE);
        // Casting to int drops the fraction, e.g. 123.9 is shown as "123".
        set.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry,
                                            int dataSetIndex, ViewPortHandler viewPortHandler) {
                // 格式化值，只取整数部分
                return String.valueOf((int) value);
            }
        });
        set.setDrawCubic(true);

        //一切数据的集合
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        //数据源
        dataSets.add(set);

        //大粗筛到精细，数据层层包含
        LineData data = new LineData(mxVals, dataSets);

        //设置数据填充
        mChart.setData(data);

        //设置最小、最大值
        mChart.getAxisLeft().setAxisMinValue(0f);
        //y轴最大值不为0才进行操作
        if (mChart.getYMax() != 0) {
            // Leaves headroom above the peak: ymax 1000 gives 1100/1001*1000 ≈ 1098.9, while ymax
            // 1 gives 50.5.
            mChart.getAxisLeft().setAxisMaxValue((mChart.getYMax() + 100) / (mChart.getYMax() + 1) * mChart.getYMax());
        }

        //绘制的数据数量小于21，全部绘制，否则，绘制21个
        //x轴标签的展示个数n = obj.size()%2==0?2:3;其中obj表示出去头尾后要展示的标签的个数
        if (mxVals.size() >= SHOW) {
            // With 21 labels and 9 skipped between shown ones, indices 0, 10 and 20 are labelled.
            mChart.getXAxis().setLabelsToSkip(9);//当obj=21时，n=3
        } else if (mxVals.size() % 2 == 0) {
            // An even count n shows only the first and the last label, e.g. n = 4 skips 2 and
            // labels 0 and 3.
            mChart.getXAxis().setLabelsToSkip(mxVals.size() - 2);
        } else {
            // An odd count shows three labels, e.g. n = 7 skips 2 and labels 0, 3 and 6.
            mChart.getXAxis().setLabelsToSkip((mxVals.size() - 3) / 2);
        }
        ///////////////////////简单方式实现网络图起始图标//////////////////////////////////////
        if (end == -2) {                                                                 //////
            mChart.setDescription("数据加载中...");                                       //////
        } else {                                                                         //////
            //网络请求返回                                                                  //////
            if (isNet) {                                                                 //////
                // Checked only after a successful reply; an empty but valid reply falls through to
                // the no-data text.
                if (isFail) {//数据获取失败                                                 //////
                    mChart.setDescription("获取数据失败");                                   //////
                } else {                                                                 //////
                    if (mxVals.size() > 0) {                                             //////
                        mChart.setDescription("");                                       //////
                    }                                                                    //////
                    if (mxVals.size() == 0) {                                            //////
                        mChart.setDescription("暂无数据");                                //////
                    }                                                                    //////
                }                                                                        //////
            } else {                                                                     //////
                //没有网络                                                               //////////////////////////
                if (!MainAty.isNet) {                                                       //////////////////////
                    mChart.setDescription("请检查网络");                                     //////////////////////
                }                                                                          /////////////////////
                //有网络，连接失败                                                          ////////////////////
                if (MainAty.isNet) {                                                    ///////////////////
                    mChart.setDescription("连接服务器失败");                                    //////////////////
                }                                                                           ////////////////
            }                                                                               //////////////
        }                                                                                  /////////////
        ////////////////////////////////////////////////////////////////////////////////////////////
        //界面处于前台时才刷新
        if (isResume) {
            // Refreshes the view only while the activity is in the foreground.
            mChart.invalidate();//刷新
        }
    }

    //////////////////////////////////////以下为手势监听///////////////////////////////////////////////////////

    //滑动监听
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    //空函数
    @Override
    public void onLongPress(MotionEvent e) {

    }

    //滑动函数
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Drags are ignored while the chart is still in its loading state.
        if (preEnd != -2) {

            //平移多点数据
            float movePoint = (e1.getX() - e2.getX()) * MOVE_MAX / width;

            //控制左右滑动
            if (preEnd + movePoint < getEndMin()) {
                end = getEndMin();//左可视边界不能小于0
            }
            if (preEnd + movePoint > getEndMax()) {
                end = getEndMax();//右可视边界不能大于数据最大值
            }
            // The in-range case is checked last, so it wins over the clamps; the cast drops the
            // fraction toward zero.
            if (preEnd + movePoint >= getEndMin() && preEnd + movePoint <= getEndMax()){//滑动范围控制在end的最小值与最大值之间
                end = (int) (preEnd + movePoint);
            }
            getChart();
        }
        // The return value has no effect, since onTouch returns true regardless.
        return false;
    }

    //按压手势记录按下点数据
    @Override
    public boolean onDown(MotionEvent e) {
        // Records where the drag starts, for onScroll.
        preEnd = end;//记录上次end点
        return false;
    }

    //按下函数
    @Override
    public void onShowPress(MotionEvent e) {

    }

    //点击执行
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }


    //触屏事件
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        //获取滑动手势监听
        detector.onTouchEvent(event);
        // Returning true consumes the touch, so the chart's own touch handling never sees it and
        // only this gesture logic moves the chart.
        return true;
    }

    //测试数据源
    private void getRandomData() {
        // Fills 1150 points one minute (60000 ms) apart from a fixed start time, each with a
        // random power from 0 to 1499, then sets key, count and end just as a load does.
        Random r = new Random();

        long x_value = 1461776400000L;

        for (int i = 0; i < 1150; i++) {
            hashMap.put(x_value, r.nextInt(1500));
            x_value += 60000;
        }
        key = hashMap.keySet().toArray();
        Arrays.sort(key);
        count = hashMap.size();
        end = count - 1;
    }
}
