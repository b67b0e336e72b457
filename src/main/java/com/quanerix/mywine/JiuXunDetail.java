/*
 * Displays one JiuXun record, fetched by the id passed in the launching Intent, together with a
 * paged message thread about it. onCreate checks the id, wires the views and calls loadData. The
 * loadData callback runs bindView, which fills the labels, moves pnlWineInfo into the ListView
 * header, creates the adapter over messageList and requests the first page through loadMessage.
 * Scrolling to the end fetches further pages, clicking a row opens an inline reply box, and
 * posting goes through submit, which reloads the first page on success. Each AsyncTaskRequestAPI
 * field holds the latest request of one kind so that it can be cancelled.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.quanerix.mywine.entity.HistoryView;
import com.quanerix.mywine.entity.JiuXun;
import com.quanerix.mywine.entity.Message;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The activity is its own click listener, and onClick dispatches on view id for the header labels,
 * the bottom bar buttons and the post button inside every message row.
 */
public class JiuXunDetail extends Activity implements View.OnClickListener {

	/**
	 * Number of messages requested per page. A reply with fewer items ends paging, and scroll
	 * paging only starts once at least this many messages are loaded.
	 */
	private static final int PAGE_SIZE=15;
	
	/**
	 * Positive after getParameters passes. It is used as a request argument, inside subject, and
	 * as an extra for the photo, manage and sign-up screens.
	 */
	private Integer jiuXunId;
	private RelativeLayout pnlPhoto=null;
	private AutoImageView imgPic;
	private Button btnPostMessage,btnManage,btnBaoMing,btnShare;
	private TextView labName,labPhone,labEmail,labStartTime,labContact,labAddress,labIntro;
	private EditText txtMessage;
	private LinearLayout pnlWineInfo,pnlBottomBar;
	private ProgressBar progHeader;
	/**
	 * Copied from BaomingCount in bindView and passed to JiuXunManage as Count. It stays null when
	 * the bottom bar is hidden.
	 */
	private Integer count;
	private JiuXun jiuxun;
	private ListView listView;
	private MessageAdapter adapter;
	/**
	 * Assigned only when Baoming is true, and a null ChargesAmount is read as 0.
	 */
	private double chargesAmount;
	/**
	 * True once the start time is not in the future. The sign-up button checks it before opening
	 * JiuXunBM.
	 */
	private boolean hasExpired=false;
	
	/**
	 * Thread key built in bindView from a fixed prefix and jiuXunId. It is sent with every message
	 * request and stamped on posted messages.
	 */
	private String subject=null;
	
	/**
	 * Cleared when a page returns fewer than PAGE_SIZE items, and set again before each unbounded
	 * reload.
	 */
	private boolean haveMore=true;
	/**
	 * The same list instance is shared with the adapter, so loadMessage edits it in place and then
	 * notifies.
	 */
	private List<Message> messageList = null;
	/**
	 * Index, without headers, of the last visible message row. onScroll updates it and
	 * onScrollStateChanged reads it.
	 */
	private int lastItemPosition=0;
	/**
	 * MessageId of the row whose reply panel is open. submit resets it to 0 after a successful
	 * post.
	 */
	private int replyMessageId=0;
	
	/**
	 * Holds the record request. taskRequestMessage holds paging and reloads, and taskSubmit holds
	 * posting.
	 */
	private AsyncTaskRequestAPI taskRequest=null;
	private AsyncTaskRequestAPI taskRequestMessage=null;
	private AsyncTaskRequestAPI taskSubmit=null;
	
