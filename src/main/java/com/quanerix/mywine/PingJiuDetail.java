/*
 * Shows one wine vintage together with its user appraisals, and lets the signed-in user share,
 * add, edit or delete their own appraisal. onCreate reads WineId and Year from the intent, then
 * starts two requests at once: GetWine fills the wine panel and the specialist appraisal for the
 * matching vintage, and GetList rebuilds the appraisal rows, with the user's own row first.
 * Tapping that own row offers edit or delete. An edit comes back through onActivityResult with
 * REQUEST_EDIT and refreshes only the first row, while a delete reloads the whole list. Each
 * request lives in its own field, and a still-running one is cancelled before it is replaced and
 * again in onDestroy.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.quanerix.mywine.entity.SpecialistAppraise;
import com.quanerix.mywine.entity.Vintage;
import com.quanerix.mywine.entity.Wine;
import com.quanerix.mywine.entity.WineAppraise;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;
import com.quanerix.mywine.view.PullToRefreshView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 酒评页
 */
public class PingJiuDetail extends Activity implements View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener {

    /**
     * Request code passed to startActivityForResult when opening the edit screen; onActivityResult
     * matches on it to refresh the edited row.
     */
    public static final int REQUEST_EDIT = 102;

    private TextView labTitle;

    private Button btnSearch;

    private Button btnBack;

    private PullToRefreshView mPullToRefreshView;

    private LinearLayout pnlWhenLoadWineInfo;   // 酒信息加载中

    private LinearLayout pnlWineInfo;   // 酒信息

    private LinearLayout pnlWhenLoadJiuPing;   // 控制酒评加载中

    private LinearLayout pnlJiuPingList;   // 控制酒评列表

    private LinearLayout pnlSpecialistAppraise;   // 控制专家

    private LinearLayout pnlWhenSpecialistAppraiseEmpty;   // 控制专家

    private Button btnWineInfo;   // 看详情按钮

    /**
     * Read from the "WineId" extra with a default of 0; getParameters stops the screen unless it
     * is greater than 0.
     */
    private Integer wineId;

    /**
     * Read from the "Year" extra with a default of 0. It is not validated at startup, but bindView
     * rejects it when no vintage of the wine has this year, and a value of 0 or less is displayed
     * as "NV".
     */
    private Integer year;

    /**
     * Null until bindView runs with a parsed wine. The share handlers check it before use, and the
     * edit menu serialises it into the edit intent.
     */
    private Wine wine;

