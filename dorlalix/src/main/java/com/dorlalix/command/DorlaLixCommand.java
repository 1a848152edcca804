/*
 * Registers a Brigadier command tree under one root literal and sends each subcommand to a static
 * handler. Each handler checks the caller, reads or updates mod state reached through
 * DorlaLix.getInstance(), and replies through the command source. Handlers that call remote
 * services (activation, vanity claim, share minting, message deletion) return 1 as soon as the
 * request is sent. They report the outcome later from a callback that first moves back onto the
 * server thread with getServer().execute. Activation takes two calls in order, and only the second
 * one reaches the license manager. Share start records an active code per player, which share info
 * and share stop later read and clear.
 */
package com.dorlalix.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.dorlalix.DorlaLix;
import com.dorlalix.license.LicenseManager;
import com.dorlalix.license.LicenseState;
import com.dorlalix.proximity.StreamerRegistry;
import com.dorlalix.voice.server.VoiceRelay;

import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * /dorlalix command with subcommands: activate, status, reload, share,
 * vanity, delete, channel, credit, voice
 */
public class DorlaLixCommand {

    /**
     * The whole tree is built in one register call. A requires clause hides its branch and every
     * child from sources below that permission level. The share, delete, channel and credit
     * branches carry no requirement, so those handlers check for a player or for channel ownership
     * themselves.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("dorlalix")
            // License activation subcommand — owner only.
            .then(Commands.literal("activate")
                .requires(Commands.hasPermission(Commands.LEVEL_OWNERS))
                .then(Commands.argument("code", StringArgumentType.string())
                    // Two-step: the first call shows the withdrawal-right
                    // waiver and makes NO change. Only an explicit `agree`
                    // activates.
                    .executes(DorlaLixCommand::executeActivateShowWaiver)
                    .then(Commands.literal("agree")
                        .executes(DorlaLixCommand::executeActivate))))
            // Status is read-only and useful for admins/operators
            .then(Commands.literal("status")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(DorlaLixCommand::executeStatus))
            // Reload forces a license revalidation — owner only
            .then(Commands.literal("reload")
                .requires(Commands.hasPermission(Commands.LEVEL_OWNERS))
                .executes(DorlaLixCommand::executeReload))
            .then(Commands.literal("share")
                .then(Commands.literal("info").executes(DorlaLixCommand::executeShareInfo))
                .then(Commands.literal("start").executes(DorlaLixCommand::executeShareStart))
                .then(Commands.literal("stop").executes(DorlaLixCommand::executeShareStop))
            )
            // `/dorlalix vanity <slug>` — claim a stable share URL. Paid
            // feature behind Feature.VANITY_URL entitlement. Requires game
            // mastery (op level 2).
            .then(Commands.literal("vanity")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("slug", StringArgumentType.word())
                    .executes(DorlaLixCommand::executeVanityClaim)))
            // /dorlalix delete <id> — streamer takedown for a chat line
            // gone wrong. Removes it from the web chat; the in-game line
            // stays (can't unsend something already rendered).
            .then(Commands.literal("delete")
                .then(Commands.argument("id", com.mojang.brigadier.arguments.LongArgumentType.longArg(1))
                    .executes(DorlaLixCommand::executeDelete)))
            // /dorlalix channel claim — set the calling player as this
            // server's web-chat owner so they can sign in on the web with
            // the same Minecraft account and moderate chat from there.
            .then(Commands.literal("channel")
                .then(Commands.literal("claim").executes(DorlaLixCommand::executeChannelClaim)))
            // /dorlalix credit — short credit line with a link to the
            // project site.
            .then(Commands.literal("credit").executes(DorlaLixCommand::executeCredit))
            // /dorlalix voice — relay diagnostics.
            .then(Commands.literal("voice")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(DorlaLixCommand::executeVoice)));
    }

    private static int executeCredit(CommandContext<CommandSourceStack> ctx) {
        // Builds one chat line from appended segments. Only the last segment is styled as a link:
        // underlined, opening the project site on click and showing a hint on hover. The false
        // flag sends the line only to the caller, and the handler always returns 1.
        MutableComponent msg = Component.literal("This server runs ").withStyle(net.minecraft.ChatFormatting.GRAY)
            .append(Component.literal("DorlaLix Live").withStyle(net.minecraft.ChatFormatting.AQUA))
            .append(Component.literal(" — live webcam, screen share & voice in Minecraft. Get it free: "))
            .append(Component.literal("https://castmod.example")
                .withStyle(net.minecraft.network.chat.Style.EMPTY
                    .withColor(net.minecraft.ChatFormatting.AQUA)
                    .withUnderlined(true)
                    .withClickEvent(new net.minecraft.network.chat.ClickEvent.OpenUrl(java.net.URI.create("https://castmod.example")))
                    .withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(Component.literal("Open castmod.example")))));
        ctx.getSource().sendSuccess(() -> msg, false);
        return 1;
    }

    /**
     * {@code /dorlalix voice} — print the voice relay's live state and
     * per-session bindings.
     */
    private static int executeVoice(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // The relay may be absent as well as unconfigured, so both cases are checked before any
        // getter is called on it.
        VoiceRelay relay = DorlaLix.getInstance().getVoiceRelay();
        // A missing relay and an unconfigured one share a single message. Because of this, a false
        // from isEnabled below can only mean the relay is configured but its socket is not bound.
        if (relay == null || !relay.isConfigured()) {
            src.sendSuccess(() -> Component.literal("§7Voice relay: §cdisabled§7 (voice_enabled=false in dorlalix config)"), false);
            return 1;
        }
        if (!relay.isEnabled()) {
            // Configured but the socket failed to bind.
            src.sendSuccess(() -> Component.literal("§7Voice relay: §cnot listening§7 — the socket failed to bind on port "
                + relay.getPort() + ". Check for a port clash and see the server log."), false);
            return 1;
        }
        // An empty advertised host is shown as (client-derived) instead of leaving a blank field
        // in the status line.
        String advertised = relay.getAdvertisedHost();
        src.sendSuccess(() -> Component.literal("§7Voice relay: §alistening§7 on UDP "
            + relay.getBindAddress() + ":" + relay.getPort()
            + " §8| advertised host: " + (advertised.isEmpty() ? "(client-derived)" : advertised)
            + " §8| proximity " + relay.getProximityRange() + " blocks"), false);
        // Prints the relay's running counters of mic packets received and voice packets routed
        // out, exactly as the relay reports them.
        src.sendSuccess(() -> Component.literal("§7Traffic: §f" + relay.getMicPacketsIn()
            + "§7 mic in, §f" + relay.getVoicePacketsOut() + "§7 voice routed out"), false);
        // Sessions are keyed by player UUID. An empty map ends the report after the listening and
        // traffic lines, without printing a sessions header.
        Map<UUID, VoiceRelay.SessionInfo> sessions = relay.describeSessions();
        if (sessions.isEmpty()) {
            src.sendSuccess(() -> Component.literal("§7No voice sessions."), false);
            return 1;
        }
        MinecraftServer server = src.getServer();
        src.sendSuccess(() -> Component.literal("§7Sessions (" + sessions.size() + "):"), false);
        for (Map.Entry<UUID, VoiceRelay.SessionInfo> e : sessions.entrySet()) {
            // getPlayer returns null for a UUID with no online player, so the line falls back to
            // the raw UUID string instead of a name.
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            String name = p != null ? p.getName().getString() : e.getKey().toString();
            VoiceRelay.SessionInfo info = e.getValue();
            // A bound session shows its remote address and the milliseconds since its last packet,
            // printed as given. An unbound one is flagged because it never reached the relay.
            String line = info.bound()
                ? "§7 • §f" + name + " §abound§8 " + info.remoteAddress()
                    + " (last packet " + info.lastSeenMs() + " ms ago)"
                : "§7 • §f" + name + " §cUNBOUND§7 — never reached the relay; they cannot hear anyone and nobody hears them";
            // The per-entry line is a fresh local in each iteration, so each supplier lambda
            // captures its own text.
            src.sendSuccess(() -> Component.literal(line), false);
        }
        return 1;
    }

