/*
 * Shows the curves for one device in two area charts and lets the user pick which curve the device
 * uses. The suggest chart shows four curves and the custom chart shows the work and rest curves.
 * On create it posts "listcustom" to curve.php, keeps up to six curves picked by device type in
 * curveList, and samples each into eight chart points. Tapping a tab row switches the curve a
 * chart shows and slides that group's indicator. Long-pressing a chart posts "setcurve" for the
 * shown curve, and an edit screen opened for a result can replace the work and rest values, which
 * redraws the charts.
 */
package com.renletro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.gson.reflect.TypeToken;
import com.lib.json.JSONUtils;
import com.lib.uil.ScreenUtils;
import com.lib.uil.ToastUtils;
import com.loopj.android.http.RequestParams;
import com.nineoldandroids.animation.ObjectAnimator;
import com.renletro.R;
import com.renletro.bean.Curve;
import com.renletro.myviews.PanelAreaChart;
import com.renletro.utils.PostUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TacticsActivity extends BaseCurveActivity
{

    private View indicSuggest;

    private View indicCustom;

    private PanelAreaChart chartSuggest;

    private PanelAreaChart chartTactics;

    /**
     * Length in milliseconds of each indicator slide in moveIndicator.
     */
    private final long duration = 300;

    /**
     * Tab index the suggest indicator currently rests on; it starts at 0, matching the indicator's
     * untranslated position.
     */
    private int lastIndSuggest;

    /**
     * Zero until initIndicator runs on the first window focus, so a tab tap before then moves an
     * indicator by 0 pixels.
     */
    private int screenWidth;

    private int lastIndCustom;

    /**
     * Indexed by a curve's position in curveList, so positions 4 and 5 draw the custom chart with
     * the last two colors.
     */
    private final int[] colors =
    { R.color.line_color01, R.color.line_color02, R.color.line_color03,
            R.color.line_color04, R.color.line_color05, R.color.line_color06 };

    /**
     * The click listener looks a tapped id up here with Arrays.binarySearch, which relies on
     * ascending order; the position found is both the chart's curve index and the indicator slot.
     */
    private final int[] idResSuggest =
    { R.id.layout_auto_learning, R.id.layout_elders, R.id.layout_curve_south,
            R.id.layout_curve_north };

    private final int[] idResCustom =
    { R.id.layout_curve_work, R.id.layout_curve_rest };

    /**
     * Filled by addData in ascending curve id order, so positions 0 to 3 feed the suggest chart
     * and any later ones the custom chart.
     */
    private ArrayList<Curve> curveList = new ArrayList<Curve>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout is set before super.onCreate, so it is in place when the base class's
        // onCreate runs.
        setContentView(R.layout.activity_tactics);
        super.onCreate(savedInstanceState);
        // initView must run before setOnListener, which attaches listeners to the chart fields.
        initView();
        setOnListener();
        initCurrentCurve();
        initData();
    }

    private void initView()
    {
        indicSuggest = findViewById(R.id.indicator_suggest);
        indicCustom = findViewById(R.id.indicator_custom);
        chartSuggest = (PanelAreaChart) findViewById(R.id.areachart_suggest);
        chartTactics = (PanelAreaChart) findViewById(R.id.areachart_tactics);
    }

    private void initCurrentCurve()
    {
        // A curveid of 0, the default when the extra is absent, leaves every row unselected.
        int curveid = getIntent().getIntExtra("curveid", 0);
        if (curveid != 0)
        {
            switch (curveid)
            {
                // Ids 5 and 11 map to the first custom row and 6 and 12 to the second; the pairs
                // differ by six, matching the two id ranges addData keeps.
                case 5:
                case 11:
                    setSelected(idResCustom[0]);
                    break;
                case 6:
                case 12:
                    setSelected(idResCustom[1]);
                    break;

                // For ids 1 to 4 and 7 to 10, (curveid - 1) % 6 gives the suggest row, e.g.
                // curveid 9 gives 8 % 6 = 2, the third row. Each pass of the loop marks the same
                // row.
                default:
                    for (int i = 0; i < idResSuggest.length; i++)
                    {
                        setSelected(idResSuggest[(curveid - 1) % 6]);
                    }
                    break;
            }
        }
    }

    private void setOnListener()
    {
        // Both section headers are handled by this activity's onClick, which opens the curve
        // editor.
        findViewById(R.id.layout_suggest).setOnClickListener(this);
        findViewById(R.id.layout_tactic).setOnClickListener(this);
        View.OnClickListener listenerSuggest = new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                int index = Arrays.binarySearch(idResSuggest, v.getId());
                // A tap on the row already shown does nothing, so no animation or chart change
                // repeats.
                if (index != lastIndSuggest)
                {
                    // Suggest rows are a quarter of the screen wide, so the indicator moves in
                    // quarter-width steps.
                    moveIndicator(indicSuggest, index, lastIndSuggest,
                            screenWidth / 4);
                    chartSuggest.setCurrent(index);
                    lastIndSuggest = index;
                }
            }
        };
        for (int i = 0; i < idResSuggest.length; i++)
        {
            findViewById(idResSuggest[i]).setOnClickListener(listenerSuggest);
        }

        View.OnClickListener listenerCustom = new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                int index = Arrays.binarySearch(idResCustom, v.getId());
                if (index != lastIndCustom)
                {
                    // The two custom rows are each half the screen wide.
                    moveIndicator(indicCustom, index, lastIndCustom,
                            screenWidth / 2);
                    chartTactics.setCurrent(index);
                    lastIndCustom = index;
                }

            }
        };
        for (int i = 0; i < idResCustom.length; i++)
        {
            findViewById(idResCustom[i]).setOnClickListener(listenerCustom);
        }

        View.OnLongClickListener longClickListener = new View.OnLongClickListener()
        {

            @Override
            public boolean onLongClick(View v)
            {
                // Long-pressing a chart applies the curve it is currently showing: 0 for the
                // suggest chart and 1 for the custom chart.
                switch (v.getId())
                {
                    case R.id.areachart_suggest:
                        setCurve(0);
                        break;
                    case R.id.areachart_tactics:
                        setCurve(1);
                        break;

                    default:
                        break;
                }
                // Returning false reports the long press as not consumed.
                return false;
            }
        };
        chartSuggest.setOnLongClickListener(longClickListener);
        chartTactics.setOnLongClickListener(longClickListener);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Only the first focus gains do this: the waiting indicator is shown if the data has not
        // arrived yet, and the indicators get their widths.
        if (hasFocus && isFirst)
        {
            if (!loadedBeforeFocus)
            {
                showWaitingTouchable();
            }
            initIndicator();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    private void initIndicator()
    {
        screenWidth = ScreenUtils.getScreenWidth(this);

        // With a 1080-pixel screen the suggest indicator becomes 270 pixels wide and the custom
        // one 540.
        int widthSuggest = screenWidth / 4;
        RelativeLayout.LayoutParams paramsSuggest = (RelativeLayout.LayoutParams) indicSuggest
                .getLayoutParams();
        paramsSuggest.width = widthSuggest;
        indicSuggest.setLayoutParams(paramsSuggest);

        int widthCustom = screenWidth / 2;
        RelativeLayout.LayoutParams paramsCustom = (RelativeLayout.LayoutParams) indicCustom
                .getLayoutParams();
        paramsCustom.width = widthCustom;
        indicCustom.setLayoutParams(paramsCustom);
    }

    private void initData()
    {
        RequestParams params = new RequestParams();
        params.put("action", "listcustom");
        // The device id comes from the launching intent and is 0 if absent.
        params.put("deviceid", getIntent().getIntExtra("deviceid", 0));

        PostUtils.post(this, "curve.php", params,
                new PostUtils.OnReceiceListener()
                {
                    private String logTag = "TacticsActivity:initData():";

                    @Override
                    public void onSuccess(String msg)
                    {
                        // The waiting indicator is hidden before parsing, so it also goes away
                        // when the body fails to parse.
                        hideWaiting();
                        try
                        {
                            JSONObject result = new JSONObject(msg);
                            // Undoes a quoted array in the message text: a value like
                            // "[{\"curveid\":1}]" in quotes becomes [{"curveid":1}] before Gson
                            // parses it.
                            String message = result.optString("message", "")
                                    .replace("\"[", "[").replace("]\"", "]")
                                    .replace("\\\"", "\"");
                            Type type = new TypeToken<ArrayList<Curve>>()
                            {
                            }.getType();
                            ArrayList<Curve> list = (ArrayList<Curve>) JSONUtils.parseJSONArray(
                                    message, type);
                            // A null list leaves the charts empty.
                            if (list != null)
                            {
                                addData(list);
                                initChartData();
                            }
                        } catch (JSONException e)
                        {
                            // On a parse error the stack trace is printed and the charts keep
                            // whatever they had.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String msg)
                    {
                        Log.e(logTag + "onError()", msg);
                        hideWaiting();
                    }

                    @Override
                    public void onFailure(String response)
                    {
                        Log.e(logTag + "onFailure()", response);
                        hideWaiting();
                    }
                });
    }

    private void addData(List<Curve> list)
    {
        // Clearing first means a second load replaces the curves rather than appending.
        curveList.clear();
        int devicetype = getIntent().getIntExtra("devicetype", 0);
        // Device type 0 keeps curve ids 1 to 6; any other type keeps 7 to 12. For each id only the
        // first matching curve is taken, and an id the response lacks is skipped, which shifts
        // later curves to lower positions.
        if (devicetype == 0)
        {
            for (int i = 1; i <= 6; i++)
            {
                for (Curve curve : list)
                {
                    if (curve.getCurveid() == i)
                    {
                        curveList.add(curve);
                        break;
                    }
                }
            }
        } else
        {
            for (int i = 7; i <= 12; i++)
            {
                for (Curve curve : list)
                {
                    if (curve.getCurveid() == i)
                    {
                        curveList.add(curve);
                        break;
                    }
                }
            }
        }
    }

    private void initChartData()
    {
        ArrayList<PanelAreaChart.AreaChartData> suggestList = new ArrayList<PanelAreaChart.AreaChartData>();
        ArrayList<PanelAreaChart.AreaChartData> customList = new ArrayList<PanelAreaChart.AreaChartData>();
        for (int i = 0; i < curveList.size(); i++)
        {
            List<Curve.Values> values = curveList.get(i).getValues();
            float[] data = null;
            // A curve with null or empty values gets null data, which the chart receives as is.
            if (values != null && values.size() > 0)
            {
                data = new float[8];
                // 设置曲线上显示的点的个数
                for (int j = 0; j < 8; j++)
                {
                    // Samples entries 0, 3, 6 … 21, so any non-empty value list needs at least 22
                    // entries.
                    data[j] = values.get(j * 3).getTemp();
                }
            }

            // Positions 0 to 3 go to the suggest chart and the rest to the custom chart.
            if (i < 4)
            {
                suggestList.add(new PanelAreaChart.AreaChartData(data, colors[i]));
            } else
            {
                customList.add(new PanelAreaChart.AreaChartData(data, colors[i]));
            }
        }
        chartSuggest.setData(suggestList);
        chartTactics.setData(customList);
    }

    private void setSelected(int resId)
    {
        // Marks the single row whose id matches across both groups and clears every other; an id
        // matching no row clears them all.
        for (int i = 0; i < idResSuggest.length; i++)
        {
            findViewById(idResSuggest[i]).setSelected(idResSuggest[i] == resId);
        }
        for (int i = 0; i < idResCustom.length; i++)
        {
            findViewById(idResCustom[i]).setSelected(idResCustom[i] == resId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Any other result code, such as a cancelled edit, leaves the curves unchanged. The
        // request code is not checked.
        if (resultCode == RESULT_OK)
        {
            updateData(intent);
            // Recorded after the update so the activity reports the change when it returns.
            dataChanged = true;
        }
    }

    @Override
    protected void initResult()
    {
        setResult(RESULT_OK);
    }

    private void updateData(Intent intent)
    {
        // Positions 4 and 5 of curveList hold the work and rest curves. A missing extra sets that
        // curve's values to null, which later reads as "no curve". Positions the list lacks, as
        // before it has loaded, are skipped.
        for (int i = 4; i <= 5 && i < curveList.size(); i++)
        {
            float[] data;
            ArrayList<Curve.Values> list = null;
            if (i == 4)
            {
                data = intent.getFloatArrayExtra("data_work");
            } else
            {
                data = intent.getFloatArrayExtra("data_rest");
            }
            if (data != null)
            {
                list = new ArrayList<Curve.Values>();
                for (int j = 0; j < data.length; j++)
                {
                    // Each value takes its array index as its first argument, so a 24-float array
                    // becomes entries 0 to 23.
                    list.add(new Curve.Values(j, data[j]));
                }
            }
            curveList.get(i).setValues(list);
        }
        // Redraws both charts from the updated list.
        initChartData();
    }

    @Override
    public void onClick(View v)
    {
        // The editor receives the same device id and type this screen was opened with.
        Intent intent = new Intent(this, CurveEditActivity.class);
        intent.putExtra("deviceid", getIntent().getIntExtra("deviceid", 0));
        intent.putExtra("devicetype",
                getIntent().getIntExtra("devicetype", 0));
        switch (v.getId())
        {
            case R.id.layout_suggest:
                startActivity(intent);
                break;
            case R.id.layout_tactic:
                // Only the custom editor is opened for a result; its reply reaches
                // onActivityResult, which updates the work and rest curves.
                intent.putExtra("tag", 1);
                startActivityForResult(intent, 0);
                break;
            default:
                break;
        }
        // Clicks on other ids are passed on to the base class.
        super.onClick(v);
    }

    /**
     * @param type
     *            0 for suggest,1 for custom;
     */
    private void setCurve(final int type)
    {
        // Nothing is sent before the curves have loaded. For the custom chart, isCurveAvailable
        // also shows a message when the shown curve has no values.
        if (curveList.size() == 0 || (type == 1 && !isCurveAvailable()))
        {
            return;
        }
        showWaitingTouchable();
        final int index;
        if (type == 0)
        {
            index = chartSuggest.getCurrent();
        } else
        {
            index = chartTactics.getCurrent();
        }
        // Custom indices are offset by 4 into curveList, e.g. the rest tab at index 1 reads
        // position 5.
        int curveid = curveList.get(index + (type == 0 ? 0 : 4)).getCurveid();
        RequestParams params = new RequestParams();
        params.put("action", "setcurve");
        params.put("curveid", curveid);
        params.put("userid", application.getCurrentUser().getUserid());
        params.put("deviceid", getIntent().getIntExtra("deviceid", 0));

        PostUtils.post(this, "device.php", params,
                new PostUtils.OnReceiceListener()
                {
                    private String logTag = "TacticsActivity:setCurve():";

                    @Override
                    public void onSuccess(String msg)
                    {
                        ToastUtils.showToast(TacticsActivity.this,
                                purseString(R.string.set_success));
                        // Sets the result so the screen that opened this one can see that a curve
                        // was applied.
                        setResult(RESULT_OK);
                        // The index the request was sent for is marked, even if the tab changed
                        // while the request ran.
                        setSelected(type == 0 ? idResSuggest[index] : idResCustom[index]);
                        hideWaiting();
                    }

                    @Override
                    public void onError(String msg)
                    {
                        Log.e(logTag + "onError()", msg);
                        hideWaiting();
                    }

                    @Override
                    public void onFailure(String response)
                    {
                        Log.e(logTag + "onFailure()", response);
                        hideWaiting();
                    }
                });

    }

    private boolean isCurveAvailable()
    {
        boolean available;
        int index = chartTactics.getCurrent();
        // Reads the curve the custom chart currently shows; null or empty values mean it cannot be
        // applied.
        List<Curve.Values> values = curveList.get(index + 4).getValues();
        if (values == null || values.size() == 0)
        {
            available = false;
            // The message names the work curve for index 0 and the rest curve otherwise.
            ToastUtils.showToast(
                    this,
                    String.format(
                            purseString(R.string.no_curve),
                            purseString(index == 0 ? R.string.text_activity_tactics_tv_curve_work
                                    : R.string.text_activity_tactics_tv_curve_rest)));
        } else
        {
            available = true;
        }
        return available;
    }

    private void moveIndicator(View indicator, int index, int lastIndex,
            int moveWidth)
    {
        // Both ends are absolute offsets, so each slide starts where the last one ended; with a
        // 270-pixel step, going from tab 0 to tab 2 moves from 0 to 540.
        ObjectAnimator.ofFloat(indicator, "translationX",
                lastIndex * moveWidth, index * moveWidth).setDuration(duration)
                .start();
    }

    @Override
    protected String getTopBarTitle()
    {
        return purseString(R.string.text_activity_tactics_title);
    }

}
