/*
 * Carries the single required "event" argument of the capture screen between a Bundle and typed
 * form. fromBundle reads and validates it, and toBundle writes it back as a Parcelable or a
 * Serializable depending on what Momentable implements. The Builder creates a new argument set or
 * copies an existing one. Equality and hash code depend only on the event.
 */
package com.braromex.svcapture.ui.fantag;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import com.braromex.svcapture.model.Momentable;

import java.io.Serializable;
import java.util.HashMap;

public class FantagFragmentArgs implements NavArgs {
    /**
     * Raw map keyed by argument name; "event" is the only key used.
     */
    private final HashMap arguments = new HashMap();

    private FantagFragmentArgs() {
    }

    /**
     * Copies the map, so later changes to the Builder do not affect args that were already built.
     */
    private FantagFragmentArgs(HashMap argumentsMap) {
        this.arguments.putAll(argumentsMap);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public static FantagFragmentArgs fromBundle(@NonNull Bundle bundle) {
        FantagFragmentArgs __result = new FantagFragmentArgs();
        // Setting the class loader lets the bundle unpack the app's Momentable class.
        bundle.setClassLoader(FantagFragmentArgs.class.getClassLoader());
        if (bundle.containsKey("event")) {
            // Tests the declared type rather than the stored value, so every bundle takes the same
            // branch.
            if (Parcelable.class.isAssignableFrom(Momentable.class) || Serializable.class.isAssignableFrom(Momentable.class)) {
                Momentable momentable = (Momentable) bundle.get("event");
                if (momentable == null) {
                    throw new IllegalArgumentException("Argument \"event\" is marked as non-null but was passed a null value.");
                }
                __result.arguments.put("event", momentable);
            } else {
                throw new UnsupportedOperationException(Momentable.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        } else {
            throw new IllegalArgumentException("Required argument \"event\" is missing and does not have an android:defaultValue");
        }
        return __result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Momentable getEvent() {
        return (Momentable) arguments.get("event");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle toBundle() {
        Bundle __result = new Bundle();
        if (arguments.containsKey("event")) {
            Momentable momentable = (Momentable) arguments.get("event");
            // A null event also goes through putParcelable, so it is stored under "event" as a
            // null entry.
            if (Parcelable.class.isAssignableFrom(Momentable.class) || momentable == null) {
                __result.putParcelable("event", Parcelable.class.cast(momentable));
            } else if (Serializable.class.isAssignableFrom(Momentable.class)) {
                __result.putSerializable("event", Serializable.class.cast(momentable));
            } else {
                throw new UnsupportedOperationException(Momentable.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        }
        return __result;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // The getClass comparison means a subclass instance never equals this one.
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        FantagFragmentArgs that = (FantagFragmentArgs) object;
        if (arguments.containsKey("event") != that.arguments.containsKey("event")) {
            return false;
        }
        // Events are compared with their own equals, and two null events count as equal.
        if (getEvent() != null ? !getEvent().equals(that.getEvent()) : that.getEvent() != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Example: an event hashing to 7 gives 31 * 1 + 7 = 38, and a null event gives 31.
        result = 31 * result + (getEvent() != null ? getEvent().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "FantagFragmentArgs{" + "event=" + getEvent() + "}";
    }

    /**
     * Collects an event for a new args instance, or copies an existing one for editing; build
     * hands the map to the copying constructor.
     */
    public static class Builder {
        private final HashMap arguments = new HashMap();

        @SuppressWarnings("unchecked")
        public Builder(@NonNull Momentable event) {
            // Rejects null at runtime, because the annotation does not stop Java callers from
            // passing it.
            if (event == null) {
                throw new IllegalArgumentException("Argument \"event\" is marked as non-null but was passed a null value.");
            }
            arguments.put("event", event);
        }

        public Builder(@NonNull FantagFragmentArgs original) {
            this.arguments.putAll(original.arguments);
        }

        @NonNull
        public FantagFragmentArgs build() {
            FantagFragmentArgs result = new FantagFragmentArgs(arguments);
            return result;
        }

        @NonNull
        @SuppressWarnings("unchecked")
        public Builder setEvent(@NonNull Momentable event) {
            if (event == null) {
                throw new IllegalArgumentException("Argument \"event\" is marked as non-null but was passed a null value.");
            }
            this.arguments.put("event", event);
            return this;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public Momentable getEvent() {
            return (Momentable) arguments.get("event");
        }
    }
}
