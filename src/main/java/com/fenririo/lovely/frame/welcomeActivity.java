/*
 * Shows a full-screen splash screen, registers for GCM push when the Google services framework
 * package is installed, and on each resume loads the launcher item list. A background thread
 * fetches JSON from URL and fills MainActivity's static list, listName and listHttp in step, one
 * entry of each per item. It then messages the UI-thread handler, which either opens MainActivity
 * or shows a no-network toast; both paths finish this activity.
 */
package com.fenririo.lovely.frame;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak") 
public class welcomeActivity extends Activity {
	
	/**
	 * The reply is a JSON object whose "cont" array holds objects with img, url and name strings.
	 */
	private static final String URL = "http://launcher-data.example/blue/sapp.php?clist=201009,205001,211020,220014,228012,243008,243016&b=0&num=500";
	AsyncTask<Void, Void, Void> mRegisterTask; 
	private setdata s;
	/**
	 * Created on the main thread, so handleMessage runs there: 0 means the lists are ready and -1
	 * means the fetch or the parse failed.
	 */
	Handler handler=new Handler(){  
        @Override  
        public void handleMessage(Message msg) {  
        	switch(msg.what)
        	{
        	   case 0:
        					Intent intent = new Intent(welcomeActivity.this,MainActivity.class);
        					startActivity(intent);
        					welcomeActivity.this.finish();
        			break;
        	   case -1:
        		        Toast.makeText(getApplicationContext(), 
        		                "There is no available network, please check !", Toast.LENGTH_SHORT)
        		         .show();
        		        welcomeActivity.this.finish();
        		   break;
        	}
        }
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so both are set at the start of
		// onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);   
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
		WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		super.onCreate(savedInstanceState);  
		try{
			// These checks throw when the device or manifest lacks GCM support; the exception is
			// swallowed so the splash screen still loads.
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
		}catch(Exception e){
			
		}
		setContentView(R.layout.welcome); 
		
		CheckPackage cp=new CheckPackage();
        if(cp.isInstall("com.google.android.gsf",this))
        {  
        	String regId = GCMRegistrar.getRegistrationId(this);
            // No stored registration id, so a GCM registration is requested; otherwise the
            // existing id is sent to the app's server off the main thread.
            if (regId.equals("")) {
                GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");//apply the device to the GCM server
            } else {
                final Context context = this;  
                mRegisterTask = new AsyncTask<Void, Void, Void>() {  
                    @Override
                    protected Void doInBackground(Void... params) {
                        boolean registered = ServerUtilities.register(context, regId);//register the device to my sever
                        if (!registered) {
                            // If the app's server rejects the id, the device is unregistered from
                            // GCM too.
                            GCMRegistrar.unregister(context);
                        }
                        return null;
                    }
                    @Override
                    protected void onPostExecute(Void result) {
                            // Cleared so onDestroy does not cancel a task that has already
                            // finished.
                            mRegisterTask = null;
                    }

                };
                mRegisterTask.execute(null, null, null);
            }
        }

	}
	@Override
    protected void onResume()
	{
		super.onResume();
		// a fetch still running from an earlier resume fills the lists itself
		if (s == null || !s.isAlive()) {
			s=new setdata();
			s.start();
		}
		
	} 
	@Override
	protected void onDestroy() { 
	 if (mRegisterTask != null) {
         mRegisterTask.cancel(true);
	 }
	 try{
		 GCMRegistrar.onDestroy(this);
	 }catch(Exception e){
	 }
	 super.onDestroy();
	}
	private class setdata extends Thread
	{
		@Override  
	    public void run() {
			// The lists are cleared first so a repeated fetch replaces entries instead of
			// appending duplicates.
			MainActivity.list.clear();//launcher item pictures list
			MainActivity.listName.clear();//launcher item name list
			MainActivity.listHttp.clear();//launcher item http link
			MyHttp myPost=new MyHttp(URL);// http link of launcher information file
			String des = myPost.httpPost();
			if(des!=null)
			{
				try{
					JSONObject jsonObject = new JSONObject(des);
		    	    JSONArray jsonArray	=jsonObject.getJSONArray("cont");
		    	    int num = jsonArray.length();
		    	    for(int j = 0; j < num; j++){
		    		     JSONObject jsonEvents = jsonArray.getJSONObject(j);
		    		     String img = jsonEvents.getString("img");
		    		     String url = jsonEvents.getString("url");
		    		     String name = jsonEvents.getString("name");
		    		     MainActivity.list.add(img);
		    		     MainActivity.listName.add(name);
		    		     MainActivity.listHttp.add(url);
		    	    }    
		    	    Message msg=new Message();
                    msg.what=0;
                    handler.sendMessage(msg);
				}catch(Exception e){
				     Message msg=new Message();
			         msg.what=-1;
			         handler.sendMessage(msg);
				}
			}
			else
			{
				 Message msg=new Message();
		         msg.what=-1;
		         handler.sendMessage(msg);
			}
		}
	}
}
