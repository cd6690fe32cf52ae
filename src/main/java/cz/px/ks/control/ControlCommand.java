package cz.px.ks.control;

/** Commands for the control loop. */
public enum ControlCommand {
    START_KS,
    STOP_KS,
    TERMINATE
}
