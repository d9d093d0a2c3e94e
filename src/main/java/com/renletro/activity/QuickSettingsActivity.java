/*
 * Shows three temperature sliders (saving, comfortable, custom) for one seat device, loads their
 * current and default values from model.php, and saves the chosen temperatures back. Slider
 * progress counts half-degree steps above a floor that depends on the device type: type 0 spans 10
 * to 30 degrees (max 40) and type 1 spans 5 to 35 degrees (max 60). formatProgress and formatTemp
 * convert between degrees and steps. Defaults go into each slider's secondary progress, and
 * initCursor then places labelled markers above the saving and comfortable sliders at those
 * positions.
 */
package com.renletro.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.lib.json.JSONUtils;
import com.lib.uil.ToastUtils;
import com.loopj.android.http.RequestParams;
import com.renletro.R;
import com.renletro.bean.Model;
import com.renletro.utils.NumUtils;
import com.renletro.utils.PostUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 快速设置界面
 * 
 */
public class QuickSettingsActivity extends BaseActivity	implements SeekBar.OnSeekBarChangeListener {

	/**
	 * 座椅类型<br/>
	 * 0.按摩，1通风
	 */
	private int deviceType;

	private SeekBar mSeekSaving;
	private SeekBar mSeekCustom;
	private SeekBar mSeekComfort;
	private TextView mCursorComfort;
	private TextView mCursorSav;
	private TextView mTvComfort, mTvCust, mTvSaving;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_quick_settings);
		super.onCreate(savedInstanceState);
		
		// initView must come first because initData sets the max on the sliders it looks up.
		// initModel then uses the deviceType that initData read.
		initView();
		initData();
		initModel();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		//首次获得焦点时显示等待，直到光标位置计算完成
		if (hasFocus && isFirst && !loadedBeforeFocus) {
			// isFirst and loadedBeforeFocus are inherited flags. The touchable waiting indicator
			// shown here is dismissed by hideWaiting in initCursor or in the model request's error
			// paths.
			showWaitingTouchable();
		}
		
		super.onWindowFocusChanged(hasFocus);
	}
	
	private void initData() {
		// A missing extra gives 0, the massage scale. A type other than 0 or 1 keeps the layout's
		// max, and both conversions then return 0.
		deviceType = getIntent().getIntExtra("devicetype", 0);
		//0设定范围为10~30度，1设定范围为5~35度
		//重置进度最大范围
		switch (deviceType) {
		case 0:/*按摩*/
			mSeekSaving.setMax(40);
			mSeekCustom.setMax(40);
			mSeekComfort.setMax(40);
			break;
		case 1:/*通风*/
			mSeekSaving.setMax(60);
			mSeekCustom.setMax(60);
			mSeekComfort.setMax(60);
			break;
		default:
			break;
		}
	}

	private void initView() {
		mSeekSaving = (SeekBar)findViewById(R.id.seek_temp_saving);
		mSeekCustom = (SeekBar)findViewById(R.id.seek_temp_customize);
		mSeekComfort = (SeekBar)findViewById(R.id.seek_temp_comfortable);
		
		mCursorComfort = (TextView)findViewById(R.id.cursor_comfortable);
		mCursorSav = (TextView)findViewById(R.id.cursor_saving);
		
		mTvComfort = (TextView)findViewById(R.id.tv_temp_comfortable);
		mTvCust = (TextView)findViewById(R.id.tv_temp_customize);
		mTvSaving = (TextView)findViewById(R.id.tv_temp_saving);
		
		// The activity listens to all three sliders itself, so onProgressChanged tells them apart
		// by view id.
		mSeekSaving.setOnSeekBarChangeListener(this);
		mSeekCustom.setOnSeekBarChangeListener(this);
		mSeekComfort.setOnSeekBarChangeListener(this);
		
		// Clicks on the save text are routed to this activity's onClick override.
		findViewById(R.id.tv_save).setOnClickListener(this);
	}

	private void initModel() {

		int deviceid = getIntent().getIntExtra("deviceid", 0);

		RequestParams params = new RequestParams();
		params.put("action", "list");
		params.put("deviceid", deviceid);
		params.put("devicetype", deviceType);

		PostUtils.post(this, "model.php", params,
				new PostUtils.OnReceiceListener() {
					private String logTag = "QuickSettingsActivity:initModel():";
					
					@Override
					public void onSuccess(String msg) {
						try {
							msg = new JSONObject(msg)
									.optString("message", "");
							// Gson needs a TypeToken to keep the ArrayList<Model> element type at
							// runtime for parsing.
							Type type = new TypeToken<ArrayList<Model>>() {
							}.getType();
							ArrayList<Model> list = (ArrayList<Model>)JSONUtils
									.parseJSONArray(msg, type);
							
							// Each model fills at most one slider, matched by modelid, and ids
							// that match no slider are ignored. A setProgress that changes the
							// value also calls onProgressChanged, which fills the text labels.
							for (Model model : list) {
								initTemp(model);
							}
							// 光标位置依赖控件宽度，在进度设置完成后计算
							initCursor();

						} catch (JSONException e) {
							hideWaiting();
							e.printStackTrace();
						}
					}
					
					@Override
					public void onError(String msg) {
						hideWaiting();
						Log.e(logTag + "onError()", msg);
					}
					
					@Override
					public void onFailure(String response) {
						hideWaiting();
						Log.e(logTag + "onFailure()", response);
					}
		});
	}

	/**
	 * 展示模块温度
	 * 
	 * @param model
	 */
	private void initTemp(Model model) {
		
		if (deviceType == 0) {
			// Type 0 uses model ids 2, 3 and 4 for saving, comfortable and custom. The else
			// branch, taken by every other type, uses 7, 8 and 9, the same ids formatValues sends
			// back.
			switch (model.getModelid()) {
			case 2:// 省电模式
				mSeekSaving.setProgress(formatProgress(model.getValue()));
				mSeekSaving.setSecondaryProgress(formatProgress(model.getDefaultvalue()));
				break;
			case 3:// 舒适模式
				mSeekComfort.setProgress(formatProgress(model.getValue()));
				mSeekComfort.setSecondaryProgress(formatProgress(model.getDefaultvalue()));
				break;
			case 4:// 自定义
				mSeekCustom.setProgress(formatProgress(model.getValue()));
				mSeekCustom.setSecondaryProgress(formatProgress(model.getDefaultvalue()));
				break;
			default:
				break;
			}
		} else {
			switch (model.getModelid()) {
			case 7:// 省电模式
				mSeekSaving.setProgress(formatProgress(model.getValue()));
				mSeekSaving.setSecondaryProgress(formatProgress(model.getDefaultvalue()));
				break;
			case 8:// 舒适模式
				mSeekComfort.setProgress(formatProgress(model.getValue()));
				mSeekComfort.setSecondaryProgress(formatProgress(model.getDefaultvalue()));
				break;
			case 9:// 自定义
				mSeekCustom.setProgress(formatProgress(model.getValue()));
				mSeekCustom.setSecondaryProgress(formatProgress(model.getDefaultvalue()));
				break;
			default:
				break;
			}
		}
		
	}

	private int formatProgress(String value) {
		// Converts a temperature string into slider steps. For type 0, "22.5" gives 2 * (22.5 -
		// 10) = 25, and for type 1, "20" gives 2 * (20 - 5) = 30. Unparsable text, or a type other
		// than 0 or 1, yields 0.
		int progress = 0;
		float temp = 0f;
		try {
			temp = Float.parseFloat(value);
		} catch (NumberFormatException e) {
			return progress;
		}

		switch (deviceType) {
		case 0:
			// The int cast truncates toward zero, so anything finer than half a degree is dropped:
			// 22.7 gives 2 * 12.7 = 25.4, which becomes 25.
			progress = (int) (2 * (temp - 10));
			break;
		case 1:
			progress = (int) (2 * (temp - 5));
			break;
		default:
			break;
		}

		return progress;
	}

	/**
	 * 按默认值放置温度光标
	 */
	private void initCursor() {
		// Both markers are positioned from the saving slider's max, thumb offset and width.
		int max = mSeekSaving.getMax();
		
		int offset = mSeekSaving.getThumbOffset();
		int secondSaving = mSeekSaving.getSecondaryProgress();
		int secondComfort = mSeekComfort.getSecondaryProgress();
		
		// Fraction of the range at the default value. For type 0, a secondary progress of 20 gives
		// 20 / 40 = 0.5.
		float fSav = (float) secondSaving / max;
		float fComfort = (float) secondComfort / max;
		// Multiplier on half the cursor's width: 1 for Chinese and 3 for other languages. A larger
		// value moves the marker further left.
		int toRight = Locale.getDefault().getLanguage().equals("zh") ? 1 : 3;
		//可用宽度为进度条宽度减去两个滑块宽度
		int thumbWidth = resources.getDrawable(R.drawable.thumb_quick).getMinimumWidth();
		// Example: slider width 600, thumb width 40, fraction 0.5, thumb offset 20 and cursor
		// width 80 give (600 - 80) * 0.5 + 20 - 40 * 1 = 240 px in Chinese, or 160 px with
		// multiplier 3. The cursor width is halved with integer division before it is multiplied.
		float leftOffsetSav = (mSeekSaving.getWidth() - thumbWidth * 2) * fSav + offset - mCursorSav.getWidth() / 2 * toRight;
		float leftOffsetComfort = (mSeekSaving.getWidth() - thumbWidth * 2) * fComfort + offset - mCursorSav.getWidth() / 2 * toRight;

		RelativeLayout.LayoutParams paramsSav = (RelativeLayout.LayoutParams) mCursorSav.getLayoutParams();
		paramsSav.leftMargin = (int) leftOffsetSav;
		mCursorSav.setLayoutParams(paramsSav);
		// The label shows the default temperature converted back from the secondary progress. For
		// example, 20 on type 0 gives 20 / 2 + 10 = 20 degrees.
		String tempSav = String.format(purseString(R.string.default_temp),
				NumUtils.formatDecimal(formatTemp(secondSaving)));
		mCursorSav.setText(tempSav);

		RelativeLayout.LayoutParams paramsComfort = (RelativeLayout.LayoutParams) mCursorComfort.getLayoutParams();
		paramsComfort.leftMargin = (int) leftOffsetComfort;
		mCursorComfort.setLayoutParams(paramsComfort);
		String tempComfort = String.format(purseString(R.string.default_temp),
				NumUtils.formatDecimal(formatTemp(secondComfort)));
		mCursorComfort.setText(tempComfort);
		
		// Dismisses the waiting indicator once both markers are placed and labelled.
		hideWaiting();
	}
	
	/**
	 * 格式化温度数值<br/>
	 * 0设定范围为10~30度，1设定范围为5~35度
	 * 
	 * @param progress
	 * @return
	 *        温度
	 */
	private float formatTemp(int progress) {
		// Inverse of formatProgress. Progress 25 on type 0 gives 25 / 2f + 10 = 22.5, and the
		// float division keeps the half degree. Any other type returns 0.
		float temp = 0f;
		switch (deviceType) {
		case 0:
			temp = progress / 2f + 10;
			break;
		case 1:
			temp = progress / 2f + 5;
			break;
		default:
			break;
		}

		return temp;
	}
	
	@Override
	public void onClick(View v) {
		// The parent's onClick runs for every click before the save case is checked.
		super.onClick(v);
		
		switch (v.getId()) {
		case R.id.tv_save:
			saveValues();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 保存快速设置值
	 */
	private void saveValues() {
		showWaiting();
		
		// Reads deviceid from the intent again, with 0 if it is missing, as in initModel.
		int deviceid = getIntent().getIntExtra("deviceid", 0);
		
		RequestParams params = new RequestParams();
		params.put("action", "save");
		params.put("deviceid", deviceid);
		params.put("values", formatValues());
		
		PostUtils.post(this, "model.php", params, new PostUtils.OnReceiceListener() {
			private String logTag = "QuickSettingsActivity:saveValues():";
			
			@Override
			public void onSuccess(String msg) {
				hideWaiting();
				ToastUtils.showToast(QuickSettingsActivity.this, purseString(R.string.save_success));
				
				// finish runs 1000 ms after the success toast. A failed save keeps the screen
				// open.
				mTvSaving.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						finish();
					}
				}, 1000);
			}
			
			@Override
			public void onError(String msg) {
				hideWaiting();
				ToastUtils.showToast(QuickSettingsActivity.this, purseString(R.string.save_failed));
				Log.e(logTag + "onError()", msg);
			}
			
			@Override
			public void onFailure(String response) {
				hideWaiting();
				Log.e(logTag + "onFailure()", response);
			}
		});
	}
	
	/**
	 * 重组保存快速设置json数组
	 * 
	 * @return
	 *       满足接口的参数
	 */
	private String formatValues() {
		// Builds [{modelid, tempure}, ...] in the order saving, comfortable, custom, with tempure
		// in degrees from formatTemp. For example, type 0 with saving progress 25 gives modelid 2
		// and tempure 22.5. For any other device type modelid is left out, and a JSONException
		// returns an empty string.
		String jsonresult = "";
		try {
			JSONArray jsonarray = new JSONArray();
			JSONObject savingJson = new JSONObject();
			JSONObject comfortJson = new JSONObject();
			JSONObject customJson = new JSONObject();
			
			switch (deviceType) {
			case 0:/*按摩*/
				savingJson.put("modelid", 2);
				comfortJson.put("modelid", 3);
				customJson.put("modelid", 4);
				break;
			case 1:/*通风*/
				savingJson.put("modelid", 7);
				comfortJson.put("modelid", 8);
				customJson.put("modelid", 9);
				break;
			default:
				break;
			}
			savingJson.put("tempure", formatTemp(mSeekSaving.getProgress()));
			comfortJson.put("tempure", formatTemp(mSeekComfort.getProgress()));
			customJson.put("tempure", formatTemp(mSeekCustom.getProgress()));
			
			jsonarray.put(savingJson);
			jsonarray.put(comfortJson);
			jsonarray.put(customJson);
			jsonresult = jsonarray.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonresult;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// fromUser is not checked, so labels update both on drags and when initTemp sets progress.
		// The float is appended as is, giving text such as 22.5°C or 20.0°C.
		String temp = formatTemp(progress) + "°C";
		
		switch (seekBar.getId()) {
		case R.id.seek_temp_saving:
			mTvSaving.setText(temp);
			break;
		case R.id.seek_temp_comfortable:
			mTvComfort.setText(temp);
			break;
		case R.id.seek_temp_customize:
			mTvCust.setText(temp);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Required by OnSeekBarChangeListener. Nothing happens when touch tracking starts or stops.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	protected String getTopBarTitle() {
		return purseString(R.string.text_activity_quick_settings_title);
	}
	
}
