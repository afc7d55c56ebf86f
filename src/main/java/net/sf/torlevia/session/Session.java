package net.sf.torlevia.session;

import java.util.Map;

/**
 * What the program and one device exchange: messages for the device's screen viewer and their
 * answers, and a step to run on the device and its result. Each is read once.
 */
public class Session {
  private String messageToIOSViewer;
  private String messageFromIOSViewer;
  private String step;
  private Map.Entry<Boolean, String> stepResult;

  public synchronized void setMessageToIOSViewer(String message) {
    messageToIOSViewer = message;
  }

  /** Device side: the message for the viewer, or null when there is none. */
  public synchronized String takeMessageToIOSViewer() {
    String message = messageToIOSViewer;
    messageToIOSViewer = null;
    return message;
  }

  /** Device side: the viewer's answer. */
  public synchronized void setMessageFromIOSViewer(String message) {
    messageFromIOSViewer = message;
  }

  /** The viewer's answer, or null while none has come. */
  public synchronized String getMessageFromIOSViewer() {
    String message = messageFromIOSViewer;
    messageFromIOSViewer = null;
    return message;
  }

  public synchronized void setStep(String step) {
    this.step = step;
    stepResult = null;
  }

  /** Device side: the step to run, or null when there is none. */
  public synchronized String takeStep() {
    String pending = step;
    step = null;
    return pending;
  }

  /** Device side: whether the step succeeded, and its value. */
  public synchronized void setStepResult(boolean success, String value) {
    stepResult = Map.entry(success, value);
  }

  /** The step's result, or null while none has come. */
  public synchronized Map.Entry<Boolean, String> takeStepResult() {
    Map.Entry<Boolean, String> result = stepResult;
    stepResult = null;
    return result;
  }

  /** True only while a script plays; this program plays none. */
  public boolean isPlaying() {
    return false;
  }

  /** The viewer's screenshot taken while a script plays; there is none here. */
  public String getIOSViewerScreenshot() {
    return "";
  }
}