	/** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        // When the id is bad, the layout is never set and only the error dialog appears. The
        // dialog's button finishes the activity.
        if(!getParameters())
        	return;
        setContentView(R.layout.jiuxun_detail);

        initView();
        
        // The views must be bound before loadData, because its callback writes into them.
        loadData();
    }
    
	private void initView(){
		Button btnBack=(Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		progHeader=(ProgressBar)findViewById(R.id.progHeader);
		
		labName=(TextView)findViewById(R.id.labName);
		
		pnlPhoto=(RelativeLayout)findViewById(R.id.pnlPhoto);
		imgPic=(AutoImageView)findViewById(R.id.imgPic);
    	
		labStartTime=(TextView)findViewById(R.id.labStartTime);
		
		labAddress=(TextView)findViewById(R.id.labAddress);
		labAddress.setOnClickListener(this);
		labPhone=(TextView)findViewById(R.id.labPhone);
		labPhone.setOnClickListener(this);
		labEmail=(TextView)findViewById(R.id.labEmail);
		labEmail.setOnClickListener(this);
		labContact=(TextView)findViewById(R.id.labContact);
		labContact.setOnClickListener(this);
		labIntro=(TextView)findViewById(R.id.labIntro);
		
		txtMessage=(EditText)findViewById(R.id.txtMessage);
		btnPostMessage=(Button)findViewById(R.id.btnPostMessage);
		btnPostMessage.setOnClickListener(this);
		
		pnlWineInfo=(LinearLayout)findViewById(R.id.pnlWineInfo);
		
		pnlBottomBar=(LinearLayout)findViewById(R.id.pnlBottomBar);
		// Hidden until bindView decides, from the record's Baoming fields, whether to show it.
		pnlBottomBar.setVisibility(View.GONE);
		btnManage=(Button)findViewById(R.id.btnManage);
		btnManage.setOnClickListener(this);
		btnBaoMing=(Button)findViewById(R.id.btnBaoMing);
		btnBaoMing.setOnClickListener(this);
		btnShare=(Button)findViewById(R.id.btnShare);
		btnShare.setOnClickListener(this);
		
		listView=(ListView)findViewById(R.id.ListView01);
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The adapter is null until bindView runs, so scroll events that arrive before the
				// record loads are ignored.
				if(adapter==null) return;
				if(haveMore)
					lastItemPosition=firstVisibleItem+visibleItemCount-1-listView.getHeaderViewsCount();
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(adapter==null) return;
				// Pages only when the thread may have more items, a full first page exists, the
				// last row is visible and the list has come to rest. This keeps fling events from
				// firing repeated requests.
				if(haveMore && messageList.size()>=PAGE_SIZE && lastItemPosition==adapter.getCount()-1 && scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					//load more
					Utility.println("load more");
					// The MessageId of the last loaded message becomes upperId and lowerId stays
					// null, so the next page is appended below the current rows.
					loadMessage(null,messageList.get(messageList.size()-1).MessageId);
				}
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {
				// Positions count the header, so clicking the header gives -1. getItem returns
				// null for that, and the click is ignored.
				Message item=adapter.getItem(position-listView.getHeaderViewsCount());
				if(item==null) return;
				replyMessageId=item.MessageId;
				// Redraws the rows so that getView opens the reply panel only on the chosen row.
				adapter.notifyDataSetChanged();
			}
		});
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
		Intent intent = getIntent();
		jiuXunId= intent.getIntExtra("JiuXunId", 0);
		
		// getIntExtra returns the default 0 when the extra is missing, so a missing id and a
		// non-positive id both take this branch.
		if(jiuXunId<=0){
			//ERROR
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(getString(R.string.alert_title));
	        builder.setMessage(getString(R.string.alert_ParameterErr));
	        builder.setNeutralButton(getString(R.string.btn_ok),
	                                 new DialogInterface.OnClickListener() {
	        						public void onClick(DialogInterface dialog, int which) {
	        							finish();
	        						}
	        					});
	        builder.create().show();
        
	        return false;
		}
			
		return true;
	}
		
	private void loadData(){
		// Cancels any record request still running so that only the newest callback binds views.
		if(taskRequest!=null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING))
			taskRequest.cancel(true);
		taskRequest=new AsyncTaskRequestAPI(this);
		
		progHeader.setVisibility(View.VISIBLE);
    	// The info panel stays hidden until bindView fills it and moves it into the list header.
    	pnlWineInfo.setVisibility(View.GONE);
		
		RequestPacket p=new RequestPacket();
		p.servicePath="/NewsService/";
		p.action="GetJiuXun";
		
		// authCode is sent only when a login ticket exists, so a guest can still view the record.
		if(Utility.ticket!=null)
			p.addArgument("authCode", Utility.ticket.AuthCode);
		p.addArgument("fields", "JiuXunId,Title,CityId,PicUrl,Intro,Address,Phone,Email,Contact,StartTime,Baoming,BaomingCount,BaomingId,ChargesAmount");
		p.addArgument("jiuxiuId", jiuXunId);
		
		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
	        public void OnPostExecute(ResponsePacket p) {
	        	progHeader.setVisibility(View.GONE);
	        	
        		// A server error shows the message and closes the screen, because the screen
        		// cannot work without the record.
        		if(p.Error!=null){
        	        AlertDialog.Builder builder = new AlertDialog.Builder(JiuXunDetail.this);
                    builder.setTitle(getString(R.string.alert_title));
                    builder.setMessage(p.Error.Message);
                    builder.setNeutralButton(getString(R.string.btn_ok),
                                             new DialogInterface.OnClickListener() {
                     									public void onClick(DialogInterface dialog, int which) {
                     										finish();
                     									}
                     								});
                    builder.create().show();
                    return;
        		}else{
            		
        			// A null result from parseJson is treated like a bad parameter, and the dialog
        			// finishes the activity.
        			jiuxun=JiuXun.parseJson(p.ResponseHTML);
            		
            		if(jiuxun!=null){
            	    	bindView();
            		}
            		else{
                        AlertDialog.Builder builder = new AlertDialog.Builder(JiuXunDetail.this);
                        builder.setTitle(getString(R.string.alert_title));
                        builder.setMessage(getString(R.string.alert_ParameterErr));
                        builder.setNeutralButton(getString(R.string.btn_ok),
                                                 new DialogInterface.OnClickListener() {
                         									public void onClick(DialogInterface dialog, int which) {
                         										finish();
                         									}
                         								});
                        builder.create().show();
            		}
        		}
	        }
	    });
		
		taskRequest.execute(p);
	}
	
	private void bindView(){
		labName.setText(jiuxun.Title);
		
		String cityName=null;
		if(jiuxun.CityId!=null)
			cityName=Utility.getCityName(this, jiuxun.CityId);
		
		// StartTime is read as epoch milliseconds through Date(long).
		labStartTime.setText(Utility.formatDateTime(new Date(jiuxun.StartTime),"yyyy年MM月dd日 HH:mm"));

		// A start time equal to now already counts as expired.
		hasExpired=jiuxun.StartTime<=System.currentTimeMillis();
		
		// A null city or address becomes an empty string. The city id is stored as the tag, and
		// onClick and the sign-up extras read it back.
		labAddress.setText((cityName==null?"":cityName)+(jiuxun.Address==null?"":jiuxun.Address));
		labAddress.setTag(jiuxun.CityId);
		labPhone.setText(jiuxun.Phone);
		labEmail.setText(jiuxun.Email);
		labContact.setText("联系人："+(StringUtils.isNullOrEmpty(jiuxun.Contact)?"":jiuxun.Contact));
		labIntro.setText(jiuxun.Intro);
												
		// The photo panel appears only for values that start with http, and tapping the image
		// opens the photo browser.
		if(jiuxun.PicUrl!=null && jiuxun.PicUrl.startsWith("http")){
			pnlPhoto.setVisibility(View.VISIBLE);
			imgPic.setUrl(jiuxun.PicUrl);
			imgPic.autoDownload();
			imgPic.setOnClickListener(this);
		}else{
			pnlPhoto.setVisibility(View.GONE);
		}
		
		// Example: Baoming false with BaomingCount 3 shows the bar with only the manage button,
		// while Baoming true shows the sign-up button as well. A null Baoming hides the bar.
		if(jiuxun.Baoming!=null && (jiuxun.Baoming || jiuxun.BaomingCount>0)){
			pnlBottomBar.setVisibility(View.VISIBLE);
			count=jiuxun.BaomingCount;
			btnManage.setText(getString(R.string.jiuxiu_baoming_count, jiuxun.BaomingCount));
			
			if(jiuxun.Baoming){
				chargesAmount=jiuxun.ChargesAmount==null?0:jiuxun.ChargesAmount;
				btnBaoMing.setText(R.string.jiuxiu_baoming_sign);
				// BaomingId is carried on the tag and later sent to JiuXunBM.
				btnBaoMing.setTag(jiuxun.BaomingId);
			}else{
				btnBaoMing.setVisibility(View.GONE);
			}
		}else{
			pnlBottomBar.setVisibility(View.GONE);
		}
		
		//Write Wine Information to ListView Header
		((ViewGroup)pnlWineInfo.getParent()).removeView(pnlWineInfo);
		
		// Children of a ListView need AbsListView.LayoutParams, so the params from the old parent
		// are replaced.
		AbsListView.LayoutParams params=new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,AbsListView.LayoutParams.WRAP_CONTENT);
		pnlWineInfo.setLayoutParams(params);
		pnlWineInfo.setVisibility(View.VISIBLE);
		// The header is added before setAdapter, which older platform versions require.
		listView.addHeaderView(pnlWineInfo);
		
		this.messageList = new ArrayList<Message>();
		adapter=new MessageAdapter(this,messageList);
		listView.setAdapter(adapter);
		
		subject = "酒讯"+jiuXunId;
		// Both bounds are null, so this is a fresh first-page load that resets haveMore.
		loadMessage(null,null);
		
		// Records the viewed item in the history list with its id, title, picture and the current
		// time.
		if(jiuxun!=null){
			HistoryView item=new HistoryView();
			item.Type=HistoryView.HISTORY_TYPE_JIUXUNDETAIL;
			item.Pars=new ArrayList<String>();
			item.Pars.add(jiuxun.JiuXunId.toString());
			item.Title=jiuxun.Title;
			item.PicUrl=jiuxun.PicUrl;
			item.Created=(new Date()).getTime();
			Utility.setHistoryView(this, item);
		}
	}
	
	/**
	 * Requests one page of messages for subject. A null lowerId becomes 0 and a null upperId
	 * becomes Integer.MAX_VALUE, so calling with both null asks for the first page.
	 */
	private void loadMessage(Integer lowerId,Integer upperId){
   		// A running request is only logged. The new request still replaces the field reference,
   		// and the old one is not cancelled here.
   		if(taskRequestMessage!=null && taskRequestMessage.getStatus().equals(AsyncTask.Status.RUNNING))
   		{
   			Utility.println("taskRequestMessage is busy, please wait");
   		}
   		
        //重设是否还有数据
   		if(lowerId==null && upperId==null)
   			haveMore=true;
		
		taskRequestMessage=new AsyncTaskRequestAPI(this);
		
		// The same header progress bar is reused, so a message load and a record load share one
		// indicator.
		progHeader.setVisibility(View.VISIBLE);
		
		RequestPacket p=new RequestPacket();
		p.servicePath="/SystemService/";
		p.action="GetMessageListBySubject";
		p.addArgument("fields", "MessageId,UserId,Nick,Content,CreateTime,ToUserId,ToUserNick");
		p.addArgument("subject", subject);
        p.addArgument("lowerId",lowerId==null?0:lowerId);	
        p.addArgument("upperId",upperId==null?Integer.MAX_VALUE:upperId);
        p.addArgument("pageSize",PAGE_SIZE);
		
		taskRequestMessage.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
	        public void OnPostExecute(ResponsePacket p) {
	        	progHeader.setVisibility(View.GONE);
	        	if(p.Error!=null){
	        		Utility.showToast(JiuXunDetail.this, p.Error.Message, Toast.LENGTH_LONG);
	        	}else{
	        		List<Message> items=new ArrayList<Message>();
	        		
	            	//Parse array List
	        		if(p.ResponseHTML.length()>2){
		        		items=Message.parseJsonArray(p.ResponseHTML);
		        		
		        		// A parse failure shows a timeout toast and returns early, leaving
		        		// haveMore and the list unchanged.
		        		if(items==null){
		        			Utility.showToast(JiuXunDetail.this, R.string.alert_Timeout, Toast.LENGTH_LONG);
			        		return;
		        		}
	        		}
	        		
	        		// Example: a reply with 9 items is shorter than 15, so no further page is
	        		// requested.
	        		if(items==null || items.size()<PAGE_SIZE)
	        			haveMore=false;
	        		
	        		if(items!=null && items.size()>0){
		        		// A fresh load replaces the old rows only when new items arrived, so an
		        		// empty reply keeps what is already shown.
		        		if((lowerId==null && upperId==null) && messageList.size()>0)
		        			messageList.clear();
		        		
	        			// Items are appended only when lowerId is null, which is true for both the
	        			// first page and scroll paging.
	        			if(lowerId==null)
	        				messageList.addAll(items);
		        		
	        			adapter.notifyDataSetChanged();
	        		}
	        	}
	        }
	    });
		
		taskRequestMessage.execute(p);
	}
	
	@Override
	protected void onDestroy() { 
		super.onDestroy(); 

		// Stops any pending callbacks from touching the views of a destroyed activity. taskSubmit
		// is not cancelled here.
		if(taskRequest!=null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING))
			taskRequest.cancel(true);
		
		if(taskRequestMessage!=null && taskRequestMessage.getStatus().equals(AsyncTask.Status.RUNNING))
			taskRequestMessage.cancel(true);
    } 
	
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnBack:
			// The cancel id shares the back behaviour and closes the screen.
			case R.id.btnCancel:
				finish();
				break;
			// Opens the photo browser with one-element lists holding the picture URL, the title
			// and the record id.
			case R.id.imgPic:{
				ArrayList<String> urls=new ArrayList<String>();
				ArrayList<String> titles=new ArrayList<String>();
				ArrayList<Integer> ids=new ArrayList<Integer>();
				urls.add(imgPic.getUrl());
				titles.add(labName.getText().toString());
				ids.add(jiuXunId);
				Intent intent = new Intent(this,PhotoBrowerActivity.class);
				intent.putExtra("FromType", 4);
				intent.putExtra("FromId",jiuXunId.toString());
				intent.putExtra("Urls", urls);
				intent.putExtra("Titles", titles);
				intent.putExtra("Ids", ids);
				startActivity(intent);
				break;
			}
			case R.id.labAddress:{
				// Searches a maps URL for the city name plus the address label.
				if(labAddress.getText().length()>0){
					String cityName=null;
					if(labAddress.getTag()!=null)
						cityName=Utility.getCityName(this, (Integer)labAddress.getTag());
					if(cityName==null)
						cityName="";
					// First tries the maps application directly by class name. If no such activity
					// exists, the same URL goes to any handler that can view it.
					try{
						Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q="+Uri.encode(cityName+labAddress.getText())));
						intent.addFlags(0);
						intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"); 
						startActivity(intent);
					}catch(ActivityNotFoundException ex){
						Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q="+Uri.encode(cityName+labAddress.getText())));
						intent.addFlags(0);
						startActivity(intent);
					}
				}
				break;
			}
			case R.id.labPhone:
				if(labPhone.getText().length()>0){
					// ACTION_DIAL only fills in the number in the dialer, so no call permission is
					// needed.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + labPhone.getText()));
			    	startActivity(intent);
				}
		    	break;
			case R.id.labEmail:{
				if(labEmail.getText().length()>0){
					// The address is given as a one-element recipient array, and the chooser lets
					// the user pick the mail application.
					Intent intent = new Intent(Intent.ACTION_SEND);
				   	intent.putExtra(Intent.EXTRA_EMAIL, new String[]{labEmail.getText().toString()});
				   	startActivity(Intent.createChooser(intent, "Select email application."));
				}
				break;
			}
			case R.id.btnPostMessage:
				// checkLogin is given an intent that reopens this screen with the same id, and the
				// click stops when it returns false.
				Intent intent=new Intent(this, this.getClass());
				intent.putExtra("JiuXunId", jiuXunId);
				if(!Utility.checkLogin(this, intent))
					return;
				
				// Looks up the EditText next to the clicked button. This works for the main input
				// and for the reply box in each row.
				txtMessage=(EditText)((View)v.getParent()).findViewById(R.id.txtMessage);
				
				if(txtMessage.getText().length()<=0){
					// An empty text shows a red error and keeps focus, and nothing is sent.
					txtMessage.setError(Utility.creadSpannableStringBuilder(getString(R.string.validate_error_empty), Color.RED));
					txtMessage.requestFocus();
					return;
				}else{
					txtMessage.setError(null);
					txtMessage.clearFocus();
					
					Utility.closeKeyboard(this);
				}
				
				Message msg=new Message();
				// The ticket is present here because checkLogin passed above.
				msg.UserId=Utility.ticket.UserId;
				msg.Subject=subject;
				msg.Content=txtMessage.getText().toString();
				
				// A row's post button carries the author's UserId as its tag, so replies are
				// addressed to that user.
				if(v.getTag()!=null)
					msg.ToUserId=(Integer)v.getTag();
				
				submit(msg);
				break;
			case R.id.btnManage:
				{
					// Reuses the intent variable declared in the post case, since all cases share
					// the switch scope.
					intent=new Intent(this, JiuXunManage.class);
					intent.putExtra("JiuXunId", jiuXunId);
					intent.putExtra("Count", count);
					startActivity(intent);
				}
				break;
			case R.id.btnBaoMing:
				// Sign-up is refused with a toast once the start time has passed.
				if(hasExpired){
					Utility.showToast(this, R.string.jiuxiu_baoming_expired, Toast.LENGTH_SHORT);
					return;
				}
				intent=new Intent(this, JiuXunBM.class);
				intent.putExtra("JiuXunId", jiuXunId);
				// The extra keys are read by JiuXunBM exactly as written, so renaming any of them
				// on one side breaks that screen.
				intent.putExtra("JaomingId", (Integer)btnBaoMing.getTag());
				intent.putExtra("Name", labName.getText());
				intent.putExtra("StartTime", labStartTime.getText());
				intent.putExtra("Address", labAddress.getText());
				intent.putExtra("CityId", (Integer)labAddress.getTag());
				intent.putExtra("ChargesAmount", chargesAmount);
				startActivity(intent);
				break;
			case R.id.btnShare:
				SharetoUtils.shareJiuxun(this,jiuxun);
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards activity results to the share SDK so that share callbacks complete.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Posts one message. A running post is cancelled first, and the wait dialog is tied to the new
	 * task.
	 */
	private void submit(Message msg){
		
		//cancel old request thread if exist.
		if(taskSubmit!=null && taskSubmit.getStatus().equals(AsyncTask.Status.RUNNING))
			taskSubmit.cancel(true);
		taskSubmit=new AsyncTaskRequestAPI(this);
		
		Utility.showWaitDialog(this, R.string.alert_wait,taskSubmit);
		
		RequestPacket p=new RequestPacket();
		p.servicePath="/SystemService/";
		p.action="PostMessage";
		// The auth code is read without a null check. The only caller passes checkLogin before
		// calling this.
		p.addArgument("authCode",Utility.ticket.AuthCode);
		p.addArgument("message",msg.toJson());

		taskSubmit.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
	        public void OnPostExecute(ResponsePacket p) {
	        	Utility.cancelWaitDialog();
	        	
	        	if(p.Error!=null)
	        		Utility.showToast(JiuXunDetail.this, p.Error.Message, Toast.LENGTH_LONG);
	        	else{
	        		Utility.showToast(JiuXunDetail.this, R.string.jiuxiu_message_success, Toast.LENGTH_SHORT);
	        		
	        		// On success the input is cleared, the reply panel closes and the first page
	        		// reloads, so the new message appears.
	        		txtMessage.setText(null);
    				replyMessageId=0;
		    		loadMessage(null,null);
	        	}
	        }
	    });
		
		taskSubmit.execute(p);
	}
	
	//Message Adapter =======================================================
	class MessageAdapter extends BaseAdapter {
		private LayoutInflater inflater;
	    private Context mContext;
	    private List<Message> list;
	    
		/**
		 * Keeps the list reference without copying it, so changes made by loadMessage show after
		 * notifyDataSetChanged.
		 */
		public MessageAdapter(Context context,List<Message> list) {
			this.mContext=context;
			
	        inflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
	        this.list=list;
	    }
	    
	    public Context getContext(){
	    	return mContext;
	    }
	
	    public int getCount() {
	    	// A null list counts as empty.
	    	if(list==null) return 0;
	    	return list.size();
	    }
	
	    public Message getItem(int position) {
	    	// Out-of-range positions return null, such as -1 for the header, and callers must
	    	// check for that.
	    	if(position>=0 && position<list.size())
	    		return list.get(position);
	    	else
	    		return null;
	    }
	
	    /**
	     * The row position serves as the id, so ids are not stable across reloads.
	     */
	    public long getItemId(int position) {
	        return position;
	    }
	    
	    /**
	     * Swaps the backing list without notifying, so the caller must call notifyDataSetChanged
	     * afterwards.
	     */
	    public void reload(ArrayList<Message> items){
	    	this.list=items;
	    }
	    
	    public void addItem(Message item){
	    	list.add(item);
	    }
	    
	    public void removeItem(int position){
	    	list.remove(position);
	    }
	    
	    public List<Message> getAllItem(){
	    	return list;
	    }
	    
	    public void clear(){
	    	list.clear();
	    }
	    
	    /**
	     * Caches the row's child views on the row tag, so recycled rows skip findViewById.
	     */
	    private class ViewHolder {
	        TextView labNick;
	        TextView labToNick;
	        TextView labContent;
	        TextView labReply;
	        TextView labDate;
            LinearLayout pnlReply;
            LinearLayout pnlArrow;
	        EditText txtMessage;
            Button btnPostMessage;
	    }
	
	    /**
	     * Binds one message row and reuses convertView when the list recycles one. Every field is
	     * reset each time because a recycled row keeps its old state.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder holder;
	        Message item=list.get(position);
	        
	        if (convertView == null) {
	            convertView = inflater.inflate(R.layout.jiuxun_message_list, null);
	            holder=new ViewHolder();
	            holder.labNick = (TextView)convertView.findViewById(R.id.labNick);
	            holder.labToNick = (TextView)convertView.findViewById(R.id.labToNick);
	            holder.labContent = (TextView)convertView.findViewById(R.id.labContent);
	            holder.labReply = (TextView)convertView.findViewById(R.id.labReply);
	            holder.labDate = (TextView)convertView.findViewById(R.id.labDate);
	            holder.pnlReply= (LinearLayout)convertView.findViewById(R.id.pnlReply);
	            holder.pnlArrow= (LinearLayout)convertView.findViewById(R.id.pnlArrow);
	            holder.txtMessage= (EditText)convertView.findViewById(R.id.txtMessage);
	            holder.btnPostMessage= (Button)convertView.findViewById(R.id.btnPostMessage);
	            convertView.setTag(holder);
	        }else {
	            holder =(ViewHolder) convertView.getTag();
	        }
	        
    		holder.labContent.setText(item.Content);
    		holder.labNick.setText(item.Nick);
    		// The reply marker and target nick show only when the message names a recipient nick.
    		if(item.ToUserNick!=null && item.ToUserNick.length()>0){
    			holder.labToNick.setText(item.ToUserNick);
    			holder.labToNick.setVisibility(View.VISIBLE);
    			holder.labReply.setVisibility(View.VISIBLE);
    		}
    		else{
    			holder.labToNick.setVisibility(View.GONE);
    			holder.labReply.setVisibility(View.GONE);
    		}
    		// CreateTime is read as epoch milliseconds.
    		holder.labDate.setText(Utility.formatDateTime(new Date(item.CreateTime),"yyyy/MM/dd HH:mm"));
    		
    		// Only the row matching replyMessageId shows its arrow and reply box and takes focus.
    		if(replyMessageId==item.MessageId){
    			holder.pnlArrow.setVisibility(View.VISIBLE);
    			holder.pnlReply.setVisibility(View.VISIBLE);
    			holder.txtMessage.requestFocus();
    			// The open row uses 10 dp of bottom padding converted to pixels, while closed rows
    			// use a raw 15 pixels.
    			convertView.setPadding(0, 0, 0, Utility.dip2px(JiuXunDetail.this,10.0F));
    		}else{
    			holder.pnlArrow.setVisibility(View.GONE);
    			holder.pnlReply.setVisibility(View.GONE);
    			convertView.setPadding(0, 0, 0, 15);
    		}
    		
    		// Every row's post button routes to the activity's onClick, and its tag carries the
    		// author id that becomes ToUserId.
    		holder.btnPostMessage.setOnClickListener(JiuXunDetail.this);
    		holder.btnPostMessage.setTag(item.UserId);
    		
	        return convertView;
	    }    
	}
}
