/*
 * Keeps one screen tile's link to a projector: the projector position and facing, the film's frame
 * folder and frame count, the current frame, and where this tile sits in a width-by-height grid.
 * applyLink fills all of these and sets the linked flag, and clearLink puts them back to defaults.
 * setCurrentFrame stores the playback index, and currentFramePath turns that index into a PNG
 * path. Fields are saved and loaded under fixed NBT keys. The client update tag reuses
 * saveAdditional, so clients receive the same fields the server saves.
 */
package com.garnevia.block.entity;

import com.garnevia.block.VideoScreenBlock;
import com.garnevia.registry.ModBlockEntities;
import com.garnevia.video.FilmRollData;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class VideoScreenBlockEntity extends BlockEntity {

    /**
     * Stays at ZERO while unlinked; the linked flag, not this position, decides whether a link
     * exists.
     */
    private BlockPos projectorPos = BlockPos.ZERO;
    private String frameFolder = "";
    private int frameCount = 0;
    private int currentFrame = 0;

    // Grid position of this tile within the linked screen block.
    private int tileX = 0;
    private int tileY = 0;
    private int screenWidth = 1;
    private int screenHeight = 1;

    private Direction projectorFacing = Direction.NORTH;
    private boolean linked = false;

    public VideoScreenBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.VIDEO_SCREEN.get(), pos, state);
        // The initial facing is the opposite of the block's FACING when the state has it.
        // applyLink and loadAdditional overwrite it, and clearLink leaves it unchanged.
        this.projectorFacing = state.hasProperty(VideoScreenBlock.FACING)
                ? state.getValue(VideoScreenBlock.FACING).getOpposite()
                : Direction.NORTH;
    }

    public void applyLink(BlockPos projectorPos, FilmRollData film, int tileX, int tileY,
                          int screenWidth, int screenHeight, Direction projectorFacing) {
        this.projectorPos = projectorPos;
        this.frameFolder = film.frameFolder();
        this.frameCount = film.frameCount();
        this.tileX = tileX;
        this.tileY = tileY;
        // Sizes are clamped to at least 1, so a 0 or negative width becomes 1. loadAdditional
        // applies the same clamp to saved values.
        this.screenWidth = Math.max(1, screenWidth);
        this.screenHeight = Math.max(1, screenHeight);
        this.projectorFacing = projectorFacing;
        this.linked = true;
        setChanged();
    }

    public void clearLink() {
        this.projectorPos = BlockPos.ZERO;
        this.frameFolder = "";
        this.frameCount = 0;
        this.currentFrame = 0;
        this.tileX = 0;
        this.tileY = 0;
        this.screenWidth = 1;
        this.screenHeight = 1;
        this.linked = false;
        setChanged();
    }

    /**
     * The index is stored as given, even past frameCount or negative; currentFramePath wraps it
     * when read.
     */
    public void setCurrentFrame(int frame) {
        this.currentFrame = frame;
        setChanged();
    }

    /**
     * currentFramePath still returns a path when unlinked, so this check tells callers whether
     * that path points at real film.
     */
    public boolean hasFrame() {
        return this.linked && this.frameCount > 0 && !this.frameFolder.isBlank();
    }

    public Path currentFramePath() {
        // floorMod keeps the index inside 0..frameCount-1, even for negatives. With 120 frames,
        // 125 gives frame-00005.png and -1 gives frame-00119.png. A count of 0 or less always
        // gives frame-00000.png.
        int safeFrame = this.frameCount <= 0 ? 0 : Math.floorMod(this.currentFrame, this.frameCount);
        return Path.of(this.frameFolder).resolve("frame-" + String.format("%05d", safeFrame) + ".png");
    }

    public int getTileX() { return this.tileX; }
    public int getTileY() { return this.tileY; }
    public int getScreenWidth() { return this.screenWidth; }
    public int getScreenHeight() { return this.screenHeight; }
    public Direction getProjectorFacing() { return this.projectorFacing; }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("ProjectorX", this.projectorPos.getX());
        tag.putInt("ProjectorY", this.projectorPos.getY());
        tag.putInt("ProjectorZ", this.projectorPos.getZ());
        tag.putString("FrameFolder", this.frameFolder);
        tag.putInt("FrameCount", this.frameCount);
        tag.putInt("CurrentFrame", this.currentFrame);
        tag.putInt("TileX", this.tileX);
        tag.putInt("TileY", this.tileY);
        tag.putInt("ScreenWidth", this.screenWidth);
        tag.putInt("ScreenHeight", this.screenHeight);
        tag.putString("ProjectorFacing", this.projectorFacing.getName());
        tag.putBoolean("Linked", this.linked);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Absent keys read back as 0, empty string or false, which match the unlinked defaults.
        this.projectorPos = new BlockPos(tag.getInt("ProjectorX"), tag.getInt("ProjectorY"), tag.getInt("ProjectorZ"));
        this.frameFolder = tag.getString("FrameFolder");
        this.frameCount = tag.getInt("FrameCount");
        this.currentFrame = tag.getInt("CurrentFrame");
        this.tileX = tag.getInt("TileX");
        this.tileY = tag.getInt("TileY");
        this.screenWidth = Math.max(1, tag.getInt("ScreenWidth"));
        this.screenHeight = Math.max(1, tag.getInt("ScreenHeight"));
        // byName yields null for an empty or unknown name, so the next line falls back to NORTH.
        this.projectorFacing = Direction.byName(tag.getString("ProjectorFacing"));
        if (this.projectorFacing == null) this.projectorFacing = Direction.NORTH;
        this.linked = tag.getBoolean("Linked");
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is built from getUpdateTag below, so it carries the full saved state.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Writing every saved field into the update tag lets a client show the link as soon as it
        // receives the chunk.
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }
}
