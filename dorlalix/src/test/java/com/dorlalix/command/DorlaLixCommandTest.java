package com.dorlalix.command;

import com.dorlalix.DorlaLix;
import com.dorlalix.config.LicenseStore;
import com.dorlalix.license.LicenseState;
import com.dorlalix.testsupport.UnlicensedServer;
import com.dorlalix.testsupport.WorkingDirConfig;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubhost.backend.BackendStandIn;
import stubhost.HostPlayers;
import stubhost.net.MemoryPayloadSink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * /dorlalix through the mod's own command tree: DorlaLix.init() and onServerStarted on a dedicated
 * stand-in server, commands registered as the loader does, run from the console. The backend
 * stand-in refuses every licence call, so each test starts unlicensed.
 */
class DorlaLixCommandTest {

    private BackendStandIn backend;
    private WorkingDirConfig files;
    private final MinecraftServer server = new MinecraftServer(25565);
    private DorlaLix mod;
    private final List<Component> console = new CopyOnWriteArrayList<>();

    @BeforeEach
    void backendAndConfig() throws Exception {
        backend = BackendStandIn.start("--port", "0");
        files = WorkingDirConfig.replace("api_url=" + backend.url()
            + "\nvoice_bind_address=127.0.0.1\nvoice_relay_port=0\n");
    }

    /** Starts the mod; with no stored licence the first-start trial is refused (EXPIRED, no key). */
    private void startServer() throws Exception {
        mod = new DorlaLix();
        mod.init();
        assertEquals(backend.url(), mod.getConfig().getApiUrl(), "DORLALIX_API_URL must not be set");
        mod.onRegisterCommands(server.getCommands().getDispatcher());
        mod.onServerStarted(server);
        UnlicensedServer.await(() -> mod.getLicenseManager().getState() == LicenseState.EXPIRED);
        assertFalse(mod.getLicenseManager().isMultipartyVideoAllowed());
    }

    @AfterEach
    void stop() throws Exception {
        if (mod != null) mod.onServerStopping(server);
        backend.close();
        files.close();
    }

    private List<String> run(String command) {
        console.clear();
        server.getCommands().performPrefixedCommand(
            CommandSourceStack.forConsole(server, console::add), command);
        return lines();
    }

    private List<String> lines() {
        return console.stream().map(Component::getString).toList();
    }

    @Test
    void statusShowsTheRefusedLicenseAndFreeTier() throws Exception {
        startServer();
        assertEquals(List.of("DorlaLix Status:\n  License: EXPIRED\n  Expires: N/A\n  Active Streamers: 0\n"
            + "  Tier: Free — voice + solo video (multi-party requires the paid service)"), run("/dorlalix status"));
    }

    @Test
    void creditLinksTheProjectSite() throws Exception {
        startServer();
        assertEquals(List.of("This server runs DorlaLix Live — live webcam, screen share & voice in Minecraft. "
            + "Get it free: https://castmod.example"), run("dorlalix credit"));
        List<Component> parts = console.get(0).getSiblings();
        assertEquals(new ClickEvent.OpenUrl(URI.create("https://castmod.example")),
            parts.get(parts.size() - 1).getStyle().getClickEvent());
    }

    @Test
    void voiceReportsTheListeningRelay() throws Exception {
        startServer();
        List<String> lines = run("dorlalix voice");
        assertTrue(lines.get(0).startsWith("§7Voice relay: §alistening§7 on UDP 127.0.0.1:0"), lines.get(0));
        assertEquals(List.of("§7Traffic: §f0§7 mic in, §f0§7 voice routed out", "§7No voice sessions."),
            lines.subList(1, lines.size()));
    }

    @Test
    void reloadRevalidatesTheStoredKeyWhichIsRefused() throws Exception {
        LicenseStore store = new LicenseStore();
        store.save(new LicenseStore.LicenseData(UnlicensedServer.LAPSED_KEY, null, LicenseState.EXPIRED,
            null, null, null, null, null, null));
        startServer();
        assertEquals(List.of("DorlaLix config reloaded, forcing license revalidation..."), run("dorlalix reload"));
        // The manager saves the refused verdict with its validation time once it has applied it;
        // the stand-in counts a call only after answering it.
        UnlicensedServer.await(() -> store.load().lastValidated() != null
            && backend.requestCount("POST", "/license/validate") == 1);
        assertEquals(LicenseState.EXPIRED, mod.getLicenseManager().getState());
        assertFalse(mod.getLicenseManager().isMultipartyVideoAllowed());
    }

    @Test
    void activateFirstShowsTheWaiverAndChangesNothing() throws Exception {
        startServer();
        List<String> lines = run("dorlalix activate CODE-1234");
        assertTrue(lines.get(0).contains("you lose your 14-day right to withdraw (EU/UK)"), lines.get(0));
        assertEquals("§7To accept and activate, run: §f/dorlalix activate CODE-1234 agree", lines.get(1));
        assertEquals(0, backend.requestCount("POST", "/license/activate"));
    }

    @Test
    void activateAgreeShowsTheBackendsRefusal() throws Exception {
        startServer();
        assertEquals("Activating license with code: CODE-1234...", run("dorlalix activate CODE-1234 agree").get(0));
        // The refusal comes back on the HTTP client's thread and is handed to the server thread
        // (which may already have run it when the command returns).
        UnlicensedServer.await(() -> {
            server.runAllTasks();
            return console.size() == 2;
        });
        assertEquals("§c" + BackendStandIn.ACTIVATION_REFUSED, lines().get(1));
        assertEquals(LicenseState.EXPIRED, mod.getLicenseManager().getState());
    }

    @Test
    void shareStartIsRefusedBehindTheLicenseCheck() throws Exception {
        startServer();
        MemoryPayloadSink sink = new MemoryPayloadSink();
        ServerPlayer alice = HostPlayers.join(server, "Alice", sink);
        sink.clear();
        server.getCommands().performPrefixedCommand(alice.createCommandSourceStack(), "dorlalix share start");
        assertEquals(List.of("§eWeb sharing is part of the paid DorlaLix service (multi-party video). "
            + "§7Voice and your own self-view stay free — upgrade to share to the web."), sink.messageStrings());
        assertEquals(0, backend.requestCount("POST", "/share"));
    }
}
