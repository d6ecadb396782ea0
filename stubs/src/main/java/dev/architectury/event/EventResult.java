// Stand-in for Architectury's EventResult (Architectury is not served by any reachable registry).
package dev.architectury.event;

public final class EventResult {
    private static final EventResult PASS = new EventResult(false, null), TRUE = new EventResult(true, true), FALSE = new EventResult(true, false);
    private final boolean interrupts;
    private final Boolean value;
    private EventResult(boolean interrupts, Boolean value) { this.interrupts = interrupts; this.value = value; }
    public static EventResult pass() { return PASS; }
    public static EventResult interruptTrue() { return TRUE; }
    public static EventResult interruptFalse() { return FALSE; }
    public boolean isEmpty() { return value == null; }
    public boolean interruptsFurtherEvaluation() { return interrupts; }
    public Boolean value() { return value; }
}
