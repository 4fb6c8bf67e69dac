/*
 * Manages up to three profile pictures in a grid for the current uid. The option button creates a
 * fresh tempFile and opens a popup. Results with codes CAMERA or SDCARD are sent to a square crop
 * that writes into tempFile, and the crop result is Base64-encoded and posted on UploadThread,
 * which reports back through `handler`. A successful upload or delete sets RESULT_OK for the
 * caller and reloads the list, which also decides whether the upload button is shown.
 */
package com.pelnovex.kuaipin.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.pelnovex.kuaipin.R;
import com.pelnovex.kuaipin.app.MyApplication;
import com.pelnovex.kuaipin.model.Image;
import com.pelnovex.kuaipin.myview.RoundedImageView;
import com.pelnovex.kuaipin.util.BitmapCache;
import com.pelnovex.kuaipin.util.FileUtils;
import com.pelnovex.kuaipin.util.LoadingDialogUtil;
import com.pelnovex.kuaipin.util.LogUtil;
import com.pelnovex.kuaipin.util.NetUtil;
import com.pelnovex.kuaipin.util.PopWindowUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPicActivity extends Activity implements View.OnClickListener{
	private Button btn_back,btn_opr;
	private GridView grid;
	private PicAdapter adapter;
	private List<Image> imgs = new ArrayList<Image>();
	private MyApplication myapp;
	/**
	 * Cell edge in pixels: one third of the display width, used as both width and height so three
	 * square pictures fill a row. For example, a 1080 px wide display gives 360.
	 */
	private int h;
	/**
	 * Request codes matched in onActivityResult; startPhotoZoom starts the crop with CROP.
	 */
	private static final int CAMERA = 10;
	private static final int SDCARD = 11;
	private static final int CROP = 50;
	/**
	 * Shared by camera capture, crop output and upload; it is replaced on every option-button
	 * click and stays null until the first one.
	 */
	File tempFile = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.user_pic_layout);
		init();
		setEvent();
		requestUserPic();
	}
	
	private void init(){
		h = (getWindowManager().getDefaultDisplay()).getWidth()/3;
		myapp = (MyApplication) getApplication();
		btn_opr = (Button)findViewById(R.id.btn_option);
		btn_opr.setText("上传照片");
		btn_back = (Button)findViewById(R.id.btn_back);
		grid = (GridView)findViewById(R.id.gridview);
		adapter = new PicAdapter();
		grid.setAdapter(adapter);
	}
	
	private void setEvent(){
		btn_back.setOnClickListener(this);
		btn_opr.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_option:
			// Makes sure the storage directory exists and creates a timestamped jpg, then hands it
			// to the popup so a capture can be saved there.
			FileUtils fileUtil = new FileUtils(this);
			PopWindowUtil popuUtil = new PopWindowUtil(this);
			String path = fileUtil.getStorageDirectory();
			if (!FileUtils.checkSaveLocationExists()) {
				FileUtils.createDirectory(path);
			}
			tempFile = FileUtils.createFile(path, "UI_"
					+ System.currentTimeMillis() + ".jpg");
			popuUtil.show(btn_back, tempFile, true);
			break;
		}
	}
	
	/**
	 * Rebuilds imgs from scratch on each call, so it also serves as the refresh after an upload or
	 * delete. On error the list and the button stay as they were.
	 */
	void requestUserPic(){
		LoadingDialogUtil.show(this);
		String url = "http://www.service.example/wss/?m=user&a=getPicInfo&uid=" + myapp.getUid();
		JsonArrayRequest jar = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {

			@Override
			public void onResponse(JSONArray response) {
				LoadingDialogUtil.dismiss();
					LogUtil.log(response.toString());
					imgs.clear();
					for (int i = 0; i < response.length(); i++) {
						JSONObject obj = response.optJSONObject(i);
						imgs.add(new Image(obj));
					}
					adapter.notifyDataSetChanged();
					// At most three pictures can be uploaded
					if(imgs.size()<3){
						btn_opr.setVisibility(View.VISIBLE);
					}else{
						btn_opr.setVisibility(View.INVISIBLE);
					}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				LoadingDialogUtil.dismiss();
			}
		});
		
		myapp.getRequestQueue().add(jar);
	}
	
	@Override    
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {    
	  super.onActivityResult(requestCode, resultCode, data);    
	  // Cancelled results are ignored, leaving tempFile unchanged.
	  if (resultCode != RESULT_OK)     
	   return;    
	        
	  switch (requestCode) {    
		  case CAMERA:    
			  // The camera wrote into tempFile, which is cropped in place.
			  startPhotoZoom(Uri.fromFile(tempFile));    
			  break;    
		  case SDCARD:
			   // A gallery pick returns a content Uri; its DATA column is read to get a file path
			   // for the crop intent.
			   Uri selectedImage = data.getData();
			   String[] filePathColumns = {MediaStore.Images.Media.DATA};
			   Cursor c = getContentResolver().query(selectedImage, filePathColumns, null, null, null);
			   c.moveToFirst();
			   int columnIndex = c.getColumnIndex(filePathColumns[0]);
			   String picturePath = c.getString(columnIndex);
			   c.close();   
			   startPhotoZoom(Uri.fromFile(new File(picturePath)));    
			   break;    
		  case CROP: 
			   // The upload runs on UploadThread, and the dialog shown here is dismissed by
			   // `handler`.
			   if(Uri.fromFile(tempFile) != null){
				   LoadingDialogUtil.show(this);
				   new UploadThread().start();
			   }
			  break;    
	  }    
	 }
	
		/**
		 * Requests a 1:1 crop scaled to 600x600 pixels. The output is always tempFile, so the
		 * upload reads the cropped image.
		 */
		public void startPhotoZoom(Uri uri) {    
			   Intent intent = new Intent("com.android.camera.action.CROP");    
			   intent.setDataAndType(uri, "image/*");
			   
			   intent.putExtra("crop", "true");    
			   intent.putExtra("aspectX", 1);    
			   intent.putExtra("aspectY", 1);    
			   intent.putExtra("outputX", 600);    
			   intent.putExtra("outputY", 600);    
			   
			   // The cropped image is written to tempFile, never over a picked gallery photo
			   intent.putExtra("return-data", false);
			   intent.putExtra("output",Uri.fromFile(tempFile));
			   startActivityForResult(intent, CROP);    
			 }    
		
		/**
		 * Sends the same fields as UploadThread through Volley; getParams encodes the image when
		 * Volley builds the request body.
		 */
		void upload(){
			LoadingDialogUtil.show(this);
    		StringRequest sr = new StringRequest(Request.Method.POST, "http://www.service.example/wss/", new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					LoadingDialogUtil.dismiss();
					LogUtil.log(response);
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(response);
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), "图片上传失败", 1000).show();
						return;
					}
					// Only a parsed reply whose RESULT is true counts as success; success
					// refreshes the grid.
					if(jsonObject!=null&&jsonObject.optBoolean("RESULT")){
						Toast.makeText(getApplicationContext(), "图片上传成功", 1000).show();
						setResult(RESULT_OK);
						requestUserPic();
					}else{
						Toast.makeText(getApplicationContext(), "图片上传失败", 1000).show();
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					LoadingDialogUtil.dismiss();
					Toast.makeText(getApplicationContext(), "网络异常", 1000).show();
				}
			}){
				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {
					Map<String, String> params = new HashMap<String,String>();
					params.put("m", "user");
					params.put("a", "editUserinfo");
					params.put("uid", myapp.getUid());
					params.put("picdata[0]",
							FileUtils.imageToBase64String(tempFile.getPath()));
					return params;
				}
    			
    		};
			myapp.getRequestQueue().add(sr);
    	}

	/**
	 * Deletes one picture by its image id for the current uid. On success the list reloads, which
	 * can show the upload button again.
	 */
	void delHeadPic(String imgid){
		LoadingDialogUtil.show(this);
		String url = "http://www.service.example/wss/?m=user&a=delheadpic&uid="+myapp.getUid()+"&id=" + imgid ;
		JsonObjectRequest jor = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				LoadingDialogUtil.dismiss();
				boolean result = response.optBoolean("RESULT");
				if (result) {
					setResult(RESULT_OK);
					requestUserPic();
				}else{
					Toast.makeText(getApplicationContext(), "删除失败,请重试", 1000)
							.show();
				}
			}

		}, new Response.ErrorListener(){

			@Override
			public void onErrorResponse(VolleyError error) {
				LoadingDialogUtil.dismiss();
				Toast.makeText(getApplicationContext(), "网络错误,请重试", 1000)
						.show();
			}});
		
		myapp.getRequestQueue().add(jor);
	}
	
	/**
	 * Encodes the cropped file and posts it off the UI thread. It sends 1 to `handler` only when
	 * the reply parses and RESULT is true; otherwise it sends 0.
	 */
	class UploadThread extends Thread{
		@Override
		public void run() {
			String url = "http://www.service.example/wss/";
			List<NameValuePair> pair = new ArrayList<NameValuePair>();
			pair.add(new BasicNameValuePair("m", "user"));
			pair.add(new BasicNameValuePair("a", "editUserinfo"));
			pair.add(new BasicNameValuePair("uid", myapp.getUid()));
			pair.add(new BasicNameValuePair("picdata[0]",FileUtils.imageToBase64String(tempFile.getPath())));
			String result = null;
			try {
				result = NetUtil.requestByPost(url, pair);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			JSONObject jsonObject = null;
			try {
				// After a network exception result is still null, which falls through to the
				// failure message instead of throwing.
				jsonObject = result == null ? null : new JSONObject(result);
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(0);
				return;
			}
			if(jsonObject!=null&&jsonObject.optBoolean("RESULT")){
				handler.sendEmptyMessage(1);
			}else{
				handler.sendEmptyMessage(0);
			}
		}
	}
	

	/**
	 * Created on the UI thread, so toasts, setResult and the reload run there. It dismisses the
	 * dialog for both outcomes.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			LoadingDialogUtil.dismiss();
			switch(msg.what){
			case 0:
				Toast.makeText(getApplicationContext(), "图片上传失败", 1000).show();
				break;
			case 1:
				Toast.makeText(getApplicationContext(), "图片上传成功", 1000).show();
				setResult(RESULT_OK);
				requestUserPic();
				break;
			}
			
		};
	};
	
	
	
	class PicAdapter extends BaseAdapter {
		ImageLoader imgLoader;
		public PicAdapter() {
			// Shares the app request queue, with BitmapCache as the in-memory bitmap cache.
			imgLoader = new ImageLoader(myapp.getRequestQueue(),new BitmapCache());
		}

		@Override
		public int getCount() {
			return imgs.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Inflates a new cell on every call, sized h by h, with the check mark hidden and the
			// delete icon shown.
			View view = getLayoutInflater().inflate(R.layout.user_icon_layout, null);
			RoundedImageView img = (RoundedImageView) view.findViewById(R.id.img);
			img.setLayoutParams(new RelativeLayout.LayoutParams(h, h));
			ImageView imgcheck = (ImageView) view.findViewById(R.id.img_checked);
			imgcheck.setVisibility(View.GONE);
			ImageView imgdel = (ImageView) view.findViewById(R.id.img_delete);
			imgdel.setVisibility(View.VISIBLE);
			ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(img,
	                R.drawable.ic_user_default,R.drawable.ic_user_default);
	        imgLoader.get(imgs.get(position).getPic(), imageListener);
	        imgdel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Reads imgs at click time, using the position captured when the cell was
					// built.
					delHeadPic(imgs.get(position).getId());
				}
			});
			return view;
		}

	}

}
