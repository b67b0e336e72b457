/*
 * Lets a logged-in user record a wine's name, barcode, price and front and back label photos, then
 * either upload the record at once or queue it on the device for later upload. Taps reach onClick:
 * the photo panels open a camera-or-gallery dialog and the scan button opens CaptureActivity.
 * Their results come back through onActivityResult, which shows a thumbnail and keeps the chosen
 * file path in txtFrontPhoto or txtBackPhoto. Those two fields are the shared state that checkData
 * and the save/submit branch read to build a FastWine. Submit hands the record to AsyncTaskUpload,
 * which re-encodes the photos, posts everything to the server and reports the outcome in
 * labMessage.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.quanerix.mywine.entity.FastWine;
import com.quanerix.mywine.entity.ResponseError;
import com.quanerix.mywine.entity.UploadFile;
import com.quanerix.mywine.entity.Wine;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponseHandler;
import com.quanerix.mywine.trans.ResponsePacket;
import com.quanerix.mywine.trans.ServerException;
import com.quanerix.mywine.trans.SimpleWebClient;
import com.quanerix.mywine.view.EditNumber;
import com.quanerix.mywine.view.OnBarcodeInputed;
import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class WineFastAdd extends Activity implements View.OnClickListener {
    /**
     * Stays null until the end of onCreate; doInBackground puts it into the upload URL, so an
     * upload needs onCreate to have finished.
     */
    private String serverHost = null;
    private TextView labTitle;
    private Button btnSubmit;
    private Button btnCreate;
    private Button btnScan;
    private Button btnSave;
    private TextView labMessage;
    private ProgressBar prsHeader;
    private AutoCompleteTextView txtName;
    private ProgressBar prsSearch;
    private EditText txtBarcode;
    private EditNumber txtPrice;
    private LinearLayout pnlFrontPhoto;
    private LinearLayout pnlBackPhoto;
    private TextView labFrontPhoto;
    private TextView labBackPhoto;
    private ImageView imgFrontPhoto;
    private ImageView imgBackPhoto;
    private EditText txtFrontPhoto;
    private EditText txtBackPhoto;
    
    /**
     * The four photo request codes encode both the panel (front or back) and the source (camera or
     * gallery), so onActivityResult knows which preview and path field to fill.
     */
    private static final int RESULT_REQUEST_FRONT_CAMERA = 101;
    private static final int RESULT_REQUEST_FRONT_SELECT = 102;
    private static final int RESULT_REQUEST_BACK_CAMERA = 103;
    private static final int RESULT_REQUEST_BACK_SELECT = 104;
    /**
     * Public, unlike the photo codes; onActivityResult matches on it to handle the result of the
     * barcode scanner.
     */
    public final static int RESULT_REQUEST_SCAN = 105;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When checkLogin fails, onCreate returns before setContentView, so no view field is ever
        // assigned in that case.
        super.onCreate(savedInstanceState);
        //测试是否登录
        if(!Utility.checkLogin(this, new Intent(this,getClass())))
        	return;
        setContentView(R.layout.wine_fast_add);
        // initView must run first because getParameters and initNameSearchBox both use txtName;
        // prefilled text is therefore set before the suggestion adapter and tag watcher are
        // attached.
        initView();
        getParameters();
        initNameSearchBox();
        serverHost=Utility.getHttpServerHost(this);
    }
    
    @Override  
    protected void onResume() {  
        super.onResume();  
        // Analytics sessions are paired: every onResume report is matched by the onPause report
        // below.
        MobclickAgent.onResume(this);  
    }  
    
    @Override  
    protected void onPause() {  
        super.onPause();  
        MobclickAgent.onPause(this);  
    } 
    
    /**
     * Shared by the name and barcode fields so that any edit hides a stale save, upload or error
     * message.
     */
    private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			labMessage.setVisibility(View.GONE);
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
		}
    } ;
    
    /**
     * All buttons and both photo panels are routed to onClick; only name and barcode get the
     * message-hiding watcher, price does not.
     */
    private void initView(){
    	labTitle=(TextView) findViewById(R.id.labTitle);
    	prsHeader=(ProgressBar) findViewById(R.id.progHeader);
        Button btnBack=(Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        btnCreate=(Button) findViewById(R.id.btnCreate);
        btnCreate.setOnClickListener(this);
        btnScan=(Button) findViewById(R.id.btnScan);
        btnScan.setOnClickListener(this);
        btnSubmit=(Button) findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(this);
        btnSave=(Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);
        labMessage=(TextView) findViewById(R.id.labMessage);
        txtName=(AutoCompleteTextView) findViewById(R.id.txtName);
        txtName.addTextChangedListener(textWatcher);
        prsSearch=(ProgressBar) findViewById(R.id.prsSearch);
        txtBarcode=(EditText) findViewById(R.id.txtBarcode);
        txtBarcode.addTextChangedListener(textWatcher);
        txtPrice=(EditNumber) findViewById(R.id.txtPrice);
        pnlFrontPhoto=(LinearLayout) findViewById(R.id.pnlFrontPhoto);
        pnlFrontPhoto.setOnClickListener(this);
        pnlBackPhoto=(LinearLayout) findViewById(R.id.pnlBackPhoto);
        pnlBackPhoto.setOnClickListener(this);
        labFrontPhoto=(TextView) findViewById(R.id.labFrontPhoto);
        labBackPhoto=(TextView) findViewById(R.id.labBackPhoto);
        imgFrontPhoto=(ImageView) findViewById(R.id.imgFrontPhoto);
        imgBackPhoto=(ImageView) findViewById(R.id.imgBackPhoto);
        txtFrontPhoto=(EditText) findViewById(R.id.txtFrontPhoto);
        txtBackPhoto=(EditText) findViewById(R.id.txtBackPhoto);
    }
    
    private void initNameSearchBox(){
    	// The adapter posts begin and finish messages through this Handler, which shows or hides
    	// the small search spinner; the guard ignores messages that arrive after the activity
    	// starts finishing.
    	WineAutoCompAdapter adapter=new WineAutoCompAdapter(this,new Handler(){
            @Override
            public void handleMessage(Message msg) {   
                if(isFinishing()||txtName==null)
                    return;
                if(msg.what==WineAutoCompAdapter.PROGRESS_SEARCH_BEGIN){//自动匹配正在加载酒名
                	prsSearch.setVisibility(View.VISIBLE);
                }else if(msg.what==WineAutoCompAdapter.PROGRESS_SEARCH_FINISH){//匹配完成
                	prsSearch.setVisibility(View.GONE);
                }
            }
        });
    	txtName.setAdapter(adapter);
    	// The tag holds the Wine picked from the suggestions; it is dropped as soon as the text no
    	// longer equals that wine's Name, so a non-null tag always matches the text shown.
    	txtName.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Wine wine=(Wine) txtName.getTag();
                if(wine!=null){
                    if(!s.toString().equals(wine.Name)){
                        txtName.setTag(null);
                    }
                }
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			public void afterTextChanged(Editable s) {
			}
		});
    	txtName.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Writing wine.Name back fires the watcher above with matching text, so the tag
				// just set survives.
				Wine wine=(Wine)parent.getItemAtPosition(position);
				txtName.setTag(wine);
				//同步名称
				WineAutoCompAdapter adapter=(WineAutoCompAdapter) txtName.getAdapter();
                // Change notification is switched off only around the programmatic setText so that
                // writing the name does not push a refresh of the suggestion list, then switched
                // back on.
                adapter.setNotifyOnChange(false);
                txtName.setText(wine.Name);
                adapter.setNotifyOnChange(true);
			}
    	});
    }
    
    /**
     * Optional "Name" and "Barcode" extras prefill the form; a missing extra leaves its field
     * unchanged.
     */
    private void getParameters(){
    	Intent intent=getIntent();
		String name=intent.getStringExtra("Name");
    	if(name!=null)
    		txtName.setText(name);
    	String barcode=intent.getStringExtra("Barcode");
    	if(barcode!=null)
    		txtBarcode.setText(barcode);
    }
    
    public void onClick(View view) {
    	switch (view.getId()) {
    	case R.id.btnBack:
    	case R.id.btnCancel:
            finish();
            break;
    	case R.id.btnCreate:
    		// Starts a fresh instance and finishes this one, which is how the form is reset for
    		// the next wine.
    		this.startActivity(new Intent(this,WineFastAdd.class));
            finish();
            break;
    	case R.id.btnSave:
    	case R.id.btnSubmit:
    		// Save and submit build the same record; name and barcode are only assigned when
    		// non-empty, while both photo paths are guaranteed non-empty by checkData.
    		if (checkData()) {
    			FastWine wine=new FastWine();
    			if(txtName.getText().length()>0)
    				wine.Name=txtName.getText().toString();
    			if(txtBarcode.getText().length()>0)
    				wine.Barcode=txtBarcode.getText().toString();
    			wine.Price=txtPrice.getNumber();
    			wine.FrontPhoto=txtFrontPhoto.getText().toString();
    			wine.BackPhoto=txtBackPhoto.getText().toString();
    			// Each record gets a random UUID and its creation time in epoch milliseconds, so
    			// queued copies of identical input stay distinct.
    			wine.Id=UUID.randomUUID().toString();
    			wine.Created=System.currentTimeMillis();
    			if(view.getId()==R.id.btnSubmit)
    				submit(wine);
    			else{
    				//保存快速采集缓存
    				List<FastWine> wineTasks= Utility.getFastWineTasks(this);
                    wineTasks.add(wine);
                    Utility.setFastWineTasks(this, wineTasks);
                    //显示上传信息
                    labMessage.setVisibility(View.VISIBLE);
                    labMessage.setText("资料已保存，请在[设置]->[快速采集]中集中上传");
                    labMessage.setTextColor(android.graphics.Color.BLUE);
    			}
    		}
    		break;
    	case R.id.btnScan:
    		labMessage.setVisibility(View.GONE);
			Intent intent=new Intent(this,CaptureActivity.class);
			startActivityForResult(intent,RESULT_REQUEST_SCAN);
            break;
    	case R.id.pnlFrontPhoto:
		case R.id.pnlBackPhoto:
			labMessage.setVisibility(View.GONE);
			showGetPhotoMenu(view.getId());
			break;
        }
    }
	
	/**
	 * viewGetId decides between the front and back request codes for both choices, so the result
	 * is routed to the panel that was tapped.
	 */
	private void showGetPhotoMenu(final int viewGetId) {
		// 对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(R.string.menu_get_photo_method);
		builder.setItems(R.array.GetPhotoMenu,
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// 检查目录是否存在，不存在则创建
			        boolean valid = FileUtils.isFileExist(Utility.PHOTO_DIR) ? true : FileUtils
							.createDir(Utility.PHOTO_DIR);
					if (valid) {
						// The name is the current time as yyyyMMddHHmmss, 14 digits plus ".jpg";
						// two shots within the same second would get the same path.
						String outFile = Utility.PHOTO_DIR
								+ new SimpleDateFormat("yyyyMMddHHmmss")
										.format(new Date()) + ".jpg";
						// The path is stored through Utility because the camera result carries no
						// path; onActivityResult reads it back with getPhotoOutFile.
						Utility.setPhotoOutFile(WineFastAdd.this, outFile);
						// 拍照获取图片
						Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
						// 下面这句指定调用相机拍照后的照片存储的路径
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
								.fromFile(new File(outFile)));
						WineFastAdd.this.startActivityForResult(intent, viewGetId==R.id.pnlFrontPhoto?RESULT_REQUEST_FRONT_CAMERA:RESULT_REQUEST_BACK_CAMERA);
					} else {
						Utility.showToast(WineFastAdd.this, R.string.alert_SDCardInvalid,Toast.LENGTH_LONG);
					}
					break;
				case 1:
					// 本地相册获取
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/*");
					intent = Intent.createChooser(intent, null);
					WineFastAdd.this.startActivityForResult(intent, viewGetId==R.id.pnlFrontPhoto?RESULT_REQUEST_FRONT_SELECT:RESULT_REQUEST_BACK_SELECT);		
					break;
				}
			  }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Every branch does nothing unless resultCode is RESULT_OK, so a cancelled camera, gallery
    	// or scan leaves the earlier photo or barcode untouched.
    	super.onActivityResult(requestCode, resultCode, data);
    	Utility.println("onActivityResult requestCode:"+requestCode);
    	Bitmap thumBitmap = null;
    	String photoPath=null;
    	switch (requestCode) {
    	  case RESULT_REQUEST_FRONT_CAMERA:
    	  case RESULT_REQUEST_BACK_CAMERA: 
    		  if (resultCode == RESULT_OK) {
    			  photoPath=Utility.getPhotoOutFile(this);
    			  //取出拍照相片文件
    			  if(FileUtils.isFileExist(photoPath)){
    				  Utility.println("created photo at "+photoPath);
    				  // Only the bounds are decoded, so no pixels are loaded and nothing needs recycling.
    				  BitmapFactory.Options opts = new BitmapFactory.Options();
    			      opts.inJustDecodeBounds = true;
    			      BitmapFactory.decodeFile(photoPath, opts); 
    			      if(opts.outWidth>0&&opts.outHeight>0){
    			    	  //判断相片尺寸
    			    	  int width=opts.outWidth;
    			    	  int height=opts.outHeight;  
    			    	  Utility.println("width="+width+",height="+height);
    			    	  // Under 360000 pixels counts as too small: for example 480x640 is
    			    	  // 307200, so the newest photo from ImageUtil.getLastNewPhoto is used, or
    			    	  // the saved output path again when that returns null.
    			    	  if((width*height) < (600*600)){//尺寸过小
    			    		  //取最新文件
    			    		  String photoPathLast=ImageUtil.getLastNewPhoto(WineFastAdd.this);
    			    		  if(photoPathLast!=null)
    			    			  photoPath=photoPathLast;
    			    		  else
    			    			  photoPath=Utility.getPhotoOutFile(this); 
    			    	  }
    			    	  Utility.println("photoPath="+photoPath);
    			    	  // A 200 by 150 thumbnail is only for the preview; the stored path still
    			    	  // points at the full file, which is re-encoded at upload time.
    			    	  thumBitmap=ImageUtil.zoomBitmap(photoPath,200,150);
    			    	  // On success the preview replaces the placeholder label and the path is
    			    	  // kept; on failure the path is cleared, so checkData will reject the
    			    	  // form until a new photo is taken.
    			    	  if (requestCode == RESULT_REQUEST_FRONT_CAMERA) {
          		    		if(thumBitmap!=null){
          		    			imgFrontPhoto.setImageBitmap(thumBitmap);
          		    			txtFrontPhoto.setText(photoPath);
          		    			imgFrontPhoto.setVisibility(View.VISIBLE);
          		    			labFrontPhoto.setVisibility(View.GONE);
          		    		}else{
          		    			txtFrontPhoto.setText(null);
          		    			imgFrontPhoto.setVisibility(View.GONE);
          		    			labFrontPhoto.setVisibility(View.VISIBLE);
          		    			labFrontPhoto.setText("无法获取拍摄相片");
          		    		}
          		    	  }else{
          		    		if(thumBitmap!=null){
          		    			imgBackPhoto.setImageBitmap(thumBitmap);
          		    			txtBackPhoto.setText(photoPath);
          		    			imgBackPhoto.setVisibility(View.VISIBLE);
          		    			labBackPhoto.setVisibility(View.GONE);
          		    		}else{
          		    			txtBackPhoto.setText(null);
          		    			imgBackPhoto.setVisibility(View.GONE);
          		    			labBackPhoto.setVisibility(View.VISIBLE);
          		    			labBackPhoto.setText("无法获取拍摄相片");
          		    		}
          		    	  }
    			      }
    			  }else
    				  Utility.showToast(this, R.string.alert_access_media_error,Toast.LENGTH_LONG);
    		  }
    		  break;
    	  case RESULT_REQUEST_FRONT_SELECT:
    	  case RESULT_REQUEST_BACK_SELECT:
    		  if (resultCode == RESULT_OK) {
    				Utility.log("data.getData:"+data.getData());
	    			//本地相册获取
	    			photoPath=ImageUtil.getImagePath(this, data.getData());
	    			if(photoPath!=null){
	    				thumBitmap=ImageUtil.zoomBitmap(photoPath,200,150);
	    				if (requestCode == RESULT_REQUEST_FRONT_SELECT) {
	    					if(thumBitmap!=null){
		    			    	//获取图像
		    			    	imgFrontPhoto.setImageBitmap(thumBitmap);
		    			    	txtFrontPhoto.setText(photoPath);
		    			    	imgFrontPhoto.setVisibility(View.VISIBLE);
		    			    	labFrontPhoto.setVisibility(View.GONE);
		    			    }else{
		    			    	txtFrontPhoto.setText(null);
		    			    	imgFrontPhoto.setVisibility(View.GONE);
	          		    		labFrontPhoto.setVisibility(View.VISIBLE);
	          		    		labFrontPhoto.setText("无法获取拍摄相片");
		    			    }
		    		    }else{
		    		    	if(thumBitmap!=null){
		    		    		//获取图像
		    			    	imgBackPhoto.setImageBitmap(thumBitmap);
		    			    	txtBackPhoto.setText(photoPath);
		    			    	imgBackPhoto.setVisibility(View.VISIBLE);
		    			    	labBackPhoto.setVisibility(View.GONE);
		    		    	}else{
		    		    		txtBackPhoto.setText(null);
		    		    		imgBackPhoto.setVisibility(View.GONE);
	          		    		labBackPhoto.setVisibility(View.VISIBLE);
	          		    		labBackPhoto.setText("无法获取拍摄相片");
		    		    	}
		    		    }
	    			}else
	    				Utility.showToast(this, R.string.alert_access_media_error,Toast.LENGTH_LONG);
    		  }
    		  break;
    	  // The scanner returns either a decoded "Code", or an "Input" flag asking for manual
    	  // entry through a dialog; with neither, a scan-failure toast is shown.
    	  case RESULT_REQUEST_SCAN:
    		    //扫描识别条码返回
    			if (resultCode == RESULT_OK) {
    				Utility.log("Format={0},Code={1}",data.getStringExtra("Format"),data.getStringExtra("Code"));
    				String code=data.getStringExtra("Code");
    				if(code!=null&&code.length()>0){
    					//将扫描得到的条码赋值给文本框
    					txtBarcode.setText(code);
    				}else{
    					boolean input=data.getBooleanExtra("Input",false);
    					if(input){
    						//显示手工条码录入窗口
    						Utility.showInputBarcodeDialog(this, new OnBarcodeInputed() {
								public void onBarcodeInputed(String barcode) {
									// Empty or null manual input is ignored, so the current
									// barcode is kept.
									if(barcode!=null&&barcode.length()>0){
										txtBarcode.setText(barcode);
									}
								}
							});
    					}else
    						Utility.showToast(this, R.string.cangjiuadd_scanbarcode_error, Toast.LENGTH_LONG);
    				}
    			}
    		  break;
    	 }
    }
    
    
    /**
     * 检查数据
     */
    private boolean checkData() {
    	// Only the two photo paths are required; name, barcode and price may be blank. The front
    	// photo is checked first, so at most one toast appears per tap.
    	if (txtFrontPhoto.getText().length()<=0) {
			Utility.showToast(this, "请拍摄酒标正面特写",Toast.LENGTH_LONG);
			return false;
		}
    	else if (txtBackPhoto.getText().length()<=0) {
			Utility.showToast(this, "请拍摄酒标背面特写",Toast.LENGTH_LONG);
			return false;
		}
    	return true;
    }
    
    /**
     * Holds the most recent upload task; each submit replaces it with a new one.
     */
    private AsyncTaskUpload taskRequest = null;
    private void submit(FastWine wine) {
    	// 显示加载窗口
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.alert_waitForSave));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.setMax(100);
		progressDialog.setCancelable(true);
		progressDialog.show();
		//隐藏提交错误信息
        labMessage.setVisibility(View.GONE);
		taskRequest=new AsyncTaskUpload(progressDialog);
        taskRequest.execute(wine);
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Runs one upload off the UI thread: doInBackground prepares photos and posts, progress flows
	 * through responseHandler and onProgressUpdate, and the result or cancellation is shown by
	 * onPostExecute or onCancelled.
	 */
	class AsyncTaskUpload extends AsyncTask<FastWine, Integer, ResponsePacket> {
	    private ProgressDialog progressDialog;
		private ResponseHandler responseHandler=new ResponseHandler(){
			//响应数据块
			public void onArriveSlice(Object sender,int total,int slice,int current) {
				// Converts the slice count to a percentage, e.g. current 3 of total 12 gives 0.25
				// times 100, so 25; publishProgress delivers it to onProgressUpdate on the UI
				// thread.
				AsyncTaskUpload.this.publishProgress((int)(((double)current/total)*100));
			}
			//上传请求被中断
        	public void onStop(Object sender,RequestPacket request){
        		if(progressDialog!=null&&progressDialog.isShowing())
					progressDialog.dismiss();
        		//显示上传提示
                labMessage.setVisibility(View.VISIBLE);
                labMessage.setText("上传已中断");
                labMessage.setTextColor(android.graphics.Color.RED);
        	}
			//请求出错时不做处理
			public void onError(Object sender,RequestPacket request,Exception ex){
			}
		};
		
		public AsyncTaskUpload(ProgressDialog progressDialog){
			this.progressDialog=progressDialog;
			// Cancelling the dialog raises callStop on the handler passed to httpPost and cancels
			// the task with interruption, after which onCancelled runs instead of onPostExecute.
			this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog) {
					//中断上传请求
					responseHandler.callStop=true;
					//中断异步请求
					cancel(true);
				}
			});
		}
		
        @Override
        protected ResponsePacket doInBackground(FastWine... wineTemp) {
        	FastWine wine=wineTemp[0];
        	//发送请求
			Map<String,Object> parameters =new HashMap<String,Object>();
			// authCode is always sent; barcode and name only when set, and price only when above
			// zero, so a zero price is simply omitted.
			parameters.put("authCode", Utility.ticket.AuthCode);
			if(wine.Barcode!=null)
				parameters.put("barcode", wine.Barcode);
			if(wine.Name!=null)
				parameters.put("name", wine.Name);
			if(wine.Price>0)
				parameters.put("price", wine.Price);
			//读取相片
			String filePath=null;
			List<UploadFile> files=new ArrayList<UploadFile>();
			//提交正面图像
			if(wine.FrontPhoto!=null&&FileUtils.isFileExist(wine.FrontPhoto)){
				// Each photo is scaled by ImageUtil.zoomBitmap with an 800 by 800 limit, then
				// saved as JPEG at quality 70 under PHOTO_DIR with a "frontPhoto" or "backPhoto"
				// prefix on the original file name; that prefix is also the form field name.
				Bitmap bitmap=ImageUtil.zoomBitmap(wine.FrontPhoto, 800,800);
				if(bitmap!=null){
					FileOutputStream fos = null;
					try {
						filePath= Utility.PHOTO_DIR+"frontPhoto"+FileUtils.getFileName(wine.FrontPhoto);
						fos = new FileOutputStream(filePath);      
						bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);      
				        fos.flush();      
				        fos.close();      
				        // The scaled bitmap is recycled once written, because only the new file is
				        // uploaded.
				        if(!bitmap.isRecycled())
				        	bitmap.recycle();
				        files.add(new UploadFile(filePath,"frontPhoto","image/jpeg"));
				        Utility.println("frontPhoto:"+filePath);
					} catch (Exception e) {
						e.printStackTrace();
						// A write failure on either photo ends the task at once with the
						// media-access error and no request is sent; a photo that is missing or
						// fails to scale is left out without an error.
						return photoErrorPacket();
					} finally {
						if(fos!=null)
							try { fos.close(); } catch (Exception ex) { }
					}
				}
			}
			//提交背面图像
			if(wine.BackPhoto!=null&&FileUtils.isFileExist(wine.BackPhoto)){
				Bitmap bitmap=ImageUtil.zoomBitmap(wine.BackPhoto, 800,800);
				if(bitmap!=null){
					FileOutputStream fos = null;
					try {
						filePath= Utility.PHOTO_DIR+"backPhoto"+FileUtils.getFileName(wine.BackPhoto);
						fos = new FileOutputStream(filePath);      
						bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);      
				        fos.flush();      
				        fos.close();      
				        if(!bitmap.isRecycled())
				        	bitmap.recycle();
				        files.add(new UploadFile(filePath,"backPhoto","image/jpeg"));
				        Utility.println("backPhoto:"+filePath);
					} catch (Exception e) {
						e.printStackTrace();
						return photoErrorPacket();
					} finally {
						if(fos!=null)
							try { fos.close(); } catch (Exception ex) { }
					}
				}
			}
			ResponsePacket packet =new ResponsePacket();
			SimpleWebClient webClient= new SimpleWebClient();
	        // 180*1000 ms is a three-minute timeout, which covers uploading both images.
	        webClient.setTimeout(180*1000);
	        try{
	        	String path="https://"+serverHost+"/WineService/FastAddWine.aspx";
	        	byte[] resData = webClient.httpPost(path,parameters,files,responseHandler);
	    		// Only HTTP 200 is parsed; its UTF-8 body feeds ResponseError.parseJson, and a
	    		// null Error there is what onPostExecute treats as success.
	    		if(webClient.getStatusCode()==HttpURLConnection.HTTP_OK){
	    			//解析Json内容
	    			String json=new String(resData,"UTF-8");
	    			packet.Error=ResponseError.parseJson(json);
	    			packet.ResponseHTML=json;
	    		}else
	    			throw new ServerException(webClient.getStatusMessage());
	        }catch(Exception e){
	        	e.printStackTrace();
	        	packet.Error=new ResponseError();
	        	// The exact class is compared, so only ServerException itself (a non-200 reply)
	        	// maps to the server error; any other exception, including a subclass, becomes the
	        	// network error.
	        	if (e.getClass().equals(ServerException.class)) {
	    			packet.Error.Code = R.string.alert_ServerErr;
	    			packet.Error.Message =WineFastAdd.this.getString(R.string.alert_ServerErr);
				}else{
	    			packet.Error.Code = R.string.alert_NetWorkErr;
	    			packet.Error.Message =WineFastAdd.this.getString(R.string.alert_NetWorkErr);
				}
	        }
        	return packet;
        }
        /**
         * Code holds the string resource id and Message the resolved text, matching how the
         * network and server errors are filled.
         */
        private ResponsePacket photoErrorPacket(){
        	ResponsePacket packet=new ResponsePacket();
        	packet.Error=new ResponseError();
        	packet.Error.Code=R.string.alert_access_media_error;
        	packet.Error.Message=WineFastAdd.this.getString(R.string.alert_access_media_error);
        	return packet;
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
        	// The dialog may already be gone after a cancel or stop, so progress is only applied
        	// while it is still showing.
        	if(progressDialog!=null&&progressDialog.isShowing()){
	        	//更正进度
	        	progressDialog.setProgress(values[0]);
	        }
        }
        
        @Override
        protected void onPostExecute(ResponsePacket packet) {
        	// The form is not cleared after a successful upload; the user presses create to start
        	// a new record.
        	if(progressDialog!=null&&progressDialog.isShowing())
				progressDialog.dismiss();
        	if (packet.Error != null) {
        		//显示上传提示
                labMessage.setVisibility(View.VISIBLE);
				labMessage.setText(packet.Error.Message);
				labMessage.setTextColor(android.graphics.Color.RED);
			}else{//显示上传提示
	            labMessage.setVisibility(View.VISIBLE);
	            labMessage.setText("上传成功，请继续采集下一个资料");
				labMessage.setTextColor(android.graphics.Color.BLUE);
			}
        }
        
        @Override
    	protected void onCancelled() {
        	// Shows the same red interrupted text as responseHandler.onStop, so both ways of
        	// stopping look the same to the user.
        	super.onCancelled();
    		if(progressDialog!=null&&progressDialog.isShowing())
    			progressDialog.dismiss();
    		//显示上传提示
            labMessage.setVisibility(View.VISIBLE);
            labMessage.setText("上传已中断");
            labMessage.setTextColor(android.graphics.Color.RED);
    	}
    } 
}