    /**
     * 星评变化事件监听
     */
    RatingBar.OnRatingBarChangeListener onRatingBarChangeListener = new RatingBar.OnRatingBarChangeListener() {

        // Writes half the bar's raw progress into the parent's third child (index 2) as the
        // recommend score; for example, progress 7 becomes "3.5". The cast assumes that child is a
        // TextView.
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            // 推荐度
            TextView labRecommendScore = (TextView) ((ViewGroup) ratingBar.getParent()).getChildAt(2);
            double recommendScore = ratingBar.getProgress();
            labRecommendScore.setText(String.valueOf(0.5 * recommendScore));
        }
    };

    /**
     * Current GetWine request, replaced on each loadData call.
     */
    private AsyncTaskRequestAPI taskRequestWine = null;

    /**
     * Current GetList request, replaced on each loadDianPing call, including pull-to-refresh and
     * after a delete.
     */
    private AsyncTaskRequestAPI taskRequestAppraise = null;

    /**
     * 控制酒评的响应事件点击
     */
    View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the WineAppraise that addAppraiseView or refreshDianPing stored on the
            // row body.
            WineAppraise appraise = (WineAppraise) v.getTag();
            // Only the author of the appraisal, matched by UserId against the logged-in ticket,
            // gets the edit/delete menu; everyone else gets a read-only dialog. The null check on
            // the ticket also guarantees that submitDelete can read its AuthCode.
            if (Utility.ticket != null && appraise.UserId.equals(Utility.ticket.UserId)) {
                showPingJiuEditMenu(appraise);
            } else {
                PingJiuViewDialog dlg = new PingJiuViewDialog(v.getContext(), appraise);
                dlg.show();
            }
        }
    };

    /**
     * 酒评分享按钮点击事件
     */
    View.OnClickListener onShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            WineAppraise appraise = (WineAppraise) v.getTag();
            // Sharing needs both the loaded wine, for its names and picture, and the appraisal tag
            // set on the share button. Before GetWine returns, the click does nothing.
            if (wine != null && appraise != null) {
                SharetoUtils.shareWineDP(PingJiuDetail.this, wine.Name, wine.EName, wine.PicUrl, year, appraise, wineId);
            }
        }
    };

    /**
     * 酒评删除请求
     */
    AsyncTaskRequestAPI taskDeleteRequest = null;

    /**
     * 酒评单笔刷新请求
     */
    private AsyncTaskRequestAPI taskRefreshAppraise = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Be sure to call the super class.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pingjiu_detail);
        // With a bad WineId, getParameters has already queued a dialog that finishes the activity,
        // so views are never bound and no request is sent.
        if (!getParameters()) return;
        // initView must run first because both load methods toggle the panels it looks up. The two
        // requests then run side by side, and either may finish first.
        initView();
        loadData();
        loadDianPing();
    }

    private void initView() {
        labTitle = (TextView) findViewById(R.id.labTitle);
        // The field is bound to the btnCreate view; onClick's R.id.btnCreate case is what opens
        // Search.
        btnSearch = (Button) findViewById(R.id.btnCreate);
        btnSearch.setOnClickListener(this);
        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
        mPullToRefreshView.setOnHeaderRefreshListener(this);

        pnlWhenLoadWineInfo = (LinearLayout) findViewById(R.id.pnlWhenLoadWineInfo);
        pnlWineInfo = (LinearLayout) findViewById(R.id.pnlWineInfo);
        pnlWhenLoadJiuPing = (LinearLayout) findViewById(R.id.pnlWhenLoadJiuPing);
        pnlJiuPingList = (LinearLayout) findViewById(R.id.pnlJiuPingList);
        btnWineInfo = (Button) findViewById(R.id.btnWineInfo);
        btnWineInfo.setOnClickListener(this);
        pnlSpecialistAppraise = (LinearLayout) findViewById(R.id.pnlSpecialistAppraise);
        pnlWhenSpecialistAppraiseEmpty = (LinearLayout) findViewById(R.id.pnlWhenSpecialistAppraiseEmpty);

        // This top-level share button shares the specialist appraisal stored as the tag of
        // pnlSpecialistAppraise, not a user appraisal.
        Button btnShareDP = (Button) findViewById(R.id.btnShare);
        btnShareDP.setOnClickListener(this);
        Button btnAddDP = (Button) findViewById(R.id.btnAddDP);
        btnAddDP.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);     //统计时长
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private boolean getParameters() {
        Intent intent = getIntent();
        // getIntExtra returns the primitive default 0 when the extra is missing, and it is boxed
        // into the Integer field, so wineId is never null here.
        wineId = intent.getIntExtra("WineId", 0);
        year = intent.getIntExtra("Year", 0);

        // Only wineId is checked here. On failure the dialog's OK button finishes the activity,
        // and false stops onCreate from going further.
        if (wineId <= 0) {
            //未取到有效的参数
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.alert_title));
            builder.setMessage(getString(R.string.alert_ParameterErr));
            builder.setNeutralButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.create().show();
            return false;
        }
        return true;
    }

    /**
     * 下拉刷新
     */
    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // A pull refresh reloads only the appraisal list; the wine panel and specialist appraisal
        // keep what was first loaded.
        loadDianPing();
    }

    // 加载数据
    private void loadData() {
        // An AsyncTask instance can run only once, so each load builds a new task after cancelling
        // any earlier one still running.
        if ((taskRequestWine != null) && (taskRequestWine.getStatus().equals(AsyncTask.Status.RUNNING))) {
            taskRequestWine.cancel(true);
        }
        taskRequestWine = new AsyncTaskRequestAPI(this);

        // The loading panel stays visible until a successful parse reaches bindView; on an error
        // the screen is closed instead.
        pnlWhenLoadWineInfo.setVisibility(View.VISIBLE);
        pnlWineInfo.setVisibility(View.GONE);

        RequestPacket mRequestPacket = new RequestPacket();
        mRequestPacket.servicePath = "/WineService/";
        mRequestPacket.action = "GetWine";
        // The fields list includes the nested Vintages.Appraise values that bindView reads for the
        // specialist panel.
        mRequestPacket.addArgument("fields", "WineId,Name,EName,Barcode,Country,Type,Area,NetWeight,PicUrl,Vintages.Year,Vintages.Price,Vintages.Appraise.Recommend,Vintages.Appraise.OverallScore,Vintages.Appraise.Comment,Vintages.Appraise.Date");
        mRequestPacket.addArgument("WineId", wineId);

        taskRequestWine.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
            @Override
            public void OnPostExecute(ResponsePacket responsePacket) {
                // Any service error shows its message and closes the screen once OK is tapped,
                // because the page is useless without the wine.
                if (responsePacket.Error != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PingJiuDetail.this);
                    builder.setTitle(getString(R.string.alert_title));
                    builder.setMessage(responsePacket.Error.Message);

                    builder.setNeutralButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    builder.create().show();
                    return;
                }

                pnlWhenLoadWineInfo.setVisibility(View.GONE);
                // This local wine hides the field; bindView is what stores it into this.wine.
                Wine wine = Wine.parseJson(responsePacket.ResponseHTML);
                if (wine != null) {
                    bindView(wine);
                } else {
                    //未取到有效的参数
                    AlertDialog.Builder builder = new AlertDialog.Builder(PingJiuDetail.this);
                    builder.setTitle(getString(R.string.alert_title));
                    builder.setMessage(getString(R.string.alert_ParameterErr));
                    builder.setNeutralButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    builder.create().show();
                    return;
                }
            }
        });
        taskRequestWine.execute(mRequestPacket);
    }

    /**
     * 绑定数据
     */
    private void bindView(Wine wine) {
        // Stored before the vintage lookup, so share and edit can see the wine even if the vintage
        // check below fails.
        this.wine = wine;

        pnlWineInfo.setVisibility(View.VISIBLE);

        Vintage vintage = null;
        // Linear search for the first vintage whose Year equals the requested year, compared by
        // value through Integer.equals.
        for (int i = 0; i < wine.Vintages.size(); i++) {
            if (year.equals(wine.Vintages.get(i).Year)) {
                vintage = wine.Vintages.get(i);
                break;
            }
        }

        // A year the wine does not list is treated as a parameter error and closes the screen; the
        // wine panel is already visible but left unfilled.
        if (vintage == null) {
            //未取到有效的参数
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.alert_title));
            builder.setMessage(getString(R.string.alert_ParameterErr));
            builder.setNeutralButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.create().show();
            return;
        }

        TextView labName = (TextView) findViewById(R.id.labName);
        labName.setText(wine.Name);

        // "暂无" is shown when the English name is null or empty.
        String eName = "暂无";
        if (wine.EName != null && wine.EName.length() > 0) {
            eName = wine.EName;
        }
        TextView labEName = (TextView) findViewById(R.id.labEName);
        labEName.setText(eName);

        String area = null;
        if (wine.Area != null && wine.Area.length() > 0) {
            // Area, Country, Type and NetWeight arrive as the text of numeric dictionary codes and
            // are turned into display text with Utility.getDictItemText. Integer.parseInt throws
            // NumberFormatException if the text is not an integer.
            area = Utility.getDictItemText(this, "Area", Integer.parseInt(wine.Area));
        }
        // Covers both an empty area code and a code the dictionary lookup returns null for. The
        // country line then reads, for example, "<country>-未知产区".
        if (area == null) {
            area = "未知产区";
        }
        TextView labCountry = (TextView) findViewById(R.id.labCountry);
        labCountry.setText(Utility.getDictItemText(this, "Country", Integer.parseInt(wine.Country)) + "-" + area);

        TextView labType = (TextView) findViewById(R.id.labType);
        labType.setText(Utility.getDictItemText(this, "Type", Integer.parseInt(wine.Type)));

        TextView labYear = (TextView) findViewById(R.id.labYear);
        // A year of 0 or below is displayed as "NV"; otherwise the number is shown as is.
        labYear.setText(year <= 0 ? "NV" : String.valueOf(year));

        TextView labNetWeight = (TextView) findViewById(R.id.labNetWeight);
        labNetWeight.setText(Utility.getDictItemText(this, "NetWeight", Integer.parseInt(wine.NetWeight)));

        // Without a price, the label keeps whatever text the layout gives it.
        if (vintage.Price != null) {
            TextView labPrice = (TextView) findViewById(R.id.labPrice);
            labPrice.setText(String.valueOf(vintage.Price));
        }

        if (vintage.Appraise != null) {
            pnlSpecialistAppraise.setVisibility(View.VISIBLE);
            pnlWhenSpecialistAppraiseEmpty.setVisibility(View.GONE);

            // The tag carries the specialist appraisal to onClick's btnShare case; when the
            // vintage has none, the tag stays unset and sharing does nothing.
            pnlSpecialistAppraise.setTag(vintage.Appraise);

            TextView labOverallScore = (TextView) findViewById(R.id.labOverallScore);
            labOverallScore.setText(vintage.Appraise.OverallScore.toString());

            RatingBar rtbRecommend = (RatingBar) findViewById(R.id.rtbRecommend);
            // The Recommend value is applied directly as raw progress, unlike the user rows, which
            // set a max of 10 first.
            rtbRecommend.setProgress(vintage.Appraise.Recommend);

            TextView labComment = (TextView) findViewById(R.id.labComment);
            labComment.setText(vintage.Appraise.Comment);

            // 点评时间
            if (vintage.Appraise.Date != null) {
                TextView labDate = (TextView) findViewById(R.id.labDate);
                if (labDate != null) {
                    // Date is passed to new Date(long), so it holds epoch milliseconds, and only
                    // the day is shown as yyyy/MM/dd. The null check on labDate allows layouts
                    // that have no date label.
                    labDate.setText(Utility.formatDateTime(new Date(vintage.Appraise.Date), "yyyy/MM/dd"));
                    labDate.setVisibility(View.VISIBLE);
                }
            }
        } else {
            pnlSpecialistAppraise.setVisibility(View.GONE);
            pnlWhenSpecialistAppraiseEmpty.setVisibility(View.VISIBLE);
        }
    }

    // 加载点评数据
    private void loadDianPing() {
        // Same replace-and-cancel pattern as loadData, so a new pull refresh supersedes one still
        // in flight.
        if ((taskRequestAppraise != null) && (taskRequestAppraise.getStatus().equals(AsyncTask.Status.RUNNING))) {
            taskRequestAppraise.cancel(true);
        }
        taskRequestAppraise = new AsyncTaskRequestAPI(this);

        pnlWhenLoadJiuPing.setVisibility(View.VISIBLE);
        pnlJiuPingList.setVisibility(View.GONE);

        RequestPacket mRequestPacket = new RequestPacket();
        mRequestPacket.servicePath = "/WineAppraiseService/";
        mRequestPacket.action = "GetList";
        mRequestPacket.addArgument("fields", "AppraiseId,WineId,Year,OverallScore,Packaging,Mouthfeel,Color,Performance,Aroma,Recommend,Price,Comment,UserId,UserNick,ModifiedTime,ShareTo");
        mRequestPacket.addArgument("wineId", wineId);
        mRequestPacket.addArgument("year", year);
        // An id range from 0 to Integer.MAX_VALUE, with page 1 and a page size of
        // Integer.MAX_VALUE, asks for every appraisal of this wine and year in one response.
        mRequestPacket.addArgument("lowerId", 0);
        mRequestPacket.addArgument("upperId", Integer.MAX_VALUE);
        mRequestPacket.addArgument("pageIndex", 1);
        mRequestPacket.addArgument("pageSize", Integer.MAX_VALUE);

        taskRequestAppraise.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
            @Override
            public void OnPostExecute(ResponsePacket responsePacket) {
                // The list is cleared before the outcome is checked, so every refresh replaces the
                // rows instead of appending to them, and on failure a single message row stands in
                // for the list.
                pnlWhenLoadJiuPing.setVisibility(View.GONE);
                pnlJiuPingList.setVisibility(View.VISIBLE);
                pnlJiuPingList.removeAllViews();
                if (responsePacket.Error != null) {
                    TextView labMessage = new TextView(PingJiuDetail.this);
                    labMessage.setText(responsePacket.Error.Message);
                    labMessage.setTextSize(14);
                    pnlJiuPingList.addView(labMessage);
                    // onHeaderRefreshComplete is called on each of the three exit paths so the
                    // pull header always closes. The label uses the time pattern H时mm分, so 9:05
                    // reads "上次刷新:9时05分".
                    mPullToRefreshView.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(), "H时mm分"));
                    return;
                }

                ArrayList<WineAppraise> appraises = WineAppraise.parseJsonArray(responsePacket.ResponseHTML);
                // A null result means the JSON could not be parsed and shows the parameter-error
                // text, whereas an empty list simply renders no rows.
                if (appraises == null) {
                    //未取到有效的参数
                    TextView labMessage = new TextView(PingJiuDetail.this);
                    labMessage.setText(R.string.alert_ParameterErr);
                    labMessage.setTextSize(14);
                    pnlJiuPingList.addView(labMessage);
                    mPullToRefreshView.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(), "H时mm分"));
                    return;
                }

                bindAppraiseView(appraises);
                mPullToRefreshView.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(), "H时mm分"));

            }
        });
        taskRequestAppraise.execute(mRequestPacket);
    }

    private void bindAppraiseView(List<WineAppraise> appraises) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Pulls the logged-in user's own appraisal out of the list, mutating the list passed in,
        // so it can be placed first. Utility.isLogin is tested before getTicket on each pass.
        WineAppraise appraise = null;
        for (int i = 0; i < appraises.size(); i++) {
            if (Utility.isLogin() && Utility.getTicket(this).UserId.equals(appraises.get(i).UserId)) {
                appraise = appraises.get(i);
                appraises.remove(i);
            }
        }

        // The own appraisal is added first, making it child 0 of pnlJiuPingList; refreshDianPing
        // depends on that position.
        if (appraise != null) {
            View v = layoutInflater.inflate(R.layout.dianping_listitem, null);
            addAppraiseView(v, appraise, true);
        }

        for (WineAppraise item : appraises) {
            View v = layoutInflater.inflate(R.layout.dianping_listitem, null);
            addAppraiseView(v, item, false);
        }
    }

    private void addAppraiseView(View view, WineAppraise appraise, boolean isMine) {
        TextView labUserNick = (TextView) view.findViewById(R.id.labName);
        TextView labComment = (TextView) view.findViewById(R.id.labComment);
        TextView labDate = (TextView) view.findViewById(R.id.labDate);
        TextView labOverallScore = (TextView) view.findViewById(R.id.labScore);
        RatingBar rtbScore = (RatingBar) view.findViewById(R.id.rtbStar);
        Button btnShare = (Button) view.findViewById(R.id.btnShare);
        LinearLayout pnlBody = (LinearLayout) view.findViewById(R.id.pnlBody);

        if (isMine) {
            // The own row is labelled "我的点评" in orange (ARGB 0xFFFFA621). Other rows show the
            // nickname in gray, or "[用户已被移除]" when the nickname is null.
            labUserNick.setText("我的点评");
            labUserNick.setTextColor(0xFFFFA621);
        } else {
            labUserNick.setText(appraise.UserNick == null ? "[用户已被移除]" : appraise.UserNick);
            labUserNick.setTextColor(0xFF898989);
        }
        labComment.setText(appraise.Comment);

        // The stars use a 0–10 scale with Recommend as the progress, so a Recommend of 7 fills 7
        // of 10 steps.
        rtbScore.setMax(10);
        rtbScore.setProgress(appraise.Recommend);
        labOverallScore.setText(appraise.OverallScore.toString());
        btnShare.setOnClickListener(this.onShareClickListener);
        // onShareClickListener reads this tag to know which appraisal to share.
        btnShare.setTag(appraise);

        if (appraise.ModifiedTime != null) {
            // ModifiedTime is epoch milliseconds shown as a date only; when it is null the label
            // is cleared, so no stale text remains.
            labDate.setText(Utility.formatDateTime(new Date(appraise.ModifiedTime), "yyyy/MM/dd"));
        } else {
            labDate.setText(null);
        }


        // Clicks on the body go to onItemClickListener, which uses this tag to choose between the
        // edit menu and the view dialog.
        pnlBody.setOnClickListener(this.onItemClickListener);
        pnlBody.setTag(appraise);

        pnlJiuPingList.addView(view);
    }

    private void showPingJiuEditMenu(final WineAppraise appraise) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(R.string.menu_title);
        builder.setItems(R.array.PingJiuEditMenu,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Indexes follow the order of the R.array.PingJiuEditMenu entries: 0 opens
                        // the editor, 1 deletes, and any other index does nothing.
                        switch (item) {
                            case 0:
                                // 修改
                                Intent intent = new Intent(PingJiuDetail.this, PingJiuEdit.class);
                                intent.putExtra("WineId", wineId);
                                intent.putExtra("Year", year);
                                // The wine and the appraisal travel to PingJiuEdit as JSON
                                // strings, and the result returns through onActivityResult under
                                // REQUEST_EDIT.
                                intent.putExtra("WineJson", wine.toJson());
                                intent.putExtra("AppraiseJson", appraise.toJson());
                                startActivityForResult(intent, REQUEST_EDIT);

                                break;
                            case 1:
                                // 删除
                                submitDelete(appraise.AppraiseId);

                                break;
                        }
                    }
                });
        builder.create().show();
    }

    private void submitDelete(int appraiseId) {
        if ((taskDeleteRequest != null) && (taskDeleteRequest.getStatus().equals(AsyncTask.Status.RUNNING))) {
            taskDeleteRequest.cancel(true);
        }
        taskDeleteRequest = new AsyncTaskRequestAPI(this);
        // The wait dialog is shown before the request starts, is given the task, and is dismissed
        // first thing in the callback.
        Utility.showWaitDialog(this, R.string.alert_wait, taskDeleteRequest);

        RequestPacket mRequestPacket = new RequestPacket();
        mRequestPacket.servicePath = "/WineAppraiseService/";
        mRequestPacket.action = "Delete";
        // The auth code comes from the static ticket, which the click handler has already checked
        // is non-null before this menu can appear.
        mRequestPacket.addArgument("authCode", Utility.ticket.AuthCode);
        mRequestPacket.addArgument("appraiseId", appraiseId);

        taskDeleteRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
            @Override
            public void OnPostExecute(ResponsePacket responsePacket) {
                Utility.cancelWaitDialog();

                if (responsePacket.Error != null) {
                    Utility.showToast(PingJiuDetail.this, responsePacket.Error.Message, Toast.LENGTH_LONG);
                } else {
                    Utility.showToast(PingJiuDetail.this, R.string.alert_delete_success, Toast.LENGTH_LONG);
                    // After a successful delete the full list is reloaded, so the deleted row
                    // disappears and the former own-row slot is rebuilt.
                    loadDianPing();
                }
            }
        });
        taskDeleteRequest.execute(mRequestPacket);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels any of the four requests that are still running when the activity is destroyed.
        if ((taskRequestWine != null) && (taskRequestWine.getStatus().equals(AsyncTask.Status.RUNNING))) {
            taskRequestWine.cancel(true);
        }
        if ((taskRequestAppraise != null) && (taskRequestAppraise.getStatus().equals(AsyncTask.Status.RUNNING))) {
            taskRequestAppraise.cancel(true);
        }
        if ((taskRefreshAppraise != null) && (taskRefreshAppraise.getStatus().equals(AsyncTask.Status.RUNNING))) {
            taskRefreshAppraise.cancel(true);
        }
        if ((taskDeleteRequest != null) && (taskDeleteRequest.getStatus().equals(AsyncTask.Status.RUNNING))) {
            taskDeleteRequest.cancel(true);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.btnCancel:
                finish();
                break;
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnAddDP:
                // Adding an appraisal opens PingJiuAdd with the same wine and year and closes this
                // screen instead of waiting for a result.
                intent = new Intent(this, PingJiuAdd.class);
                intent.putExtra("WineId", wineId);
                intent.putExtra("Year", year);
                startActivity(intent);
                finish();
                break;
            case R.id.btnWineInfo:
                intent = new Intent(this, WineInfoTabs.class);
                intent.putExtra("WineId", wineId);
                intent.putExtra("Year", year);
                startActivity(intent);
                break;
            case R.id.btnCreate:
                startActivity(new Intent(this, Search.class));
                finish();
                break;
            case R.id.btnShare:
                // The tag is set only when the vintage has a specialist appraisal, so without one,
                // or before the wine loads, the button does nothing.
                SpecialistAppraise appraise = (SpecialistAppraise) pnlSpecialistAppraise.getTag();
                if (wine != null && appraise != null) {
                    SharetoUtils.shareAppraise(this, wine.Name, wine.EName, wine.PicUrl, year, appraise, wineId);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Utility.println("onActivityResult:" + requestCode);
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result is forwarded to the Umeng share API, whatever its request code, before the
        // edit result is checked.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, intent);

        if (requestCode == REQUEST_EDIT) {
            if (resultCode == RESULT_OK) {
                // The edit screen reports the saved appraisal's id; 0 or a missing extra skips the
                // refresh.
                Integer appraiseId = intent.getIntExtra("AppraiseId", 0);
                if (appraiseId > 0) {
                    refreshDianPing(appraiseId);
                }
            }
        }
    }

    /**
     * 单笔刷新
     */
    private void refreshDianPing(Integer appraiseId) {
        // Same replace-and-cancel pattern as the other loads; unlike them, no wait or loading
        // panel is shown.
        if ((taskRefreshAppraise != null) && (taskRefreshAppraise.getStatus().equals(AsyncTask.Status.RUNNING))) {
            taskRefreshAppraise.cancel(true);
        }
        taskRefreshAppraise = new AsyncTaskRequestAPI(this);

        RequestPacket mRequestPacket = new RequestPacket();
        mRequestPacket.servicePath = "/WineAppraiseService/";
        mRequestPacket.action = "GetWineAppraise";
        mRequestPacket.addArgument("fields", "AppraiseId,WineId,Year,OverallScore,Packaging,Mouthfeel,Color,Performance,Aroma,Recommend,Price,Comment,UserId,UserNick,ModifiedTime,ShareTo");
        mRequestPacket.addArgument("wineId", wineId);
        mRequestPacket.addArgument("appraiseId", appraiseId);

        taskRefreshAppraise.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
            @Override
            public void OnPostExecute(ResponsePacket responsePacket) {
                // Errors are dropped silently and the row keeps its old content.
                if (responsePacket.Error != null) {
                    return;
                }
                WineAppraise apraise = WineAppraise.parseJson(responsePacket.ResponseHTML);
                if (apraise != null) {
                    // Child 0 is taken to be the user's own row, because bindAppraiseView always
                    // adds it first. Only the comment, stars and score change, while the nickname
                    // and date stay as they were.
                    View view = pnlJiuPingList.getChildAt(0);
                    TextView labComment = (TextView) view.findViewById(R.id.labComment);
                    RatingBar rtbScore = (RatingBar) view.findViewById(R.id.rtbStar);
                    LinearLayout pnlBody = (LinearLayout) view.findViewById(R.id.pnlBody);

                    labComment.setText(apraise.Comment);

                    // As in the rows built by addAppraiseView: Recommend on a 0–10 scale, and the
                    // overall score.
                    rtbScore.setMax(10);
                    rtbScore.setProgress(apraise.Recommend);
                    ((TextView) view.findViewById(R.id.labScore)).setText(apraise.OverallScore.toString());

                    // Replacing the body tag makes the next tap open the edit menu with the
                    // updated appraisal.
                    pnlBody.setTag(apraise);
                }
            }
        });
        // The request is started only after the listener is attached, the same order used by every
        // other request on this screen.
        taskRefreshAppraise.execute(mRequestPacket);
    }
}