    /**
     * {@code /dorlalix channel claim} — flip this server's channel owner
     * to the calling player so they can sign in at the web dashboard with
     * the same Minecraft account and act as the mod via the web UI. The
     * player must be streaming.
     */
    private static int executeChannelClaim(CommandContext<CommandSourceStack> ctx) {
        // Checks run in a fixed order: player caller, then an active control poller, then
        // streaming state. The first failure returns 0 and leaves the owner unchanged.
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player = src.getPlayer();
        if (player == null) {
            src.sendFailure(Component.literal("§cRun this as a player to claim the channel."));
            return 0;
        }
        com.dorlalix.control.ControlPoller poller =
            com.dorlalix.control.ControlPoller.current();
        if (poller == null) {
            src.sendFailure(Component.literal("§cWeb chat isn't active on this server."));
            return 0;
        }
        DorlaLix sc = DorlaLix.getInstance();
        // Any player who is currently streaming may take the owner role, since this branch has no
        // permission requirement. The owner check in executeDelete reads poller.ownerUuid().
        if (!sc.getStreamerRegistry().isStreaming(player.getUUID())) {
            src.sendFailure(Component.literal("§cStart broadcasting to claim this channel."));
            return 0;
        }
        // Passes both the UUID and the current display name of the caller to the poller before
        // confirming.
        poller.setStreamer(player.getUUID(), player.getName().getString());
        src.sendSuccess(() -> Component.literal("§aYou're set as this channel's owner. Sign in at §fcastmod.example§a as this Minecraft account to moderate chat from the web."), false);
        return 1;
    }

