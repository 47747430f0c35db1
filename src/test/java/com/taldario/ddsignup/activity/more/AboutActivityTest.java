/*
 * Checks that AboutActivity, run under the plain Robolectric runner without the shared test base,
 * shows its title and a version label built from the package's version name.
 */
package com.taldario.ddsignup.activity.more;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.taldario.ddsignup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The About screen shows its title and the version name of the installed package. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsTitleAndVersionName() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertEquals("关于我们", ((TextView) about.findViewById(R.id.top_title)).getText().toString());
        // The label is 版本:V followed by the version name, so version name 1.0 reads as shown.
        assertEquals("版本:V1.0", ((TextView) about.findViewById(R.id.more_about_ver)).getText().toString());
    }
}
