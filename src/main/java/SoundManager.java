/*
 * Holds the game's sounds, built with the Nokia Sound API in tone format from hex text that
 * hexToBytes turns into bytes. The constructor loads the single music track first and then the
 * effects. Two flags gate playback. playEffect stops every effect before it plays the requested
 * one. playMusic plays once and then clears its own flag.
 */
import com.nokia.mid.sound.Sound;

public class SoundManager {
	
	/**
	 * Slots 1 to 9 are filled and played; slot 0 is never assigned.
	 */
	Sound[] effectSounds;
	Sound[] spareSounds;
	Sound[] music;
	boolean effectsEnabled = true;
	boolean musicEnabled = true;
	boolean spareFlag = false;
	short shortData[];			
	byte[] byteData;
	
	public SoundManager() {
		loadMusic();
		loadEffects();
	}
	
	public void enableEffects() {
		this.effectsEnabled = true;
	}
	
	public void disableEffects() {
		this.effectsEnabled = false;
	}	
	
	public void enableMusic() {
		this.musicEnabled = true;
	}
	
	public void disableMusic() {
		this.musicEnabled = false;
	}
	
	
	private void loadEffects() {
		effectSounds = new Sound[10];
		
		//Bells Timeout
		try {
			// The timeout and tick sounds use identical data, as do the icon fade and home sounds.
			effectSounds[1] = new Sound(hexToBytes("024a3a4004000b2082d449388000"), Sound.FORMAT_TONE);
			
			//Watch Tick Tack -- Cut
			effectSounds[2] = new Sound(hexToBytes("024a3a4004000b2082d449388000"), Sound.FORMAT_TONE);
			
			//Pictures swap
			effectSounds[3] = new Sound(hexToBytes("024a3a400400171c82342d4491a15a28b516468000"), Sound.FORMAT_TONE);
			
			//pfft Puzzle-rearrange
			effectSounds[4] = new Sound(hexToBytes("024a3a40040017228228491420db12450a224000"), Sound.FORMAT_TONE);
			
			//VolumeMute
			effectSounds[5] = new Sound(hexToBytes("024a3a4004000b1c834c34c34c00"), Sound.FORMAT_TONE);
			
			//Icon fade
			effectSounds[6] = new Sound(hexToBytes("024a3a400400071c834c00"), Sound.FORMAT_TONE);
			
			//GameOver
			effectSounds[7] = new Sound(hexToBytes("024a3a4004001d1844a4184e046083403293103303684934112800"), Sound.FORMAT_TONE);

			//Home
			effectSounds[8] = new Sound(hexToBytes("024a3a400400071c834c00"), Sound.FORMAT_TONE);
			
			//Logo
			effectSounds[9] = new Sound(hexToBytes("024a3a4004000f28834c49a628d30000"), Sound.FORMAT_TONE);


			
			// This is reached only if all nine constructors succeed, because any exception jumps
			// straight to the catch.
			for (int i=1; i<10; i++)		effectSounds[i].setGain(30);
			
		} catch (Exception e1) {
			System.out.println("Sounds konnten nicht angelegt werden.");
		}
	}
	
	public void playEffect(int nr) {
		// The stops run even when effects are disabled, so at most one sound from this array is
		// left playing; nr must be 1 to 9.
		for (int i=1; i<10; i++)	effectSounds[i].stop();
		if (effectsEnabled) effectSounds[nr].play(1);
	}

	
	/**
	 * Reads two characters per byte, so "4a3a" becomes the two bytes 74 and 58; odd-length input
	 * throws.
	 */
	private static byte[] hexToBytes(String data) throws Exception {
	      if(data.length()%2!=0) throw new Exception("E");
	      byte[] result = new byte[data.length()/2];
	      for(int i=0;i<result.length;i++) {
	         String s = data.substring(i*2,i*2+2);
	         // Integer.parseInt accepts a leading minus sign, so a pair like "-1" is rejected here
	         // rather than decoded.
	         if(s.charAt(0)=='-') throw new Exception("E");
	         int b;
	         try {
	            b = Integer.parseInt(s,16);
	         } catch(NumberFormatException n) { throw new Exception("E"+s);}
	         // Values from 128 to 255 wrap to negative bytes, for example "ff" parses as 255 and
	         // is stored as -1.
	         result[i]  = (byte)b;
	      }
	      return result;
	   }
	
	private void loadMusic() {
		music = new Sound[1];
		try {
			// If decoding or construction fails, the exception is swallowed.
			music[0] = new Sound(hexToBytes("024a3a400401c52255a42055a42061a4205584184d84184da4206184184da420458418458418598418458418838c20c38c20c495690820e3083124504184604204d04184ea42055240841855a42055841861a4205584184d84184d84186184184da420458418458418598418458418838c20c38c20c495610620e30831245041846a420838820c39421021434820c35521030920c496690815690813690811690813290420b34840c20d34840b34840c20d34840e20821259a42059a42061a42069a4206084d0410834838d210491690820d34840e34841245a4204d04105584185584186184185584184d84184d84186184184d841855841855841861841855841859a42062a4206aa4206104105584185584186184185584184d84184d84186184184d8418450418460420838820c3952104914906134906166908156908136908116908132904110000"), Sound.FORMAT_TONE);
		} catch (Exception e1) {
			
		}
	}
	
	public void playMusic() {
		if (musicEnabled) {
			// Clearing musicEnabled after the call makes later calls do nothing until enableMusic
			// is called again.
			music[0].play(1);
			this.musicEnabled = false;
		}
	}
	
	public void stopMusic()	{
		// Stopping also disables music, so playMusic stays silent until enableMusic is called.
		music[0].stop();
		this.musicEnabled = false;
	}
}