    /**
     * Asks the control poller to delete a message from the channel's web
     * chat. Runs async — hops back to the server thread before touching the
     * command source.
     */
    private static int executeDelete(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // longArg(1) makes the parser reject ids below 1, so id is always positive here.
        long id = com.mojang.brigadier.arguments.LongArgumentType.getLong(ctx, "id");
        com.dorlalix.control.ControlPoller poller =
            com.dorlalix.control.ControlPoller.current();
        if (poller == null) {
            src.sendFailure(Component.literal("§cWeb chat isn't active on this server."));
            return 0;
        }
        // Only the channel owner may delete messages.
        ServerPlayer staff = src.getPlayer();
        // The console is always refused because staff is null. If the poller reports no owner,
        // every caller is refused until someone claims the channel.
        java.util.UUID owner = poller.ownerUuid();
        boolean isOwner = staff != null && owner != null
            && staff.getUUID().equals(owner);
        if (!isOwner) {
            src.sendFailure(Component.literal("§cOnly the streamer can moderate live chat."));
            return 0;
        }
        // The progress line goes out before the request, because the result only arrives later
        // through the future.
        src.sendSuccess(() -> Component.literal("§7Removing message #" + id + "…"), false);
        // deleteMessage completes with a status code on whatever thread finishes the request.
        // Replies are therefore posted to the server thread before the command source is touched.
        poller.deleteMessage(id).thenAccept(statusCode -> {
            src.getServer().execute(() -> {
                // A 204 means removed and a 404 is reported as already removed. Any other code,
                // for example 500, becomes the failure "Couldn't remove message #id (error 500)".
                if (statusCode == 204) {
                    src.sendSuccess(() -> Component.literal(
                        "§aRemoved from web chat. §7(The in-game line above can't be unsent.)"), false);
                } else if (statusCode == 404) {
                    src.sendSuccess(() -> Component.literal(
                        "§7Message #" + id + " was already removed."), false);
                } else {
                    src.sendFailure(Component.literal(
                        "§cCouldn't remove message #" + id + " (error " + statusCode + ")."));
                }
            });
        });
        // Returns 1 once the request is queued, before the outcome is known.
        return 1;
    }

