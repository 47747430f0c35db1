/*
 * Shows an about screen: it sets the title bar text, then appends the installed package's version
 * name to whatever text the version label already holds from the layout.
 */
package com.taldario.ddsignup.activity.more;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.taldario.ddsignup.R;

public class AboutActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_about);
        
        TextView txtHeadBar = (TextView) this.findViewById(R.id.top_title);
        TextView txtVer = (TextView) this.findViewById(R.id.more_about_ver);
        
        txtHeadBar.setText("关于我们");
        
        try
        {
            PackageInfo pinfo = this.getPackageManager().getPackageInfo("com.taldario.ddsignup", 
                    PackageManager.GET_CONFIGURATIONS);
            // The layout's label text stays as a prefix: if the label reads "V" and versionName is
            // "2.1", it shows "V2.1". If the package lookup fails, the label keeps only its layout
            // text.
            txtVer.setText(txtVer.getText()+pinfo.versionName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
    }
}
