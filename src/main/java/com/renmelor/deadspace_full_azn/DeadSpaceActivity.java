/*
 * Starts the game activity, chooses how the game content reaches external storage, and swaps to
 * the game's frame layout once content is ready. onCreate runs the save-restoring helper, then
 * onCreateDeadSpaceActivity, which sets up the window and audio, creates Query and calls
 * loadContent, and then Kiwi. loadContent picks the download flow, unpacking of the bundled
 * archive, or an immediate success when neither asset exists. For the first two paths, a
 * GLSurfaceView with SampleRenderer waits for its surface to be created, then starts ContentUnzip
 * or the download activity, and both of them report back through onResult. Each lifecycle override
 * runs the game's own handling and then forwards to Kiwi.
 */
package com.renmelor.deadspace_full_azn;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.renmelor.Query;
import com.renmelor.download.DownloadActivity;
import com.renmelor.download.IDownloadActivity;

import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Chooses between the download flow, when DOWNLOAD_PROPERTIES is bundled, and unpacking the
 * bundled data.zip, then hands over to the game view once onResult(RESULT_OK) arrives.
 */
public class DeadSpaceActivity extends com.ea.blast.MainActivity implements IDownloadActivity {
	/**
	 * Only the existence of this asset is checked; it selects the download flow.
	 */
	public static final String DOWNLOAD_PROPERTIES = "downloadcontent/config.properties";
	public static final String INNER_DATA_ZIP = "data.zip";
	/**
	 * Relative to the card root; ContentUnzip puts "/sdcard" in front of it.
	 */
	public static final String SDCARD_DATA_FOLDER = "/Android/data/com.ea.deadspace_full_azn/files";
	// Free space in megabytes required to unpack data
	public static final int UNPACK_DATA_SIZE = 150;

	/**
	 * Loads the native library when the class is initialized, before any instance exists.
	 */
	static
	{
		System.loadLibrary("DeadSpace");
	}
	
	private static String TAG = "DeadSpace"; 
	private GLSurfaceView glSurfaceView;
	private SampleRenderer renderer;
	private Query query = null;
	private Handler handler;
	
	/**
	 * Set by loadContent on the main thread and read by the renderer on the GL thread to choose
	 * between unpacking and downloading.
	 */
	public static boolean UNZIP = false;
	
	public void onCreateDeadSpaceActivity(Bundle savedInstanceState)
	{		
		handler = new Handler();
		Log.i(TAG,"Build.VERSION.RELEASE="+Build.VERSION.RELEASE);
		Log.i(TAG,"Build.VERSION.SDK="+Build.VERSION.SDK);
		Log.i(TAG,"Build.DEVICE="+Build.DEVICE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestFeature must come before any content view is set, which is why these calls come
		// before super.onCreate and loadContent.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
		getWindow().setAttributes(lp);
		
		super.onCreate(savedInstanceState);
		com.ea.EAAudioCore.AndroidEAAudioCore.Startup();
						
		// Set before loadContent because the posted display runnable builds its view from
		// instance.
		instance = this;
		
		query = new Query(this);
		loadContent();
	}
	
	protected void onDestroyDeadSpaceActivity()
	{	
		com.ea.EAAudioCore.AndroidEAAudioCore.Shutdown();
		super.onDestroy();
	}
	
	protected void onResumeDeadSpaceActivity()
	{	
		super.onResume(); 
		// Applies focus handling again on resume if the window already has focus.
		if(hasWindowFocus())
			onWindowFocusChanged(true);
		
		if(downloadActivity != null)
			downloadActivity.onResume();
		if(glSurfaceView != null)
			glSurfaceView.onResume();
	}
	
	protected void onPauseDeadSpaceActivity()
	{	
		super.onPause();
		if(glSurfaceView != null)
			glSurfaceView.onPause();
	}
	
	/**
	 * Opening and then closing an asset only tests whether it exists: is stays non-null after a
	 * successful open even though it is closed, and stays null when open throws.
	 */
	private void loadContent()
	{
		InputStream is = null;
		try {
			is = this.getAssets().open(DOWNLOAD_PROPERTIES);
			is.close();
		}
		catch(Exception ex){}
		
		if(is == null)
		{
			Log.d(TAG, "'" + DOWNLOAD_PROPERTIES + "' file not found.");
			
			try {
				is = this.getAssets().open(INNER_DATA_ZIP);
				is.close();
			}
			catch(Exception ex){}
			
			if(is == null)
			{
				Log.d(TAG, "'" + INNER_DATA_ZIP + "' resource archive don't exists in apk file.");
				// With neither asset, downloadActivity is null and UNZIP is false, so onResult
				// only runs Overload.check and marks content ready.
				onResult("", RESULT_OK);
			}
			else
			{
				UNZIP = true;
				
				// Runs on the main thread 20 ms later. Both removals may throw, for example when
				// glSurfaceView is still null on the first pass, and those errors are ignored.
				Runnable displayUpdate = new Runnable() 
				{
			 			public void run() 
			 			{
			 				try
			 				{
			 					((ViewGroup)glSurfaceView.getParent()).removeAllViews();
			 				}
			 				catch(Exception e){}
			 				try
			 				{
			 					((ViewGroup)instance.mGLView.getParent()).removeAllViews();
			 				}
			 				catch(Exception e){}
			 				
			 				// Because UNZIP is already true, this view's renderer starts
			 				// ContentUnzip when its surface is created.
			 				glSurfaceView = new GLSurfaceView(instance);
			 				renderer = new SampleRenderer(instance);
			 				glSurfaceView.setRenderer(renderer);
			 				setContentView(glSurfaceView);
			 				
			 				try
			 				{
			 					instance.mGLView.requestFocus();
			 				}
			 				catch(Exception ex){}
			 				
			 				Runnable releaseDisplay = new Runnable()
			 				{
								@Override
								public void run() 
								{
									renderer = null;
									Log.w("DeadSpaceActivity.java", "renderer destroyed...");
								}
			 				};
			 				
			 				// The renderer field is cleared 20 ms later. The view set as content
			 				// keeps running its own renderer, and glSurfaceView keeps it until
			 				// onResult, so onPause and onResume still reach it.
			 				handler.postDelayed(releaseDisplay, 20);
			 			}
					};
					
					handler.postDelayed(displayUpdate, 20);
			}
		}
		else
		{
			// The renderer's onSurfaceCreated calls startDownloadActivity, which uses
			// downloadActivity, so that field must be assigned here as well.
			glSurfaceView = new GLSurfaceView(this);
			renderer = new SampleRenderer(this);
			glSurfaceView.setRenderer(renderer);
			setContentView(glSurfaceView);
			
			downloadActivity = new DownloadActivity(this);
			downloadActivity.setAssetPath(SDCARD_DATA_FOLDER, true);
		}
	}
	
	/**
	 * Draws nothing; it exists so that surface creation starts the content flow.
	 */
	class SampleRenderer implements GLSurfaceView.Renderer
	{
		DeadSpaceActivity mMainActivity;
		boolean firstTime = true;
		GL10 glContext;

		public SampleRenderer(Context context)
		{
			mMainActivity = (DeadSpaceActivity) context;	
			firstTime = true;
		}
		
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			if(UNZIP == true)
			{
				// onSurfaceCreated runs again whenever the GL context is recreated, so firstTime
				// limits this renderer to one ContentUnzip. The download branch calls
				// startDownloadActivity on every surface creation.
				if(firstTime)
				{
					firstTime = false;
					// Constructed on the GL thread, but ContentUnzip posts its UI work to the
					// activity's handler and unpacks on its own thread.
					new ContentUnzip(mMainActivity, mMainActivity, handler);
				}
			}
			else
			{
				mMainActivity.startDownloadActivity(gl);
			}
			
			glContext = gl;
		}
		
		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
		}
		
