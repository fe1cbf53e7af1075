// 課金サービスの代役（スタンドイン）: IabHelper が返す結果。
package jp.maru.android.util;

/**
 * Keeps only the code, with no message.
 */
public class IabResult {
	private final int mResponse;

	public IabResult(int response) {
		mResponse = response;
	}

	public int getResponse() {
		return mResponse;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
