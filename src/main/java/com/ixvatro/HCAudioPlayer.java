/*
 * Bridges a native audio player to Android. The capitalised methods (SetFilePath, PrepareToPlay,
 * Play, Pause, Stop) forward to native calls, in the order startPlay uses: set the path, prepare,
 * then play. The Pcm* methods wrap an AudioTrack, and the Thread* methods wrap a thread that runs
 * the native decodeData. One instance is kept per process, and each getInstance call reloads hear
 * mode from preferences. PrepareToPlay applies hear mode by switching the AudioManager mode and
 * stream. Periodic AudioTrack notifications ask the native side for more data. Stopping the track
 * restores normal mode and reports PLAY_STATE_STOP to the listener.
 */
package com.ixvatro;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.obverser.ICallBackListener;
import com.ixvatro.miyin.util.Log;

public class HCAudioPlayer{
	private static final String TAG = "HCAudioPlayer";
	/**
	 * When true, PrepareToPlay routes sound to the earpiece through in-call mode; setHearModeVar
	 * changes it while playback is running.
	 */
	private boolean mIsHearMode = false;
	/* 
	 * 播放状态： 0正在播放，1暂停播放，2停止播放，3播放异常
	 */
	public static final int PLAY_STATE_PLAYING = 0;
	public static final int PLAY_STATE_PAUSE = 1; 
	public static final int PLAY_STATE_STOP = 2; 
	public static final int PLAY_STATE_ERROR = 3; 
	/* 
	 * 判断可否开始播放
	 */
	private static boolean mCanStartPlay = true;

	/**
	 * Last path given to SetFilePath; Play(true) loads it again, so a replay restarts the same
	 * file.
	 */
	private String mDataPath;
	private ICallBackListener mCallBackListener;
	private AudioManager mAudioManager;

	private static HCAudioPlayer mHcAudioPlayer;

	/**
	 * Lazily creates the shared player, taking the AudioManager from the first caller's Context;
	 * later contexts are ignored.
	 */
	public static HCAudioPlayer getInstance(Context context){
		if(mHcAudioPlayer == null){
			mHcAudioPlayer = new HCAudioPlayer(context);
		}
		mHcAudioPlayer.mIsHearMode = MiyinPreference.getHearMode();
		return mHcAudioPlayer;
	}
	
