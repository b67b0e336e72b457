/*
 * Lets a user write and submit their own appraisal of one wine vintage, next to the specialist
 * appraisal for that vintage. onCreate returns early unless Utility.checkLogin accepts an intent
 * back to this activity carrying the same WineId and Year; otherwise it inflates the layout and
 * wires the views. Each onResume re-reads WineId and Year, shows the loading panel and requests
 * the wine; on success bindView fills the wine fields and the specialist panel for the matching
 * vintage. Submitting runs checkData, builds a WineAppraise, posts it, then opens PingJiuDetail.
 * The fields wineId, year and wine and the two task fields are shared by these callbacks.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.SeekBar;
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
import com.quanerix.mywine.view.EditNumber;

import java.util.Date;

public class PingJiuAdd extends Activity implements OnClickListener {
    private TextView labTitle;
    private Button btnFinish;
    private Button btnBack;

    /**
     * pnlWhenLoadWineInfo is shown while the wine request runs; pnlWineInfo stays hidden until
     * bindView makes it visible.
     */
    private LinearLayout pnlWhenLoadWineInfo, pnlWineInfo;
    private EditNumber txtOverallScore;
    private RatingBar rtbMyRecommend;
    private EditText txtComment, txtPrice;
    private RadioGroup grpShare;
    private Button btnSubmit,btnCancel;


    /**
     * Read from the launching intent in getParameters on every resume; an absent extra becomes 0.
     */
    private Integer wineId;
    /**
     * A year of 0 or less is shown as "NV" in bindView and is still sent as the string "0" on
     * submit.
     */
    private Integer year;

    private String action = null;

    private TextView labName;

    private LinearLayout pnlSpecialistAppraise, pnlWhenSpecialistAppraiseEmpty;
    /**
     * Set at the start of bindView and stays null until a load succeeds; the share button checks
     * it before using it.
     */
    private Wine wine;

    /**
     * Writes the bar's current progress as plain text into a sibling view.
     */
    SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            ViewGroup group = (ViewGroup) seekBar.getParent();
            // Assumes the third child (index 2) of the bar's parent layout is a TextView; any
            // other layout throws ClassCastException or NullPointerException here.
            TextView view = (TextView) group.getChildAt(2);

            Utility.println("bar.Progress=" + seekBar.getProgress());
            Utility.println("bar.Max=" + seekBar.getMax());
            view.setText(String.valueOf(seekBar.getProgress()));
        }
    };

    RatingBar.OnRatingBarChangeListener onRatingBarChangeListener = new RatingBar.OnRatingBarChangeListener() {
        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            ViewGroup group=(ViewGroup)ratingBar.getParent();
            TextView view=(TextView)group.getChildAt(2);
            // Shows half the bar's progress, so a progress of 7 displays "3.5" and a progress of
            // 10 displays "5.0".
            view.setText(String.valueOf(ratingBar.getProgress() * 0.5));
        }
    };


    /**
     * Each request task is kept so a still-running one can be cancelled before a new one starts
     * and again in onDestroy.
     */
    private AsyncTaskRequestAPI taskRequestWine = null;
    private AsyncTaskRequestAPI taskSubmitPingJiu = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent targets this same activity with the WineId and Year extras copied, each
        // defaulting to 0.
        Intent intent = new Intent(this, this.getClass());
        intent.putExtra("WineId",getIntent().getIntExtra("WineId",0));
        intent.putExtra("Year",getIntent().getIntExtra("Year",0));
        // When the check fails, the method returns before setContentView, so no views are inflated
        // and initView never runs.
        if(!Utility.checkLogin(this, intent))return;

        setContentView(R.layout.pingjiu_add);
        initView();
    }

    private void initView() {
        labTitle = (TextView) findViewById(R.id.labTitle);
        btnFinish = (Button) findViewById(R.id.btnFinish);
        btnFinish.setOnClickListener(this);
        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        pnlWhenLoadWineInfo = (LinearLayout) findViewById(R.id.pnlWhenLoadWineInfo);
        pnlWineInfo = (LinearLayout) findViewById(R.id.pnlWineInfo);

        txtOverallScore = (EditNumber) findViewById(R.id.txtOverallScore);
        // The editor accepts 0 to 100, the same bounds checkData enforces, and starts at 80.
        txtOverallScore.setValueRange(0.0, 100.0);
        txtOverallScore.setInt(80);

        rtbMyRecommend = (RatingBar) findViewById(R.id.rtbMyRecommend);
        rtbMyRecommend.setOnRatingBarChangeListener(onRatingBarChangeListener);
        txtComment = (EditText) findViewById(R.id.txtComment);
        txtPrice = (EditText) findViewById(R.id.txtPrice);
        grpShare = (RadioGroup) findViewById(R.id.grpShare);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(this);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);

        Button btnWineInfo = (Button) findViewById(R.id.btnWineInfo);
        btnWineInfo.setOnClickListener(this);

        labName = (TextView) findViewById(R.id.labName);

        pnlSpecialistAppraise = (LinearLayout) findViewById(R.id.pnlSpecialistAppraise);
        pnlWhenSpecialistAppraiseEmpty = (LinearLayout) findViewById(R.id.pnlWhenSpecialistAppraiseEmpty);
        Button btnShare=(Button)findViewById(R.id.btnShare);
        btnShare.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume rather than once, so the values always follow the current intent.
        // When WineId is 0 or less the dialog's OK button finishes the activity, but the code
        // below still runs.
        getParameters();
        pnlWhenLoadWineInfo.setVisibility(View.VISIBLE);
        pnlWineInfo.setVisibility(View.GONE);
        // Reloading on each resume refreshes the wine and the specialist appraisal, for example
        // after coming back from WineInfoTabs.
        loadData();
        MobclickAgent.onResume(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void getParameters() {
        Intent intent = this.getIntent();
        wineId = intent.getIntExtra("WineId", 0);
        year = intent.getIntExtra("Year", 0);

        if (wineId <= 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.alert_title));
            builder.setMessage(getString(R.string.alert_ParameterErr));
            builder.setNeutralButton(getString(R.string.btn_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            finish();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void loadData() {
        // Cancelling a running request before replacing it keeps an older response from calling
        // bindView after a newer one; a cancelled AsyncTask skips its post-execute step.
        if (taskRequestWine != null
                && taskRequestWine.getStatus().equals(
                AsyncTask.Status.RUNNING)) {
            taskRequestWine.cancel(true);
        }
        taskRequestWine = new AsyncTaskRequestAPI(this);
        pnlWhenLoadWineInfo.setVisibility(View.VISIBLE);

        RequestPacket p = new RequestPacket();
        p.servicePath = "/WineService/";
        p.action = "GetWine";
        // Limits the response to the wine's own columns plus, for each vintage, its year, price
        // and specialist appraisal fields; bindView reads only these.
        p.addArgument("fields", "WineId,Name,EName,Barcode,Country,Type,Area,NetWeight,PicUrl," +
                "Vintages.Year,Vintages.Price,Vintages.Appraise.Recommend,Vintages.Appraise.OverallScore,Vintages.Appraise.Comment,Vintages.Appraise.Date");
        p.addArgument("WineId", wineId);
        taskRequestWine.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
            public void OnPostExecute(ResponsePacket rp) {
                // On a server error the dialog shows the server's message, and pressing OK closes
                // the activity.
                if (rp.Error != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PingJiuAdd.this);
                    builder.setTitle(getString(R.string.alert_title));
                    builder.setMessage(rp.Error.Message);
                    builder.setNeutralButton(getString(R.string.btn_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    finish();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    // The loading panel is hidden before parsing, so a parse failure shows the
                    // parameter-error dialog over an empty screen.
                    pnlWhenLoadWineInfo.setVisibility(View.GONE);
                    Wine wine = Wine.parseJson(rp.ResponseHTML);
                    if (wine != null) {
                        bindView(wine);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(PingJiuAdd.this);
                        builder.setTitle(getString(R.string.alert_title));
                        builder.setMessage(getString(R.string.alert_ParameterErr));
                        builder.setNeutralButton(getString(R.string.btn_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        finish();
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            }
        });
        taskRequestWine.execute(p);
    }

    private void bindView(Wine wine) {
        // Stored first, so the share button can use the wine even when no vintage matches below.
        this.wine=wine;
        pnlWineInfo.setVisibility(View.VISIBLE);

        Vintage vintage = null;
        // Searches linearly for the first vintage whose Year equals the requested year; Vintages
        // must not be null. The comparison is Integer.equals on year, so it matches only when Year
        // holds an Integer of the same value.
        for (int i = 0; i < wine.Vintages.size(); i++) {
            if (year.equals(wine.Vintages.get(i).Year)) {
                vintage = wine.Vintages.get(i);
                break;
            }
        }
        // No matching vintage leaves every field unbound and shows the parameter-error dialog,
        // whose OK button finishes the activity.
        if (vintage == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(PingJiuAdd.this);
            builder.setTitle(getString(R.string.alert_title));
            builder.setMessage(getString(R.string.alert_ParameterErr));
            builder.setNeutralButton(getString(R.string.btn_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            finish();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
            return;
        }

        labName.setText(wine.Name);

        String v = wine.EName;
        // A missing or empty English name shows a placeholder text instead of a blank label.
        if (v == null || v.length() <= 0) v = "暂无";
        ((TextView) findViewById(R.id.labEName)).setText(v);

        v = wine.Area;
        // Area is stored as a numeric dictionary key: an empty value skips the lookup, and either
        // an empty value or a failed lookup falls back to the unknown-area text. A non-numeric
        // Area makes Integer.parseInt throw.
        if (v == null || v.length() <= 0) v = null;
        else v = Utility.getDictItemText(this, "Area", Integer.parseInt(wine.Area));
        if (v == null) v = "未知产区";

        ((TextView) findViewById(R.id.labCountry))
                .setText(Utility.getDictItemText(this, "Country",
                        Integer.parseInt(wine.Country))
                        + "-" + v);
        ((TextView) findViewById(R.id.labType))
                .setText(Utility.getDictItemText(this, "Type",
                        Integer.parseInt(wine.Type)));
        v = null;
        // Only a positive year is printed; 0 (no Year extra) gives "NV".
        if (year > 0) v = year.toString();
        if (v == null) v = "NV";
        ((TextView) findViewById(R.id.labYear)).setText(v);
        ((TextView) findViewById(R.id.labNetWeight))
                .setText(Utility.getDictItemText(this, "NetWeight",
                        Integer.parseInt(wine.NetWeight)));
        ((TextView) findViewById(R.id.labPrice)).setText(String.valueOf(vintage.Price));

        // The specialist appraisal is also stored as the panel's tag, and the btnShare branch of
        // onClick reads it back from there. When the vintage has none, the empty-state panel is
        // shown instead.
        if (vintage.Appraise != null) {
            pnlSpecialistAppraise.setVisibility(View.VISIBLE);
            pnlWhenSpecialistAppraiseEmpty.setVisibility(View.GONE);
            pnlSpecialistAppraise.setTag(vintage.Appraise);
            ((TextView) findViewById(R.id.labOverallScore)).setText(vintage.Appraise.OverallScore.toString());
            ((RatingBar) findViewById(R.id.rtbRecommend)).setProgress(vintage.Appraise.Recommend);
            ((TextView) findViewById(R.id.labComment)).setText(vintage.Appraise.Comment);

            // The stored date value becomes a java.util.Date, formatted as yyyy/MM/dd. The null
            // check on labDate allows a layout that has no date label.
            if (vintage.Appraise.Date != null) {
                TextView labDate = (TextView) findViewById(R.id.labDate);
                if (labDate != null) {
                    labDate.setText(Utility.formatDateTime(new Date(vintage.Appraise.Date), "yyyy/MM/dd"));
                    labDate.setVisibility(View.VISIBLE);
                }
            }

        } else {
            pnlSpecialistAppraise.setVisibility(View.GONE);
            pnlWhenSpecialistAppraiseEmpty.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both tasks are cancelled when the activity is destroyed, so their callbacks do not touch
        // views or start activities afterwards.
        if (taskRequestWine != null
                && taskRequestWine.getStatus().equals(
                AsyncTask.Status.RUNNING)) {
            taskRequestWine.cancel(true);
        }
        if (taskSubmitPingJiu != null
                && taskSubmitPingJiu.getStatus().equals(
                AsyncTask.Status.RUNNING)) {
            taskSubmitPingJiu.cancel(true);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            // The title-bar Finish button and the form's Submit button run the same submit path.
            case R.id.btnFinish:
            case R.id.btnSubmit:
                    // Nothing is sent unless checkData passes; it reports the first invalid field
                    // itself.
                    if (checkData()) {
                        WineAppraise wineAppraise = new WineAppraise();
                        wineAppraise.WineId = wineId;
                        wineAppraise.Year = year.toString();
                        wineAppraise.OverallScore = txtOverallScore.getInt();
                        wineAppraise.Recommend = rtbMyRecommend.getProgress();
                        // Price is optional: an empty field leaves wineAppraise.Price unset, and a
                        // non-empty one has already passed the "money" pattern check.
                        if(txtPrice.getText().length()>0)
                            wineAppraise.Price = Double.parseDouble(txtPrice.getText().toString());
                        wineAppraise.Comment = txtComment.getText().toString();
                        // ShareTo comes from the tag of the checked radio button. This relies on
                        // one button in grpShare being checked and on each button's tag being an
                        // integer string.
                        wineAppraise.ShareTo = Integer.parseInt(((RadioButton) grpShare
                                .findViewById(grpShare.getCheckedRadioButtonId()))
                                .getTag().toString());
                        // UserId comes from Utility.getTicket, while the authCode sent in submit
                        // comes from Utility.ticket.
                        wineAppraise.UserId = Utility.getTicket(this).UserId;
                        submit(wineAppraise);
                    }
                break;
            case R.id.btnShare:
                // Shares the specialist appraisal stored on the panel by bindView; nothing happens
                // until a wine has loaded with an appraisal for this vintage.
                SpecialistAppraise packet=(SpecialistAppraise)pnlSpecialistAppraise.getTag();
                if(wine!=null && packet!=null)
                   SharetoUtils.shareAppraise(this,wine.Name,wine.EName,wine.PicUrl,year,packet,wineId);
                break;
            case R.id.btnCancel:
            case R.id.btnBack:
                    this.finish();
                break;
            case R.id.btnWineInfo:
                // Opens the wine's info screen for the same WineId and Year, keeping this activity
                // on the back stack.
                Intent intent = new Intent(PingJiuAdd.this, WineInfoTabs.class);
                intent.putExtra("WineId", wineId);
                intent.putExtra("Year", year);
                startActivity(intent);
                break;
            case R.id.btnCreate:  //Search的创建
                // Opens Search and finishes this activity, so Back does not return to this form.
                startActivity(new Intent(this, Search.class));
                finish();
                break;
        }
    }

    /**
     * Checks fields in order (score, price, comment) and stops at the first failure, so only one
     * error is reported at a time.
     */
    private boolean checkData() {
        // Same 0 to 100 range as the setValueRange call in initView; a failure is reported as a
        // toast rather than a field error.
        if (txtOverallScore.getInt() < 0 || txtOverallScore.getInt() > 100) {
            Utility.showToast(this, R.string.pingjiuadd_overall_score_invalid,Toast.LENGTH_SHORT);
            return false;
        }

        // An empty price passes; a non-empty price must match the "money" pattern or the field
        // gets a red error and takes focus.
        if (txtPrice.getText().length()>0 && !RegexUtil.isMatch("money", txtPrice.getText().toString())) {
            txtPrice.setError(Utility.creadSpannableStringBuilder(getString(R.string.validate_error_format),
                    Color.RED));
            txtPrice.requestFocus();
            return false;
        }
        // The comment is the only required text field; an empty comment gets a red error and takes
        // focus.
        if (txtComment.getText().length() <= 0) {
            txtComment.setError(Utility.creadSpannableStringBuilder(getString(R.string.validate_error_empty),
                    Color.RED));
            txtComment.requestFocus();
            return false;
        }
        return true;
    }

    private void submit(WineAppraise info) {
        if (taskSubmitPingJiu != null
                && taskSubmitPingJiu.getStatus().equals(
                AsyncTask.Status.RUNNING)) {
            taskSubmitPingJiu.cancel(true);
        }
        // A new task is created for every submit, and the wait dialog is given that task.
        taskSubmitPingJiu = new AsyncTaskRequestAPI(this);
        Utility.showWaitDialog(this, R.string.alert_wait, taskSubmitPingJiu);
        RequestPacket p = new RequestPacket();
        p.servicePath = "/WineAppraiseService/";
        p.action = "Create";
        // authCode is added only when a ticket is present; wineId travels both as its own argument
        // and inside the JSON body.
        if (Utility.ticket != null)
            p.addArgument("authCode", Utility.ticket.AuthCode);
        p.addArgument("wineId", info.WineId);
        p.addArgument("wineAppraise", info.toJson());

        taskSubmitPingJiu.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
            public void OnPostExecute(ResponsePacket rp) {
                // The wait dialog is closed first, on both the error and the success branch.
                Utility.cancelWaitDialog();
                if (rp.Error != null) {
                    // On error the form stays open, so the user can correct it and submit again.
                    Utility.showToast(PingJiuAdd.this,rp.Error.Message, Toast.LENGTH_LONG);
                } else {
                    Integer.parseInt(rp.ResponseHTML);
                    Utility.showToast(PingJiuAdd.this, R.string.pingjiuadd_success,
                            Toast.LENGTH_SHORT);

                    // On success it opens the appraisal detail for the same wine and year and
                    // finishes this form, so Back does not return to the submitted form.
                    Intent intent = new Intent(PingJiuAdd.this, PingJiuDetail.class);
                    intent.putExtra("WineId", wineId);
                    intent.putExtra("Year", year);
                    startActivity(intent);
                    finish();
                }
            }
        });
        taskSubmitPingJiu.execute(p);
    }


    @Override
      protected void onActivityResult(int requestCode, int resultCode, Intent data) {
          super.onActivityResult(requestCode, resultCode, data);
          // Activity results are forwarded to the UMShareAPI social SDK, which needs them for
          // share flows started from this activity, such as the one behind btnShare.
          com.umeng.socialize.UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
      }
}
