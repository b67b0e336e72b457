/*
 * Lets a logged-in user edit an existing wine appraisal. The wine, the appraisal, the wine id and
 * the year come in on the launching intent. On the first resume getParameters parses them into the
 * shared wine, appraise, wineId and year fields. bindView then shows the matching vintage and any
 * specialist appraisal, and bindData fills the edit form. On save, onClick copies the validated
 * form back into appraise, and submit sends an Update request. On success the activity finishes
 * with RESULT_OK and the appraisal id.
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

public class PingJiuEdit extends Activity implements View.OnClickListener 
{
	private TextView labTitle;
	private Button btnFinish,btnBack;
	private LinearLayout pnlWineInfo;
	private EditNumber txtOverallScore;
	private RatingBar rtbMyRecommend;
	private EditText txtComment,txtPrice;
	private RadioGroup grpShare;
	private Button btnSubmit,btnCancel;
	private LinearLayout pnlSpecialistAppraise,pnlWhenSpecialistAppraiseEmpty;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The rebuilt intent targets this same activity and carries the four incoming extras. It
		// is handed to the login check, so the check has the screen and its parameters together.
		Intent intent = new Intent(this, this.getClass());
		intent.putExtra("WineJson", getIntent().getStringExtra("WineJson"));
		intent.putExtra("AppraiseJson", getIntent().getStringExtra("AppraiseJson"));
		intent.putExtra("WineId", getIntent().getIntExtra("WineId", 0));
		intent.putExtra("Year", getIntent().getIntExtra("Year", 0));
		// When the login check fails, onCreate stops here, so no layout is set and no views are
		// looked up.
		if (!Utility.checkLogin(this, intent)) return;
		setContentView(R.layout.pingjiu_edit);
		initView();
	}
	/**
	 * 实例化页面元素
	 */
	private void initView()
	{
		labTitle = (TextView)findViewById(R.id.labTitle);
		btnFinish = (Button)findViewById(R.id.btnFinish);
		btnFinish.setOnClickListener(this);
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		pnlWineInfo = (LinearLayout)findViewById(R.id.pnlWineInfo);
		txtOverallScore = (EditNumber)findViewById(R.id.txtOverallScore);
		rtbMyRecommend = (RatingBar)findViewById(R.id.rtbMyRecommend);
		// Only the user's own rating bar gets the listener; the specialist rating bar filled in
		// bindView does not.
		rtbMyRecommend.setOnRatingBarChangeListener(onRatingBarChangeListener);
		txtComment = (EditText)findViewById(R.id.txtComment);
		txtPrice = (EditText)findViewById(R.id.txtPrice);

		grpShare = (RadioGroup)findViewById(R.id.grpShare);
		
		btnSubmit = (Button)findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
		btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		pnlSpecialistAppraise = (LinearLayout)findViewById(R.id.pnlSpecialistAppraise);
		pnlWhenSpecialistAppraiseEmpty = (LinearLayout)findViewById(R.id.pnlWhenSpecialistAppraiseEmpty);
		Button btnShare = (Button)findViewById(R.id.btnShare);
		btnShare.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// The intent is read and the form is filled from the intent's JSON only until the wine has
		// been parsed, so later resumes keep what the user has entered.
		if (wine == null) {
			if (!getParameters()) return; //获取传递来的参数,验证参数是否正确 
			bindView(wine);
			bindData(appraise);
		}
		
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Shows a bar's progress in the third child (index 2) of the bar's parent, so that sibling
	 * must be a TextView.
	 */
	SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			TextView txtProgress = (TextView)((ViewGroup) seekBar
					.getParent()).getChildAt(2);
			Utility.println("bar.Progress="+seekBar.getProgress());
			Utility.println("bar.Max="+seekBar.getMax());
			txtProgress.setText(String.valueOf(seekBar.getProgress()));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};
	RatingBar.OnRatingBarChangeListener onRatingBarChangeListener = new RatingBar.OnRatingBarChangeListener() {

		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating,
				boolean fromUser) {
			TextView txtRating = (TextView) ((ViewGroup) ratingBar.getParent())
					.getChildAt(2);
			// Shows half the progress, so a progress of 7 displays "3.5".
			txtRating.setText(String.valueOf(ratingBar.getProgress()
					* 0.5));
		}
	};

	/**
	 * Both default to 0 when the intent lacks the extra; getParameters rejects only a non-positive
	 * wineId.
	 */
	private Integer wineId,year; //获取传递来的参数
	private Wine wine;
	private WineAppraise appraise;
	
	/**
	 * 获取传递来的参数
	 * @return 如果参数不正确，返回false
	 */
	private boolean getParameters(){
		Intent intent = this.getIntent();
		wineId = intent.getIntExtra("WineId", 0);
		year = intent.getIntExtra("Year", 0);
		// An invalid id shows a dialog whose OK button finishes the activity. wine stays null, so
		// onResume skips binding.
		if(wineId<=0){
			AlertDialog.Builder alertLogin = new AlertDialog.Builder(this);
			alertLogin.setTitle(getString(R.string.alert_title));
			alertLogin.setMessage(getString(R.string.alert_ParameterErr));
			alertLogin.setNeutralButton(getString(R.string.btn_ok),new DialogInterface.OnClickListener() {		
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}});
			alertLogin.create().show();
			return false;
		}
		// The year is not checked here; bindView checks it against the wine's vintages.
		wine = Wine.parseJson(intent.getStringExtra("WineJson"));
		appraise = WineAppraise.parseJson(intent.getStringExtra("AppraiseJson"));
		return true;
	}
	
	/**
	 * 绑定酒款信息和品鉴信息
	 * @param wine 酒款实体类
	 */
	private void bindView(Wine wine)
	{
		pnlWineInfo.setVisibility(View.VISIBLE);
		Vintage vintage=null;
		// Finds the first vintage whose Year equals the requested year, compared by value with
		// equals.
		for(int o=0; o< wine.Vintages.size();o++){
			if(year.equals(wine.Vintages.get(o).Year)){
				vintage = wine.Vintages.get(o);
				break;
			}
		}
		// When no vintage matches, the dialog finishes the activity on OK. onResume still calls
		// bindData after this return.
		if(vintage==null){
			AlertDialog.Builder alertLogin = new AlertDialog.Builder(this);
			alertLogin.setTitle(getString(R.string.alert_title));
			alertLogin.setMessage(getString(R.string.alert_ParameterErr));
			alertLogin.setNeutralButton(getString(R.string.btn_ok),new DialogInterface.OnClickListener() {		
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}});
			alertLogin.create().show();
			return;
		}
		
		((TextView)findViewById(R.id.labName)).setText(wine.Name);
		// A null or empty English name shows the placeholder text instead.
		String enname = "暂无";
		if(wine.EName != null && wine.EName.length() > 0) {
			enname=wine.EName;
		}
		((TextView)findViewById(R.id.labEName)).setText(enname);
		
		String area =null; //产区
		// The area is looked up only when its code is non-empty. A missing code or a failed lookup
		// falls back to the unknown-region text.
		if(wine.Area != null && wine.Area.length() >0) {
			area = Utility.getDictItemText(this, "Area", Integer.parseInt(wine.Area));
		}
		if(area ==null) {
			area ="未知产区";
		}
		// Country, Type and NetWeight are parsed with Integer.parseInt without a guard, so they
		// must hold integer text.
		String country = Utility.getDictItemText(this, "Country", Integer.parseInt(wine.Country));
		((TextView)findViewById(R.id.labCountry)).setText(country+"-"+area);
		((TextView)findViewById(R.id.labType)).setText(Utility.getDictItemText(this, "Type", Integer.parseInt(wine.Type)));
		//年份
		((TextView)findViewById(R.id.labYear)).setText(year.intValue()<=0?"NV":String.valueOf(year));
		
		((TextView)findViewById(R.id.labNetWeight)).setText(Utility.getDictItemText(this, "NetWeight", Integer.parseInt(wine.NetWeight)));

		// Only a positive vintage price is shown; a null or 0 price clears the label.
		if(vintage.Price!=null&&vintage.Price.intValue()>0) {
			((TextView)findViewById(R.id.labPrice)).setText(String.valueOf(vintage.Price));
		}else {
			((TextView)findViewById(R.id.labPrice)).setText(null);
		}
		
		//专家介绍
		if(vintage.Appraise == null) {
			pnlSpecialistAppraise.setVisibility(View.GONE);
			pnlWhenSpecialistAppraiseEmpty.setVisibility(View.VISIBLE);
		}else {
			pnlSpecialistAppraise.setVisibility(View.VISIBLE);
			pnlWhenSpecialistAppraiseEmpty.setVisibility(View.GONE);
			// The tag keeps the specialist appraisal for the share button. Without one the tag
			// stays null and sharing does nothing.
			pnlSpecialistAppraise.setTag(vintage.Appraise);
			((TextView)findViewById(R.id.labOverallScore)).setText(vintage.Appraise.OverallScore.toString());
			((RatingBar)findViewById(R.id.rtbRecommend)).setProgress(vintage.Appraise.Recommend);
			((TextView)findViewById(R.id.labComment)).setText(vintage.Appraise.Comment);
			if(vintage.Appraise.Date != null)
			{//日期
				TextView txtDate = (TextView) findViewById(R.id.labDate);
				// The date label is filled and made visible only when the appraisal has a date and
				// the layout contains the label.
				if (txtDate != null) {
					txtDate.setText(Utility.formatDateTime(new Date(vintage.Appraise.Date), "yyyy/MM/dd"));
					txtDate.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	

	/**
	 * 绑定品鉴到控件上
	 * @param appraise 品鉴实体类
	 */
	private void bindData(WineAppraise appraise)
	{
		txtOverallScore.setInt(appraise.OverallScore);
		// A missing recommendation resets the bar to 0 instead of failing on unboxing.
		rtbMyRecommend.setProgress(appraise.Recommend==null?0:appraise.Recommend);
		txtComment.setText(appraise.Comment);
		if(appraise.Price!=null && appraise.Price.doubleValue()>0)
		{
			txtPrice.setText(appraise.Price.toString());
		}
		else
		{
			txtPrice.setText(null);
		}
		// Checks the first radio button whose tag text equals ShareTo; for example ShareTo 2
		// checks the button tagged "2". With no match the group keeps its current choice. Every
		// child must be a RadioButton with a tag.
		for(int i=0;i<grpShare.getChildCount();i++)
		{//循环查找标签匹配的checked的选项
			RadioButton rad=(RadioButton)grpShare.getChildAt(i);
			if (rad.getTag().toString().equals(appraise.ShareTo.toString()))
			{
				rad.setChecked(true);
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		//终止任务保存品鉴
		if(taskSubmitPingJiu != null && taskSubmitPingJiu.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskSubmitPingJiu.cancel(true);
		}
	}
	/**
	 * 修改品鉴的任务
	 */
	private AsyncTaskRequestAPI taskSubmitPingJiu = null;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The header Finish button and the form Save button take the same save path.
		case R.id.btnFinish://完成
		case R.id.btnSubmit://保存
			// The form values are copied into appraise only after checkData passes, so a rejected
			// form leaves appraise unchanged.
			if (checkData()) 
			{//修改提交
				appraise.OverallScore = txtOverallScore.getInt();
				appraise.Recommend = rtbMyRecommend.getProgress();
				if (txtPrice.getText().length() > 0) {
					// The text has already passed the money format check in checkData. An empty
					// field stores a null price.
					appraise.Price = Double.parseDouble(txtPrice.getText().toString());
				} else {
					appraise.Price = null;
				}
				appraise.Comment = txtComment.getText().toString();
				RadioButton rad = (RadioButton) grpShare.findViewById(grpShare.getCheckedRadioButtonId());
				// The share choice is the integer stored in the checked radio button's tag.
				appraise.ShareTo = Integer.parseInt(rad.getTag().toString());
				// The user id comes from the current login ticket.
				appraise.UserId = Utility.getTicket(this).UserId;
				submit();//修改品鉴数据
			}
			break;
		case R.id.btnCreate://调到创建品鉴
			startActivity(new Intent(this,Search.class));
			finish();
			break;
		case R.id.btnShare:// 分享品鉴
			// Sharing needs both the parsed wine and the specialist appraisal that bindView stored
			// in the panel's tag.
			SpecialistAppraise specialAppraise = (SpecialistAppraise) pnlSpecialistAppraise
					.getTag();
			if (wine != null && specialAppraise != null) {
				SharetoUtils.shareAppraise(this, wine.Name, wine.EName,
						wine.PicUrl, year, specialAppraise, wineId);
			}
			break;
		case R.id.btnBack:
		case R.id.btnCancel://退出品鉴
			finish();
			break;
		default:
			break;
		}		
	}


	/**
	 * 验证数据的格式合法化
	 * @return 数据合法返回true
	 */
	private boolean checkData() 
	{
		//总体印象 0~100
		if(txtOverallScore.getInt()<0||txtOverallScore.getInt()>100){
			Utility.showToast(this, R.string.pingjiuadd_overall_score_invalid,Toast.LENGTH_SHORT);
			return false;
		}
		//购买价格，判断是否是有格式
		if (txtPrice.getText().length() > 0
				&& (!RegexUtil.isMatch("money", txtPrice.getText().toString()))) 
		{
			txtPrice.setError(Utility.creadSpannableStringBuilder(
					getString(R.string.validate_error_format), Color.RED));
			txtPrice.requestFocus();
			return false;
		}
		//品鉴意见不能为空
		if (txtComment.getText().length() > 0) 
		{
			return true;
		}
		txtComment.setError(Utility.creadSpannableStringBuilder(
				getString(R.string.validate_error_empty), Color.RED));
		txtComment.requestFocus();
		return false;
	}
	/**
	 * 用异步任务，修改品鉴数据
	 */
	private void submit() 
	{
		// A request still running is cancelled first. The wait dialog is then tied to the new
		// task.
		if(taskSubmitPingJiu != null && taskSubmitPingJiu.getStatus().equals(AsyncTask.Status.RUNNING))
		{
			taskSubmitPingJiu.cancel(true);
		}
		taskSubmitPingJiu = new AsyncTaskRequestAPI(this);
		Utility.showWaitDialog(this, R.string.alert_wait, taskSubmitPingJiu);
		
		RequestPacket p = new RequestPacket();
		p.servicePath = "/WineAppraiseService/";
		p.action = "Update";
		// The auth code is added only when a login ticket exists; the appraisal is always sent as
		// JSON.
		if(Utility.ticket!=null)
		{
			p.addArgument("authCode", Utility.ticket.AuthCode);
		}
		p.addArgument("wineAppraise",appraise.toJson());

		taskSubmitPingJiu.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			
			@Override
			public void OnPostExecute(ResponsePacket rp) {
				// The wait dialog is dismissed before the result is checked, on both the error and
				// the success path.
				Utility.cancelWaitDialog();
				if (rp.Error != null) 
				{
					Utility.showToast(PingJiuEdit.this, rp.Error.Message, Toast.LENGTH_LONG);
				}
				else
				{
					//返回内容须为整数
					Integer.parseInt(rp.ResponseHTML);
					Utility.showToast(PingJiuEdit.this, R.string.pingjiuadd_success, Toast.LENGTH_SHORT);
					Intent intent = new Intent();
					// The result carries the id of the edited appraisal, not the value returned by
					// the server.
					intent.putExtra("AppraiseId", appraise.AppraiseId);
					setResult(RESULT_OK, intent);
					PingJiuEdit.this.finish();
				}
			}
		});
		taskSubmitPingJiu.execute(p);
	}
	@Override	
    protected void onActivityResult(final int requestCode,final int resultCode, final Intent data) 
    {//回調
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is passed to the Umeng share API, so share flows started from this
		// screen receive their results.
		UMShareAPI.get(PingJiuEdit.this).onActivityResult(requestCode, resultCode, data);
    }
}
