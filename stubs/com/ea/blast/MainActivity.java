// Stand-in for the game engine's activity, which is outside code: it only gives the engine's
// frame, a GLSurfaceView with no renderer inside a FrameLayout, as the content view.
package com.ea.blast;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MainActivity extends Activity
{
	public static MainActivity instance;
	public GLSurfaceView mGLView;
	public FrameLayout mFrameLayout;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mGLView = new GLSurfaceView(this);
		mFrameLayout = new FrameLayout(this);
		mFrameLayout.addView(mGLView);
		setContentView(mFrameLayout);
	}
}