		@Override
		public void onDrawFrame(GL10 gl)
		{
		}
	} 
	
	
	@Override
	public void onResult(String assetPath, int result) 
	{
		Log.d(TAG, "onResult(" + assetPath + ", " + result + ", ...");
		// RESULT_OK is the only success code. Any other value finishes the activity and kills the
		// process.
		if(result == RESULT_OK)
		{
			// Drops the placeholder view and shows the game's frame layout; in the unpack flow
			// downloadActivity is null, so the UNZIP branch does this instead.
			if(downloadActivity != null)
			{
				downloadActivity.destroyDownloadActvity();
				downloadActivity = null;
				glSurfaceView = null;
				setContentView(mFrameLayout);
			}
			else if(UNZIP)
			{
				glSurfaceView = null;
				setContentView(mFrameLayout);
			}
			
			Overload.check(this);
			// Content is marked ready only after the view swap and Overload.check.
			query.setContentReady(true);
		}
		else
		{
            finish();
		    android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	
	DownloadActivity downloadActivity = null;
	
	public void startDownloadActivity(GL10 gl)
	{
		downloadActivity.init(this, this, this, gl);
	}
	
	// here is code for Amazon
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Kiwi handles the result first; the super call runs only when Kiwi does not handle it.
		if (!com.amazon.android.Kiwi.onActivityResult(this, requestCode,
				resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
 
 
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		
	
		// Runs before anything else in onCreate, including the super.onCreate call inside
		// onCreateDeadSpaceActivity.
		com.savegame.SavesRestoring.DoSmth(this);
		onCreateDeadSpaceActivity(savedInstanceState);
		com.amazon.android.Kiwi.onCreate(this, true);
	}
 
 
	@Override
	public Dialog onCreateDialog(final int id) {
		// A Kiwi dialog takes priority. Both overloads pass only the id to Kiwi.
		final Dialog result = com.amazon.android.Kiwi.onCreateDialog(this, id);
		return (result != null) ? result : super.onCreateDialog(id);
	}

	@Override
	public Dialog onCreateDialog(final int id, final Bundle args) {
		final Dialog result = com.amazon.android.Kiwi.onCreateDialog(this, id);
		return (result != null) ? result : super.onCreateDialog(id, args);
	}

	@Override
	public void onDestroy() {
		
		// Audio shutdown and super.onDestroy run before Kiwi's own onDestroy.
		onDestroyDeadSpaceActivity();
		com.amazon.android.Kiwi.onDestroy(this);
	}
 
	@Override
	public void onPause() {
		onPauseDeadSpaceActivity();
		com.amazon.android.Kiwi.onPause(this);
	}
 
	@Override
	public void onResume() {
		
		onResumeDeadSpaceActivity();
		com.amazon.android.Kiwi.onResume(this);
	}
 
	@Override
	public void onStart() {
		super.onStart();
		com.amazon.android.Kiwi.onStart(this);
	}
 
	@Override
	public void onStop() {
		super.onStop();
		com.amazon.android.Kiwi.onStop(this);
	}


 }
