/*
 * Logs a stack trace of the caller's position by throwing and catching an Error.
 */
package org.fennolor.other.core.utils;

import org.fennolor.other.core.system.OTHERWebSystemInstance;

public class OTHERExceptionUtils {

  public static void printTraceHere() {
    try {
      throw (new Error());
    } catch (Throwable ex) {
      OTHERWebSystemInstance.log(ex);
    }
  }
}
