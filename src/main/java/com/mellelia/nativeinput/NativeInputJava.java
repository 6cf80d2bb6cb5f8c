/*
 * Places a full-screen View over the Unity activity's content to pass touches to a native library
 * through JNI, then to sibling views. A ContentObserver on system settings detects music-volume
 * changes and reports them as device button presses. The native side can ask to override the
 * buttons, in which case the old volume is restored. The singleton and its activity are captured
 * lazily by getInstance, which also loads the native library. NativeInputInitialize attaches the
 * view and observer, and NativeInputFinalize detaches them.
 */
package com.mellelia.nativeinput;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

public class NativeInputJava extends View
{
    /**
     * Touch status codes passed to stockNativeTouch; the native side must use the same values.
     */
    private final int NATIVE_INPUT_TOUCH_BEGAN      =  0;
    private final int NATIVE_INPUT_TOUCH_MOVED      =  1;
    private final int NATIVE_INPUT_TOUCH_STATIONARY =  2;
    private final int NATIVE_INPUT_TOUCH_ENDED      =  3;
    private final int NATIVE_INPUT_TOUCH_CANCELED   =  4;

    /**
     * Button bits are powers of two so they can be OR'ed together, as in the testOverrideFlgs call
     * in onChange.
     */
    private final int NATIVE_INPUT_HOME             =  1;
    private final int NATIVE_INPUT_VOLUME_UP        =  2;
    private final int NATIVE_INPUT_VOLUME_DOWN      =  4;

    /**
     * Static and replaced on each registerVolumeObserver call; unregisterVolumeObserver removes
     * whichever observer was registered last.
     */
    private static VolumeObserver volumeObserver;

    private static Activity unityActivity = null;
    private static NativeInputJava instance = null;

    private NativeInputJava(Context context) {
        super(context);
    }

    /**
     * On first use, captures UnityPlayer.currentActivity, so the Unity activity must already
     * exist. It builds the view from the application context and loads the native library. Later
     * calls return the same instance, even after finalize.
     */
    public static NativeInputJava getInstance()
    {
        if (instance == null)
        {
            unityActivity = UnityPlayer.currentActivity;
            Context context = unityActivity.getApplicationContext();
            instance = new NativeInputJava(context);

            try
            {
                System.loadLibrary ("KLab.NativeInput.Native");
            }
            catch (UnsatisfiedLinkError e)
            {
                // files ディレクトリの隣にある lib ディレクトリから直接読み込む
                String filesDirPath = unityActivity.getFilesDir().getAbsolutePath();
                // Subtracting 5 drops the trailing "files" but keeps the slash, e.g.
                // "/data/data/pkg/files" becomes "/data/data/pkg/" and then
                // "/data/data/pkg/lib/libKLab.NativeInput.Native.so". If this load also fails, the
                // error is ignored and only surfaces when a native method is first called.
                int dataDirPathLen = filesDirPath.length() - 5;
                String sKLabNativeInputNativeLibPath = filesDirPath.substring(0, dataDirPathLen)+"lib/libKLab.NativeInput.Native.so";
                try
                {
                    System.load(sKLabNativeInputNativeLibPath);
                }
                catch (UnsatisfiedLinkError e2){

                }
            }
        }

        return instance;
    }

    public class VolumeObserver extends ContentObserver {

        /**
         * Baseline music-stream volume that each change is compared against.
         */
        int volume;   // 音量
        Context context;

        public VolumeObserver(Context context, Handler handler){

            super(handler);

            this.context = context;

            AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

            this.volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        /**
         * Fires for any change under Settings.System, not only volume, so an unchanged stream
         * volume returns early. For example, going from 5 to 6 reports VOLUME_UP, and going from 5
         * to 4 reports VOLUME_DOWN.
         */
        @Override
        public void onChange(boolean selfChange) {

            super.onChange(selfChange);

            AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

            int streamVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

            if (streamVolume == this.volume) {
                return;
            }

            if (streamVolume > this.volume) {
                stockDeviceButtons(NATIVE_INPUT_VOLUME_UP, getTimestamp());
            } else if (streamVolume < this.volume) {
                stockDeviceButtons(NATIVE_INPUT_VOLUME_DOWN, getTimestamp());
            }


            // When the native side overrides either volume bit, the old volume is restored and the
            // baseline is kept. If the restore triggers onChange again, the volumes match and it
            // returns early. Otherwise the new volume becomes the baseline.
            if(testOverrideFlgs(NATIVE_INPUT_VOLUME_UP | NATIVE_INPUT_VOLUME_DOWN)){
                // 音量ボタンが上書きされている場合は元の音量に戻す
                am.setStreamVolume(AudioManager.STREAM_MUSIC,this.volume, AudioManager.FLAG_PLAY_SOUND);
            } else {
                this.volume = streamVolume;
            }
        }
    }

