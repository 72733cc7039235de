/*
 * Plays Player objects on a background thread that the constructor starts. queue stores a pending
 * player under the lock and wakes the thread, which makes it current, starts it and waits again.
 * requestStop sets the flag and wakes the thread, which then stops and closes the current player
 * and clears both references.
 */
package unnamed;

import javax.microedition.media.Player;

/* class SoundPlayer */
/* ...plays a sound */
public final class SoundPlayer implements Runnable {
	private boolean stopRequested;
	private Player current, pending;
	private Object lock;

	public SoundPlayer(Player p) {
		stopRequested = false;

		lock = new Object();

		current = null;

		pending = p;

		try {
			Thread thread = new Thread(this);
			thread.start();
		} catch (Exception e) { }
	}

	public final void queue(Player p) {
		synchronized(lock) {
			pending = p;
			lock.notify();
		}
	}

	public final synchronized void stopPlayer() {
		try {
			current.stop();
			current.close();
			wait(50);
		} catch (Exception e) { }
	}

	public final synchronized void requestStop() {
		stopRequested = true;
		queue(null);
	}

	/**
	 * Returns false before any player has been started, and true only while the current one is in
	 * the STARTED state.
	 */
	public final boolean isPlaying() {
		return (current != null) ?
			(current.getState() == Player.STARTED)
			: false;
	}

	public final void run() {
		while (!stopRequested) {
			synchronized(lock) {
				if (pending != null) {
					try {
						current = pending;
						pending = null;
						current.start();
					} catch (Exception e) { }
				}

				// A stop requested before this lock was taken has already notified.
				try {
					if (!stopRequested)
						lock.wait();
				} catch (InterruptedException e) { }
			}
		}

		stopPlayer();
		current = pending = null;
	}

}
