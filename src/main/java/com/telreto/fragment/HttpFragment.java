/*
 * Base fragment that builds its view tree in code, loads data over HTTP and reacts to download and
 * connectivity broadcasts. onCreate reads the screen metrics and connectivity and creates the HTTP
 * client and image fetcher. onCreateView stacks the subclass content, a progress bar, an
 * empty-data label and a full-screen error overlay in one RelativeLayout, then calls onRequest or
 * shows the offline hint and registers two receivers. Subclasses call post, whose callback hands
 * the body to onSuccess or calls onFailure. The isConnect and isOpenRefresh flags are shared by
 * NetworkReceiver, refresh and that callback, and decide whether a reconnect sends a new request.
 */
package com.telreto.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telreto.constant.Resource;
import com.telreto.image.ImageCache;
import com.telreto.image.ImageFetcher;
import com.telreto.net.tsz.afinal.FinalHttp;
import com.telreto.net.tsz.afinal.http.AjaxCallBack;
import com.telreto.net.tsz.afinal.http.AjaxParams;
import com.telreto.util.HttpUtil;
import com.telreto.util.MyLogger;

import org.json.JSONObject;

/**
 * 基础Fragment
 */
public abstract class HttpFragment extends Fragment {

    /**
     * Pixel size of the default display, filled in by initScreenMetrics during onCreate and zero
     * before then.
     */
    protected int screenWidth;
    protected int screenHeight;
    protected float density; //返回屏幕的缩放因子
    protected ProgressBar mProgressBar;
    /**
     * Created in onCreate with a target size of half the screen width, and its cache is closed in
     * onDestroy.
     */
    protected ImageFetcher mImageFetcher;
    protected FinalHttp finalHttp;
    protected LayoutInflater inflater; //布局控件
    protected RelativeLayout rootLayout; //根布局
    protected RelativeLayout titleBarLayout; // 标题栏布局
    protected RelativeLayout hintLayout;
    protected ImageView backImgView; //返回按钮
    protected TextView title; //标题文本
    protected TextView hintTV;
    private ViewGroup contentView; //内容布局
    private TextView emptyHintView;

    /**
     * Replaced in onCreate by the real connectivity check; after that only NetworkReceiver changes
     * it.
     */
    protected boolean isConnect = true; //网络是否畅通  true畅通  false阻塞
    /**
     * Starts true and is cleared after the first successful response, so refresh and reconnect
     * handling stop sending requests; nothing in this class sets it back.
     */
    protected boolean isOpenRefresh = true; //手动刷新是否可用
    /**
     * Also cleared by the first success, so later posts never show the spinner even when
     * isShowLoading is true.
     */
    private boolean shouldShowLoading = true;//是否该显示loading progressbar
    public static final String IMAGE_CACHE_DIR = "com.telreto";

    private AdServiceReceiver adServiceReceiver; //广播接收者
    private NetworkReceiver networkReceiver; //广播接收者

    private AdServiceListener adServiceListener;
    private OnNetworkListener onNetworkListener;

    /**
     * Broadcast actions matched by AdServiceReceiver; each intent is read for a url extra, and the
     * downloading action also for a percent.
     */
    public final static String ACTION_DOWNLOAD_ERROR = "com.telreto.error";
    public final static String ACTION_DOWNLOADED = "com.telreto.downloaded";
    public final static String ACTION_INSTALLED = "com.telreto.installed";
    public final static String ACTION_DOWNLOADING = "com.telreto.downloading";
    public final static String ACTION_UNINSTALLED = "com.telreto.uninstalled";

    /**接口请求中参数key*/
    private static final String KEY_PARAM = "requestParams";

    /**
     * 手机网络
     * NET_INVALID 无网络
     * NET_WIFI wifi网络
     * NET_2G 2g网络
     * NET_3G 3g网络
     */
    protected static final String NET_INVALID = "invalid";
    protected static final String NET_WIFI = "wifi";
    protected static final String NET_2G = "2g";
    protected static final String NET_3G = "3g";
    protected static final String NET_4G = "4g";