    /**
     * new Handler() binds to the calling thread's looper; NativeInputInitialize calls this on the
     * UI thread, so callbacks arrive there. The true flag also watches descendant URIs.
     */
    public void registerVolumeObserver(){

        Context context = unityActivity.getApplicationContext();

        volumeObserver = new VolumeObserver(context, new Handler());

        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
    }

    public void unregisterVolumeObserver(){

        Context context = unityActivity.getApplicationContext();

        context.getContentResolver().unregisterContentObserver(volumeObserver);
    }

    /**
     * The view is attached on the UI thread, but onInitialize runs immediately on the calling
     * thread, so native initialization may happen before the view is added.
     */
    public static void NativeInputInitialize(){
        final NativeInputJava me = getInstance();

        unityActivity.runOnUiThread(new Runnable() {
            public void run() {
                ViewGroup vp = unityActivity.findViewById(android.R.id.content);
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                vp.addView(me, lp);
                me.registerVolumeObserver();
            }
        });

        me.onInitialize();
    }

    /**
     * The cleanup is queued on the UI thread while onFinalize runs immediately on the caller's
     * thread, so the native finalize can precede the view's removal. The instance stays non-null
     * afterwards.
     */
    public static void NativeInputFinalize()
    {
        final NativeInputJava me = getInstance();

        unityActivity.runOnUiThread(new Runnable() {
            public void run() {
                me.unregisterVolumeObserver();
                ViewGroup vp = unityActivity.findViewById(android.R.id.content);
                vp.removeView(me);
                instance.clearTouch();
            }
        });

        me.onFinalize();
    }

    public static double NativeInputGetTimestamp()
    {
        return getInstance().getTimestamp();
    }

    /**
     * Converts uptime milliseconds to seconds, e.g. 12345 ms gives 12.345. MotionEvent event times
     * use the same uptime base, so touch and button timestamps are comparable.
     */
    private double getTimestamp()
    {
        return SystemClock.uptimeMillis() / 1000.0;

    }

    // タッチをネイティブ側に渡した後、同じ親の他のビューにも転送する
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int     touch_count = event.getPointerCount();
        int     first_point = event.getActionIndex();
        int     last_point = first_point+1;
        int     native_status = NATIVE_INPUT_TOUCH_BEGAN;
        int     action = event.getActionMasked();

        // Down and up actions report only the pointer at the action index; a move reports every
        // pointer because it carries all of them. Unhandled actions return false without
        // forwarding.
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            break;
        case MotionEvent.ACTION_UP:
            native_status = NATIVE_INPUT_TOUCH_ENDED;
            break;
        case MotionEvent.ACTION_CANCEL:
            native_status = NATIVE_INPUT_TOUCH_CANCELED;
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            break;
        case MotionEvent.ACTION_POINTER_UP:
            native_status = NATIVE_INPUT_TOUCH_ENDED;
            break;
        case MotionEvent.ACTION_MOVE:
            native_status = NATIVE_INPUT_TOUCH_MOVED;
            first_point = 0;
            last_point = touch_count;
            break;
        default:
            return false;
        }


        float retinaX = getScaleX();
        float retinaY = getScaleY();

        // lock and unlock bracket the whole batch of stockNativeTouch calls for this event.
        lock();

        int i;
        for ( i = first_point; i < last_point; i++)
        {
            long id = event.getPointerId(i);
            // Flips Y so the origin is at the bottom, e.g. height 1920 and y 100 give 1820, before
            // scaling. The event time is converted from milliseconds to seconds.
            stockNativeTouch(id, event.getX(i) * retinaX, (getHeight() - event.getY(i)) * retinaY, native_status, event.getEventTime()/1000.0);
        }

        unlock();

        // Passes the same event to every other child of the content view and ignores their
        // results; returning true keeps this view receiving the rest of the gesture.
        ViewGroup v = unityActivity.findViewById(android.R.id.content);

        int child_cnt = v.getChildCount();
        for(int j = 0; j < child_cnt; j++)
        {
            View view = v.getChildAt(j);
            if (view == instance) {
                continue;
            }
            view.onTouchEvent(event);
        }

        return true;
    }

    /**
     * Implemented in the native library loaded by getInstance.
     */
    public native void onInitialize();
    public native void onFinalize();
    public native void stockNativeTouch(long id, float x, float y, int status, double timestamp);
    public native void stockDeviceButtons(int buttons, double timestamp);
    public native void lock();
    public native void unlock();
    public native void clearTouch();
    public native boolean testOverrideFlgs(int flgs);

}
