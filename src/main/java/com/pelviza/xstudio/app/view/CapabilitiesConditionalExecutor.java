/*
 * Runs an optional action on a value only when an optional predicate accepts it, and carries a
 * list of app capabilities that is stored and returned but never consulted here. A null predicate
 * accepts every value.
 */
package com.pelviza.xstudio.app.view;

import com.pelviza.xstudio.app.models.AppCapability;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class CapabilitiesConditionalExecutor<T> {

  private final List<AppCapability> capabilities;
  private final Predicate<T> condition;
  private final Consumer<T> action;

  public CapabilitiesConditionalExecutor(List<AppCapability> capabilities, Predicate<T> condition, Consumer<T> action) {
    this.capabilities = capabilities;
    this.condition = condition;
    this.action = action;
  }

  public List<AppCapability> getCapabilities() {
    return capabilities;
  }

  public boolean canExecute(T value) {
    if (condition != null)
      return condition.test(value);
    return true;
  }

  /**
   * A null action makes this a no-op, even before the predicate is tested.
   */
  public void executeIfAllowed(T value) {
    if (action == null)
      return;
    if (canExecute(value))
      action.accept(value);
  }
}
