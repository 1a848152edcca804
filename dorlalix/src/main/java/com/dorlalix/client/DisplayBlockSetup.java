/*
 * Client-side wiring for display blocks. It registers the block entity renderer and handles
 * right-clicks by opening the config screen. Before opening the screen, it applies the configured
 * defaults to a block whose settings all still equal the built-in starting values, then sends
 * those defaults to the server.
 */
package com.dorlalix.client;

import com.dorlalix.block.DisplayAppearance;
import com.dorlalix.block.DisplayBlockEntity;
import com.dorlalix.block.DisplayBlockRegistration;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.render.DisplayBlockRenderer;
import com.dorlalix.client.ui.hub.DisplayConfigScreen;
import com.dorlalix.loader.DorlaLixClientLoaderAdapter;
import com.dorlalix.network.payloads.DisplayAppearanceC2S;
import com.dorlalix.network.payloads.DisplaySettingsC2S;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Client-side display setup.
 * Handles renderer registration and right-click dispatch for config screen.
 */
public final class DisplayBlockSetup {

	private DisplayBlockSetup() {}

	public static void registerRenderers() {
		// If the block entity type was never set, no renderer is registered.
		if (DisplayBlockRegistration.DISPLAY_BLOCK_ENTITY == null) return;
		BlockEntityRenderers.register(DisplayBlockRegistration.DISPLAY_BLOCK_ENTITY, DisplayBlockRenderer::new);
	}

	/**
	 * Handle right-click on the client side.
	 * Opens the display config screen for display blocks (applying the
	 * configured defaults to a fresh block first).
	 * Returns PASS if no UI is opened client-side.
	 */
	public static InteractionResult handleRightClick(Player player, Level world, InteractionHand hand, BlockHitResult hitResult) {
		// Nothing is opened on the server side, so the click is passed on.
		if (!world.isClientSide()) return InteractionResult.PASS;

		BlockEntity be = world.getBlockEntity(hitResult.getBlockPos());
		if (be instanceof DisplayBlockEntity displayBE) {
			// Defaults are applied only when the block still looks untouched and the config holds
			// custom defaults, so an already configured block is never overwritten.
			if (isFreshBlock(displayBE) && DorlaLixClientConfig.hasCustomDefaults()) {
				applyDefaults(displayBE);
			}
			Minecraft.getInstance().gui.setScreen(new DisplayConfigScreen(displayBE));
			return InteractionResult.SUCCESS;
		}

		return InteractionResult.PASS;
	}

	/**
	 * A block counts as fresh only with no bound track and each listed setting at its starting
	 * value, such as a 5x3 size at full brightness and opacity. A width of 6 alone makes it not
	 * fresh. Vertical offset, the fine values and auto-crop are not checked.
	 */
	private static boolean isFreshBlock(DisplayBlockEntity be) {
		return be.getBoundTrackId() == null
			&& be.getDisplayWidth() == 5
			&& be.getDisplayHeight() == 3
			&& be.getBrightness() == 1.0f
			&& be.getOpacity() == 1.0f
			&& be.getRotation() == 0
			&& be.getPitch() == 0
			&& be.getProjectionDistance() == 1
			&& be.getHorizontalOffset() == 0
			&& be.getAudioMode() == DisplayBlockEntity.AudioMode.POSITIONAL
			&& be.isAutoConnect();
	}

	private static void applyDefaults(DisplayBlockEntity be) {
		be.setDisplaySize(
			DorlaLixClientConfig.getDefaultDisplayWidth(),
			DorlaLixClientConfig.getDefaultDisplayHeight()
		);
		be.setBrightness(DorlaLixClientConfig.getDefaultBrightness());
		be.setOpacity(DorlaLixClientConfig.getDefaultOpacity());
		be.setRotation(DorlaLixClientConfig.getDefaultRotation());
		be.setPitch(DorlaLixClientConfig.getDefaultPitch());
		be.setProjectionDistance(DorlaLixClientConfig.getDefaultProjectionDistance());
		be.setHorizontalOffset(DorlaLixClientConfig.getDefaultHorizontalOffset());
		// If the configured mode string names no AudioMode constant, valueOf throws and the block
		// keeps its current mode.
		try {
			be.setAudioMode(DisplayBlockEntity.AudioMode.valueOf(
				DorlaLixClientConfig.getDefaultAudioMode()));
		} catch (IllegalArgumentException ignored) {}
		be.setAutoConnect(DorlaLixClientConfig.getDefaultAutoConnect());

		// The full settings set is read back from the block, including the values not set above,
		// so the server receives the same state the client now holds.
		DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new DisplaySettingsC2S(
			be.getBlockPos(),
			be.getDisplayWidth(), be.getDisplayHeight(),
			be.getBrightness(), be.getOpacity(),
			be.getRotation(), be.getPitch(),
			be.getProjectionDistance(), be.getHorizontalOffset(),
			be.getVerticalOffset(), be.getProjectionFine(),
			be.getHorizontalFine(), be.getVerticalFine(),
			be.getAudioMode().name(), be.isAutoConnect(), be.isAutoCrop()));

		int defaultAppearance = DorlaLixClientConfig.getDefaultAppearance();
		// An appearance of 0 sends nothing. Any other value is sent only if it is a valid index
		// into the DisplayAppearance constants.
		if (defaultAppearance != 0) {
			DisplayAppearance[] values = DisplayAppearance.values();
			if (defaultAppearance >= 0 && defaultAppearance < values.length) {
				DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new DisplayAppearanceC2S(
					be.getBlockPos(), defaultAppearance));
			}
		}
	}
}
