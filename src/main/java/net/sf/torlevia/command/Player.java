package net.sf.torlevia.command;

import java.util.Map;

import net.sf.torlevia.session.Session;
import net.sf.torlevia.util.Utils;

public class Player {
  public static final String DELIMITER = "__SAHIDELIMITER__";
  private static final long TIMEOUT = 30000;

  /**
   * Hands the step to the session's device and waits up to 30 s for its result. The answer is
   * "true" or "false", the delimiter, then the value; a device that doesn't answer gives "false"
   * and the delimiter. The mode and the step context are not used here.
   */
  public String executeSnippet(Session session, String step, String mode, String stepContext, boolean waitForResult) {
    session.setStep(step);
    long startTime = System.currentTimeMillis();
    while (waitForResult && System.currentTimeMillis() - startTime < TIMEOUT) {
      Utils.sleep(500);
      Map.Entry<Boolean, String> result = session.takeStepResult();
      if (result != null) {
        return result.getKey() + DELIMITER + result.getValue();
      }
    }
    return "false" + DELIMITER;
  }
}
