/*
 * Shows one picture template, either from the main list (mode 1) or from the favorites (mode 4),
 * and lets the user frame a photo with it, then share or save the result. Tapping OK broadcasts
 * the template's details inside the app, shows a looping progress animation, and waits for a
 * finish broadcast whose RESULT decides whether the buttons turn into Share and Save. A background
 * thread downloads a template icon to add it as a favorite, and the activity keeps that favorite
 * in three parallel static lists on MainActivity. All view changes go through one Handler, keyed
 * by small integer codes, so that work off the UI thread never touches views directly.
 */
package com.fenririo.lovely.frame;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.startapp.android.publish.StartAppAd;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;

/**
 * The Handler is an anonymous inner class that holds this activity; the annotation silences the
 * lint warning about that.
 */
@SuppressLint("HandlerLeak")
public class PicActivity extends Activity {
	private static final String APP_MARKET = "https://play.google.com/store/apps/details?id=com.fenririo.lovely.frame";
	
	private static final String ACTION = "com.fenririo.lovely.frame.action.NEW_FILE";
	private static final String ACTION_FINISH = "com.fenririo.lovely.frame.action.UPLOAD_FINISH";
	private static final String ACTION_NEW_WHO = "1";
	private static final String ACTION_POPULAR_WHO = "2";
	private static final String ACTION_ALL_WHO = "3";
	private static final String ACTION_FAVO_WHO = "4";
	
	
	/**
	 * Favorite icons are stored here as the MD5 hex of the template link plus ".png", and the
	 * file's presence marks a template as a favorite.
	 */
	static final String PATH = "/data/data/com.fenririo.lovely.frame/files/";
	/**
	 * Static, so the alternation in startAds carries over between instances of this activity for
	 * as long as the process lives.
	 */
	private static boolean ADS_FLAG = true;	
	
	ImageView upload_image;
	Button btnOKorShare;
	Button btnCancelorSave;
	String pic_path;
	TextView title;
	Button add;
	/**
	 * Mode read from the NUM extra: 1 selects the TipWebView and MainActivity.list data, 4 the
	 * FavoWebView and favorites data; any other value leaves most actions doing nothing.
	 */
	int num;
	/**
	 * Becomes true only after a successful finish broadcast and chooses what the two buttons do.
	 */
	boolean framed;
	private AnimationDrawable animationDrawable;
	private ImageView progressView;
	private InterstitialAd interstitial;
	
	private StartAppAd startAppAd = new StartAppAd(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pic);
		upload_image = findViewById(R.id.upload_image);
		framed = false;
		
