// Stand-in for the host platform's SplitDirection: a side of a split container.
package kd.bos.form.control;

public enum SplitDirection { left, right, up, down }
