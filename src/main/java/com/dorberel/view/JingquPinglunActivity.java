/*
 * Lets the user write a short post and send it as a new post, a comment, a reply to a comment or a
 * forward, with an optional image or video for the first kind. onCreate reads the target ids and
 * title from the launching intent, findView binds the widgets, and loadFace builds a two-page
 * emoticon pager whose cells insert bracketed tokens into the text box. Three toggle buttons open
 * the emoticon, image and video panels, and each one hides the other two. The image and video
 * panels start picker or camera activities; their results arrive in onActivityResult, which fills
 * picBitmap/path or videoPath and publish_type. pinglunSure checks the text and picks one of four
 * request methods from the ids that are present; each shows the shared progress dialog and closes
 * the screen on a response whose errno is zero.
 */
package com.dorberel.view;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dorberel.app.R;
import com.dorberel.func.MyProgressDialog;
import com.dorberel.func.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener: every button and preview that findView wires up goes to onClick,
 * which tells them apart by identity.
 */
public class JingquPinglunActivity extends Activity implements OnClickListener 
{
	private EditText pinglunTxt;
	/**
	 * One progress dialog is shared by all four senders; each sender shows it, and every response
	 * callback dismisses it.
	 */
	private MyProgressDialog dialog;
	
	private ImageButton face,picture;
	
	/**
	 * Visibility flags for the emoticon, image and video panels. onClick flips them together with
	 * setVisibility, so each flag must match what its layout currently shows.
	 */
	private boolean isFaceShow;
	private boolean isPicShow;
	private LinearLayout face_layout,picture_layout;
	private ViewPager viewPager;
	private ArrayList<GridView> gridViews;
	
	/**
	 * Target ids from the launching intent. Which of oid, id, pid and tpid are non-null decides in
	 * pinglunSure which request is sent; objid only changes the URL shape inside sendComment.
	 */
	private String oid;
	private String id;
	private String objid;
	
	private ImageButton selectPhoto,takePhoto;
	private ImageView showPic;
	/**
	 * Decoded image waiting for upload. A non-null value here, or a non-null videoPath, makes
	 * sendComment send the attachment branch instead of text only.
	 */
	private Bitmap picBitmap;
	
	//视频
	private boolean isVideoShow;
	private LinearLayout video_layout;
	private ImageButton video;
	private ImageButton selectViedo;
	private ImageButton takeViedo;
	private ImageView showVideo;
	
	public static final String DATATYPE = "image/*";
	public static final int REQUEST_CODE_TAKE_PICTURE = 12;// 拍照
	public static final int REQUEST_CODE_PICK_PICTURE = 13;// 选相册
	public static final int REQUEST_CODE_PICK_VEDIO = 15;// 选视频
	public static final int REQUEST_CODE_TAKE_VEDIO = 14;// 拍视频
	/**
	 * Target display height in pixels; getImage uses it to pick a decode sample size.
	 */
	public static final int MAXHEIGHT = 200;
	
	//该常量用来保存相机中拍摄照片的路径  
	public static final String SAVE_PATH_IN_SDCARD="/DCIM/Camera/";
	/**
	 * Evaluated once when the class loads, like the two file names below. IMAGE_CAPTURE_NAME and
	 * IMAGE_VEDIO_NAME therefore keep one timestamp for every capture while the process lives.
	 * onClick and onActivityResult both build the captured file's path from these same constants,
	 * which is how the result handler finds it.
	 */
	public static final String SDCARD_ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String IMAGE_CAPTURE_NAME=System.currentTimeMillis()+".png";
	public static final String IMAGE_VEDIO_NAME=System.currentTimeMillis()+".mp4";
	//对于上传内容的类型，1图片 3视频
	private String publish_type="0";
	//上传的照片
	String path=null;
	/**
	 * Local path of the chosen or recorded video. Opening the image panel clears it, and opening
	 * the video panel clears path and picBitmap, so switching panels drops the attachment of the
	 * other kind.
	 */
	String videoPath=null;
	
