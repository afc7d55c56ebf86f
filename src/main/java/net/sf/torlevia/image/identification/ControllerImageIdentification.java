/*
 * Holds the controller message and the accessor that the request handlers return as JSON; both
 * stay null until a setter is called.
 */
package net.sf.torlevia.image.identification;

public class ControllerImageIdentification {
  private String controllerMessage;
  private String accessor;

  public String getControllerMessage() {
    return controllerMessage;
  }

  public void setControllerMessage(String controllerMessage) {
    this.controllerMessage = controllerMessage;
  }

  public String getAccessor() {
    return accessor;
  }

  public void setAccessor(String accessor) {
    this.accessor = accessor;
  }

}
