package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import phone.Midlet;

/**
 * Plays indexed sounds either through players made ahead of time or from raw bytes decoded on
 * demand. All state is static, so every instance shares one set of sounds.
 */
public final class SoundPlayer implements Runnable {

    public static boolean loaded = false;
    private static boolean usePlayers = false;
    private static boolean rewind = false;
    private static boolean stopBeforePlay = false;
    private static boolean threadRunning = false;
    private static Thread worker = null;
    private static Player[] players = null;
    private static byte[][] dataBuffers = null;
    private static byte[] formats = null;
    private static Player currentPlayer = null;
    private static int currentIndex = -1;
    private static int pendingIndex = -1;
    private static int pendingLoops = 1;
    /**
     * Must stay index-aligned with fileExtensions. The index of the extension that loaded becomes
     * the MIME index for that sound.
     */
    private static final String[] mimeTypes = new String[]{"audio/midi", "audio/amr", "audio/mmf", "audio/x-wav", "audio/mp3"};
    private static final String[] fileExtensions = new String[]{".mid", ".amr", ".mmf", ".wav", ".mp3"};

    public SoundPlayer() {
        loaded = false;
    }

    /**
     * For each name, tries every extension in order and keeps the first that loads. A name with no
     * match leaves a null slot, and playing that slot does nothing. A threadPriority of -1 means
     * no worker thread, so play starts sounds on the calling thread.
     */
    public final void load(String[] names, boolean usePlayersFlag, int threadPriority, boolean useRewind, boolean stopOnPlay) {
        System.gc();
        SoundPlayer.usePlayers = usePlayersFlag;
        SoundPlayer.rewind = useRewind;
        SoundPlayer.stopBeforePlay = stopOnPlay;

        if (usePlayersFlag) {
            players = new Player[names.length];
        } else {
            dataBuffers = new byte[names.length][];
            formats = new byte[names.length];
        }

        for (int i = 0; i < names.length; ++i) {
            if (usePlayersFlag) {
                players[i] = null;
            } else {
                dataBuffers[i] = null;
            }

            boolean found = false;
            for (int f = 0; f < fileExtensions.length && !found; ++f) {
                if (usePlayersFlag) {
                    try {
                        // Realizes and prefetches every sound at load time, which trades memory
                        // for a quicker start.
                        players[i] = Manager.createPlayer(Midlet.getResource("/res/" + names[i] + fileExtensions[f]), mimeTypes[f]);
                        players[i].realize();
                        players[i].prefetch();
                        found = true;
                    } catch (Exception ignored) {
                    }
                    // Skips the byte-copy path below, which is used only when players are not
                    // built up front.
                    continue;
                }

                InputStream stream = null;
                ByteArrayOutputStream out = null;
                try {
                    stream = Midlet.getResource("/res/" + names[i] + fileExtensions[f]);
                    if (stream != null) {
                        out = new ByteArrayOutputStream();
                        int b;
                        // Copies one byte at a time because the stream length is not known in
                        // advance.
                        while ((b = stream.read()) != -1) {
                            out.write(b);
                        }
                        dataBuffers[i] = out.toByteArray();
                        formats[i] = (byte) f;
                        found = true;
                    }
                } catch (Exception ignored) {
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                        if (stream != null) {
                            stream.close();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        if (threadPriority != -1) {
            threadRunning = true;
            worker = new Thread(this);
            worker.setPriority(threadPriority);
            worker.start();
        }

        loaded = true;
    }

    public final void run() {
        while (threadRunning) {
            if (pendingIndex != -1) {
                // Only the latest request is kept. A second play before this runs replaces the
                // first; one made while this starts stays pending for the next pass.
                int index = pendingIndex, loops = pendingLoops;
                pendingIndex = -1;
                startPlayer(index, loops);
            }
            Thread.yield();
            try {
                Thread.sleep(10L);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A loops value of -1 marks music and is gated by Config.musicEnabled. Any other value is a
     * sound effect gated by Config.soundEnabled.
     */
    public final void play(int index, int loops) {
        if (!loaded) return;
        if (!Config.soundEnabled && loops != -1) return;
        if (!Config.musicEnabled && loops == -1) return;

        if (threadRunning) {
            pendingIndex = index;
            pendingLoops = loops;
        } else {
            startPlayer(index, loops);
        }
    }

    private void startPlayer(int index, int loops) {
        if (stopBeforePlay) {
            stopPlayer();
        } else if (isPlaying()) {
            return;
        }

        if (usePlayers) {
            currentPlayer = players[index];
        } else if (dataBuffers[index] != null) {
            try {
                // Rebuilds the player only when the index changes. Replaying the same sound reuses
                // the player.
                if (currentIndex != index) {
                    if (currentPlayer != null) {
                        currentPlayer.close();
                    }
                    currentPlayer = Manager.createPlayer(new ByteArrayInputStream(dataBuffers[index]), mimeTypes[formats[index]]);
                    currentPlayer.realize();
                    currentPlayer.prefetch();
                    currentIndex = index;
                }
            } catch (Exception ignored) {
                // Clears the cached index so the next request tries to build the player again.
                currentIndex = -1;
            }
        } else {
            // Leaves nothing to start when the data slot is empty. The player it drops is closed
            // and its index forgotten, so that sound is built again when it is next asked for.
            if (currentPlayer != null) {
                currentPlayer.close();
            }
            currentPlayer = null;
            currentIndex = -1;
        }

        if (currentPlayer != null) {
            try {
                try {
                    // Loop count 1 is the player's default, so it is not set.
                    if (loops != 1) {
                        currentPlayer.setLoopCount(loops);
                    }
                    if (rewind) {
                        currentPlayer.setMediaTime(0L);
                    }
                } catch (Exception ignored) {
                }
                currentPlayer.start();
            } catch (Exception ignored) {
            }
        }
    }

    private static boolean isPlaying() {
        return currentPlayer != null && currentPlayer.getState() == Player.STARTED;
    }

    /**
     * Busy-waits, without sleeping, until the player leaves STARTED or Config.stopWait
     * milliseconds pass. On timeout it returns while the player may still be running.
     */
    public final void stopPlayer() {
        if (!isPlaying()) return;
        try {
            currentPlayer.stop();
            long startTime = System.currentTimeMillis();
            // wait until the player has stopped or the timeout has passed
            while (currentPlayer.getState() == Player.STARTED) {
                if (System.currentTimeMillis() - startTime > Config.stopWait) {
                    return;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Stops the worker by clearing its flag and then joining it. The caller waits for up to one
     * loop pass, about 10 ms, plus any playback start in progress. The loaded flag is not cleared
     * here.
     */
    public final void release() {
        if (!loaded) return;
        // The worker is stopped first, so it never plays from the arrays cleared below.
        if (threadRunning) {
            threadRunning = false;
            try {
                worker.join();
            } catch (Exception ignored) {
            }
            worker = null;
        }
        stopPlayer();
        if (currentPlayer != null) {
            currentPlayer.close();
            currentPlayer = null;
        }
        players = null;
        dataBuffers = null;
        formats = null;
        pendingIndex = -1;
        currentIndex = -1;
        pendingLoops = 1;
        System.gc();
    }
}
