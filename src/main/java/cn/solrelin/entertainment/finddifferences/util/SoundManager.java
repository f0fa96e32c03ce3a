/*
 * A lazily created singleton that holds a SoundPool of ten effects, indexed by the Constant SND_
 * values, and two looping MediaPlayers for menu and scene music. loadResouse must run before any
 * play call, because it sets the application object whose music flag gates all playback.
 * stopAllSound releases everything and drops the instance, so the next getInstance returns a fresh
 * object that needs loadResouse again.
 */
package cn.solrelin.entertainment.finddifferences.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import cn.solrelin.entertainment.finddifferences.FindDifferencesApp;
import cn.solrelin.entertainment.finddifferences.R;

public class SoundManager {

	private static SoundManager instance;
	private SoundPool sp;
	private int[] arrSound;
	private MediaPlayer mediaBg;
	public int iStreamID;
	private FindDifferencesApp app;
	private MediaPlayer mpSceneBackground;

	public static SoundManager getInstance() {
		if (instance == null)
			instance = new SoundManager();
		return instance;
	}

	public void loadResouse(Context context) {
		app = (FindDifferencesApp) context.getApplicationContext();
		// Allows up to 19 simultaneous streams on the music stream.
		sp = new SoundPool(19, AudioManager.STREAM_MUSIC, 0);
		int[] SOUND_RESOURSE_IDS = { R.raw.snd_btn, R.raw.snd_gamefinish,
				R.raw.snd_gameover, R.raw.snd_praisement, R.raw.snd_right,
				R.raw.snd_stage, R.raw.snd_timebarload, R.raw.snd_timesup,
				R.raw.snd_win, R.raw.snd_wrong };
		// arrSound[i] holds the SoundPool ID for resource i, in the order the SND_ constants
		// expect.
		arrSound = new int[SOUND_RESOURSE_IDS.length];
		int i = 0;
		for (int s : SOUND_RESOURSE_IDS) {
			arrSound[i] = sp.load(context, s, 1);
			i++;
		}
		mediaBg = MediaPlayer.create(context, R.raw.bg_sound);
		// MediaPlayer.create returns null on failure, which is why each later use checks for null.
		if(mediaBg != null){
			mediaBg.setLooping(true);
		}
		mpSceneBackground = MediaPlayer.create(context, R.raw.bg_scene);
		if(mpSceneBackground != null){
			mpSceneBackground.setLooping(true);
		}
	}
	
	public void playBgSound(){
		if (app.getMusicFlag() && mediaBg != null){
			mediaBg.start();
		}
	}
	
	public void pauseBgSound(){
		if (mediaBg != null){
			mediaBg.pause();
		}
	}
	
	public void playSceneBgSound(){
		// Starts only when music is enabled and the player is idle; a paused player resumes from
		// its position.
		if(app.getMusicFlag() && mpSceneBackground != null && !mpSceneBackground.isPlaying()){
			mpSceneBackground.start();
		}
	}
	
	public void pauseSceneBgSound(){
		if(mpSceneBackground != null && mpSceneBackground.isPlaying()){
			mpSceneBackground.pause();
		}
	}

	public int playGameSound(int sound) {
		// Returns the SoundPool stream ID, or 0 when music is off or the pool has been released;
		// sound must be in 0 to 9, and plays once at full volume and normal rate.
		return (app.getMusicFlag() && sp!=null) ? sp.play(arrSound[sound], 1, 1, 0, 0, 1) : 0;
	}

	public void pause() {
		if (sp != null) {
			sp.pause(iStreamID);
		}
	}

	public void stopAllSound() {
		if (sp != null) {
			sp.release();
			sp = null;
		}

		if(mediaBg!=null){
			mediaBg.release();
			mediaBg = null;
		}
		if(mpSceneBackground!=null){
			mpSceneBackground.release();
			mpSceneBackground = null;
		}
		// Clearing the singleton makes the next getInstance build a new, unloaded manager.
		instance = null;
	}
}
