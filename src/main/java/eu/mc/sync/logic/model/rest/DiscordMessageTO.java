/*
 * Immutable value for one Discord message, holding its text, creation time and an optional text
 * component. It is built from stream events by StreamEventTO.toDiscordMessage. Equality and
 * hashing use only message and created.
 */
package eu.mc.sync.logic.model.rest;

import com.google.gson.annotations.JsonAdapter;

import eu.mc.sync.rest.util.StrictText;

import java.time.LocalDateTime;
import java.util.Objects;

public final class DiscordMessageTO {
    private final String message;
    private final LocalDateTime created;
    /** Optional text component, may be null. */
    @JsonAdapter(StrictText.class)
    private final String component;

    public DiscordMessageTO(String message, LocalDateTime created) {
        this(message, created, null);
    }

    public DiscordMessageTO(String message, LocalDateTime created, String component) {
        this.message = message;
        this.created = created;
        this.component = component;
    }

    public String getMessage() {
        return this.message;
    }

    public LocalDateTime getCreated() {
        return this.created;
    }

    public String getComponent() {
        return this.component;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DiscordMessageTO)) {
            return false;
        }
        final DiscordMessageTO that = (DiscordMessageTO) other;
        // component is left out, so two messages that differ only in their component are equal.
        // For example, adding the second one to a HashSet returns false.
        return Objects.equals(this.message, that.message) && Objects.equals(this.created, that.created);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.message, this.created);
    }

    @Override
    public String toString() {
        // The component is not shown here either.
        return "DiscordMessageTO[message=" + this.message + ", created=" + this.created + "]";
    }
}
