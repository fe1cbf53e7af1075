// cocos2d-x エンジンの Activity の代役（スタンドイン）。エンジンは再現しない。
// 実行中の Activity を mActivity に入れるだけ。
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	public static Activity mActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
	}
}
