/*
 * Main screen of this section: six tiles open the MaiJiuBy... browse screens, a button opens
 * HistoryList, and on displays taller than 480 pixels a search bar offers name auto-complete,
 * barcode scanning and MaiJiuSearch. On creation it requests the province and city list from
 * SystemService only when Utility reports none stored, and saves the parsed AreaItem list. Name
 * and barcode searches both end in MaiJiuList, the first with a wine id and year and the second
 * with a barcode from the scanner or typed in by hand.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.entity.AreaItem;
import com.quanerix.mywine.entity.Wine;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;
import com.quanerix.mywine.view.OnBarcodeInputed;
import com.zxing.activity.CaptureActivity;

import java.util.ArrayList;

public class MaiJiu extends Activity implements View.OnClickListener {

	private static final int RESULT_OAUTH = 101;

	private LinearLayout btnJLX;
	private LinearLayout btnTZD;
	private LinearLayout btnPTPZ;
	private LinearLayout btnCD;
	private LinearLayout btnJG;
	private LinearLayout btnZHPF;
    private AutoCompleteTextView txtName;
    private EditText txtFirst;
    private Button btnHistory;
    private TextView labTitle;
	private ProgressBar progHeader;
	private ProgressBar prsSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!getParameters()) return;

		setContentView(R.layout.maijiu_home);

		initView();

        if(!Utility.isExistAreaItems(this))
            loadData();
	}

	private Button btnBack;
	private void initView(){
		labTitle = (TextView)findViewById(R.id.labTitle);
		progHeader = (ProgressBar)findViewById(R.id.progHeader);

		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		btnHistory = (Button)findViewById(R.id.btnHistory);
		btnHistory.setOnClickListener(this);

		btnJLX	= (LinearLayout)findViewById(R.id.btnJLX);
		btnTZD	= (LinearLayout)findViewById(R.id.btnTZD);
		btnPTPZ	= (LinearLayout)findViewById(R.id.btnPTPZ);
		btnCD	= (LinearLayout)findViewById(R.id.btnCD);
		btnJG	= (LinearLayout)findViewById(R.id.btnJG);
		btnZHPF	= (LinearLayout)findViewById(R.id.btnZHPF);
		btnJLX.setOnClickListener(this);
		btnTZD.setOnClickListener(this);
		btnPTPZ.setOnClickListener(this);
		btnCD.setOnClickListener(this);
		btnJG.setOnClickListener(this);
		btnZHPF.setOnClickListener(this);

        // On screens 480 pixels high or less, the whole search bar is hidden and never wired, so
        // txtName, txtFirst and prsSearch stay null and the scan and advanced search buttons get
        // no listener.
        if(getWindowManager().getDefaultDisplay().getHeight() <= 480)
            ((LinearLayout)findViewById(R.id.pnlSearchBar)).setVisibility(View.GONE);
        else {
            //name
            txtName = (AutoCompleteTextView) findViewById(R.id.txtName);
            txtFirst = (EditText) findViewById(R.id.txtFirst);
            prsSearch = (ProgressBar) findViewById(R.id.prsSearch);

            initNameSearchBox();

            //scan
            Button btnScan = (Button) findViewById(R.id.btnScan);
            btnScan.setOnClickListener(this);

            //adv search
            Button btnAdvSearch = (Button) findViewById(R.id.btnAdvSearch);
            btnAdvSearch.setOnClickListener(this);
        }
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

	private boolean getParameters(){
		getIntent();
		return true;
	}

    private void initNameSearchBox(){
        //第一次智能searchBox
        WineAutoCompAdapter adapter = new WineAutoCompAdapter(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(MaiJiu.this.isFinishing()) return;

                if(MaiJiu.this.prsSearch != null){
                    if(msg.what == WineAutoCompAdapter.PROGRESS_SEARCH_BEGIN)
                        MaiJiu.this.prsSearch.setVisibility(View.VISIBLE);
                    else if(msg.what == WineAutoCompAdapter.PROGRESS_SEARCH_FINISH)
                        MaiJiu.this.prsSearch.setVisibility(View.GONE);
                }
            }
        });
        txtName.setAdapter(adapter);
        //wine select
        txtName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Wine wine = (Wine) parent.getItemAtPosition(position);

                // Wines with no vintage are ignored, because the list screen is always opened with
                // the first vintage's year.
                if (wine.Vintages == null || wine.Vintages.size() < 1)
                    return;

                WineAutoCompAdapter adapter = ((WineAutoCompAdapter) txtName.getAdapter());

                //重要，不激发数据更改事件
                adapter.setNotifyOnChange(false);

                txtName.setText(wine.Name);

                // Notifications are switched back on right after the text is set, so later typing
                // refreshes the suggestions as before.
                adapter.setNotifyOnChange(true);

                // Moving focus to txtFirst keeps the chosen name visible, since txtName wipes its
                // text whenever it gains focus.
                txtFirst.requestFocus();

                //jump to wineList
                Intent intent = new Intent(MaiJiu.this, MaiJiuList.class);
                // wineId is sent as an int extra and year as a string; for example, a first
                // vintage whose Year is 2010 sends "2010".
                intent.putExtra("wineId", wine.WineId.intValue());
                //取第一个vintage的年份去查询数据
                intent.putExtra("year", wine.Vintages.get(0).Year.toString());
                startActivity(intent);
            }
        });
        //txtName
        txtName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The text is wiped every time the box gains focus, so each visit starts a fresh
                // query.
                if (hasFocus) {
                    txtName.setText("");
                }
            }
        });
    }

	private AsyncTaskRequestAPI taskRequest = null;
	private void loadData(){

		// Any fetch still running is cancelled before a new task replaces taskRequest, so at most
		// one is in flight.
		if(taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING))
			taskRequest.cancel(true);
		taskRequest = new AsyncTaskRequestAPI(this);

		//==============发送request===============
		RequestPacket request = new RequestPacket();
		request.servicePath = "/SystemService/";
		request.action = "GetProvinceCity";
		// Only the Id, Name and ParentId fields are requested, which is what
		// AreaItem.parseJsonArray reads back from ResponseHTML.
		request.addArgument("fields", "Id,Name,ParentId");
		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				// Failures are only logged, and nothing is stored when the reply is an error or
				// does not parse into a list.
				if(response.Error != null){
					Log.e("APP", response.Error.toString());
				}else{
					ArrayList<AreaItem> newItems = AreaItem.parseJsonArray(response.ResponseHTML);
					if(newItems != null)
						Utility.setAreaItems(MaiJiu.this, newItems);
				}
			}
		});
		taskRequest.execute(request);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A fetch still running is cancelled so it does not report back to this destroyed
		// activity.
		if(taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING))
			taskRequest.cancel(true);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId()){
			case R.id.btnJLX:
				intent = new Intent(this, MaiJiuByType.class);
				startActivity(intent);
				break;
			case R.id.btnTZD:
                intent = new Intent(this, MaiJiuByRecommend.class);
				startActivity(intent);
				break;
			case R.id.btnPTPZ:
                intent = new Intent(this, MaiJiuByVinifera.class);
				startActivity(intent);
				break;
			case R.id.btnCD:
                intent = new Intent(this, MaiJiuByCountry.class);
				startActivity(intent);
				break;
			case R.id.btnJG:
				intent = new Intent(this, MaiJiuByPrice.class);
				startActivity(intent);
				break;
			case R.id.btnZHPF:
                intent = new Intent(this, MaiJiuByScore.class);
				startActivity(intent);
				break;
            //----------------- Bar -----------------------
			case R.id.btnBack:
			// Both the back and cancel ids close this screen.
			case R.id.btnCancel:
				finish();
				break;

            case R.id.btnHistory:
                intent = new Intent(this, HistoryList.class);
                startActivity(intent);
                break;
            //----------------- Input box -----------------------
            case R.id.btnScan:
                intent = new Intent(this, CaptureActivity.class);
                // 104 is the request code that onActivityResult checks for the scanner's answer.
                startActivityForResult(intent, 104);
                break;
            case R.id.btnAdvSearch:
                intent = new Intent(this, MaiJiuSearch.class);
                startActivity(intent);
                break;
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Utility.println("MaiJiu.onActivityResult requestCode:" + requestCode);

        //----------------- ZXING SCAN  -----------------------
        if(requestCode == 104 && resultCode == RESULT_OK){
            Utility.log("Format={0},Code={1}", data.getStringExtra("Format"), data.getStringExtra("Code"));
            // A non-empty Code opens MaiJiuList with that barcode; otherwise an Input flag asks
            // for the barcode by hand, and with neither, a scan-error toast is shown.
            String code = data.getStringExtra("Code");

            if(code != null && code.length() > 0){
                Intent intent = new Intent(this, MaiJiuList.class);
                intent.putExtra("barcode", code);
                startActivity(intent);
            }else if(data.getBooleanExtra("Input", false)) {
                // The typed barcode goes to MaiJiuList the same way as a scanned one.
                Utility.showInputBarcodeDialog(this, new OnBarcodeInputed() {
                    @Override
                    public void onBarcodeInputed(String barcode) {
                        Intent intent = new Intent(MaiJiu.this, MaiJiuList.class);
                        intent.putExtra("barcode", barcode);
                        startActivity(intent);
                    }
                });
            }else {
                Utility.showToast(this, R.string.cangjiuadd_scanbarcode_error, Toast.LENGTH_LONG);
            }
        }
    }
}
