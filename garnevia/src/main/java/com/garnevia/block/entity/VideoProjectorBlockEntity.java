/*
 * Plays the frames of an inserted film-roll item on a wall of connected screen blocks. While
 * playing, a server tick moves to the next frame at a rate taken from the film's fps. Toggling, a
 * redstone pulse or a frame advance with no link searches the four horizontal directions for the
 * largest group of screens. It stores that group's origin, size and facing, then gives each screen
 * block entity its tile coordinates and the current frame and lights it. Removing the film unlinks
 * and darkens those screens. All playback and link state is saved to NBT, and the same tag is sent
 * to clients when the block updates.
 */
package com.garnevia.block.entity;

import com.garnevia.block.VideoProjectorBlock;
import com.garnevia.block.VideoScreenBlock;
import com.garnevia.registry.ModBlockEntities;
import com.garnevia.registry.ModBlocks;
import com.garnevia.registry.ModDataComponents;
import com.garnevia.video.FilmRollData;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class VideoProjectorBlockEntity extends BlockEntity {
    /**
     * Screens are searched 1 to 32 blocks out in each direction, across a plane from −8 to 8
     * blocks sideways and vertically (17×17 positions at each distance).
     */
    private static final int SCREEN_SEARCH_DISTANCE = 32;
    private static final int SCREEN_PLANE_RADIUS = 8;
    private static final Direction[] HORIZONTAL_DIRECTIONS = {
        Direction.NORTH,
        Direction.EAST,
        Direction.SOUTH,
        Direction.WEST
    };

    /**
     * Holds a one-item copy of the inserted roll; EMPTY means there is no film.
     */
    private ItemStack filmRoll = ItemStack.EMPTY;
    private boolean playing = false;
    private boolean loop = true;
    private boolean inputPowered = false;
    /**
     * currentFrame indexes the film's frames; tickTimer counts ticks since the frame last changed.
     */
    private int currentFrame = 0;
    private int tickTimer = 0;

    /**
     * The linked rectangle: origin is its corner with the lowest offsets, width runs along the
     * clockwise side of screenFacing and height runs upward; a width or height of 0 means no link.
     */
    private BlockPos screenOrigin = BlockPos.ZERO;
    private int screenWidth = 0;
    private int screenHeight = 0;
    private Direction screenFacing = Direction.NORTH;

    public VideoProjectorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.VIDEO_PROJECTOR.get(), pos, state);
    }

    /**
     * Does nothing unless playing with a film inserted. A film without frames stops playback,
     * updates POWERED and syncs. Otherwise the timer must reach ticksPerFrame before the frame
     * advances and the timer resets.
     */
    public static void tick(ServerLevel level, BlockPos pos, BlockState state, VideoProjectorBlockEntity projector) {
        if (!projector.playing || !projector.hasFilm()) {
            return;
        }

        FilmRollData film = projector.film();
        if (!film.hasFrames()) {
            projector.playing = false;
            projector.updatePoweredState(level, state);
            projector.sync(level);
            return;
        }

        projector.tickTimer++;
        // Example: fps 8 gives 20/8 = 2 ticks per frame, fps 30 gives 0, which is raised to 1, and
        // fps 0 or below counts as 1, giving 20 ticks.
        int ticksPerFrame = Math.max(1, 20 / Math.max(1, film.fps()));
        if (projector.tickTimer < ticksPerFrame) {
            return;
        }

        projector.tickTimer = 0;
        projector.advanceFrame(level, state, film);
    }

    public boolean hasFilm() {
        return !this.filmRoll.isEmpty();
    }

    public boolean hasPlayableFilm() {
        return this.hasFilm() && this.film().hasFrames();
    }

    /**
     * clearLinkedScreens sets both sizes to 0, which is how unlinking is shown.
     */
    public boolean hasLinkedScreen() {
        return this.screenWidth > 0 && this.screenHeight > 0;
    }

    public boolean isPlaying() {
        return this.playing;
    }

    public BlockPos getScreenOrigin() {
        return this.screenOrigin;
    }

    public int getScreenWidth() {
        return this.screenWidth;
    }

    public int getScreenHeight() {
        return this.screenHeight;
    }

    public Direction getScreenFacing() {
        return this.screenFacing;
    }

    public boolean isInputPowered() {
        return this.inputPowered;
    }

    /**
     * Only stores the flag; it does not mark the block dirty, and saveAdditional never writes it.
     */
    public void setInputPowered(boolean inputPowered) {
        this.inputPowered = inputPowered;
    }

    /**
     * Keeps a one-item copy of the given stack, stops playback and rewinds to frame 0; any
     * existing screen link is kept.
     */
    public void insertFilm(ItemStack filmRoll) {
        this.filmRoll = filmRoll.copyWithCount(1);
        this.playing = false;
        this.currentFrame = 0;
        this.tickTimer = 0;
        this.setChanged();
    }

    public ItemStack ejectFilm() {
        return removeFilm(true);
    }

    public ItemStack removeFilmForDrop() {
        return removeFilm(false);
    }

    /**
     * Both paths empty the roll, stop, rewind and unlink the screens. Only ejectFilm also updates
     * the POWERED state and syncs clients; removeFilmForDrop skips those steps.
     */
    private ItemStack removeFilm(boolean updateProjectorState) {
        ItemStack film = this.filmRoll;
        this.filmRoll = ItemStack.EMPTY;
        this.playing = false;
        this.currentFrame = 0;
        this.clearLinkedScreens();
        // Updating the block state and syncing need a ServerLevel; in any other level only the
        // fields are reset.
        if (updateProjectorState && this.level instanceof ServerLevel serverLevel) {
            this.updatePoweredState(serverLevel, serverLevel.getBlockState(this.worldPosition));
            this.sync(serverLevel);
        }
        this.setChanged();
        return film;
    }

    /**
     * Playback flips only when the film has frames and a link exists, and it tries to link first
     * if none is stored. Each failed check forces playback off instead. When playback starts, the
     * current frame is pushed at once so the screens don't wait for the next tick. Every path ends
     * by updating POWERED, marking the block dirty and syncing.
     */
    public void togglePlaying(ServerLevel level, BlockState state) {
        if (!this.hasPlayableFilm()) {
            this.playing = false;
            this.updatePoweredState(level, state);
            this.setChanged();
            this.sync(level);
            return;
        }

        if (!this.hasLinkedScreen()) {
            this.detectAndLinkScreen(level, state);
        }

        if (!this.hasLinkedScreen()) {
            this.playing = false;
            this.updatePoweredState(level, state);
            this.setChanged();
            this.sync(level);
            return;
        }

        this.playing = !this.playing;
        if (this.playing) {
            this.pushFrameToScreens(level, this.film());
        }
        this.updatePoweredState(level, state);
        this.setChanged();
        this.sync(level);
    }

    /**
     * With no link, a pulse only tries to link. With a link, a stopped film that has frames moves
     * forward one frame (wrapping or holding at the end as nextFrame does) and shows it. Otherwise
     * togglePlaying runs, which stops a playing film or forces a film without frames off.
     */
    public void onRedstonePulse(ServerLevel level, BlockState state) {
        if (!this.hasLinkedScreen()) {
            this.detectAndLinkScreen(level, state);
            return;
        }

        FilmRollData film = this.film();
        if (!this.playing && film.hasFrames()) {
            this.currentFrame = this.nextFrame(film);
            this.pushFrameToScreens(level, film);
        } else {
            this.togglePlaying(level, state);
        }
    }

    /**
     * Links only when the film has frames; otherwise it stops playback. If no screen is found, any
     * stored link is cleared and its screens are darkened, with no sync. If one is found, the new
     * area replaces the stored link fields before linkScreens writes tile data to each screen.
     */
    public void detectAndLinkScreen(ServerLevel level, BlockState state) {
        FilmRollData film = this.film();
        if (!film.hasFrames()) {
            this.playing = false;
            this.setChanged();
            this.sync(level);
            return;
        }

        Direction preferredFacing = state.getValue(VideoProjectorBlock.FACING);
        ScreenLink link = this.findScreenLink(level, preferredFacing);
        if (link == null) {
            this.clearLinkedScreens();
            return;
        }

        this.screenOrigin = link.area().origin();
        this.screenWidth = link.area().width();
        this.screenHeight = link.area().height();
        this.screenFacing = link.facing();
        this.linkScreens(level, link.area(), film, link.facing());
        this.setChanged();
        this.sync(level);
    }

    /**
     * Example: a film with 5 frames, looping off, on frame 4. nextFrame returns 4 again, so
     * playback stops, but that last frame is still shown below.
     */
    private void advanceFrame(ServerLevel level, BlockState state, FilmRollData film) {
        int previousFrame = this.currentFrame;
        this.currentFrame = this.nextFrame(film);
        // Without looping, playback stops once the last frame can go no further.
        if (this.currentFrame == previousFrame && !this.loop) {
            this.playing = false;
            this.updatePoweredState(level, state);
            this.sync(level);
        }
        // A missing link is tried again on every frame advance; a successful link also pushes the
        // current frame.
        if (!this.hasLinkedScreen()) {
            this.detectAndLinkScreen(level, state);
        } else {
            this.pushFrameToScreens(level, film);
        }
        this.setChanged();
    }

    /**
     * Sending the unchanged state with UPDATE_CLIENTS makes the server send this block entity's
     * update packet, which carries the tag from getUpdateTag.
     */
    private void sync(ServerLevel level) {
        BlockState state = level.getBlockState(this.worldPosition);
        level.sendBlockUpdated(this.worldPosition, state, state, Block.UPDATE_CLIENTS);
    }

    /**
     * Example with 5 frames: frame 2 gives 3; frame 4 gives 0 when looping or stays at 4 when not.
     * A film with 0 frames gives 0 in both cases.
     */
    private int nextFrame(FilmRollData film) {
        int next = this.currentFrame + 1;
        if (next < film.frameCount()) {
            return next;
        }
        return this.loop ? 0 : Math.max(0, film.frameCount() - 1);
    }

    /**
     * A missing roll or a roll without the film component gives FilmRollData.EMPTY, so callers
     * never get null.
     */
    private FilmRollData film() {
        return this.filmRoll.getOrDefault(ModDataComponents.FILM_ROLL.get(), FilmRollData.EMPTY);
    }

    /**
     * The facing direction is searched first and is replaced only by a strictly larger area, so
     * ties go to the facing direction and then follow the order north, east, south, west.
     */
    private ScreenLink findScreenLink(ServerLevel level, Direction preferredFacing) {
        ScreenLink bestLink = this.findScreenLinkInDirection(level, preferredFacing);

        for (Direction direction : HORIZONTAL_DIRECTIONS) {
            if (direction == preferredFacing) {
                continue;
            }

            ScreenLink link = this.findScreenLinkInDirection(level, direction);
            if (isBetterLink(link, bestLink)) {
                bestLink = link;
            }
        }

        return bestLink;
    }

    /**
     * Keeps the largest area over all distances; a farther area wins only if it is strictly
     * larger, so equal areas go to the nearest one.
     */
    private ScreenLink findScreenLinkInDirection(ServerLevel level, Direction facing) {
        ScreenLink bestLink = null;
        for (int distance = 1; distance <= SCREEN_SEARCH_DISTANCE; distance++) {
            ScreenLink link = this.findScreenLinkAtDistance(level, facing, distance);
            if (isBetterLink(link, bestLink)) {
                bestLink = link;
            }
        }
        return bestLink;
    }

    /**
     * Every screen block found in the plane starts its own flood fill, so a wall is filled again
     * for each of its blocks inside the plane; the first largest result is kept.
     */
    private ScreenLink findScreenLinkAtDistance(ServerLevel level, Direction facing, int distance) {
        Direction right = facing.getClockWise();
        ScreenLink bestLink = null;

        for (int x = -SCREEN_PLANE_RADIUS; x <= SCREEN_PLANE_RADIUS; x++) {
            for (int y = -SCREEN_PLANE_RADIUS; y <= SCREEN_PLANE_RADIUS; y++) {
                // x moves along the clockwise side of facing and y moves vertically, both centred
                // on the point that lies distance blocks ahead.
                BlockPos candidate = this.worldPosition.relative(facing, distance).relative(right, x).above(y);
                if (!this.isVideoScreen(level, candidate)) {
                    continue;
                }

                ScreenArea area = this.connectedScreenArea(level, candidate, facing);
                if (area.isEmpty()) {
                    continue;
                }

                ScreenLink link = new ScreenLink(area, facing);
                if (isBetterLink(link, bestLink)) {
                    bestLink = link;
                }
            }
        }

        return bestLink;
    }

    /**
     * Null never wins and anything beats null; otherwise only a strictly larger bounding-rectangle
     * area wins, so a sparse, non-rectangular group is judged by its rectangle rather than by its
     * block count.
     */
    private boolean isBetterLink(ScreenLink candidate, ScreenLink current) {
        if (candidate == null) {
            return false;
        }
        if (current == null) {
            return true;
        }
        return candidate.area().area() > current.area().area();
    }

    private boolean isVideoScreen(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).getBlock() == ModBlocks.VIDEO_SCREEN.get();
    }

    /**
     * Bounds are offsets from the seed: x along right, y vertical. Example: blocks at x −1 to 2
     * and y 0 to 1 put the origin one step against right from the seed, with width 4 and height 2.
     */
    private ScreenArea connectedScreenArea(ServerLevel level, BlockPos seed, Direction facing) {
        Direction right = facing.getClockWise();
        Set<BlockPos> connected = this.connectedScreenBlocks(level, seed, right);
        if (connected.isEmpty()) {
            return ScreenArea.EMPTY;
        }

        Bounds bounds = bounds(seed, right, connected);
        BlockPos origin = seed.relative(right, bounds.minX()).above(bounds.minY());
        return new ScreenArea(origin, bounds.width(), bounds.height(), right);
    }

    /**
     * A breadth-first flood fill that stays in the screen's plane: it moves only sideways along
     * right and up or down, never toward or away from the projector, so screens at other depths
     * are not joined. Positions that are not screens are marked visited but stop that branch.
     */
    private Set<BlockPos> connectedScreenBlocks(ServerLevel level, BlockPos seed, Direction right) {
        Set<BlockPos> visited = new HashSet<>();
        Set<BlockPos> screens = new HashSet<>();
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        pending.add(seed);

        while (!pending.isEmpty()) {
            BlockPos pos = pending.removeFirst();
            if (!visited.add(pos)) {
                continue;
            }

            if (!this.isVideoScreen(level, pos)) {
                continue;
            }

            screens.add(pos);
            pending.add(pos.relative(right));
            pending.add(pos.relative(right.getOpposite()));
            pending.add(pos.above());
            pending.add(pos.below());
        }

        return screens;
    }

    /**
     * Starting min and max at 0 keeps the seed's own offset inside the bounds.
     */
    private Bounds bounds(BlockPos seed, Direction right, Set<BlockPos> positions) {
        int minX = 0;
        int maxX = 0;
        int minY = 0;
        int maxY = 0;

        for (BlockPos pos : positions) {
            int x = offsetAlong(seed, pos, right);
            int y = pos.getY() - seed.getY();
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }

        return new Bounds(minX, maxX, minY, maxY);
    }

    /**
     * Visits every cell of the bounding rectangle and skips cells without a
     * VideoScreenBlockEntity, such as gaps in an uneven group. Each screen receives the projector
     * position, the film, its column and row, the total size, the facing and the current frame. It
     * is then lit and sent to clients with UPDATE_ALL.
     */
    private void linkScreens(ServerLevel level, ScreenArea area, FilmRollData film, Direction facing) {
        for (int x = 0; x < area.width(); x++) {
            for (int y = 0; y < area.height(); y++) {
                BlockPos pos = area.origin().relative(area.right(), x).above(y);
                if (level.getBlockEntity(pos) instanceof VideoScreenBlockEntity screen) {
                    // Tile rows are counted from the top of the screen.
                    int tileY = area.height() - y - 1;
                    screen.applyLink(this.worldPosition, film, x, tileY, area.width(), area.height(), facing);
                    screen.setCurrentFrame(this.currentFrame);
                    // Lighting comes first, so the update below sends the lit state.
                    this.lightScreen(level, pos);
                    level.sendBlockUpdated(pos, level.getBlockState(pos), level.getBlockState(pos), Block.UPDATE_ALL);
                }
            }
        }
    }

    /**
     * Rebuilds the area from the stored fields, with right taken as the clockwise side of facing
     * to match the search. It then runs the full link again for every tile, so each frame step
     * rewrites all link data, not only the frame index.
     */
    private void pushFrameToScreens(ServerLevel level, FilmRollData film) {
        if (!this.hasLinkedScreen()) {
            return;
        }

        ScreenArea area = new ScreenArea(this.screenOrigin, this.screenWidth, this.screenHeight, this.screenFacing.getClockWise());
        this.linkScreens(level, area, film, this.screenFacing);
    }

    /**
     * Screens are cleared and darkened only in a ServerLevel with a stored link. In every case
     * width and height end at 0, which marks the projector as unlinked; origin and facing are left
     * unchanged.
     */
    private void clearLinkedScreens() {
        if (this.level instanceof ServerLevel serverLevel && this.hasLinkedScreen()) {
            Direction right = this.screenFacing.getClockWise();
            for (int x = 0; x < this.screenWidth; x++) {
                for (int y = 0; y < this.screenHeight; y++) {
                    BlockPos pos = this.screenOrigin.relative(right, x).above(y);
                    if (serverLevel.getBlockEntity(pos) instanceof VideoScreenBlockEntity screen) {
                        screen.clearLink();
                        this.darkenScreen(serverLevel, pos);
                        serverLevel.sendBlockUpdated(pos, serverLevel.getBlockState(pos), serverLevel.getBlockState(pos), Block.UPDATE_ALL);
                    }
                }
            }
            this.screenWidth = 0;
            this.screenHeight = 0;
            return;
        }

        this.screenWidth = 0;
        this.screenHeight = 0;
    }

    /**
     * POWERED shows whether the projector is really showing something: playing, with frames, and
     * linked. The block is rewritten only when that value differs, and states without the property
     * are left alone.
     */
    private void updatePoweredState(ServerLevel level, BlockState state) {
        boolean shouldGlow = this.playing && this.hasPlayableFilm() && this.hasLinkedScreen();
        if (state.hasProperty(VideoProjectorBlock.POWERED) && state.getValue(VideoProjectorBlock.POWERED) != shouldGlow) {
            level.setBlock(this.worldPosition, state.setValue(VideoProjectorBlock.POWERED, shouldGlow), Block.UPDATE_ALL);
        }
    }

    private void lightScreen(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.hasProperty(VideoScreenBlock.LIT) && !state.getValue(VideoScreenBlock.LIT)) {
            level.setBlock(pos, state.setValue(VideoScreenBlock.LIT, true), Block.UPDATE_ALL);
        }
    }

    private void darkenScreen(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.hasProperty(VideoScreenBlock.LIT) && state.getValue(VideoScreenBlock.LIT)) {
            level.setBlock(pos, state.setValue(VideoScreenBlock.LIT, false), Block.UPDATE_ALL);
        }
    }

    /**
     * Signed distance from origin to pos along a horizontal direction, ignoring Y. Example: origin
     * x=10 and pos x=7 give −3 for EAST and +3 for WEST.
     */
    private static int offsetAlong(BlockPos origin, BlockPos pos, Direction direction) {
        return (pos.getX() - origin.getX()) * direction.getStepX()
            + (pos.getZ() - origin.getZ()) * direction.getStepZ();
    }

    /**
     * Writes all playback and link state except inputPowered; getUpdateTag also calls this to
     * build the tag sent to clients.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("FilmRoll", this.filmRoll.saveOptional(registries));
        tag.putBoolean("Playing", this.playing);
        tag.putBoolean("Loop", this.loop);
        tag.putInt("CurrentFrame", this.currentFrame);
        tag.putInt("TickTimer", this.tickTimer);
        tag.putInt("ScreenOriginX", this.screenOrigin.getX());
        tag.putInt("ScreenOriginY", this.screenOrigin.getY());
        tag.putInt("ScreenOriginZ", this.screenOrigin.getZ());
        tag.putInt("ScreenWidth", this.screenWidth);
        tag.putInt("ScreenHeight", this.screenHeight);
        tag.putString("ScreenFacing", this.screenFacing.getName());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // An absent FilmRoll entry reads as an empty compound, which parses to an empty stack.
        this.filmRoll = ItemStack.parseOptional(registries, tag.getCompound("FilmRoll"));
        this.playing = tag.getBoolean("Playing");
        // A tag without a Loop entry reads false, unlike the field's default of true.
        this.loop = tag.getBoolean("Loop");
        this.currentFrame = tag.getInt("CurrentFrame");
        this.tickTimer = tag.getInt("TickTimer");
        this.screenOrigin = new BlockPos(
            tag.getInt("ScreenOriginX"),
            tag.getInt("ScreenOriginY"),
            tag.getInt("ScreenOriginZ")
        );
        this.screenWidth = tag.getInt("ScreenWidth");
        this.screenHeight = tag.getInt("ScreenHeight");
        // byName returns null for a missing or unknown name, so NORTH is used instead.
        this.screenFacing = Direction.byName(tag.getString("ScreenFacing"));
        if (this.screenFacing == null) {
            this.screenFacing = Direction.NORTH;
        }
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Adds the full saved state to the update tag so clients get the film, the frame and the link.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        this.saveAdditional(tag, registries);
        return tag;
    }

    /**
     * The offsets are inclusive, so a size is max − min + 1: minX −1 and maxX 2 give a width of 4.
     */
    private record Bounds(int minX, int maxX, int minY, int maxY) {
        int width() {
            return this.maxX - this.minX + 1;
        }

        int height() {
            return this.maxY - this.minY + 1;
        }
    }

    /**
     * right is the horizontal axis that width runs along; EMPTY is returned when the seed connects
     * no screen blocks.
     */
    private record ScreenArea(BlockPos origin, int width, int height, Direction right) {
        static final ScreenArea EMPTY = new ScreenArea(BlockPos.ZERO, 0, 0, Direction.EAST);

        boolean isEmpty() {
            return this.width <= 0 || this.height <= 0;
        }

        int area() {
            return this.width * this.height;
        }
    }

    /**
     * Pairs a found area with the projector direction that was searched to find it; that direction
     * becomes screenFacing.
     */
    private record ScreenLink(ScreenArea area, Direction facing) {
    }
}
