/*
 * Shows a paged list of point-earning apps by posting the serialized AdClient to one of two URLs,
 * picked by the tab index, and appending each page of results to the shared apps list. onRequest
 * sends the page held in currentPage. onSuccess advances that page, parses the response into
 * pointWall, rebuilds each app's state from the local database and installed packages, and passes
 * the page style to the host activity. The loading flag keeps a refresh or load-more from starting
 * while another request is running. Download and install callbacks find apps by file URL and
 * update their state and progress. When the network returns, apps in the error state move to the
 * retry state.
 */
package com.telreto.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.telreto.AppDetailActivity;
import com.telreto.PointsActivity;
import com.telreto.RuleExplainDialog;
import com.telreto.WallItem;
import com.telreto.bean.AdClient;
import com.telreto.bean.DbApp;
import com.telreto.bean.IntentData;
import com.telreto.bean.NotifyParam;
import com.telreto.bean.PointApp;
import com.telreto.bean.PointWall;
import com.telreto.bean.PointWallStyle;
import com.telreto.bean.ResultBean;
import com.telreto.constant.Ids;
import com.telreto.constant.Urls;
import com.telreto.dao.DbAppDao;
import com.telreto.manager.AppManager;
import com.telreto.notify.PointNotifier;
import com.telreto.util.HttpUtil;
import com.telreto.util.MyLogger;
import com.telreto.util.PreferenceUtil;
import com.telreto.util.ResultUtil;
import com.telreto.view.LoadmoreListview;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskFragment extends HttpFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, HttpFragment.AdServiceListener, HttpFragment.OnNetworkListener,
		LoadmoreListview.OnLoadmoreListener, LoadmoreListview.OnScrollStateListener {

	/**
	 * When the network comes back, OnChange moves every app in STATE_ERROR to this state.
	 */
	private static final int retryState = STATE_START_DOWNLOAD; // retry for this state
	private RelativeLayout rootLayout;
	private LoadmoreListview pointsList;
	private PointsAdapter pointsAdapter;
	/**
	 * The adapter reads this list. Refresh empties it, each successful page appends to it, and the
	 * state callbacks change its entries in place.
	 */
	private List<PointApp> apps = new ArrayList<PointApp>();
	/**
	 * Page number sent with the next request. It starts at 1 and goes up after each successful
	 * response, so after page 1 loads it holds 2. Refresh sets it back to 1.
	 */
	private int currentPage = 1;
	private AdClient client;
	/**
	 * Holds only the latest page's response, so style, requestId and the exposure URL come from
	 * the most recent page. It is null until the first success.
	 */
	private PointWall pointWall;
	/**
	 * This flag lets only one request run at a time. Refresh and load-more set it to false before
	 * they request, and onSuccess or onFailure sets it back to true.
	 */
	private boolean loading = true;
	private int mPage;
	/**
	 * Last known connectivity, so OnChange reacts only when the network goes from lost back to
	 * connected.
	 */
	private boolean mNetworkState = true;
	/**
	 * Generated once per fragment instance and sent with every request.
	 */
	private String id = AdClient.autoGenerateId();
	private OnLoadFinishListener mCallback;

	public interface OnLoadFinishListener {
		public void onLoadFinish(PointWallStyle style);
	}

	@Override
	public void onAttach(Activity activity) {
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		super.onAttach(activity);
		try {
			mCallback = (OnLoadFinishListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnLoadFinishListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The -1 default marks a missing argument. The fragment must get "tabIndex" and a
		// serializable "client" in its arguments, or onCreate throws.
		mPage = getArguments().getInt("tabIndex", -1);
		if (mPage == -1) {
			throw new IllegalArgumentException("tabIndex is error.");
		}
		client = (AdClient) getArguments().getSerializable("client");
		if (client == null) {
			throw new IllegalArgumentException("params is null.");
		}
		setOnAdServiceListener(this);
		setOnNetworkListener(this);
		// Seeds the state from the base class's flag so the first OnChange can tell whether this
		// is a recovery.
		mNetworkState = isConnect;
	}

	@Override
	protected ViewGroup getContentView() {
		initView();
		return rootLayout;
	}

	private void initView() {
		// rootLayout
		initRootLayout();
		// pointsList
		initPointsList();
		// init pointsAdapter
		initPointsAdapter();
	}

	private void initRootLayout() {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		int side = dipToPx(5);
		layoutParams.setMargins(side, side, side, side);
		rootLayout = new RelativeLayout(getActivity());
		rootLayout.setBackgroundColor(Color.parseColor("#EEEEEE"));
		rootLayout.setLayoutParams(layoutParams);
	}

	private void initPointsList() {
		pointsList = new LoadmoreListview(getActivity());
		pointsList.setVerticalScrollBarEnabled(false);
		pointsList.setHorizontalScrollBarEnabled(false);
		pointsList.setCacheColorHint(Color.TRANSPARENT);
		pointsList.setPadding(0, 0, 0, dipToPx(30));
		pointsList.setOverScrollMode(View.OVER_SCROLL_NEVER);
		pointsList.setSelector(android.R.color.transparent);
		pointsList.setScrollStateListener(this);
		pointsList.setLoadmoreListener(this);
		pointsList.setDivider(new ColorDrawable(Color.parseColor("#EEEEEE")));
		pointsList.setDividerHeight(dipToPx(3));
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		int m = dipToPx(5);
		p.setMargins(m, m, m, m);
		rootLayout.addView(pointsList, p);
		pointsList.setOnItemClickListener(this);
		pointsList
				.setOnRefreshListener(new LoadmoreListview.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// Refresh runs only when no request is running. It clears the rows and
						// notifies the adapter before asking for page 1, so old rows disappear at
						// once.
						if (loading) {
							loading = false;
							currentPage = 1;
							apps.clear();
							pointsAdapter.notifyDataSetChanged();
							TaskFragment.this.onRequest();
						}
					}
				});
	}

	private void initPointsAdapter() {
		// pointWall is null before the first response, so the list keeps its default page size
		// until a page has loaded.
		if (pointWall != null && pointWall.getPage() != null) {
			pointsList.setPageSize(pointWall.getPage().getPageSize());
		}
		pointsAdapter = new PointsAdapter();
		pointsList.setAdapter(pointsAdapter);
	}

	class PointsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public Object getItem(int position) {
			return apps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PointApp app = apps.get(position);
			// A new WallItem is built for each row; it receives convertView and loads images
			// through mImageFetcher.
			WallItem item = new WallItem(getActivity(), convertView, pointWall);
			return item.dataBindView(mImageFetcher, app);
		}

	}

	@Override
	protected void onRequest() {
		if (client != null) {
			try {
				client.setId(id);
				client.getNetInfo().setState(
						HttpUtil.getNetWorkState(getActivity()));
				client.setCurrentPage(currentPage);
				Gson gson = new Gson();
				String json = gson.toJson(client);
				JSONObject jsonObject = new JSONObject(json);
				MyLogger.jLog().d("param = " + json);
				// The extra tab posts to the extra URL, and every other tab posts to the list URL.
				if (mPage == PointsActivity.TAB_EXTRA_INDEX) {
					post(Urls.POINTS_EXTRA_URL, jsonObject, true);
				} else {
					post(Urls.POINTS_LIST_URL, jsonObject, true);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void request() {
		onRequest();
	}

	@Override
	protected void onSuccess(String result, int requestCode) {
		MyLogger.jLog().d(result);
		// Cleared before parsing, so an unsuccessful response still lets the next refresh or
		// load-more run.
		loading = true;
		ResultBean resultBean = ResultUtil.getResult(result);
		if (resultBean.isSuccess()) {
			try {
				// Goes up before parsing, so an empty page also advances it, unless parseResult
				// sets it back to 1.
				currentPage++;
				parseResult(resultBean);
				if (mCallback != null) {
					mCallback.onLoadFinish(pointWall.getStyle());
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		// Ends the refresh indicator whether or not the result was a success.
		pointsList.onRefreshComplete();
	}

	/**
	 * Reports the exposure on a background thread with pointWall's id and exposure URL. It runs
	 * once for each page that has apps.
	 */
	protected void exposeNotify() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// notify exposure to the server.
				NotifyParam np = new NotifyParam(getActivity(), pointWall
						.getId());
				PointNotifier n = new PointNotifier(getActivity(), np);
				n.notifyServer(pointWall.getExposeURL());
			}
		}).start();
	}

	private void parseResult(ResultBean resultBean) {
		Gson gson = new Gson();
		pointWall = gson.fromJson(resultBean.getData(), PointWall.class);
		// save bg
		PointWallStyle style = pointWall.getStyle();
		if (style != null) {
			// Stores the page background under the key "config".
			PreferenceUtil.putData(getActivity(), "config",
					style.getBackground());
		}
		List<PointApp> tempList = pointWall.getApps();
		// On an empty page the footer is hidden. If no rows are shown at all, a hint appears and
		// the page goes back to 1, so the next request asks for page 1 again.
		if (tempList == null || tempList.size() == 0) {
			pointsList.hideMoreFooter();
			if (pointsAdapter.getCount() <= 0) {
				showHintView("暂无数据！");
				currentPage = 1;
			}
		} else {
			hideHintView();
			apps.addAll(tempList);
			// Works out the state again for every app in the list, not only the apps just added.
			updateAppStates(apps);
			pointsAdapter.notifyDataSetChanged();
			exposeNotify();
		}
	}

	private void updateAppStates(List<PointApp> mList) {
		DbAppDao dbDao = new DbAppDao(getActivity());
		for (PointApp mApp : mList) {
			// Looks up the record by file URL first, then by app id.
			DbApp dbFileApp = dbDao.findAppsByURL(mApp.getFileURL());
			if (null == dbFileApp) {
				dbFileApp = dbDao.findAppsById(mApp.getId());
			}
			// An app that is not charging is marked completed whatever its stored record says.
			if (!mApp.isCharging()) {
				mApp.setState(STATE_COMPLETED);
				continue;
			}

			// app exists
			if (isAppInstalled(dbFileApp)) {
				mApp.setState(STATE_INSTALLED);
			} else if (isInstallPathExists(dbFileApp)) {
				mApp.setState(STATE_DOWNLOADED);
			}
		}
	}

	/**
	 * Returns true only when a record exists and the file at its install path exists.
	 */
	private boolean isInstallPathExists(DbApp dbFileApp) {
		if (dbFileApp == null) {
			return false;
		}
		File f = new File(dbFileApp.getInstallPath());
		if (f.exists()) {
			return true;
		}
		return false;
	}

	private boolean isAppInstalled(DbApp dbFileApp) {
		if (dbFileApp == null) {
			return false;
		}
		return AppManager.isAppInstalled(getActivity(),
				dbFileApp.getPackageName());
	}

	@Override
	protected void onFailure() {
		loading = true;
		pointsList.onRefreshComplete();
	}

	@Override
	public void onLoadmore(int lastItem) {
		// Load-more is ignored while a request is running. Otherwise the footer appears and the
		// next page (currentPage) is requested.
		if (loading) {
			loading = false;
			pointsList.showMoreFooter();
			request();
		}
	}

	@Override
	public void onState(int state) {
		// Image loading pauses during a fling and resumes when the list goes idle. Touch scrolling
		// leaves it as it is.
		switch (state) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			MyLogger.jLog().d("idle --->");
			mImageFetcher.setPauseWork(false);
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			MyLogger.jLog().d("SCROLL_STATE_FLING --->");
			mImageFetcher.setPauseWork(true);
			break;
		default:
			break;
		}

	}

	@Override
	public void OnChange(String state) {
		// "invalid" means no network; any other string counts as connected.
		if (state.equals("invalid")) {
			mNetworkState = false;
			showErrorHint("暂无网络，请链接网络");
		} else {
			// Acts only on the change from offline to online, so repeated "connected" events do
			// nothing.
			if (!mNetworkState) {
				hideErrorHint();
				mNetworkState = true;
				for (PointApp p : apps) {
					if (p.getState() == STATE_ERROR) {
						updateAppState(p.getFileURL(), retryState, "");
					}
				}
			}
		}
	}

	private RuleExplainDialog ruleDialog;

	@Override
	public void onClick(View v) {
		// Feedback only logs. About opens the rule dialog each time.
		switch (v.getId()) {
		case Ids.ID_ABOUT:
			MyLogger.jLog().d("about->");
			ruleDialog = new RuleExplainDialog(getActivity());
			ruleDialog.show();
			break;
		case Ids.ID_FEEDBACK:
			MyLogger.jLog().d("feedback->");
			break;
		default:
			break;
		}
	}

	@Override
	public void onDownloadFinish(String url) {
		updateAppState(url, STATE_DOWNLOADED, "");
	}

	@Override
	public void onInstalledFinish(String url) {
		updateAppState(url, STATE_INSTALLED, "");
	}

	@Override
	public void onUninstalledFinish(String url) {
		updateAppState(url, STATE_UNINSTALLED, "");
	}

	@Override
	public void onDownloading(String url, float percent) {
		// Percent is formatted with two decimals, so 12.3456 becomes "12.35%".
		updateAppState(url, STATE_DOWNLOADING, String.format("%.2f", percent) + "%");
	}

	@Override
	public void onError(String url) {
		updateAppState(url, STATE_ERROR, "");
	}

	/**
	 * Matches by file URL across the whole list and updates every match. The adapter is notified
	 * after each match.
	 */
	private void updateAppState(String url, int state, String percent) {
		for (int i = 0; i < apps.size(); i++) {
			PointApp p = apps.get(i);
			if (p != null && p.getFileURL().equals(url)) {
				p.setState(state);
				p.setPercent(percent);
				pointsAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int idx, long id) {
		Intent intent = new Intent(getActivity(), AppDetailActivity.class);
		// The position is shifted by one, so idx 1 maps to the first app.
		PointApp mApp = apps.get(idx - 1);
		IntentData data = new IntentData();
		data.setId(mApp.getId());
		data.setTradeId(mApp.getTradeId());
		// requestId comes from the latest loaded page, not from the page this app came from.
		data.setRequestId(pointWall.getRequestId());
		// a page may come without a style
		data.setBackground(pointWall.getStyle() == null ? null : pointWall.getStyle().getBackground());
		data.setFileURL(mApp.getFileURL());
		data.setState(mApp.getState());
		data.setDetailUrl(mApp.getDetailAppURL());
		data.setInstalledAppURL(mApp.getInstalledAppURL());
		data.setUninstalledAppURL(mApp.getUninstalledAppURL());
		data.setDownloadAppURL(mApp.getDownloadedURL());
		data.setActivatedAppURL(mApp.getActivatedAppURL());
		data.setAppId(mApp.getId());
		data.setClickUrl(mApp.getClickUrl());
		// ext is taken from the client that was passed in the arguments.
		data.setExt(client.getExt());
		intent.putExtra("data", data);
		startActivity(intent);
		// report the click
		reportClick(mApp);
	}

	/**
	 * Reports the click on a background thread, using the app's trade id and click URL, after the
	 * detail activity has started.
	 */
	private void reportClick(final PointApp mApp) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// notify click to service.
				NotifyParam np = new NotifyParam(getActivity(), mApp
						.getTradeId());
				PointNotifier n = new PointNotifier(getActivity(), np);
				n.notifyServer(mApp.getClickUrl());
			}
		}).start();
	}

}
