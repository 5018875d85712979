/*
 * Builds an app-detail screen entirely in code, fetches the app's details and its task rules from
 * a server, and drives one action button through download, install, open and completed actions.
 * init runs before super.onCreate, so intentData and the starting state are already set when the
 * parent sets up the screen and calls getContentView. Each onResume calls onRequest, which posts a
 * JSON body to the detail URL. onSuccess parses the reply, derives state from the rules and the
 * local download records, and fills the views through updateView. The state field is written by
 * onSuccess and by the download callbacks, and onClick reads it to choose what the action button
 * does.
 */
package com.telreto;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telreto.bean.AdServer;
import com.telreto.bean.Advertisement;
import com.telreto.bean.AppDetail;
import com.telreto.bean.AppInfo;
import com.telreto.bean.DbApp;
import com.telreto.bean.DetailParams;
import com.telreto.bean.DeviceInfo;
import com.telreto.bean.Ext;
import com.telreto.bean.IntentData;
import com.telreto.bean.NetworkInfo;
import com.telreto.bean.ResultBean;
import com.telreto.bean.Rule;
import com.telreto.constant.Ids;
import com.telreto.constant.Resource;
import com.telreto.dao.DbAppDao;
import com.telreto.manager.AppManager;
import com.telreto.manager.DeviceManager;
import com.telreto.net.tsz.afinal.FinalDb;
import com.telreto.service.AdService;
import com.telreto.util.HttpUtil;
import com.telreto.util.MyLogger;
import com.telreto.util.PointsManager;
import com.telreto.util.ResultUtil;
import com.telreto.util.StringUtils;
import com.telreto.util.TopApplication;
import com.telreto.util.Utils;
import com.telreto.view.MyHorizontalScrollView;
import com.telreto.view.SettingCompetenceDialog;
import com.google.gson.Gson;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the action button, the "more" link and the clickable rule rows,
 * and as the listener for download-service events. Every service callback ignores events whose URL
 * differs from intentData's file URL, so events for other apps never change this screen.
 */
public class AppDetailActivity extends HttpActivity implements OnClickListener, AdServiceListener
{
    /**
     * Light gray shared by the root, the scroll view, the padding band above the content, the
     * content container and the bottom bar, so the gaps between white sections show as thin gray
     * lines.
     */
    public static final String  BG_COLOR                  = "#EEEEEE";

    /**
     * onClick decides whether the intro is collapsed by comparing getMaxLines against this value,
     * so collapsing must always set exactly this number.
     */
    public static final int     DEFAULT_MIN_LINE_NUM      = 3;
    /**
     * Used as "no limit" when the intro is expanded, and as the initial limit so the first layout
     * pass measures the full text.
     */
    public static final int     DEFAULT_MAX_LINE_NUM      = Integer.MAX_VALUE;

    private RelativeLayout      contentLayout;
    private RelativeLayout      headerLayout;

    private LinearLayout        contentContainer;
    private LinearLayout        screenshotLayout;
    private LinearLayout        introLayout;

    private LinearLayout        ruleLayout;

    private ScrollView          scrollView;

    private ImageView           iconView;
    private TextView            downloadCountView;
    private TextView            sizeView;
    private TextView            nameView;
    private TextView            introView;
    private TextView            moreView;
    private TextView            versionView;

    private IntentData          intentData;

    private AppDetail           appDetail;

    private Button              actionButton;

    private List<Rule>          ruleList;

    private List<String>        screenshotUrls;

    /**
     * 当前状态 0表示未进行，1表示下载完成，2 表示安装完成，3表示下载中，4表示任务完成 6是卸载完毕 -1表示失败
     */
    private int                 state                     = STATE_DEFAULT;

    /**
     * Static drawables shared by every instance; updateActionButton resets to green before its
     * switch because the completed case swaps in the gray one.
     */
    public static final Drawable GREEN_DRAWABLE_BG        = Resource.CreateBackgroundRoundDrawable("#009900", "#296a48");
    public static final Drawable GRAY_DRAWABLE_BG         = Resource.CreateBackgroundRoundDrawable("#cfcfcf", "#b7b7b7");

    ListView                    listView;

    /**
     * Registers this activity for download-service events after the parent's onCreate has run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        init();
        super.onCreate(savedInstanceState);
        setOnAdServiceListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Reads the Serializable extra under "data". If it is absent, intentData stays null and state
     * keeps its default value.
     */
    private void init()
    {
        intentData = (IntentData) getIntent().getSerializableExtra("data");
        if (intentData != null)
        {
            state = intentData.getState();
        }
    }

    /**
     * Builds the whole view tree and returns the root, which stays INVISIBLE until onSuccess or
     * onFailure shows it.
     */
    @Override
    protected ViewGroup getContentView()
    {
        initView();
        return contentLayout;
    }

    /**
     * The order matters because each step adds its view to a container made by an earlier step:
     * the scroll view needs the root, and initScrollContent creates contentContainer, which the
     * header, rule list, screenshots and intro are stacked into in that top-to-bottom order.
     * Header children reference each other's ids through RelativeLayout rules, which are resolved
     * at layout time. The bottom bar goes into the root last, so it is drawn over the bottom of
     * the scroll view.
     */
    private void initView()
    {
        initRootLayout();
        initScrollView();
        initScrollContent();
        initHeaderLayout();
        initIconView();
        initNameView();
        initDownloadCountView();
        initSizeView();
        initVersionView();
        initSafeLogo();
        initSafeExplainView();
        initRuleContainer();
        initScreenshotLayout();
        initIntroLayout();
        initIntroTitle();
        initIntroView();
        initMoreButton();
        RelativeLayout bottomLayout = initBottomLayout();
        addActionButton(bottomLayout);
    }

