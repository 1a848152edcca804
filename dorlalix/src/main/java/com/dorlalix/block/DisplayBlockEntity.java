package com.dorlalix.block;

import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Block entity for the display block.
 * The master block entity stores the bound stream ID and the display size.
 */
public class DisplayBlockEntity extends BlockEntity {

	/**
	 * Audio output mode for playback.
	 */
	public enum AudioMode {
		/** Spatial audio from block position. */
		POSITIONAL,
		/** Audio heard at constant volume everywhere. */
		GLOBAL,
		/** Audio is disabled. */
		MUTED
	}

	/** The stream track ID bound to this display, or null if unbound. */
	private String boundTrackId = null;
	/** BlockPos of the master block for multi-block displays; equals own pos for the master itself. */
	private BlockPos masterPos;

	/** Width of the display in blocks. */
	private int displayWidth = 5;
	/** Height of the display in blocks. */
	private int displayHeight = 3;

	/** Display brightness (0.5 = dark, 1.0 = full brightness). */
	private float brightness = 1.0f;

	/** Overlay opacity (0.0 = invisible, 1.0 = fully opaque). */
	private float opacity = 1.0f;

	/** Audio output mode. */
	private AudioMode audioMode = AudioMode.POSITIONAL;

	/** Minimum audio attenuation range in blocks. */
	public static final int AUDIO_RANGE_MIN = 4;
	/** Maximum audio attenuation range in blocks. */
	public static final int AUDIO_RANGE_MAX = 80;

	/** Audio volume in percent (0 = silent, 100 = full). */
	private int audioVolume = 100;
	/** Audio attenuation range. 0 = default, else {@value #AUDIO_RANGE_MIN}-{@value #AUDIO_RANGE_MAX} blocks. */
	private int audioRange = 0;

	/** Whether to auto-discover adjacent overlay blocks. */
	private boolean autoConnect = true;
	/** Whether to auto-size the grid from adjacent overlay blocks. */
	private boolean autoCrop = false;
	/** Whether to show a metal bezel frame around the screen. */
	private boolean showBezel = false;
	/** Whether to enable block glow when streaming. */
	private boolean glowEnabled = false;
	/** Glow intensity: 0 = dim, 1 = normal, 2 = bright. */
	private int glowIntensity = 1;

	/** Rotation in degrees — one of 0, 90, 180, or 270. */
	private int rotation = 0;
	/** Projection distance in blocks (-16…+16). */
	private int projectionDistance = 1;
	/** Horizontal aim in blocks (-16…+16). 0 = center; negative = left, positive = right. */
	private int horizontalOffset = 0;
	/** Vertical aim in blocks (-16…+16). 0 = center; negative = down, positive = up. */
	private int verticalOffset = 0;
	/** Fine axial distance nudge (-15…+15). Sub-block precision for projection distance. */
	private int projectionFine = 0;
	/** Fine horizontal nudge (-15…+15). Sub-block precision for horizontal offset. */
	private int horizontalFine = 0;
	/** Fine vertical nudge (-15…+15). Sub-block precision for vertical offset. */
	private int verticalFine = 0;
	/** Vertical pitch (tilt) in degrees, clamped to -90…+90, snapped to 15° steps. */
	private int pitch = 0;

	public DisplayBlockEntity(BlockPos pos, BlockState state) {
		super(DisplayBlockRegistration.DISPLAY_BLOCK_ENTITY, pos, state);
		// Every block starts as its own master. Multi-block grouping later reassigns this.
		this.masterPos = pos;
	}

	DisplayBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
		this.masterPos = pos;
	}

	// === Getters ===

	public String getBoundTrackId() {
		return this.boundTrackId;
	}

	public boolean isMaster() {
		// Every position starts as its own master (see constructors). A block stops being master
		// only after setMasterPos or directSetMasterPos points it elsewhere.
		return this.worldPosition.equals(this.masterPos);
	}

	public BlockPos getMasterPos() {
		return this.masterPos;
	}

	public int getDisplayWidth() {
		return this.displayWidth;
	}

	public int getDisplayHeight() {
		return this.displayHeight;
	}

	public float getBrightness() {
		return this.brightness;
	}

	public float getOpacity() {
		return this.opacity;
	}

	public AudioMode getAudioMode() {
		return this.audioMode;
	}

	public int getAudioVolume() {
		return this.audioVolume;
	}

	public int getAudioRange() {
		return this.audioRange;
	}

	public boolean isAutoConnect() {
		return this.autoConnect;
	}

	public boolean isAutoCrop() {
		return this.autoCrop;
	}

	public boolean isShowBezel() {
		return this.showBezel;
	}

	public boolean isGlowEnabled() {
		return this.glowEnabled;
	}

	public int getGlowIntensity() {
		return this.glowIntensity;
	}

	public int getRotation() {
		return this.rotation;
	}

	/**
	 * Projection distance in blocks. Range: -16–16.
	 */
	public int getProjectionDistance() {
		return this.projectionDistance;
	}

	public int getHorizontalOffset() {
		return this.horizontalOffset;
	}

	public int getVerticalOffset() {
		return this.verticalOffset;
	}

	public int getPitch() {
		return this.pitch;
	}

	public int getProjectionFine() {
		return this.projectionFine;
	}

	public int getHorizontalFine() {
		return this.horizontalFine;
	}

	public int getVerticalFine() {
		return this.verticalFine;
	}

	// === Setters (mark dirty) ===

	public void bindStream(String trackId) {
		this.boundTrackId = trackId;
		this.setChanged();
	}

	public void setDisplaySize(int width, int height) {
		// Each side is kept within 1 to 50 blocks, so a zero or negative size can never be stored
		// through this setter.
		this.displayWidth = Math.clamp(width, 1, 50);
		this.displayHeight = Math.clamp(height, 1, 50);
		this.setChanged();
	}

	public void setBrightness(float brightness) {
		// The lower bound is 0.5, not 0, so the display never goes fully dark.
		this.brightness = Math.clamp(brightness, 0.5f, 1.0f);
		this.setChanged();
	}

	public void setOpacity(float opacity) {
		this.opacity = Math.clamp(opacity, 0.0f, 1.0f);
		this.setChanged();
	}

	public void setAudioMode(AudioMode mode) {
		this.audioMode = mode;
		this.setChanged();
	}

	public void setAudioVolume(int percent) {
		this.audioVolume = clampAudioVolume(percent);
		this.setChanged();
	}

	public void setAudioRange(int blocks) {
		this.audioRange = clampAudioRange(blocks);
		this.setChanged();
	}

	/** Clamps an audio volume percentage to the valid range (0-100). */
	public static int clampAudioVolume(int percent) {
		return Math.max(0, Math.min(percent, 100));
	}

	/** Clamps an audio attenuation range: 0 or less gives 0, else {@value #AUDIO_RANGE_MIN}-{@value #AUDIO_RANGE_MAX} blocks. */
	public static int clampAudioRange(int blocks) {
		// Zero or any negative value means the default range. It is never pulled up to
		// AUDIO_RANGE_MIN, so 0 keeps its own meaning, apart from the 4-80 band.
		if (blocks <= 0) {
			return 0;
		}
		return Math.max(AUDIO_RANGE_MIN, Math.min(blocks, AUDIO_RANGE_MAX));
	}

	public void setRotation(int degrees) {
		// Rounds to the nearest quarter turn, then wraps into 0-359. For example, -100 gives
		// round(-1.11) = -1, so -90, and (-90 + 360) % 360 = 270. An input of 400 gives
		// round(4.44) = 4, 4 % 4 = 0, so 0. Adding 360 before the last modulo keeps negative
		// inputs from producing a negative angle.
		this.rotation = (Math.round(degrees / 90f) % 4 * 90 + 360) % 360;
		this.setChanged();
	}

	public void setProjectionDistance(int distance) {
		this.projectionDistance = Math.clamp(distance, -16, 16);
		this.setChanged();
	}

	public void setHorizontalOffset(int offset) {
		this.horizontalOffset = Math.clamp(offset, -16, 16);
		this.setChanged();
	}

	public void setVerticalOffset(int offset) {
		this.verticalOffset = Math.clamp(offset, -16, 16);
		this.setChanged();
	}

	public void setProjectionFine(int fine) {
		this.projectionFine = Math.clamp(fine, -15, 15);
		this.setChanged();
	}

	public void setHorizontalFine(int fine) {
		this.horizontalFine = Math.clamp(fine, -15, 15);
		this.setChanged();
	}

	public void setVerticalFine(int fine) {
		this.verticalFine = Math.clamp(fine, -15, 15);
		this.setChanged();
	}

	public void setAutoConnect(boolean autoConnect) {
		this.autoConnect = autoConnect;
		this.setChanged();
	}

	public void setAutoCrop(boolean autoCrop) {
		this.autoCrop = autoCrop;
		this.setChanged();
	}

	public void setShowBezel(boolean showBezel) {
		this.showBezel = showBezel;
		this.setChanged();
	}

	public void setGlowEnabled(boolean glowEnabled) {
		this.glowEnabled = glowEnabled;
		this.setChanged();
	}

	public void setGlowIntensity(int glowIntensity) {
		// The value is limited to the three levels 0, 1 and 2.
		this.glowIntensity = Math.max(0, Math.min(glowIntensity, 2));
		this.setChanged();
	}

	public void setPitch(int degrees) {
		int clamped = Math.clamp(degrees, -90, 90);
		// Clamping happens before snapping, so the result stays within -90…+90 and lands on a
		// multiple of 15. For example, 52 gives round(3.47) = 3, so 45, and 200 is clamped to 90
		// and stays 90.
		this.pitch = Math.round(clamped / 15f) * 15;
		this.setChanged();
	}

	public void setMasterPos(BlockPos pos) {
		this.masterPos = pos;
		this.setChanged();
	}

	// === Server-side: schedule streaming tick on deserialized/loaded blocks ===

	@Override
	public void setLevel(Level level) {
		super.setLevel(level);
		// Only the server schedules this. A block that was saved while STREAMING would otherwise
		// come back loaded with no pending tick, so its streaming would not resume. The one-tick
		// delay lets the block run on the next tick.
		if (!level.isClientSide()) {
			BlockState state = this.getBlockState();
			if (state.getValue(DisplayBlock.STREAMING)) {
				level.scheduleTick(this.worldPosition, state.getBlock(), 1);
			}
		}
	}

	// === Direct setters (no setChanged) ===

	public void directSetBoundTrackId(String trackId) {
		// The directSet* methods skip setChanged, so they are meant for loading, where the state
		// being read must not mark the block dirty. Apart from the audio and glow values, they
		// apply no clamping, so stored values are taken exactly as given.
		this.boundTrackId = trackId;
	}

	public void directSetMasterPos(BlockPos pos) {
		this.masterPos = pos;
	}

	public void directSetDisplayWidth(int w) {
		this.displayWidth = w;
	}

	public void directSetDisplayHeight(int h) {
		this.displayHeight = h;
	}

	public void directSetBrightness(float b) {
		this.brightness = b;
	}

	public void directSetOpacity(float o) {
		this.opacity = o;
	}

	public void directSetAudioMode(AudioMode mode) {
		this.audioMode = mode;
	}

	public void directSetAudioVolume(int v) {
		this.audioVolume = clampAudioVolume(v);
	}

	public void directSetAudioRange(int r) {
		this.audioRange = clampAudioRange(r);
	}

	public void directSetAutoConnect(boolean ac) {
		this.autoConnect = ac;
	}

	public void directSetAutoCrop(boolean ac) {
		this.autoCrop = ac;
	}

	public void directSetShowBezel(boolean sb) {
		this.showBezel = sb;
	}

	public void directSetGlowEnabled(boolean ge) {
		this.glowEnabled = ge;
	}

	public void directSetGlowIntensity(int gi) {
		this.glowIntensity = Math.max(0, Math.min(gi, 2));
	}

	public void directSetRotation(int r) {
		this.rotation = r;
	}

	public void directSetProjectionDistance(int d) {
		this.projectionDistance = d;
	}

	public void directSetHorizontalOffset(int o) {
		this.horizontalOffset = o;
	}

	public void directSetVerticalOffset(int o) {
		this.verticalOffset = o;
	}

	public void directSetPitch(int p) {
		this.pitch = p;
	}

	public void directSetProjectionFine(int f) {
		this.projectionFine = f;
	}

	public void directSetHorizontalFine(int f) {
		this.horizontalFine = f;
	}

	public void directSetVerticalFine(int f) {
		this.verticalFine = f;
	}

	// === Save / Load ===

	@Override
	protected void saveAdditional(ValueOutput output) {
		// The base data is written first, and then the adapter writes the display fields.
		// loadAdditional reads them back in the same order.
		super.saveAdditional(output);
		DorlaLixVersionAdapter.INSTANCE.saveDisplayBlockData(this, output);
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		DorlaLixVersionAdapter.INSTANCE.loadDisplayBlockData(this, input);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		CompoundTag tag = super.getUpdateTag(registries);
		// The key is left out when nothing is bound. A reader should treat a missing BoundTrackId
		// as null, not as an empty string.
		if (this.boundTrackId != null) tag.putString("BoundTrackId", this.boundTrackId);
		tag.putInt("MasterX", this.masterPos.getX());
		tag.putInt("MasterY", this.masterPos.getY());
		tag.putInt("MasterZ", this.masterPos.getZ());
		tag.putInt("DisplayWidth", this.displayWidth);
		tag.putInt("DisplayHeight", this.displayHeight);
		tag.putFloat("Brightness", this.brightness);
		tag.putFloat("Opacity", this.opacity);
		tag.putString("AudioMode", this.audioMode.name());
		tag.putBoolean("AutoConnect", this.autoConnect);
		tag.putBoolean("AutoCrop", this.autoCrop);
		tag.putBoolean("ShowBezel", this.showBezel);
		tag.putBoolean("BlockGlow", this.glowEnabled);
		tag.putInt("GlowIntensity", this.glowIntensity);
		tag.putInt("AudioVolume", this.audioVolume);
		tag.putInt("AudioRange", this.audioRange);
		tag.putInt("Rotation", this.rotation);
		tag.putInt("ProjectionDistance", this.projectionDistance);
		tag.putInt("HorizontalOffset", this.horizontalOffset);
		tag.putInt("VerticalOffset", this.verticalOffset);
		tag.putInt("ProjectionFine", this.projectionFine);
		tag.putInt("HorizontalFine", this.horizontalFine);
		tag.putInt("VerticalFine", this.verticalFine);
		tag.putInt("Pitch", this.pitch);
		return tag;
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		// The packet is built from getUpdateTag, so it carries the same keys.
		return ClientboundBlockEntityDataPacket.create(this);
	}
}
