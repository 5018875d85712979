/*
 * Builds a points-wall list row in code rather than from a layout file. The row is a
 * RelativeLayout whose white background dims while pressed. It holds an icon on the left, a green
 * box on the right, and three single-line texts stacked between them. Every child gets a fixed id
 * from Ids, and the layout rules point at those ids, so the icon, name, title and download ids
 * must stay distinct and unchanged. All sizes are given in dip and turned into pixels by dipToPx,
 * which reads the display density on each call. Both public builders add the same five views in
 * the same order.
 */
package com.telreto;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils.TruncateAt;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.telreto.constant.Ids;

public class WallItemFactory {

    /**
     * TextView.setTextSize(float) treats the value as scaled pixels (sp), so these sizes follow
     * the user's font scale. The name text uses MEDIUM_TEXT_SIZE + 4, which is 18 sp.
     */
    public static final int DEFAULT_TEXT_SIZE = 12;
    public static final int MEDIUM_TEXT_SIZE = 14;

    /**
     * Left margin in dip for the name, title and rule texts, converted by dipToPx before use; at
     * density 1.5 this is 15 px.
     */
    public static final int DEFAULT_MARGIN = 10;

    /**
     * The icon is square at 55 dip; at density 2.0, dipToPx gives 110 x 110 px.
     */
    public static final int ICON_WIDTH = 55;
    public static final int ICON_HEIGHT = 55;

    public static final int BTN_WIDTH = 60;
    /**
     * Only used as BTN_HEIGHT + 33 in addPointView, so the green box is 65 dip tall.
     */
    public static final int BTN_HEIGHT = 32;

    /**
     * Returns a new row on each call with empty texts and no image; the caller finds the children
     * by their Ids values and fills them.
     */
    public static View getWallItemWithPoints(Context context) {

        RelativeLayout rootItem = createRootLayout(context);

        addIconView(context, rootItem);
        addPointView(context, rootItem);
        addNameView(context, rootItem);
        addTitleView(context, rootItem);
        addRuleView(context, rootItem);

        return rootItem;
    }

    public static View getWallItemWithoutPoints(Context context) {

        RelativeLayout rootItem = createRootLayout(context);

        addIconView(context, rootItem);
        addPointView(context, rootItem);
        addNameView(context, rootItem);
        addTitleView(context, rootItem);
        addRuleView(context, rootItem);

        return rootItem;
    }

    /**
     * Padding is zero, so the spacing inside the row comes only from the children's margins and
     * the text paddings.
     */
    private static RelativeLayout createRootLayout(Context context) {
        RelativeLayout rootItem = new RelativeLayout(context);
        rootItem.setPadding(0, 0, 0, 0);
        rootItem.setBackgroundDrawable(getItemBgDrawable());

        return rootItem; 
    }

    /**
     * A StateListDrawable uses the first state set that matches. The pressed-and-enabled entry
     * therefore has to be added before the catch-all. argb(48, 0, 0, 0) is black at about 19%
     * opacity, drawn as a light grey wash.
     */
    private static Drawable getItemBgDrawable() {

        StateListDrawable drawable = new StateListDrawable();

        Drawable pressed = new ColorDrawable(Color.argb(48, 0, 0, 0));
        Drawable normal = new ColorDrawable(Color.WHITE);
        drawable.addState(new int[] {android.R.attr.state_pressed,
                android.R.attr.state_enabled}, pressed);
        // An empty state array matches every state; if it were added first, the pressed colour
        // would never show.
        drawable.addState(new int[] {}, normal);

        return drawable;
    }

    private static void addIconView(Context context, RelativeLayout rootItem) {
        ImageView icon = new ImageView(context);
        // The icon carries Ids.ID_ICON, and the name, title and rule views use RIGHT_OF with
        // that id.
        icon.setId(Ids.ID_ICON);

        RelativeLayout.LayoutParams params = new LayoutParams(dipToPx(context,
                ICON_WIDTH), dipToPx(context, ICON_HEIGHT));
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        // 5 dip on every side keeps the icon off the row edges; with CENTER_VERTICAL it sits in
        // the middle of the row's height.
        params.setMargins(dipToPx(context, 5), dipToPx(context, 5),
                dipToPx(context, 5), dipToPx(context, 5));

        rootItem.addView(icon, params);
    }

