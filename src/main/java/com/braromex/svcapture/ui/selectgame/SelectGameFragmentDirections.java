/*
 * Builds navigation actions leaving the game selection screen. One action carries a non-null
 * Momentable as its event argument, and two carry no arguments, for sign-in and diagnostics. The
 * argument-carrying action keeps its value in a map and converts it to a Bundle on demand,
 * choosing putParcelable or putSerializable by whether Momentable implements Parcelable or
 * Serializable. Equality and hashing combine the event with the action id.
 */
package com.braromex.svcapture.ui.selectgame;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.braromex.svcapture.R;
import com.braromex.svcapture.model.Momentable;

import java.io.Serializable;
import java.util.HashMap;

public class SelectGameFragmentDirections {
  /**
   * Private so that only the static factory methods create instances.
   */
  private SelectGameFragmentDirections() {
  }

  @NonNull
  public static ActionSelectGameFragmentToFantagFragment actionSelectGameFragmentToFantagFragment(
      @NonNull Momentable event) {
    return new ActionSelectGameFragmentToFantagFragment(event);
  }

  @NonNull
  public static NavDirections actionSelectGameFragmentToSignInFragment() {
    return new ActionOnlyNavDirections(R.id.action_selectGameFragment_to_signInFragment);
  }

  @NonNull
  public static NavDirections actionSelectGameFragmentToDiagnosticsFragment() {
    return new ActionOnlyNavDirections(R.id.action_selectGameFragment_to_diagnosticsFragment);
  }

  public static class ActionSelectGameFragmentToFantagFragment implements NavDirections {
    /**
     * Holds the event under the key "event"; both the constructor and setEvent fill it, so it is
     * set after construction.
     */
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionSelectGameFragmentToFantagFragment(@NonNull Momentable event) {
      // Null is also rejected at runtime, since the annotation alone does not stop a null from
      // being passed.
      if (event == null) {
        throw new IllegalArgumentException("Argument \"event\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("event", event);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionSelectGameFragmentToFantagFragment setEvent(@NonNull Momentable event) {
      if (event == null) {
        throw new IllegalArgumentException("Argument \"event\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("event", event);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("event")) {
        Momentable event = (Momentable) arguments.get("event");
        // The test is on the declared class, not the instance, and a null event also takes the
        // Parcelable branch.
        if (Parcelable.class.isAssignableFrom(Momentable.class) || event == null) {
          __result.putParcelable("event", Parcelable.class.cast(event));
        } else if (Serializable.class.isAssignableFrom(Momentable.class)) {
          __result.putSerializable("event", Serializable.class.cast(event));
        } else {
          // Raised when the Bundle is built, not at construction, if Momentable supports neither
          // interface.
          throw new UnsupportedOperationException(Momentable.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
      }
      return __result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Momentable getEvent() {
      return (Momentable) arguments.get("event");
    }

    @Override
    public int getActionId() {
      return R.id.action_selectGameFragment_to_fantagFragment;
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionSelectGameFragmentToFantagFragment that = (ActionSelectGameFragmentToFantagFragment) object;
      if (arguments.containsKey("event") != that.arguments.containsKey("event")) {
        return false;
      }
      // A null-safe comparison that delegates to the event's equals.
      if (getEvent() != null ? !getEvent().equals(that.getEvent()) : that.getEvent() != null) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
          return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      // Computes 31 × (31 + event hash) + action id, using the same fields that equals compares.
      result = 31 * result + (getEvent() != null ? getEvent().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionSelectGameFragmentToFantagFragment(actionId=" + getActionId() + "){"
          + "event=" + getEvent()
          + "}";
    }
  }
}
