// Stand-in for the host: the game server. One level (the overworld), a player list, the
// command tree, a task queue for the server thread and a 20-ticks-per-second loop that runs the
// level's scheduled ticks and posts NeoForge's ServerTickEvent. Dedicated by default; the
// client's integrated server extends it. No world generation; the level is saved to and loaded
// from a file only when the host gives the server a LevelStorage (stubhost.world).
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer implements CommandSource {
    public static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");
    public static final int TICKS_PER_SECOND = 20;
    private static final long NANOS_PER_TICK = TimeUnit.SECONDS.toNanos(1) / TICKS_PER_SECOND;

    private final Commands commands = new Commands();
    private final PlayerList playerList;
    private final ServerLevel overworld;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final CountDownLatch stoppedLatch = new CountDownLatch(1);
    /** The thread that runs ticks and tasks: the constructing thread until start() starts one. */
    private volatile Thread serverThread = Thread.currentThread();
    private volatile boolean running;
    private volatile boolean stopped;
    private volatile boolean published;
    private volatile int port;
    private volatile String localIp;
    private volatile GameProfile singleplayerProfile;
    private int tickCount;
    /** Where the level is saved; null (tests) keeps it in memory only. */
    private volatile stubhost.world.LevelStorage levelStorage;

    public MinecraftServer(int port) {
        this.port = port;
        this.playerList = new PlayerList(this);
        this.overworld = new ServerLevel(this);
        // The game's own commands, in the same tree the mod's commands join.
        stubhost.HostCommands.register(this.commands.getDispatcher());
        stubhost.world.WorldCommands.register(this.commands.getDispatcher());
    }

    public boolean isDedicatedServer() {
        return true;
    }

    /** Whether the world is open to others (a dedicated server always is; an integrated server
     *  after "Open to LAN"). */
    public boolean isPublished() {
        return this.published || isDedicatedServer();
    }

    /** Opens the server to others on the given port (the integrated server's "Open to LAN").
     *  Returns false when it already is. */
    public boolean publishServer(int port) {
        if (this.published) return false;
        this.port = port;
        this.published = true;
        LOGGER.info("Server published on port {}", port);
        return true;
    }

    /** The address the server was told to bind to, or null when none was given. */
    public String getLocalIp() {
        return this.localIp;
    }

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    public int getPort() {
        return this.port;
    }

    /** The profile of the single-player host, or null on a dedicated server. */
    public GameProfile getSingleplayerProfile() {
        return this.singleplayerProfile;
    }

    public void setSingleplayerProfile(GameProfile singleplayerProfile) {
        this.singleplayerProfile = singleplayerProfile;
    }

    public PlayerList getPlayerList() {
        return this.playerList;
    }

    public Commands getCommands() {
        return this.commands;
    }

    public ServerLevel overworld() {
        return this.overworld;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.of(this.overworld);
    }

    public int getTickCount() {
        return this.tickCount;
    }

    /** The console's command source: permission level 4, feedback printed here. */
    public CommandSourceStack createCommandSourceStack() {
        return CommandSourceStack.forConsole(this, this);
    }

    /** Console output: printed without formatting codes. */
    @Override
    public void sendSystemMessage(Component message) {
        System.out.println("[Server] " + stubhost.ConsoleText.plain(message));
    }

    public boolean isSameThread() {
        return Thread.currentThread() == this.serverThread;
    }

    /** Runs the task on the server thread: at once when called there, else at the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            this.tasks.add(task);
        }
    }

    /** Runs every queued task (the server thread does it each tick; tests may call it). */
    public void runAllTasks() {
        Runnable task;
        while ((task = this.tasks.poll()) != null) {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error executing task on the server thread", e);
            }
        }
    }

    /** One server tick: queued tasks, ServerTickEvent.Pre, the level's tick, ServerTickEvent.Post. */
    public void tickServer() {
        runAllTasks();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        this.overworld.tick();
        this.tickCount++;
        if (this.levelStorage != null && this.tickCount % stubhost.world.LevelStorage.AUTOSAVE_INTERVAL_TICKS == 0) {
            saveEverything(true, false, false);
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Posts ServerStartedEvent (start() does it on the server thread; tests may call it). */
    public void postServerStarted() {
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** Starts the server thread: ServerStartedEvent, then ticks at 20 per second until halt(). */
    public void start() {
        if (this.running) throw new IllegalStateException("Server already started");
        this.running = true;
        Thread thread = new Thread(this::runServer, "Server thread");
        this.serverThread = thread;
        thread.start();
    }

    private void runServer() {
        try {
            loadLevel();
            postServerStarted();
            LOGGER.info("Done! The server ticks at {} per second", TICKS_PER_SECOND);
            long nextTick = System.nanoTime();
            while (this.running) {
                try {
                    tickServer();
                } catch (RuntimeException e) {
                    // A stand-in keeps going where the game would crash, so the rest can still be watched.
                    LOGGER.error("Exception in server tick", e);
                }
                nextTick += NANOS_PER_TICK;
                long wait = nextTick - System.nanoTime();
                if (wait > 0) {
                    TimeUnit.NANOSECONDS.sleep(wait);
                } else if (wait < -NANOS_PER_TICK * TICKS_PER_SECOND) {
                    // More than a second behind: skip ahead rather than run ticks back to back.
                    nextTick = System.nanoTime();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            LOGGER.error("Server thread failed", e);
        } finally {
            stopServer();
        }
    }

    /** Asks the server loop to stop; with waitForStop the caller waits until it has. */
    public void halt(boolean waitForStop) {
        this.running = false;
        if (waitForStop && !isSameThread()) {
            awaitStopped();
        }
    }

    /** The shutdown: ServerStoppingEvent, then every player is disconnected. Runs once. */
    public void stopServer() {
        synchronized (this) {
            if (this.stopped) return;
            this.stopped = true;
        }
        this.running = false;
        LOGGER.info("Stopping server");
        try {
            NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
            this.playerList.removeAll();
            runAllTasks();
            saveEverything(false, true, true);
        } finally {
            this.stoppedLatch.countDown();
        }
    }

    /** Gives the server a save file for its level: start() loads it, the tick loop autosaves,
     *  stopServer() and "save-all" save. */
    public void setLevelStorage(stubhost.world.LevelStorage levelStorage) {
        this.levelStorage = levelStorage;
    }

    public stubhost.world.LevelStorage getLevelStorage() {
        return this.levelStorage;
    }

    /** Reads the saved level, if the server has storage (start() does it before ServerStartedEvent).
     *  A file that cannot be read is left alone: this run then saves nothing over it. */
    public void loadLevel() {
        stubhost.world.LevelStorage storage = this.levelStorage;
        if (storage == null) return;
        try {
            storage.load(this.overworld);
        } catch (java.io.IOException | RuntimeException e) {
            LOGGER.error("Could not load the level from {}; this run will not save it", storage.file(), e);
            this.levelStorage = null;
        }
    }

    /** Saves the level (forced: even when unchanged). False when the server has no storage or the
     *  write failed. */
    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        stubhost.world.LevelStorage storage = this.levelStorage;
        if (storage == null) return false;
        try {
            boolean written = storage.save(this.overworld, force);
            if (written && !suppressLogs) LOGGER.info("Saved the level to {}", storage.file());
            return true;
        } catch (java.io.IOException | RuntimeException e) {
            LOGGER.error("Could not save the level to {}", storage.file(), e);
            return false;
        }
    }

    public boolean isRunning() {
        return this.running;
    }

    public boolean isStopped() {
        return this.stopped;
    }

    public void awaitStopped() {
        try {
            this.stoppedLatch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
