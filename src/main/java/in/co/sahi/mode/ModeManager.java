/*
 * Hands out one Session per pair of mode and device id from a single shared instance, creating it
 * on first request and reusing it afterwards.
 */
package in.co.sahi.mode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.torlevia.session.Session;

/**
 * Keeps one session for each mode and device.
 */
public class ModeManager {
  private static final ModeManager instance = new ModeManager();
  private final Map<String, Session> sessions = new ConcurrentHashMap<>();

  public static ModeManager getInstance() {
    return instance;
  }

  public Session getSession(String mode, String deviceId) {
    // computeIfAbsent creates and stores the session atomically, so concurrent first calls for
    // "web:d1" still get the same one.
    return sessions.computeIfAbsent(mode + ":" + deviceId, key -> new Session());
  }
}