		add = findViewById(R.id.add);
		add.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// In mode 1 the button offers to add the template as a favorite; in mode 4 it
				// offers to delete the shown favorite.
				if(num==1){
					new AlertDialog.Builder(PicActivity.this)
					.setTitle("Add this template to favorite ?")
					.setNegativeButton("NO",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									
								}
								
							})
					.setPositiveButton("YES",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The network download never runs on the UI thread.
									new addFavo().start();
								}
								
							}).show();
				}else if(num==4){
					new AlertDialog.Builder(PicActivity.this)
					.setIcon(R.drawable.tips).setTitle(" Tips")
					.setMessage(" Delete this template ?")
					.setNegativeButton("NO",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									
								}
								
							})
					.setPositiveButton("YES",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The icon file goes first, then the same index is removed
									// from all three lists so they stay aligned.
									deleteFilePath(MainActivity.favo_list.get(FavoActivity.num));
									MainActivity.favo_list.remove(FavoActivity.num);
									MainActivity.favo_listName.remove(FavoActivity.num);
									MainActivity.favo_listHttp.remove(FavoActivity.num);
									// FavoActivity.num now names the next favorite, which must not be
									// deleted by a second tap.
									add.setVisibility(View.INVISIBLE);
								}
								
							}).show();
				}
				
			}

		});
		
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			num = extras.getInt("NUM");
			if (num == 1) {
				upload_image.setImageBitmap(TipWebView.image);
				// An icon file already on disk means the template is a favorite, so the add button
				// is hidden.
				File file = new File(PATH + getStringMD5(MainActivity.list.get(MainActivity.num))+ ".png");
				if (file.exists()) {
					add.setVisibility(View.INVISIBLE);
				}else {
					add.setVisibility(View.VISIBLE);
				}
				title = findViewById(R.id.name3);
				title.setText(MainActivity.listName.get(MainActivity.num));
			} else if (num == 4) {
				upload_image.setImageBitmap(FavoWebView.image);
				add.setVisibility(View.VISIBLE);
				title = findViewById(R.id.name3);
				title.setText("Favorite>"+MainActivity.favo_listName.get(FavoActivity.num));		
			} 
		}

		btnOKorShare = findViewById(R.id.upload_OK);
		btnOKorShare.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// framed stays false until the upload-finish broadcast reports success. After that
				// the two buttons act as Share and Save instead of OK and Cancel.
				if (framed) {
					// Code 2 shares through the handler; code 0 below hides the buttons and starts
					// the progress animation before the request is broadcast.
					sendAnMessage(2);
				} else {
					sendAnMessage(0);
					addFileToUploadService();
				}
			}
		});
		btnCancelorSave = findViewById(R.id.upload_Cancel);
		btnCancelorSave.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				if (framed) {
					sendAnMessage(3);
				} else {
					finish();
				}

			}
		});

		IntentFilter filter = new IntentFilter(ACTION_FINISH);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From Android 13 on, the receiver must state its export flag; not exported means only
			// this app's broadcasts reach it.
			registerReceiver(UploadList, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(UploadList, filter);
		}
		progressView = findViewById(R.id.imageview1);
		progressView.setVisibility(View.INVISIBLE);
		animationDrawable = new AnimationDrawable();
		// Loads drawables progress_1 to progress_8 by name at 100 ms each, so one loop of the
		// animation lasts 800 ms.
		for (int i = 1; i <= 8; i++) {
			int id = getResources().getIdentifier("progress_" + i,
					"drawable", getPackageName());
			animationDrawable.addFrame(getResources().getDrawable(id), 100);
		}
		animationDrawable.setOneShot(false);
		progressView.setImageDrawable(animationDrawable);

		pic_path = Environment.getExternalStorageDirectory().getPath()
				+ "/Pictrue" + "/";

		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

		/**
		 * Set the AdListener .
		 */
		interstitial.setAdListener(new AdListener() {
			public void onAdLoaded() {
				
			}

			public void onAdFailedToLoad(int errorCode) {
			}
		});

		AdRequest adRequest2 = new AdRequest.Builder().build();

		/**
		 * Load the interstitial ad.
		 */
		interstitial.loadAd(adRequest2);
		AdView adView = findViewById(R.id.adview33);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	
	public void displayInterstitial() {
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		startAppAd.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		startAppAd.onResume();
	}
	
	/**
	 * Alternates on each upload: the first call shows the interstitial only if it has loaded, the
	 * next calls the StartApp back-press ad, and so on.
	 */
	private void startAds() {
		if (ADS_FLAG) {
			ADS_FLAG = false;
			displayInterstitial();
		} else {
			startAppAd.onBackPressed();
			ADS_FLAG = true;
		}
		
		
	}

	
	private void share() {
		shareLink();
	}

	/**
	 * Names the file by the current millisecond count, so two saves in the same millisecond would
	 * share a name; both modes save UploadFileService.image.
	 */
	private void save() {
		String name = Long.toString(System.currentTimeMillis());

		if (num == 1) {
			try {
				saveImageFile(UploadFileService.image, name);

				// The media scanner is asked to scan the saved picture so it shows up in galleries.
				MediaScannerConnection.scanFile(this, new String[] { pic_path + name + ".jpg" }, null, null);
				Toast.makeText(getApplicationContext(),
						"Save Success: " + pic_path, Toast.LENGTH_LONG).show();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "Save Fail",
						Toast.LENGTH_SHORT).show();
			}
		}else if (num == 4) {
			try {
				saveImageFile(UploadFileService.image, name);

				MediaScannerConnection.scanFile(this, new String[] { pic_path + name + ".jpg" }, null, null);
				Toast.makeText(getApplicationContext(),
						"Save Success: " + pic_path, Toast.LENGTH_LONG).show();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "Save Fail",
						Toast.LENGTH_SHORT).show();
			}
		}
		
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; leaving it out would leak the receiver once the
		// activity is destroyed.
		unregisterReceiver(UploadList);
		super.onDestroy();
	}

	/**
	 * The shared text is the framed picture's link, three line breaks, then the store page link.
	 */
	private void shareLink() {
		if (num == 1) {
			try {
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, TipWebView.pic_save_http
						+ "\n\n\n"+APP_MARKET);
				startActivity(Intent.createChooser(intent, "Share"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (num == 4) {
			try {
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, FavoWebView.pic_save_http
						+ "\n\n\n"+APP_MARKET);
				startActivity(Intent.createChooser(intent, "Share"));

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * mkdir creates only the last directory level, so the parent storage directory must already
	 * exist.
	 */
	private void saveImageFile(Bitmap bmp, String fileName) throws IOException {
		File dirFile = new File(pic_path);
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}
		File myFile = new File(pic_path + fileName + ".jpg");
		// Quality 100 is the highest JPEG setting. The stream is closed whether or not writing
		// succeeds.
		try (BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(myFile))) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
		}
	}

	/**
	 * Writes a PNG into the app's files directory; any failure deletes the partial file and
	 * rethrows so the caller can report it.
	 */
	private void saveUrlImageFile(Bitmap bmp, String fileName)
			throws Exception {
		File myFile = new File(PATH + fileName + ".png");
		try (BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(myFile))) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
			bos.flush();
		} catch (Exception e) {
			// An icon file marks its template a favorite, so one that could not be written goes.
			myFile.delete();
			throw e;
		}
	}
	
	/**
	 * Errors are swallowed, so a failed delete still lets the caller remove the list entries.
	 */
	private void deleteFilePath(String path) {
		try {
			File file = new File(path);
			if (file.exists() || file.isFile()) {
				file.delete();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Handles the upload-finish broadcast: RESULT "YES" with NUMBER 1 or 4 copies the framed image
	 * and its links from UploadFileService into the matching web-view class, relabels the buttons
	 * and hides the progress; "YES" with any other NUMBER changes nothing, and any other RESULT
	 * restores the buttons with a toast.
	 */
	private final BroadcastReceiver UploadList = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String result = intent.getStringExtra("RESULT");
			int number = intent.getIntExtra("NUMBER", 0);
			if (result.equals("YES")) {
				if (number == 1) {
					framed = true;
					btnOKorShare.setText("Share");
					btnCancelorSave.setText("Save");
					sendAnMessage(1);
					TipWebView.image = UploadFileService.image;
					upload_image.setImageBitmap(UploadFileService.image);

					TipWebView.pic_save_http = UploadFileService.pic_save_http;
					TipWebView.pic_more_http = UploadFileService.pic_more_http;
				} else if (number == 4) {
					framed = true;
					btnOKorShare.setText("Share");
					btnCancelorSave.setText("Save");
					sendAnMessage(1);

					FavoWebView.image = UploadFileService.image;
					upload_image.setImageBitmap(UploadFileService.image);

					FavoWebView.pic_save_http = UploadFileService.pic_save_http;
					FavoWebView.pic_more_http = UploadFileService.pic_more_http;
				} 
			} else {
				framed = false;

				Toast.makeText(PicActivity.this,
						"The photo can not recognized, please select another one!", Toast.LENGTH_LONG).show();

				sendAnMessage(-1);
			}
		}
	};

	/**
	 * Sends the template's title, link, path and tag with a WHO code ("1" for mode 1, "4" for mode
	 * 4), limited to this app's package.
	 */
	private void addFileToUploadService() {
		if (num == 1) {
			Intent intentAddFile = new Intent(ACTION);
			intentAddFile.putExtra("TITLE", TipWebView.pic_title);
			intentAddFile.putExtra("URL", TipWebView.pic_http);
			intentAddFile.putExtra("ADDFILEPATH", TipWebView.path);
			intentAddFile.putExtra("TAG", TipWebView.pic_tag);
			intentAddFile.putExtra("WHO", ACTION_NEW_WHO);
			intentAddFile.setPackage(getPackageName());
			sendBroadcast(intentAddFile);
		} else if (num == 4) {
			Intent intentAddFile = new Intent(ACTION);
			intentAddFile.putExtra("TITLE", FavoWebView.pic_title);
			intentAddFile.putExtra("URL", FavoWebView.pic_http);
			intentAddFile.putExtra("ADDFILEPATH", FavoWebView.path);
			intentAddFile.putExtra("TAG", FavoWebView.pic_tag);
			intentAddFile.putExtra("WHO", ACTION_FAVO_WHO);
			intentAddFile.setPackage(getPackageName());
			sendBroadcast(intentAddFile);
		} 
	}

	/**
	 * Created while the activity is constructed on the main thread, so its messages run there;
	 * codes -1 and 1 restore the buttons, 0 starts progress, 2 shares, 3 saves, -2 hides the add
	 * button, -3 reports a failed add.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {		
			case -1:
				btnOKorShare.setVisibility(View.VISIBLE);
				btnCancelorSave.setVisibility(View.VISIBLE);
				progressView.setVisibility(View.INVISIBLE);
				animationDrawable.stop();
				break;
			case 0:
				startAds();
				btnOKorShare.setVisibility(View.INVISIBLE);
				btnCancelorSave.setVisibility(View.INVISIBLE);
				progressView.setVisibility(View.VISIBLE);
				animationDrawable.start();
				break;
			case 1:
				btnOKorShare.setVisibility(View.VISIBLE);
				btnCancelorSave.setVisibility(View.VISIBLE);
				progressView.setVisibility(View.INVISIBLE);
				animationDrawable.stop();
				break;
			case 2:
				share();
				break;
			case 3:
				save();
				break;	
			case -2:
				add.setVisibility(View.INVISIBLE);
				break;
			case -3:
				Toast.makeText(getApplicationContext(), "Add Fail",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Safe to call from the addFavo thread because the message is only queued; the view work
	 * happens later in handleMessage.
	 */
	private void sendAnMessage(int what) {
		Message msg = new Message();
		msg.what = what;
		handler.sendMessage(msg);
	}
	
	
	/**
	 * Downloads the current template's image, saves it as the favorite icon, then appends the icon
	 * path, name and link to the three favorite lists in that order; success posts -2 and any
	 * failure posts -3, so a null decoded bitmap also ends as -3.
	 */
	private class addFavo extends Thread {
		public void run() {
			String icon_name = PATH + getStringMD5(MainActivity.list.get(MainActivity.num)) + ".png";
			try {
				InputStream in = new URL(MainActivity.list.get(MainActivity.num)).openStream();
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();

				saveUrlImageFile(bitmap, getStringMD5(MainActivity.list.get(MainActivity.num)));
				MainActivity.favo_list.add(icon_name);
				MainActivity.favo_listName.add(MainActivity.listName.get(MainActivity.num));
				MainActivity.favo_listHttp.add(MainActivity.listHttp.get(MainActivity.num));
				sendAnMessage(-2);
			} catch (MalformedURLException e) {
				sendAnMessage(-3);
			} catch (Exception e) {
				sendAnMessage(-3);
			}
		}
	}

	
	/**
	 * Returns 32 lowercase hex characters for the MD5 of the string's bytes in the platform
	 * charset; a null input makes the copy throw, so null comes back.
	 */
	static String getStringMD5(String str) {
		String encode_Str = null;
		try {
			encode_Str = new String(str);
			MessageDigest md = MessageDigest.getInstance("MD5");
			encode_Str = bytesToString(md.digest(encode_Str.getBytes()));
		} catch (Exception e) {
		}

		return encode_Str;
	}

	private static String bytesToString(byte[] data) {
		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };

		char[] temp = new char[data.length * 2];

		for (int i = 0; i < data.length; ++i) {
			byte b = data[i];

			// The byte widens to an int with its sign, so the mask is needed: for 0xAB (-85), -85
			// >>> 4 is 0x0FFFFFFA, masked to 0xA giving 'a', and -85 & 0x0f is 0xB giving 'b', so
			// "ab".
			temp[i * 2] = hexDigits[b >>> 4 & 0x0f];
			temp[i * 2 + 1] = hexDigits[b & 0x0f];
		}

		return new String(temp);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While the upload is in progress the activity stays open, so the finish broadcast
			// still finds its views.
			if (progressView.getVisibility() != View.VISIBLE) {
				finish();
				return true;
			}
			// Back is swallowed while the progress animation is showing
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

}
