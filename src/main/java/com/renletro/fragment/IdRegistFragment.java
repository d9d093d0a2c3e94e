/*
 * First step of registering by user id. Next is enabled only while the trimmed input is longer
 * than five bytes. Next posts a checkusername request to user.php. A "false" message opens
 * PswSettingActivity with regtype 0 and the id, and any other message shows an "id exists" toast.
 * The waiting overlay is shown before the request, and every callback path hides it.
 */
package com.renletro.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lib.uil.ToastUtils;
import com.loopj.android.http.RequestParams;
import com.renletro.R;
import com.renletro.activity.PswSettingActivity;
import com.renletro.listener.OnTextChangeListener;
import com.renletro.utils.PostUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class IdRegistFragment extends BaseFragment {
	private View inflate;
	private Button mBtnNext;
	private EditText mEditId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept in a field and reused when the view is recreated, so initView
		// and setOnListener run only once per instance.
		if (inflate != null) {
		} else {
			inflate = inflater.inflate(R.layout.fragment_id_regist, container,
					false);
			initView();
			setOnListener();
		}
		return inflate;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ViewGroup parent = (ViewGroup) inflate.getParent();
		parent.removeView(inflate);
	}
	private void initView() {
		mBtnNext = (Button) inflate.findViewById(R.id.btn_next_id);
		mEditId = (EditText) inflate.findViewById(R.id.edit_id);
	}

	private void setOnListener() {
		mBtnNext.setOnClickListener(this);
		mEditId.addTextChangedListener(new OnTextChangeListener() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Counts bytes in the platform default charset, not characters. "abcdef" (6 bytes)
				// enables Next and "abcde" (5) does not, while a character needing several bytes
				// counts more than once.
				mBtnNext.setEnabled(mEditId.getText().toString().trim().getBytes().length > 5);

			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_next_id:
			nextStep();
			break;

		default:
			break;
		}
	}

	private void nextStep() {
		if (checkNetWork()) {
			showWaitingTouchable();

			// Final, because the anonymous callback captures it to pass on as loginid.
			final String loginid = mEditId.getText().toString().trim();

			RequestParams params = new RequestParams();
			params.put("action", "checkusername");
			params.put("username", loginid);
			PostUtils.post(getActivity(), "user.php", params,
					new PostUtils.OnReceiceListener() {
						private String logTag = "IdRegistFragment:nextStep():";

						@Override
						public void onSuccess(String msg) {
							try {
								JSONObject obj = new JSONObject(msg);
								String isReged = obj.optString("message");
								// A "false" message is the case treated as the id not yet being
								// registered.
								if (isReged.equals("false")) {
									Intent intent = new Intent(
											getActivity(),
											PswSettingActivity.class);
									intent.putExtra("regtype", 0);
									intent.putExtra("loginid", loginid);
									startActivity(intent);
									hideWaiting();
								} else {
									hideWaiting();
									ToastUtils.showToast(getActivity(),
											purseString(R.string.id_exist));
								}
							} catch (JSONException e) {
								// A malformed response only hides the overlay; the user sees no
								// message.
								hideWaiting();
							}

						}

						@Override
						public void onError(String msg) {
							hideWaiting();
							Log.e(logTag + "onError()", msg);
						}

						@Override
						public void onFailure(String msg) {
							hideWaiting();
							Log.e(logTag + "onFailure()", msg);
						}
					});

		}
	}
}
