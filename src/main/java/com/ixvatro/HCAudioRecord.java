/*
 * Bridges a native recorder and encoder to Android's AudioRecord. StartRecord chooses file or
 * split output and calls the native startRecord. The Pcm* methods wrap the microphone, and the
 * thread helpers run the native encodeData. Once recording starts, a Timer fires every
 * readdataSpan ms and posts to mHandler. While the device records, mHandler feeds one buffer per
 * tick into the native encode buffer. After it stops, mHandler keeps flushing until canStopRecord
 * allows teardown. Data chunks come back through callbackAchieveRecordData, and state changes
 * reach listeners through callbackAudioRecordState.
 */
package com.ixvatro;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.ixvatro.miyin.obverser.ICallBackListener;
import com.ixvatro.miyin.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 该类向Java提供给录音有关的方法
 * **/
public class HCAudioRecord extends BaseCallBack{
	private static final String TAG = "HCAudioRecord";
	/*
	 * 录音的变量
	 */
	private static HCAudioRecord mHcAudioRecord;
	/* 
	 * 录音状态： 0正在录音，1正在停止，默认 2录音打断,3准备录音
	 */
	public static final int RECORD_STATE_RECORDING = 0; 
	public static final int RECORD_STATE_STOP = 1;  
	public static final int RECORD_STATE_INTERRUPT = 2;
	public static final int RECORD_STATE_PREPER= 3;
	
	/**
	 * Set by StartRecord and cleared only when a stop state is reported or the native start fails;
	 * StartRecord refuses a second start while it is true.
	 */
	public boolean mIsRecording = false;//标识是否正在录音
	
	public int mRecordType = RECORD_TYPE_FILE;
	/* 
	 * 录音类型： 1 录文件 2分包录
	 */
	public static final int RECORD_TYPE_FILE = 1;
	public static final int RECORD_TYPE_SPLIT= 2;
	private FileOutputStream mFileOutputStream;
	private Object mTypeData;
	private int mConversationId;
	private boolean isCancel = false;  // 分包录音有效和无效
	
	/*将要录制的分包录音数据和上一次的分包录音数据结合，再写入*/
	int recordDataCount;
	/**
	 * Holds an odd-numbered split chunk until the next one arrives so pairs are sent together;
	 * emptied at each start and after each send.
	 */
	byte[] preRecordData = new byte[0];
	
	/*
	 * 编码格式
	 */
	enum EncodeFormat{
		/**
		 * Only the ordinal reaches native code; StartRecord uses MR122, ordinal 7.
		 */
		MR475,
		MR515,
		MR59,
		MR67,
		MR74,
		MR795,
		MR102,
		MR122
	}
	/**
	 * Each call clears all listeners and registers the given one, so only the latest caller
	 * receives record callbacks.
	 */
	public static HCAudioRecord getInstance(ICallBackListener callBackListener){
		if(mHcAudioRecord == null){
			mHcAudioRecord = new HCAudioRecord();
		}
		mHcAudioRecord.clearCallBackListener();
		mHcAudioRecord.addCallBackListener(callBackListener);
		return mHcAudioRecord;
	}
	public static void callBack(int k){
		Log.w(TAG,"callBack:"+k);
	}

	public boolean StartRecord(int type,Object typeData){
		if(!mIsRecording){
			mRecordType = type;
			mTypeData =  typeData;
			Log.d(TAG,"mRecordType:"+mRecordType);
			if(type == RECORD_TYPE_FILE){
				// For file recording typeData must be a non-empty String: the path the data is
				// written to.
				String filePath = (String)typeData;
				if(TextUtils.isEmpty(filePath)){
					return false;
				}
				try {
					mFileOutputStream = new FileOutputStream(filePath);
				} catch (FileNotFoundException e) {
					Log.e(TAG,"StartRecord create file error");
					return false;
				}
			}else{
				// For split recording typeData must be an Integer session id; the conversation id
				// created from it receives every chunk.
				int sessionId = (Integer)typeData;
				mConversationId = Conversation.setCreateSegmentAudioConversationItem(sessionId);
				preRecordData = new byte[0]; 
			}
			mIsRecording = true;
			recordDataCount = 0;
			isCancel = false;
			// Native recording uses encoding MR122 and gain 0.5; on failure the flag is reset and
			// any opened file closed.
			if(startRecord(EncodeFormat.MR122.ordinal(),0.5F)){
				return true;
			}
			mIsRecording = false;
			closeFile();
			return false;
		}else{
			return false;
		}
	}
	
