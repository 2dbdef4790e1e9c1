/*
 * Decides whether the Spring web instrumentations run: a set Spring-specific disable property
 * wins, otherwise the global integrations disable property decides, defaulting to enabled.
 */
package com.melravo.trace.instrument.integrations.spring.web;

import com.melravo.trace.common.util.PropertyUtils;

public final class SpringWebHelper {

  private SpringWebHelper() {
    // Empty constructor
  }

  public static boolean isEnabled() {
    Boolean springDisable = PropertyUtils
        .getBooleanProperty("melravo.trace.integrations.spring.disable");
    if (springDisable != null) {
      return !springDisable;
    }
    return !PropertyUtils.getBooleanProperty("melravo.trace.integrations.disable",
        false);
  }
}
