/* Stand-in for the QQ SDK's IUiListener: what a QQ sign-in or request ends with. */
package com.tencent.tauth;

public interface IUiListener {

	/** The request succeeded; response is a JSONObject. */
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
