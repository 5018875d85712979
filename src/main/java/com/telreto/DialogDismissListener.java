/*
 * When the dialog it is attached to is dismissed, it asks TopApplication.isGetPermissions about
 * the stored context and shows a long toast if that returns false.
 */
package com.telreto;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.telreto.util.TopApplication;

/**
 * @说明 当对话框取消的时候，如果没有成功获取权限就提示
 */
public class DialogDismissListener implements DialogInterface.OnDismissListener {

	Context context;

	public DialogDismissListener(Context context) {
		this.context = context;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		boolean getReady = TopApplication.isGetPermissions(context);
		if (!getReady) {
			Toast.makeText(context, "还没设置好呢~", Toast.LENGTH_LONG).show();
		}
	}

}
