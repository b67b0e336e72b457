/*
 * Lets the user edit one stored cellar record (CangJiu) for a wine and manage that record's
 * photos. onCreate returns early unless Utility.checkLogin passes and the WineJson and CangJiuJson
 * extras give positive ids. Otherwise it binds to DaemonService, shows the wine's read-only
 * details, and fills the editable fields from the record. The photo gallery always ends with one
 * placeholder item: tapping it starts the camera or album and queues the scaled result with the
 * daemon service, while tapping a real photo offers a server-side delete. Submitting copies the
 * inputs back into the record and sends an Update request. The delete and submit requests share
 * one task field, and a running task is cancelled before a new one starts.
 */
package com.quanerix.mywine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.quanerix.mywine.entity.CangJiu;
import com.quanerix.mywine.entity.Photo;
import com.quanerix.mywine.entity.SpecialistAppraise;
import com.quanerix.mywine.entity.Tag;
import com.quanerix.mywine.entity.Vintage;
import com.quanerix.mywine.entity.WikiItem;
import com.quanerix.mywine.entity.Wine;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponsePacket;
import com.quanerix.mywine.view.EditNumber;
import com.quanerix.mywine.view.OnBarcodeInputed;
import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Registered as the click listener for every button set up in initView; onClick tells them apart
 * by view id.
 */
public class CangJiuEdit extends Activity implements View.OnClickListener {
	/**
	 * Url value that marks the gallery's trailing add-photo placeholder. bindGallery drops
	 * incoming photos with this Url and appends exactly one placeholder, and the item click
	 * listener uses it to choose between the add and delete menus.
	 */
	private static final String FLAG_ADD_PHOTO         = "ADD";
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to decide how to
	 * read the returned intent.
	 */
	private static final int RESULT_REQUEST_CAMERA     = 101;
	private static final int RESULT_SELECT_PHOTO       = 102;
	private static final int RESULT_PHOTO_BROWER       = 103;
	public	 static final int RESULT_REQUEST_SCAN      = 104;
	
    private TextView labTitle;
    private ProgressBar progHeader;
    private Button btnFinish;
    private Button btnBack;
    private LinearLayout pnlWhenLoadWineInfo;
    private LinearLayout pnlWineInfo;
    private LinearLayout pnlBarcode;
    private EditText txtBarcode;
    private EditNumber txtNum;
    private EditNumber txtPrice;
    private EditNumber txtBestDrinkBegin;
    private EditNumber txtBestDrinkEnd;
    private EditText txtIntro;
    private EditText txtNote;
    private LinearLayout btnPlace;
    private TextView labPlace;
    private Button btnSubmit;
    private Button btnCancel;
    private Gallery galleryView;
    private LinearLayout pnlSpecialistAppraise;
    private LinearLayout pnlWhenSpecialistAppraiseEmpty;
    
  	/**
  	 * Both ids start at 0, so getParameters rejects the launch when either JSON extra is missing
  	 * or carries a non-positive id.
  	 */
  	private Integer cangJiuId = 0;
    private Integer wineId    = 0;
    /**
     * Taken from the first vintage of the passed wine; bindWine looks up the vintage with this
     * year, and btnWineInfo and btnShare pass it on.
     */
    private Integer year      = 0;
    private Wine wine         = null;
    private CangJiu cangjiu   = null;
    /**
     * Rebuilt by bindGallery. deletePhoto and uploadStatusListener change its item list in place
     * and then call notifyDataSetChanged.
     */
    private WineGalleryAdapter adapter;
    
	/**
	 * Set in onServiceConnected and cleared on disconnect. It is null until the binding completes,
	 * and showUploadDialog queues nothing while it is null.
	 */
	private IDaemonService daemonService;	
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Intent that would reopen this screen with the same two JSON extras; it is handed to
		// Utility.checkLogin together with this activity.
		Intent reLogin = new Intent(this, CangJiuEdit.class);
		reLogin.putExtra("WineJson", getIntent().getStringExtra("WineJson"));
		reLogin.putExtra("CangJiuJson", getIntent().getStringExtra("CangJiuJson"));
		
		// When either check fails, onCreate returns before setContentView and before bindService,
		// so no views or listeners exist for this instance.
		if (Utility.checkLogin(this,reLogin) == false) return;
		
		// On failure getParameters has already shown an alert whose OK button finishes the
		// activity.
		if (getParameters()==false) return;
		
		setContentView(R.layout.cangjiu_edit);
		
		// The binding completes asynchronously. The upload listener is registered only in
		// onServiceConnected, so uploads finished before then are not reported here.
		bindService(new Intent(this,DaemonService.class), serviceConnection, Context.BIND_AUTO_CREATE); 
		
