// Stand-in for the host platform's schedule message handler type.
package kd.bos.schedule.api;

public interface MessageHandler {
}