    private static void addNameView(Context context, RelativeLayout rootItem) {
        TextView name = new TextView(context);
        name.setEllipsize(TruncateAt.END);
        // Caps the width at about six ems; with single line and END ellipsis, a longer name ends
        // in "...".
        name.setMaxEms(6);
        name.setSingleLine(true);
        name.setId(Ids.ID_NAME);
        name.setTextSize(MEDIUM_TEXT_SIZE + 4);
        name.setTextColor(Color.BLACK);

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = dipToPx(context, DEFAULT_MARGIN);
        name.setSingleLine();
        // Only RIGHT_OF is set, with no vertical rule, so the name sits at the top of the row just
        // right of the icon.
        params.addRule(RelativeLayout.RIGHT_OF, Ids.ID_ICON);

        rootItem.addView(name, params);
    }

    private static void addTitleView(Context context, RelativeLayout rootItem) {

        TextView title = new TextView(context);
        title.setTextSize(DEFAULT_TEXT_SIZE);
        title.setEllipsize(TruncateAt.END);
        title.setSingleLine(true);
        title.setId(Ids.id_title);
        title.setPadding(0, dipToPx(context, 2), 0, dipToPx(context, 2));
        title.setTextColor(Color.parseColor("#666666"));
        LayoutParams params = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        title.setSingleLine();
        params.leftMargin = dipToPx(context, DEFAULT_MARGIN);
        // BELOW the name plus RIGHT_OF the icon plus LEFT_OF the green box gives the title the
        // band between them. RelativeLayout resolves these ids no matter the order in which the
        // views were added.
        params.addRule(RelativeLayout.BELOW, Ids.ID_NAME);
        params.addRule(RelativeLayout.RIGHT_OF, Ids.ID_ICON);
        // Without LEFT_OF, a long title would run under the green box; with it, the text is cut
        // and ends in an ellipsis.
        params.addRule(RelativeLayout.LEFT_OF, Ids.ID_DOWNLOAD);

        rootItem.addView(title, params);
    }

    private static void addRuleView(Context context, RelativeLayout rootItem) {
        TextView rule = new TextView(context);
        rule.setTextSize(DEFAULT_TEXT_SIZE);
        rule.setEllipsize(TruncateAt.END);
        rule.setSingleLine(true);
        rule.setId(Ids.ID_RULE);
        rule.setPadding(0, dipToPx(context, 2), 0, dipToPx(context, 2));
        // The rule text is drawn in red, unlike the grey title.
        rule.setTextColor(Color.parseColor("#E80000"));

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        params.leftMargin = dipToPx(context, DEFAULT_MARGIN);
        // Chained below the title, which is below the name, giving three stacked lines.
        params.addRule(RelativeLayout.BELOW, Ids.id_title);
        params.addRule(RelativeLayout.RIGHT_OF, Ids.ID_ICON);
        params.addRule(RelativeLayout.LEFT_OF, Ids.ID_DOWNLOAD);

        rootItem.addView(rule, params);
    }

    private static void addPointView(Context context, RelativeLayout rootItem) {

        TextView pointView = new TextView(context);
        // The box is made non-focusable so it does not take focus away from the row.
        pointView.setFocusable(false);
        // This text may wrap onto several lines, centred in the box, unlike the single-line texts.
        pointView.setSingleLine(false);
        pointView.setGravity(Gravity.CENTER);
        pointView.setTextSize(MEDIUM_TEXT_SIZE);
        pointView.setId(Ids.ID_DOWNLOAD);
        pointView.setTextColor(Color.WHITE);
        pointView.setBackgroundColor(Color.GREEN);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                dipToPx(context, BTN_WIDTH), dipToPx(context, BTN_HEIGHT+33));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);

        rootItem.addView(pointView, params);
    }

    /**
     * Multiplies by the current display density and rounds. For example, 5 dip at density 1.5 is
     * 7.5, which Math.round makes 8 px. The context must return a WindowManager for
     * WINDOW_SERVICE, because the metrics are fetched afresh on each call.
     */
    public static int dipToPx(Context context, int dip) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);

        float density = dm.density;
        return Math.round(dip * density);
    }
}
