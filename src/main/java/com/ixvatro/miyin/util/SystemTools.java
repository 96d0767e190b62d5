/*
 * Static Android helpers covering resource IDs by reflection, storage and screen queries, px/dp
 * conversion, clipboard, and intents for SMS, calls and web pages. It also builds dialogs and
 * manages one shared ring-tone player, one vibration at a time and a partial wake lock. Player and
 * vibration each use a static busy flag that a synchronized check-and-set claims and a later event
 * clears. For the player that event is onCompletion, an error or releaseAlarmRingPlayer; for
 * vibration it is a delayed Handler message. acquireWakeLock and releaseWakeLock share mWakeLock,
 * so these methods hold at most one lock.
 */
package com.ixvatro.miyin.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.Display;

import com.ixvatro.miyin.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

public class SystemTools {
	public static final String TAG="SystemTools";
	public static final int WIDTH=0;
	public static final int HEIGHT=1;
	
	//根据数组名称来获取id
	public static int getIdForName(String name,Class<?> classObject)
	   {
	      // Reads a public static int field by name, such as from an R inner class. The argument
	      // to getInt is ignored for static fields; a missing, non-static or non-int field is
	      // logged and gives 0.
	      int r_id=0;
	      try{
	         Field field = classObject.getField(name);//R.array.class
	         r_id=field.getInt(field.getName());
	      }catch(Exception ex){
	         Log.e("CommonUtil","Exception:"+ex.getMessage());
	      }
	      return r_id;
	   }  
	
	/*判断是否有SD卡*/
	public static boolean isExistSdCard(){		
		// True only when external storage is mounted read-write; the read-only state counts as
		// absent.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/*获取SD卡的路径*/
	public static String getSdCardPath(){
		// The trailing separator lets callers append a file name directly.
		return new StringBuilder(Environment.getExternalStorageDirectory().toString()).append(File.separator).toString();
	}
	
	/**
	 * 获取屏幕方向
	 * @param  res（资源）
	 * @return （轴向：true:垂直，false：水平）
	 */
	public static boolean getScreenOrientation(Resources res){
		// 轴向
		boolean orientationResult=false;
		// 判断轴向
		switch (res.getConfiguration().orientation) {
		// Only portrait gives true; landscape and undefined orientations both give false.
		case Configuration.ORIENTATION_PORTRAIT:
			orientationResult = true;
			break;
		default:
			break;
		}
		return orientationResult;
	}
	
	//获取屏幕的像素值
	public static int getScreenWidth(Resources res){
		 DisplayMetrics displayMetrics = res.getDisplayMetrics();
		 return displayMetrics.widthPixels; 
	}
	//获取屏幕的宽度
	public static int getScreenWidth(Activity activity){
		// The Activity overloads ask the window's default Display, while the Resources overloads
		// read DisplayMetrics; both return pixels.
		Display display =  activity.getWindowManager().getDefaultDisplay();
		return display.getWidth();
	}
	public static int getScreenHeight(Resources res){
		DisplayMetrics displayMetrics = res.getDisplayMetrics();
		return displayMetrics.heightPixels; 
	}
	public static int getScreenHeight(Activity activity){
		Display display =  activity.getWindowManager().getDefaultDisplay();
		return display.getHeight();
	}
	
   /*
    * 根据手机的分辨率从px(像素)的单位 转成为 dp
    */
   public static int px2dip(Context context, float pxValue) {
           final float scale = context.getResources().getDisplayMetrics().density;
           // Adding 0.5 before truncation rounds non-negative values to nearest: 300 px at density
           // 2.0 gives (int)150.5 = 150, and 3 px gives (int)2.0 = 2.
           return (int) (pxValue / scale + 0.5f);
   }

   /**
    * 根据手机的分辨率从dp转成px
    */
   public static   int dip2px(Context context, float dipValue) {
         final float scale = context.getResources().getDisplayMetrics().density;
         // Example: 10 dp at density 1.5 gives (int)15.5 = 15 px.
         return (int) (dipValue * scale + 0.5f);
   }
	
	@SuppressWarnings("deprecation")
	public static void copyText(Context context,String str){   
        ClipboardManager clip=(ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);   
        clip.setText(str);   
    }   
   
    @SuppressWarnings("deprecation")
	public static String pasteText(Context context){   
        ClipboardManager clip=(ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);   
        // Returns an empty string rather than null when the clipboard holds no text.
        return clip.hasText() ? new String(clip.getText().toString()) : "";   
    }
    
    @SuppressWarnings("deprecation")
	public static ClipboardManager getClipboardManager(Context context){
    	return (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
    }
    
   
    public static void sendSms(String numbers,String msg,Context context){
    	// The smsto: URI carries the recipients and sms_body the prefilled text. NEW_TASK lets a
    	// non-Activity context start it, and an exception such as having no handler is swallowed.
    	Uri uri=Uri.parse("smsto:"+numbers);
		Intent intent=new Intent(Intent.ACTION_SENDTO,uri);
		intent.putExtra("sms_body", msg);		
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
				context.startActivity(intent);
        } catch (Exception e) {}
    }
    
    //拨打某个号码
    public static void callPhone(String phonenum,Context context) {
			// ACTION_CALL places the call directly rather than opening the dialer; any exception
			// from startActivity, such as a missing permission, is ignored.
			Intent it = new Intent(
			"android.intent.action.CALL", Uri.parse("tel:"+phonenum));
			try {
				context.startActivity(it);
				} catch (Exception e) {}
	}
    
    //打开网页
    public static void openUrl(String url,Context context) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Unlike sendSms and callPhone, this sets no NEW_TASK flag and catches nothing, so it
		// needs an Activity context and a failure to start propagates to the caller.
		context.startActivity(intent);
	}
    