	private HCAudioPlayer(Context context) {
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);   
		// Starts on the music stream so the native category matches normal mode until
		// PrepareToPlay applies hear mode.
		SetCategory(AudioManager.STREAM_MUSIC);
	}
	
	public void setPlayStateListener(ICallBackListener callBackListener){
		mCallBackListener = callBackListener;
	}

	/**
	 * Mode and stream are only applied inside PrepareToPlay, so changing mode while playing stops
	 * and replays from the start of mDataPath through Play(true).
	 */
	public void setHearModeVar(boolean hearMode){
		mIsHearMode = hearMode;
		if(HCAudioPlayer.GetPlayerState() == PLAY_STATE_PLAYING){
			HCAudioPlayer.Stop();
			Play(true);
		}
	}

	/**
	 * Hear mode uses MODE_IN_CALL with the speakerphone off and the voice-call stream; otherwise
	 * MODE_NORMAL and the music stream are restored.
	 */
	private void setHearMode(boolean hearMode){
		if(hearMode){
			mAudioManager.setMode(AudioManager.MODE_IN_CALL);  
			if (mAudioManager.isSpeakerphoneOn()) {   
				mAudioManager.setSpeakerphoneOn(false);   
			}  
			SetCategory(AudioManager.STREAM_VOICE_CALL);
		}else{
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
			SetCategory(AudioManager.STREAM_MUSIC);
		}
	}
	
	
	public boolean SetFilePath(String path)
	{
		mDataPath = path;
		return  setFilePath(path);
	}
	public static boolean canStartPlay(){
		return mCanStartPlay;
	}
	
	/**
	 * Both overloads pass 1 as the second argument of the native setCategory.
	 */
	public static boolean SetCategory(int stremType){
		return setCategory(stremType,1);
	}
	public static boolean SetCategory(){
		return setCategory(AudioManager.STREAM_MUSIC,1);
	}
	
	public boolean SetVolume(float volume)
	{
		return setVolume(volume);
	}
	
	public boolean PrepareToPlay()
	{
		setHearMode(mIsHearMode);
		return prepareToPlay();
	}
	
	/**
	 * Stops any current playback first, then runs the full path, prepare and play sequence for the
	 * new file.
	 */
	public void startPlay(String pathString) {
		if(GetPlayerState()!=PLAY_STATE_STOP){
			Stop();
		}
		SetFilePath(pathString);
		PrepareToPlay();
		Log.d(TAG,"startPlay:" + pathString);
		Play(false);
	}
	
	/**
	 * With replay true the saved path is loaded and prepared again; with false the player must
	 * already have been prepared.
	 */
	public boolean Play(boolean replay) {
		if(replay){
			setFilePath(mDataPath);
			PrepareToPlay();
		}
		Log.d(TAG,"play start");
		return play();
	}
	
	public boolean Pause() {
		return pause();
	}
	
	/**
	 * The native stop is skipped when the native state already reports PLAY_STATE_STOP, and that
	 * case still returns true.
	 */
	public static boolean Stop() {
		if(getPlayerState() != PLAY_STATE_STOP){
			return stop();
		}else{
			return true;
		}
	}
	
	public static int GetPlayerState()
	{
		return getPlayerState();
	}
	private void callbackAudioPlayerPlayState(int state){
		Log.d(TAG,"callbackAudioPlayerPlayState:"+ state);
	}
	public native static boolean setCategory(int stremType,int mMixAudiable) ;
	private native boolean setFilePath(String path);
	private native boolean setVolume(float vol);
	private native boolean prepareToPlay();
	private native boolean play() ;
	private native boolean pause() ;
	private native static boolean stop() ;
	private native void decodeData();
	private native void notificationAddData(int errorcode);
	private native static int getPlayerState() ;

	//该文件后面的是给android平台播放用的
	private AudioTrack audiotrack=null;
	private int audiotrackBufSize=0;
	private int audiotrackStreamMode=0;
	private int audiotrackStreamType=0;

	/**
	 * channelConfig 1 means mono and any other value means stereo. audioFormat is a bit depth, 16
	 * or 8; any other value leaves the encoding at 0. Returns 1 at once if a track with the same
	 * parameters exists; otherwise it rebuilds the track and returns 1 only if the new track
	 * starts in the stopped state.
	 */
	public int CreatePcmPlayer(int streamType, int sampleRateInHz, int channelConfig, int audioFormat,
			int bufferSizeInBytes,int mode){
		boolean result=true;
		//1 为单声道，其他为立体声
		if(1==channelConfig){
			channelConfig=AudioFormat.CHANNEL_OUT_MONO;
		}else{
			channelConfig=AudioFormat.CHANNEL_OUT_STEREO;
		}
		//audioformat换下对应的值
		int tmp_format=0;
		if(16==audioFormat){
			tmp_format=AudioFormat.ENCODING_PCM_16BIT;
		}else if(8==audioFormat){
			tmp_format=AudioFormat.ENCODING_PCM_8BIT;
		}
		//如果相同参数的Audiotrack已经创建就不在创建了
		if(audiotrack!=null&&streamType==audiotrackStreamType&&sampleRateInHz==audiotrack.getSampleRate()&&
				channelConfig==audiotrack.getChannelConfiguration()&&tmp_format==audiotrack.getAudioFormat()&&
				mode==audiotrackStreamMode&&bufferSizeInBytes==audiotrackBufSize	){
			return 1;
		}
		// The requested size is stored before it is raised to the minimum, so the reuse check
		// compares against what callers pass, not the size actually used.
		audiotrackBufSize=bufferSizeInBytes;
		audiotrackStreamMode=mode;
		audiotrackStreamType=streamType;

		int minBufferSize=AudioTrack.getMinBufferSize(sampleRateInHz,channelConfig,tmp_format);
		if(bufferSizeInBytes<minBufferSize){
			bufferSizeInBytes=minBufferSize;
		}
		// The old track is released before the new one is created, and the calling thread is then
		// raised to urgent-audio priority.
		if(audiotrack!=null){
			audiotrack.release();
		}
		audiotrack = new AudioTrack(streamType, sampleRateInHz, channelConfig,
				tmp_format, bufferSizeInBytes, mode);
		//设置该线程的优先级
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO); 

		audiotrack.setPlaybackPositionUpdateListener(playerPositionUpdateListener);  
		// Period in frames is half the buffer minus 10 ms of audio in bytes, using the raw bit
		// depth: a 4096-byte buffer at 8000 Hz and 16 bits gives 2048 - 8000/100*16/8 = 2048 - 160
		// = 1888. Each notification calls notificationAddData(0).
		audiotrack.setPositionNotificationPeriod(bufferSizeInBytes/2-sampleRateInHz/100*audioFormat/8); 
		if(AudioTrack.PLAYSTATE_STOPPED==audiotrack.getPlayState()){
			result=true;
		}else{
			result=false;
		}
		return result==true?1:0;
	}
	/**
	 * @return 成功，返回1；失败，返回0
	 */
	public int WriteDataToPcmPlayer(byte[] audiodata,int len){
		if(audiotrack != null)
		{
			// The count returned by write is ignored; 1 means only that a track existed.
			audiotrack.write(audiodata, 0, len);
		}else{
			return 0;
		}
		return 1;
	}
	/**
	 * @return 操作成功，返回1，操作失败，返回0；
	 */
	public int PcmPlayerPlay(){
		try{
			if(audiotrack!=null){
				// Resuming from pause first calls notificationAddData(0), the same call the
				// periodic notification makes.
				if(1==PcmPaused()){
					notificationAddData(0);
				}
				try{
					audiotrack.play();
				}catch(Exception e){
					Log.e(TAG, "PcmPlayerPlay() audiotrack.play() error");
					// If play throws, the native player is stopped as well and 0 is returned.
					stop();
	
					return 0;
				}
			}else{
				return 0;
			}
		}catch(IllegalStateException e){
			Log.d("audio",e.getMessage());
			return 0;
		}
		return 1;
	}
	public int PcmPlayerSetVolume(float l_volume,float r_volume){
		if(audiotrack != null){
			audiotrack.setStereoVolume(l_volume, r_volume);
		} else{
			return 0;
		}
		return 1;
	}
	public float PcmPlayerGetVolume()
	{
		// Returns the platform's maximum track volume, not the level set by PcmPlayerSetVolume.
		return AudioTrack.getMaxVolume();
	}
	public int PcmPlayerPause(){
		if(audiotrack!=null){
			audiotrack.pause();
		}else{
			return 0;
		}
		return 1;
	}
	/**
	 * 停止播放，或者在释放
	 * @return 成功，返回1；失败，返回0
	 */
	public int PcmPlayerStop(){
		// Stop, flush and release run in that order, then normal mode is restored and the field
		// cleared. The listener gets PLAY_STATE_STOP whether or not a track existed, so
		// setPlayStateListener must have been called first.
		if(audiotrack!=null){
			audiotrack.stop();
			audiotrack.flush();
			audiotrack.release();
			setHearMode(false);
			Log.w(TAG, "play stop, PcmPlayerStop");
			audiotrack=null;
			mCallBackListener.excute(ICallBackListener.CMD_PLAY_STATE, PLAY_STATE_STOP);
		} else {
			mCallBackListener.excute(ICallBackListener.CMD_PLAY_STATE, PLAY_STATE_STOP);
			return 0;
		}
		return 1;		
	}
	/**
	 * 正在播放返回1,否则返回0
	 * @return
	 */
	public int PcmPlaying(){
		if(audiotrack!=null&&audiotrack.getPlayState()==AudioTrack.PLAYSTATE_PLAYING)
			return 1;
		else
			return 0;
	}
	/**
	 * 播放暂停返回1,否则返回0
	 * @return
	 */
	public int PcmPaused(){
		if(audiotrack!=null&&audiotrack.getPlayState()==AudioTrack.PLAYSTATE_PAUSED)
			return 1;
		else
			return 0;
	}
	/**
	 * 播放停止返回1,否则返回0
	 * @return
	 */
	public int PcmStoped()
	{
		// A missing track counts as not stopped (0); a track counts as stopped when its play state
		// is PLAYSTATE_STOPPED or 0.
		if(audiotrack == null || (audiotrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED && audiotrack.getPlayState() != 0) )
			return 0;
		else
			return 1;
	}
	
	/**
	 * 播放子线程
	 */
	private Thread threadDecoder=null;
	/**
	 * mCanStartPlay stays false for as long as the native decodeData call runs on this thread.
	 */
	private Runnable decodeRun = new Runnable()
	{
		public void run()
		{
			mCanStartPlay = false;
			decodeData();
			mCanStartPlay = true;
			Log.w(TAG, "decodeData thread stop");
		}	
	};
	/**
	 * Each call makes a new thread and overwrites threadDecoder, so ThreadExit joins only the
	 * latest one.
	 */
	public void CreateThreadRun()
	{
		threadDecoder = new Thread(decodeRun);
		threadDecoder.start();
	}
	public void ThreadStart()
	{
		// A Thread can be started only once: after CreateThreadRun it is already running.
		if(threadDecoder != null && threadDecoder.getState() == Thread.State.NEW)
		{
			threadDecoder.start();
		}
	}
	public void ThreadWait(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Blocks until decodeData returns, then drops the reference so a later CreateThreadRun starts
	 * fresh.
	 */
	public void ThreadExit() throws InterruptedException
	{
		if(threadDecoder != null && threadDecoder.isAlive())
		{
			threadDecoder.join();
		}
		threadDecoder=null;
	}
	/**
     * 得到SDK版本号
     * @return
     */
    public static int getSDKVersionNumber() {
            int sdkVersion;
            try {
                    // Reads the string SDK field; a value that is not an integer yields 0.
                    sdkVersion = Integer.valueOf(android.os.Build.VERSION.SDK);
            } catch (NumberFormatException e) {
                    sdkVersion = 0;
            } 
            return sdkVersion;  
    }
	/**
	 * 播放位置处理,
	 */
	private AudioTrack.OnPlaybackPositionUpdateListener playerPositionUpdateListener = new AudioTrack.OnPlaybackPositionUpdateListener() {
		public void onMarkerReached(AudioTrack track) { 
		}

		public void onPeriodicNotification(AudioTrack track) {
			notificationAddData(0);
		}
	};  
	
	//电话监听器
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {    
        // Ringing pauses a playing track and going idle resumes a paused one; other states change
        // nothing.
        public void onCallStateChanged(int state, String incomingNumber)
        {
        	switch (state) {
        		case TelephonyManager.CALL_STATE_RINGING:
        			if(1==PcmPlaying()){
        				PcmPlayerPause();
        			}
        			break;
        		case TelephonyManager.CALL_STATE_IDLE:
					if (1 == PcmPaused()) {
						PcmPlayerPlay();
					}
        			break;
        		default:
        			break;
        	}
        	super.onCallStateChanged(state, incomingNumber);
        }    
	};
}
