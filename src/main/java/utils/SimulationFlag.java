/*
 * Named tri-state switches, ON, OFF or unset (null), whose changes initialize, toggle and
 * cycleState log with the flag's name. The first check through isOnAfterInit, isOnOrDefault or
 * their aliases runs initialize, which fills an unset state once from getState; subclasses
 * override getState to derive it from ConfigHolder's simulation mode and the AppType. isOn alone
 * reads only the stored state, unset counting as off.
 */
package utils;

import control.AppType;

public class SimulationFlag {
    public final PrefixedLogger2 logger;
    public final String name;
    /**
     * Set by the first initialize, so getState is asked at most once even when it returns null.
     */
    public boolean initialized;
    /**
     * Volatile so a state stored on one thread is seen by reads on others; null means unset.
     */
    public volatile Boolean state;
    public static boolean logChanges = true;

    public static boolean isSimulationModeStatic() {
        return isSimulationMode();
    }

    public static boolean isSimulationMode() {
        final ConfigHolder h = ConfigHolder.getInstance();
        return h != null && h.isSimulationEnabled();
    }

    public SimulationFlag(String name) {
        this.name = name;
        this.logger = new PrefixedLogger2("Simulation " + name + ":");
    }

    public SimulationFlag(String name, Boolean initialState) {
        this(name);
        state = initialState;
    }

    public boolean isOn() {
        return state == null ? false : state;
    }

    public boolean isOnAfterInit() {
        initialize();
        return isOn();
    }

    public static class LongValueFlag extends SimulationFlag {
        public long value;

        public LongValueFlag(String name, Boolean initialState, long value) {
            super(name, initialState);
            this.value = value;
        }

        public long getValue() {
            return value;
        }

        public void setValue(long value) {
            this.value = value;
        }

        public String toString() {
            return super.toString() + ";value=" + this.value;
        }
    }

    public void initialize() {
        // After this no later change in simulation mode reaches the flag, and a flag cycled back
        // to unset stays unset, because initialized is already true.
        if (state == null && !initialized) {
            initialized = true;
            state = getState();
            logger.log("initial " + describeState(), logChanges);
        }
    }

    public Boolean getState() {
        return state;
    }

    public final String describeState() {
        return state == null ? "NO SIMULATION" : state ? "ON" : "OFF";
    }

    public Boolean toggle() {
        // An unset flag stays unset; of these methods only cycleState moves it out of unset.
        state = state == null ? null : !state;
        logger.log(describeState(), logChanges);
        return state;
    }

    public boolean isOnOrDefault(boolean value) {
        initialize();
        // initialize comes first so a derived state wins; the default is used only while the state
        // stays null.
        return state != null ? state : value;
    }

    /**
     * The same as isOnOrDefault(value), under the names the feature checks use.
     */
    public boolean isEnabled(boolean value) {
        return isOnOrDefault(value);
    }

    public boolean isAllowed(boolean value) {
        return isOnOrDefault(value);
    }

    public boolean getValue(boolean value) {
        return isOnOrDefault(value);
    }

    /**
     * The same as isOnAfterInit(): initialised, then on only when the state is ON.
     */
    public boolean isEnabled() {
        return isOnAfterInit();
    }

    public boolean isAllowed() {
        return isOnAfterInit();
    }

    public boolean get() {
        return isOnAfterInit();
    }

    public Boolean cycleState() {
        // Cycles unset to ON to OFF and back to unset.
        state = state == null ? Boolean.TRUE : state ? Boolean.FALSE : null;
        logger.log(describeState(), logChanges);
        return state;
    }

    public String toString() {
        return name + " " + describeState();
    }

    public static class NonGlobalTraderFlag extends SimulationAvailableFlag {
        public NonGlobalTraderFlag(String name) {
            super(name);
        }

        @Override
        public Boolean getState() {
            final boolean val = AppType.impactNonGlobalTrader();
            // The base state is simulation mode and never null, so this is on only in simulation
            // mode for the impactNonGlobalTrader app type.
            return CommonUtils2.valueOrDefaultBoolean(super.getState(), val) && val;
        }
    }

    public static class ImpactSimulationFlag extends SimulationAvailableFlag {
        public ImpactSimulationFlag(String name) {
            super(name);
        }

        @Override
        public Boolean getState() {
            final boolean isImpact = AppType.impact();
            // On in simulation mode or whenever the app type is impact.
            return CommonUtils2.valueOrDefaultBoolean(super.getState(), isImpact) || isImpact;
        }
    }

    public static class NonGlobalTraderSimulationFlag extends SimulationAccessFlag {
        public NonGlobalTraderSimulationFlag(String name) {
            super(name);
        }

        @Override
        public Boolean getState() {
            // For the impactNonGlobalTrader app type ON in simulation mode and unset otherwise,
            // leaving isOnOrDefault to the caller's default; for any other app type OFF.
            return AppType.impactNonGlobalTrader() ? super.getState() : Boolean.FALSE;
        }
    }

    public static class ImpactDefaultFlag extends SimulationFlag {
        public ImpactDefaultFlag(String name) {
            // For the impact app type the state starts unset and initialize keeps it unset, since
            // the inherited getState returns the stored null; otherwise it starts OFF.
            super(name, AppType.impact() ? null : false);
        }
    }

    public static class NonImpactDefaultFlag extends SimulationAvailableFlag {
        public NonImpactDefaultFlag(String name) {
            super(name);
        }

        @Override
        public Boolean getState() {
            final boolean isNonImpact = !AppType.impact();
            // On only in simulation mode when the app type is not impact.
            return CommonUtils2.valueOrDefaultBoolean(super.getState(), isNonImpact) && !AppType.impact();
        }

    }

    public static class NonImpactSimulationFlag extends SimulationAvailableFlag {
        public NonImpactSimulationFlag(String name) {
            super(name);
        }

        @Override
        public Boolean getState() {
            return super.getState() && !AppType.impact() ? null : false;
        }
    }

    public static class NonImpactSimulation extends SimulationFlag {
        public NonImpactSimulation(String name) {
            super(name);
        }

        @Override
        public boolean isOnOrDefault(boolean defState) {
            // The impact app type reads as off whatever the state or default.
            return super.isOnOrDefault(defState) && !AppType.impact();
        }
    }

    public static class SimulationAccessFlag extends SimulationFlag {
        public SimulationAccessFlag(String name) {
            super(name);
        }

        @Override
        public Boolean getState() {
            // ON in simulation mode; otherwise unset, so the caller's default applies.
            return isSimulationMode() ? true : null;
        }
    }

    public static class UnsetSimulationFlag extends SimulationFlag {
        public UnsetSimulationFlag(String name) {
            super(name);
        }

        @Override
        public Boolean getState() {
            // Stays unset after initialize; only cycleState gives it a state.
            return null;
        }
    }

    public static class OffSimulationFlag extends SimulationFlag {
        public OffSimulationFlag(String name) {
            super(name);
        }

        @Override
        public Boolean getState() {
            return false;
        }
    }

    public static class SimulationAvailableFlag extends SimulationFlag {
        public SimulationAvailableFlag(String name) {
            super(name);
        }

        @Override
        public Boolean getState() {
            // A plain boolean autoboxed, so never null: ON in simulation mode, OFF otherwise.
            return isSimulationMode();
        }
    }
}
