/*
 * Runs a background Android service that queues upload requests arriving as broadcasts and uploads
 * each file over HTTP POST on one worker thread. The receiver turns each intent's extras into a
 * map, appends it to the shared static list `data` and notifies; the worker reads the head item
 * without removing it and copies its fields into instance fields through getInfo. uploadFile then
 * asks the server how much it already has, sends the rest in chunks through sendFile and publishes
 * through sendWeb. When the upload ends, the head is removed and a finish broadcast reports YES or
 * NO with the item's WHO number. `data` is guarded by its own monitor, while the per-upload fields
 * are written and read only on the worker.
 */
package com.fenririo.lovely.frame;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

@SuppressLint("HandlerLeak") 
public class UploadFileService extends Service{
	
	/**
	 * Broadcast this service listens for to enqueue a file; the extras read are ADDFILEPATH,
	 * TITLE, URL, TAG and WHO.
	 */
	private static final String ACTION = "com.fenririo.lovely.frame.action.NEW_FILE";
	/**
	 * Broadcast sent when an item finishes, carrying RESULT ("YES" or "NO") and NUMBER (the item's
	 * WHO parsed as an int).
	 */
	private static final String ACTION_FINISH = "com.fenririo.lovely.frame.action.UPLOAD_FINISH";
	private HandleThread thread;
	private String userName;
	private String passWord;
	private String fileInfo;
	private String fileName;
	private String fileSize;
	private String path = null;
	private String title;
	private String tag;
	private String webUrl = null;
	private String who;
	/**
	 * Results of the most recent successful publish: PIC_URL and TX_ID from the upload_web reply.
	 */
	public static String pic_save_http;
	public static String pic_more_http;
	/**
	 * Preview downloaded from pic_save_http after a success, or null after a failure.
	 */
	public static Bitmap image;
	/**
	 * Upload queue shared by the receiver and the worker; every access is synchronized on the
	 * list, and index 0 is the item currently being uploaded.
	 */
	public static List<Map<String,Object>> data = new ArrayList<Map<String,Object>>();
	@Override
    public IBinder onBind(Intent intent) {
        return null;
    }
	@Override
	public void onCreate(){
		super.onCreate();
		IntentFilter filter = new IntentFilter(ACTION);
		// The receiver is registered before the worker starts; items arriving early simply wait in
		// the queue.
		registerReceiver(UploadReceiver,filter);
		thread = new HandleThread();
		thread.start();
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		unregisterReceiver(UploadReceiver);
		// requestExit clears the run flag and wakes the worker; an upload already in progress
		// finishes before the loop sees the flag.
		thread.requestExit();
	}
	private final BroadcastReceiver UploadReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			Map<String,Object> item = new HashMap<String,Object>();
			String path = intent.getStringExtra("ADDFILEPATH");
			String title = intent.getStringExtra("TITLE");
			String url = intent.getStringExtra("URL");
			String tag = intent.getStringExtra("TAG");
			String who = intent.getStringExtra("WHO");
			int pointer = 0;
			item.put("ADDFILEPATH",path);
	        item.put("TITLE",title);
	        item.put("URL",url);
	        item.put("TAG",tag);
	        item.put("WHO",who);
	        // The stored POINTER starts at 0; the resume offset actually used comes from the
	        // server's UPLOAD_SIZE reply in uploadFile.
	        item.put("POINTER",pointer);
	        synchronized(data){
	        	data.add(item);
	        	// Wakes the worker if it is blocked in data.wait() on an empty queue.
	        	data.notify();
	        }
		}
	};
	Handler handler=new Handler(){  
        @Override  
        public void handleMessage(Message msg) {  
        	switch(msg.what)
        	{
        	   default:
        	      break;
        	}
        }
	};
	private class HandleThread extends Thread{
		private boolean bRun = true;
		private Map<String,Object> cache = null;
		public void requestExit(){
            bRun = false;
            synchronized(data){
            	data.notify();
            }
        }
		public void run(){
			while(bRun){
	            synchronized(data){
	                if(data.size() <= 0){
	                    try{
	                        data.wait();    
	                    }catch(InterruptedException e){
	                    	
	                        Log.d("data","data.wait");
	                    	
	                    }
	                    // Re-tests bRun and the queue size after any wake-up, so the notify from
	                    // requestExit ends the loop.
	                    continue;
	                }
	                // the item stays queued until its upload has finished
	                cache = data.get(0);
	            }
	            // The upload runs outside the lock so the receiver can keep enqueueing during a
	            // long transfer.
	            if(null != cache){
	            	initFileInfo(cache);
	                startUploadFile();
	                cache = null;
	            }
	        }
		}
	}
	private void initFileInfo(Map<String,Object> cache){	
		getInfo(cache);	
	}
	private void getInfo(Map<String,Object> cache){
		// Copies the item into the instance fields that uploadFile, sendFile and sendWeb read.
		path = (String)cache.get("ADDFILEPATH");
		title = (String)cache.get("TITLE");
		webUrl = (String)cache.get("URL");
		tag = (String)cache.get("TAG");
		who = (String)cache.get("WHO");
		if(path != null){
			File f = new File(path);
	        fileName = f.getName();
			// fileSize is the byte length as a decimal string and fileInfo the last-modified time
			// in milliseconds; File returns 0 for both when the file does not exist.
			fileSize = Long.toString(f.length());
			fileInfo = Long.toString(f.lastModified());
		}
		else{
			fileName = null;
			fileSize = null;
			fileInfo = null;
		}
	}
	private void startUploadFile(){
		// uploadFile returns 1 for success or -1 for failure; either way the head is removed so
		// the next item can start.
		int res = uploadFile();
    	if(res == 1){
    		synchronized(data){
    			data.remove(0);
    		}
    		image = getPictrue(pic_save_http);
			// WHO must be a decimal integer string, because Integer.parseInt throws on anything
			// else and would end the worker thread.
			noticeUploadList(Integer.parseInt(who),"YES");
    	}
	   else if(res == -1){
		    synchronized(data){
    			data.remove(0);
    		}
		    image = null;
			noticeUploadList(Integer.parseInt(who),"NO");
	   }			
	}
	private int uploadFile(){
		int flag = 0;
		// query_file request: URL-encoded fields ending in CRLF, with the Command-Length header
		// holding the text length. For a reply "RES=1&STAT=0", indexOf("RES") is 0 and charAt(4)
		// is '1', and "STAT=" puts the status at +5.
		String query = "VER=2.0&CMD=query_file&UID="+encode(userName)+"&PS="+encode(passWord)+"&FILE_NAME="+encode(fileName)+"&FILE_SIZE="+encode(fileSize)+"&FILE_INFO="+encode(fileInfo)+"\r\n";
		String commandLength = Integer.toString(query.length());
		byte [] post = query.getBytes();
		String res = post(webUrl,post,commandLength);
		if(res!=null){
			int buf1 = res.indexOf("RES");
			char des1 = res.charAt(buf1+4);
			if( des1 == '1'){ 
				int buf2 = res.indexOf("STAT");
				char des2 = res.charAt(buf2+5);
				if(des2 == '0') {
					int pointer = 0;
					if(sendFile(pointer)) flag = 1;
					else  flag = -1;
				}
				else{
					// resume a partial upload from the size the server already has
					int buf3 = res.indexOf("UPLOAD_SIZE");
					// "UPLOAD_SIZE=" is 12 characters, and the last two characters of the reply
					// are dropped; a reply ending "UPLOAD_SIZE=4000\r\n" gives "4000".
					String des3 = res.substring(buf3+12, res.length()-2);
					int pointer = Integer.parseInt(des3);
					if(pointer < Integer.parseInt(fileSize)){
						if(sendFile(pointer)) flag = 1;
						else  flag = -1;
					}
					else{
						// The server already holds the whole file, so no chunks are sent and it
						// goes straight to publishing.
						if(sendWeb()) flag = 1;
						else  flag = -1;
					}
				}
			}
			else flag = -1;
		}
		else  flag = -1;
		return flag;
	}
	private boolean sendWeb(){
		boolean flag = false;   
		// upload_web publishes the uploaded file, sending title as both TITLE and DESC. FILE_INFO
		// is the millisecond string and is not encoded.
		String postToWeb = "VER=2.0&CMD=upload_web&MICAT_UID=&MICAT_PS=&P_ID=&UID=&PS=&TAG="+encode(tag)+"&TITLE="+encode(title)+
		                   "&DESC="+encode(title)+"&ITEM_ID=mobile&FILE_NUM=1&FILE_NAME="+encode(fileName)+"&FILE_INFO="+fileInfo+"\r\n";
		byte [] post = postToWeb.getBytes();
		String commandLength = Integer.toString(postToWeb.length());
		String res = post(webUrl,post,commandLength);
		if(res!=null){
			int buf1 = res.indexOf("RES");
			char des1 = res.charAt(buf1+4);
			if(des1 == '1'){
				// The reply is split on '&': field 3 holds PIC_URL and field 4 holds TX_ID. For
				// "RES=1&a&b&PIC_URL=x&TX_ID=y", split[3] is "PIC_URL=x" and substring(index1+8)
				// gives "x".
				String[] split=res.split("&");
				int index1 = (split[3]).indexOf("PIC_URL=");
				pic_save_http = split[3].substring(index1+8);
				int index2 = (split[4]).indexOf("TX_ID=");
				pic_more_http = split[4].substring(index2+6);
				flag = true;
			}
		}	
	    return flag;
	}
	
	/**
	 * Sends the file from pointer as one POST per chunk of up to 2000 bytes: a text header with
	 * FILE_POS and LEN plus CRLF, followed by the raw bytes. Command-Length covers only the
	 * header. Starting at 0, a 4500-byte file goes out as (0,2000), (2000,2000) and (4000,500).
	 */
	private boolean sendFile(int pointer){
		boolean returnFlag = true;
		int n = 0;
		String postHead = "VER=2.0&CMD=send_file&UID="+encode(userName)+"&PS="+encode(passWord)+"&FILE_NAME="+encode(fileName)+"&FILE_INFO="+encode(fileInfo)+"&FILE_SIZE="+encode(fileSize);
		String end = "\r\n";
		int bufferSize = 2000;
		byte[] buffer = new byte[bufferSize];
		boolean flag = false;
        try (FileInputStream fis = new FileInputStream(path)) {
            fis.skip(pointer);
            while ((n = fis.read(buffer, 0, bufferSize)) != -1)
            {
            	String filePos = Integer.toString(pointer);
            	String len = Integer.toString(n);
            	// FILE_POS was captured before this increment, so it marks the chunk's start
            	// offset.
            	pointer += n;
            	String post = postHead+'&'+"FILE_POS="+filePos+'&'+"LEN="+len+end;
            	// Length of the header text only, which tells the receiver where the binary
            	// payload begins.
            	String commandLength = Integer.toString(post.length());
            	byte [] tmp =   post.getBytes();  	
            	byte [] content = new byte[tmp.length+n];
            	System.arraycopy(tmp, 0, content, 0, tmp.length);
            	System.arraycopy(buffer, 0, content, tmp.length, n);
            	String res = post(webUrl,content,commandLength);
            	if(res!=null){
            	    int buf1 = res.indexOf("RES");
        			char des1 = res.charAt(buf1+4);
        			if(des1 != '1'){
        				returnFlag = false;
        				break;
        			}
    			}
            	else{
            		returnFlag = false;
            		break;
            	}
            }
            // A rejected or failed chunk stops the transfer without publishing.
            if(!returnFlag) return false;
        } catch (Exception e) {
            // Any exception, such as a missing file, returns false.
            return flag;
        }
        // Publishing runs only after every chunk is accepted and the stream is closed.
        if(sendWeb()) flag = true;
        return flag;
	}
	

	/**
	 * Sends one POST with a fresh client, 20-second connect and read timeouts and a
	 * stale-connection check. It returns the URL-decoded body only for status 200; any other
	 * status or any exception returns null, which callers treat as failure.
	 */
	private String post(String uri, byte[] post, String commandLength)
    {
        String strResult = new String();
        HttpParams params = new BasicHttpParams();
        params.setIntParameter(HttpConnectionParams.SO_TIMEOUT, 20000).
        			setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 20000).
        			setBooleanParameter(HttpConnectionParams.STALE_CONNECTION_CHECK, true);
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpPost httpRequest = new HttpPost(uri);
        httpclient.setParams(params);
        String des = null;
        try {
        	ByteArrayEntity reqEntity = new ByteArrayEntity(post);           
        	httpRequest.setHeader("Command-Length", commandLength);
        	httpRequest.setEntity(reqEntity);
            // 取得HTTP response  
            HttpResponse httpResponse = httpclient.execute(httpRequest);  
            // 若状态码为200 ok  
            if (httpResponse.getStatusLine().getStatusCode() == 200) {  
                // 取出响应字符串  
                strResult = EntityUtils.toString(httpResponse.getEntity());
                // Callers parse this decoded text, so values such as PIC_URL reach them already
                // decoded.
                des = Uri.decode(strResult);
            }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }
        catch (Exception e) {  
 
        } 
        // The client is shut down after every call, so no connections are reused between chunks.
        httpclient.getConnectionManager().shutdown();
        return des; 
    }
	private String encode(String src){
		return Uri.encode(src);
	}
	private void noticeUploadList(int who,String result){
    	Intent intent = new Intent(ACTION_FINISH);
    	intent.putExtra("RESULT", result);
    	intent.putExtra("NUMBER",who);
		sendBroadcast(intent);
    }
	/**
	 * Downloads the image bytes with MyHttpGet and decodes them; it returns null when nothing is
	 * fetched or BitmapFactory cannot decode the bytes.
	 */
	private Bitmap getPictrue(String uri){
    	Bitmap res = null;
    	MyHttpGet myHttpGet = new MyHttpGet(uri);
		byte[] bytes = myHttpGet.httpGet();
		if(bytes!=null){
			res = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);			
		}
		return res;
    }
}
