/*
 * Signs a user in either with a typed user name and password or through SINA, QQ or WEIXIN
 * authorization via UMShareAPI, then sends a SecurityService request on a background
 * AsyncTaskLogin. Button clicks lead to submitLogin or to getPlatformInfo, whose umAuthListener
 * callback reads the platform's map and calls the matching submit method; each submit method
 * replaces the shared asyncLoginRequest field and first cancels one still running. When a Ticket
 * is parsed, the task saves it, records the user name, starts DaemonService and leaves through
 * goHomeOrReturn. A finished registration comes back through onActivityResult and, once confirmed,
 * logs in with the returned credentials.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.quanerix.mywine.entity.ResponseError;
import com.quanerix.mywine.entity.Ticket;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponseHandler;
import com.quanerix.mywine.trans.ResponsePacket;
import com.quanerix.mywine.trans.ServerException;
import com.quanerix.mywine.trans.TransServer;

import java.util.Map;

public class Login extends Activity implements View.OnClickListener {

	private EditText txtUserName;
	private EditText txtPassword;
	private CheckBox chkAutoLogin;
	private Button   btnOK;
	private Button 	 btnReg;
	private Button   btnForget;
	private Button   btnLoginTencent;
	private Button   btnLoginWeixin;
	private Button   btnLoginSina;

    /**
     * Obtained in onCreate only when no user is logged in yet; onClick uses it to start platform
     * authorization and onActivityResult forwards results to it.
     */
    private UMShareAPI mShareAPI;

    /**
     * Set from outside this class to say where to go after login; goHomeOrReturn starts it instead
     * of Home and then sets it back to null, so each value is used for one login only.
     */
    public static Intent ReturnIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // When a login is already held, the layout is never inflated and the activity leaves at
        // once for ReturnIntent or Home, so none of the view fields below are assigned.
        if (Utility.isLogin()) {
            Utility.println("had logined");

            goHomeOrReturn();

            return;
        }

        setContentView(R.layout.login);

        // 获取UMShareAPI实例
        mShareAPI = UMShareAPI.get(this);

		txtUserName 		= (EditText)findViewById(R.id.txtUserName);
		txtPassword 		= (EditText)findViewById(R.id.txtPassword);
		chkAutoLogin 		= (CheckBox)findViewById(R.id.chkAutoLogin);
		btnOK 	    		= (Button) findViewById(R.id.btnOK);
		btnReg 	    		= (Button) findViewById(R.id.btnReg);
		btnForget   		= (Button) findViewById(R.id.btnForget);
		btnLoginTencent 	= (Button) findViewById(R.id.btnLoginTencent);
		btnLoginWeixin 		= (Button) findViewById(R.id.btnLoginWeixin);
        btnLoginSina        = (Button) findViewById(R.id.btnLoginSina);

		btnOK.setOnClickListener(this);
        btnReg.setOnClickListener(this);
        btnForget.setOnClickListener(this);
        btnLoginTencent.setOnClickListener(this);
        btnLoginWeixin.setOnClickListener(this);
        btnLoginSina.setOnClickListener(this);

        //UserName
		Intent intent = getIntent();
		// A user name passed in the intent wins; when it is absent or empty, the last stored user
		// name from Utility fills the box instead.
		String userName = intent.getStringExtra("UserName");
		if(userName == null || userName.length() == 0){
			userName = Utility.getLastUser(this);
		}

		txtUserName.setText(userName);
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

    @Override
    protected void onDestroy() {
        super.onDestroy();

        UMShareAPI.get(this).release();

        // A running login is cancelled so that AsyncTask calls onCancelled instead of
        // onPostExecute, which would otherwise save a ticket and start activities from a destroyed
        // screen.
        if(asyncLoginRequest != null && asyncLoginRequest.getStatus().equals(AsyncTask.Status.RUNNING))
            asyncLoginRequest.cancel(true);
    }

    @Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId()){
			case R.id.btnForget:
				intent = new Intent(Login.this, ForgetPWD.class);
	    		startActivity(intent);
	    		break;
			case R.id.btnLoginSina:
                // The wait dialog opened here is closed by umAuthListener on failure or cancel, or
                // by AsyncTaskLogin.onPostExecute once the server has answered.
                Utility.showWaitDialog(Login.this, R.string.alert_wait, false);
                //授权获取第三方登录信息
                mShareAPI.getPlatformInfo(this, SHARE_MEDIA.SINA, umAuthListener);
				break;
			case R.id.btnLoginTencent:
                Utility.showWaitDialog(Login.this, R.string.alert_wait, false);
                mShareAPI.getPlatformInfo(this, SHARE_MEDIA.QQ, umAuthListener);
				break;
			case R.id.btnLoginWeixin:
                Utility.showWaitDialog(Login.this, R.string.alert_wait, true);
                mShareAPI.getPlatformInfo(this, SHARE_MEDIA.WEIXIN, umAuthListener);
				break;
			case R.id.btnOK:
				//先验证用户名和密码的合法性
                if(checkData()){
                    // The user name is lower-cased before sending, so "Alice" and "alice" reach
                    // the server as the same text; the password is sent exactly as typed.
                    submitLogin(txtUserName.getText().toString().toLowerCase(), txtPassword.getText().toString());
                }
				break;
			case R.id.btnReg:
                // Register reports back to onActivityResult under RESULT_REQUEST_REG, which is
                // where a successful registration turns into an automatic login.
                startActivityForResult(new Intent(Login.this, Register.class), RESULT_REQUEST_REG);
				break;
		};
	}

    /**
     * Shared by all four submit methods and by onDestroy; it holds the single login task in
     * flight.
     */
    AsyncTaskLogin asyncLoginRequest = null;
    /**
     * Runs one login request on a worker thread and turns the outcome into a ResponsePacket: Error
     * is set on failure, otherwise Result holds a Ticket, or null when the body could not be
     * parsed as one.
     */
    class AsyncTaskLogin extends AsyncTask<RequestPacket, Void, ResponsePacket> {
        @Override
        protected ResponsePacket doInBackground(RequestPacket... params) {
            RequestPacket request = params[0];
            final ResponsePacket response = new ResponsePacket();

            //使用同步Http模式递交请求
            TransServer trans = new TransServer(Utility.getHttpServerHost(Login.this));
            trans.request(request, new ResponseHandler() {
                @Override
                public void onError(Object sender, RequestPacket request, Exception error) {
                    response.Error = new ResponseError();
                    // The class is compared exactly, so only a plain ServerException counts as a
                    // server error and any other exception is reported as a network error; Code
                    // reuses the string resource id, so Code and Message name the same text.
                    if(error.getClass().equals(ServerException.class)){
                        response.Error.Code = R.string.alert_ServerErr;
                        response.Error.Message = getString(R.string.alert_ServerErr);
                    }else{
                        response.Error.Code = R.string.alert_NetWorkErr;
                        response.Error.Message = getString(R.string.alert_NetWorkErr);
                    }
                }
                @Override
                public void onReceive(Object sender, RequestPacket request, String responseString) {
                    // A body is first tried as an error reply; only when that yields null is it
                    // kept as raw HTML and parsed as a Ticket, which may still come back null.
                    response.Error = ResponseError.parseJson(responseString);
                    if(response.Error == null){
                        response.ResponseHTML = responseString;
                        response.Result = Ticket.parseJson(responseString);
                    }
                }
            });
            return response;
        }
        @Override
        protected void onPostExecute(ResponsePacket response) {
            Utility.cancelWaitDialog();

            // Three outcomes: an error shows its message, a reply without a parsable Ticket shows
            // alert_JsonDataError, and otherwise the login is completed.
            if(response.Error != null){
                Utility.showToast(Login.this, response.Error.Message, Toast.LENGTH_LONG);
            }else{
                if(response.Result == null){
                    Utility.showToast(Login.this, R.string.alert_JsonDataError, Toast.LENGTH_LONG);
                }else{
                    Ticket ticket = (Ticket)response.Result;
                    Utility.println("authCode received");

                    //保存票
                    Utility.saveTicket(Login.this, ticket, chkAutoLogin.isChecked());
                    //保存最后用户名
                    Utility.setLastUser(Login.this, ticket.UserName, "");

                    // DaemonService is started with action "Start" only after the ticket is saved,
                    // and the screen then leaves.
                    Intent intent = new Intent(Login.this, DaemonService.class);
                    intent.setAction("Start");
                    startService(intent);
                    goHomeOrReturn();
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            Utility.println("AsyncTaskLogin Canceled");
        }
    }


    /**
     * Password login is the only path that opens the wait dialog here, passing the task so the
     * dialog is tied to it; the third-party paths already opened theirs in onClick.
     */
    private void submitLogin(String username, String password){
        if(asyncLoginRequest != null && asyncLoginRequest.getStatus().equals(AsyncTask.Status.RUNNING))
            asyncLoginRequest.cancel(true);
        asyncLoginRequest = new AsyncTaskLogin();
        Utility.showWaitDialog(Login.this, R.string.alert_wait, asyncLoginRequest);

        RequestPacket request = new RequestPacket();
        request.servicePath = "/SecurityService/";
        request.action = "Login";
        request.addArgument("userName", username);
        request.addArgument("password", password);

        asyncLoginRequest.execute(request);
    }

    /**
     * Values come from the SINA map read in umAuthListener; each is sent under a sina_ prefixed
     * name with platform "sina" to the ThirdPartyLogin action.
     */
    private void submitSinaLogin(String uid, String accessToken, String expiresIn, String nickName, String headImgUrl){
        if(asyncLoginRequest != null && asyncLoginRequest.getStatus().equals(AsyncTask.Status.RUNNING))
            asyncLoginRequest.cancel(true);
        asyncLoginRequest = new AsyncTaskLogin();

        RequestPacket request = new RequestPacket();
        request.servicePath = "/SecurityService/";
        request.action = "ThirdPartyLogin";
        request.addArgument("platform", "sina");
        request.addArgument("sina_uid", uid);
        request.addArgument("sina_accessToken", accessToken);
        request.addArgument("sina_expiresIn", expiresIn);
        request.addArgument("sina_nickName", nickName);
        request.addArgument("sina_headImgUrl", headImgUrl);

        asyncLoginRequest.execute(request);
    }

    /**
     * The map's uid arrives as unionId and is sent as weixin_unionid, while its openid is sent as
     * weixin_wap_openid.
     */
    private void submitWeixinLogin(String unionId, String openId, String accessToken, String expiresIn, String nickName, String headImgUrl) {
        if(asyncLoginRequest != null && asyncLoginRequest.getStatus().equals(AsyncTask.Status.RUNNING))
            asyncLoginRequest.cancel(true);
        asyncLoginRequest = new AsyncTaskLogin();

        RequestPacket request = new RequestPacket();
        request.servicePath = "/SecurityService/";
        request.action = "ThirdPartyLogin";
        request.addArgument("platform", "weixin");
        request.addArgument("weixin_unionid", unionId);
        request.addArgument("weixin_wap_openid", openId);
        request.addArgument("weixin_wap_accessToken", accessToken);
        request.addArgument("weixin_wap_expiresIn", expiresIn);
        request.addArgument("weixin_nickName", nickName);
        request.addArgument("weixin_headImgUrl", headImgUrl);

        asyncLoginRequest.execute(request);
    }

    /**
     * The map's uid arrives as openId and is sent as qq_openid alongside the other qq_ prefixed
     * values.
     */
    private void submitQqLogin(String openId, String accessToken, String expiresIn, String nickName, String headImgUrl){
        if(asyncLoginRequest != null && asyncLoginRequest.getStatus().equals(AsyncTask.Status.RUNNING))
            asyncLoginRequest.cancel(true);
        asyncLoginRequest = new AsyncTaskLogin();

        RequestPacket request = new RequestPacket();
        request.servicePath = "/SecurityService/";
        request.action = "ThirdPartyLogin";
        request.addArgument("platform", "qq");
        request.addArgument("qq_openid", openId);
        request.addArgument("qq_wap_accessToken", accessToken);
        request.addArgument("qq_wap_expiresIn", expiresIn);
        request.addArgument("qq_nickName", nickName);
        request.addArgument("qq_headImgUrl", headImgUrl);

        asyncLoginRequest.execute(request);
    }

	/**
	 * Checks only that both boxes are non-empty, stopping at the first empty one and putting a red
	 * error on it; for example, with both empty, only the user name box is marked.
	 */
	private boolean checkData(){
		//检查用户名
		if(txtUserName.getText().length() <= 0){
			txtUserName.setError(Utility.creadSpannableStringBuilder(getString(R.string.login_username_empty), Color.RED));
			return false;
		}

		if(txtPassword.getText().length() <= 0){
			txtPassword.setError(Utility.creadSpannableStringBuilder(getString(R.string.login_password_empty), Color.RED));
			return false;
		}
		return true;
	}

    //----------------------跳转页------------------------
    private void goHomeOrReturn(){
        //判断是否有意图
        if(ReturnIntent != null)
            startActivity(ReturnIntent);
        else
            startActivity(new Intent(this, Home.class));

        // Cleared before finish, so a later login does not start the same target again.
        ReturnIntent = null;
        finish();
    }


    //----------------------Activity Result------------------------
    public static final int RESULT_REQUEST_REG = 101;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utility.println("Login.onActivityResult requestCode=" + requestCode);

        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so UMShareAPI can complete a platform authorization whose result returns
        // through this activity.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);

        //----------------- REQUEST REGISTER -----------------------
        if (requestCode == RESULT_REQUEST_REG && resultCode == RESULT_OK){
            // Register returns the new user name and password as extras; the password is read
            // again inside the listener.
            final String userName = data.getStringExtra("UserName");

            // Only when the user confirms are the boxes filled, auto-login ticked and a password
            // login submitted; the second listener passed is null.
            Utility.showConfirmDialog(this, getString(R.string.register_success, userName),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton){
                            txtUserName.setText(userName);
                            txtPassword.setText(data.getStringExtra("Password"));
                            chkAutoLogin.setChecked(true);
                            submitLogin(userName, data.getStringExtra("Password"));
                        }
                    },
                    null
            );
        }
    }

    //----------------------第三方登录------------------------
    UMAuthListener umAuthListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {

            // Each platform needs a non-empty uid. Without it, the wait dialog is closed and a
            // toast is shown. Otherwise the map's values go to the matching submit method, and
            // that task's onPostExecute later closes the dialog.
            if (platform == SHARE_MEDIA.SINA) {
                if(data == null || TextUtils.isEmpty(data.get("uid"))){
                    Utility.cancelWaitDialog();

                    Toast.makeText(Login.this, "新登账号登录授权错误", Toast.LENGTH_SHORT).show();
                }else{
                    String uid = data.get("uid");
                    String accessToken = data.get("accessToken");
                    String expiresIn = data.get("expiration");
                    String nickName = data.get("name");
                    String headImgUrl = data.get("iconurl");

                    //submit websservice
                    submitSinaLogin(uid, accessToken, expiresIn, nickName, headImgUrl);
                }
            }else if (platform == SHARE_MEDIA.QQ) {
                if(data == null || TextUtils.isEmpty(data.get("uid"))){
                    Utility.cancelWaitDialog();

                    Toast.makeText(Login.this, "授权失败", Toast.LENGTH_SHORT).show();
                }else{
                    String openid = data.get("uid");
                    String accessToken = data.get("accessToken");
                    String expiresIn = data.get("expiration");
                    String nickName = data.get("name");
                    String headImgUrl = data.get("iconurl");

                    submitQqLogin(openid, accessToken, expiresIn, nickName, headImgUrl);
                }
            }else if(platform == SHARE_MEDIA.WEIXIN){
                if(data == null || TextUtils.isEmpty(data.get("uid"))){
                    Utility.cancelWaitDialog();

                    Toast.makeText(Login.this, "授权失败", Toast.LENGTH_SHORT).show();
                }else{
                    // For WEIXIN the uid key supplies what is sent as the union id, and openid is
                    // read separately.
                    String unionId = data.get("uid");
                    String openId = data.get("openid");
                    String accessToken = data.get("accessToken");
                    String expiresIn = data.get("expiration");
                    String nickName = data.get("name");
                    String headImgUrl = data.get("iconurl");

                    submitWeixinLogin(unionId, openId, accessToken, expiresIn, nickName, headImgUrl);
                }
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            // Authorization failed before any server request, so only the dialog opened in onClick
            // needs closing before the error text is shown.
            Utility.cancelWaitDialog();

            Toast.makeText(Login.this, "授权错误:" + t.getMessage(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            // A cancelled authorization just closes the wait dialog, with no message.
            Utility.cancelWaitDialog();
        }

        @Override
        public void onStart(SHARE_MEDIA platform) {
            //授权开始的回调
        }
    };
}
