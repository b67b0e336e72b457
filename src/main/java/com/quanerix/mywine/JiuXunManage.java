/*
 * Takes a JiuXun id and count from its intent, requires a login, and asks for a password before
 * opening JiuXunBMList with the id, count and entered password. onCreate returns early, without
 * setting a layout, when the id is missing or the login check fails.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.umeng.analytics.MobclickAgent;

public class JiuXunManage extends Activity implements View.OnClickListener{

	/**
	 * Read from the launching intent; 0 or below makes getParameters show an error dialog.
	 */
	private Integer jiuXunId;
	private Integer count;
	private ProgressBar progHeader;
	private EditText txtPwd;

	/**
	 * 初始化页面
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!getParameters()) return;

		// The login check receives an intent for this same screen carrying the same extras.
		Intent intent = new Intent(this, JiuXunManage.this.getClass());
		intent.putExtra("JiuXunId", jiuXunId);
		intent.putExtra("Count", count);
		if (!Utility.checkLogin(this, intent))return;
		
		setContentView(R.layout.jiuxun_manage);

		initView();
	}

	private void initView() {
		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		progHeader = (ProgressBar) findViewById(R.id.progHeader);

		txtPwd = (EditText) findViewById(R.id.txtPwd);
		Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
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

	private boolean getParameters() {
		Intent p = getIntent();
		jiuXunId = p.getIntExtra("JiuXunId", 0);
		count = p.getIntExtra("Count", 0);
		// A missing id defaults to 0 and is rejected; the dialog's button finishes the activity.
		if (jiuXunId <= 0) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.alert_title));
			builder.setMessage(getString(R.string.alert_ParameterErr));
			builder.setNeutralButton(getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					finish();
				}
			});
			AlertDialog dlg = builder.create();
			dlg.show();
			return false;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
		case R.id.btnCancel:
			finish();
			break;
		case R.id.btnSubmit:{
			if (checkData()){
				Intent intent = new Intent(this,JiuXunBMList.class);
				intent.putExtra("JiuXunId", jiuXunId);
				intent.putExtra("Count", count);
				// The password is passed on as typed, without trimming.
				intent.putExtra("Pwd", txtPwd.getText().toString());
				startActivity(intent);
			}
			break;
		}
		}
	}

	private boolean checkData() {
		// Only emptiness is checked, so a password made of spaces passes.
		if (txtPwd.getText().length() <= 0) {
			txtPwd.setError(Utility.creadSpannableStringBuilder(getString(R.string.validate_error_empty),Color.RED));
			txtPwd.requestFocus();
			return false;
		}
		return true;
	}

}