    public static ProgressDialog openProgressDialog(Context context,String title,String message,boolean cancelable){
        // Builds the spinner dialog without showing it; the caller calls show().
        ProgressDialog pDialog=new ProgressDialog(context);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setIcon(R.drawable.icon);
        pDialog.setCancelable(cancelable);
        pDialog.setMessage(message);
        pDialog.setTitle(title);
        return pDialog;
    }
    
    public static AlertDialog openBuilderDialog(Context context,String title,String message,boolean cancelable,int yesBtnText,int cancelBtnText,DialogInterface.OnClickListener yesBtnClickListener,DialogInterface.OnClickListener cancelBtnClickListener){
        // Button labels are string resource IDs; the returned dialog is created but not shown.
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        builder.setCancelable(cancelable);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(yesBtnText, yesBtnClickListener);
        builder.setNegativeButton(cancelBtnText, cancelBtnClickListener);
        return builder.create();
    }
	
	public static int getSystemVolume(Context context,int streamType){
		AudioManager am=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		return am.getStreamVolume(streamType);
	}
	
	/**
	 * One MediaPlayer reused across rings, created on first play and dropped by
	 * releaseAlarmRingPlayer.
	 */
	private static MediaPlayer mMediaPlayer=null;
	/**
	 * Set by getPlayAlarmRing and cleared in onCompletion, when no ring starts, and on release.
	 */
	private static boolean mediaPlaying=false;
	private static Object mediaPlayerLock=new Object();
	/**
	 * Does nothing while a ring is marked playing. Otherwise it resolves the actual default
	 * notification sound and plays it once on the ring stream, leaving the busy flag set until
	 * onCompletion.
	 */
	public static void playAlarmRing(Context context){
		if(getPlayAlarmRing()){
			Uri alert = RingtoneManager.getActualDefaultRingtoneUri(context,
					RingtoneManager.getDefaultType(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)));
			try {
					// A ring volume of 0 or a null sound URI skips playback and clears the flag at
					// once.
					int volume=getSystemVolume(context,AudioManager.STREAM_RING);
					// No default sound (set to none) leaves alert null: nothing to play.
					if(volume>0&&alert!=null){
						if(mMediaPlayer==null){
							mMediaPlayer=new MediaPlayer();
							mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
	
								@Override
								public void onCompletion(MediaPlayer arg0) {
									// Resetting returns the player to idle so the next
									// playAlarmRing can set a new data source on it.
									mMediaPlayer.reset();
									mediaPlaying=false;
								}
								
							});
						}
						mMediaPlayer.setVolume(volume, volume);
						mMediaPlayer.setDataSource(context, alert);
						mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
						mMediaPlayer.setLooping(false);
						mMediaPlayer.prepare();
						mMediaPlayer.start();
					}else{
						mediaPlaying=false;
					}
			} catch (IllegalStateException e) {
				e.printStackTrace();
				// On failure the player is reset to idle and the flag cleared, so a later call can
				// try again.
				mMediaPlayer.reset();
				mediaPlaying=false;
			} catch (IOException e) {
				e.printStackTrace();
				mMediaPlayer.reset();
				mediaPlaying=false;
			}
		}
	}
	
	/**
	 * Check-and-set under mediaPlayerLock: the first caller gets true and claims the player, and
	 * later callers get false until the flag is cleared.
	 */
	private static boolean getPlayAlarmRing(){
		synchronized(mediaPlayerLock){
			boolean result=false;
			if(!mediaPlaying){
				mediaPlaying=true;
				result=true;
			}
			return result;
		}
	}
	
	/**
	 * 试图在使用MediaPlayer时，及时停止播放或释放（release）MediaPlayer资源
	 * 对于一些嵌入式设备，MediaPlayer个数有限，所以一定要养成一个良好的编程习惯，在不使用MediaPlayer的情况，显示调用release
	 */
	public static void releaseAlarmRingPlayer(){
		if(mMediaPlayer!=null){
			mMediaPlayer.release();
		}
		// Dropping the reference and clearing the flag lets the next playAlarmRing build a fresh
		// player, even if a ring was cut off before completion.
		mMediaPlayer=null;
		mediaPlaying=false;
	}
	
	private static Handler mHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Any message here ends the vibration busy period; startVibrator posts one delayed by
			// the vibration length.
			vibratoring=false;
			super.handleMessage(msg);
		}
	};
	private static boolean vibratoring=false;
	private static Object vibratorLock=new Object();
	/**
	 * Returns null without vibrating while an earlier vibration's period is still running. The
	 * pattern waits 1 ms then vibrates vibratorTime ms once (repeat -1); for example, 500 gives a
	 * 500 ms buzz and the flag clears about 500 ms later.
	 */
	public static Vibrator startVibrator(Context context,int vibratorTime) {
		   Vibrator vibrator=(Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		   if(getVibratoring()){
			   vibrator.vibrate(new long[]{1,vibratorTime},-1);
			   Message msg=mHandler.obtainMessage();
			   mHandler.sendMessageDelayed(msg, vibratorTime);
		   }else{
			   vibrator=null;
		   }
		   return vibrator;
	}
	private static boolean getVibratoring(){
		synchronized(vibratorLock){
			boolean result=false;
			if(!vibratoring){
				vibratoring=true;
				result=true;
			}
			return result;
		}
	}
	
	 /**设备电源锁*/
	private static PowerManager.WakeLock mWakeLock;
	/**申请设备电源锁*/
	public static void acquireWakeLock(Context ct)
	         {
	                // A partial wake lock keeps the CPU running while the screen may turn off; the
	                // null check means repeated calls create no extra locks.
	                if (mWakeLock == null)
	                {
	                    Log.w(TAG, "acquireWakeLock");

	                    PowerManager pm = (PowerManager) ct.getSystemService(Context.POWER_SERVICE);
	                    mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
	                    mWakeLock.acquire();
	                }
	         }
	
	/**释放设备电源锁*/
	public static void releaseWakeLock()
	{
	       // Does nothing unless a held lock exists; clearing mWakeLock lets acquireWakeLock
	       // create a new one later.
	       if (mWakeLock != null && mWakeLock.isHeld())
	        {
	             Log.w(TAG, "releaseWakeLock");

	             mWakeLock.release();
	             mWakeLock = null;
	        }
	 }
}
