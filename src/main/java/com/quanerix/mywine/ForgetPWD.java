/*
 * Lets a user reset a forgotten password with an SMS code. The user name is validated and sent to
 * the SecurityService GetSMSSeccode action, and later the code and new password are sent to
 * ResetPassword. Each successful code request stamps lastTime and increments the static count; a
 * background timer thread then redraws btnGetCode every second as a countdown from TIME_OUT, and
 * re-enables it afterwards only while fewer than three codes have been requested. Typing five
 * characters into the code field reveals the password panel, and a positive ResetPassword result
 * opens Login with the user name filled in.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;

public class ForgetPWD extends Activity implements View.OnClickListener{
	
	/**
	 * 10 * 60 * 1000 = 600000 ms, a ten-minute wait between code requests.
	 */
	private static final long TIME_OUT = 10 * 60 * 1000;
	/**
	 * Static, so the number of code requests survives closing and reopening this screen while the
	 * process lives. After three requests the button stays disabled.
	 */
	private static int count = 0;
	/**
	 * Time of the last successful code request. 0 means there has been none yet, and the timer
	 * skips its updates until this is set.
	 */
	private long lastTime = 0;
	
	private TextView labTitle;
	private ProgressBar progHeader;
	private Button btnSubmit;
	private Button btnGetCode;
	private EditText txtUser;
	private EditText txtCode;
	private EditText txtEmail;
	private EditText txtPwd;
	private EditText txtPwdAgain;
	private LinearLayout pnlPassword;
	
	private AsyncTaskRequestAPI taskGetCode = null;
	/**
	 * Started once, by the first successful code request. It runs until the activity is finishing
	 * or the thread is interrupted in onDestroy.
	 */
	private Thread timerThread = new Thread(){
		@Override
		public void run() {
			while(!ForgetPWD.this.isFinishing()){
				Utility.println("timerRunnable...");
				try {
					sleep(1000);
					if(lastTime > 0){
						// For example, 30 s after a request remain is 600000 - 30000 = 570000,
						// which is shown as the tag text plus "(570)".
						final long remain = TIME_OUT - (System.currentTimeMillis() - lastTime);
						// View updates must run on the UI thread, so the computed value is posted
						// there.
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								if(!ForgetPWD.this.isFinishing()){
									if(remain > 0){
										// The button's tag holds its plain label, so the countdown
										// is appended to the tag rather than to the current text.
										btnGetCode.setText(btnGetCode.getTag() + "(" + remain / 1000 + ")");
										
									}else{
										btnGetCode.setText(btnGetCode.getTag().toString());
										if(count < 3){
											btnGetCode.setEnabled(true);
											btnGetCode.setTextColor(Color.WHITE);
										}else{
											btnGetCode.setEnabled(false);
											btnGetCode.setTextColor(Color.argb(0xFF, 0xD5, 0xD5, 0xD5));
										}
									}
								}
							}
						});				
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					// An interrupt during sleep ends the loop, which is how onDestroy stops the
					// timer.
					break;
				}
			}
		}
	};
	private AsyncTaskRequestAPI taskSubmit = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_pwd);
		initView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initView() {
		
        labTitle = (TextView) findViewById(R.id.labTitle);
        progHeader = (ProgressBar) findViewById(R.id.progHeader);
        
        Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(this);
        btnGetCode = (Button) findViewById(R.id.btnGetCode);
        btnGetCode.setOnClickListener(this);

        txtUser = (EditText) findViewById(R.id.txtUser);
        txtCode = (EditText) findViewById(R.id.txtCode);
        txtPwd = (EditText) findViewById(R.id.txtPwd);
        txtPwdAgain = (EditText) findViewById(R.id.txtPwdAgain);
        pnlPassword = (LinearLayout) findViewById(R.id.pnlPassword);
        
		txtCode.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				// A five-character code reveals the password fields and moves focus there. The
				// panel is not hidden again if the code is shortened.
				if(s.length() == 5){
					pnlPassword.setVisibility(View.VISIBLE);
					txtPwd.requestFocus();
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}});
		// Applies the static request limit each time the screen is created, so a reopened screen
		// stays disabled after three requests.
		if(count < 3){
			btnGetCode.setEnabled(true);
			btnGetCode.setTextColor(Color.WHITE);
		}else{
			btnGetCode.setEnabled(false);
			btnGetCode.setTextColor(Color.argb(0xFF, 0xD5, 0xD5, 0xD5));
		}
	}
	
	@Override
	protected void onDestroy() {
		// Interrupting the timer thread stops it from posting further updates to this activity
		// once it is destroyed.
		timerThread.interrupt();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.btnGetCode:
			if(txtUser.getText().length() <= 0){
				txtUser.setError(Utility.creadSpannableStringBuilder(getString(R.string.validate_error_empty), Color.RED));
				txtUser.requestFocus();
				return ;
			}
			// The name is lowercased before matching, so upper-case letters pass; it must be 5 to
			// 25 letters, digits or underscores.
			if(!RegexUtil.isMatchRegex("^[a-z0-9_]{5,25}$", txtUser.getText().toString().toLowerCase())){
				txtUser.setError(Utility.creadSpannableStringBuilder(getString(R.string.register_username_error), Color.RED));
				txtUser.requestFocus();
				return ;
			}
			// The name is sent trimmed and lowercased, the same form that submit uses.
			getCode(txtUser.getText().toString().trim().toLowerCase());
			break;
		case R.id.btnSubmit:
			if(checkData()){
				submit(txtUser.getText().toString().trim().toLowerCase(), txtPwd.getText().toString(), txtCode.getText().toString());
			}
			break;
		case R.id.btnBack:
			finish();
			break;	
		}
	}

	/**
	 * Checks the fields in screen order and stops at the first problem, marking that field with an
	 * error and focusing it.
	 */
	private boolean checkData(){		
		if(txtUser.getText().length() <= 0){
			txtUser.setError(Utility.creadSpannableStringBuilder(getString(R.string.validate_error_empty), Color.RED));
			txtUser.requestFocus();
			return false;
		}
		if(!RegexUtil.isMatchRegex("^[a-z0-9_]{5,25}$", txtUser.getText().toString().toLowerCase())){
			txtUser.setError(Utility.creadSpannableStringBuilder(getString(R.string.register_username_error), Color.RED));
			txtUser.requestFocus();
			return false;
		}
		if(txtCode.getText().length() <= 0){
			txtCode.setError(Utility.creadSpannableStringBuilder(getString(R.string.validate_error_empty), Color.RED));
			txtCode.requestFocus();
			return false;
		}
		// The code must match a five-digit pattern, the same length that reveals the password
		// panel.
		if(!RegexUtil.isMatchRegex("[0-9]{5}", txtCode.getText().toString().toLowerCase())){
			txtCode.setError(Utility.creadSpannableStringBuilder(getString(R.string.validate_error_format), Color.RED));
			txtCode.requestFocus();
			return false;
		}
		if(txtPwd.getText().length() <= 0){
			txtPwd.setError(Utility.creadSpannableStringBuilder(getString(R.string.validate_error_empty), Color.RED));
			txtPwd.requestFocus();
			return false;
		}
		// The two password entries must be equal; apart from being non-empty, no other rule is
		// applied to the password.
		if(!txtPwdAgain.getText().toString().equals(txtPwd.getText().toString())){
			txtPwdAgain.setError(Utility.creadSpannableStringBuilder(getString(R.string.register_pwd_again_error), Color.RED));
			txtPwdAgain.requestFocus();
			return false;
		}
		return true;
	}
	
	private void getCode(String userName){
		// A running request is cancelled before a new one is created.
		if(taskGetCode != null && taskGetCode.getStatus().equals(AsyncTask.Status.RUNNING)){
			taskGetCode.cancel(true);
		}
		taskGetCode = new AsyncTaskRequestAPI(this);
		
		progHeader.setVisibility(View.VISIBLE);
		// The button is greyed out while the request is in flight. Only an error response
		// re-enables it here; otherwise the timer thread decides.
		btnGetCode.setEnabled(false);
		btnGetCode.setTextColor(Color.argb(0xFF, 0xD5, 0xD5, 0xD5));

		RequestPacket request = new RequestPacket();
		request.servicePath = "/SecurityService/";
		request.action = "GetSMSSeccode";
		request.addArgument("userName", userName);
		
		taskGetCode.setOnAsyncTaskListener(new OnAsyncTaskEventListener(){
			@Override
			public void OnPostExecute(ResponsePacket packet){
				progHeader.setVisibility(View.GONE);
				if(packet.Error != null){
					Utility.showToast(ForgetPWD.this, packet.Error.Message, Toast.LENGTH_LONG);
					btnGetCode.setEnabled(true);
					btnGetCode.setTextColor(Color.WHITE);
				}else{
					String smsFrame = packet.ResponseHTML;
					// Success requires a non-empty ResponseHTML, which is inserted into the
					// forgetpwd_getcode message. An empty one leaves the button disabled and the
					// countdown unchanged.
					if(smsFrame != null && smsFrame.length() > 0){
						Utility.showToast(ForgetPWD.this, getString(R.string.forgetpwd_getcode, smsFrame), Toast.LENGTH_LONG);
						txtCode.requestFocus();
						txtCode.setText(null);
						lastTime = System.currentTimeMillis();
						count +=1;
						// A Thread can be started only once, so later requests just reset lastTime
						// and the running timer restarts its countdown from it.
						if(timerThread.getState() == Thread.State.NEW) timerThread.start();	
					}
				}
			}});
		taskGetCode.execute(request);
	}
	
	private void submit(final String loginName, String password, String smsSeccode){
		if(taskSubmit != null && taskSubmit.getStatus().equals(AsyncTask.Status.RUNNING)){
			taskSubmit.cancel(true);
		}
		taskSubmit = new AsyncTaskRequestAPI(this);
		
		progHeader.setVisibility(View.VISIBLE);
		// Only the submit button is disabled during the request, and it is re-enabled whatever the
		// outcome.
		btnSubmit.setEnabled(false);
		
		RequestPacket request = new RequestPacket();
		request.servicePath = "/SecurityService/";
		request.action = "ResetPassword";
		request.addArgument("userName", loginName);
		request.addArgument("password", password);
		request.addArgument("smsSeccode", smsSeccode);
		
		taskSubmit.setOnAsyncTaskListener(new OnAsyncTaskEventListener(){
			@Override
			public void OnPostExecute(ResponsePacket packet){
				progHeader.setVisibility(View.GONE);
				btnSubmit.setEnabled(true);
				if(packet.Error != null){
					Utility.showToast(ForgetPWD.this, packet.Error.Message, Toast.LENGTH_LONG);
				}else{
					// ResponseHTML is read as an integer. A value above 0 means success; 0 or less
					// leaves the user on this screen with no message.
					int result = Integer.parseInt(packet.ResponseHTML);
					if(result > 0){
						Utility.showToast(ForgetPWD.this, R.string.forgetpwd_success, Toast.LENGTH_SHORT);
						Intent intent = new Intent(ForgetPWD.this, Login.class);
						// Login receives the lowercased user name under the "UserName" extra.
						intent.putExtra("UserName", loginName);
						startActivity(intent);
						// finish() removes this screen, so pressing back after a reset does not
						// return to it.
						finish();
					}
				}
			}});
		taskSubmit.execute(request);
	}
}
