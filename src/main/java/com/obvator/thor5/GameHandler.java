/*
 * Shows the billing SDK's initialization result as a long toast and then dismisses the activity's
 * loading dialog. PurchaseListener.onInitFinish sends this as message 10000 with a String, and any
 * other message is ignored.
 */
package com.obvator.thor5;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * 处理计费初始化消息的Handler
 */
public final class GameHandler extends Handler {
	private GameActivity activity = null;

	public GameHandler(Activity paramActivity) {
		this.activity = (GameActivity) paramActivity;
	}

	@Override
	public final void handleMessage(Message paramMessage) {
		super.handleMessage(paramMessage);
		switch (paramMessage.what) {
		/**
		 * 计费SDK初始化结果的Message
		 */
		case 10000:
			String str = (String) paramMessage.obj;
			Toast.makeText(this.activity, "初始化：" + str, Toast.LENGTH_LONG).show();
			activity.dismissLoadingDialog();
			break;
		}
	}
}
