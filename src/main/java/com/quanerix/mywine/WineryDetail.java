/*
 * Shows the detail page for one winery, whose id comes from the launching intent. onCreate checks
 * that id, inflates the layout, binds the views and starts one background request; the response is
 * parsed into wineryInfo, and bindView then fills the panels and hides those whose field is empty.
 * Click handling reads values back from the bound text views to dial, map, browse or mail. The
 * HTML introduction is rendered with an image getter and a tag handler; ClickableImage spans and
 * the header picture both open the photo browser with single-element lists. Each visit is also
 * stored as a history entry.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.quanerix.mywine.entity.GrapeInfo;
import com.quanerix.mywine.entity.HistoryView;
import com.quanerix.mywine.entity.WineryInfo;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;

import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.XMLReader;

/**
 * One activity acts as the click listener for the back and share buttons, the header picture and
 * the address, phone, website and email panels.
 */
public class WineryDetail extends Activity implements View.OnClickListener {

    /**
     * Holds the only request this screen starts; onDestroy and loadData cancel it when it is still
     * running.
     */
    private AsyncTaskRequestAPI taskRequest = null;

    /**
     * Positive id taken from the intent extra; getParameters rejects missing or non-positive
     * values.
     */
    private Integer wineryId;
    /**
     * Stays null until the response parses; bindView and the share button read it.
     */
    private WineryInfo wineryInfo = null;