	private void closeFile(){
		if(mFileOutputStream != null){
			try {
				mFileOutputStream.close();
			} catch (IOException e) {
				Log.e(TAG,"close file error");
			}
			mFileOutputStream = null;
		}
	}
	
	/**
	 * Acts only on a split recording in progress: later chunks are dropped and the conversation
	 * item is marked cancelled, while recording itself goes on.
	 */
	public void cancelRecord(){
		if(this.mIsRecording && this.mRecordType == RECORD_TYPE_SPLIT){
			isCancel = true;
			Conversation.setConversationItemSendCancel(mConversationId);
		}
	}
	
	public boolean StopRecord(){
		boolean result = stopRecord();
		Log.d(TAG,"停止录音结果："+(result?1:0));
		return result;
	}
	
	private native boolean startRecord(int encodeFormat,float gainvalue);
	private native boolean canStopRecord();
	private native boolean stopRecord();
	private native void addDataToEncodeBuffer(byte[] data);
	private native void encodeData();
	private native void distributeLastData();
	private native void notificationBeginInterruption();
	private native void recordDispose();
	
	/**
	 * In file mode each chunk is written, and the chunk with endflag 1 is written and then closes
	 * the file; a write error also closes it.
	 */
	public void callbackAchieveRecordData(byte[] data,int endflag) {
		if(mRecordType == RECORD_TYPE_FILE){
			if(mFileOutputStream != null){
				try {
					mFileOutputStream.write(data);
					if(endflag == 1){
						isCancel = false;
						mFileOutputStream.close();
						mFileOutputStream = null;
					}
				} catch (IOException e) {
					Log.e(TAG,"callbackAchieveRecordData write data error");
					closeFile();
				}
			}
		}else if(mRecordType == RECORD_TYPE_SPLIT){
			Log.d(TAG,"callbackAchieveRecordData RECORD_TYPE_SPLIT");
			if(!isCancel){
				recordDataCount++;

				byte[] dataM = new byte[preRecordData.length + data.length];
				System.arraycopy(preRecordData,0,dataM,0,preRecordData.length);
				System.arraycopy(data,0,dataM,preRecordData.length,data.length);
				// Chunks go out in pairs: chunk 1 is held, chunk 2 is appended and sent as one
				// array, chunk 3 is held, and so on. A chunk with endflag 1 is sent at once
				// together with anything held, so a final odd chunk is kept.
				if(recordDataCount % 2 != 0 && endflag != 1){
					preRecordData = dataM;
				}else{
					Conversation.setAddSegmentAudioDataToConversationItem(mConversationId, dataM,endflag);
					preRecordData = new byte[0];
				}
			}
		}
	}
	
