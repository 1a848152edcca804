// Stand-in for the host (the game client): a headless Minecraft singleton. It has no window: the
// GUI (open screen, HUD layers, toasts) is drawn into an image on request, input comes from method
// calls (the launcher's console or a test), and tick() runs the client tick: queued tasks, input,
// screen, level, player, sounds and the NeoForge client tick events.
package net.minecraft.client;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.EnumMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    /** Framebuffer size and GUI scale of a new client: 960x540 at scale 2, a 480x270 GUI. */
    public static final int DEFAULT_WIDTH = 960;
    public static final int DEFAULT_HEIGHT = 540;
    public static final int DEFAULT_GUI_SCALE = 2;

    /** SDL3 scancodes of the modifier keys (left/right). */
    private static final int KEY_LCTRL = 224;
    private static final int KEY_LSHIFT = 225;
    private static final int KEY_LALT = 226;
    private static final int KEY_RCTRL = 228;
    private static final int KEY_RSHIFT = 229;
    private static final int KEY_RALT = 230;
    /** Two clicks closer than this count as a double click. */
    private static final long DOUBLE_CLICK_MS = 250L;

    private static volatile Minecraft instance;
    private static volatile boolean shiftDown;
    private static volatile boolean controlDown;
    private static volatile boolean altDown;

    public final File gameDirectory;
    public final Gui gui;
    public final Options options = new Options();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final Font font;
    public volatile ClientLevel level;
    public volatile LocalPlayer player;

    /** The sneak key (left Shift), read into the player's input each tick. */
    public final KeyMapping keyShift = new KeyMapping("key.sneak", KEY_LSHIFT, KeyMapping.Category.MOVEMENT);

    private final Window window;
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final GameNarrator narrator = new GameNarrator();
    private final ParticleEngine particleEngine = new ParticleEngine();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final Map<PlayerModelType, AvatarRenderer<AbstractClientPlayer>> playerRenderers = new EnumMap<>(PlayerModelType.class);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread clientThread;
    private volatile IntegratedServer singleplayerServer;
    private volatile ClientPacketListener connection;
    private volatile InputType lastInputType = InputType.NONE;
    private volatile SubmitNodeCollector lastWorldSubmissions = new SubmitNodeCollector();
    private double mouseX = -1;
    private double mouseY = -1;
    private long lastClickMs;
    private long ticks;

    /** A client with the default window size, becoming the instance. */
    public Minecraft(File gameDirectory) {
        this(gameDirectory, DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_GUI_SCALE);
    }

    /** A client with the given framebuffer size and GUI scale, becoming the instance. */
    public Minecraft(File gameDirectory, int width, int height, int guiScale) {
        System.setProperty("java.awt.headless", "true");
        this.gameDirectory = gameDirectory;
        this.window = new Window(width, height, guiScale);
        this.font = new Font();
        this.gui = new Gui(this);
        for (PlayerModelType type : PlayerModelType.values()) {
            playerRenderers.put(type, new AvatarRenderer<>(type == PlayerModelType.SLIM));
        }
        this.clientThread = Thread.currentThread();
        instance = this;
    }

    /** The client; a default one in the working directory is made on first use if none was created. */
    public static Minecraft getInstance() {
        Minecraft current = instance;
        if (current == null) {
            synchronized (Minecraft.class) {
                current = instance;
                if (current == null) {
                    current = new Minecraft(new File("."));
                }
            }
        }
        return current;
    }

    // ---- client thread ----------------------------------------------------------------------------

    /** Runs the task now when on the client thread, else queues it for the next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == clientThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public boolean isSameThread() {
        return Thread.currentThread() == clientThread;
    }

    /** Makes the calling thread the client thread (the launcher's tick loop calls this once). */
    public void bindClientThread() {
        clientThread = Thread.currentThread();
    }

    private void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (RuntimeException e) {
                System.err.println("[client] task failed: " + e);
                e.printStackTrace();
            }
        }
    }

    /** One client tick (20 per second in the game). */
    public void tick() {
        clientThread = Thread.currentThread();
        runTasks();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        Screen screen = gui.screen();
        if (screen != null) {
            screen.tick();
        }
        if (level != null) {
            level.tick();
        }
        if (player != null) {
            player.tick(new ClientInput.KeyPresses(false, false, false, false, false, keyShift.isDown(), false));
        }
        soundManager.tick();
        ticks++;
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    public long tickCount() {
        return ticks;
    }

    // ---- state the mod reads ----------------------------------------------------------------------

    public static boolean hasShiftDown() {
        return shiftDown;
    }

    public static boolean hasControlDown() {
        return controlDown;
    }

    public static boolean hasAltDown() {
        return altDown;
    }

    /** Sets the held modifiers directly (tests; the console's modifier prefixes). */
    public static void setModifiers(boolean shift, boolean control, boolean alt) {
        shiftDown = shift;
        controlDown = control;
        altDown = alt;
    }

    /** The held modifiers as SDL KMOD bits: Shift 3, Ctrl 192, Alt 768. */
    public static int modifierBits() {
        return (shiftDown ? KeyEvent.MOD_SHIFT : 0) | (controlDown ? KeyEvent.MOD_CONTROL : 0) | (altDown ? KeyEvent.MOD_ALT : 0);
    }

    public boolean canInterruptScreen() {
        Screen screen = gui.screen();
        return screen == null || screen.canInterruptWithAnotherScreen();
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public void setSingleplayerServer(IntegratedServer server) {
        this.singleplayerServer = server;
    }

    public boolean isLocalServer() {
        return singleplayerServer != null;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public GameNarrator getNarrator() {
        return narrator;
    }

    public ParticleEngine particleEngine() {
        return particleEngine;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    /** The avatar renderer per skin model (EntityRenderersEvent.AddLayers hands these to mods). */
    public Map<PlayerModelType, AvatarRenderer<AbstractClientPlayer>> getPlayerRenderers() {
        return playerRenderers;
    }

    public InputType getLastInputType() {
        return lastInputType;
    }

    public void setLastInputType(InputType lastInputType) {
        this.lastInputType = lastInputType;
    }

    // ---- joining and leaving ----------------------------------------------------------------------

    /** Enters a world: sets level, player and connection, then posts LoggingIn. */
    public void enterWorld(ClientLevel level, LocalPlayer player, ClientPacketListener connection) {
        this.level = level;
        this.player = player;
        this.connection = connection;
        level.addEntity(player);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player, connection.getConnection()));
    }

    /** Leaves the world: posts LoggingOut, then drops player, level, connection and integrated server. */
    public void disconnect() {
        if (player != null || connection != null) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player,
                    connection == null ? null : connection.getConnection()));
        }
        player = null;
        level = null;
        connection = null;
        singleplayerServer = null;
        soundManager.stop();
        KeyMapping.releaseAll();
        System.out.println("[client] disconnected");
    }

    // ---- frames -----------------------------------------------------------------------------------

    /** Resizes the framebuffer; the open screen is laid out again. */
    public void resize(int width, int height, int guiScale) {
        window.setSize(width, height, guiScale);
        Screen screen = gui.screen();
        if (screen != null) {
            screen.resize(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /**
     * One frame without painting pixels: the world's block entities and players are submitted (the
     * mod's renderers run), the particle pass runs, then HUD layers, screen, tooltip and toasts are
     * extracted. Returns the extractor; paint() turns it into an image.
     */
    public GuiGraphicsExtractor extractFrame() {
        float partialTick = 0.0F;
        GuiGraphicsExtractor graphics = GuiGraphicsExtractor.forWindow(this);
        int mx = (int) mouseX;
        int my = (int) mouseY;
        if (level != null) {
            lastWorldSubmissions = submitWorld(partialTick);
            particleEngine.render(gameRenderer.mainCamera(), partialTick, renderBuffers.bufferSource());
            // The world itself is not drawn; a sky-coloured backdrop stands in for it.
            graphics.fillGradient(0, 0, graphics.guiWidth(), graphics.guiHeight(), 0xFF6F93C8, 0xFF3C5A3C);
            graphics.nextStratum();
            gui.extractRenderState(graphics, DeltaTracker.of(partialTick));
        }
        Screen screen = gui.screen();
        if (screen != null) {
            graphics.nextStratum();
            screen.extractRenderStateWithTooltipAndSubtitles(graphics, mx, my, partialTick);
        }
        graphics.renderDeferredElements();
        graphics.nextStratum();
        gui.toastManager().extractRenderState(graphics, font);
        return graphics;
    }

    /** One frame painted into an image of the framebuffer size. */
    public BufferedImage renderFrame() {
        return extractFrame().paint();
    }

    /** What the world renderers submitted in the last frame. */
    public SubmitNodeCollector lastWorldSubmissions() {
        return lastWorldSubmissions;
    }

    /** Runs extract + submit for every block entity and every player the camera shows. */
    public SubmitNodeCollector submitWorld(float partialTick) {
        SubmitNodeCollector collector = new SubmitNodeCollector();
        ClientLevel currentLevel = level;
        if (currentLevel == null) {
            return collector;
        }
        CameraRenderState camera = new CameraRenderState();
        camera.pos = player != null ? player.getEyePosition() : new Vec3(0.0, 0.0, 0.0);
        camera.initialized = true;
        for (LevelChunk chunk : currentLevel.loadedChunks()) {
            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                blockEntityRenderDispatcher.submit(blockEntity, partialTick, camera, collector);
            }
        }
        boolean detached = gameRenderer.mainCamera().isDetached();
        for (Entity entity : currentLevel.entitiesForRendering()) {
            if (!(entity instanceof AbstractClientPlayer avatar) || (entity == player && !detached)) {
                continue;
            }
            AvatarRenderer<AbstractClientPlayer> renderer = playerRenderers.get(avatar.getModelType());
            AvatarRenderState state = renderer.createRenderState();
            renderer.extractRenderState(avatar, state);
            PoseStack poseStack = new PoseStack();
            poseStack.translate(avatar.getX() - camera.pos.x, avatar.getY() - camera.pos.y, avatar.getZ() - camera.pos.z);
            renderer.submit(state, poseStack, collector);
        }
        return collector;
    }

    // ---- input ------------------------------------------------------------------------------------

    /** A key goes down: to the open screen, or to the key bindings when no screen is open. */
    public void keyPress(int key) {
        execute(() -> {
            updateModifier(key, true);
            // Tab and the arrows switch the GUI to keyboard navigation (focus rings show).
            if (key == KeyEvent.KEY_TAB) {
                lastInputType = InputType.KEYBOARD_TAB;
            } else if (isArrow(key)) {
                lastInputType = InputType.KEYBOARD_ARROW;
            }
            Screen screen = gui.screen();
            KeyEvent event = KeyEvent.of(key, modifierBits());
            if (screen != null) {
                screen.keyPressed(event);
            } else {
                KeyMapping.click(key);
                KeyMapping.set(key, true);
            }
        });
    }

    /** A key goes up. Bindings are released even when a screen is open, so none stays held. */
    public void keyRelease(int key) {
        execute(() -> {
            updateModifier(key, false);
            Screen screen = gui.screen();
            if (screen != null) {
                screen.keyReleased(KeyEvent.of(key, modifierBits()));
            }
            KeyMapping.set(key, false);
        });
    }

    /** Press and release. */
    public void keyTap(int key) {
        keyPress(key);
        keyRelease(key);
    }

    /** Types text into the open screen, one character event per code point. */
    public void typeText(String text) {
        execute(() -> {
            Screen screen = gui.screen();
            if (screen == null) {
                return;
            }
            text.codePoints().forEach(cp -> screen.charTyped(new CharacterEvent(cp, modifierBits())));
        });
    }

    public void mouseMove(double x, double y) {
        execute(() -> {
            mouseX = x;
            mouseY = y;
            Screen screen = gui.screen();
            if (screen != null) {
                screen.mouseMoved(x, y);
            }
        });
    }

    public void mousePress(double x, double y, int button) {
        execute(() -> {
            mouseX = x;
            mouseY = y;
            lastInputType = InputType.MOUSE;
            Screen screen = gui.screen();
            if (screen == null) {
                return;
            }
            long now = System.currentTimeMillis();
            boolean doubleClick = now - lastClickMs < DOUBLE_CLICK_MS;
            lastClickMs = now;
            screen.mouseClicked(new MouseButtonEvent(x, y, button, modifierBits()), doubleClick);
        });
    }

    public void mouseRelease(double x, double y, int button) {
        execute(() -> {
            mouseX = x;
            mouseY = y;
            Screen screen = gui.screen();
            if (screen != null) {
                screen.mouseReleased(new MouseButtonEvent(x, y, button, modifierBits()));
            }
        });
    }

    public void mouseClick(double x, double y, int button) {
        mousePress(x, y, button);
        mouseRelease(x, y, button);
    }

    /** Press at the start, drag in steps of at most 4 GUI pixels, release at the end. */
    public void mouseDrag(double fromX, double fromY, double toX, double toY, int button) {
        mousePress(fromX, fromY, button);
        execute(() -> {
            Screen screen = gui.screen();
            if (screen == null) {
                return;
            }
            int steps = (int) Math.max(1, Math.ceil(Math.max(Math.abs(toX - fromX), Math.abs(toY - fromY)) / 4.0));
            double px = fromX;
            double py = fromY;
            for (int i = 1; i <= steps; i++) {
                double nx = fromX + (toX - fromX) * i / steps;
                double ny = fromY + (toY - fromY) * i / steps;
                mouseX = nx;
                mouseY = ny;
                screen.mouseMoved(nx, ny);
                screen.mouseDragged(new MouseButtonEvent(nx, ny, button, modifierBits()), nx - px, ny - py);
                px = nx;
                py = ny;
            }
        });
        mouseRelease(toX, toY, button);
    }

    /** Wheel at a position: positive amounts scroll up. */
    public void mouseScroll(double x, double y, double amount) {
        execute(() -> {
            mouseX = x;
            mouseY = y;
            Screen screen = gui.screen();
            if (screen != null) {
                screen.mouseScrolled(x, y, 0.0, amount);
            }
        });
    }

    public double mouseX() {
        return mouseX;
    }

    public double mouseY() {
        return mouseY;
    }

    private static boolean isArrow(int key) {
        return key >= KeyEvent.KEY_RIGHT && key <= KeyEvent.KEY_UP;
    }

    private static void updateModifier(int key, boolean down) {
        switch (key) {
            case KEY_LSHIFT, KEY_RSHIFT -> shiftDown = down;
            case KEY_LCTRL, KEY_RCTRL -> controlDown = down;
            case KEY_LALT, KEY_RALT -> altDown = down;
            default -> {
            }
        }
    }
}
