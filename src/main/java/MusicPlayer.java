/*
 * Plays MIDI music through the Mobile Media API. The constructor checks that "audio/midi" is
 * supported and realizes players for the splash, for game over and for three shuffled tracks; it
 * registers itself as the listener for the tracks. The static methods start and stop these players
 * and return at once when support is off. All of them except stopSplash and release also return
 * when GameCanvas.musicOn is true. The constructor has to run before stopSplash, stopTrack or
 * release, because they lock on instance. Whenever a track reaches its end, playerUpdate moves on
 * to the next one.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

class MusicPlayer implements PlayerListener {
	private static final String[] tracks = { "/track1.mid", "/track2.mid",
			"/track3.mid" };

	public static boolean supported;

	private static MusicPlayer instance;

	private static Player splashPlayer;
	private static Player gameOverPlayer;
	private static Player[] trackPlayers = new Player[3];
	private static int currentTrack;
	private static boolean playing;

	public MusicPlayer() {
		try {
			// If the media API class is missing, this throws ClassNotFoundException and support is
			// turned off.
			Class.forName("javax.microedition.media.Manager");
			String[] supportedTypes = Manager.getSupportedContentTypes(null);
			int i = supportedTypes.length;
			// The content types are searched from the end. If i ends below 0, no "audio/midi"
			// entry was found.
			while (--i >= 0) {
				if (supportedTypes[i].compareTo("audio/midi") == 0) {
					supported = true;
					break;
				}
			}
			if (i < 0) {
				supported = false;
				return;
			}
		} catch (ClassNotFoundException ex) {
			supported = false;
			return;
		}

		// instance is set only after support is confirmed, so the locks below are used only while
		// supported is true.
		instance = this;

		try {
			splashPlayer = Manager.createPlayer(GameCanvas.midlet.getClass()
					.getResourceAsStream("/splash.mid"), "audio/midi");
			splashPlayer.realize();

			gameOverPlayer = Manager.createPlayer(GameCanvas.midlet.getClass()
					.getResourceAsStream("/game_over.mid"), "audio/midi");
			gameOverPlayer.realize();

			for (int i = tracks.length - 1; i >= 0; --i) {
				Player p = Manager.createPlayer(GameCanvas.midlet.getClass()
						.getResourceAsStream(tracks[i]), "audio/midi");
				p.realize();
				p.addPlayerListener(this);
				trackPlayers[i] = p;
			}
			// 随机打乱曲目顺序
			for (int i = trackPlayers.length - 1; i >= 0; --i) {
				int i1 = GameUtil.nextRandom(3);
				int i2 = GameUtil.nextRandom(3);
				Player p = trackPlayers[i1];
				trackPlayers[i1] = trackPlayers[i2];
				trackPlayers[i2] = p;
			}
			currentTrack = 0;
			playing = false;
		} catch (Exception ex) {
			// If any player fails to load or realize, all music is turned off, not just that
			// player.
			supported = false;
			return;
		}
	}

	public static void playSplash() {
		if (!supported) {
			return;
		}
		if (GameCanvas.musicOn) {
			return;
		}
		try {
			splashPlayer.start();
		} catch (Exception ex) {
			return;
		}
	}

	public static void stopSplash() {
		if (!supported) {
			return;
		}
		// This locks the same monitor that the synchronized playerUpdate holds, so closing the
		// splash cannot overlap a track change.
		synchronized (instance) {
			if (splashPlayer == null) {
				return;
			}
			try {
				splashPlayer.close();
				splashPlayer = null;
			} catch (Exception ex) {
				// 关闭MIDI播放器时可能出现异常
			}
		}
	}

	public static void playGameOver() {
		if (!supported) {
			return;
		}
		if (GameCanvas.musicOn) {
			return;
		}
		try {
			gameOverPlayer.start();
		} catch (Exception ex) {
			return;
		}
	}

	public static void stopGameOver() {
		if (!supported) {
			return;
		}
		if (GameCanvas.musicOn) {
			return;
		}
		try {
			gameOverPlayer.stop();
			gameOverPlayer.deallocate();
		} catch (Exception ex) {
			return;
		}
	}

	public static void playTrack() {
		if (!supported) {
			return;
		}
		if (GameCanvas.musicOn) {
			return;
		}
		// playing stops a second start. It is set before start(), so a failed start still counts
		// as playing.
		if (playing) {
			return;
		}
		playing = true;
		try {
			trackPlayers[currentTrack].start();
		} catch (Exception ex) {
			return;
		}
	}

	public static void stopTrack(boolean deallocate) {
		if (!supported) {
			return;
		}
		if (GameCanvas.musicOn) {
			return;
		}
		if (!playing) {
			return;
		}
		synchronized (instance) {
			playing = false;
			try {
				Player p = trackPlayers[currentTrack];
				p.stop();
				// Without deallocate, the track keeps its resources and its position, so a later
				// playTrack carries on from where it stopped.
				if (deallocate) {
					p.deallocate();
				}
			} catch (Exception ex) {
				return;
			}
		}
	}

	public static void release() {
		if (!supported) {
			return;
		}
		synchronized (instance) {
			if (splashPlayer != null) {
				splashPlayer.close();
			}
			gameOverPlayer.close();
			for (int i = trackPlayers.length - 1; i >= 0; --i) {
				trackPlayers[i].close();
			}
			supported = false;
		}
	}

	// 一首曲目播放结束后切换到下一首
	public synchronized void playerUpdate(Player player, String event,
			Object eventData) {
		if (!supported) {
			return;
		}
		// The event is compared by reference with the END_OF_MEDIA constant. Every other event is
		// ignored.
		if (event != PlayerListener.END_OF_MEDIA) {
			return;
		}
		try {
			player.stop();
			player.deallocate();
			// The tracks wrap in the shuffled order: 0, 1, 2, 0, and so on. The next track starts
			// only if stopTrack has not cleared playing.
			currentTrack = (currentTrack + 1) % tracks.length;
			if (playing) {
				trackPlayers[currentTrack].start();
			}
		} catch (Exception ex) {
			return;
		}
	}
}
