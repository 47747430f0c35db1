/*
 * Loads the button alpha animation on first request and caches it in a static field, so later
 * calls reuse that one Animation object.
 */
package com.taldario.framework.util;

import android.app.Activity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.taldario.ddsignup.R;

public class Anim {
	public static Animation butanimation;
	
	
	public static Animation GetButanimation(Activity mthis){
		if(butanimation==null){
			butanimation=AnimationUtils.loadAnimation(mthis, R.anim.changealpha_but);
		}
		
		return butanimation;
	}
}
