// Host stand-in for a chat click action: the launcher prints text only, so it is just kept.
package net.minecraft.network.chat;

public record ClickEvent(Action action, String value) {
    public enum Action {
        OPEN_URL, RUN_COMMAND
    }
}
