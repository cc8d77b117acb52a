/*
 * Runs a drum-pad screen where six tab images stream WAV assets through per-tab TrackPlayer
 * threads, four effect buttons fire SoundPool samples, a toggle loops a MediaPlayer tune, and six
 * station buttons replay 32-step patterns on the tabs. Every view sends touches to the one
 * onTouch, which sets the shared pressedView and posts the TouchSoundTask runnable to the
 * main-thread handler. The pattern loop reaches that same runnable through a Timer whose ticks
 * post BeatStepTask back to the handler. Stations two to six stay locked until an interstitial ad
 * is shown from the unlock popup.
 */
package com.talvira.panjabidhol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class Dh_MainActivity extends Activity implements View.OnTouchListener {
	
	private ImageView station1Button, station2Button, station3Button, station4Button, station5Button, station6Button,
		unlockButton, fx1Button, fx2Button, fx3Button, fx4Button, tanpuraButton;
	private AdView adView;
	private SoundPool soundPool;
    /**
     * Indices 6 to 9 hold the four effect sample IDs loaded in onCreate, and TouchSoundTask plays
     * fx1 to fx4 from them in that order.
     */
    private int[] soundIds = new int[10];
    /**
     * Shared hand-off to TouchSoundTask: onTouch or BeatStepTask sets it and then posts
     * soundPlayer, but the task reads it only when it runs, so a later assignment before then
     * decides which sound plays.
     */
    private ImageView pressedView;
    /**
     * Station whose pattern BeatStepTask plays; it starts as station 1 and keeps its value while
     * the beat is stopped, so the next station press can reset its image.
     */
    private ImageView activeStation;
    private int[] beatPattern;
    /**
     * paddedLayout is the layout whose padding showTabLayout last removed and PaddingResetTask
     * restores.
     */
    private RelativeLayout tabLayout1, tabLayout2, paddedLayout;
  // beat patterns: 32 steps each, value is the tab number to hit (0 = rest)
private int[] station1Pattern = { 1,1,0,0,
	  					   4,1,0,0,
	  					   4,4,0,0,
	  					   4,4,0,0,
	  					   1,1,0,0,
	  					   4,1,0,0,
	  					   4,4,0,0,
	  					   4,4,0,0, };
  
  /**
   * At 100 ms per step a 32-step pattern lasts 3.2 s; a value of 1 plays tabButtons[0] and a value
   * of 4 plays tabButtons[3], the only two tabs these patterns use.
   */
  private int[] station2Pattern = { 1,1,0,0,
	  					   4,1,0,0,
	  					   4,4,0,0,
	  					   4,4,0,0,
	  					   4,4,0,0,
	  					   4,4,0,0,
	  					   4,4,0,0,
	  					   4,4,0,0, };
  
  private int[] station3Pattern = { 4,1,0,0,
	  						   4,4,0,1,
	  						   4,1,0,0,
	  						   4,4,0,1,
	  						   4,1,0,0,
	  						   4,4,0,1,
	  						   4,1,0,0,
	  						   4,4,0,1, };
  
  private int[] station4Pattern = { 4,1,0,0,
	  						   4,4,0,1,
	  						   4,4,0,0,
	  						   4,4,0,1,
	  						   4,1,0,0,
	  						   4,4,0,1,
	  						   4,4,0,0,
	  						   4,4,0,1, };
  
  /**
   * onCreate fills each slot with an unstarted player, so isAlive and stopPlayback in
   * TouchSoundTask and onDestroy find an object from the start. A Thread runs only once, so every
   * tab press replaces its slot with a fresh player.
   */
  TrackPlayer[] tabPlayers = new TrackPlayer[6];
  private int[] station5Pattern = { 0,1,0,0,
	  						   4,4,0,1,
	  						   0,4,0,0,
	  						   4,4,0,4,
	  						   0,4,0,0,
	  						   4,4,0,4,
	  						   0,4,0,0,
	  						   4,4,0,1, };

  private int[] station6Pattern = { 0,1,0,0,
	  						   4,4,0,1,
	  						   0,4,0,0,
	  						   4,4,0,1,
	  						   0,1,0,0,
	  						   4,4,0,1,
	  						   0,4,0,0,
	  						   4,4,0,1, };
    /**
     * Index i holds tab i+1, and pattern values pick from it after subtracting one.
     */
    private ImageView[] tabButtons = new ImageView[6];
    /**
     * Both flags use 1 for unlocked and 0 for locked; either at 1 frees stations 2 to 6 in
     * refreshStationLocks and onTouch.
     */
    int unlocked = 0;
  int sessionUnlocked = 0;
    //Free unlock
	    InterstitialAd interstitialAd;

	    /**
	     * onAdClosed calls this because a shown interstitial cannot be shown again, so each close
	     * queues the next ad.
	     */
	    private void loadInterstitial(){
	        AdRequest adRequest = new AdRequest.Builder().build();
	        interstitialAd.loadAd(adRequest);
	    }

	    /**
	     * Does nothing while no ad has loaded, and the caller carries on at once; the unlock path
	     * checks isLoaded itself, so it unlocks only when show is actually called.
	     */
	    private void showInterstitial(){
	        if(interstitialAd.isLoaded()){
	            interstitialAd.show();
	        }
	    }

	    //Free unlock popup
    Button freeUnlockButton;
  /**
   * A new popup is built on each unlock-button press, and freeUnlockButton and closeText point
   * into its current view.
   */
  PopupWindow unlockPopup;
  TextView closeText;
  /**
   * Station 1 is left as it is because onTouch never locks it; onCreate calls this once, and the
   * free-unlock path calls it after setting unlocked.
   */
  public void refreshStationLocks() {
    if(unlocked == 1 || sessionUnlocked == 1){
      station2Button.setImageResource(R.drawable.beat_station_normal);
      station3Button.setImageResource(R.drawable.beat_station_normal);
      station4Button.setImageResource(R.drawable.beat_station_normal);
      station5Button.setImageResource(R.drawable.beat_station_normal);
      station6Button.setImageResource(R.drawable.beat_station_normal);
      unlockButton.setVisibility(View.GONE);
    }
    else {
      station2Button.setImageResource(R.drawable.beat_station_locked);
      station3Button.setImageResource(R.drawable.beat_station_locked);
      station4Button.setImageResource(R.drawable.beat_station_locked);
      station5Button.setImageResource(R.drawable.beat_station_locked);
      station6Button.setImageResource(R.drawable.beat_station_locked);
      unlockButton.setVisibility(View.VISIBLE);
    }
  }
  	
	/**
	 * Drops the layout padding and restores 5 px after 80 ms, giving a brief press effect. Only
	 * one layout is remembered, so a press on the other layout within 80 ms restores the earlier
	 * one at once.
	 */
	protected void showTabLayout(RelativeLayout showLayout) {
		if(paddedLayout != null && paddedLayout != showLayout) {
			paddingReset.run();
		}
		showLayout.setPadding(0, 0, 0, 0);
		paddedLayout = showLayout;
		// Earlier posts of the shared paddingReset stay queued, so a press at 0 ms and another at
		// 50 ms see the padding restored at 80 ms, only 30 ms after the second press.
		handler.postDelayed(paddingReset, 80);
	}
	/**
	 * Streams one WAV asset as raw 16-bit mono PCM at 32000 Hz into its own AudioTrack on a
	 * background thread, and is created, named with setAssetName and started once per tab press.
	 */
	private class TrackPlayer extends Thread {
		volatile boolean stopRequested = false;
		AudioTrack audioTrack = null;
		String assetName;
		
		/**
		 * Only sets the flag, so the caller returns at once; the loop sees it after its current
		 * read and write, then stops and releases the AudioTrack itself.
		 */
		synchronized void stopPlayback() {
			stopRequested = true;
		}
		
		void setAssetName(String assetName) {
			this.assetName = assetName;
		}
		
		@Override
		public void run() {
			try {
				// openFd is used only to learn the asset's byte length for the loop bound; it
				// throws for assets stored compressed in the package, which ends the thread in the
				// outer catch.
				Context context = getApplicationContext();
				AssetManager assetManager = context.getAssets();
				AssetFileDescriptor afd = assetManager.openFd(assetName);
				long fileLength = afd.getLength();		
				afd.close();
				InputStream in = null;
				
				// Chunks of 512 bytes are 256 samples, or 8 ms of sound, at this track's format;
				// in stream mode each write blocks until it is queued, which paces the loop at
				// playback speed.
				byte[] readBuffer = new byte[512];
				
				// initialize Audiotrack here....
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 32000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 512, AudioTrack.MODE_STREAM);
				audioTrack.play();
				try {
					in = assetManager.open(assetName);
				} catch(IOException ioe) {
					ioe.printStackTrace();
				}
				
				// stream until stopped or the last 6000 bytes are reached
				long totalRead = 0;
				int readCount = 1;
				// The last 6000 bytes of each asset are never streamed. The loop ends when another
				// thread sets the volatile stopRequested.
				while(stopRequested == false && totalRead < fileLength -6000) { 
					if(in != null) {
						readCount = in.read(readBuffer, 0, readBuffer.length);
						int written = audioTrack.write(readBuffer, 0, readCount);
						// Counts the bytes the track accepted: a 100,000-byte asset stops after
						// 184 chunks, 94,208 bytes, leaving about the final 90 ms unplayed at
						// 64,000 bytes per second.
						totalRead += written;
					}
				}
				// Reached on either loop exit, stop request or length bound, so the player
				// releases its own AudioTrack in both cases.
				audioTrack.stop();
				audioTrack.release();
				if(in != null) {
					in.close();
				}
			} catch(IOException ioe) {
				ioe.printStackTrace();
			}
		}
	};
	MediaPlayer musicPlayer;
    /**
     * Builds everything that onTouch and the posted tasks rely on; refreshStationLocks comes after
     * the station views are found, because it draws on them.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
		adView = findViewById(R.id.adView);
		interstitialAd = new InterstitialAd(this);
		// One request object loads both the banner and the first interstitial; the listener set
		// next reloads the interstitial after every close.
		interstitialAd.setAdUnitId(getString(R.string.Simple_interstitial_full_screen));
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		interstitialAd.loadAd(adRequest);
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				loadInterstitial();
			}
		});
		tabPlayers[0] = new TrackPlayer();
		tabPlayers[1] = new TrackPlayer();
		tabPlayers[2] = new TrackPlayer();
		tabPlayers[3] = new TrackPlayer();
		tabPlayers[4] = new TrackPlayer();
		tabPlayers[5] = new TrackPlayer();
		//Main menu
        station1Button = findViewById(R.id.btMacro1); 
        station2Button = findViewById(R.id.btMacro2);
        station3Button = findViewById(R.id.btMacro3);
        station4Button = findViewById(R.id.btMacro4);
        station5Button = findViewById(R.id.btMacro5);
        station6Button = findViewById(R.id.btMacro6);
        unlockButton = findViewById(R.id.btUnlockbts);
        //tab layouts
        tabLayout1 = findViewById(R.id.relativeLayout1);
        tabLayout2 = findViewById(R.id.relativeLayout2);
        //music and fx buttons
        tanpuraButton = findViewById(R.id.btTanpura);
        fx1Button = findViewById(R.id.btFx1);
        fx2Button = findViewById(R.id.btFx2);
        fx3Button = findViewById(R.id.btFx3);
        fx4Button = findViewById(R.id.btFx4);
        //music player
        musicPlayer = MediaPlayer.create(this, R.raw.algoze_tunes);
        tanpuraButton.setOnTouchListener(this);
        //Main menu
        station1Button.setOnTouchListener(this);
        station2Button.setOnTouchListener(this);
        station3Button.setOnTouchListener(this);
        station4Button.setOnTouchListener(this);
        station5Button.setOnTouchListener(this);
        station6Button.setOnTouchListener(this);
        unlockButton.setOnTouchListener(this);
      //fx buttons
        fx1Button.setOnTouchListener(this);
        fx2Button.setOnTouchListener(this);
        fx3Button.setOnTouchListener(this);
        fx4Button.setOnTouchListener(this);
        
        //set tabs
        tabButtons[0] = findViewById(R.id.tab1);
        tabButtons[1] = findViewById(R.id.tab2);
        tabButtons[2] = findViewById(R.id.tab3);
        tabButtons[3] = findViewById(R.id.tab4);
        tabButtons[4] = findViewById(R.id.tab5);
        tabButtons[5] = findViewById(R.id.tab6);
        tabButtons[0].setOnTouchListener(this);    
        // The drawing cache backs the transparent-pixel check in onTouch, which copies it as a
        // bitmap on each touch event.
        tabButtons[0].setDrawingCacheEnabled(true);
        tabButtons[1].setOnTouchListener(this);    
        tabButtons[1].setDrawingCacheEnabled(true);        
        tabButtons[2].setOnTouchListener(this);    
        tabButtons[2].setDrawingCacheEnabled(true);        
        tabButtons[3].setOnTouchListener(this);    
        tabButtons[3].setDrawingCacheEnabled(true);        
        tabButtons[4].setOnTouchListener(this);    
        tabButtons[4].setDrawingCacheEnabled(true);        
        tabButtons[5].setOnTouchListener(this);    
        tabButtons[5].setDrawingCacheEnabled(true);
  	  
    // Volume keys then change the music stream, the same stream TouchSoundTask reads to scale
    // effect volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Allows up to 10 effect streams to sound at once.
    soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

        // The listener is set before the loads so no completion is missed; its flag gates all
        // sounds in TouchSoundTask.
        soundPool.setOnLoadCompleteListener(new SoundLoadListener());
        soundIds[6] = soundPool.load(this, R.raw.dhre_tunes, 1);
        soundIds[7] = soundPool.load(this, R.raw.fxfl_tunes, 1);
        soundIds[8] = soundPool.load(this, R.raw.fxgng_tunes, 1);
        soundIds[9] = soundPool.load(this, R.raw.fxgnr_tunes, 1);
        
        refreshStationLocks();
        // Station 1 starts active so that the first station press has a view to reset.
        activeStation = station1Button;
    }
	/**
	 * Builds an alert with a single OK button whose empty handler leaves the default dismissal as
	 * the only effect; newInstance stores its int under the title key of the arguments.
	 */
	public static class NoInternetDialog extends DialogFragment {

		 public static NoInternetDialog newInstance(int num) {
		        NoInternetDialog f = new NoInternetDialog();

		        // Supply num input as an argument.
		        Bundle args = new Bundle();
		        args.putInt("title", num);
		        f.setArguments(args);

		        return f;
		    }

		    @Override
		    public Dialog onCreateDialog(Bundle savedInstanceState) {
		       final AlertDialog alert= new AlertDialog.Builder(getActivity()).setTitle("No Internet !!").setMessage("\nPlease Connect To Internet").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
		    	return alert ;
		    }
		}
	/**
	 * Detaches this activity from the popup's views before dismissing; the popup must have been
	 * shown first, since onTouch sets all three fields together.
	 */
	public void closePopup(){
  	  freeUnlockButton.setOnTouchListener(null);
  	  closeText.setOnTouchListener(null);
  	  unlockPopup.dismiss();
  	  
    }
    /**
     * Tries Wi-Fi, then mobile, then the active network, and returns true at the first connected
     * one; getNetworkInfo returns null for a type the device lacks, hence the null checks.
     */
    public boolean isNetworkAvailable(){
    	boolean isConnected= false;
    	ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		 if (activeNetInfo != null && activeNetInfo.isConnected()) 
			   {
				 isConnected = true;
			   }
		 	else
		 	{
		 		activeNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				 if (activeNetInfo != null && activeNetInfo.isConnected()) 
					   {
						 isConnected = true;
					   }
				 else
				 {	
					 activeNetInfo = connectivityManager.getActiveNetworkInfo();
					    isConnected = activeNetInfo != null && activeNetInfo.isConnected();
				 }
		 	}
    	return isConnected;
    }
    void showNoInternetDialog()
    {
    	 NoInternetDialog.newInstance(1).show(this.getFragmentManager(), "dialog");
    }
    public void onBackPressed() {
    	sessionUnlocked = 0;
    	finish();
    	super.onBackPressed();
    }
	/**
	 * Cancelling the timer stops further pattern steps. Tab threads are only flagged, and each
	 * releases its AudioTrack when its loop ends, which can be after the activity is gone.
	 */
	public void onDestroy(){
		if (adView != null) {
			adView.destroy();
        }
        if(beatTimer != null){
          beatTimer.cancel();
          beatTimer.purge();
        }
        if(musicPlayer != null){
        	if(musicPlayer.isPlaying()){
        		musicPlayer.stop();
        	}
        	musicPlayer.release();
        }
        for(TrackPlayer tabPlayer : tabPlayers){
        	tabPlayer.stopPlayback();
        }
        soundPool.release();
	    super.onDestroy();		
	}
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
		}

	/**
	 * Consumes every event except touches on transparent tab pixels. Most views react only to
	 * ACTION_DOWN, but fx buttons also restore their image on ACTION_UP, and the close text closes
	 * on any action.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
      if(view == tanpuraButton){
        if(event.getAction() == MotionEvent.ACTION_DOWN){
          // Each press toggles: the first shows an interstitial if one is loaded and starts the
          // looping tune, the next pauses it, and the one after resumes from the paused position.
          if(musicPlaying == 0){
			  showInterstitial();
            //play Tanpura loops
            musicPlaying = 1;
            tanpuraButton.setImageResource(R.drawable.music_active);
            musicPlayer.setLooping(true);
            musicPlayer.start();
          }
          else{
            musicPlaying = 0;
            musicPlayer.pause();
            tanpuraButton.setImageResource(R.drawable.music_normal);
          }
        }
      }
      else if(view == station1Button || view == station2Button || view == station3Button ||
              view == station4Button || view == station5Button || view == station6Button){
        // only the first station is playable while locked
        if((view != station1Button) && (unlocked == 0) && (sessionUnlocked == 0)){
          return true;
        }
        if(event.getAction() == MotionEvent.ACTION_DOWN){
        	// The current station's image is reset first, so after a start, switch or stop at most
        	// the new station is highlighted.
        	activeStation.setImageResource(R.drawable.beat_station_normal);
          // If idle, it starts the timer through beatStarter; if running with another station, the
          // pattern changes on the next tick; if running with the same station, it cancels the
          // timer. beatIndex is kept in all three cases, so play resumes at the step where it left
          // off.
          if(beatRunning == 0){
			  beatRunning = 1;
              activeStation = (ImageView)view;
              activeStation.setImageResource(R.drawable.beat_station_active);
              handler.post(beatStarter);
            }
          else{
            if(activeStation != view){
              activeStation = (ImageView)view;
              activeStation.setImageResource(R.drawable.beat_station_active);
            }
            else{
              beatRunning = 0;
              beatTimer.cancel();
              beatTimer.purge();
              activeStation.setImageResource(R.drawable.beat_station_normal);            
            }
          }
        }
      }
      else if(view == unlockButton){
        if(unlocked == 0){
          if(event.getAction() == MotionEvent.ACTION_DOWN){
              // A repeat press first closes any popup already showing, so only one stays attached.
              if(unlockPopup != null){
                closePopup();
              }
              LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.unlock_popup, null, false);
            unlockPopup = new PopupWindow(popupView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            freeUnlockButton = popupView.findViewById(R.id.freeUnlock);
            closeText = popupView.findViewById(R.id.closeText);
            // Shows the popup centred horizontally against the main layout; this activity then
            // also handles touches on its two views.
            unlockPopup.showAtLocation((View)this.findViewById(R.id.layoutMain), Gravity.CENTER_HORIZONTAL, 0, 0);
			freeUnlockButton.setOnTouchListener(this);
			closeText.setOnTouchListener(this);
			
          }
        }
      }
      else if(view == freeUnlockButton && unlocked == 0){
        if(event.getAction() == MotionEvent.ACTION_DOWN){
		  // Unlocks only when a network is connected and an interstitial has loaded; with a
		  // connection but no ad yet, the press does nothing.
		  if(isNetworkAvailable()) {
			  if (interstitialAd.isLoaded()) {
				  showInterstitial();
				  closePopup();
				  unlocked = 1;
				  refreshStationLocks();
			  }
          }
          else{
        	  //error dialog
        	  showNoInternetDialog();
          }  
        }
      }
      else if(view == closeText){
          closePopup();
      }
      else if(view == fx1Button || view == fx2Button || view == fx3Button || view == fx4Button){
    	  if(event.getAction() == MotionEvent.ACTION_DOWN){
    		  // The fx image goes active on press and back to normal on release, and the sound
    		  // fires only on press.
    		  pressedView = (ImageView)view;
    		  pressedView.setImageResource(R.drawable.btn_fx_active);          	
        	  handler.post(soundPlayer);
    	  }
    	  else if(event.getAction() == MotionEvent.ACTION_UP){
    		  pressedView = (ImageView)view;
    		  pressedView.setImageResource(R.drawable.btn_fx_normal);             		  
    	  }
      }
      else if(view == tabButtons[0] || view == tabButtons[1] || view == tabButtons[2] || view == tabButtons[3] ||
              view == tabButtons[4] || view == tabButtons[5]){
    	  ImageView btn = (ImageView)view;
    	  // A pixel value of 0 is fully transparent, and returning false leaves the touch
    	  // unconsumed so it can reach views underneath; touches on the first row or column, or
    	  // outside the bitmap, skip the check and count as hits.
    	  Bitmap b = Bitmap.createBitmap(btn.getDrawingCache());
    	  int x = (int) event.getX();
    	  int y = (int) event.getY();
    	  // ignore touches on transparent pixels of the tab image
    	  if ((x > 0) && (y > 0) && (x < b.getWidth()) && (y < b.getHeight()) && (b.getPixel(x, y) == 0)) {
    		  return false;
    	  }
    	  if(event.getAction() == MotionEvent.ACTION_DOWN){
    		  pressedView = (ImageView)view;
    		  handler.post(soundPlayer);
    	  }
      }
		return true;
	}
  
  /**
   * beatIndex runs from 0 to 31 and wraps in BeatStepTask; beatRunning is 1 while a station
   * pattern plays, and musicPlaying is 1 while the tune plays.
   */
  int beatIndex = 0;
  int beatRunning = 0;
  Timer beatTimer;
  int musicPlaying = 0;
  /**
   * Starts a fresh Timer each time the beat starts, since a cancelled Timer cannot schedule again;
   * it ticks every 100 ms with no initial delay.
   */
  class BeatStarter implements Runnable {
    @Override
    public void run() {
      beatTimer = new Timer();
      beatTimer.scheduleAtFixedRate(new BeatTickTask(), 0, 100);
    }
    class BeatTickTask extends TimerTask {
      @Override
      public void run() {
        // Runs on the Timer thread, so it only posts beatStepper to the main handler, where views
        // and pattern state are touched.
        handler.post(beatStepper);
      }
    }
  }
  
  /**
   * Picks the pattern from activeStation on every tick, so a station switch takes effect on the
   * next step. Station 1's step 0 is 1, so tabButtons[0] plays; station 3's step 0 is 4, so
   * tabButtons[3] plays.
   */
  class BeatStepTask implements Runnable {
    @Override
    public void run() {
      if(activeStation == station1Button){
        beatPattern = station1Pattern;
      }
      else if(activeStation == station2Button){
        beatPattern = station2Pattern;
      }
      else if(activeStation == station3Button){
        beatPattern = station3Pattern; 
      }
      else if(activeStation == station4Button){
        beatPattern = station4Pattern; 
      }
      else if(activeStation == station5Button){
        beatPattern = station5Pattern; 
      }
      else if(activeStation == station6Button){
        beatPattern = station6Pattern; 
      }
      if(beatPattern[beatIndex] > 0){
        pressedView = tabButtons[beatPattern[beatIndex] - 1];
        handler.post(soundPlayer);
      }
      beatIndex++;
      // Wrapping after step 31 makes each loop 32 × 100 ms = 3.2 s.
      if(beatIndex > 31){
        beatIndex = 0;
      }
    }
  }
  
  /* set once the sound pool reports a loaded sample */
  boolean soundsLoaded = false;
  /**
   * Sets the flag on the first completion of any of the four loads.
   */
  class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
      soundsLoaded = true;
    }
  }
  
  
  
  /* various task for use in the main thread */
  final Handler handler = new Handler();
  /**
   * The handler, created with the activity, runs these tasks on the main thread; each is one
   * shared instance that reads the activity's fields when it runs.
   */
  final Runnable beatStarter = new BeatStarter();
  final Runnable beatStepper = new BeatStepTask();
  final Runnable soundPlayer =  new TouchSoundTask();
  final Runnable paddingReset = new PaddingResetTask();
  class PaddingResetTask implements Runnable {
	@Override
	public void run() {
		// Restores the 5 px padding on whichever layout showTabLayout last recorded.
		paddedLayout.setPadding(5, 5, 5, 5);
	}
}
  
  /**
   * Chooses the sound from pressedView; nothing plays until soundsLoaded is true, tabs included,
   * even though tabs stream from assets rather than the SoundPool.
   */
  class TouchSoundTask implements Runnable {
    @Override
    public void run() {

    	  AudioManager mgr = (AudioManager) Dh_MainActivity.this.getSystemService(Context.AUDIO_SERVICE);
    	  float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
    	  float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    	   // Effect volume follows the music stream; for example, level 7 of 15 gives about 0.47
    	   // for both channels.
    	   float volume = streamVolumeCurrent / streamVolumeMax;
    	  if(soundsLoaded == true){
            if(pressedView == tabButtons[0]){
		      // A running player for this tab is only flagged, so its buffered audio can overlap
		      // the new player's start; tabs 1 to 3 flash tabLayout1, and tabs 4 to 6 flash
		      // tabLayout2.
		      if(tabPlayers[0].isAlive()) {
		    	  tabPlayers[0].stopPlayback();
		      }

		      showTabLayout(tabLayout1);
		      tabPlayers[0] = new TrackPlayer();
		      // Tab 1 streams panjabi_tab2.wav and tab 2 streams panjabi_tab1.wav; the other tabs
		      // match their number.
		      tabPlayers[0].setAssetName("panjabi_tab2.wav");
		      tabPlayers[0].start();
            }
            else if(pressedView == tabButtons[1]){
    		      if(tabPlayers[1].isAlive()) {
    		    	  tabPlayers[1].stopPlayback();
    		      }

    		      showTabLayout(tabLayout1);
    		      tabPlayers[1] = new TrackPlayer();
    		      tabPlayers[1].setAssetName("panjabi_tab1.wav");
    		      tabPlayers[1].start();
            }
            else if(pressedView == tabButtons[2]){
      		      if(tabPlayers[2].isAlive()) {
      		    	  tabPlayers[2].stopPlayback();
      		      }

      		      showTabLayout(tabLayout1);
      		      tabPlayers[2] = new TrackPlayer();
      		      tabPlayers[2].setAssetName("panjabi_tab3.wav");
      		      tabPlayers[2].start();
            }
            else if(pressedView == tabButtons[3]){
		      if(tabPlayers[3].isAlive()) {
		    	  tabPlayers[3].stopPlayback();
		      }

		      showTabLayout(tabLayout2);
		      tabPlayers[3] = new TrackPlayer();
		      tabPlayers[3].setAssetName("panjabi_tab4.wav");
		      tabPlayers[3].start();
            }
            else if(pressedView == tabButtons[4]){
    		      if(tabPlayers[4].isAlive()) {
    		    	  tabPlayers[4].stopPlayback();
    		      }

    		      showTabLayout(tabLayout2);
    		      tabPlayers[4] = new TrackPlayer();
    		      tabPlayers[4].setAssetName("panjabi_tab5.wav");
    		      tabPlayers[4].start();
            }
            else if(pressedView == tabButtons[5]){
      		      if(tabPlayers[5].isAlive()) {
      		    	  tabPlayers[5].stopPlayback();
      		      }

      		      showTabLayout(tabLayout2);
      		      tabPlayers[5] = new TrackPlayer();
      		      tabPlayers[5].setAssetName("panjabi_tab6.wav");
      		      tabPlayers[5].start();
            }
            else if(pressedView == fx1Button){
              soundPool.play(soundIds[6], volume, volume, 1, 0, 1f);        	  
            }
            else if(pressedView == fx2Button){
              soundPool.play(soundIds[7], volume, volume, 1, 0, 1f);        	              
            }
            else if(pressedView == fx3Button){
              soundPool.play(soundIds[8], volume, volume, 1, 0, 1f);        	              
            }
            else if(pressedView == fx4Button){
              soundPool.play(soundIds[9], volume, volume, 1, 0, 1f);        	              
            }
         }
    }
  }
}
