/*
 * Lets the user pick a new profile picture from the gallery or the camera, shows it scaled down,
 * and uploads it as the avatar. Picks and captures go out through startActivityForResult and come
 * back to onActivityResult. That method hands a file path to getImage or, without external
 * storage, takes the camera's thumbnail directly; either way picBitmap holds the image. On
 * confirm, changeHead writes picBitmap to a JPEG on external storage with saveMyBitmap and posts
 * that file. When the server reports no error, it returns the saved path to the caller with
 * RESULT_OK.
 */
package com.dorberel.view;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dorberel.app.R;
import com.dorberel.func.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class HeadChange extends Activity implements OnClickListener {
	private ImageView back;
	private Button sure;
	private ImageView headPic;
	private ImageButton tackPhoto;
	private ImageButton selectPhoto;
	private Bitmap picBitmap;
	private static String headURL = "http://www.dvtravel.example/inter/set/avatar";
	private String path;
	public static final String SDCARD_ROOT_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath();
	public static final String SAVE_PATH_IN_SDCARD = "/DCIM/Camera/";
	public static final String DATATYPE = "image/*";
	/**
	 * Computed once when the class loads, so every capture in the process uses the same file name
	 * and onActivityResult can rebuild the path the camera wrote to.
	 */
	public static final String IMAGE_CAPTURE_NAME = System
			.currentTimeMillis() + ".png";
	/**
	 * These request codes tell onActivityResult which launched screen has returned.
	 */
	public static final int REQUEST_CODE_TAKE_PICTURE = 0xc;
	public static final int REQUEST_CODE_PICK_PICTURE = 0xd;
	/**
	 * Target height in pixels for the sampled preview built in getImage.
	 */
	public static final int MAXHEIGHT = 200;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 不显示程序的标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.head_change);
		back = (ImageView) findViewById(R.id.head_change_back);
		sure = (Button) findViewById(R.id.head_change_sure);
		headPic = (ImageView) findViewById(R.id.head_change_pic_show);
		tackPhoto = (ImageButton) findViewById(R.id.head_change_takePhoto);
		selectPhoto = (ImageButton) findViewById(R.id.head_change_selectPhoto);

		back.setOnClickListener(this);
		sure.setOnClickListener(this);
		// Tapping the preview opens the gallery, just like selectPhoto.
		headPic.setOnClickListener(this);
		tackPhoto.setOnClickListener(this);
		selectPhoto.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == back) {// 返回
			HeadChange.this.finish();
		} else if (v == sure) {// 确定
			changeHead();
		} else if (v == headPic) {
			// 调用系统图库
			Intent i = new Intent(Intent.ACTION_PICK,
					Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(i, REQUEST_CODE_PICK_PICTURE);
		} else if (v == tackPhoto) {// 拍照
			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			// 判断是否有SD卡
			if (isHasSdcard()) {
				// With storage mounted the camera writes the full image to the fixed capture file.
				// Without it no output file is given, and the result comes back as a thumbnail in
				// the data extra.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
						SDCARD_ROOT_PATH + SAVE_PATH_IN_SDCARD,
						IMAGE_CAPTURE_NAME)));
			}
			startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
		} else if (v == selectPhoto) {// 选择照片
			// 调用系统图库
			Intent i = new Intent(Intent.ACTION_PICK,
					Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(i, REQUEST_CODE_PICK_PICTURE);
		}
	}
	
	// 修改头像
	private void changeHead() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// With no image chosen yet, confirming does nothing.
		if (picBitmap != null) {
			if (isHasSdcard()) {
				// saveMyBitmap points path at the JPEG it writes, so the uploaded file and the
				// path returned to the caller are the same file.
				if (saveMyBitmap(picBitmap)) {
					try {
						File file = new File(path);
						params.put("Filedata", file);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				} else {
					Utils.showToast(HeadChange.this, "图片处理失败，内存卡问题");
				}
			} else {
				Utils.showToast(HeadChange.this, "图片处理失败，内存卡不存在");
			}
			// The user id is appended as a path segment, so uid 42 posts to headURL followed by
			// /uid/42.
			client.post(headURL + "/uid/" + Utils.SESSION.getUid(), params,new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, JSONObject response) {
					super.onSuccess(statusCode, response);
					if(statusCode==200){
						try {
							// An empty error field counts as success; otherwise the errno field is
							// shown in the toast.
							if(response.getString("error").equals("")){
								Utils.showToast(HeadChange.this, "头像修改成功！");
								Intent data = new Intent();
								data.putExtra("path", path);
								// The caller receives the saved JPEG's path in the path extra.
								HeadChange.this.setResult(RESULT_OK, data); 
								HeadChange.this.finish();
							}else{
								Utils.showToast(HeadChange.this, "头像修改失败:"+response.getString("errno"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				@Override
				public void onFailure(Throwable error, JSONObject errorResponse) {
					super.onFailure(error, errorResponse);
					Utils.showToast(HeadChange.this, "没有得到数据，出现问题了^0^");
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// The gallery returns a content URI, and the MediaStore DATA column gives the file
			// path that getImage decodes from.
			if (requestCode == REQUEST_CODE_PICK_PICTURE
					&& null != data) {
				// 获取相册中的图片
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.getString(columnIndex);
				cursor.close();
				getImage(picturePath);
			} else if (requestCode == REQUEST_CODE_TAKE_PICTURE) {
				// Repeats the storage check made when the camera was launched to decide where the
				// result lives.
				if (isHasSdcard()) {// 如果拍照有SD卡，就从SD卡获取图片
					getImage(SDCARD_ROOT_PATH + SAVE_PATH_IN_SDCARD
							+ IMAGE_CAPTURE_NAME);
				} else {
					Bundle extras = data.getExtras();
					picBitmap = (Bitmap) extras.get("data");
					headPic.setImageBitmap(picBitmap);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	private void getImage(String path) {
		this.path = path;
		int desHeight = MAXHEIGHT;// 设置期望值
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// Rounds the height ratio to the nearest whole number. For 450 px: 450/200 = 2 with
		// remainder 50, and 0.25 < 0.5, so 2. For 500 px: 2 with remainder 100, exactly 0.5, so 3.
		int scale = opts.outHeight / desHeight;
		int take = opts.outHeight % desHeight;
		float a = ((float) take) / desHeight;
		if (a >= 0.5) {
			scale = scale + 1;
		}
		// inSampleSize 为缩放的比例，该值整数且2的幂，
		// 如果为其它的值，则向下取最接近的2的幂，
		if (scale <= 0) {
			scale = 1;
		}
		opts.inSampleSize = scale;
		opts.inJustDecodeBounds = false;
		picBitmap = BitmapFactory.decodeFile(path, opts);
		headPic.setImageBitmap(picBitmap);
	}
	private boolean saveMyBitmap(Bitmap mBitmap) {
		// Returns true only after creating, opening, compressing, flushing and closing all
		// succeed; any exception on the way returns false.
		boolean ret = false;
		// Always the same file name, so each save overwrites the previous one.
		path = Environment.getExternalStorageDirectory() + "/abc" + ".jpg";
		File f = new File(path);
		try {
			f.createNewFile();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return ret;
		} catch (IOException e) {
			e.printStackTrace();
			return ret;
		}
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return ret;
		}
		// Quality 50 on the 0 to 100 JPEG scale.
		mBitmap.compress(Bitmap.CompressFormat.JPEG, 50, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return ret;
		}
		try {
			fOut.close();
			ret = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	// 判断是否有SD卡
	public static boolean isHasSdcard() {
		String status = Environment.getExternalStorageState();
		// Storage that is absent or mounted read-only both give false.
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else
			return false;
	}
	

	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause below so the analytics session matches this screen's
		// visible time.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