    private static int executeVanityClaim(CommandContext<CommandSourceStack> ctx) {
        // word() limits the slug to a single unquoted token, so spaces and most punctuation are
        // rejected by the parser.
        String slug = StringArgumentType.getString(ctx, "slug");
        CommandSourceStack src = ctx.getSource();
        DorlaLix sc = DorlaLix.getInstance();
        LicenseManager lm = sc.getLicenseManager();
        // The entitlement is checked before the key, so an unlicensed server sees the subscription
        // message rather than the missing-key one.
        if (!lm.hasEntitlement(com.dorlalix.license.Feature.VANITY_URL)) {
            src.sendFailure(Component.literal(
                "§cVanity URLs require an active DorlaLix supporter license. " +
                "Subscribe at §fhttps://www.patreon.com/castmod/join"));
            return 0;
        }
        String licenseKey = lm.getLicenseKey();
        if (licenseKey == null) {
            src.sendFailure(Component.literal(
                "§cNo DorlaLix license is configured on this server."));
            return 0;
        }
        // Acting player's UUID and name; nulls for console invocations.
        ServerPlayer vanityPlayer = src.getPlayer();
        // Console callers send null for both the UUID and the name, so the claim still proceeds
        // without a player identity.
        String playerUuid = vanityPlayer != null ? vanityPlayer.getUUID().toString() : null;
        String playerName = vanityPlayer != null ? vanityPlayer.getName().getString() : null;

        src.sendSuccess(() -> Component.literal("§7Claiming vanity URL §f" + slug + "§7…"), false);
        sc.getShareBroker()
            .claimVanitySlug(licenseKey, slug, playerUuid, playerName)
            .thenAccept(result -> {
                src.getServer().execute(() -> {
                    // A non-null error wins. Success is sent with true, which also shows the new
                    // URL to other operators, while a failure goes only to the caller.
                    if (result.error() != null) {
                        src.sendFailure(Component.literal("§cVanity claim failed: " + result.error()));
                    } else {
                        src.sendSuccess(() -> Component.literal(
                            "§aClaimed! Your stable share URL: §f" + result.url()), true);
                    }
                });
            });
        return 1;
    }

    /**
     * Step one of {@code /dorlalix activate <code>}: print the EU/UK
     * withdrawal-right waiver but do NOT activate. The operator must run the
     * {@code agree} sibling to activate.
     */
    private static int executeActivateShowWaiver(CommandContext<CommandSourceStack> ctx) {
        // Nothing is stored between the two steps. The code is echoed into the suggested follow-up
        // command so the operator can run it again, this time with agree.
        String code = StringArgumentType.getString(ctx, "code");
        CommandSourceStack source = ctx.getSource();
        source.sendSuccess(() -> Component.literal(
            "§eBefore activating: §7by activating, you request that DorlaLix "
                + "Live begin immediately and acknowledge that you lose your 14-day "
                + "right to withdraw (EU/UK) once the service has been fully "
                + "performed. Details: §fcastmod.example/cancel §7and §fcastmod.example/terms"
        ), false);
        source.sendSuccess(() -> Component.literal(
            "§7To accept and activate, run: §f/dorlalix activate " + code + " agree"
        ), false);
        return 1;
    }

    /**
     * Step two: the operator has accepted the waiver by running {@code agree}.
     * Activates the code along with the operator's identity.
     */
    private static int executeActivate(CommandContext<CommandSourceStack> ctx) {
        String code = StringArgumentType.getString(ctx, "code");
        CommandSourceStack source = ctx.getSource();
        DorlaLix sc = DorlaLix.getInstance();

        // Resolve the calling player (null for console invocations).
        net.minecraft.server.level.ServerPlayer operator = source.getPlayer();
        // The operator UUID and name are null when the command comes from the console, and are
        // passed to activate as is.
        String operatorUuid = operator != null ? operator.getUUID().toString() : null;
        String operatorName = operator != null ? operator.getName().getString() : null;

        // The flag true also sends this notice to other operators and into the server log.
        source.sendSuccess(
            () -> Component.literal("Activating license with code: " + code + "..."),
            true
        );

        // activate takes a success callback and an error callback. Either may run off the server
        // thread, so each one wraps its work in getServer().execute.
        sc.getLicenseManager().activate(code, operatorUuid, operatorName,
            () -> {
                // Feedback must run on the server thread.
                source.getServer().execute(() -> {
                    source.sendSuccess(
                        () -> Component.literal("§aLicense activated! Expires: " + sc.getLicenseManager().getExpiresAt()),
                        true
                    );
                    // Push the new license state to all connected clients on this server
                    com.dorlalix.network.payloads.LicenseStatusS2C payload =
                        new com.dorlalix.network.payloads.LicenseStatusS2C(true, null);
                    // One payload instance goes to every online player whose connection accepts
                    // that payload type. Players without it are skipped rather than sent a packet
                    // they cannot read.
                    for (net.minecraft.server.level.ServerPlayer player :
                            source.getServer().getPlayerList().getPlayers()) {
                        if (com.dorlalix.loader.DorlaLixLoaderAdapter.INSTANCE
                                .canSendToPlayer(player, com.dorlalix.network.payloads.LicenseStatusS2C.TYPE)) {
                            com.dorlalix.loader.DorlaLixLoaderAdapter.INSTANCE
                                .sendToPlayer(player, payload);
                        }
                    }
                    // Revalidation is forced after the push, with zero for both arguments.
                    // executeReload passes the active streamer count and the online player count
                    // in those positions.
                    sc.getLicenseManager().forceRevalidation(0, 0);
                });
            },
            error -> source.getServer().execute(() -> {
                // Show only the text after the last ": " prefix.
                String msg = error;
                // Only the text after the last ": " is shown. For example, "a: b: Code expired"
                // becomes "Code expired", and text with no separator passes through unchanged.
                if (msg != null && msg.contains(": ")) {
                    msg = msg.substring(msg.lastIndexOf(": ") + 2);
                }
                source.sendFailure(Component.literal("§c" + msg));
            })
        );
        return 1;
    }

