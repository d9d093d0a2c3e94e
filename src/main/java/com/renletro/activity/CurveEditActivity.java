/*
 * Loads a device's stored temperature curves from curve.php, keeps up to six of them in curveid
 * order, and shows one at a time on a line chart. The curve list rows and the model spinner choose
 * which stored curve the chart shows. The edit label switches the chart into editing; switching it
 * off posts the chart's values back and, on success, copies them into the local curve. initResult
 * puts the temperatures of entries 4 and 5 into the result intent.
 */
package com.renletro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.lib.json.JSONUtils;
import com.lib.uil.ToastUtils;
import com.loopj.android.http.RequestParams;
import com.renletro.R;
import com.renletro.bean.Curve;
import com.renletro.myviews.PanelLineChart;
import com.renletro.myviews.SelectList;
import com.renletro.utils.PostUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurveEditActivity extends BaseCurveActivity {

	private PanelLineChart mLineChart;
	private TextView mTvEdit;

	/**
	 * Read from the "tag" intent extra inside getTopBarTitle. 0 selects the suggested rows
	 * starting at curveList index 0; any other value selects the custom rows starting at index 4.
	 * initView and initListView read it, so they depend on getTopBarTitle having run before them.
	 */
	private int tag;

	/**
	 * Filled only by addData, in ascending curveid order. formatData and the row mappings index by
	 * list position, not by curveid, so a missing curveid shifts every later curve down one place.
	 */
	private ArrayList<Curve> curveList = new ArrayList<Curve>(); // 曲线的数据

	private ListView mListCurve;

	/**
	 * initData only starts the request; the list view and chart data are set up later in its
	 * success callback, after initView has wired the fixed views.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_curve_edit);
		super.onCreate(savedInstanceState);
		initView();
		initData();

	}

	/** 初始化网络数据 */
	private void initData() {
		RequestParams params = new RequestParams();
		params.put("action", "listcustom");
		params.put("deviceid", getIntent().getIntExtra("deviceid", 0));
		PostUtils.post(this, "curve.php", params, new PostUtils.OnReceiceListener() {
			private String logTag = "CurveEditActivity:initData():";

			@Override
			public void onSuccess(String msg) {
				hideWaiting();
				try {
					// The curve array arrives as a string holding nested quoted arrays, and the
					// replacements unquote them so it parses as plain JSON. For example
					// "values":"[{\"hour\":0}]" becomes "values":[{"hour":0}].
					String message = new JSONObject(msg).optString("message",
							"").replace("\"[","[")
							.replace("]\"","]")
							.replace("\\\"", "\"");
					Type type = new TypeToken<ArrayList<Curve>>() {
					}.getType();
					ArrayList<Curve> list = (ArrayList<Curve>) JSONUtils
							.parseJSONArray(message, type);
					// A null list leaves the screen without chart or list data.
					if (list != null) {
						// addData must run first, because initListView's click mapping and
						// initChartData both index into curveList.
						addData(list);
						initListView();
						initChartData();
					}
				} catch (JSONException e) {
					// A malformed reply leaves the indicator already hidden and the screen without
					// curves.
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String msg) {
				Log.e(logTag + "onError()", msg);
				hideWaiting();
			}

			@Override
			public void onFailure(String response) {
				Log.e(logTag + "onFailure()", response);
				hideWaiting();
			}
		});

	}

	/** 将数据按curveid的顺序添加到curveList中去 */
	private void addData(List<Curve> list) {
		curveList.clear();
		// devicetype 0 selects curveids 1 to 6 and any other value selects 7 to 12. For each id
		// only the first matching curve is kept, and ids with no match are skipped, so with
		// devicetype 0 and ids {3, 1, 9} the list becomes [1, 3].
		int devicetype = getIntent().getIntExtra("devicetype", 0);
		if (devicetype == 0) {
			for (int i = 1; i <= 6; i++) {
				for (Curve curve : list) {
					if (curve.getCurveid() == i) {
						curveList.add(curve);
						break;
					}
				}
			}
		} else {
			for (int i = 7; i <= 12; i++) {
				for (Curve curve : list) {
					if (curve.getCurveid() == i) {
						curveList.add(curve);
						break;
					}
				}
			}
		}
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		// isFirst and loadedBeforeFocus are inherited; the touchable waiting indicator appears on
		// first focus only if the data has not already loaded.
		if (hasFocus && isFirst && !loadedBeforeFocus)
			showWaitingTouchable();
		super.onWindowFocusChanged(hasFocus);
	}

	/** 初始化视图组件 */
	private void initView() {
		View layoutEdit = findViewById(R.id.layout_edit);
		// The edit panel is hidden, but still takes its space, when tag is 0.
		layoutEdit.setVisibility(tag == 0 ? View.INVISIBLE : View.VISIBLE);
		mLineChart = (PanelLineChart) findViewById(R.id.lineChart);
		mTvEdit = (TextView) findViewById(R.id.tv_edit);
		mTvEdit.setOnClickListener(this);
		SelectList listAddModel = (SelectList) findViewById(R.id.list_add_model);
		String[] modelNames = resources
				.getStringArray(R.array.curve_names_models);

		listAddModel.setAdapter(new ArrayAdapter<String>(this,
				R.layout.item_curve_models, modelNames));
		listAddModel
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// curveList is never null, so this branch always runs; formatData gives
						// null if the list is still empty or shorter than position.
						if (curveList != null) {
							// Picking a model switches the chart into editing before loading that
							// curve, and the spinner position is used directly as the curveList
							// index.
							setEditable(true);
							mLineChart.setData(formatData(position));
						}
					}

					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
	}

	// 初始化曲线的列表
	private void initListView() {
		mListCurve = (ListView) findViewById(R.id.list_curve);
		String[] names = resources
				.getStringArray(tag == 0 ? R.array.curve_names_suggest
						: R.array.curve_names_custom);
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
				R.layout.item_curve_edit, names);
		// While the chart is editable, every touch on the list is consumed and a toast asks the
		// user to save first, so the checked row, which saveEdit later reads, cannot change during
		// an edit.
		mListCurve.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mLineChart.isEditable()) {
					ToastUtils.showToast(CurveEditActivity.this,
							purseString(R.string.text_activity_curve_save_first));
					return true;
				} else {
					return false;
				}
			}
		});
		mListCurve.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListCurve.setAdapter(arrayAdapter);
		// Row 0 starts checked to match the curve that initChartData draws first.
		mListCurve.setItemChecked(0, true);
		mListCurve.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows map straight to curveList indices when tag is 0 and are shifted by four
				// otherwise, so with tag 1, row 1 shows index 5.
				mLineChart.setData(formatData(tag == 0 ? position : (position + 4)));
			}
		});

	}

	/** 将服务器返回的数据格式化成所需要的float型数组 */
	private float[] formatData(int position) {
		// Returns null when the curve is missing or has no values, so callers must accept null
		// chart data.
		float[] data = null;
		// Example: a curve whose values hold temperatures 18 and 20 yields {18f, 20f}.
		List<Curve.Values> values = position < curveList.size() ? curveList.get(position).getValues() : null;
		if (values != null && values.size() > 0) {
			data = new float[values.size()];
			for (int j = 0; j < values.size(); j++) {
				data[j] = values.get(j).getTemp();
			}
		}
		return data;
	}

	/** 初始化曲线图表的基本属性和数据 */
	private void initChartData() {
		// The chart opens on index 0 for tag 0 and on index 4 otherwise, the same curve that the
		// checked row 0 maps to.
		mLineChart.setData(formatData(tag == 0 ? 0 : 4));
		// The chart range comes from the first curve's type only: 10–30 for type 0, 5–35 for type
		// 1, and unchanged for any other type or no curve at all.
		switch (curveList.isEmpty() ? -1 : curveList.get(0).getCurvetype()) {
		case 0:
			mLineChart.setMax(30);
			mLineChart.setMin(10);
			break;
		case 1:
			mLineChart.setMax(35);
			mLineChart.setMin(5);
			break;
		}
	}

	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tv_edit:
			// Leaving edit mode goes through setEditable(false), which saves the chart.
			setEditable(!mLineChart.isEditable());
			break;
		}
	}

	/** 根据是否能编辑来进行对曲线图的操作 */
	private void setEditable(boolean editable) {
		mLineChart.setEditable(editable);
		if (editable) {
			mTvEdit.setText(purseString(R.string.text_activity_curve_edit_finish));
		} else {
			mTvEdit.setText(purseString(R.string.text_ctrl_activity_tv_edit));
			// Every switch out of edit mode triggers a save, even when no value was changed.
			saveEdit();
		}
	}

	@Override
	protected void initResult() {
		Intent intent=new Intent();
		// Entries 4 and 5 are returned as the work and rest curves regardless of which row was
		// edited; a missing entry is returned as null.
		float[] dataWork = formatData(4);
		float[] dataRest = formatData(5);
		intent.putExtra("data_work",dataWork);
		intent.putExtra("data_rest",dataRest);
		setResult(Activity.RESULT_OK,intent);
	}

	/** 保存编辑，将编辑以后的数据保存到服务器和本地 */
	private void saveEdit() {
		// A null chart result skips the request entirely, so no indicator is shown and nothing is
		// stored.
		final float[] data = mLineChart.getData();
		if (data != null) {
			showWaitingTouchable();
			RequestParams params = new RequestParams();
			params.put("action", "save");
			int checkedPosition = mListCurve.getCheckedItemPosition();
			// 固定是只对 4 和 5 进行编辑
			params.put("deviceid", getIntent().getIntExtra("deviceid", 0));
			// The curveid comes from the checked row plus four, so row 1 posts the id of curveList
			// index 5.
			params.put("curveid", curveList.get(checkedPosition + 4)
					.getCurveid());

			params.put("values", formatValues(data));
			PostUtils.post(this, "curve.php", params,
					new PostUtils.OnReceiceListener() {
						private String logTag = "CurveEditActivity:saveEdit():";

						@Override
						public void onSuccess(String msg) {
							ToastUtils.showToast(
									CurveEditActivity.this,
									purseString(R.string.save_success));
							// The local curve is updated only after the server accepts the save;
							// dataChanged is an inherited flag marking that stored curves changed.
							updateData(data);
							hideWaiting();
							dataChanged = true;
						}

						@Override
						public void onError(String msg) {
							Log.e(logTag + "onError()", msg);
							ToastUtils.showToast(
									CurveEditActivity.this,
									purseString(R.string.save_failed));
							hideWaiting();
						}

						@Override
						public void onFailure(String response) {
							// A transport failure only logs and hides the indicator; the local
							// curve keeps its old values.
							Log.e(logTag + "onFailure()", response);
							hideWaiting();
						}
					});
		}
	}

	/** 用编辑后的数据更新本地的数据 */
	private void updateData(float[] data) {
		// Each value's hour is its array index, so {19.5, 21} becomes hour 0 at 19.5 and hour 1 at
		// 21.
		ArrayList<Curve.Values> values = new ArrayList<Curve.Values>();
		for (int i = 0; i < data.length; i++) {
			values.add(new Curve.Values(i, data[i]));
		}
		// The checked row is read again when the response arrives, using the same plus-four offset
		// as saveEdit.
		Curve curve = curveList.get(mListCurve.getCheckedItemPosition() + 4);
		curve.setValues(values);

	}

	/** 格式化需要保存到服务器的数据 */
	private String formatValues(float[] data) {
		// For {20.5, 22.5} this produces [{"hour":0,"temp":20.5},{"hour":1,"temp":22.5}]. If
		// building the JSON throws, the empty string is posted instead.
		String jsonresult = "";
		try {
			JSONArray jsonarray = new JSONArray();
			for (int i = 0; i < data.length; i++) {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("hour", i);
				jsonObj.put("temp", data[i]);
				jsonarray.put(jsonObj);
			}
			jsonresult = jsonarray.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonresult;
	}

	@Override
	protected String getTopBarTitle() {
		// Assigning tag here is a side effect that other setup code relies on; a missing extra
		// counts as 0.
		tag = getIntent().getIntExtra("tag", 0);
		return getResources().getString(
				tag == 0 ? R.string.text_activity_curve_edit_title_suggest
						: R.string.text_activity_curve_edit_title_tactic);
	}

}
