/*
 * Keeps an AI generator block's settings in the world. The prompt, the use-last-photo flag and the
 * pending input path are written to and read from NBT, and their setters call setChanged so the
 * change gets saved; null strings are stored as empty. The powered, running and input-source
 * fields live only in memory, are never saved and start at their defaults after a reload, and
 * their setters do not mark the entity changed.
 */
package com.garnevia.block.entity;

import com.garnevia.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Persists the AI Generator's input settings: an optional prompt, whether to use the
 * camera's most recent photo, and the pending input path.
 */
public class AiGeneratorBlockEntity extends BlockEntity {

    private String prompt = "";
    private boolean useLastPhoto = false;
    private String pendingInputPath = "";
    /** Runtime-only: tracks whether redstone is currently powering this block, for edge detection. */
    private boolean inputPowered = false;
    /** Runtime-only flag (not saved). */
    private boolean running = false;
    /** Runtime-only: the generator that handed over the input, which this one's pulse must not refire. */
    private BlockPos inputSource = null;

    public AiGeneratorBlockEntity(BlockPos pos, BlockState state) {
        // The block entity type is fetched from the registry holder at construction, so that
        // registration must already have run.
        super(ModBlockEntities.AI_GENERATOR.get(), pos, state);
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        // Null becomes empty so saveAdditional never writes a null string.
        this.prompt = prompt == null ? "" : prompt;
        setChanged();
    }

    public boolean useLastPhoto() {
        return useLastPhoto;
    }

    public void setUseLastPhoto(boolean useLastPhoto) {
        this.useLastPhoto = useLastPhoto;
        setChanged();
    }

    public String getPendingInputPath() {
        return pendingInputPath;
    }

    public void setPendingInputPath(String pendingInputPath) {
        this.pendingInputPath = pendingInputPath == null ? "" : pendingInputPath;
        setChanged();
    }

    public boolean isInputPowered() {
        return inputPowered;
    }

    public void setInputPowered(boolean inputPowered) {
        this.inputPowered = inputPowered;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public BlockPos getInputSource() {
        return inputSource;
    }

    public void setInputSource(BlockPos inputSource) {
        this.inputSource = inputSource;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("Prompt", prompt);
        tag.putBoolean("UseLastPhoto", useLastPhoto);
        // The key "PendingInput" differs from the field name and must match the key read in
        // loadAdditional.
        tag.putString("PendingInput", pendingInputPath);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key reads as an empty string or false, the same values as the field defaults.
        prompt = tag.getString("Prompt");
        useLastPhoto = tag.getBoolean("UseLastPhoto");
        pendingInputPath = tag.getString("PendingInput");
    }
}