	/*
	 * 录音状态： 0开始录音，1停止录音，默认 2录音打断,3预备录音
	 */
	public void callbackAudioRecordState(int state){
		Log.d(TAG, "callbackAudioRecordState state:"+state);
		if(state == RECORD_STATE_STOP){
			mIsRecording = false;
		}
		excuteCallBackListener(ICallBackListener.CMD_RECORD_STATE,state,false);
	}
	
	
	/**
	 * pcm录音设备
	 */
	private AudioRecord audioRecord=null;
	/**
	 * Bytes read per timer tick: the requested size raised to the platform minimum.
	 */
	private int readbuffersize=0;
	/**
	 * 获取录音状态
	 * @return AudioRecord.RECORDSTATE_STOPPED 记录停止<br>
	 *         AudioRecord.RECORDSTATE_RECORDING 状态意味着记录<br>		  
	 */
	public int getRecordingState()
	{
		if(audioRecord==null){
			return AudioRecord.RECORDSTATE_STOPPED;
		}
		return audioRecord.getRecordingState();
	}
	/**
	 * 读取录音数据的定时器及定时间隔（ms）
	 */
	private Timer readdataTimer=null;
	/**
	 * Timer period in ms, set by CreatePcmRecord; 1000 until then.
	 */
	private int readdataSpan=1000;
	/**
	 * 创建pcm录音设备
	 * @return 1 创建成功<br>
	 *  0 创建失败
	 */
	public int CreatePcmRecord(int sampleRateInHz,int channel,int audioFormat,int bufferSizeInBytes){

		// An existing recorder is reused and the new arguments ignored; the result then only tells
		// whether it is initialized.
		if( audioRecord!=null ){
			if(android.media.AudioRecord.STATE_INITIALIZED==audioRecord.getState())
				return 1;
			else
				return 0;
		}else{
			//channel，1 为单声道
			if(1==channel){
				channel=AudioFormat.CHANNEL_IN_MONO;
			}
			//audioformat换下对应的值
			if(16==audioFormat){
				audioFormat=AudioFormat.ENCODING_PCM_16BIT;
			}else if(8==audioFormat){
				audioFormat=AudioFormat.ENCODING_PCM_8BIT;
			}
			// Channels other than 1 and formats other than 16 or 8 reach here unchanged. The
			// buffer is raised to the minimum, AudioRecord gets three times that, and each read
			// uses one.
			int minBufferSize=AudioRecord.getMinBufferSize(sampleRateInHz, channel, audioFormat);
			if(bufferSizeInBytes<minBufferSize){
				bufferSizeInBytes=minBufferSize;
			}
			//修改了audioRecord的buffer大小
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateInHz, channel,
					audioFormat, bufferSizeInBytes*3);
			Log.d(TAG, "sampleRateInHz:"+sampleRateInHz+",channelConfig:"+channel+",audioFormat:"+audioFormat+"bufferSizeInBytes:"+bufferSizeInBytes);
			// The period is the buffer's duration at two bytes per sample: 3200 bytes at 16000 Hz
			// gives 3200*1000/2/16000 = 100 ms, so for 16-bit mono each tick reads about what
			// arrived since the last one.
			readbuffersize=bufferSizeInBytes;
			//读取一次缓冲数据所需的时间（ms）
			readdataSpan=(bufferSizeInBytes*1000/2)/sampleRateInHz;

			return audioRecord.getState()==android.media.AudioRecord.STATE_INITIALIZED?1:0;
		}

	}
	
	/**
	 * 开始录音
	 */
	private final int what_timer_task=1,what_started_record=2,what_preper_record=3;
	/**
	 * Built with the no-argument constructor, so messages run on the thread that created this
	 * object, and reads and teardown happen there, not on the Timer thread.
	 */
	Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case what_timer_task:
					Log.d(TAG, "MyTimerTask");
					if(audioRecord!=null){
						Log.d(TAG, "PcmRecordStoped:"+PcmRecordStoped());
						Log.d(TAG, "PcmRecording:"+PcmRecording());
						//当前audioRecord对象停止
						if(1==PcmRecordStoped()){
							// Teardown waits for the native side. Until canStopRecord is true,
							// each tick calls distributeLastData. Once it is true, both timers are
							// cancelled, the recorder is released and disposed, and
							// RECORD_STATE_STOP is reported.
							if(canStopRecord()){
								//关闭自身线程
								mytimerTask.cancel();
								//关闭读数据的线程
								readdataTimer.cancel();
								readdataTimer.purge();
								//释放录音类
								audioRecord.release();
								audioRecord=null;
								recordDispose();
								callbackAudioRecordState(RECORD_STATE_STOP);
							}else{
								distributeLastData();
							}
						}else if(1==PcmRecording()){
							//未停止录音，则进行数据的读取

							byte[] data = new byte[readbuffersize];
							// Reads one buffer and hands it to the native encode buffer whatever
							// count read returns.
							audioRecord.read(data, 0, readbuffersize);
							addDataToEncodeBuffer(data);
						}


					}
					break;
				case what_started_record:
					callbackAudioRecordState(RECORD_STATE_RECORDING);
					//开始读取数据
					readdataTimer=new Timer();
					mytimerTask = new MyTimerTask();
					readdataTimer.schedule(mytimerTask, readdataSpan,readdataSpan);
					break;
				case what_preper_record:
					callbackAudioRecordState(RECORD_STATE_PREPER);
					break;
				default:
					break;
			}
		}		
	};
	
	/**
	 * Reports RECORD_STATE_PREPER, then starts recording on a new thread that posts
	 * what_started_record when done. The check below does not wait for that thread, so 1 means
	 * recording had already begun.
	 */
	public int StartPcmRecord(){
		int result=0;
		if(audioRecord!=null){
			//预备录音
			mHandler.sendEmptyMessage(what_preper_record);
			new Thread(){
				public void run() {
					audioRecord.startRecording();
					mHandler.sendEmptyMessage(what_started_record);
				};
			}.start();
						
			if(audioRecord.getRecordingState()==android.media.AudioRecord.RECORDSTATE_RECORDING){
				result=1;
			}
			Log.d(TAG, "开始录音结果："+result);
			return result;
		}else{
			return 0;
		}
	}

	/**
	 * 停止录音
	 * @return 操作成功，返回1<br>
	 *		    操作失败，返回0
	 */						
	public int StopPcmRecord(){
		Log.d(TAG, "停止录音底层回调函数");
		if(audioRecord!=null){
			
			// Half a buffer is read and queued before stopping, then stop runs on its own thread;
			// a later timer tick sees the stopped state and finishes teardown.
			byte[] data = new byte[readbuffersize/2];
			audioRecord.read(data, 0, (readbuffersize/2));
			addDataToEncodeBuffer(data);
			
			new Thread(){
				public void run() {
					Log.d(TAG, "停止录音底层回调函数线程");
					audioRecord.stop();
				};
			}.start();
			return AudioRecord.RECORDSTATE_STOPPED==audioRecord.getRecordingState()?1:0;
		}else{
			return 0;
		}
	}
	/**
	 * 录音状态返回
	 * @return 正在取录音返回1<br>
	 *         否则返回0
	 */
	public int PcmRecording(){
		if(audioRecord!=null&&audioRecord.getRecordingState()==AudioRecord.RECORDSTATE_RECORDING)
			return 1;
		else
			return 0;
	}
	
	/**
	 * 录音停止返回
	 * @return 录音停止返回1<br>
	 *       否则返回0
	 */
	public int PcmRecordStoped(){
		if(audioRecord!=null&&audioRecord.getRecordingState()==AudioRecord.RECORDSTATE_STOPPED)
			return 1;
		else
			return 0;
	}
	
	
	/**
	 * 编码子线程
	 */
	private Thread threadEncoder=null;
	/**
	 * Runs the native encodeData on the encoder thread until it returns.
	 */
	private Runnable encodeRun = new Runnable(){
		@Override
		public void run() {
			encodeData();
		}
	};
	/**
	 * 创建线程运行编码
	 */
	public void CreateThreadRun(){
		threadEncoder = new Thread(encodeRun);
		threadEncoder.start();
	}
	/**
	 * 启动编码线程
	 */
	public void ThreadStart(){
		// Same single-start rule as the player: after CreateThreadRun the thread already runs.
		if(threadEncoder!=null && threadEncoder.getState()==Thread.State.NEW){
			Log.w(TAG, "ThreadStart");
			threadEncoder.start();
		}
	}
	public void ThreadWait(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Log.d(TAG, "sub thread wait InterruptedException");
			e.printStackTrace();
		}
	}
	/**
	 * Waits for encodeData to return, then clears the reference so CreateThreadRun can start a new
	 * thread.
	 */
	public void ThreadExit() throws InterruptedException {
		if( threadEncoder != null && threadEncoder.isAlive() ){
			threadEncoder.join();
		}
		threadEncoder=null;
	}
	
	MyTimerTask mytimerTask;
	/**
	 * Runs on the Timer thread and only posts a message, leaving the read to mHandler's thread.
	 */
	private class MyTimerTask extends TimerTask {
        public void run() {
        	mHandler.sendEmptyMessage(what_timer_task);
        }
    }  
}