    private static int executeStatus(CommandContext<CommandSourceStack> ctx) {
        DorlaLix sc = DorlaLix.getInstance();
        LicenseManager lm = sc.getLicenseManager();
        StreamerRegistry sr = sc.getStreamerRegistry();

        String tier;
        // LOCAL is tested first, so it wins regardless of other flags. The trial label appears
        // only when multi-party video is allowed, and every other state falls to the free tier.
        if (lm.getState() == LicenseState.LOCAL) {
            tier = "Local mirror — single player (webcam/screen render in this world only)";
        } else if (lm.isMultipartyVideoAllowed()) {
            tier = (lm.getState() == LicenseState.TRIAL)
                ? "Trial — multi-party video (paid tier preview)"
                : "Active — multi-party video enabled";
        } else {
            tier = "Free — voice + solo video (multi-party requires the paid service)";
        }

        // Estimated trial streaming time left, when known.
        String trialLine = "";
        // A null estimate means the figure is unknown and the line is left out. An estimate of
        // 125.6 minutes rounds to 126 and prints as "~2h 06m", with %02d padding the minutes.
        Double trialMinutes = lm.getEstimatedTrialMinutesRemaining();
        if (trialMinutes != null) {
            long total = Math.round(trialMinutes);
            long hours = total / 60;
            long mins = total % 60;
            // The leading newline makes the line land right after the expiry date, because it
            // fills the second %s on the Expires row.
            trialLine = String.format("\n  Trial streaming time left: ~%dh %02dm", hours, mins);
        }

        // A null expiry is shown as N/A. The active streamer count comes from the registry at the
        // moment of the call.
        String status = String.format(
            "DorlaLix Status:\n" +
            "  License: %s\n" +
            "  Expires: %s%s\n" +
            "  Active Streamers: %d\n" +
            "  Tier: %s",
            lm.getState(),
            lm.getExpiresAt() != null ? lm.getExpiresAt() : "N/A",
            trialLine,
            sr.getActiveCount(),
            tier
        );

        ctx.getSource().sendSuccess(() -> Component.literal(status), false);
        return 1;
    }

    private static int executeShareInfo(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        net.minecraft.server.level.ServerPlayer player = src.getPlayer();
        if (player == null) {
            src.sendFailure(Component.literal("§cShare commands must be run by a player."));
            return 0;
        }
        // Reads the per-player code that share start records. Null means this player has no active
        // share.
        String code = com.dorlalix.network.DorlaLixNetworking.getActiveShareCode(player.getUUID());
        if (code == null) {
            src.sendSuccess(() -> Component.literal(
                "§7No active share. Use §f/dorlalix share start§7 to mint a URL."), false);
        } else {
            src.sendSuccess(() -> Component.literal(
                "§aActive share: §fcastmod.example/" + code
                    + " §7(see HUD widget for live viewer count)"), false);
        }
        return 1;
    }

