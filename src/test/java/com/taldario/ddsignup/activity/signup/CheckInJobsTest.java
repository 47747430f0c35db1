/*
 * Robolectric tests that open the check-in screen (SignUpActivity) and the voice and drawing
 * screens (RecordActivity, FingerPaint) from Intents shaped like a place screen's, tap publish,
 * and inspect what the backend recorded in BackendServer.state(). Before each test the user is
 * logged in, a saved fix is in place and the working folder exists. After each test the shadow
 * microphone source is cleared. The helpers build the launching Intent, publish and check the
 * hand-off to the success screen, then fetch the newest stored signup and its file. checkIn is
 * public static so other test classes can make a plain text check-in.
 */
package com.taldario.ddsignup.activity.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.taldario.android.preferences.Preferences;
import com.taldario.ddsignup.AppTestBase;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.activity.CheckInSuccesActivity;
import com.taldario.ddsignup.activity.FingerPaint;
import com.taldario.ddsignup.activity.RecordActivity;
import com.taldario.ddsignup.activity.SignsuccesActivity;
import com.taldario.ddsignup.user.UserManager;
import com.taldario.ddsignup.util.DdUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;
import stubserver.Stubs;

/** Photo, voice and drawing check-ins at 人民广场 (101), from the Intents that the place screen sends. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckInJobsTest extends AppTestBase {

    @Before
    public void loggedInAtThePlace() throws Exception {
        // Every test starts as this logged-in user; refusedOrLostCheckInShowsATip logs out again
        // to reach the refusal path.
        login("lily@example.com", "123456");
        locatedAt101(app);
    }

    @After
    public void microphoneOff() {
        // The microphone source is static state on ShadowAudioRecord that voiceRecording sets, so
        // it is cleared here to keep it out of later tests.
        ShadowAudioRecord.clearSource();
    }

    /** The fix LocationHandler keeps, beside 101, and the working folder LogoActivity makes on start. */
    public static void locatedAt101(Context app) {
        // X holds the longitude (121.4737) and Y the latitude (31.2304), with city id 21. commit
        // writes synchronously, so the values are stored before any screen reads them.
        DdUtil.getPreferences(app).edit().putString(Preferences.CHINAXNAME, "121.4737")
                .putString(Preferences.CHINAYNAME, "31.2304").putInt(Preferences.LOCALCITYID, 21).commit();
        // The screens write files such as upload.jpg into this folder. mkdirs does nothing if the
        // folder already exists.
        new File(DdUtil.SIGNUPFILEPATH).mkdirs();
    }

    /** What SignUpDetailActivity sends for one of the three ways. */
    static Intent fromPlace(Class<? extends Activity> screen, String pid, String poiname) {
        // The explicit component is set by package and class name, and the pid and poiname extras
        // name the place being checked in at.
        return new Intent().setClassName("com.taldario.ddsignup", screen.getName()).putExtra("pid", pid)
                .putExtra("poiname", poiname);
    }

    static Intent fromPlace(Class<? extends Activity> screen) {
        // This is the default place, 101 人民广场, beside the fix that locatedAt101 saves.
        return fromPlace(screen, "101", "人民广场");
    }

    /** Taps 发布 and returns the Intent that opens the success screen with the response. */
    static Intent publish(SignUpActivity signUp) {
        // titBtn is the title-bar button, 发布 on this screen.
        signUp.findViewById(R.id.titBtn).performClick();
        // The next activity started must be the success screen, which receives the server
        // response.
        Intent success = nextStarted(signUp);
        assertEquals(CheckInSuccesActivity.class.getName(), success.getComponent().getClassName());
        // The screen sets result code 100, not RESULT_OK (-1), before it finishes.
        assertEquals(100, shadowOf(signUp).getResultCode());
        assertTrue(signUp.isFinishing());
        return success;
    }

    /** A text check-in, made without a photo; returns the Intent of the success screen. */
    public static Intent checkIn(String pid, String poiname, String text) {
        // "type" selects the mode: "this" is a direct check-in, while RecordActivity sends "re"
        // and FingerPaint sends "fp".
        SignUpActivity signUp = open(SignUpActivity.class, fromPlace(SignUpActivity.class, pid, poiname).putExtra("type", "this"));
        ((EditText) signUp.findViewById(R.id.comment_text)).setText(text);
        return publish(signUp);
    }

    private static Map<String, Object> lastCheckIn() {
        // The newest check-in is last in the list, so each test reads the one it just published.
        var signups = BackendServer.state().signups;
        return signups.get(signups.size() - 1);
    }

    private static byte[] storedFile(Map<String, Object> signup) {
        // The signup's "file" value is the key under which the uploaded bytes are kept in the
        // files map.
        return BackendServer.state().files.get(signup.get("file").toString());
    }

    private static Bitmap storedImage(Map<String, Object> signup) {
        // BitmapFactory returns null if the stored bytes do not decode as an image.
        return BitmapFactory.decodeByteArray(storedFile(signup), 0, storedFile(signup).length);
    }

    private static void choose(int item) {
        // This clicks an item in the newest list dialog: item 0 opens the album and item 1 the
        // camera, as the tests below use them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test
    public void photoFromTheAlbum() {
        SignUpActivity signUp = open(SignUpActivity.class, fromPlace(SignUpActivity.class).putExtra("type", "this"));
        signUp.findViewById(R.id.photo).performClick();
        choose(0);
        Intent album = shadowOf(signUp).getNextStartedActivity();
        // Choosing the album starts a content picker rather than the camera.
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        // the picker hands back its crop as the "data" extra; a landscape one is turned upright
        Bitmap picked = Bitmap.createBitmap(350, 200, Bitmap.Config.ARGB_8888);
        // The result is delivered against the picker Intent itself, so the activity matches it to
        // its request.
        shadowOf(signUp).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("data", picked));
        // The close button over the photo shows only once a photo is attached.
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.crphotoclose).getVisibility());
        ((EditText) signUp.findViewById(R.id.comment_text)).setText("好热闹");

        publish(signUp);
        Map<String, Object> signup = lastCheckIn();
        assertEquals("好热闹", signup.get("signupcontent"));
        assertEquals("photo", signup.get("kind"));
        Bitmap stored = storedImage(signup);
        // A 350×200 landscape pick is stored 200 wide and 350 tall, that is, turned a quarter
        // turn.
        assertEquals(200, stored.getWidth());
        assertEquals(350, stored.getHeight());
        // The temporary upload.jpg is removed once the check-in is sent.
        assertTrue(!new File(DdUtil.SIGNUPFILEPATH + "upload.jpg").exists());
    }

    @Test
    public void photoPutBackIsNotSent() {
        SignUpActivity signUp = open(SignUpActivity.class, fromPlace(SignUpActivity.class).putExtra("type", "this"));
        signUp.findViewById(R.id.photo).performClick();
        choose(0);
        shadowOf(signUp).receiveResult(shadowOf(signUp).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(350, 350, Bitmap.Config.ARGB_8888)));
        signUp.findViewById(R.id.crphotoclose).performClick();
        // Confirming the dialog removes the attached photo.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removal is polled because it may finish after the click returns.
        waitFor("the photo put back", () -> signUp.findViewById(R.id.crphotoclose).getVisibility() == View.GONE);
        publish(signUp);
        // With the photo gone, the check-in goes out as kind "text".
        assertEquals("text", lastCheckIn().get("kind"));
    }

    @Test
    public void cameraNeedsAnSdCard() throws Exception {
        SignUpActivity signUp = open(SignUpActivity.class, fromPlace(SignUpActivity.class).putExtra("type", "this"));
        signUp.findViewById(R.id.photo).performClick();
        choose(1);
        // Until the storage state is set to mounted, choosing the camera only shows this dialog
        // and starts nothing.
        assertEquals("请插入SD卡", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(null, shadowOf(signUp).getNextStartedActivity());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        signUp.findViewById(R.id.photo).performClick();
        choose(1);
        Intent camera = shadowOf(signUp).getNextStartedActivity();
        // the camera writes its picture where it was told to
        File shot = new File(DdUtil.SIGNUPFILEPATH_CAMERA + "upload.jpg");
        shot.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(800, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The data is null because the camera result leaves the picture in the file, not in an
        // extra.
        shadowOf(signUp).receiveResult(camera, Activity.RESULT_OK, null);

        // a photo is set: another tap asks before it is replaced
        signUp.findViewById(R.id.photo).performClick();
        // Once a photo is set, tapping the photo button again asks before replacing it.
        assertEquals("确定要更换图片吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        publish(signUp);
        // The 800×1200 portrait shot is stored 200 pixels wide, scaled down by a factor of 4.
        assertEquals(200, storedImage(lastCheckIn()).getWidth());
    }

    @Test
    public void voiceRecording() {
        // the microphone serves 16-bit samples at the rate they are spoken
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Reads are paced at 88,200 bytes per second, for example 44,100 two-byte
                    // samples per second on one channel. A 4,410-byte read sleeps 4410×1000/88200
                    // = 50 ms.
                    Thread.sleep(size * 1000L / 88200);
                } catch (InterruptedException e) {
                    // When the read is interrupted, it reports 0 bytes instead of throwing.
                    return 0;
                }
                // Every sample byte is 7, so the stored WAV data can be recognised at offset 44.
                Arrays.fill(data, offset, offset + size, (byte) 7);
                return size;
            }
        });
        RecordActivity record = open(RecordActivity.class, fromPlace(RecordActivity.class));
        TextView finish = (TextView) record.findViewById(R.id.titBtn);
        // Visibility and text are checked in one assertion; View.VISIBLE is 0, so the expected
        // string is "0 完成".
        assertEquals(View.VISIBLE + " 完成", finish.getVisibility() + " " + finish.getText());
        View button = record.findViewById(R.id.recordbtn);
        // A long press starts recording and shows the dialog whose timetxt counts the seconds.
        button.performLongClick();
        TextView seconds = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.timetxt);
        waitFor("two seconds", () -> "2秒".equals(seconds.getText().toString()));
        // Lifting the finger ends the first take.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));

        // the first take put away, a second one is recorded and counted from its start
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        button.performLongClick();
        // The second take is timed from its own start, so it reads 1秒 rather than continuing from
        // 2.
        waitFor("a second take", () -> "1秒".equals(seconds.getText().toString()));
        assertEquals("录音中……", ShadowToast.getTextOfLatestToast());
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));

        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        // The finished dialog states the take length; group 1 captures the seconds, for example
        // "1", for comparison with what the server stores.
        Matcher told = Pattern.compile("录音完毕,录音时长:(\\d+)秒").matcher(shadowOf(done).getMessage());
        assertTrue(told.matches());
        // Accepting the dialog opens the check-in screen in the "re" mode.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent toSign = nextStarted(record);
        assertEquals("re", toSign.getStringExtra("type"));
        SignUpActivity signUp = open(SignUpActivity.class, toSign);
        // videoplay shows when a recording is attached.
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.videoplay).getVisibility());

        publish(signUp);
        Map<String, Object> signup = lastCheckIn();
        assertEquals("audio", signup.get("kind"));
        assertEquals(told.group(1), signup.get("audiotime"));
        // The file is a WAV with a 44-byte header. The little-endian int at offset 40 is the data
        // size, the file length minus 44, and the first data byte is a 7 from the source.
        ByteBuffer wav = ByteBuffer.wrap(storedFile(signup)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(storedFile(signup), 0, 4));
        assertEquals(wav.capacity() - 44, wav.getInt(40));
        assertEquals(7, wav.get(44));
    }

    @Test
    public void drawing() {
        FingerPaint paint = open(FingerPaint.class, fromPlace(FingerPaint.class));
        View canvas = paint.findViewById(R.id.MyView);
        // One horizontal stroke is drawn from (10,10) through (60,10) to (110,10).
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 110, 10, 0));
        paint.findViewById(R.id.draw_finish).performClick();
        Intent toSign = shadowOf(paint).getNextStartedActivity();
        // Finishing the drawing opens the check-in screen in the "fp" mode.
        assertEquals("fp", toSign.getStringExtra("type"));

        publish(open(SignUpActivity.class, toSign));
        Map<String, Object> signup = lastCheckIn();
        assertEquals("graffiti", signup.get("kind"));
        Bitmap stored = storedImage(signup);
        // the red stroke, on white
        assertTrue((stored.getPixel(60, 10) >>> 16 & 0xFF) > 0xF0);
        assertTrue((stored.getPixel(60, 10) & 0xFF) < 0x80);
        // At (60,100), away from the stroke, blue is above 0xF0.
        assertTrue((stored.getPixel(60, 100) & 0xFF) > 0xF0);
    }

    @Test
    public void refusedOrLostCheckInShowsATip() {
        // Logging out makes the server refuse the check-in.
        UserManager.getInstance(app).userQuit(app);
        SignUpActivity signUp = open(SignUpActivity.class, fromPlace(SignUpActivity.class).putExtra("type", "this"));
        submit(signUp, R.id.titBtn);
        waitForToast("请先登录");
        // No success screen is started for a refused check-in.
        assertEquals(null, shadowOf(signUp).getNextStartedActivity());
        // the alternate success screen given that answer shows its text and closes
        ShadowToast.reset();
        // getResult is the server answer kept by the check-in screen, passed on as "json".
        Activity alternate = open(SignsuccesActivity.class, new Intent().putExtra("json", signUp.getResult()));
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertTrue(alternate.isFinishing());

        // With the stub server stopped, the upload fails and the network tip is shown.
        Stubs.stop();
        submit(open(SignUpActivity.class, fromPlace(SignUpActivity.class).putExtra("type", "this")), R.id.titBtn);
        waitForToast("上传失败，请检查网络是否通畅");
    }
}
