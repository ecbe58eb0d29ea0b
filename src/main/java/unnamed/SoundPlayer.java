/*
 * Keeps one Player per sound, created on first use, or up front when prefetch asks, and then
 * reused. Only one sound plays at a time, because play stops the current sound first. togglePause
 * stops or restarts that current sound.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// 音乐：每个声音一个资源文件和它的类型 (audio/midi)
public final class SoundPlayer {
	private String[] files;
	private String[] types;
	private Player[] players;
	private int current = -1;
	private boolean paused;

	// prefetch[i] 为 1 的声音一开始就准备好
	public SoundPlayer(String[] files, String[] types, int[] prefetch) {
		this.files = files;
		this.types = types;
		// players is indexed like files, so types must be at least as long as files.
		this.players = new Player[files.length];
		for (int i = 0; i < files.length; i++) {
			if (i < prefetch.length && prefetch[i] == 1) {
				this.load(i);
			}
		}
	}

	private Player load(int index) {
		// A player that failed to be created stays null and is tried again on the next load.
		if (this.players[index] == null) {
			try {
				this.players[index] = Manager.createPlayer(Painter.openResource(this.files[index]), this.types[index]);
				this.players[index].prefetch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return this.players[index];
	}

	// count 次，loop 为 true 时一直循环
	public final void play(int index, int count, boolean loop) {
		this.stop();
		Player player = this.load(index);
		if (player == null) {
			return;
		}
		try {
			// A loop count of -1 makes the player repeat without end.
			player.setLoopCount(loop ? -1 : count);
			player.start();
			this.current = index;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void stop() {
		// Clearing paused here means a later togglePause starts from the playing state.
		this.paused = false;
		if (this.current < 0) {
			return;
		}
		try {
			this.players[this.current].stop();
			// Rewinding makes the next play of this sound start from the beginning.
			this.players[this.current].setMediaTime(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.current = -1;
	}

	// 转到后台时暂停，回来时接着放
	public final void togglePause() {
		if (this.current < 0) {
			return;
		}
		try {
			if (this.paused) {
				this.players[this.current].start();
			} else {
				this.players[this.current].stop();
			}
			this.paused = !this.paused;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
