package com.telreto.notify;

import android.content.Context;

import com.telreto.bean.NotifyParam;
import com.telreto.bean.ResultBean;
import com.telreto.util.HttpUtil;
import com.telreto.util.MyLogger;
import com.telreto.util.ResultUtil;

public class PointNotifier {
	private NotifyParam params;
	private Context context;
	private OnNotifyListener listener;

	public PointNotifier(Context context, NotifyParam params) {
		this.params = params;
		this.context = context;
	}

	public void notifyServer(final String notifyURL) {
		MyLogger.jLog().d(context);
		MyLogger.jLog().d(notifyURL);
		MyLogger.jLog().d(params);
		HttpUtil.getInstance(context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				MyLogger.jLog().d("params = " + params.toJson());
				String data = HttpUtil.getInstance(context).postSync(context,
						notifyURL, params.toJson());
				MyLogger.jLog().d(
						"--------- notify finish -------------data = " + data);
				ResultBean result = ResultUtil.getResult(data);
				if (result.isSuccess()) {
					if (listener != null) {
						listener.OnNotify(true, result.getMsg());
					}
				} else {
					if (listener != null) {
						listener.OnNotify(false, result.getMsg());
					}
				}
			}
		}).start();
	}

	public void setOnNotifyListener(OnNotifyListener listener) {
		this.listener = listener;
	}

	public interface OnNotifyListener {
		void OnNotify(boolean isSuccess, String msg);
	}

}