    /**
     * {@code /dorlalix share start} — mint a web share URL for the calling
     * player after the license, under-13, config and streaming checks.
     */
    private static int executeShareStart(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        net.minecraft.server.level.ServerPlayer player = src.getPlayer();
        if (player == null) {
            src.sendFailure(Component.literal("§cShare commands must be run by a player."));
            return 0;
        }
        DorlaLix sc = DorlaLix.getInstance();

        // Sharing to the web viewer is the paid multi-party video feature.
        // Voice + solo self-view still work on the free tier.
        if (!sc.getLicenseManager().isMultipartyVideoAllowed()) {
            src.sendFailure(Component.literal(
                "§eWeb sharing is part of the paid DorlaLix service "
                + "(multi-party video). §7Voice and your own self-view stay free "
                + "— upgrade to share to the web."));
            return 0;
        }

        if (com.dorlalix.network.DorlaLixNetworking.isUnder13Session(player.getUUID())) {
            src.sendFailure(Component.literal(
                "§cShare links are not available for players under 13."));
            return 0;
        }
        if (!sc.getConfig().isAllowWebSharing()) {
            src.sendFailure(Component.literal(
                "§cWeb sharing is disabled by the server operator."));
            return 0;
        }
        // Refuse an empty share: the player must be broadcasting, otherwise
        // a viewer lands in a channel nobody is broadcasting to.
        if (!sc.getStreamerRegistry().isStreaming(player.getUUID())) {
            src.sendFailure(Component.literal(
                "§cStart broadcasting first — viewers would land in an empty room. "
                    + "Press §f'§c (apostrophe) to open the DorlaLix menu, "
                    + "enable webcam or screen share, then try this again."));
            return 0;
        }
        // An existing share returns 1 with a pointer to share info instead of minting a second
        // code for the same player.
        if (com.dorlalix.network.DorlaLixNetworking.getActiveShareCode(player.getUUID()) != null) {
            src.sendSuccess(() -> Component.literal(
                "§7Share already active — use §f/dorlalix share info§7."), false);
            return 1;
        }
        src.sendSuccess(() -> Component.literal("§7Requesting share URL…"), false);
        // The request carries the license key, server id, player identity and both source kinds,
        // WEBCAM and SCREEN.
        sc.getShareBroker()
            .mintShare(
                sc.getLicenseManager().getLicenseKey(),
                sc.getLicenseManager().getServerId(),
                player.getUUID(),
                player.getName().getString(),
                java.util.List.of("WEBCAM", "SCREEN"))
            .thenAccept(response -> {
                src.getServer().execute(() -> {
                    // A response with an error or without a code records nothing, so a later share
                    // start can request a new one.
                    if (response.error() != null || response.code() == null) {
                        src.sendFailure(Component.literal(
                            "§cShare failed: " + response.error()));
                        return;
                    }
                    // The code is recorded before the response payload is sent, so share info and
                    // share stop see it from this point on.
                    com.dorlalix.network.DorlaLixNetworking.recordActiveShare(
                        player.getUUID(), response.code());
                    com.dorlalix.loader.DorlaLixLoaderAdapter.INSTANCE
                        .sendToPlayer(player,
                            new com.dorlalix.network.payloads.ShareResponseS2C(
                                response.code(), response.viewerUrl(),
                                response.expiresAtEpochMillis(), null));
                });
            });
        return 1;
    }

    /**
     * {@code /dorlalix share stop} — revoke the caller's own share.
     */
    private static int executeShareStop(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        net.minecraft.server.level.ServerPlayer player = src.getPlayer();
        if (player == null) {
            src.sendFailure(Component.literal("§cShare commands must be run by a player."));
            return 0;
        }
        // With no recorded code there is nothing to revoke, and the handler still returns 1 with a
        // notice.
        String code = com.dorlalix.network.DorlaLixNetworking.getActiveShareCode(player.getUUID());
        if (code == null) {
            src.sendSuccess(() -> Component.literal("§7No active share to stop."), false);
            return 1;
        }
        // The local record is cleared first. revokeShare's result is not waited on, so "Share
        // stopped." is sent right away.
        com.dorlalix.network.DorlaLixNetworking.clearActiveShare(player.getUUID());
        DorlaLix.getInstance().getShareBroker().revokeShare(
            DorlaLix.getInstance().getLicenseManager().getLicenseKey(), code);
        src.sendSuccess(() -> Component.literal("§aShare stopped."), false);
        return 1;
    }

    /**
     * Forwards the live active streamer count and online player count to forceRevalidation, then
     * sends the notice with true so other operators see it as well.
     */
    private static int executeReload(CommandContext<CommandSourceStack> ctx) {
        DorlaLix sc = DorlaLix.getInstance();
        StreamerRegistry sr = sc.getStreamerRegistry();
        int players = ctx.getSource().getServer().getPlayerList().getPlayerCount();

        sc.getLicenseManager().forceRevalidation(sr.getActiveCount(), players);
        ctx.getSource().sendSuccess(
            () -> Component.literal("DorlaLix config reloaded, forcing license revalidation..."),
            true
        );
        return 1;
    }
}
