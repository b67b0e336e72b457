/*
 * Runs the sign-up form. checkData checks the fields in a fixed order and stops at the first one
 * that fails. submit then sends a Register request to the SecurityService path. While the request
 * runs, the header spinner shows and the submit button is disabled, and the response listener
 * undoes both. On a positive id, the activity returns RESULT_OK with the user name and password in
 * its result Intent, then finishes.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;

public class Register extends Activity implements View.OnClickListener {
	public static final String ACTION_PINGJIU = "PingJiu";
	public static final String ACTION_CANGJIU = "CangJiu";
	public static final String ACTION_INFO = "Info";
	
	private String action = null;

	private TextView labTitle;
	private ProgressBar progHeader;
	private Button btnSubmit;

	private EditText txtUser;
	private EditText txtPwd;
	private EditText txtPwdAgain;
	private EditText txtEmail;

	private AsyncTaskRequestAPI taskSubmit = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register);

		initView();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reports the session to MobclickAgent. Each onResume here is paired with the onPause call
		// below.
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
		((Button) findViewById(R.id.btnBack)).setOnClickListener(this);
		((Button) findViewById(R.id.btnCancel)).setOnClickListener(this);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);

		txtUser = (EditText) findViewById(R.id.txtUser);
		txtPwd = (EditText) findViewById(R.id.txtPwd);
		txtPwdAgain = (EditText) findViewById(R.id.txtPwdAgain);
		txtEmail = (EditText) findViewById(R.id.txtEmail);
	}

	@Override
	protected void onDestroy() {
		// Cancels any registration request still in progress when the activity is destroyed.
		if (taskSubmit != null) {
			taskSubmit.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
		case R.id.btnCancel:
			finish();
			break;

		case R.id.btnSubmit: {
			if (checkData()) {
				// The user name and email are lowercased before they are sent, while the password
				// is sent as typed. sex is passed as null, so it is left out of the request.
				submit(txtUser.getText().toString().toLowerCase(), txtPwd.getText().toString(), txtEmail.getText().toString().toLowerCase()
						, null);
			}
			break;
		}

		}
	}

	/**
	 * Each failure sets a red error on its field, moves focus there and returns false at once, so
	 * only the first problem is shown.
	 */
	private boolean checkData() {
		if (txtUser.getText().length() <= 0) {
			txtUser.setError(Utility.creadSpannableStringBuilder(getString(R.string.validate_error_empty), Color.RED));
			txtUser.requestFocus();
			return false;
		}
		
		else if(!RegexUtil.isMatchRegex("^[a-z0-9_]{5,25}$", txtUser.getText().toString().toLowerCase())) {
			txtUser.setError(Utility.creadSpannableStringBuilder(getString(R.string.register_username_error), Color.RED));
			txtUser.requestFocus();
			return false;
		}
		
		if (txtPwd.getText().length() <= 0) {
			txtPwd.setError(Utility.creadSpannableStringBuilder(getString(R.string.validate_error_empty), Color.RED));
			txtPwd.requestFocus();
			return false;
		}
		
		// An exact string comparison, so differences in case or spaces cause a mismatch.
		if(!txtPwdAgain.getText().toString().equals(txtPwd.getText().toString())) {
			txtPwdAgain.setError(Utility.creadSpannableStringBuilder(getString(R.string.register_pwd_again_error), Color.RED));
			txtPwdAgain.requestFocus();
			return false;
		}

		if (txtEmail.getText().length() <= 0) {
			txtEmail.setError(Utility.creadSpannableStringBuilder(getString(R.string.validate_error_empty), Color.RED));
			txtEmail.requestFocus();
			return false;
		} else if (!RegexUtil.isMatch("email", txtEmail.getText().toString().toLowerCase())) {
			txtEmail.setError(Utility.creadSpannableStringBuilder(getString(R.string.validate_error_format), Color.RED));
			txtEmail.requestFocus();
			return false;
		}

		return true;
	}

	private void submit(final String userName, final String pwd, final String email, String sex) {
		// A request that is still running from an earlier tap is cancelled before the new one is
		// created.
		if (taskSubmit != null && taskSubmit.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskSubmit.cancel(true);
		}
		taskSubmit = new AsyncTaskRequestAPI(this);
		progHeader.setVisibility(View.VISIBLE);
		btnSubmit.setEnabled(false);
		
		RequestPacket param = new RequestPacket();

		param.servicePath = "/SecurityService/";
		param.action = "Register";
		param.addArgument("userName", userName);
		param.addArgument("password", pwd);
		param.addArgument("email", email);
		if(sex != null) {
			param.addArgument("sex", sex);
		}

		taskSubmit.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket result) {
				
				progHeader.setVisibility(View.GONE);
				btnSubmit.setEnabled(true);

				if (result.Error != null) {
					Utility.showToast(Register.this, result.Error.Message, Toast.LENGTH_LONG);
				} else {
					// The response body is parsed as the new user id. Only an id above zero closes
					// the screen. Otherwise the form stays open and no message is shown.
					int id = Integer.parseInt(result.ResponseHTML);
					if (id > 0) {
						Intent intent = new Intent();
						intent.putExtra("UserName", userName);
						intent.putExtra("Password", pwd);
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				}
			}

		});

		taskSubmit.execute(param);
	}

}
