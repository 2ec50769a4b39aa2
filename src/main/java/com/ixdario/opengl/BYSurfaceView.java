/*
 * Hosts a GL ES 2.0 view that renders itself. On context creation it asks DrawerController for the
 * layout (mode 1) and creates one external texture, SurfaceTexture and NormalDrawer per returned
 * count, then hands the SurfaceTexture list to every registered SurfaceListener. On a size change
 * it resizes the controller and pairs drawers with tiles by index to place them. Each frame clears
 * the screen and draws every drawer that reports it should draw. Surface, size and frame callbacks
 * run on the GLSurfaceView render thread, while the listeners' resume and pause calls run on
 * whichever thread calls onResume and onPause.
 */
package com.ixdario.opengl;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;

import com.ixdario.utils.Log;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class BYSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {
	private List<SurfaceTexture> surfaces;
	private List<Drawer> drawers;
	private DrawerController drawerController;
	private List<SurfaceListener> listeners;

	private int textureCount;
	private int lastWidth;
	private int lastHeight;
	private int surfaceRotation;
	private int orientation;

	private boolean isRockchip;

	public BYSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Placeholder count; onSurfaceCreated replaces it with the value returned by setMode(1),
		// which is 5.
		textureCount = 5;

		// -1 matches no real size, so the first onSurfaceChanged always runs the layout.
		lastWidth = -1;
		lastHeight = -1;
		surfaces = new ArrayList<>();
		drawers = new ArrayList<>();
		listeners = new ArrayList<>();
		drawerController = new DrawerController(this, context);

		// Passed to each NormalDrawer as its mirrored flag, which adds extra rotation when
		// orientation is 2.
		isRockchip = "rockchip".equalsIgnoreCase(Build.BRAND);
		setEGLContextClientVersion(2);
		// Keeping the context across a pause can skip onSurfaceCreated after resume, and that
		// callback is the only place textures are recreated.
		setPreserveEGLContextOnPause(true);
		setRenderer(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.debug("BYSurfaceView", "onResume");
		for (BYSurfaceView.SurfaceListener lis : listeners) {
			lis.onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.debug("BYSurfaceView", "onPause");
		for (BYSurfaceView.SurfaceListener lis : listeners) {
			lis.onPause();
		}
		// Forgetting the size makes the next onSurfaceChanged after resume redo the layout even
		// when the size is unchanged.
		lastWidth = -1;
		lastHeight = -1;
	}

	public void addListener(SurfaceListener listener) {
		listeners.add(listener);
	}

	public List<SurfaceTexture> getSurfaces() {
		return surfaces;
	}

	public int getSurfaceRotation() {
		return surfaceRotation;
	}

	public int getOrientation() {
		return orientation;
	}

	@Override
	public void onSurfaceCreated(GL10 gl10, EGLConfig config) {
		GlUtil.logGlInfo();

		textureCount = this.drawerController.setMode(1);
		// A recreated context starts over: the old textures died with the old context.
		for (SurfaceTexture old : this.surfaces) {
			old.release();
		}
		this.surfaces.clear();
		this.drawers.clear();
		int[] textures = GlUtil.createTextures(textureCount);
		Log.debug("BYSurfaceView", "onSurfaceCreated: createTextureID, size = %d", new Object[]{Integer.valueOf(textures.length)});

		// Texture, SurfaceTexture and drawer are created together in one order, so index i in
		// surfaces matches drawer i and tile i.
		for (int i = 0; i < textures.length; i++) {
			int texture = textures[i];
			SurfaceTexture surfaceTexture = new SurfaceTexture(texture);
			NormalDrawer drawer = new NormalDrawer(texture, surfaceTexture, false, isRockchip);
			this.surfaces.add(surfaceTexture);
			this.drawers.add(drawer);
		}

		for (BYSurfaceView.SurfaceListener lis : listeners) {
			// Listeners receive the live list, which a later context recreation clears and
			// refills, not a copy.
			lis.onSurfacesCreated(this.surfaces);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl10, int width, int height) {
		if ((lastWidth != width) || (lastHeight != height)) {
			lastWidth = width;
			lastHeight = height;
			Log.debug("BYSurfaceView", "onSurfaceChanged: %dx%d", new Object[]{Integer.valueOf(width), Integer.valueOf(height)});

			GLES20.glViewport(0, 0, width, height);
			this.drawerController.resize(width, height);
			List<RectF> tiles = drawerController.getTiles();
			// Drawers and tiles are paired by index, and the loop stops at the shorter list.
			// updateRotation must come first because it rebuilds the vertices from the base quad;
			// setBounds then scales those vertices in place.
			for (int i = 0; (i < this.drawers.size()) && (i < tiles.size()); i++) {
				((Drawer) this.drawers.get(i)).updateRotation(surfaceRotation, orientation);
				((Drawer) this.drawers.get(i)).setBounds((RectF) tiles.get(i));
			}

			for (BYSurfaceView.SurfaceListener lis : listeners) {
				lis.onSizeChanged(width, height);
			}
		} else {
			Log.warn("BYSurfaceView", "onSurfaceChanged: but size not changed, %dx%d", new Object[]{Integer.valueOf(width), Integer.valueOf(height)});
		}
	}

	@Override
	public void onDrawFrame(GL10 gl10) {
		GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
		GLES20.glClear(16384 | 256);
		// Drawing follows list order, so the full-screen tile at index 0 is drawn before the small
		// slots placed over it.
		for (Drawer drawer : this.drawers) {
			if (drawer.shouldDraw()) {
				drawer.draw();
			}
		}
	}

	public interface SurfaceListener {
		void onSurfacesCreated(List<SurfaceTexture> list);

		void onSizeChanged(int width, int height);

		void onResume();

		void onPause();
	}

}
