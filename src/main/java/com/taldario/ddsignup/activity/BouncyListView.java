/*
 * A ListView that can be inflated from XML through its two-argument constructor, which also stores
 * the Context in a field.
 */
package com.taldario.ddsignup.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class BouncyListView extends ListView{
    private int distance;
    private boolean outBound = false;
    private int	firstOut=0;
    private Context	context;
    public BouncyListView(Context context,AttributeSet	attree) {
    	super(context, attree);
    	this.context=context;
    }
    
   
}