	/**
	 * pid marks a post being commented on or forwarded, and tpid a comment being replied to. title
	 * is shown in the header and also chooses between the comment and forward actions; whos is
	 * text to prefill.
	 */
	private String pid;
	private String tpid;
	private String title;
	private String whos;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Must run before setContentView; requesting a window feature after the content is set
		// fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉标题栏
		setContentView(R.layout.pinglun_layout);
		oid=getIntent().getStringExtra("oid");
		id=getIntent().getStringExtra("id");
		objid=getIntent().getStringExtra("objid");
		pid=getIntent().getStringExtra("pid");
		tpid=getIntent().getStringExtra("tpid");
		whos=getIntent().getStringExtra("whos");
		title=getIntent().getStringExtra("title");
		
		// findView must run before the pid check and loadFace, because both use widgets it
		// assigns.
		findView();
		
		// Only sendComment ever attaches a file, so when a pid is given the image and video
		// buttons are hidden.
		if(pid!=null){
			picture.setVisibility(View.GONE);
			video.setVisibility(View.GONE);
		}
		
		loadFace();
	}
	private void findView() 
	{
		TextView titleName=(TextView) findViewById(R.id.pinglun_layout_title);
		titleName.setText(title);
		
		dialog=MyProgressDialog.createDialog(this);
		pinglunTxt=(EditText) findViewById(R.id.pinglun_layout_txt);
		// For any title other than the forward title, the prefilled text gets the caret moved to
		// its end; on a forward the caret stays where setText leaves it. title must be non-null
		// whenever whos is.
		if(whos!=null){
			pinglunTxt.setText(whos);
			if(!title.equals("转发")){
				pinglunTxt.setSelection(pinglunTxt.getText().length()); //将光标移至文字末尾
			}
		}
		
		face=(ImageButton) findViewById(R.id.pinglun_biaoqing);
		face.setOnClickListener(this);
		picture=(ImageButton) findViewById(R.id.pinglun_zhappian);
		picture.setOnClickListener(this);
		video=(ImageButton) findViewById(R.id.pinglun_shiping);
		video.setOnClickListener(this);
		
		//上传图片
		picture_layout=(LinearLayout) findViewById(R.id.pinglun_layout_photo);
		selectPhoto=(ImageButton) findViewById(R.id.pinglun_layout_selectPhoto);
		selectPhoto.setOnClickListener(this);
		takePhoto=(ImageButton) findViewById(R.id.pinglun_layout_takePhoto);
		takePhoto.setOnClickListener(this);
		showPic=(ImageView) findViewById(R.id.pinglun_layout_pic_show);
		showPic.setOnClickListener(this);
		
		//视频
		video_layout=(LinearLayout) findViewById(R.id.pinglun_layout_video);
		selectViedo=(ImageButton) findViewById(R.id.pinglun_layout_selectVideo);
		selectViedo.setOnClickListener(this);
		takeViedo=(ImageButton) findViewById(R.id.pinglun_layout_takeVideo);
		takeViedo.setOnClickListener(this);
		showVideo=(ImageView) findViewById(R.id.pinglun_layout_video_show);
		showVideo.setOnClickListener(this);
		
		//表情
		viewPager = (ViewPager) this.findViewById(R.id.pinglun_layout_viewpager);
		face_layout=(LinearLayout) findViewById(R.id.pinglun_layout_face);
		face_layout.setOnClickListener(this);
	}

	// 表情
	private String[] face1_contents = { "[呲牙]", "[可爱]", "[折磨]", "[难过]",
			"[流汗]", "[憨笑]", "[大哭]", "[惊讶]", "[害羞]", "[微笑]", "[偷笑]",
			"[调皮]", "[晕]", "[哭]", "[奋斗]", "[哈欠]", "[再见]", "[白眼]",
			"[大嘴]", "[鄙视]", "[闭嘴]", "[擦汗]", "[大兵]", "[鼓掌]", "[打哈气]",
			"[坏笑]", "[惊讶]", "[扣鼻]", "[困]", "[阴险]" };

	/**
	 * Parallel to face1_contents: loadFace pairs the two arrays by index, so both must keep the
	 * same length and order, or the loop throws when this one is shorter.
	 */
	private int[] face1_images = { R.drawable.lol, R.drawable.loveliness,
			R.drawable.mad, R.drawable.sad, R.drawable.sweat,
			R.drawable.biggrin, R.drawable.cry, R.drawable.shocked,
			R.drawable.shy, R.drawable.smile, R.drawable.titter,
			R.drawable.tongue, R.drawable.yun, R.drawable.ku,
			R.drawable.fendou, R.drawable.ha, R.drawable.baibai,
			R.drawable.baiyan, R.drawable.baoya, R.drawable.bishi,
			R.drawable.bizui, R.drawable.chahan, R.drawable.dabing,
			R.drawable.guzhang, R.drawable.haqian, R.drawable.huaixiao,
			R.drawable.jingya, R.drawable.koubi, R.drawable.kun,
			R.drawable.yinlian };
	
	/**
	 * Second pager page; loadFace pairs it with face2_images by index in the same way.
	 */
	private String[] face2_contents = { "[亲亲]", "[色]", "[熟睡]"};

	private int[] face2_images = { R.drawable.qinqin, R.drawable.se,
			R.drawable.shui};
	
	/**
	 * Builds one GridView per emoticon set and hands them to a ViewPager. Each list item holds the
	 * token text under "content" and the drawable id under "image". SimpleAdapter binds only
	 * "image" to the cell's ImageView, and the click listener reads "content" back by position.
	 * With 6 columns, the 30 entries of the first set fill 5 rows and the 3 of the second fill
	 * part of one row.
	 */
	private void loadFace() {
		
		int i, length;
		LayoutInflater inflater = LayoutInflater.from(this);
		gridViews = new ArrayList<GridView>();
		GridView gView1 = (GridView) inflater.inflate(R.layout.face_grid, null);
		final List<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
		for (i = 0, length = face1_contents.length; i < length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("content", face1_contents[i]);
			map.put("image", face1_images[i]);
			listItems.add(map);
		}
		SimpleAdapter sa = new SimpleAdapter(this, listItems, R.layout.face_item,
				new String[] { "image" }, new int[] { R.id.image });
		gView1.setAdapter(sa);
		gView1.setNumColumns(6);
		gView1.setBackgroundColor(Color.rgb(214, 211, 214));
		gView1.setHorizontalSpacing(1);
		gView1.setVerticalSpacing(1);
		gView1.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		gView1.setGravity(Gravity.CENTER);
		gView1.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				String content=(String) listItems.get(position).get("content");
				// Inserts the token at the start of the current selection, not at the end of the
				// text. Any selected text is kept and pushed after the token.
				pinglunTxt.getEditableText().insert(pinglunTxt.getSelectionStart(), content);
			}
		});

		gridViews.add(gView1);

		GridView gView2 = (GridView) inflater.inflate(R.layout.face_grid, null);
		final List<HashMap<String, Object>> listItems2 = new ArrayList<HashMap<String, Object>>();
		for (i = 0, length = face2_contents.length; i < length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("content", face2_contents[i]);
			map.put("image", face2_images[i]);
			listItems2.add(map);
		}
		SimpleAdapter sa2 = new SimpleAdapter(this, listItems2, R.layout.face_item,
				new String[] { "image" }, new int[] { R.id.image });
		gView2.setAdapter(sa2);
		gView2.setNumColumns(6);
		gView2.setBackgroundColor(Color.rgb(214, 211, 214));
		gView2.setHorizontalSpacing(1);
		gView2.setVerticalSpacing(1);
		gView2.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		gView2.setGravity(Gravity.CENTER);
		gView2.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				// Same insertion for the second page, reading the token from listItems2.
				String content=(String) listItems2.get(position).get("content");
				pinglunTxt.getEditableText().insert(pinglunTxt.getSelectionStart(), content);
			}
		});

		gridViews.add(gView2);

		// 填充ViewPager的数据适配器
		PagerAdapter mPagerAdapter = new PagerAdapter() {

			// Each page object is its GridView itself, so comparing identity is enough to match a
			// page to its view.
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}

			@Override
			public int getCount() {
				return gridViews.size();
			}

			// The GridViews stay in gridViews for the life of the activity. Removing a page
			// therefore only detaches it, and instantiateItem can later reattach the same
			// instance.
			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(gridViews.get(position));
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(gridViews.get(position));
				return gridViews.get(position);
			}
		};
		viewPager.setAdapter(mPagerAdapter);
		viewPager.setOnPageChangeListener(new GuidePageChangeListener());
	}
	/**
	 * All callbacks are empty, so changing pages triggers no action.
	 */
	class GuidePageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {
		}

	}
	
	//返回
	public void pinglunBack(View view)
	{
		// Closes the screen without sending anything.
		back();
	}
	//确定
	public void pinglunSure(View view)
	{
		try 
		{
			// The text is trimmed before both checks. Whitespace-only input counts as empty, and
			// leading or trailing spaces do not count toward the 140-character limit.
			String pinglunStr=pinglunTxt.getText().toString().trim();
			if(pinglunStr.equals(""))
			{
				Utils.showToast(this, "请输入评论内容！");
				return;
			}
			else if(pinglunStr.length()>140){
				Utils.showToast(this, "评论内容超过140个字符,请重新输入！");
				return;
			}
			else
			{
				// The order of checks matters: oid or id wins over pid, so sendComment runs
				// whenever either is present. With pid alone, the title picks reply or forward;
				// with pid and tpid, only the comment title sends a reply. Any other title, or no
				// ids at all, sends nothing.
				if(oid!=null)
					sendComment(pinglunStr);
				else if(id!=null)
					sendComment(pinglunStr);
				else if(pid!=null && tpid==null){
					if(title.equals("评论"))
						sendReplyComment(pinglunStr,pid);
					else if(title.equals("转发"))
						forwardComment(pinglunStr,pid);
				}
				else if(pid!=null && tpid!=null){
					if(title.equals("评论"))
						sendHuifuComment(pinglunStr,pid,tpid);
				}
				
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}catch(OutOfMemoryError e){
			// Reached if encoding or attaching the upload runs out of memory; it dismisses the
			// dialog that sendComment may already have shown.
			Utils.showToast(JingquPinglunActivity.this, "上传文件过大,请重新上传！");
			dialog.dismiss();
		}
		// Runs right after a request is dispatched, so the text is cleared before the server
		// answers. The validation returns above skip this line and keep the user's text.
		pinglunTxt.setText("");
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// 结果码为成功时
		if (resultCode == RESULT_OK) 
		{
			// Gallery pick: the content URI is resolved to a file path through the MediaStore DATA
			// column. getImage then decodes it and records the path for upload.
			if (requestCode == REQUEST_CODE_PICK_PICTURE && data != null) 
			{
				publish_type="1";
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				// When the query gives no cursor, the method returns before super.onActivityResult
				// is called.
				if(cursor==null)
					return;
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.getString(columnIndex);
				cursor.close();
				getImage(picturePath);	
			} 
			else if (requestCode == REQUEST_CODE_TAKE_PICTURE) 
			{
				// Camera shot: with storage mounted, the photo was written to the fixed path that
				// onClick passed as EXTRA_OUTPUT. Otherwise only the small bitmap in the "data"
				// extra is kept, and path is left as it was.
				publish_type="1";
				//判断存储卡是否可以用，可用进行存储 
				if(isHasSdcard())
				{
					String picturePath = SDCARD_ROOT_PATH+SAVE_PATH_IN_SDCARD+IMAGE_CAPTURE_NAME;
					getImage(picturePath);
				}
				else
				{
					//获取拍到的图像
					Bitmap bitmap=(Bitmap) data.getExtras().get("data");
					picBitmap=bitmap;
					showPic.setImageBitmap(bitmap);
				}
			}
			else if (requestCode == REQUEST_CODE_PICK_VEDIO) 
			{
				// Mirrors the image pick, but keeps only the path and shows a 200 by 200
				// micro-kind thumbnail. The file itself is read at upload time.
				publish_type="3";
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				if(cursor==null)
					return;
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				videoPath = cursor.getString(columnIndex);
				cursor.close();
				showVideo.setImageBitmap(getVideoThumbnail(videoPath, 200, 200, MediaStore.Images.Thumbnails.MICRO_KIND ));
			} 
			else if (requestCode == REQUEST_CODE_TAKE_VEDIO) 
			{
				// A recorded video is found at the fixed output path set in onClick. Without
				// mounted storage no output path was given, and nothing is recorded here.
				publish_type="3";
				//判断存储卡是否可以用，可用进行存储 
				if(isHasSdcard())
				{
					videoPath = SDCARD_ROOT_PATH+SAVE_PATH_IN_SDCARD+IMAGE_VEDIO_NAME;
					showVideo.setImageBitmap(getVideoThumbnail(videoPath, 200, 200, MediaStore.Images.Thumbnails.MICRO_KIND ));
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Grabs a frame with ThumbnailUtils, then scales and crops it to width by height and recycles
	 * the intermediate frame. It returns null when the path is null or no frame can be read, and
	 * setImageBitmap(null) then clears the preview.
	 */
	private Bitmap getVideoThumbnail(String filePath, int width, int height,  
            int kind) {  
        Bitmap bitmap = null;  
        // 获取视频的截图  
        if (filePath != null)  
            bitmap = ThumbnailUtils.createVideoThumbnail(filePath, kind);  
        if (bitmap == null)  
            return null;  
        // Prints the raw frame size to standard output.
        System.out.println("w"+bitmap.getWidth());  
        System.out.println("h"+bitmap.getHeight());  
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,  
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);  
        return bitmap;  
    }  
	/**
	 * Two-pass decode: the first pass reads only the bounds, and the second decodes with a sample
	 * size that brings the height near MAXHEIGHT. path is set first, so it records the source file
	 * even if decoding produces nothing.
	 */
	private void getImage(String imagePath)
	{
		path=imagePath;
		int h=MAXHEIGHT;
		//第一次解析将inJustDecodeBounds设置为true，是为了计算图片的大小，而不是得到图片
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath, opts);
        //开始计算
		int be = (int)(opts.outHeight / (float)h);
		int ys=opts.outHeight % h;//求出高的余数
		float fe=ys/(float)h;
		if(fe>=0.5)be=be+1;
		if(be <= 0)be = 1; 
		opts.inSampleSize = be;
		//根据现在的比例，把它加载到内存当中 
		opts.inJustDecodeBounds = false; 

		// The sampled decode replaces the bounds-only result; picBitmap now serves as both the
		// preview and the upload source.
		bitmap = BitmapFactory.decodeFile(imagePath, opts);
		picBitmap=bitmap;
		showPic.setImageBitmap(bitmap);
		
	}
	private static String sendCommentURL="http://www.scenic-share.example/inter/weibo/publish";
	/**
	 * Posts the text as the "content" form field to a URL whose path segments carry the ids, uid
	 * and publish_type. With objid set, the URL carries objid and cid. With oid, it carries oid
	 * and no cid. Otherwise it carries only uid, cid and the type. publish_type is whatever the
	 * last activity result set, or "0" if there was none.
	 */
	private void sendComment(String pinglunStr) throws OutOfMemoryError
	{
		String sendURL;
		//原创数据接口
		if(objid!=null)//原创
			sendURL=sendCommentURL+"/app_type/2/objid/"+objid+"/uid/"+Utils.SESSION.getUid()+"/cid/"+id+"/publish_type/"+publish_type;
		else if(oid!=null)//转发
			sendURL=sendCommentURL+"/app_type/2/objid/"+oid+"/uid/"+Utils.SESSION.getUid()+"/publish_type/"+publish_type;
		else//评论
			sendURL=sendCommentURL+"/uid/"+Utils.SESSION.getUid()+"/cid/"+id+"/publish_type/"+publish_type;
		dialog.setMessage("正在发表评论...");
		dialog.show();
		AsyncHttpClient client=new AsyncHttpClient();
		RequestParams params=new RequestParams();
		params.put("content", pinglunStr);
		
		//无图片和视频的上传
		if(picBitmap==null&&videoPath==null)
		{
			client.post(sendURL, params, new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, JSONObject response) 
				{
					super.onSuccess(statusCode, response);
					// Only HTTP 200 with errno 0 counts as success. score and gold fall back to
					// "0" when they are missing or empty, and the screen then closes. Every path
					// through onSuccess dismisses the dialog, including a JSON error.
					if(statusCode==200)
					{
						try {
							String successCode=response.getInt("errno")+"";
							if(successCode.equals("0"))
							{
								String score = response.optString("score");// 获得积分
								String gold = response.optString("gold"); // 获得视币
								if (score == null || score.equals(""))
									score = "0";
								if (gold == null || gold.equals(""))
									gold = "0";
								Utils.showToast(JingquPinglunActivity.this,"获得积分：" + score + "  视币：" + gold);
								back();
							}
							else 
							{
								Utils.showToast(JingquPinglunActivity.this, response.getString("error"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					dialog.dismiss();
				}
				
				@Override
				public void onFailure(Throwable error, JSONObject errorResponse) 
				{
					super.onFailure(error, errorResponse);
					dialog.dismiss();
					Utils.showToast(JingquPinglunActivity.this, "没有得到数据，出现问题了^0^");
				}
			});
		}
		//添加图片或者视频的上传
		else
		{
			// Attachment case: an image is first re-encoded by saveMyBitmap, which points path at
			// the new JPEG before it is attached; a video file is attached unchanged. Both go
			// under the same publish_type_data field.
			if(isHasSdcard())
			{
				if(picBitmap!=null)
				{
					if(saveMyBitmap(picBitmap))
						try 
						{
							params.put("publish_type_data",new File(path));
						} catch (FileNotFoundException e1) {
							e1.printStackTrace();
						}
				}
				else if(videoPath!=null)
				{
					try {
						params.put("publish_type_data", new File(videoPath));
						
					} catch (FileNotFoundException e) {  
					    e.printStackTrace();  
					}  
				}
				else
					Utils.showToast(this, "图片处理失败，内存卡问题");
			}
			else
				Utils.showToast(this, "内存卡不存在");
			
			// The post is made whatever happened above. Without mounted storage, or after a failed
			// save, only the text is sent, after the warning toast.
			client.post(sendURL, params, new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, JSONObject response) 
				{
					super.onSuccess(statusCode, response);
					if(statusCode==200)
					{
						try {
							String successCode=response.getInt("errno")+"";
							if(successCode.equals("0"))
							{	
								String score = response.optString("score");// 获得积分
								String gold = response.optString("gold"); // 获得视币
								if (score == null || score.equals(""))
									score = "0";
								if (gold == null || gold.equals(""))
									gold = "0";
								// For a video, the success toast says publishing is in progress
								// instead of reporting the reward.
								if(publish_type.equals("3"))
									Utils.showToast(JingquPinglunActivity.this,"正在发布中...");
								else 
									Utils.showToast(JingquPinglunActivity.this, "获得积分："+score+"视币："+gold);
								back();
							}
							else 
							{
								Utils.showToast(JingquPinglunActivity.this, response.getString("error"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					dialog.dismiss();
				}
				
				@Override
				public void onFailure(Throwable error, JSONObject errorResponse) 
				{
					super.onFailure(error, errorResponse);
					dialog.dismiss();
					Utils.showToast(JingquPinglunActivity.this, "评论失败!");
				}
			});
		}
	}
	//内存卡保存 
	private boolean saveMyBitmap(Bitmap bmp) 
	{
		// Writes the bitmap as a JPEG at quality 50 to one fixed file at the external storage
		// root, replacing any earlier one, and repoints path to it. It returns true only after
		// both flush and close succeed; a failed flush returns false without closing the stream.
		boolean flag=false;
        path= Environment.getExternalStorageDirectory() + "/abc.jpg";
        File f = new File(path);
        try {
            f.createNewFile();
            FileOutputStream fOut = null;
            fOut = new FileOutputStream(f);
            bmp.compress(Bitmap.CompressFormat.JPEG, 50, fOut);
            try {
                fOut.flush();
            } catch (IOException e) {
                e.printStackTrace();
                return flag;
            }
            try {
                fOut.close();
                flag=true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return flag;
    }
	/**
	 * 返回
	 */
	private void back()
	{
		finish();
	}
	/**
	 * Each of the three panel buttons is a toggle: it flips its own panel and hides the other two,
	 * resetting their flags so the next press shows them again. The other branches launch the
	 * image or video pickers or cameras, whose results come back through onActivityResult under
	 * the matching request code.
	 */
	@Override
	public void onClick(View view) 
	{
		//表情
		if(face==view)
		{
			if(isFaceShow)
			{
				face_layout.setVisibility(View.GONE);
			}
			else
			{
				face_layout.setVisibility(View.VISIBLE);
			}
			//图片
			if(isPicShow)
			{
				picture_layout.setVisibility(View.GONE);
				isPicShow=!isPicShow;
			}
			//视频
			if(isVideoShow)
			{
				video_layout.setVisibility(View.GONE);
				isVideoShow=!isVideoShow;
			}
			// Simply negates the flag, after the other panels have been closed.
			isFaceShow=!isFaceShow?true:false;
		}
		//选择图片
		else if(picture==view)
		{
			// Toggling the image panel drops any chosen video, so sendComment will not attach it.
			videoPath=null;
			if(isPicShow)
			{
				picture_layout.setVisibility(View.GONE);
			}
			else
			{
				picture_layout.setVisibility(View.VISIBLE);
			}
			//表情
			if(isFaceShow)
			{
				face_layout.setVisibility(View.GONE);
				isFaceShow=!isFaceShow;
			}
			//视频
			if(isVideoShow)
			{
				video_layout.setVisibility(View.GONE);
				isVideoShow=!isVideoShow;
			}
			isPicShow=!isPicShow?true:false;
		}
		else if(view==showPic||view==selectPhoto)
		{
			// Tapping either the preview or the select button opens the image picker again to
			// replace the current choice.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, REQUEST_CODE_PICK_PICTURE);
		}
		else if(view==takePhoto)
		{
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			//判断存储卡是否可以用，可用进行存储 
			if(isHasSdcard())
			{
				// The output file is set only when storage is mounted. This matches the check in
				// onActivityResult that decides whether to read this file or the returned
				// thumbnail.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile((new File(SDCARD_ROOT_PATH+SAVE_PATH_IN_SDCARD,IMAGE_CAPTURE_NAME))));
			}
			startActivityForResult(intent,REQUEST_CODE_TAKE_PICTURE); 
		}
		//添加视频
		else if(video==view)
		{
			// Toggling the video panel drops any chosen image and its path.
			path=null;
			picBitmap=null;
			if(isVideoShow)
			{
				video_layout.setVisibility(View.GONE);
			}
			else
			{
				video_layout.setVisibility(View.VISIBLE);
			}
			//表情
			if(isFaceShow)
			{
				face_layout.setVisibility(View.GONE);
				isFaceShow=!isFaceShow;
			}
			//图片
			if(isPicShow)
			{
				picture_layout.setVisibility(View.GONE);
				isPicShow=!isPicShow;
			}
			isVideoShow=!isVideoShow?true:false;
		}
		else if(view==takeViedo)
		{
			Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			//判断存储卡是否可以用，可用进行存储 
			if(isHasSdcard())
			{
				// Same rule as for photos: the fixed video file is named only when storage is
				// mounted.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile((new File(SDCARD_ROOT_PATH+SAVE_PATH_IN_SDCARD,IMAGE_VEDIO_NAME))));
			}
			startActivityForResult(intent,REQUEST_CODE_TAKE_VEDIO); 
		}
		else if(selectViedo==view||view==showVideo)
		{
			// Picks any video through the system content chooser.
			Intent intent=new Intent();
			intent.setType("video/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, REQUEST_CODE_PICK_VEDIO);
		}
	}
	
	/**
	 * 判断sdcard是否被挂载 
	 */
	public static boolean isHasSdcard(){
		// Only the fully mounted state counts; a read-only mount returns false.
		String status=Environment.getExternalStorageState();
		if(status.equals(Environment.MEDIA_MOUNTED))
		{
			return true;
		}
		return false;
	}
	private static final String replyURL="http://www.scenic-share.example/inter/weibo/addcmt/uid/";
	/**
	 * Comments on a post with a GET request. The path carries the uid, the text URL-encoded as
	 * UTF-8, and the post id. On errno 0 it shows a toast and closes the screen.
	 */
	private void sendReplyComment(String pinglunStr, String weiboId) throws UnsupportedEncodingException 
	{
		dialog.setMessage("正在发表评论...");
		dialog.show();
		AsyncHttpClient client=new AsyncHttpClient();
		client.get(replyURL+""+Utils.SESSION.getUid()
				+"/comment_content/"+URLEncoder.encode(pinglunStr,"utf-8")+"/weibo_id/"+weiboId, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, JSONObject response) 
			{
				super.onSuccess(statusCode, response);
				if(statusCode==200)
				{
					try {
						String successCode=response.getInt("errno")+"";
						if(successCode.equals("0"))
						{
							Utils.showToast(JingquPinglunActivity.this, "评论成功!");
							back();
						}
						else 
						{
							Utils.showToast(JingquPinglunActivity.this, response.getString("error"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				dialog.dismiss();
			}
			
			@Override
			public void onFailure(Throwable error, JSONObject errorResponse) 
			{
				super.onFailure(error, errorResponse);
				dialog.dismiss();
				Utils.showToast(JingquPinglunActivity.this, "没有得到数据，出现问题了^0^");
			}
		});
		
	}
	/**
	 * Uses the same endpoint as sendReplyComment, with an extra reply_comment_id segment naming
	 * the comment being answered.
	 */
	private void sendHuifuComment(String pinglunStr, String weiboId,
			String tpid) throws UnsupportedEncodingException 
	{
		dialog.setMessage("正在回复...");
		dialog.show();
		AsyncHttpClient client=new AsyncHttpClient();
		client.get(replyURL+""+Utils.SESSION.getUid()
				+"/comment_content/"+URLEncoder.encode(pinglunStr,"utf-8")+"/weibo_id/"+weiboId
				+"/reply_comment_id/"+tpid, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, JSONObject response) 
			{
				super.onSuccess(statusCode, response);
				if(statusCode==200)
				{
					try {
						String successCode=response.getInt("errno")+"";
						if(successCode.equals("0"))
						{
							Utils.showToast(JingquPinglunActivity.this, "回复成功!");
							back();
						}
						else 
						{
							Utils.showToast(JingquPinglunActivity.this, response.getString("error"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				dialog.dismiss();
			}
			
			@Override
			public void onFailure(Throwable error, JSONObject errorResponse) 
			{
				super.onFailure(error, errorResponse);
				dialog.dismiss();
				Utils.showToast(JingquPinglunActivity.this, "没有得到数据，出现问题了^0^");
			}
		});
	}
	private static final String forwardURL="http://www.scenic-share.example/inter/weibo/addtranspond/uid/";
	/**
	 * Forwards the post pid with the text as commentary. Here the id segment comes before the
	 * content segment.
	 */
	private void forwardComment(String pinglunStr, String weiboId) throws UnsupportedEncodingException 
	{
		dialog.setMessage("正在转发微博...");
		dialog.show();
		AsyncHttpClient client=new AsyncHttpClient();
		client.get(forwardURL+""+Utils.SESSION.getUid()
				+"/transpond_id/"+weiboId+"/content/"+URLEncoder.encode(pinglunStr,"utf-8"),
				new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, JSONObject response) 
			{
				super.onSuccess(statusCode, response);
				if(statusCode==200)
				{
					try {
						String successCode=response.getInt("errno")+"";
						if(successCode.equals("0"))
						{
							Utils.showToast(JingquPinglunActivity.this, "转发成功!");
							back();
						}
						else 
						{
							Utils.showToast(JingquPinglunActivity.this, response.getString("error"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				dialog.dismiss();
			}
			
			@Override
			public void onFailure(Throwable error, JSONObject errorResponse) 
			{
				super.onFailure(error, errorResponse);
				dialog.dismiss();
				Utils.showToast(JingquPinglunActivity.this, "没有得到数据，出现问题了^0^");
			}
		});
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports the screen's resume and pause to the analytics agent; the two calls are kept
		// paired.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