    /**状态*/
    public final static int STATE_ERROR = -1;
    public final static int STATE_DEFAULT = 0;
    public final static int STATE_DOWNLOADED = 1;
    public final static int STATE_INSTALLED = 2;
    public final static int STATE_DOWNLOADING = 3;
    public final static int STATE_COMPLETED = 4;
    public final static int STATE_START_DOWNLOAD = 5;
    public final static int STATE_UNINSTALLED = 6;
    public static final int TITLE_BAR_HEIGHT = 48;//标题栏高度

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so screenWidth, isConnect, finalHttp and mImageFetcher are
        // ready when the view is built and onRequest runs.
        initParameter();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Order matters: rootLayout must exist before content is added, contentView must exist
        // before the empty label is put into it, and the error overlay is added last so it sits
        // above everything.
        initRootView();
        initContentLayout();

        initEmptyHintView();
        initErrorHintLayout();

        //加载界面
        if (isConnect) {
            //网络畅通
            onRequest();
        } else {
            //网络阻塞
            showErrorHint("暂无网络，请链接网络");
        }

        registerReceivers();

        // The container argument is ignored; the whole tree is returned for the fragment framework
        // to attach.
        return rootLayout;
    }

    private void initEmptyHintView() {
        // Centered inside contentView rather than rootLayout, so it covers only the subclass
        // content; it starts hidden.
        emptyHintView = new TextView(getActivity());
        emptyHintView.setVisibility(View.GONE);

        emptyHintView.setTextSize(16);
        emptyHintView.setTextColor(Color.BLACK);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        emptyHintView.setText("暂无数据！");
        contentView.addView(emptyHintView,params);
    }

    public void hideHintView(){
        emptyHintView.setVisibility(View.GONE);
    }

    public void showHintView(String title){
        emptyHintView.setVisibility(View.VISIBLE);
        // A null or empty title keeps the previous text, which is at first the default no-data
        // message.
        if(!TextUtils.isEmpty(title)){
            emptyHintView.setText(title);
        }

    }

    /**
     * 展现错误提示信息——用于网络错误，解析错误等错误的提示
     */
    public void showErrorHint(String hint) {
        // The overlay fills rootLayout with a white background, so the content beneath stays
        // hidden until hideErrorHint.
        hintLayout.setVisibility(View.VISIBLE);

        hintTV.setText(hint);
        hintLayout.bringToFront();
        hintLayout.bringChildToFront(hintTV);
        hintTV.setVisibility(View.VISIBLE);

        // Consuming every touch keeps taps from reaching the content beneath the overlay; the
        // listener stays after hideErrorHint, but a GONE view gets no touches.
        hintLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //拦截View上点击事件
                return true;
            }
        });

    }

    /**
     * 隐藏错误提示信息
     */
    public void hideErrorHint() {
        hintLayout.setVisibility(View.GONE);
    }

    private void initErrorHintLayout() {
        hintLayout = new RelativeLayout(getActivity());
        hintLayout.setVisibility(View.GONE);
        hintLayout.setBackgroundColor(Color.WHITE);

        hintTV = new TextView(getActivity());
        hintTV.setTextSize(16);
        hintTV.setTextColor(Color.parseColor("#666666"));

        RelativeLayout.LayoutParams hintTVparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        hintTVparams.addRule(RelativeLayout.CENTER_IN_PARENT);
        hintLayout.addView(hintTV,hintTVparams);

        // MATCH_PARENT in both directions lets the overlay cover the whole fragment when shown.
        rootLayout.addView(hintLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        hintLayout.bringToFront();
    }

    private void registerReceivers() {
        // A view made again, e.g. back from the back stack, replaces the earlier view's receivers.
        if (adServiceReceiver != null) {
            getActivity().unregisterReceiver(adServiceReceiver);
        }
        if (networkReceiver != null) {
            getActivity().unregisterReceiver(networkReceiver);
        }
        //注册广播接收者
        registerAdServiceReceiver();
        registerNetworkReceiver();
    }

    /**
     * 注册广播接收者
     */
    private void registerAdServiceReceiver() {
        // Registered on the host activity, so it keeps receiving until it is unregistered in
        // onDestroy or replaced by a later onCreateView.
        adServiceReceiver = new AdServiceReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DOWNLOADED);
        filter.addAction(ACTION_INSTALLED);
        filter.addAction(ACTION_DOWNLOADING);
        filter.addAction(ACTION_UNINSTALLED);
        filter.addAction(ACTION_DOWNLOAD_ERROR);
        getActivity().registerReceiver(adServiceReceiver, filter);

    }

    private void registerNetworkReceiver() {
        //注册一个监听连接状态的BroadcastReceiver
        networkReceiver = new NetworkReceiver();
        // CONNECTIVITY_ACTION is a sticky broadcast, so NetworkReceiver gets the last one right
        // after registration.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(networkReceiver, filter);
    }

    /**
     * 返回按钮imgview
     */
    protected void setbackImg(ImageView backImg) {
        // Resolves the image through Resource.getBitmapFromRes from a path in the package's assets
        // folder.
        backImg.setImageBitmap(Resource.getBitmapFromRes("/assets/com.telreto.back.png"));
    }

    /**
     * 标题
     * 可由子类重写
     */
    protected void setTitle(TextView title) {

    }


    /**
     * 加载rootView
     */
    private void initRootView() {
        rootLayout = new RelativeLayout(getActivity());
        rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * 刷新当前页面
     */
    public void refresh() {
        // Both flags are needed: once a request has succeeded isOpenRefresh is false and this does
        // nothing, and while offline nothing is requested.
        if (isOpenRefresh && isConnect) {
            //允许刷新，网络通畅
            hideErrorHint();
            onRequest();
        }

    }

    /**
     * 可以往contentView添加子view
     */
    private void initContentLayout() {

        // Created first because it may be added to rootLayout before contentView; it is brought to
        // the front afterwards so it draws over the content.
        initProgressBar();

        contentView = getContentView();
        // The progress bar is attached only when the subclass content is a RelativeLayout;
        // otherwise it has no parent and making it visible shows nothing.
        if (contentView instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            rootLayout.addView(mProgressBar, params);
        }

        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rootLayout.addView(contentView, contentParams);
        mProgressBar.bringToFront();
    }

    private void initProgressBar() {
        mProgressBar = new ProgressBar(getActivity());
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * 获取content布局，由子类实现
     */
    protected abstract ViewGroup getContentView();

    /**
     * 初始化参数
     */
    private void initParameter() {

        initScreenMetrics();

        // Checked once here; NetworkReceiver keeps it current afterwards.
        isConnect = HttpUtil.isNetworkAvailable(getActivity());

        finalHttp = new FinalHttp(getActivity(), true);
        // 获取系统服务LayoutInflater
        inflater = LayoutInflater.from(getActivity());
        //ImageFetcher初始化
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.2f); // Set memory cache to 20% of app memory

        // The ImageFetcher takes care of loading images into our ImageView children asynchronously
        mImageFetcher = new ImageFetcher(getActivity(), screenWidth / 2);
        mImageFetcher.setLoadingImage(getLoadingBitmap());
        mImageFetcher.addImageCache(cacheParams);
    }


    /**
     * 获取屏幕相关参数
     */
    private void initScreenMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        // Reads the default display's metrics, whose widthPixels and heightPixels follow the
        // current orientation.
        windowManager.getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        density = dm.density;
    }

    @Override
    public void onPause() {
        super.onPause();
        mImageFetcher.setPauseWork(false);
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mImageFetcher != null) {
            mImageFetcher.closeCache();
        }

        // Receivers are registered in onCreateView, where a new view replaces them, and the last
        // ones are removed here. A null check covers the case where the view was never created.
        if (adServiceReceiver != null) {
            getActivity().unregisterReceiver(adServiceReceiver);
        }

        if (networkReceiver != null) {
            getActivity().unregisterReceiver(networkReceiver);
        }
    }

    /**
     * 加载图片显示
     */
    protected Bitmap getLoadingBitmap() {
        //透明图片
        Bitmap loadingBitmap = Bitmap.createBitmap(55, 55, Bitmap.Config.ARGB_8888);
        // A 55x55 ARGB bitmap filled with the parsed color, set as the placeholder while
        // ImageFetcher loads an image.
        Canvas mCanvas = new Canvas(loadingBitmap);
        int loadingColor = Color.parseColor("#10000000");
        mCanvas.drawColor(loadingColor);
        return loadingBitmap;
    }

    /**
     * 请求数据
     */
    protected abstract void onRequest();

    /**
     * post 请求
     *
     * @param url        接口
     * @param jsonObject 请求参数，无参时为null
     */
    protected void post(String url, JSONObject jsonObject) {
        // The shorter overloads default requestCode to 0 and isShowLoading to false, so the
        // spinner shows only when asked for.
        post(url, jsonObject, 0);
    }

    protected void post(String url, JSONObject jsonObject, int requestCode) {
        post(url, jsonObject, requestCode, false);
    }

    protected void post(String url, JSONObject jsonObject, boolean isShowLoading) {
        post(url, jsonObject, 0, isShowLoading);
    }

    protected void post(String url, JSONObject jsonObject, final int requestCode, final boolean isShowLoading) {
        //http请求
        AjaxParams params = null;
        // Without JSON, params stays null and is passed to finalHttp as such; otherwise the whole
        // object goes as one field named by KEY_PARAM.
        if (jsonObject != null) {
            params = new AjaxParams(KEY_PARAM, jsonObject.toString());
        }
        // requestCode is captured so onSuccess can tell which of several posts has answered.
        finalHttp.post(url, params, new AjaxCallBack() {
            @Override
            public void onStart() {
                //开始请求
                if (isShowLoading && shouldShowLoading) {
                    // Shown only when the caller asked for it and no request has yet succeeded.
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }

            private void handleData(String t) {
                MyLogger.jLog().d("data = " + t);

                // Clearing both flags before onSuccess lets a subclass's onSuccess set
                // isOpenRefresh back to true to allow refresh again.
                isOpenRefresh = false;//重置refresh标识
                shouldShowLoading = false;

                // The progress bar and error overlay are hidden only after the subclass has
                // handled the data, so a showErrorHint call made inside onSuccess is hidden again
                // at once.
                HttpFragment.this.onSuccess(t, requestCode);
                //获取数据后续处理
                hideProgressBar();

                hideErrorHint();
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                //请求失败
                HttpFragment.this.onFailure();

                hideProgressBar();
            }

            private void hideProgressBar() {
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSuccess(Object o) {
                // Expects FinalHttp to deliver the response body as a String.
                handleData((String) o);
            }
        });
    }


    /**
     * 请求成功
     *
     * @param jsonObject
     */
    protected abstract void onSuccess(String jsonObject, int requestCode);

    /**
     * 请求失败
     */
    protected abstract void onFailure();

    public int dipToPx(int dip) {
        // Rounds to the nearest pixel, e.g. 48 dp at density 1.5 gives 72 px; before onCreate
        // density is 0, so every result is 0.
        return Math.round(dip * density);
    }

    /**
     * 广播接收者
     */
    class AdServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are tested one after another and an intent matches at most one; with no
            // listener set, the broadcast is dropped.
            String action = intent.getAction();

            if (action.equals(ACTION_DOWNLOADED)) {

                if (adServiceListener != null) {
                    String url = intent.getStringExtra("url");
                    adServiceListener.onDownloadFinish(url);
                }
            }

            if (action.equals(ACTION_INSTALLED)) {

                if (adServiceListener != null) {
                    String url = intent.getStringExtra("url");
                    adServiceListener.onInstalledFinish(url);
                }

            }

            if (action.equals(ACTION_UNINSTALLED)) {

                if (adServiceListener != null) {
                    String url = intent.getStringExtra("url");
                    adServiceListener.onUninstalledFinish(url);
                }

            }


            if (action.equals(ACTION_DOWNLOADING)) {

                if (adServiceListener != null) {
                    String url = intent.getStringExtra("url");
                    // A missing percent extra reads as 0.
                    float percent = intent.getFloatExtra("percent", 0);
                    adServiceListener.onDownloading(url, percent);
                }
            }

            if(action.equals(ACTION_DOWNLOAD_ERROR)){
                if (adServiceListener != null) {
                    String url = intent.getStringExtra("url");
                    adServiceListener.onError(url);
                }
            }

        }
    }

    class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Maps the current network type to this fragment's string constants; any other value
            // is ignored and isConnect stays unchanged.
            int net = HttpUtil.getCurrentNetType(context);

            switch (net) {
                case HttpUtil.NET_NONE:
                    //不可用
                    MyLogger.jLog().d("无网络");

                    // Going offline only clears the flag; the current view and any error overlay
                    // are not changed here.
                    isConnect = false;

                    if (onNetworkListener != null) {
                        onNetworkListener.OnChange(NET_INVALID);
                    }

                    break;
                case HttpUtil.NET_WIFI:
                    //wifi
                    MyLogger.jLog().d("wifi网络");
                    // Only a change from offline to online calls refresh, which does nothing once
                    // a request has succeeded.
                    if (!isConnect) {
                        isConnect = true;

                        refresh();
                    }

                    if (onNetworkListener != null) {
                        onNetworkListener.OnChange(NET_WIFI);
                    }

                    break;
                case HttpUtil.NET_2G:
                    MyLogger.jLog().d("2g网络");
                    // Same offline-to-online handling as the wifi case, repeated for 3g and 4g
                    // below.
                    if (!isConnect) {
                        isConnect = true;

                        refresh();
                    }

                    if (onNetworkListener != null) {
                        onNetworkListener.OnChange(NET_2G);
                    }

                    break;
                case HttpUtil.NET_3G:
                    MyLogger.jLog().d("3g网络");
                    if (!isConnect) {
                        isConnect = true;

                        refresh();
                    }

                    if (onNetworkListener != null) {
                        onNetworkListener.OnChange(NET_3G);
                    }

                    break;
                case HttpUtil.NET_4G:
                    MyLogger.jLog().d("4g网络");
                    if (!isConnect) {
                        isConnect = true;

                        refresh();
                    }

                    if (onNetworkListener != null) {
                        onNetworkListener.OnChange(NET_4G);
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Callbacks for the download broadcasts, each given the url extra of the intent.
     */
    public interface AdServiceListener {

        void onDownloadFinish(String url);

        void onInstalledFinish(String url);

        void onUninstalledFinish(String url);

        void onDownloading(String url, float percent);

        void onError(String url);
    }

    /**
     * Receives one of the NET_ string constants on each handled connectivity change.
     */
    public interface OnNetworkListener {
        void OnChange(String net);
    }

    public void setOnAdServiceListener(AdServiceListener listener) {
        // Null is ignored, so a listener once set cannot be cleared through this method.
        if (listener != null) {
            adServiceListener = listener;
        }
    }

    public void showToast(String text) {
        // Uses getActivity(), so it needs the fragment to be attached.
        Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
    }

    public void setOnNetworkListener(OnNetworkListener listener) {
        // Unlike the ad listener, null is accepted here and stops notifications.
        onNetworkListener = listener;
    }
}