    /**
     * Sits under the download count and beside the icon, in the same column as the name.
     */
    private void initVersionView()
    {
        versionView = new TextView(this);
        versionView.setTextSize(12);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, DOWNLOAD_COUNT_ID);
        params.addRule(RelativeLayout.RIGHT_OF, ICON_ID);
        params.leftMargin = dipToPx(15);
        params.topMargin = dipToPx(5);
        headerLayout.addView(versionView, params);
    }

    /**
     * setCompoundDrawables uses the drawable's own bounds, so the 12dp square must be set first or
     * the check mark has no size. The text is fixed and is not taken from the server reply.
     */
    private void initSafeExplainView()
    {
        TextView safeExplainView = new TextView(this);
        safeExplainView.setGravity(Gravity.CENTER_VERTICAL);
        // A BitmapDrawable made with null resources does not scale by screen density; the explicit
        // bounds set the drawn size.
        Drawable leftDrawable = new BitmapDrawable(null, Resource.getBitmapFromRes("/assets/com.telreto.select.png"));
        leftDrawable.setBounds(0, 0, dipToPx(12), dipToPx(12));
        safeExplainView.setCompoundDrawablePadding(dipToPx(3));
        safeExplainView.setCompoundDrawables(leftDrawable, null, null, null);
        safeExplainView.setText("已通过360手机卫士和百度手机卫士的检测");
        safeExplainView.setTextColor(Color.parseColor("#009900"));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, ICON_ID);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.topMargin = dipToPx(10);
        headerLayout.addView(safeExplainView, params);
    }

    /**
     * The id routes taps to the MORE_ID branch of onClick; updateView hides the link when the
     * intro fits in the collapsed line count.
     */
    private void initMoreButton()
    {
        moreView = new TextView(this);
        moreView.setId(MORE_ID);
        moreView.setOnClickListener(this);
        moreView.setText("更多>>");
        moreView.setTextSize(12);
        moreView.setTextColor(Color.BLUE);
        LayoutParams detailTvParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        detailTvParams.gravity = Gravity.RIGHT;
        introLayout.addView(moreView, detailTvParams);
    }

    /**
     * Starts empty; updateView fills it with a header row, one row per rule and a closing warning
     * line, and hides it when there are no rules.
     */
    private void initRuleContainer()
    {
        ruleLayout = new LinearLayout(this);
        ruleLayout.setBackgroundColor(Color.WHITE);
        ruleLayout.setOrientation(LinearLayout.VERTICAL);
        ruleLayout.setPadding(0, dipToPx(8), 0, dipToPx(8));
        LayoutParams ruleLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        ruleLayoutParams.setMargins(0, dipToPx(2), 0, dipToPx(2));
        contentContainer.addView(ruleLayout, ruleLayoutParams);
    }

    /**
     * Fixed at 192x40dp and centred in the bottom bar; its label is set later by
     * updateActionButton or the service callbacks.
     */
    private void addActionButton(RelativeLayout bottomLayout)
    {
        actionButton = new Button(this);
        actionButton.setId(DOWNLOAD_BTN_ID);
        actionButton.setOnClickListener(this);
        actionButton.setTextColor(Color.WHITE);
        actionButton.setBackgroundDrawable(GREEN_DRAWABLE_BG);
        RelativeLayout.LayoutParams downloadBtnParams = new RelativeLayout.LayoutParams(dipToPx(192), dipToPx(40));
        downloadBtnParams.setMargins(dipToPx(10), dipToPx(5), dipToPx(10), dipToPx(5));
        downloadBtnParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        bottomLayout.addView(actionButton, downloadBtnParams);
    }

    /**
     * Anchored to the bottom of the root while the scroll view fills the whole root. The 50dp
     * bottom padding set on the inner scroll layout leaves room for the last content to scroll
     * clear of this bar.
     */
    private RelativeLayout initBottomLayout()
    {
        RelativeLayout bottomLayout = new RelativeLayout(this);
        bottomLayout.setBackgroundColor(Color.parseColor(BG_COLOR));
        RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomLayout.setPadding(dipToPx(5), dipToPx(5), dipToPx(5), dipToPx(5));
        bottomLayout.setId(CONTENT_BOTTOM_ID);
        contentLayout.addView(bottomLayout, bottomParams);
        return bottomLayout;
    }

    /**
     * The limit starts at "no limit" so the line count read in updateView's posted task is the
     * full count; that task then collapses the view to the default minimum.
     */
    private void initIntroView()
    {
        introView = new TextView(this);
        introView.setMaxLines(DEFAULT_MAX_LINE_NUM);
        introView.setId(INTRODUCE_ID);
        introView.setTextColor(Color.BLACK);
        introView.setTextSize(12);

        // Adds 1px of extra spacing and scales each line by 1.5.
        introView.setLineSpacing(1, 1.5f);
        LayoutParams detailTvParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        detailTvParams.bottomMargin = dipToPx(5);
        detailTvParams.topMargin = dipToPx(15);
        introLayout.addView(introView, detailTvParams);
    }

    private void initIntroTitle()
    {
        TextView introTitleView = new TextView(this);
        introTitleView.setText("应用描述:");
        introTitleView.setTextColor(Color.BLACK);
        introTitleView.setTextSize(18);
        introLayout.addView(introTitleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Holds the title, the intro text and the "more" link in that order.
     */
    private void initIntroLayout()
    {
        introLayout = new LinearLayout(this);
        introLayout.setBackgroundColor(Color.WHITE);
        introLayout.setOrientation(LinearLayout.VERTICAL);
        introLayout.setPadding(dipToPx(5), dipToPx(5), dipToPx(5), dipToPx(5));
        LayoutParams introLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        introLayoutParams.topMargin = dipToPx(2);
        contentContainer.addView(introLayout, introLayoutParams);
    }

    /**
     * The same LayoutParams object is passed to both addView calls; the scroll view lets the
     * screenshot row grow wider than the screen.
     */
    private void initScreenshotLayout()
    {
        MyHorizontalScrollView mHorizontalScrollView = new MyHorizontalScrollView(this);

        mHorizontalScrollView.setHorizontalScrollBarEnabled(false);

        screenshotLayout = new LinearLayout(this);
        screenshotLayout.setBackgroundColor(Color.WHITE);
        screenshotLayout.setOrientation(LinearLayout.HORIZONTAL);
        screenshotLayout.setPadding(0, dipToPx(5), 0, dipToPx(5));
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The inner row is the one that updateView clears and fills with one image per screenshot
        // URL.
        mHorizontalScrollView.addView(screenshotLayout, params);
        contentContainer.addView(mHorizontalScrollView, params);
    }

    /**
     * Adds the header row showing the total points on the right and a label that is limited to the
     * space left of them. It reads appDetail, so it is only called from updateView after the null
     * check there.
     */
    private void addPointsRuleHeader()
    {
        RelativeLayout layout = new RelativeLayout(this);
        TextView pointsTV = new TextView(this);
        pointsTV.setId(POINT_TV_ID);
        pointsTV.setTextColor(Color.parseColor("#FF9900"));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.rightMargin = dipToPx(5);
        pointsTV.setText(appDetail.getPoints());
        pointsTV.setTextSize(16);
        layout.addView(pointsTV, params);

        TextView ruleTV = new TextView(this);

        ruleTV.setPadding(dipToPx(5), dipToPx(5), 0, dipToPx(5));
        ruleTV.setGravity(Gravity.CENTER_VERTICAL);
        ruleTV.setEllipsize(TruncateAt.END);
        ruleTV.setSingleLine(false);
        ruleTV.setMaxLines(Integer.MAX_VALUE);
        // Narrower text on lower-density screens: for a density of 1.5 or less the label is capped
        // at 12 ems, otherwise at 16.
        if (density <= 1.5)
        {
            ruleTV.setMaxEms(12);
        }
        else
        {
            ruleTV.setMaxEms(16);
        }
        ruleTV.setBackgroundColor(Color.WHITE);
        ruleTV.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams ruleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ruleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        ruleParams.addRule(RelativeLayout.CENTER_VERTICAL);
        ruleParams.setMargins(0, 0, dipToPx(5), 0);
        ruleTV.setTextSize(16);
        ruleTV.setText("任务描述：");
        // Keeps the label from running under the points text on the right.
        ruleParams.addRule(RelativeLayout.LEFT_OF, POINT_TV_ID);
        layout.addView(ruleTV, ruleParams);
        ruleLayout.addView(layout);
    }

    /**
     * Each row gets its list index so that a click can find its Rule again through the row's tag.
     * A single params object is reused for every row.
     */
    private void addRuleViews()
    {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        for (int i = 0; i < ruleList.size(); i++)
        {
            ruleLayout.addView(createRuleView(ruleList.get(i), i), params);
        }
    }

    /**
     * Closing line of the rule list, added after the rows on every rebuild.
     */
    private void addWarningView()
    {
        RelativeLayout layout = new RelativeLayout(this);
        TextView ruleTV = new TextView(this);
        ruleTV.setId(POINT_RULE);
        ruleTV.setTextSize(12);
        ruleTV.setPadding(dipToPx(5), dipToPx(5), dipToPx(5), dipToPx(5));
        ruleTV.setGravity(Gravity.CENTER_VERTICAL);
        ruleTV.setBackgroundColor(Color.WHITE);
        ruleTV.setText("在未完成以上任务前，请勿卸载该应用！");
        ruleTV.setTextColor(Color.GRAY);
        layout.addView(ruleTV);
        ruleLayout.addView(layout);
    }

    /**
     * Added to the header but kept GONE, so it takes no space.
     */
    private void initSafeLogo()
    {
        ImageView safeLogo = new ImageView(this);
        safeLogo.setVisibility(View.GONE);
        safeLogo.setImageBitmap(Resource.getBitmapFromRes("/assets/com.telreto.safe_logo.png"));
        RelativeLayout.LayoutParams safeLogoParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        safeLogoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        headerLayout.addView(safeLogo, safeLogoParams);
    }

    /**
     * Placed on the same line as the download count, 20dp to its right.
     */
    private void initSizeView()
    {
        sizeView = new TextView(this);
        sizeView.setTextSize(12);
        RelativeLayout.LayoutParams sizeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        sizeParams.addRule(RelativeLayout.RIGHT_OF, DOWNLOAD_COUNT_ID);
        sizeParams.addRule(RelativeLayout.ALIGN_TOP, DOWNLOAD_COUNT_ID);
        sizeParams.leftMargin = dipToPx(20);
        headerLayout.addView(sizeView, sizeParams);
    }

    /**
     * Its id anchors both the size view (to its right) and the version view (below it).
     */
    private void initDownloadCountView()
    {
        downloadCountView = new TextView(this);
        downloadCountView.setId(DOWNLOAD_COUNT_ID);
        downloadCountView.setTextSize(12);
        RelativeLayout.LayoutParams countParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        countParams.addRule(RelativeLayout.BELOW, NAME_ID);
        countParams.addRule(RelativeLayout.RIGHT_OF, ICON_ID);
        countParams.leftMargin = dipToPx(15);
        countParams.topMargin = dipToPx(5);
        headerLayout.addView(downloadCountView, countParams);
    }

    private void initNameView()
    {
        nameView = new TextView(this);
        nameView.setId(NAME_ID);
        nameView.setTextSize(18);
        RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        nameParams.addRule(RelativeLayout.RIGHT_OF, ICON_ID);
        nameParams.leftMargin = dipToPx(15);
        headerLayout.addView(nameView, nameParams);
    }

    /**
     * Shows a placeholder until updateView asks the image fetcher to load the real icon.
     */
    private void initIconView()
    {
        iconView = new ImageView(this);
        iconView.setId(ICON_ID);
        iconView.setScaleType(ScaleType.FIT_CENTER);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(dipToPx(65), dipToPx(65));
        iconView.setImageResource(R.drawable.telreto_placeholder);
        headerLayout.addView(iconView, iconParams);
    }

    /**
     * Builds three nested layers: a gray outer layer with a 10dp top band, a white inner layer
     * with 5dp sides and 50dp bottom padding, and the vertical contentContainer that every section
     * is added to. contentContainer must exist before any of the later init steps run.
     */
    private void initScrollContent()
    {
        LinearLayout outerLayout = new LinearLayout(this);
        outerLayout.setBackgroundColor(Color.parseColor(BG_COLOR));
        outerLayout.setPadding(0, dipToPx(10), 0, 0);

        LinearLayout innerLayout = new LinearLayout(this);
        innerLayout.setBackgroundColor(Color.WHITE);
        innerLayout.setPadding(dipToPx(5), 0, dipToPx(5), dipToPx(50));
        contentContainer = new LinearLayout(this);
        contentContainer.setOrientation(LinearLayout.VERTICAL);
        contentContainer.setBackgroundColor(Color.parseColor(BG_COLOR));
        contentContainer.setPadding(0, 0, 0, 0);
        innerLayout.addView(contentContainer, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        outerLayout.addView(innerLayout, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        scrollView.addView(outerLayout, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Fixed at 120dp tall; the icon, name, count, size, version and check line are positioned
     * inside it with RelativeLayout rules.
     */
    private void initHeaderLayout()
    {
        headerLayout = new RelativeLayout(this);
        headerLayout.setPadding(dipToPx(5), dipToPx(5), dipToPx(5), dipToPx(5));
        headerLayout.setBackgroundColor(Color.WHITE);
        contentContainer.addView(headerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, dipToPx(120)));
    }

    private void initScrollView()
    {
        scrollView = new ScrollView(this);
        scrollView.setVerticalScrollBarEnabled(false);
        RelativeLayout.LayoutParams scrollViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        scrollViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        scrollViewParams.setMargins(dipToPx(5), 0, dipToPx(5), dipToPx(5));
        scrollView.setPadding(dipToPx(5), 0, dipToPx(5), 0);
        scrollView.setBackgroundColor(Color.parseColor(BG_COLOR));
        contentLayout.addView(scrollView, scrollViewParams);
    }

    /**
     * Hidden at first so that empty placeholders are not shown before the server reply arrives.
     */
    private void initRootLayout()
    {
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        contentLayout = new RelativeLayout(this);
        contentLayout.setBackgroundColor(Color.parseColor(BG_COLOR));
        contentLayout.setLayoutParams(contentParams);
        contentLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * These ids are used as RelativeLayout anchors and as switch cases in onClick. POINT_TV_ID,
     * POINT_RULE and UPLOAD are given to views in every rule row; that works for layout because
     * each row has its own RelativeLayout, and RelativeLayout rules resolve ids only among their
     * own children.
     */
    private static final int CONTENT_BOTTOM_ID    = Ids.ID_APPDETAIL_BOTTOM_VIEW;

    private static final int ICON_ID              = Ids.ID_DETAIL_ICON;
    private static final int NAME_ID              = Ids.ID_DETAIL_NAME;
    private static final int DOWNLOAD_COUNT_ID    = Ids.ID_DETAIL_COUNT;
    private static final int DOWNLOAD_BTN_ID      = Ids.ID_DETAIL_DOWNLOAD;
    private static final int INTRODUCE_ID         = Ids.ID_DETAIL_DESCRIBE;
    private static final int MORE_ID              = Ids.ID_DETAIL_MORE;

    private static final int POINT_TV_ID          = Ids.ID_POINT;
    private static final int POINT_RULE           = Ids.ID_DETAIL_RULE;
    private static final int UPLOAD               = Ids.ID_UPLOAD_SCREENSHOT;

    /**
     * Shows the screen without filling it, so the user sees the empty layout instead of nothing.
     */
    @Override
    protected void onFailure()
    {
        contentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Nothing is shown when the result bean reports failure; the layout stays hidden.
     */
    @Override
    protected void onSuccess(String result, int requestCode)
    {
        ResultBean resultBean = ResultUtil.getResult(result);
        if (resultBean.isSuccess())
        {
            Gson gson = new Gson();
            appDetail = gson.fromJson(resultBean.getData(), AppDetail.class);
            // State is chosen in this order: all rules finished gives completed, then app
            // installed, then APK file present, then the default. For example with rules
            // [finished, unfinished], the loop stops at index 1, and a local record whose package
            // is installed gives STATE_INSTALLED. An empty rule list leaves isFinish true, so it
            // counts as completed.
            ruleList = appDetail.getRuleList();
            boolean isFinish = true;
            for (int i = 0; i < ruleList.size(); i++)
            {
                if (!ruleList.get(i).isFinish())
                {
                    isFinish = false;
                    break;
                }
            }
            if (isFinish)
            {
                state = STATE_COMPLETED;
            }
            else
            {
                // The local download record is looked up by the intent's file URL first and by its
                // id as a fallback, matching the lookup in onClick.
                DbAppDao dao = new DbAppDao(this);
                MyLogger.jLog().d(intentData.getFileURL());
                MyLogger.jLog().d(intentData.getId());
                DbApp app = dao.findAppsByURL(intentData.getFileURL());
                if (app == null)
                {
                    app = dao.findAppsById(intentData.getId());
                }
                if (isInstalled(app))
                {
                    state = STATE_INSTALLED;
                }
                else
                {
                    if (hasInstallFile(app))
                    {
                        state = STATE_DOWNLOADED;
                    }
                    else
                    {
                        state = STATE_DEFAULT;
                    }
                }
            }
            // The state found here replaces the one passed in the intent.
            MyLogger.jLog().d(state);
            contentLayout.setVisibility(View.VISIBLE);
            updateView();
        }
    }

    /**
     * A missing record means the app is treated as not installed; otherwise the check uses the
     * record's package name.
     */
    private boolean isInstalled(DbApp app)
    {
        if (app == null)
        {
            return false;
        }
        return AppManager.isAppInstalled(this, app.getPackageName());
    }

    /**
     * Only checks that the stored install path exists; the file's contents are not checked.
     */
    private boolean hasInstallFile(DbApp app)
    {
        if (app == null)
        {
            return false;
        }
        File f = new File(app.getInstallPath());
        if (f.exists())
        {
            return true;
        }
        return false;
    }

    /**
     * Runs on every successful reply, which comes after each onResume, so every section it fills
     * is cleared first and rebuilt.
     */
    private void updateView()
    {
        if (appDetail == null)
            return;
        contentLayout.setVisibility(View.VISIBLE);
        nameView.setText(appDetail.getName());

        sizeView.setText(appDetail.getSize());
        versionView.setText(appDetail.getVersion());
        downloadCountView.setText(appDetail.getDownloadCount());
        String detailStr = "" + appDetail.getIntro();
        introView.setText(detailStr);

        if (Utils.hasHoneycomb())
        {
            // The posted task runs after the text has been laid out, so getLineCount gives the
            // real number of lines. For a six-line intro the link stays visible and the text
            // collapses to 3 lines; for two lines the link is hidden.
            introView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (introView.getLineCount() <= DEFAULT_MIN_LINE_NUM)
                    {
                        moreView.setVisibility(View.GONE);
                    }
                    introView.setMaxLines(DEFAULT_MIN_LINE_NUM);
                }
            });
        }
        else
        {
            moreView.setVisibility(View.GONE);
            introView.setMaxLines(DEFAULT_MAX_LINE_NUM);
        }

        if (ruleList == null || ruleList.size() == 0)
        {
            ruleLayout.setVisibility(View.GONE);
        }
        else
        {
            ruleLayout.setVisibility(View.VISIBLE);
        }
        // Without this clear, each resume would add another header, another set of rules and
        // another warning to the list.
        if (ruleLayout.getChildCount() > 0)
        {
            ruleLayout.removeAllViews();
        }
        // The header and warning are added even when the list is hidden, so they only show once
        // rules arrive.
        addPointsRuleHeader();
        addRuleViews();
        addWarningView();
        mImageFetcher.loadImage(appDetail.getIconURL(), iconView);

        screenshotUrls = appDetail.getScreenshot();
        if (screenshotLayout.getChildCount() > 0)
        {
            screenshotLayout.removeAllViews();
        }
        for (int i = 0; i < screenshotUrls.size(); i++)
        {
            ImageView img = new ImageView(this);
            img.setImageResource(R.drawable.telreto_placeholder);
            // Each screenshot is half the screen wide at a 9:16 ratio, computed left to right in
            // integers: a 1080px screen gives 540 wide and 540*16/9 = 960 tall; 720 gives 360 by
            // 640.
            LayoutParams imgParams = new LayoutParams(screenWidth / 2, screenWidth / 2 * 16 / 9);
            imgParams.weight = 1;
            img.setScaleType(ScaleType.FIT_XY);
            imgParams.setMargins(dipToPx(5), dipToPx(5), dipToPx(5), dipToPx(5));
            screenshotLayout.addView(img, imgParams);
            mImageFetcher.loadImage(screenshotUrls.get(i), img);
        }
        // The button label is set last, from the state onSuccess has just chosen.
        updateActionButton(state);
        applyTitleBarColor();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    /**
     * Re-requests on every resume, so returning from the installer, the app itself or the upload
     * screen refreshes the rules and the button state.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        onRequest();
    }

    /**
     * Colours the parent's title bar from the wall's style passed in the intent, so it matches the
     * page that opened this screen.
     */
    private void applyTitleBarColor()
    {
        try
        {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, and a
            // runtime exception for a missing one (a wall page without a style). In that case the
            // title bar falls back to the same green as the action button.
            titleBarLayout.setBackgroundColor(Color.parseColor(intentData.getBackground()));
            titleBarLayout.setVisibility(View.VISIBLE);
        }
        catch (RuntimeException e)
        {
            titleBarLayout.setBackgroundColor(Color.parseColor("#009900"));
            titleBarLayout.setVisibility(View.VISIBLE);
            e.printStackTrace();
        }
    }

    /**
     * Maps state to a label: install for downloaded, open for installed, done (with a gray
     * background) for completed, continue after an error, and download for every other value.
     */
    private void updateActionButton(int state)
    {
        actionButton.setBackgroundDrawable(GREEN_DRAWABLE_BG);
        switch (state)
        {
            case STATE_DOWNLOADED:
                actionButton.setText("安装");
                break;
            case STATE_INSTALLED:
                actionButton.setText("打开");
                break;
            case STATE_COMPLETED:
                actionButton.setText("已完成");
                actionButton.setBackground(GRAY_DRAWABLE_BG);
                break;
            case STATE_ERROR:
                actionButton.setText("继续");
                break;
            default:
                actionButton.setText("下载");
                break;
        }
    }

    /**
     * Hides the content while a new request is in flight; onSuccess or onFailure shows it again.
     */
    public void request()
    {
        contentLayout.setVisibility(View.GONE);
        onRequest();
    }

    /**
     * Does nothing when the detail URL is empty, which leaves the content hidden.
     */
    @Override
    protected void onRequest()
    {
        String detail_url = intentData.getDetailUrl();
        MyLogger.jLog().d(detail_url);
        if (!StringUtils.isEmpty(detail_url))
        {
            try
            {
                // The body carries the request id, the space id, the trade id, the device and app
                // info, the network operator and state, and an SDK version.
                DetailParams params = new DetailParams();
                params.setId(intentData.getRequestId());
                params.setSpaceId(PointsManager.getSpaceID());
                params.setAuctionId(intentData.getTradeId());
                DeviceInfo device = DeviceManager.getInstance().getDeviceInfo(this);
                AppInfo appInfo = AppManager.getInstance(this).getAppInfo();

                NetworkInfo netInfo = new NetworkInfo();
                Ext ext = new Ext();
                ext.setSdkVersion("2.5.3");
                netInfo.setOperatorName(HttpUtil.getOperatorName(this));
                netInfo.setState(HttpUtil.getNetWorkState(this));
                params.setDevice(device);
                params.setApp(appInfo);
                params.setNetInfo(netInfo);
                params.setExt(ext);
                Gson gson = new Gson();
                // Gson's output is parsed back into a JSONObject because post takes one; a
                // JSONException from that parse is caught and only logged.
                String json = gson.toJson(params);
                MyLogger.jLog().d("params = " + json);
                JSONObject jsonObject = new JSONObject(json);
                post(detail_url, jsonObject, true);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void setTitle(TextView title)
    {
        title.setText("应用详情");
    }

    /**
     * The local record is looked up on every click, including taps on the "more" link, by the
     * detail's file URL and then by the intent's id.
     */
    @Override
    public void onClick(View v)
    {

        DbAppDao dao = new DbAppDao(this);
        DbApp dbapp = dao.findAppsByURL(appDetail.getFileURL());
        if (dbapp == null)
        {
            // onSuccess may have set the state from the record found by id
            dbapp = dao.findAppsById(intentData.getId());
        }
        switch (v.getId())
        {
            case DOWNLOAD_BTN_ID:
                switch (state)
                {
                    // Installs from the recorded path; without a record the tap does nothing.
                    case STATE_DOWNLOADED:
                        if (dbapp != null)
                        {
                            File f = new File(dbapp.getInstallPath());
                            AppManager.getInstance(this).installAPK(f);
                        }
                        break;
                    case STATE_INSTALLED:
                        // Needs the permission checked by TopApplication. Without it, a settings
                        // dialog is shown and its dismiss listener takes over. With it, a rule
                        // under review only causes a toast; the installed app is opened either
                        // way.
                        boolean hasPermissions = TopApplication.isGetPermissions(appContext);
                        if (hasPermissions)
                        {
                            boolean isOk = true;
                            for (int i = 0; i < ruleList.size(); i++)
                            {
                                if (ruleList.get(i).isTask_state())
                                {
                                    isOk = false;
                                    break;
                                }
                            }
                            if (!isOk)
                            {
                                showToast("任务审核中，请耐心等待任务审核通过后，再进行下一步任务");
                            }
                            openInstalledApp(dbapp);
                            break;
                        }
                        MyLogger.jLog().d("获取权限");
                        final SettingCompetenceDialog dialog = new SettingCompetenceDialog(this);
                        dialog.setOnDismissListener(new DialogDismissListener(this));
                        dialog.show();
                        break;
                    // A tap while downloading asks the service to stop the download.
                    case STATE_DOWNLOADING:
                        stopDownloadService();
                        break;
                    case STATE_COMPLETED:
                        showToast("该任务已完成");
                        break;
                    // Every other state, including the default and error states, starts (or
                    // resumes) the download through the service.
                    default:
                        startAdService();
                        break;
                }
                break;
            case MORE_ID:
                // Expanding sets no line limit and then scrolls to the bottom in a posted task, so
                // the scroll runs after the relayout and uses the new height. Collapsing sets the
                // limit back to the minimum.
                if (introView.getMaxLines() == DEFAULT_MIN_LINE_NUM)
                {
                    moreView.setText("收起");
                    introView.setMaxLines(DEFAULT_MAX_LINE_NUM);
                    scrollView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                }
                else
                {
                    moreView.setText("更多>>");
                    introView.setMaxLines(DEFAULT_MIN_LINE_NUM);
                }
                introView.requestLayout();
                break;
            default:
                // Only rule rows reach this branch, and only rows made clickable in
                // createRuleView, whose tag holds the rule's Integer index.
                int ruleIndex = (Integer) v.getTag();
                boolean hasPermissions = TopApplication.isGetPermissions(appContext);
                if (hasPermissions)
                {
                    // A rule under review cannot be opened again until the server clears its
                    // review flag.
                    if (ruleList.get(ruleIndex).isTask_state())
                    {
                        showToast("该任务正在审核过程中，请耐心等待审核结果");
                        return;
                    }
                    boolean isCurrentTask = true;
                    // Uploading is allowed only while the app is installed and every earlier rule
                    // is finished. For example, tapping index 2 needs rules 0 and 1 finished; if
                    // rule 1 is not, the toast is shown instead.
                    if (state == STATE_INSTALLED)
                    {
                        // only allowed once every earlier rule is finished
                        for (int i = 0; i < ruleIndex; i++)
                        {
                            if (!ruleList.get(i).isFinish())
                            {
                                isCurrentTask = false;
                                break;
                            }
                        }
                        if (isCurrentTask)
                        {
                            // The upload screen gets the launch data, the chosen Rule and the app
                            // name; when it closes, onResume re-requests and redraws the rules.
                            Intent intent = new Intent(this, UploadScreenshotActivity.class);
                            intent.putExtra("data", intentData);
                            intent.putExtra("Rule", ruleList.get(ruleIndex));
                            intent.putExtra("appname", appDetail.getName());
                            startActivityForResult(intent, 100);
                        }
                        else
                        {
                            showToast("请先完成以上的任务或等待以上截图任务审核成功后再参与此截图任务");
                        }

                    }
                    else
                    {
                        showToast("该应用未安装，请先安装应用再参与截图任务");
                    }
                }
                else
                {
                    MyLogger.jLog().d("获取权限");
                    final SettingCompetenceDialog dialog = new SettingCompetenceDialog(this);
                    dialog.setOnDismissListener(new DialogDismissListener(this));
                    dialog.show();
                }
                break;
        }
    }

    /**
     * The package is found through the record's file URL, not read from the record's own package
     * field.
     */
    private void openInstalledApp(DbApp dbApp)
    {
        AppManager.getInstance(this).openApp(findPackageNameByUrl(dbApp.getFileURL()));
    }

    private void stopDownloadService()
    {
        Intent service = new Intent(this, AdService.class);
        service.putExtra("type", AdService.STOP_DOWNLOAD);
        startService(service);
    }

    /**
     * Returns the package of the first DbApp row whose fileURL matches, or null when there is no
     * row.
     */
    private String findPackageNameByUrl(String fileURL)
    {
        FinalDb db = FinalDb.create(this);
        // quotes are doubled so the URL stays inside the SQL string literal
        String where = "fileURL = '" + (fileURL == null ? null : fileURL.replace("'", "''")) + "'";
        List<DbApp> apps = db.findAllByWhere(DbApp.class, where);
        for (DbApp a : apps)
            return a.getPackageName();
        return null;
    }

    /**
     * Packs the trade and request ids, the monitoring URLs, the app id and the app name into an
     * AdServer for the service. Progress comes back through the listener callbacks below.
     */
    private void startAdService()
    {
        Intent service = new Intent(this, AdService.class);
        AdServer adServer = new AdServer();
        adServer.setId(intentData.getTradeId());
        adServer.setRequestId(intentData.getRequestId());
        Advertisement advert = new Advertisement();
        advert.setFileURL(intentData.getFileURL());
        advert.setMonitorInstalledAppURL(intentData.getInstalledAppURL());
        advert.setMonitorUninstalledAppURL(intentData.getUninstalledAppURL());
        advert.setMonitorDownloadedURL(intentData.getDownloadAppURL());
        advert.setMonitorActivatedAppURL(intentData.getActivatedAppURL());
        advert.setId(intentData.getAppId());
        advert.setAppName(appDetail.getName());
        adServer.setAdvert(advert);

        service.putExtra("adServer", adServer);
        service.putExtra("type", AdService.START_DOWNLOAD);

        startService(service);
    }

    /**
     * Each callback updates the label only when the button has been built, and records the new
     * state so the next tap picks the matching action.
     */
    @Override
    public void onDownloadFinish(String url)
    {
        if (!url.equals(intentData.getFileURL()))
            return;

        if (actionButton != null)
            actionButton.setText("安装");
        state = STATE_DOWNLOADED;
    }

    @Override
    public void onInstalledFinish(String url)
    {
        if (!url.equals(intentData.getFileURL()))
            return;

        if (actionButton != null)
            actionButton.setText("打开");
        state = STATE_INSTALLED;
    }

    /**
     * Shows progress with two decimals, e.g. 45.678 becomes "45.68%".
     */
    @Override
    public void onDownloading(String url, float percent)
    {
        if (!url.equals(intentData.getFileURL()))
            return;

        if (actionButton != null)
            actionButton.setText(String.format("%.2f", percent) + "%");

        state = STATE_DOWNLOADING;
    }

    /**
     * Returns the label to download and records the uninstalled state.
     */
    @Override
    public void onUninstalledFinish(String url)
    {
        if (!url.equals(intentData.getFileURL()))
            return;

        if (actionButton != null)
            actionButton.setText("下载");
        state = STATE_UNINSTALLED;
    }

    @Override
    public void onError(String url)
    {
        if (!url.equals(intentData.getFileURL()))
            return;

        if (actionButton != null)
            actionButton.setText("继续");
        state = STATE_ERROR;
    }

    /**
     * Shows a connecting label and treats the task as downloading, so a tap now stops it.
     */
    @Override
    public void onBeginDownload(String url)
    {
        if (!url.equals(intentData.getFileURL()))
            return;

        if (actionButton != null)
            actionButton.setText("链接中");
        state = STATE_DOWNLOADING;
    }

    /**
     * Only shows a toast; state and label are left as they are.
     */
    @Override
    public void onGoingTask(String url)
    {
        if (!url.equals(intentData.getFileURL()))
            return;
        if (actionButton != null)
        {
            showToast("有任务在进行中，请稍候");
        }
    }

    /**
     * Each row has three parts: points on the right, an upload badge to their left, and the rule
     * text to the left of the badge. A finished rule is struck through in gray and cannot be
     * tapped. An unfinished rule with upload switched on ("yes") is bold, tappable and shows the
     * badge, labelled as under review or upload depending on its review flag. Any other rule is
     * plain and not tappable.
     */
    private View createRuleView(Rule rule, int ruleIndex)
    {
        LinearLayout ruleView = new LinearLayout(this);
        RelativeLayout layout = new RelativeLayout(this);
        TextView pointsTV = new TextView(this);
        pointsTV.setId(POINT_TV_ID);
        pointsTV.setTextColor(Color.parseColor("#FF9900"));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.rightMargin = dipToPx(5);
        pointsTV.setText(rule.getPoints());
        pointsTV.setTextSize(14);
        layout.addView(pointsTV, params);

        RelativeLayout.LayoutParams uploadparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        uploadparams.addRule(RelativeLayout.CENTER_VERTICAL);
        uploadparams.addRule(RelativeLayout.LEFT_OF, pointsTV.getId());
        uploadparams.leftMargin = dipToPx(5);
        uploadparams.rightMargin = dipToPx(5);
        TextView upload = new TextView(this);
        upload.setPadding(dipToPx(5), dipToPx(1), dipToPx(5), dipToPx(1));
        upload.setId(UPLOAD);
        upload.setTextColor(Color.WHITE);
        upload.setBackgroundColor(Color.parseColor("#FF9900"));

        // INVISIBLE rather than GONE keeps the badge in the layout, so the rule text's LEFT_OF
        // anchor is always there.
        upload.setVisibility(View.INVISIBLE);
        layout.addView(upload, uploadparams);

        TextView ruleTV = new TextView(this);

        ruleTV.setPadding(dipToPx(5), dipToPx(5), 0, dipToPx(5));
        ruleTV.setGravity(Gravity.CENTER_VERTICAL);
        ruleTV.setSingleLine(false);
        ruleTV.setMaxLines(Integer.MAX_VALUE);
        ruleTV.setBackgroundColor(Color.WHITE);
        ruleTV.setTextColor(Color.BLACK);
        ruleTV.setId(POINT_RULE);
        // Step and name joined by a space, e.g. step 2 and name "Sign in" give "2 Sign in".
        String txt = "" + rule.getStep() + " " + rule.getName();
        ruleTV.setText(txt);

        if (rule.isFinish())
        {
            ruleTV.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            ruleTV.setTextColor(Color.GRAY);

            upload.setVisibility(View.INVISIBLE);
        }
        else if ("yes".equals(rule.getSwitch_upload()))
        {
            // The Integer tag is what onClick's default branch casts back to an index into
            // ruleList.
            layout.setTag(ruleIndex);
            layout.setOnClickListener(this);
            ruleTV.setTextSize(14);
            ruleTV.setTypeface(null, Typeface.BOLD);
            upload.setVisibility(View.VISIBLE);
            if (rule.isTask_state())
            {
                upload.setText("审核中");
            }
            else
            {
                upload.setText("上传");
            }
        }

        RelativeLayout.LayoutParams ruleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        ruleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        ruleParams.addRule(RelativeLayout.CENTER_VERTICAL);
        ruleParams.setMargins(0, 0, dipToPx(5), 0);
        ruleParams.addRule(RelativeLayout.LEFT_OF, UPLOAD);
        layout.addView(ruleTV, ruleParams);
        ruleView.addView(layout);
        return ruleView;
    }
}
