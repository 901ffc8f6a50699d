/*
 * Runs radio playback and stream recording in a background service that is driven by intents.
 * onStartCommand hands each action to handleMessage, which picks a channel from RadioList and
 * starts or stops a MultiPlayer, or starts and stops a StreamRecorder. The player reports back
 * through the PlayerCallback methods. These update the static isPlaying flag, broadcast events and
 * widget updates, and then either reconnect or report a stop depending on sendStop. A stop meant
 * to stick must set sendStop before calling stopPlayer, because playerStopped otherwise restarts
 * the stream. Call-state callbacks pause playback during calls and resume it on idle, and a
 * partial wake lock is held from onCreate to onDestroy.
 */
package com.prisaria.pcradio.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.prisaria.pcradio.MyApp;
import com.prisaria.pcradio.R;
import com.prisaria.pcradio.RadioActivity;
import com.prisaria.pcradio.data.RadioChannel;
import com.prisaria.pcradio.data.RadioList;
import com.prisaria.pcradio.utils.CallListener;
import com.prisaria.pcradio.utils.ICallStateListener;
import com.prisaria.pcradio.widget.PlayWidgetProvider;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class RadioService extends Service implements ICallStateListener, PlayerCallback{     
	
	/**
	 * Actions accepted by onStartCommand; handleMessage matches each by string equality on the
	 * intent action.
	 */
	public static final String	ACTION_PLAY_NEXT_STREAM = "com.maxxt.radio.ACTION_PLAY_NEXT_STREAM";
	public static final String	ACTION_PLAY_PREV_STREAM = "com.maxxt.radio.ACTION_PLAY_PREV_STREAM";
	public static final String  ACTION_PLAY_STREAM = "com.maxxt.radio.ACTION_PLAY_STREAM";
	public static final String	ACTION_STOP_PLAYBACK = "com.maxxt.radio.ACTION_STOP_PLAYBACK";	
	
	/**
	 * Toggles recording: it stops a running recording, or starts one from the FIELD_RECORD_URL and
	 * FIELD_RECORD_FILENAME extras.
	 */
	public static final String	ACTION_RECODR_STREAM = "com.maxxt.radio.ACTION_RECODR_STREAM";
	public static final String	ACTION_STOP_RECORDING = "com.maxxt.radio.ACTION_STOP_RECORDING";

	
	/**
	 * Makes the service broadcast EVENT_STATUS, then stop itself if nothing plays or records.
	 */
	public static final String	ACTION_SEND_STATUS = "com.maxxt.radio.ACTION_SEND_STATUS";	
	public static final String	ACTION_WIDGET_UPDATE = "UpdateWidget";
	public static final String	ACTION_WIDGET_PLAY = "PlayStream";
	public static final String	ACTION_WIDGET_NEXT = "NextStream";
	public static final String	ACTION_WIDGET_PREV = "PrevStream";
	
	/**
	 * Events this service broadcasts so other components can follow playback and recording state.
	 */
	public static final String	EVENT_STOP_PLAYBACK = "com.maxxt.radio.EVENT_STOP_PLAYBACK";
	public static final String	EVENT_START_PLAYBACK = "com.maxxt.radio.EVENT_START_PLAYBACK";
	public static final String	EVENT_START_CONNECTING = "com.maxxt.radio.EVENT_START_CONNECTING";
	public static final String	EVENT_START_RECORDING = "com.maxxt.radio.EVENT_START_RECORDING";
	public static final String	EVENT_STOP_RECORDING = "com.maxxt.radio.EVENT_STOP_RECORDING";
	public static final String	EVENT_SONG_INFO = "com.maxxt.radio.EVENT_SONG_INFO";
	
	public static final String	EVENT_STATUS = "com.maxxt.radio.EVENT_STATUS";
	public static final String	EVENT_ERROR = "com.maxxt.radio.EVENT_ERROR";
	
	/**
	 * Extra keys for intents; FIELD_CHANNEL_ID is also the preferences key under which
	 * playerStarted saves the last started channel.
	 */
	public static final String	FIELD_CHANNEL_ID		= "channelId";
	public static final String	FIELD_RADIO_TITLE		= "radioTitle";
	public static final String	FIELD_SONG_INFO			= "songInfo";
	public static final String	FIELD_RECORD_FILENAME	= "filename";
	public static final String	FIELD_RECORD_URL		= "recordUrl";
	public static final String	FIELD_PLAYBACK			= "playback";
	public static final String	FIELD_RECORDING			= "recording";
	public static final String	FIELD_QUALITY			= "quality";

	/**
	 * Distinct ids let both notifications show at once; only the playback one makes the service
	 * foreground.
	 */
	public static final int RADIO_NOTIFICATION_ID = 1;
	public static final int RECORD_NOTIFICATION_ID = 2;
		
	/**
	 * Consecutive failures tolerated before giving up; with a 2 second retry delay, 150 retries
	 * add about five minutes of waiting on top of connection time.
	 */
	private static final int MAX_CONNECTION_ATTEMPS = 150;
		
    /**
     * Null means no stream is playing or connecting; startPlayer and stopPlayer null it right
     * after stopping it.
     */
    private static MultiPlayer multiPlayer;

    /**
     * isRunning is true between onCreate and onDestroy; playerException ignores failures when it
     * is false.
     */
    private static boolean isRunning = false;
    private static boolean isPlaying = false;
    private static boolean isRecodring = false;
    
    /**
     * When true, playerStopped reports a stop instead of reconnecting.
     */
    private static boolean sendStop = false;   
    private static boolean stopRecording = false;
    
    /**
     * Null until a channel is chosen, and set back to null when next or previous finds no channel;
     * showNotification and sendToWidget check for that.
     */
    public static RadioChannel currentChannel = null;
    		
    private PowerManager.WakeLock wakeLock;
    
    private SharedPreferences settings;
	/**
	 * Counts consecutive player failures; playerStarted and showStreamError reset it to zero.
	 */
	private static int connectionAttemps = 0;
	private NotificationManager mNM;
	private TelephonyManager telephonyManager;
    private CallListener callListener;
    /**
     * Created while the service is constructed, so it posts toasts to that thread's looper from
     * player and recorder callbacks.
     */
    private Handler handler = new Handler();
    /**
     * Holds the pending reconnect, so stopPlayer can cancel it.
     */
    private Timer retryTimer;

    /**
     * Set only when a call interrupts playback; onIdle resumes just in that case, and startPlayer
     * clears it.
     */
    private boolean pausedForDial = false;
    
    /**
     * Passed to getStream; together with the channel id, it decides whether a repeated play
     * request toggles playback off.
     */
    private int currentQuality = RadioList.QUALITY_MED;
    
    /**
     * The recorder's own stopped state drives isRecording, so the service keeps no separate
     * recording flag.
     */
    private StreamRecorder streamRecorder = new StreamRecorder();
    
    /**
     * Kept for status and stop events, and for the notification text when no channel is set.
     */
    private String recordingUrl = "";
    private String recordingFilename = "";
    private String currentTitle="";
    private String lastSongInfo = "";

    
    
	/**
	 * Foreground API methods looked up by reflection in initForeground: either the start/stop pair
	 * or setForeground.
	 */
	private Method mSetForeground;
	private Method mStartForeground;
	private Method mStopForeground;
	@SuppressWarnings("rawtypes")
	private static final Class[] mSetForegroundSignature = new Class[] {
	    boolean.class};
	@SuppressWarnings("rawtypes")
	private static final Class[] mStartForegroundSignature = new Class[] {
	    int.class, Notification.class};
	@SuppressWarnings("rawtypes")
	private static final Class[] mStopForegroundSignature = new Class[] {
	    boolean.class};

	/**
	 * Argument arrays reused on every reflective call.
	 */
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
    
	static String tag = "RadioService";
	static boolean inDebug = true;

	/**
	 * Logs only when inDebug is on and the text is not null.
	 */
	public static void log(String log){
		if( inDebug && log != null ){
			Log.i(tag, log);
		}
	}

	
	/**
	 * Returns null, so clients cannot bind; all control goes through started intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void handleMessage(Intent intent) {
		log("get message "+intent.getAction());
		if(intent.getAction().equals(ACTION_PLAY_STREAM)){
			// Without extras, the channel falls back to the one last saved by playerStarted, and
			// the quality falls back to medium.
			int channelId =  intent.getIntExtra(FIELD_CHANNEL_ID, settings.getInt(FIELD_CHANNEL_ID, 0));
			int quality = intent.getIntExtra(FIELD_QUALITY, RadioList.QUALITY_MED);			
			RadioChannel newChannel = RadioList.getInstance().getChannel( channelId );
			// Requesting the channel and quality that are already playing toggles playback off;
			// for example, playing channel 5 at QUALITY_MED while it plays stops it, while asking
			// for another quality restarts it.
			if( currentChannel!=null && currentChannel.id == newChannel.id && isPlaying && currentQuality == quality ){
				sendStop = true;
				stopPlayer();
				// A running recording keeps the service alive after playback stops.
				if( !isRecording() ){
					stopSelf();
				}
			}else{
				currentChannel = newChannel;
				currentQuality = quality;
				currentTitle = currentChannel.title;				
				startPlayer();
			}
		}else if(intent.getAction().equals(ACTION_PLAY_NEXT_STREAM)){
			// Next and previous start from the saved channel when none is current, and keep the
			// current quality.
			if( currentChannel == null ){
				currentChannel = RadioList.getInstance().getNextChannel( settings.getInt(FIELD_CHANNEL_ID, 0) );				
			}else{
				currentChannel = RadioList.getInstance().getNextChannel( currentChannel.id );				
			}
			if( currentChannel != null ){
				currentTitle = currentChannel.title;
				startPlayer();
			}else{
				sendStop = true;
				stopPlayer();
			}			
		}else if( intent.getAction().equals(ACTION_PLAY_PREV_STREAM)  ){
			if( currentChannel == null ){
				currentChannel = RadioList.getInstance().getPrevChannel( settings.getInt(FIELD_CHANNEL_ID, 0) );				
			}else{
				currentChannel = RadioList.getInstance().getPrevChannel( currentChannel.id );				
			}
			if( currentChannel != null ){
				currentTitle = currentChannel.title;
				startPlayer();
			}else{
				sendStop = true;
				stopPlayer();				
			}			
		}else if ( intent.getAction().equals(ACTION_STOP_PLAYBACK)){
			// sendStop is set first so the player's stop callback reports a stop rather than
			// reconnecting.
			sendStop = true;
			stopPlayer();
			if( !isRecording() ){
				stopSelf();
			}			
		}else if ( intent.getAction().equals(ACTION_RECODR_STREAM)){
			// A second record request while recording stops it, so the same action works as a
			// toggle.
			if( isRecording() ){
				streamRecorder.stopRecording();
			}else{
				recordingUrl = intent.getStringExtra(FIELD_RECORD_URL);
				recordingFilename = intent.getStringExtra(FIELD_RECORD_FILENAME);
				startRecording();
			}
		}else if ( intent.getAction().equals(ACTION_STOP_RECORDING)){
			streamRecorder.stopRecording();
		}else if ( intent.getAction().equals(ACTION_SEND_STATUS)){
			sendStatus();
			if( !isPlaying() ){
				stopSelf();
			}			
		}else{
			// Any other action only decides whether the service should stay alive.
			if( !isPlaying() ){
				stopSelf();
			}			
			
		}
	}
	
	/**
	 * Asks the recorder directly, so the answer tracks the recorder's own stop.
	 */
	private boolean isRecording() {
		return !streamRecorder.isStopRecording();
	}
	
	private void startRecording() {
		streamRecorder.startRecording(recordingUrl, recordingFilename, recordingListener);
	}
	
	/**
	 * Recorder callbacks update the notifications and events; the completion toast goes through
	 * handler, so it shows on the handler's thread whatever thread calls back.
	 */
	RecordingListener recordingListener = new RecordingListener() {
		
		@Override
		public void onRecordingStop(String url, String filename, int size, boolean hasError) {
			showRecordCompleteNotification(filename);			
			// Stops the service when nothing plays, since the finished recording was the only
			// thing keeping it alive.
			if( !isPlaying ){
				RadioService.this.stopSelf();
			}
		}
		
		@Override
		public void onRecordingStart(String url, String filename) {
			startRecordNotification();
		}
	};

	protected void startRecordNotification() {
		// Uses its own notification id, so it does not replace the foreground playback
		// notification.
		showNotification(RECORD_NOTIFICATION_ID, getString(R.string.recording));
		sendStartRecord();
	}
	
	protected void showRecordCompleteNotification(final String filename) {
		// Cancels the recording notification, broadcasts the stop, then posts a toast naming the
		// saved file.
		hideNotification(RECORD_NOTIFICATION_ID);
        sendStopRecord();
               
        handler.post(new Runnable() {
			
			@Override
			public void run() {				
				Toast.makeText(RadioService.this, getString(R.string.file)+" "+filename+" "+getString(R.string.recorded), Toast.LENGTH_LONG).show();							
			}
		});
	}	
	
	/**
	 * Reports the full state in one broadcast; the channel id comes from the last saved channel,
	 * not currentChannel, and the widget shows the app name when not playing.
	 */
	private void sendStatus() {
        Intent intent = new Intent();
        intent.setAction(EVENT_STATUS);
        intent.putExtra(FIELD_CHANNEL_ID, settings.getInt(FIELD_CHANNEL_ID, 0));
        intent.putExtra(FIELD_RADIO_TITLE,currentTitle);
        intent.putExtra(FIELD_RECORD_URL,recordingUrl);
        intent.putExtra(FIELD_RECORD_FILENAME,recordingFilename);
        intent.putExtra(FIELD_SONG_INFO,lastSongInfo);
        intent.putExtra(FIELD_PLAYBACK,isPlaying);
        intent.putExtra(FIELD_RECORDING,isRecording());     
        
		sendBroadcast(intent);
		
		if( isPlaying ){
			sendToWidget(currentTitle, lastSongInfo);
		}else{
			sendToWidget(getString(R.string.app_name), "");
		}
		
	}
	
    /**
     * The widget shows " - " as the song until stream metadata arrives.
     */
    private void sendStartPlay() {
        Intent intent = new Intent();
        intent.setAction(EVENT_START_PLAYBACK);
        intent.putExtra(FIELD_CHANNEL_ID, settings.getInt(FIELD_CHANNEL_ID, 0));
        intent.putExtra(FIELD_RADIO_TITLE,currentTitle);
        sendBroadcast(intent);
		sendToWidget(currentTitle, " - ");
    }
    
    private void sendStartConnecting() {
        Intent intent = new Intent();
        intent.setAction(EVENT_START_CONNECTING);
        intent.putExtra(FIELD_CHANNEL_ID, settings.getInt(FIELD_CHANNEL_ID, 0));
        intent.putExtra(FIELD_RADIO_TITLE,currentTitle);
        sendBroadcast(intent);
		// Shows a connecting message on the widget until playerStarted replaces it.
		sendToWidget(currentTitle, getString(R.string.connecting_to_stream));
    }

    
    private void sendStopRecord() {
        Intent intent = new Intent();
        intent.setAction(EVENT_STOP_RECORDING);
        intent.putExtra(FIELD_RECORD_URL,recordingUrl);
        intent.putExtra(FIELD_RECORD_FILENAME,recordingFilename);
        sendBroadcast(intent);
    }   
    
    private void sendStartRecord() {
        Intent intent = new Intent();
        intent.setAction(EVENT_START_RECORDING);
        intent.putExtra(FIELD_RECORD_URL,recordingUrl);
        intent.putExtra(FIELD_RECORD_FILENAME,recordingFilename);
        sendBroadcast(intent);
    }   

    
	 /**
	  * Resets the widget to the app name with no song.
	  */
	 private void sendStopPlay() {
	    Intent intent = new Intent();
	    intent.setAction(EVENT_STOP_PLAYBACK);
        intent.putExtra(FIELD_CHANNEL_ID, settings.getInt(FIELD_CHANNEL_ID, 0));
        intent.putExtra(FIELD_RADIO_TITLE,currentTitle);
		sendBroadcast(intent);
		sendToWidget(getString(R.string.app_name), "");
	}


	/**
	 * True while either playing or recording; the service uses it to decide whether stopSelf is
	 * due, unlike the static field of the same name, which covers playback only.
	 */
	public boolean isPlaying() {
		return isPlaying || isRecording();
	}


	/**
	 * Sends an explicit broadcast to PlayWidgetProvider; imageUrl is empty when no channel is set.
	 */
	private void sendToWidget(String title, String songName) {
        // Build an update that holds the updated widget contents
        Intent widgetUpdateIntent = new Intent(this, PlayWidgetProvider.class);
        // The widget's own update action, which differs from ACTION_WIDGET_UPDATE.
        widgetUpdateIntent.setAction(PlayWidgetProvider.ACTION_UPDATE);
        widgetUpdateIntent.putExtra(FIELD_RADIO_TITLE, title);               
        widgetUpdateIntent.putExtra(FIELD_SONG_INFO, songName);
        if( currentChannel != null ){
        	widgetUpdateIntent.putExtra("imageUrl", currentChannel.imageUrl);
        }else{
        	widgetUpdateIntent.putExtra("imageUrl", "");
        }
        sendBroadcast(widgetUpdateIntent);
	}


	/**
	 * Null titles are ignored; the last title is kept so later status broadcasts can repeat it.
	 */
	protected void sendSongName(String songName) {
        if( songName != null ){ 
        	lastSongInfo = songName;
        	sendToWidget(currentTitle, songName);
            addToSongList(songName);
        	Intent intent = new Intent();
	        intent.setAction(EVENT_SONG_INFO);
	        intent.putExtra(FIELD_SONG_INFO,songName);        
			sendBroadcast(intent);
			
        }
		
	}
	
	/**
	 * Splits at the first " - ": "Band - Song - Live" gives author "Band" and title "Song - Live",
	 * while text without the separator leaves both empty.
	 */
	private void addToSongList(String songName) {
		String author = "";
		String title = "";
		
        if( songName.indexOf(" - ") != -1 ){
        	author = songName.substring(0, songName.indexOf(" - "));
        	title = songName.substring( songName.indexOf(" - ")+3);
        }
		
		String time = new SimpleDateFormat("HH:mm").format(new Date());
	}

	public static boolean isRunning() {
		return isRunning;
	}

	/**
	 * initForeground runs first because it throws when neither foreground API exists, which aborts
	 * creation before any listener or wake lock is set up.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		log("service create");
        initForeground();
			
		isRunning = true;
        sendStop = false;
        settings = getSharedPreferences("PCRadio", Context.MODE_PRIVATE);
        

        callListener = new CallListener(this);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Call-state events arrive at onCall, onOffHook and onIdle through CallListener.
        telephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);       

        
        // The partial wake lock keeps the CPU running with the screen off so streaming continues;
        // onDestroy releases it.
        wakeLock = ((PowerManager) getSystemService(Service.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Power Tag"); 
        wakeLock.acquire();               
        
	}
	
	@Override
	public void onDestroy() {
		System.out.println("service destroy");
        // Set before stopping so the player's stop callback does not reconnect in a service that
        // is going away.
        sendStop = true;
		stopPlayer();
		try {
			if( telephonyManager != null ){
				telephonyManager.listen(callListener, PhoneStateListener.LISTEN_NONE);
			}
			callListener = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
		isRunning = false;
		try {
			if( wakeLock != null ){
			  wakeLock.release();
			}
			wakeLock = null;
			log("stop wakelock");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Saves the channel list and hides the playback notification as the last steps of
		// teardown.
		RadioList.getInstance().save();
		hideNotification(RADIO_NOTIFICATION_ID);
	}

	
	/**
	 * Removes the foreground notification and cancels a pending retry before stopping; the player
	 * reports the end through playerStopped.
	 */
	private void stopPlayer() {
		hideNotification(RADIO_NOTIFICATION_ID);
		if( retryTimer != null ){
			retryTimer.cancel();
		}
        if( multiPlayer !=null ){
            multiPlayer.stop();
		    multiPlayer = null;
        }
	}
	
	/**
	 * With a player present, it only stops it and clears sendStop, and the resulting playerStopped
	 * call runs startPlayer again, which now finds no player and connects to currentChannel.
	 * Switching channels therefore takes two passes. Buffer capacities come from settings, with
	 * defaults 1500 and 700.
	 */
	private void startPlayer() {
		log("startPlayer");
		pausedForDial = false;
		try {
			if( multiPlayer != null){ 
				sendStop = false;
				multiPlayer.stop();
				multiPlayer = null;
			}else{
				sendStartConnecting();
				multiPlayer = new MultiPlayer( this, settings.getInt("audio_buffer", 1500), settings.getInt("decode_buffer", 700));
				 multiPlayer.playAsync(currentChannel.getStream(currentQuality));
			}
		} catch (Exception e) {			
			e.printStackTrace();
		}
	}
	

	/**
	 * The intent is null when the system restarts a sticky service; the service then stays only if
	 * it is playing or recording, and otherwise returns START_NOT_STICKY.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		log("onStartCommand "+intent);
        if( intent!= null && intent.getAction() != null ){
        	handleMessage(intent);
        }else{
        	if( !isPlaying() ){
        		stopSelf();
        		return START_NOT_STICKY;
        	}
        	
        }        
        return START_STICKY;
    }
	
	
	
	/**
	 * Builds an ongoing notification that opens RadioActivity with its parent stack and has
	 * previous, stop and next actions. The three service intents differ by action, so their
	 * PendingIntents stay distinct despite sharing request code 0.
	 */
	private void showNotification(int id, String songName) {
       if( songName == null ) songName="";
       // The song part is empty when null; a recording started before any channel has played names
       // its file instead of the channel, and has no image.
       CharSequence tickerText = (currentChannel != null ? currentChannel.title : new File(recordingFilename).getName())+" ["+songName+"]";
       CharSequence contentTitle = getString(R.string.app_name);
              
       NotificationManager mNotificationManager =
           (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
       
    // Creates an Intent for the Activity
       Intent resultIntent = new Intent(this, RadioActivity.class);       
       TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
    // Adds the Intent that starts the Activity to the top of the stack
       stackBuilder.addParentStack(RadioActivity.class);
       stackBuilder.addNextIntent(resultIntent);
       PendingIntent resultPendingIntent = stackBuilder.getPendingIntent( 0, PendingIntent.FLAG_UPDATE_CURRENT);

       Intent stopIntent = new Intent(this, RadioService.class);
       stopIntent.setAction(ACTION_STOP_PLAYBACK);
       stopIntent.setPackage(getPackageName());
       PendingIntent pStopIntent = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

       Intent nextIntent = new Intent(this, RadioService.class);
       nextIntent.setAction(ACTION_PLAY_NEXT_STREAM);
       nextIntent.setPackage(getPackageName());
       PendingIntent pNextIntent = PendingIntent.getService(this, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);

       Intent prevIntent = new Intent(this, RadioService.class);
       prevIntent.setAction(ACTION_PLAY_PREV_STREAM);
       prevIntent.setPackage(getPackageName());
       PendingIntent pPrevIntent = PendingIntent.getService(this, 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
       
       
       Bitmap iconImg = null;
       if( currentChannel != null ){
           // Takes the channel image from the image loader's disc cache; decodeFile returns null
           // when the file cannot be decoded, so the notification then has no large icon.
           File f = MyApp.getImageLoader().getDiscCache().get(currentChannel.imageUrl);
           iconImg = BitmapFactory.decodeFile(f.getPath());
       }
       
       
       NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this); 
       mBuilder      
        .setSmallIcon(R.drawable.status)        
        .setContentTitle(contentTitle)
        .setContentText(tickerText)
        .setWhen(0)
        .setOngoing(true)
        .addAction(android.R.drawable.ic_media_previous, getString(R.string.prev), pPrevIntent)
        .addAction(android.R.drawable.ic_media_pause, getString(R.string.stop), pStopIntent)
        .addAction(android.R.drawable.ic_media_next, getString(R.string.next), pNextIntent);
       
       // The playback notification gets a timestamp and large icon only above Honeycomb, while the
       // recording one counts up from now with a chronometer.
       if( id == RADIO_NOTIFICATION_ID && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB ){
    	   mBuilder.setWhen( System.currentTimeMillis() )
    	   	.setLargeIcon(iconImg);
       }
       
       if( id == RECORD_NOTIFICATION_ID ){
    	   mBuilder.setUsesChronometer(true)
    	   .setLargeIcon(iconImg)    	       
    	   .setWhen( System.currentTimeMillis());
       }
       
       mBuilder.setContentIntent(resultPendingIntent);
       	       
       Notification notification = mBuilder.build();
       
       // The playback notification makes the service foreground; other ids are plain notifications.
       if( id == RADIO_NOTIFICATION_ID ){
    	   startForegroundCompat(id, notification);
       }else{
           mNotificationManager.notify(id, notification);           
       }
	}
	
	/**
	 * Hiding the playback notification also takes the service out of the foreground.
	 */
	private void hideNotification(int id) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if( id == RADIO_NOTIFICATION_ID ){
			 stopForegroundCompat(id);
		}else{
			mNotificationManager.cancel(id);		
		}
	}
	
	/**
	 * Every failure stops the player and, after 2 seconds, tries again from a Timer thread, which the
	 * next stop cancels. After MAX_CONNECTION_ATTEMPS failures in a row, it shows the network error,
	 * reports a stop and resets the counter.
	 */
	@Override
	public void playerException(Throwable t) {
		t.printStackTrace();
		if( isRunning ){			
			System.out.println("player exception "+t);		
	        sendStop = true;
	        stopPlayer();
	        // The counter reaches 150 after 150 retries, so the 151st failure in a row gives up.
	        // Each retry calls startPlayer on the Timer thread, and by then stopPlayer has already
	        // nulled the player.
	        if( connectionAttemps == MAX_CONNECTION_ATTEMPS ){
	        	showStreamError();
	        	isPlaying = false;
	        	sendStopPlay();
	        	if( !isPlaying() ){
	        		stopSelf();
	        	}	        	
	        }else{
	        	connectionAttemps++;
	        	retryTimer = new Timer();
	        	retryTimer.schedule(new TimerTask() {					
					@Override
					public void run() {
						startPlayer();					
					}
				}, 2000);
	        }
		}
	}

	
	/**
	 * Resetting the counter here gives a later manual play the full number of retries.
	 */
	private void showStreamError() {
		connectionAttemps = 0;
		handler.post(new Runnable() {			
			@Override
			public void run() {
				Toast.makeText(RadioService.this, R.string.network_error, Toast.LENGTH_SHORT).show();				
			}
		});
	}
	

	@Override
	public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {
	}


	/**
	 * Saving the channel id makes it the default for later play, next, previous and status
	 * requests.
	 */
	@Override
	public void playerStarted() {
		isPlaying = true;
        sendStop = false;
		sendStartPlay();
		settings.edit().putInt(FIELD_CHANNEL_ID, currentChannel.id).commit();
		connectionAttemps = 0;
	}


	/**
	 * This is the single point that decides between reconnecting and reporting a stop. With
	 * sendStop false, as after a dropped stream or startPlayer's own stop while switching
	 * channels, it starts the player again.
	 */
	@Override
	public void playerStopped(int perf) {
		isPlaying = false;
		if( !sendStop ){	        			
			startPlayer();
		}else{
			sendStopPlay();
		}
		System.out.println("player stop "+sendStop+" perf " +perf);			
	}
	
	/**
	 * Pauses only if playing, and marks the pause so onIdle knows to resume.
	 */
	private void callDetect(){
        if ( isPlaying ){
        	sendStop = true;
         	pausedForDial = true;
    		stopPlayer();
    	}
	}

	
	@Override
	public void onCall() {
		callDetect();
	}

	@Override
	public void onOffHook() {
		callDetect();
	}

	@Override
	public void onIdle() {
        if ( pausedForDial ) {
        	startPlayer();
        }
	}
	
	/**
	 * An empty title becomes the " - " placeholder before it is broadcast, sent to the widget and
	 * shown in the foreground notification.
	 */
	public void playerReciveSongTitle(String songTitle) {
		if( songTitle.length() == 0 ){
			songTitle = " - ";
		}
        sendSongName(songTitle);
        showNotification(RadioService.RADIO_NOTIFICATION_ID, songTitle);
	}
	
	@Override
	public void playerMetadata(String name, String value) {
		// Only the StreamTitle metadata key is handled, matched without regard to case.
		if( name!= null && name.equalsIgnoreCase("StreamTitle")){
			playerReciveSongTitle(value);	
		}
	}
	
    void startForegroundCompat(int id, Notification notification) {
        // Posts the notification first, then makes the service foreground through whichever API
        // initForeground found.
        mNM.notify(id, notification);
        // If we have the new startForeground API, then use it.
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;
            invokeMethod(mStartForeground, mStartForegroundArgs);  
            return;
        }
        
        // Fall back on the old API.
        mSetForegroundArgs[0] = Boolean.TRUE;
        invokeMethod(mSetForeground, mSetForegroundArgs);
    }
    

    /**
     * Logs invocation failures and goes on, so a failed foreground change does not reach the
     * caller.
     */
    void invokeMethod(Method method, Object[] args) {
    	try {
    		method.invoke(this, args);
    	} catch (InvocationTargetException e) {
    		// Should not happen.
    		Log.w("ApiDemos", "Unable to invoke method", e);
    	} catch (IllegalAccessException e) {
    		// Should not happen.
            Log.w("ApiDemos", "Unable to invoke method", e);
    	}
    }

    /**
     * This is a wrapper around the new stopForeground method, using the older
     * APIs if it is not available.
     */
    void stopForegroundCompat(int id) {
        mNM.cancel(id);
        // If we have the new stopForeground API, then use it.
        if (mStopForeground != null) {
            // TRUE also removes the notification when the service leaves the foreground.
            mStopForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mStopForeground, mStopForegroundArgs);
            return;
        }
        
        // Fall back on the old API.
        mSetForegroundArgs[0] = Boolean.FALSE;
        invokeMethod(mSetForeground, mSetForegroundArgs);
    }

    
    /**
     * Prefers startForeground and stopForeground, and looks up setForeground only when they are
     * missing; if neither exists, it throws IllegalStateException.
     */
    void initForeground() {
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        try {
            mStartForeground = getClass().getMethod("startForeground",
                    mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground",
                    mStopForegroundSignature);
            return;
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            mStartForeground = mStopForeground = null;
        }
        try {
            mSetForeground = getClass().getMethod("setForeground",
                    mSetForegroundSignature);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(
                    "OS doesn't have Service.startForeground OR Service.setForeground!");
        }
    }

}