	    // initView must run before bindData, because the bind methods write into the views it
	    // looks up.
	    initView();        	 
		bindData();
	}
	
	/**
	 * Parses the wine and record from their JSON extras. It takes wineId and year from the wine
	 * (year from Vintages index 0, so a wine with no vintages cannot pass) and cangJiuId from the
	 * record. It returns true only when both ids are positive; for example, a missing CangJiuJson
	 * leaves cangJiuId at 0, shows the alert and returns false.
	 */
	private boolean getParameters()
	{
		Intent intent = getIntent();
	    if(intent.getStringExtra("WineJson") != null)
	    {
	    	wine   = Wine.parseJson(intent.getStringExtra("WineJson"));
	    	wineId = wine.WineId;
	    	year   = wine.Vintages.get(0).Year;
	    }
	    if(intent.getStringExtra("CangJiuJson") != null)
	    {
	    	cangjiu   = CangJiu.parseJson(intent.getStringExtra("CangJiuJson"));
	    	cangJiuId = cangjiu.CangJiuId;	    	
	    }
	    
	    // Checked after both parses, so a missing extra and a non-positive parsed id lead to the
	    // same alert.
	    if(cangJiuId <= 0 || wineId <= 0)
	    {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(getString(R.string.alert_title));
	        builder.setMessage(getString(R.string.alert_ParameterErr));
	        builder.setNeutralButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	finish();
	            }
	        } );
	        builder.create().show();
	        return false;
	    }
	    else
	    	return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The analytics agent's resume and pause calls are paired with the activity lifecycle so
		// each visible period is recorded.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Looks up every view used later and wires the click listeners. btnScan, btnWineInfo and
	 * btnShare are kept only as locals, because onClick identifies them by id rather than by
	 * reference.
	 */
	private void initView()
	{
		labTitle = (TextView)findViewById(R.id.labTitle);
		progHeader = (ProgressBar) findViewById(R.id.progHeader);
		
		btnFinish = (Button)findViewById(R.id.btnFinish);
		btnFinish.setOnClickListener(this);
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
	    pnlWhenLoadWineInfo = (LinearLayout)findViewById(R.id.pnlWhenLoadWineInfo);
	    pnlWineInfo = (LinearLayout)findViewById(R.id.pnlWineInfo);
	    
	    pnlBarcode = (LinearLayout)findViewById(R.id.pnlBarcode);
	    txtBarcode = (EditText)findViewById(R.id.txtBarcode);
	    Button btnScan = (Button)findViewById(R.id.btnScan);
	    btnScan.setOnClickListener(this);
	    
	    txtPrice = (EditNumber)findViewById(R.id.txtPrice);
	    txtNum = (EditNumber)findViewById(R.id.txtNum);
	    
	    txtBestDrinkBegin = (EditNumber)findViewById(R.id.txtBestDrinkBegin);
	    txtBestDrinkEnd = (EditNumber)findViewById(R.id.txtBestDrinkEnd);
	    txtIntro = (EditText)findViewById(R.id.txtIntro);
	    txtNote = (EditText)findViewById(R.id.txtNote);	   
	    btnPlace = (LinearLayout)findViewById(R.id.btnPlace);
	    btnPlace.setOnClickListener(this);
	    labPlace = (TextView)findViewById(R.id.labPlace);
	    btnSubmit = (Button)findViewById(R.id.btnSubmit);
	    btnSubmit.setOnClickListener(this);
	    btnCancel = (Button)findViewById(R.id.btnCancel);
	    btnCancel.setOnClickListener(this);
	    Button btnWineInfo = (Button)findViewById(R.id.btnWineInfo);
	    btnWineInfo.setOnClickListener(this);
	    pnlSpecialistAppraise = (LinearLayout)findViewById(R.id.pnlSpecialistAppraise);
	    pnlWhenSpecialistAppraiseEmpty = (LinearLayout)findViewById(R.id.pnlWhenSpecialistAppraiseEmpty);
	    
	    Button btnShare = (Button)findViewById(R.id.btnShare);
	    btnShare.setOnClickListener(this);
	    
	    galleryView = (Gallery)findViewById(R.id.galleryView);
	    galleryView.setOnItemClickListener(onItemClickListener);
	}
	
	/**
	 * Binds the wine first and the record second; bindWine may show the parameter alert, but
	 * bindCangJiu still fills the inputs.
	 */
	private void bindData()
	{	
		bindWine(wine);
		bindCangJiu();
	}
	
	/**
	 * Fills the read-only wine section. It first finds the vintage whose Year equals the year
	 * field; with no match it shows the parameter alert, whose OK finishes the screen, and leaves
	 * the labels unset. Country, Area, Type and NetWeight hold numeric dictionary codes, which are
	 * parsed and shown through Utility.getDictItemText.
	 */
	private void bindWine(final Wine wine)
	{
		this.wine = wine;
		pnlWineInfo.setVisibility(View.VISIBLE);
		
		Vintage vintage = null;
		for(int i=0;i<wine.Vintages.size();i++)
		{
			// equals compares the boxed Integer values; == would compare references, which differ
			// for values outside the small cached range.
			if(year.equals(wine.Vintages.get(i).Year))
			{
				vintage = wine.Vintages.get(i);
				break;
			}
		}
		if (vintage == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(getString(R.string.alert_title));
	        builder.setMessage(getString(R.string.alert_ParameterErr));
	        builder.setNeutralButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	finish();
	            }
	        } );
	        builder.create().show();	
	        return;
		}
		
        TextView tv = (TextView)findViewById(R.id.labName);
        tv.setText(wine.Name);
        
        tv = (TextView)findViewById(R.id.labEName);
    	if (wine.EName != null && wine.EName.length() >0)
    		tv.setText(wine.EName);
    	else
    		tv.setText("暂无");

    	//产地区域
    	tv = (TextView)findViewById(R.id.labCountry);
    	// The fallback region text is used both when Area is empty and when the dictionary has no
    	// entry for its code, so the label always reads "country-region".
    	String area = null;
    	if (wine.Area != null && wine.Area.length() > 0)
    		area = Utility.getDictItemText(this, "Area", Integer.parseInt(wine.Area));
		if (area == null)
			area = "未知产区"; 
    	tv.setText(Utility.getDictItemText(this, "Country", Integer.parseInt(wine.Country)) + "-" + area);
    	
        tv = (TextView)findViewById(R.id.labType);
    	tv.setText(Utility.getDictItemText(this, "Type", Integer.parseInt(wine.Type)));
    	
    	tv = (TextView)findViewById(R.id.labYear);
    	// A year of 0 or below is shown as NV (non-vintage) instead of a number.
    	tv.setText(year > 0 ? String.valueOf(year) : "NV");
    	
    	// A blank NetWeight is rewritten to "0" in the wine object itself so the parseInt below
    	// does not fail on an empty string.
    	if (wine.NetWeight.trim().length() <= 0) wine.NetWeight = "0";
    	tv = (TextView)findViewById(R.id.labNetWeight);
    	tv.setText(Utility.getDictItemText(this, "NetWeight", Integer.parseInt(wine.NetWeight)));
    	
    	tv = (TextView)findViewById(R.id.labPrice);
    	tv.setText(String.valueOf(vintage.Price));
    	
    	// The appraisal is stored as the panel's tag so the share button can read it later.
    	// Without an appraisal the tag stays unset, and btnShare then does nothing.
    	if(vintage.Appraise != null)
    	{
    		pnlSpecialistAppraise.setVisibility(View.VISIBLE);
    		pnlWhenSpecialistAppraiseEmpty.setVisibility(View.GONE);
    		pnlSpecialistAppraise.setTag(vintage.Appraise);
    		RatingBar rtb = (RatingBar) findViewById(R.id.rtbRecommend);
        	rtb.setProgress(vintage.Appraise.Recommend);
        	tv = (TextView)findViewById(R.id.labComment);
        	tv.setText(vintage.Appraise.Comment);
        	
        	// Appraise.Date is passed to new Date(long), so it is treated as epoch milliseconds.
        	// labDate is null-checked because findViewById returns null when the id is absent from
        	// the inflated layout.
        	if(vintage.Appraise.Date != null)
        	{
        		tv = (TextView)findViewById(R.id.labDate);
        		if (tv != null)
        		{
        			tv.setText(Utility.formatDateTime(new Date(vintage.Appraise.Date), "yyyy/MM/dd"));
        			tv.setVisibility(View.VISIBLE);
        		}
        	}
    	}
    	else
    	{
    		pnlSpecialistAppraise.setVisibility(View.GONE);
    		pnlWhenSpecialistAppraiseEmpty.setVisibility(View.VISIBLE);
    	}
    	
    	// The barcode input is offered only when the wine has no barcode of its own. onClick and
    	// submitCangJiu use a typed barcode in preference to the wine's.
    	if(wine.Barcode != null && wine.Barcode.length() > 0)
    		pnlBarcode.setVisibility(View.GONE);
    	else
    		pnlBarcode.setVisibility(View.VISIBLE);
    }
	
	/**
	 * Copies the record's editable fields into the inputs. On submit, onClick reads the same
	 * inputs back into the same record object.
	 */
	private void bindCangJiu()
	{
		labPlace.setText(cangjiu.Place);
		
		txtIntro.setText(cangjiu.Intro);
		txtPrice.setNumber(cangjiu.Price);
		txtNum.setInt(cangjiu.Num);
		txtBestDrinkBegin.setInt(cangjiu.BestDrinkBegin);
		txtBestDrinkEnd.setInt(cangjiu.BestDrinkEnd);
		txtIntro.setText(cangjiu.Intro);
		txtNote.setText(cangjiu.Note);
		
		bindGallery(cangjiu.Photos);
	}
	
	/**
	 * Builds the gallery list from the record's photos minus any existing placeholder, then
	 * appends one placeholder, so the list is never empty and the placeholder is always last. With
	 * more than one item the middle item is selected; for example, 4 photos plus the placeholder
	 * give a count of 5 and select position 2.
	 */
	private void bindGallery(List<Photo> photos)
	{
		List<Photo> galleryPhotos = new ArrayList<Photo>();
		if (photos != null)
		{
			for(int i=0;i<photos.size();i++)
			{		
				if (photos.get(i).Url.equals(FLAG_ADD_PHOTO) == false)
					galleryPhotos.add(photos.get(i));
			}
		}
		Photo photo = new Photo();
		photo.Url = FLAG_ADD_PHOTO;
		galleryPhotos.add(photo);
		
		adapter = new WineGalleryAdapter(this,galleryPhotos,true);
        galleryView.setAdapter(adapter);
        if (adapter.getCount() > 1)
        {
        	int position = adapter.getCount() / 2;
        	galleryView.setSelection(position);	
        }
	}
	
	/**
	 * The two choices come from R.array.GetPhotoMenu: index 0 starts the camera and index 1 opens
	 * an image picker. Both results arrive in onActivityResult.
	 */
	private void showGetPhotoMenu()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(R.string.menu_get_photo_method);        
        builder.setItems(R.array.GetPhotoMenu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	switch (which)
            	{
            	case 0:
            		// Creates the photo directory when it is missing; if it neither exists nor can
            		// be created, a storage toast is shown and the camera is not started.
            		boolean isSdcardExist = FileUtils.isFileExist(Utility.PHOTO_DIR);
            		if (isSdcardExist == false)
            			isSdcardExist = FileUtils.createDir(Utility.PHOTO_DIR);
            		
            		if (isSdcardExist)
            		{
	            			// The file name is a second-resolution timestamp. The path is saved
	            			// through Utility.setPhotoOutFile because the camera result carries no
	            			// path, and the RESULT_REQUEST_CAMERA branch reads it back with
	            			// getPhotoOutFile.
	            			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	            			String outFile = Utility.PHOTO_DIR + dateFormat.format(new Date()) + ".jpg";
	            			Utility.setPhotoOutFile(CangJiuEdit.this, outFile);
	            			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	            			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(outFile)));
	            			startActivityForResult(intent, RESULT_REQUEST_CAMERA);
            		}
            		else
            			Utility.showToast(CangJiuEdit.this, R.string.alert_SDCardInvalid, Toast.LENGTH_LONG);           		
            		break;
            	case 1:
            		// Asks for any openable image through a system chooser; the returned content
            		// Uri is turned into a file path by ImageUtil.getImagePath.
            		Intent openAlbumIntent = new Intent(Intent.ACTION_GET_CONTENT);
		            openAlbumIntent.addCategory(Intent.CATEGORY_OPENABLE);
		            openAlbumIntent.setType("image/*");
		            Intent wrapperIntent = Intent.createChooser(openAlbumIntent, null);
		            startActivityForResult(wrapperIntent, RESULT_SELECT_PHOTO);
		            break;
            	}
            }
		});
        builder.create().show();
	}
	
	

	/**
	 * The placeholder opens the add-photo menu, and any other item opens the delete menu. A
	 * positive WineId on the photo makes the delete go to the wine service instead of the cellar
	 * service.
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Utility.println("onItemClickListener:" + position);
			Photo photo=(Photo )parent.getAdapter().getItem(position);
			if (photo.Url.equals(FLAG_ADD_PHOTO))            				
            	showGetPhotoMenu();
            else
            	showDelPhotoMenu(photo.PhotoId, photo.WineId > 0);
		}
	};
	
	/**
	 * Offers a single delete action, at index 0, plus a cancel button; choosing delete sends the
	 * request through deletePhoto.
	 */
	private void showDelPhotoMenu(final Integer photoId, final boolean requestByWine)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(R.string.menu_title);
        final CharSequence[] menuItems = {"删除相片"};
        builder.setItems(menuItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	switch(which)
        		{
            	case 0:
            		deletePhoto(photoId,requestByWine);
            		break;
        		}
            	
	        }
		});
        builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {        	
            	dialog.dismiss();
            }
        } );        
        builder.create().show();
	}
	
	

	
	
	/**
	 * Shared by deletePhoto and submitCangJiu. Each of them, and onDestroy, cancels a
	 * still-running task before replacing or leaving it, so at most one of these requests is in
	 * flight from this screen.
	 */
	private AsyncTaskRequestAPI taskRequest = null;
	/**
	 * Sends a DeletePhoto request with the auth code, both ids and the photo id. The response body
	 * is read as the deleted photo's id. On success the matching photo is removed from the
	 * adapter's list; a value of 0 or below shows the data-error toast instead. An id not present
	 * in the gallery leaves the gallery unchanged.
	 */
	private void deletePhoto(final Integer photoId, boolean requestByWine) 
	{	
		if (taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING))
			taskRequest.cancel(true);
		taskRequest = new AsyncTaskRequestAPI(this);	
		 
        progHeader.setVisibility(View.VISIBLE);
        
		RequestPacket packet = new RequestPacket();
    	// The same action name goes to a different service path depending on whether the photo
    	// belongs to the wine or to this record.
    	packet.servicePath = requestByWine ? "/WineService/":"/CangJiuService/";
    	packet.action = "DeletePhoto";
		packet.addArgument("authCode", Utility.ticket.AuthCode);
		packet.addArgument("wineId", wineId);
		packet.addArgument("cangJiuId", cangJiuId);
		packet.addArgument("photoId", photoId);
		
		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket result) {
				progHeader.setVisibility(View.GONE);
				if (result.Error != null)
				{
					Utility.showToast(CangJiuEdit.this,result.Error.Message,Toast.LENGTH_LONG);
				}
				else
				{				
					// For example, a body of "57" removes the gallery photo whose PhotoId is 57.
					Integer delId = Integer.parseInt(result.ResponseHTML);
			    	
			    	if (delId != null && delId > 0)
			    	{
			    		List<Photo> photos = adapter.getAllItem();
			    		// Scans from the end and stops at the first match, so only one photo is
			    		// removed and removing inside the loop cannot skip an element.
			    		for(int i= photos.size()-1;i>=0;i--)
			    		{
			    			if (delId.equals(photos.get(i).PhotoId))
			    			{
			    				photos.remove(i);
			    				adapter.notifyDataSetChanged(); 
			    				break;
			    			}
			    		}
			    	}
			    	else
			    	{
			    		Utility.showToast(CangJiuEdit.this,R.string.alert_JsonDataError,Toast.LENGTH_LONG);
			    		return;
			    	}			    	
				}
			}
    	} );
		taskRequest.execute(packet);    	
    }
	
	
	
	//~~~~~~~~~~~~~~~~ Life ~~~~~~~~~~~~~~~~~~
	@Override
	protected void onDestroy() {
		// Cancels the pending request so its callback does not touch this activity's views after
		// it is destroyed.
		if (taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING))
			taskRequest.cancel(true);
		
		if(daemonService != null)
		{
			// Removes the handler from the service so no more upload messages are delivered to
			// this destroyed screen.
			daemonService.removeUploadChangeListener(uploadStatusListener);
		}
		// Unbinding also runs when the screen closes before the connection was made.
		try{
			// The try/catch keeps the exception from unbindService, thrown when onCreate returned
			// early and never bound, from stopping super.onDestroy.
			unbindService(serviceConnection);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		super.onDestroy();
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId())
		{
		// Both save buttons run the same path. Nothing is sent unless checkData passes. Type and
		// Country are stored as dictionary display text rather than the numeric codes the wine
		// holds.
		case R.id.btnFinish:
		case R.id.btnSubmit:
			if(checkData())
			{
				cangjiu.UserId = Utility.ticket.UserId;
				cangjiu.Name = wine.Name;
				if (txtBarcode.getText().length() <= 0)
					cangjiu.BarCode = wine.Barcode;
				else
					cangjiu.BarCode = txtBarcode.getText().toString();
				cangjiu.Num = txtNum.getInt();
				cangjiu.Price = txtPrice.getNumber();
				cangjiu.Type = Utility.getDictItemText(this, "Type", Integer.valueOf(wine.Type));
				cangjiu.Country = Utility.getDictItemText(this, "Country", Integer.valueOf(wine.Country));
				cangjiu.Place = labPlace.getText().toString();
				cangjiu.Intro = txtIntro.getText().toString();
				cangjiu.Note = txtNote.getText().toString();
				cangjiu.BestDrinkBegin = txtBestDrinkBegin.getInt();
				cangjiu.BestDrinkEnd = txtBestDrinkEnd.getInt();
				cangjiu.WineId = wine.WineId;
				cangjiu.Wine_2 = null; 
				
				submitCangJiu(cangjiu);
			}
			break;
		case R.id.btnCancel:
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnWineInfo:
			// Opens the wine details for the same wine and vintage year shown here.
			Intent intent = new Intent(this, WineInfoTabs.class);
			intent.putExtra("WineId", wineId);
			intent.putExtra("Year", year);
			startActivity(intent);
			break;
		case R.id.btnScan:
			
			Intent intent2 = new Intent(this, CaptureActivity.class);
		    startActivityForResult(intent2, RESULT_REQUEST_SCAN);
				
		
			break;
		case R.id.btnPlace:
			// Uses the cached tag set when it exists; otherwise loadCangJiuTags fetches it and
			// opens the place menu itself when the request succeeds.
			if (Utility.cangJiuTagSet != null)
				showPlaceMenu();
			else
				loadCangJiuTags();
			break;
		case R.id.btnShare:			
			// Sharing needs both the wine and the appraisal stored on the panel by bindWine;
			// otherwise the tap is ignored.
			SpecialistAppraise appraise = (SpecialistAppraise)pnlSpecialistAppraise.getTag();
			if(wine != null && appraise != null)
				SharetoUtils.shareAppraise(this,wine.Name, wine.EName, wine.PicUrl, year, appraise, wineId);
			break;
		}
	}
	
	/**
	 * loadCangJiuTags 获取用户的藏酒标签(存放位置)
	 */
	private void loadCangJiuTags()
	{
		// The shared cache is cleared before the request, so a failed fetch leaves it null and the
		// next tap on btnPlace fetches again. On success the response is parsed into a map keyed
		// by group name, and the place menu opens; an error is only logged.
		Utility.println("loadCangJiuTags");
		
		if (Utility.cangJiuTagSet != null)
		{
			Utility.cangJiuTagSet.clear();
			Utility.cangJiuTagSet = null;
		}
		
		progHeader.setVisibility(View.VISIBLE);
		
		AsyncTaskRequestAPI task = new AsyncTaskRequestAPI(this);
		RequestPacket packet = new RequestPacket();
		packet.servicePath = "/CangJiuService/";
		packet.action = "GetTags";
		packet.addArgument("authCode", Utility.ticket.AuthCode);
		packet.addArgument("fields", "TagId,Name");
		packet.addArgument("groups", "Place,Country,Type,Year");
    	
    	task.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {   		
    		@Override
			public void OnPostExecute(ResponsePacket result) {
    			progHeader.setVisibility(View.GONE);
    			if (result.Error != null)
		    	{
		    		Utility.println("request dicts data errpr:" + result.Error.Message);
		    	}
		    	else
		    	{
		    		Utility.cangJiuTagSet = Tag.parseTagMap(result.ResponseHTML);
		    		showPlaceMenu();
		    	}
    		}
    	} );
    	
    	task.execute(packet);
	}
	
	/**
	 * Lists the names from the "Place" group, followed by one entry for adding a new place. The
	 * current place, when it matches a name, is preselected, and -1 means nothing is preselected.
	 * For example, places [A, B] give items [A, B, new]; choosing index 2 opens
	 * CangJiuAdd.showAddPlaceDialog on labPlace, and any other index copies that name into
	 * labPlace.
	 */
	private void showPlaceMenu()
	{
		final List<String> itemMenus = new ArrayList<String>();
		Integer defIndex = -1;
		if (Utility.cangJiuTagSet != null && Utility.cangJiuTagSet.containsKey("Place"))
		{
			ArrayList<Tag> places = Utility.cangJiuTagSet.get("Place");
			for(int i=0;i<places.size();i++)
			{
				itemMenus.add(places.get(i).Name);
				if (places.get(i).Name.equals(labPlace.getText().toString()))
					defIndex = i;
			}
		}
		itemMenus.add(getString(R.string.cangjiuedit_new_place)); 			
		String[] items = new String[itemMenus.size()];
		itemMenus.toArray(items);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(CangJiuEdit.this);
		builder.setCancelable(true);
		builder.setTitle(getString(R.string.cangjiuedit_txt_place));
		builder.setSingleChoiceItems(items, defIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// When the cache has no Place group, the list holds only the new-place entry, so
				// index 0 opens the add dialog.
				if (which == itemMenus.size() - 1)
					CangJiuAdd.showAddPlaceDialog(labPlace);
				else
					labPlace.setText(itemMenus.get(which));
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	private boolean checkData()
	{
		// Zero bottles passes; only a negative count is rejected. The checks stop at the first
		// failure, which shows its own toast.
		if (txtNum.getInt() < 0)
		{
			Utility.showToast(this, R.string.cangjiuedit_txt_num_err, Toast.LENGTH_SHORT);
			return false;
		}
		else if (labPlace.getText().length() <= 0)
		{
			Utility.showToast(CangJiuEdit.this, R.string.cangjiuedit_txt_place, Toast.LENGTH_SHORT);
			return false;
		}
		else
			return true;
	}
	
	//~~~~~~~~~~~~~~~~~~~~ Submit CangJiu ~~~~~~~~~~~~~~~~~~~~~~~
    private void submitCangJiu(CangJiu cangjiu)
    {
       	// Replaces any running request, shows a wait dialog tied to the new task, and sends an
       	// Update request with the record serialized by toJson.
       	if (taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING))
			taskRequest.cancel(true); 
    	taskRequest = new AsyncTaskRequestAPI(this);
    	
    	Utility.showWaitDialog(this,R.string.alert_wait,taskRequest); 
    	
    	progHeader.setVisibility(View.VISIBLE);
		
    	RequestPacket packet = new RequestPacket();
    	packet.servicePath = "/CangJiuService/";
    	packet.action = "Update"; 
    	packet.addArgument("authCode",Utility.ticket.AuthCode);
    	packet.addArgument("cangJiu", cangjiu.toJson());
    	
    	// A typed barcode is also sent as a Barcode wiki item for this wine and user; the list's
    	// toString output is sent as the argument value.
    	if (txtBarcode.getText().length() > 0)
    	{
    		List<WikiItem> wikis = new ArrayList<WikiItem>();
    		wikis.add(new WikiItem("Barcode", txtBarcode.getText().toString(), wineId, Integer.valueOf(-1), Utility.ticket.UserId)); 
    		packet.addArgument("wikiItems", wikis.toString());
    	}
    	
    	taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {   		
    		@Override
			public void OnPostExecute(ResponsePacket result) {
    			Utility.cancelWaitDialog();
    			progHeader.setVisibility(View.GONE);
    			if (result.Error != null)
		    	{
		    		Utility.showToast(CangJiuEdit.this,result.Error.Message,Toast.LENGTH_LONG);
		    	}
		    	else
		    	{
		    		Utility.showToast(CangJiuEdit.this,R.string.alert_save_success,Toast.LENGTH_SHORT);
		    		// Static flag on the list screen, set only after a successful save.
		    		CangJiuList.requestRefresh = true;
		    		Utility.cangJiuTagSet = null; // the filter screen fetches the changed tags
		    		finish();
		    	}
    		}
    	} );
    	taskRequest.execute(packet);
    }
    
    
    //~~~~~~~~~~~~~~~~~~~~~~~~~~ UPLOAD ~~~~~~~~~~~~~~~~~~~~~~~~~~~~
		private ServiceConnection serviceConnection = new ServiceConnection() {
	 
	        @Override
	        public void onServiceConnected(ComponentName name, IBinder service) {
	        	daemonService = (IDaemonService) service;
	        	daemonService.addUploadChangeListener(uploadStatusListener);
	        }
	 
	        @Override
	        public void onServiceDisconnected(ComponentName name) {
	        	daemonService = null;
	        }
	    };
		/**
		 * uploadStatusListener 接收Daemon service upload status changes
		 */
		private Handler uploadStatusListener=new Handler(){
	        @Override
	        public void handleMessage(Message msg) {
	        	if (msg.arg1 == R.string.photoupload_status_finish)
	        	{
	        		// Ignores the message while the screen is closing or before the gallery has
	        		// been bound.
	        		if(isFinishing() || adapter == null) return;
	        		
	        		Photo photo = new Photo();
	        		// PhotoId arrives as a string in the bundle and is parsed; the local path is
	        		// used as the gallery Url.
	        		photo.PhotoId = Integer.parseInt(msg.getData().getString("PhotoId"));
	        		photo.Url = msg.getData().getString("LocaPath");
	        		photo.Intro = msg.getData().getString("Intro");
	        		photo.CangJiuId = msg.getData().getInt("CangJiuId", 0);
	        		photo.UserId = Utility.ticket.UserId;
			    	
			    	if (cangJiuId.equals(photo.CangJiuId))
			    	{
			    		List<Photo> photos = adapter.getAllItem();
			    		photos.add(adapter.getCount() - 1, photo);
		    			adapter.notifyDataSetChanged(); 
			    	}
	        	}
	        }
	 
	    };
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Utility.println("onActivityResult requestCode:" + requestCode);
		UMShareAPI.get( this ).onActivityResult( requestCode, resultCode, data);
		
		switch (requestCode)
		{
		// A non-empty Code extra fills the barcode field. Otherwise an Input flag opens the manual
		// entry dialog, and anything else shows a scan error.
		case RESULT_REQUEST_SCAN:
			if (resultCode == RESULT_OK)
			{
				Utility.log("Format={0},Code={1}", data.getStringExtra("Format"), data.getStringExtra("Code"));
				
				String barcode = data.getStringExtra("Code");
				if (barcode != null && barcode.length() > 0)
					txtBarcode.setText(barcode);
				else if (data.getBooleanExtra("Input", false))
				{
					Utility.showInputBarcodeDialog(this, new OnBarcodeInputed() {
						@Override
						public void onBarcodeInputed(String barcode) {
							if (barcode != null && barcode.length() > 0)
								txtBarcode.setText(barcode);
						}
					});
				}
				else
					Utility.showToast(this, R.string.cangjiuadd_scanbarcode_error, Toast.LENGTH_LONG);
			}
			break;
		// Resolves the picked image to a file path, scales it within 640x640, and records its
		// size, JPEG-free byte data, a 160x160 thumbnail and the byte count as Size. The scaled
		// bitmap is recycled once the bytes and thumbnail have been taken from it.
		case RESULT_SELECT_PHOTO:
			if (resultCode == RESULT_OK)
			{
				Utility.log("data.getData:" + data.getData());
				
				String picturePath = ImageUtil.getImagePath(this, data.getData());				
				if (picturePath != null)
				{
					Photo photo = new Photo();		
					
					Bitmap bitmap = ImageUtil.zoomBitmap(picturePath, 640, 640);
					if(bitmap != null)
					{
						photo.Width = bitmap.getWidth();
						photo.Height = bitmap.getHeight();
						photo.BitmapData = ImageUtil.bitmap2Bytes(bitmap);
						photo.Thumb = ImageUtil.zoomBitmap(bitmap, 160, 160, true);
						photo.Size = (long)photo.BitmapData.length;
						if (bitmap.isRecycled() == false)
							bitmap.recycle();
					}
					else
					{
						Utility.showToast(this, R.string.alert_ZoomBitmapErr, Toast.LENGTH_LONG);
						// This break leaves the switch, so no upload dialog is shown for an image
						// that could not be scaled.
						break;
					}
		    	
					photo.LocaPath = picturePath;
					photo.CangJiuId = cangJiuId;
					photo.UserId = Utility.ticket.UserId;
					
					showUploadDialog(photo);
				}
				else
					Utility.showToast(this, R.string.alert_access_media_error, Toast.LENGTH_LONG);
			}
			break;
		case RESULT_REQUEST_CAMERA:
			if (resultCode == RESULT_OK)
			{
				// Reads back the output path saved by showGetPhotoMenu before the camera was
				// started.
				String picturePath = Utility.getPhotoOutFile(this);
				
				if(FileUtils.isFileExist(picturePath))
				{
					Bitmap source = null;
					Utility.println("created photo at " + picturePath);
					// Decoding a full camera image can exhaust memory; the user is told, source
					// stays null and no upload dialog appears.
					try{
						source = BitmapFactory.decodeFile(picturePath);
					}catch(OutOfMemoryError ex){
						ex.printStackTrace();
						Utility.showToast(this, R.string.alert_ZoomBitmapErr, Toast.LENGTH_LONG);
					}
					
					if(source != null)
					{
						int sourceW = source.getWidth();
						int sourceH = source.getHeight();
						Utility.println("width="+ sourceW + ",height=" + sourceH);
						// Images under 360,000 pixels are replaced by the newest photo in the
						// media store. For example, 480x640 = 307,200 triggers the fallback, while
						// 1024x768 = 786,432 keeps the camera file. With no newest photo, the
						// small image and its own path are used.
						if(sourceW * sourceH < 360 * 1000)
						{
							// Output file is too small: fall back to the newest photo in the media store
							String lastPhotoPath = ImageUtil.getLastNewPhoto(this);
							if (lastPhotoPath != null)
							{
								source.recycle();
								source = BitmapFactory.decodeFile(lastPhotoPath);
								if(source == null)
								{
									Utility.showToast(this, R.string.alert_access_media_error, Toast.LENGTH_LONG);
									break;
								}
							}
							else
							{
								lastPhotoPath = Utility.getPhotoOutFile(this);
							}
							
							picturePath = lastPhotoPath;
						}
						
						Photo photo = new Photo();
						
						Bitmap bitmap = ImageUtil.zoomBitmap(source, 640, 640,true);
						
						// The source is recycled only when scaling returned a different bitmap; if
						// the same object came back it is still needed for the reads below.
						if (bitmap != source && source.isRecycled() == false)//release source memory
	        				source.recycle();
						
	        			if (bitmap != null)
	        			{
	        				photo.Width = bitmap.getWidth();
	        				photo.Height = bitmap.getHeight();
	        				photo.BitmapData = ImageUtil.bitmap2Bytes(bitmap);
	        				photo.Thumb = ImageUtil.zoomBitmap(bitmap, 160, 160, true);
	        				photo.LocaPath = picturePath;
	    	    			photo.Size = (long)photo.BitmapData.length;
		    	    		photo.CangJiuId = cangJiuId;
		    	    		photo.UserId = Utility.ticket.UserId;
		    	    		
	    	    			if (bitmap.isRecycled() == false)
	    	    				bitmap.recycle();
	        			}
	        			else
	        			{
	        				Utility.showToast(this, R.string.alert_ZoomBitmapErr, Toast.LENGTH_LONG);
	        				break;
	        			}
						
						showUploadDialog(photo);
					}
				}
				else
					Utility.showToast(this, R.string.alert_access_media_error, Toast.LENGTH_LONG);
			}
			break;
		// Removes every returned id from the record's photo list. The break right after each
		// remove ends the for-each loop before it can advance over the changed list, which would
		// otherwise throw ConcurrentModificationException.
		case RESULT_PHOTO_BROWER:
			if (resultCode == RESULT_OK)
			{
				ArrayList<Integer> deletedIds = data.getIntegerArrayListExtra("DeletedIds");
				Utility.println("deletedIds=" + deletedIds.toString());
				
				for(Integer delId : deletedIds)
				{
					for(Photo photo:cangjiu.Photos)
					{
						if (photo.PhotoId.equals(delId))
						{
							cangjiu.Photos.remove(photo);
							break;
						}
					}
				}
			}
			break;
		}
	}
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids reuse the string resource ids, so onOptionsItemSelected can match the clicked
		// item against the same constants.
		menu.add(1, R.string.optionmenu_setting, Menu.FIRST, R.string.optionmenu_setting).setIcon(android.R.drawable.ic_menu_manage);
		menu.add(2, R.string.optionmenu_exit, Menu.FIRST, R.string.optionmenu_exit).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int res = item.getItemId();
		if( res == R.string.optionmenu_exit ){
			Utility.logout(this);
		}
		else if( res == R.string.optionmenu_setting ){
			startActivity(new Intent(this,Setting.class));
		}
		return true;
	}
	
	/**
	 * Call this method after camera taking photo or selecting one from album.
	 * @param photo
	 */
	private void showUploadDialog(final Photo photo)
	{				
		final EditText txtIntro;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(CangJiuEdit.this);
        builder.setCancelable(true);
        builder.setTitle(R.string.photoupload_new_title);
        
    	View view = getLayoutInflater().inflate(R.layout.photoupload, null, false);
    	builder.setView(view);
        
    	ImageView img = (ImageView)view.findViewById(R.id.imgThumb);
    	// A recycled bitmap cannot be drawn, so the thumbnail is set only while it is still alive.
    	if (photo.Thumb.isRecycled() == false)
    		img.setImageBitmap(photo.Thumb);
    	                	
    	TextView text = (TextView)view.findViewById(R.id.labInfo);
    	text.setText(Utility.format(getString(R.string.photoupload_info), photo.Width, photo.Height, Utility.formatFileSize(photo.Size/1024)));
    	
    	text = (TextView)view.findViewById(R.id.labStatus);
    	text.setText(photo.UploadStatus);
    	
    	ProgressBar prog = (ProgressBar)view.findViewById(R.id.progressBar1);
    	prog.setVisibility(View.GONE);
    	
    	txtIntro = (EditText)view.findViewById(R.id.txtIntro);
    	txtIntro.setText(photo.Intro);
    
        builder.setPositiveButton(getString(R.string.photoupload_btn_upload), new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		if(daemonService != null)
        		{
        			photo.FileId = String.valueOf(photo.hashCode());
        			photo.Intro = txtIntro.getText().toString();
        			
        			daemonService.addUpload(photo);
        		}
    			dialog.dismiss();
        	}
		});
        builder.setNeutralButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		dialog.dismiss();
        	}
		});
        
        builder.create().show();        
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}


}
