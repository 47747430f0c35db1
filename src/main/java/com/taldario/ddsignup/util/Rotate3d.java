/*
 * Animates a view with a 3D turn: the framework calls initialize before any frame, which creates
 * the Camera that applyTransformation then uses each frame to build that frame's matrix from a
 * linearly interpolated angle and depth.
 */
package com.taldario.ddsignup.util;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about the vertical axis through (centerX, centerY) from fromDegree to toDegree,
 * moving it in depth from fromDepth to toDepth on the way.
 */
public class Rotate3d extends Animation {
	private final float fromDegree;
	private final float toDegree;
	private final float fromDepth;
	private final float centerX;
	private final float centerY;
	private final float toDepth;
	private Camera camera;

	public Rotate3d(float fromDegree, float toDegree, float fromDepth, float centerX, float centerY,
			float toDepth) {
		this.fromDegree = fromDegree;
		this.toDegree = toDegree;
		this.fromDepth = fromDepth;
		this.centerX = centerX;
		this.centerY = centerY;
		this.toDepth = toDepth;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Linear interpolation, for example fromDegree 0 and toDegree 90 at interpolatedTime 0.5
		// give 45.
		float degree = fromDegree + (toDegree - fromDegree) * interpolatedTime;
		float depth = fromDepth + (toDepth - fromDepth) * interpolatedTime;
		Matrix matrix = t.getMatrix();
		// Camera translate and rotate accumulate, so save and restore keep one frame's changes out
		// of the next.
		camera.save();
		camera.translate(0, 0, depth);
		camera.rotateY(degree);
		camera.getMatrix(matrix);
		camera.restore();
		// The pre-translate moves the pivot to the origin before the camera transform and the
		// post-translate moves it back, so the turn is about (centerX, centerY), not the view's
		// top-left corner.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