    private Button btnBack;
    private ProgressBar progHeader;
    private LinearLayout pnlWineryInfo;
    private TextView labNameCN;
    private TextView labNameEN;
    private AutoImageView imgPic;
    private LinearLayout pnlOwner;
    private LinearLayout pnlCountryArea;
    private LinearLayout pnlGrade;
    private LinearLayout pnlVineyardArea;
    private LinearLayout pnlAverageAge;
    private LinearLayout pnlSoilType;
    private LinearLayout pnlPickingMethod;
    private LinearLayout pnlProduction;
    private LinearLayout pnlRedProportion;
    private LinearLayout pnlWhiteProportion;
    private LinearLayout pnlMajorVarieties;
    private LinearLayout pnlAddress;
    private LinearLayout pnlTel;
    private LinearLayout pnlFax;
    private LinearLayout pnlWebsite;
    private LinearLayout pnlEmail;
    private LinearLayout pnlReceptionHours;
    private TextView labContent;
    private Button btnShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This check runs before setContentView, so a bad id leaves the activity without a layout
        // and only the alert is shown; initView and loadData are skipped, so no view lookups or
        // requests happen.
        if(!getParameters())
            return;
        setContentView(R.layout.winery_detail);
        initView();
        loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with the onPause call below, so the analytics agent sees each visible period of
        // this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a RUNNING task is cancelled; cancel(true) also lets the worker thread be
        // interrupted, so a slow response is abandoned when the screen closes.
        if(taskRequest!=null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING))
        {
            taskRequest.cancel(true);;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /**使用SSO授权必须添加如下代码 */
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    // 获取参数
    private boolean getParameters()
    {
        // getIntExtra returns the default 0 when the extra is absent, so a missing id falls into
        // the check below just like a negative one.
        wineryId = getIntent().getIntExtra("wineryId", 0);

        if(wineryId<=0)
        {
            AlertDialog.Builder builder= new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.alert_title));
            String strMsg = getString(R.string.alert_ParameterErr);
            builder.setMessage(strMsg);
            builder.setNeutralButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Closing the screen is the only way out of this alert, since the page cannot
                    // load without a valid id.
                    finish();
                }
            });
            builder.create().show();
            // Returning false tells onCreate to stop before inflating the layout.
            return false;
        }
        return true;
    }

    private void initView()
    {
        btnBack = (Button) findViewById(R.id.btnBack);
        // Every lookup below assumes winery_detail contains these ids with these view types; a
        // changed type fails at the cast.
        btnBack.setOnClickListener(WineryDetail.this);

        progHeader = (ProgressBar) findViewById(R.id.progHeader);
        pnlWineryInfo = (LinearLayout) findViewById(R.id.pnlWineryInfo);

        labNameCN = (TextView) findViewById(R.id.labNameCN);
        labNameEN = (TextView) findViewById(R.id.labNameEN);
        imgPic = (AutoImageView) findViewById(R.id.imgPic);

        pnlOwner = (LinearLayout) findViewById(R.id.pnlOwner);
        pnlCountryArea = (LinearLayout) findViewById(R.id.pnlCountryArea);
        pnlGrade = (LinearLayout) findViewById(R.id.pnlGrade);
        pnlVineyardArea = (LinearLayout) findViewById(R.id.pnlVineyardArea);
        pnlAverageAge = (LinearLayout) findViewById(R.id.pnlAverageAge);
        pnlSoilType = (LinearLayout) findViewById(R.id.pnlSoilType);
        pnlPickingMethod = (LinearLayout) findViewById(R.id.pnlPickingMethod);
        pnlProduction = (LinearLayout) findViewById(R.id.pnlProduction);
        pnlRedProportion = (LinearLayout) findViewById(R.id.pnlRedProportion);
        pnlWhiteProportion = (LinearLayout) findViewById(R.id.pnlWhiteProportion);
        pnlMajorVarieties = (LinearLayout) findViewById(R.id.pnlMajorVarieties);
        pnlAddress = (LinearLayout) findViewById(R.id.pnlAddress);
        // Address, phone, website and email panels take clicks; owner, fax and the other
        // information panels only display text.
        pnlAddress.setOnClickListener(WineryDetail.this);
        pnlTel = (LinearLayout) findViewById(R.id.pnlTel);
        pnlTel.setOnClickListener(WineryDetail.this);
        pnlFax = (LinearLayout) findViewById(R.id.pnlFax);
        pnlWebsite = (LinearLayout) findViewById(R.id.pnlWebsite);
        pnlWebsite.setOnClickListener(WineryDetail.this);
        pnlEmail = (LinearLayout) findViewById(R.id.pnlEmail);
        pnlEmail.setOnClickListener(WineryDetail.this);
        pnlReceptionHours = (LinearLayout) findViewById(R.id.pnlReceptionHours);

        labContent = (TextView) findViewById(R.id.labContent);

        btnShare = (Button) findViewById(R.id.btnShare);
        btnShare.setOnClickListener(WineryDetail.this);
    }
    // 加载酒庄信息
    private void loadData()
    {
        //检查异步任务,取消正在执行的
        if(taskRequest!=null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING))
        {
            taskRequest.cancel(true);;
        }
        //创建请求的异步类
        taskRequest = new AsyncTaskRequestAPI(this);
        //显示加载状态条,隐藏信息面板
        progHeader.setVisibility(View.VISIBLE);
        // The info panel stays hidden until bindView makes it visible, so a failed request never
        // shows half-empty panels.
        pnlWineryInfo.setVisibility(View.GONE);

        //创建请求参数
        RequestPacket packet = new RequestPacket();
        // The service path and action name select the winery-info call; the id argument carries
        // wineryId as text.
        packet.servicePath = "/NewsService/";
        packet.action = "GetWineryInfo";
        //传递令牌参数
        if(Utility.ticket!=null)
            packet.addArgument("authCode", Utility.ticket.AuthCode);
        packet.addArgument("id", wineryId.toString());

        //设置请求监听方法
        taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener(){
            @Override
            public void OnPostExecute(ResponsePacket packet) {
                // The progress bar is hidden before branching, so it disappears on error and
                // success alike.
                progHeader.setVisibility(View.GONE);
                // A server-reported error shows its own message, and confirming it closes the
                // screen.
                if(packet.Error!=null)
                {
                    AlertDialog.Builder builder= new AlertDialog.Builder(WineryDetail.this);
                    builder.setTitle(getString(R.string.alert_title));
                    String strMsg = packet.Error.Message;
                    builder.setMessage(strMsg);
                    builder.setNeutralButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    builder.create().show();
                }
                else
                {
                    // A null result means the body could not be parsed; that case reuses the
                    // parameter-error text rather than a server message.
                    wineryInfo = WineryInfo.parseJson(packet.ResponseHTML);
                    if(wineryInfo!=null)
                    {
                        bindView();
                    }
                    else
                    {
                        AlertDialog.Builder builder= new AlertDialog.Builder(WineryDetail.this);
                        builder.setTitle(getString(R.string.alert_title));
                        String strMsg = getString(R.string.alert_ParameterErr);
                        builder.setMessage(strMsg);
                        builder.setNeutralButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        builder.create().show();
                    }
                }
            }
        });
        //执行请求
        taskRequest.execute(packet);

    }
    // 绑定界面数据
    private void bindView()
    {
        // Panels start visible in the layout; the blocks below only hide the ones with no data and
        // never show them again.
        pnlWineryInfo.setVisibility(View.VISIBLE);

        // Both names are set even when null or empty; the later title strings concatenate them
        // with a space, for example "name null" if NameEN is null.
        labNameCN.setText(wineryInfo.NameCN);
        labNameEN.setText(wineryInfo.NameEN);
        // 显示图片
        if(wineryInfo.Pic!=null && wineryInfo.Pic.startsWith("http"))
        {
            // Only a value starting with "http" is loaded; anything else, including null, hides
            // the picture so it never takes clicks.
            imgPic.setUrl(wineryInfo.Pic);
            imgPic.autoDownload();
            // The click listener is attached only here, so the imgPic branch of onClick runs only
            // for a picture with a loaded URL.
            imgPic.setOnClickListener(this);
        }
        else
        {
            imgPic.setVisibility(View.GONE);
        }
        // 拥有者
        if(wineryInfo.Owner!=null && wineryInfo.Owner.length()>0)
        {
            // Each information panel keeps its value text view as child index 1; reordering the
            // panel's children in the layout breaks these casts.
            TextView labValue = (TextView) pnlOwner.getChildAt(1);
            labValue.setText(wineryInfo.Owner);
        }
        else
        {
            pnlOwner.setVisibility(View.GONE);
        }
        // 国家 - 产区
        if((wineryInfo.CountryName!=null && wineryInfo.CountryName.length()>0)
                || (wineryInfo.AreaName!=null && wineryInfo.AreaName.length()>0))
        {
            TextView labValue = (TextView) pnlCountryArea.getChildAt(1);
            // Null parts become empty strings and trim removes the joining space; CountryName
            // "France" with a null AreaName shows "France", and an empty country with area
            // "Bordeaux" shows "Bordeaux".
            labValue.setText(((wineryInfo.CountryName!=null ? wineryInfo.CountryName : "") + " " + (wineryInfo.AreaName!=null ? wineryInfo.AreaName : "")).trim());
        }
        else
        {
            pnlCountryArea.setVisibility(View.GONE);
        }
        // 酒庄等级
        if(wineryInfo.Grade!=null && wineryInfo.Grade.length()>0)
        {
            TextView labValue = (TextView) pnlGrade.getChildAt(1);
            labValue.setText(wineryInfo.Grade);
        }
        else
        {
            pnlGrade.setVisibility(View.GONE);
        }
        // 葡萄园面积
        if(wineryInfo.VineyardArea!=null && wineryInfo.VineyardArea.length()>0)
        {
            TextView labValue = (TextView) pnlVineyardArea.getChildAt(1);
            labValue.setText(wineryInfo.VineyardArea);
        }
        else
        {
            pnlVineyardArea.setVisibility(View.GONE);
        }
        // 平均树龄
        if(wineryInfo.AverageAge!=null && wineryInfo.AverageAge.length()>0)
        {
            TextView labValue = (TextView) pnlAverageAge.getChildAt(1);
            labValue.setText(wineryInfo.AverageAge);
        }
        else
        {
            pnlAverageAge.setVisibility(View.GONE);
        }
        // 土壤类型
        if(wineryInfo.SoilType!=null && wineryInfo.SoilType.length()>0)
        {
            TextView labValue = (TextView) pnlSoilType.getChildAt(1);
            labValue.setText(wineryInfo.SoilType);
        }
        else
        {
            pnlSoilType.setVisibility(View.GONE);
        }
        // 采摘方法
        if(wineryInfo.PickingMethod!=null && wineryInfo.PickingMethod.length()>0)
        {
            TextView labValue = (TextView) pnlPickingMethod.getChildAt(1);
            labValue.setText(wineryInfo.PickingMethod);
        }
        else
        {
            pnlPickingMethod.setVisibility(View.GONE);
        }
        // 年产量
        if(wineryInfo.Production!=null && wineryInfo.Production.length()>0)
        {
            TextView labValue = (TextView) pnlProduction.getChildAt(1);
            labValue.setText(wineryInfo.Production);
        }
        else
        {
            pnlProduction.setVisibility(View.GONE);
        }
        // 红葡萄百分比
        if(wineryInfo.RedProportion!=null && wineryInfo.RedProportion.length()>0)
        {
            TextView labValue = (TextView) pnlRedProportion.getChildAt(1);
            labValue.setText(wineryInfo.RedProportion);
        }
        else
        {
            pnlRedProportion.setVisibility(View.GONE);
        }
        // 白葡萄百分比
        if(wineryInfo.WhiteProportion!=null && wineryInfo.WhiteProportion.length()>0)
        {
            TextView labValue = (TextView) pnlWhiteProportion.getChildAt(1);
            labValue.setText(wineryInfo.WhiteProportion);
        }
        else
        {
            pnlWhiteProportion.setVisibility(View.GONE);
        }
        // 主栽品种
        if((wineryInfo.MajorVarietiesInfo!=null && wineryInfo.MajorVarietiesInfo.size()>0)
                || (wineryInfo.OtherVarietiesInfo!=null && wineryInfo.OtherVarietiesInfo.size()>0))
        {
            // Major and other varieties share one list container, major ones first; rows are
            // appended, so binding twice into the same views would duplicate them.
            LinearLayout pnlGrapeList = (LinearLayout)pnlMajorVarieties.getChildAt(1);
            if(wineryInfo.MajorVarietiesInfo!=null)
            {
                for(GrapeInfo grapeInfo:wineryInfo.MajorVarietiesInfo)
                {
                    // The grape id travels as a string and is parsed back to an int when its
                    // button is clicked.
                    pnlGrapeList.addView(creadGrapeItem(grapeInfo.Id.toString(), grapeInfo.Name));
                }
            }
            if(wineryInfo.OtherVarietiesInfo!=null)
            {
                for(GrapeInfo grapeInfo:wineryInfo.OtherVarietiesInfo)
                {
                    pnlGrapeList.addView(creadGrapeItem(grapeInfo.Id.toString(), grapeInfo.Name));
                }
            }
        }
        else
        {
            // The whole varieties section is hidden only when both lists are null or empty.
            pnlMajorVarieties.setVisibility(View.GONE);
        }
        // 地址
        if(wineryInfo.Address!=null && wineryInfo.Address.length()>0)
        {
            TextView labValue = (TextView) pnlAddress.getChildAt(1);
            // onClick later reads the address back from this text view, not from wineryInfo.
            labValue.setText(wineryInfo.Address);
        }
        else
        {
            pnlAddress.setVisibility(View.GONE);
        }
        // 电话
        if(wineryInfo.Tel!=null && wineryInfo.Tel.length()>0)
        {
            TextView labValue = (TextView) pnlTel.getChildAt(1);
            labValue.setText(wineryInfo.Tel);
        }
        else
        {
            pnlTel.setVisibility(View.GONE);
        }
        // 传真
        if(wineryInfo.Fax!=null && wineryInfo.Fax.length()>0)
        {
            TextView labValue = (TextView) pnlFax.getChildAt(1);
            labValue.setText(wineryInfo.Fax);
        }
        else
        {
            pnlFax.setVisibility(View.GONE);
        }
        // 网站
        if(wineryInfo.Website!=null && wineryInfo.Website.length()>0)
        {
            TextView labValue = (TextView) pnlWebsite.getChildAt(1);
            labValue.setText(wineryInfo.Website);
        }
        else
        {
            pnlWebsite.setVisibility(View.GONE);
        }
        // 邮箱
        if(wineryInfo.Email!=null && wineryInfo.Email.length()>0)
        {
            TextView labValue = (TextView) pnlEmail.getChildAt(1);
            labValue.setText(wineryInfo.Email);
        }
        else
        {
            pnlEmail.setVisibility(View.GONE);
        }
        // 接待时间
        if(wineryInfo.ReceptionHours!=null && wineryInfo.ReceptionHours.length()>0)
        {
            TextView labValue = (TextView) pnlReceptionHours.getChildAt(1);
            labValue.setText(wineryInfo.ReceptionHours);
        }
        else
        {
            pnlReceptionHours.setVisibility(View.GONE);
        }
        // 简介
        if(wineryInfo.Intro!=null && wineryInfo.Intro.length()>0)
        {
            //计算最大允许图片显示宽度
            int Width = Utility.getViewWidth(this,labContent);
            //设置文字显示
            imgTagHandler = new ImgTagHandler(this, 6, wineryId.toString(), wineryInfo.NameCN + " " + wineryInfo.NameEN);
            // 生成图片加载器
            htmlHttpImageGetter = new HtmlHttpImageGetter(labContent,wineryInfo.Intro,Width, imgTagHandler);
            // The flags overload of fromHtml exists only from API 24 (N); older devices use the
            // two-handler overload without a mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                labContent.setText(Html.fromHtml(wineryInfo.Intro, Html.FROM_HTML_MODE_COMPACT, htmlHttpImageGetter, imgTagHandler));
            }
            else
            {
                labContent.setText(Html.fromHtml(wineryInfo.Intro, htmlHttpImageGetter, imgTagHandler));
            }
            // LinkMovementMethod is needed for ClickableSpans such as ClickableImage to receive
            // taps inside the text view.
            labContent.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else
        {
            // With no introduction the text view is hidden, and no image getter or tag handler is
            // created.
            labContent.setVisibility(View.GONE);
        }

        //记录浏览历史
        if(wineryInfo!=null)
        {
            // The history entry uses the id returned by the server, with the same space-joined
            // title as the tag handler and the raw Pic value even when it was not shown.
            HistoryView historyView = new HistoryView();
            historyView.Type = HistoryView.HISTORY_TYPE_WINERYDETAIL;
            historyView.Pars = new ArrayList<String>();
            historyView.Pars.add(wineryInfo.Id.toString());
            historyView.Title = wineryInfo.NameCN + " " + wineryInfo.NameEN;
            historyView.PicUrl = wineryInfo.Pic;
            // Created holds the current time in milliseconds since the epoch.
            historyView.Created = new Date().getTime();
            Utility.setHistoryView(this, historyView);
        }
    }

    private LinearLayout creadGrapeItem(String id, String name)
    {
        // Builds one horizontal row: the grape name on the left and a detail button on the right,
        // with a 5dp bottom margin and 5dp bottom padding converted to pixels.
        LinearLayout pnlGrape = new LinearLayout(this);
        LinearLayout.LayoutParams ptlGrapeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ptlGrapeParams.setMargins(0, 0, 0, Utility.dip2px(this, 5));
        pnlGrape.setLayoutParams(ptlGrapeParams);
        pnlGrape.setPadding(0, 0, 0, Utility.dip2px(this, 5));

        TextView labGrapeTitle = new TextView(this);
        // Weight 9 lets the name take the free width while the button keeps its wrapped size.
        LinearLayout.LayoutParams labGrapeTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 9);
        labGrapeTitleParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        labGrapeTitle.setLayoutParams(labGrapeTitleParams);
        labGrapeTitle.setTextSize(14);
        labGrapeTitle.setTextColor(getResources().getColor(R.color.font_black));
        labGrapeTitle.setText(name);
        pnlGrape.addView(labGrapeTitle);

        Button btnDetail = new Button(this);
        LinearLayout.LayoutParams btnDetailParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        btnDetail.setLayoutParams(btnDetailParams);
        btnDetail.setPadding(0, 0, 0, 0);
        // The arrow drawable sits to the right of the text, and the null background removes the
        // default button frame so the row reads as a link.
        btnDetail.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.btn_other_year), null);
        btnDetail.setCompoundDrawablePadding(Utility.dip2px(this, 5));
        btnDetail.setBackground(null);
        btnDetail.setTextSize(14);
        btnDetail.setTextColor(getResources().getColor(R.color.font_gray1));
        btnDetail.setText("品种资料");
        // The id is stored on the button itself, so one anonymous listener per row needs no
        // captured state beyond the view.
        btnDetail.setTag(id);
        btnDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WineryDetail.this, GrapeDetail.class);
                // Tag "12" parses back to 12 and is passed as grapeId; a non-numeric tag would
                // throw NumberFormatException here.
                intent.putExtra("grapeId", Integer.parseInt(v.getTag().toString()));
                startActivity(intent);
            }
        });
        pnlGrape.addView(btnDetail);

        return pnlGrape;
    }

    //界面元素点击事件
    @Override
    public void onClick(View v) {
        // Dispatches by view id; each panel case reads the value text shown by bindView, so hidden
        // panels never reach these branches.
        switch(v.getId())
        {
            case R.id.btnBack:
            case R.id.btnCancel:
                finish();
                break;
            case R.id.btnShare:
                // Sharing passes the parsed winery info held by the activity.
                SharetoUtils.shareWineryInfo(WineryDetail.this, wineryInfo);
                break;
            case R.id.pnlAddress:
            {
                TextView labValue = (TextView) pnlAddress.getChildAt(1);
                String address = labValue.getText().toString();
                if(address!=null && address.length()>0)
                {
                    try
                    {
                        //Google Map
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q=" + Uri.encode(address)));
                        intent.addFlags(0);
                        // The first attempt targets the maps app class directly; when that
                        // activity is absent, the catch block retries the same query as a plain
                        // view intent any installed handler can open.
                        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                        startActivity(intent);
                    }
                    catch(ActivityNotFoundException e)
                    {
                        // The fallback repeats the query URL without a class name, so the system
                        // picks a browser or other viewer.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q=" + Uri.encode(address)));
                        intent.addFlags(0);
                        startActivity(intent);
                    }
                }
            }
            break;
            case R.id.pnlTel:
            {
                TextView labValue = (TextView) pnlTel.getChildAt(1);
                String tel = labValue.getText().toString();

                if(tel!=null && tel.length()>0)
                {
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // places the call.
                    Intent intent=new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+tel));
                    startActivity(intent);
                }
            }
            break;
            case R.id.pnlWebsite:
            {
                TextView labValue = (TextView) pnlWebsite.getChildAt(1);
                String website = labValue.getText().toString();

                if(website!=null && website.length()>0)
                {
                    if(!website.startsWith("http://") && !website.startsWith("https://"))
                        website = "http://" + website;
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(website));
                        intent.addFlags(0);
                        startActivity(intent);
                    }
                    catch(Exception e)
                    {
                        // A missing browser or bad URI is only logged, and the screen stays open.
                        e.printStackTrace();
                    }
                }
            }
            break;
            case R.id.pnlEmail:
            {
                TextView labValue = (TextView) pnlEmail.getChildAt(1);
                String email = labValue.getText().toString();

                if(email!=null && email.length()>0)
                {
                    Uri uri=Uri.parse("mailto:"+ email);

                    // SENDTO with a mailto URI limits the chooser to mail apps, and the chooser is
                    // shown even when only one app matches.
                    Intent emailIntent=new Intent(Intent.ACTION_SENDTO,uri);
                    startActivity(Intent.createChooser(emailIntent,"请选择发送邮件的应用"));
                }
            }
            break;
            case R.id.imgPic:
            {
                // The photo browser takes parallel lists; here each holds one entry: the picture
                // URL, the Chinese name and the winery id.
                ArrayList<String> urls = new ArrayList<String>();
                ArrayList<String> titles = new ArrayList<String>();
                ArrayList<Integer> ids = new ArrayList<Integer>();
                urls.add(imgPic.getUrl());
                titles.add(labNameCN.getText().toString());
                ids.add(wineryId);
                //浏览图片
                Intent intent = new Intent(this, PhotoBrowerActivity.class);
                // FromType 6 is the same value the tag handler passes for introduction images.
                intent.putExtra("FromType", 6);
                intent.putExtra("FromId", wineryId.toString());
                intent.putExtra("Urls", urls);
                intent.putExtra("Titles", titles);
                intent.putExtra("Ids", ids);
                startActivity(intent);
            }
            break;
        }
    }

    //================================================================================================================
    //缩放看图
    private HtmlHttpImageGetter htmlHttpImageGetter;
    private ImgTagHandler imgTagHandler;
    /**
     * Tag handler used by fromHtml for the introduction; for img tags it adds a ClickableImage
     * over the image's character, carrying this page's type, id and title.
     */
    private class ImgTagHandler implements Html.TagHandler {
        private Context context = null;
        private int fromType;
        private String fromId;
        private String imgTitle;

        public ImgTagHandler(Context c, int _fromType, String _fromId, String _imgTitle) {
            context = c;
            fromType = _fromType;
            fromId = _fromId;
            imgTitle = _imgTitle;
        }

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {

            // The opening flag is not checked, so the body runs for every img call it receives.
            if (tag.toLowerCase().equals("img")) {
                //找到属性
                int len = output.length();
                // It expects the image's ImageSpan to sit on the final character of output, and it
                // takes that span's source as the image URL.
                ImageSpan[] images = output.getSpans(len - 1, len, ImageSpan.class);
                //获取图片路径
                String path = images[0].getSource();
                //添加点击处理
                ClickableImage clickableImage = new ClickableImage(context, fromType, fromId, 0, imgTitle, path);
                //添加到原位置
                output.setSpan(clickableImage, len - 1, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
    // 点击处理
    private class ClickableImage extends ClickableSpan {

        private Context context = null;
        private int fromType;
        private String fromId;
        private int imgId;
        private String imgTitle;
        private String imgURL;

        /**
         * imgId is passed by the tag handler as 0, since introduction images have no id of their
         * own.
         */
        public ClickableImage(Context _context, int _fromType, String _fromId, int _imgId, String _imgTitle, String _imgURL) {
            context = _context;
            fromType = _fromType;
            fromId = _fromId;
            imgId = _imgId;
            imgTitle = _imgTitle;
            imgURL = _imgURL;
        }

        @Override
        public void onClick(View widget) {

            // A span with no context or URL ignores taps instead of opening an empty browser.
            if(context==null || imgURL==null)
                return;

            ArrayList<String> urls = new ArrayList<String>();
            ArrayList<String> titles = new ArrayList<String>();
            ArrayList<Integer> ids = new ArrayList<Integer>();
            urls.add(imgURL);
            titles.add(imgTitle);
            ids.add(imgId);
            //浏览图片
            Intent intent = new Intent(context, PhotoBrowerActivity.class);
            intent.putExtra("FromType", fromType);
            intent.putExtra("FromId", fromId);
            intent.putExtra("Urls", urls);
            intent.putExtra("Titles", titles);
            intent.putExtra("Ids", ids);
            // startActivity here is the outer activity's method, not the stored context's, since
            // this is an inner class.
            startActivity(intent);
        }
    }
}
