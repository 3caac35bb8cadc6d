package com.adobe.csi.utils;

/**
 * Instruments performance monitoring of critical code paths
 */
public class PerformanceMonitor
{
    /**
     * This one instance holds the active handler; every static entry point forwards to it.
     */
    private static PerformanceMonitor INSTANCE = new PerformanceMonitor();

    private IPerformanceHandler handler;

    /**
     * Constructor
     */
    private PerformanceMonitor()
    {
        // Default to a null handler, unless another handler is registered
        handler = new NullPerformanceHandler();
    }

    /**
     * Retrieve the singleton instance of the performance monitor
     * 
     * @return the singleton instance of the performance monitor
     */
    protected static PerformanceMonitor getInstance()
    {
        return INSTANCE;
    }

    /**
     * Monitors a complete scenario. This must be at the highest scope within the monitored scenario. The names used in the scenario must be unique within the scope taking place. All
     * sub-scenarios must end before another scenario starts.
     * 
     * @param scenarioPrefix Prefix for this scenario so we can handle the case an operation occurs during another scenario.
     * @param scenarioDescription Description of the scenario executed for information, typically searchbar path etc.
     * @param whiteList Comma delimited list of specific events which will be included in the performance data, otherwise all events are monitored
     * @param blackList Comma delimited list of specific events which will not be included in the performance data
     */
    public static void beginScenario(String scenarioPrefix, String scenarioDescription, String whiteList, String blackList)
    {
        INSTANCE.handler.beginScenario(scenarioPrefix, scenarioDescription, whiteList, blackList);
    }

    /**
     * Ends all started sub-scenarios and marks the end of a scenario monitoring
     */
    public static void endScenario()
    {
        INSTANCE.handler.endScenario();
    }

    /**
     * Starts monitoring an event with the provided name
     * 
     * @param name A unique name identifier for the event within the scope taking place.
     */
    public static void start(String name)
    {
        INSTANCE.handler.start(name);
    }

    /**
     * Stops monitoring an event with the provided name
     * 
     * @param name A unique name identifier for the event within the scope taking place.
     */
    public static void stop(String name)
    {
        INSTANCE.handler.stop(name);
    }

    /**
     * Pauses an operation to provide subscenario information when the monitored event is larger than more specific events.
     * 
     * @param name A unique name identifier for the event within the scope taking place.
     */
    public static void pause(String name)
    {
        INSTANCE.handler.pause(name);
    }

    /**
     * Resumes an operation to provide subscenario information when the monitored event is larger than more specific events.
     * 
     * @param name A unique name identifier for the event within the scope taking place.
     */
    public static void resume(String name)
    {
        INSTANCE.handler.resume(name);
    }

    /**
     * Sets a new performance handler
     * 
     * @param handler The performance handler
     */
    protected void setPerformanceHandler(IPerformanceHandler handler)
    {
        INSTANCE.handler = handler;
    }

    /**
     * Unregisters the previously registered performance handler
     * 
     * @param handler The performance handler
     */
    protected void unsetPerformanceHandler(IPerformanceHandler handler)
    {
        // The handler is cleared only when it is the one registered, so a late unset does not
        // remove a newer handler. After clearing, the null handler answers again.
        if (handler == this.handler)
        {
            INSTANCE.handler = new NullPerformanceHandler();
        }
    }

    /**
     * Every method is empty, so monitoring calls cost one virtual call when no handler is set.
     */
    private class NullPerformanceHandler implements IPerformanceHandler
    {
        @Override
        public void beginScenario(String scenarioPrefix, String scenarioDescription, String whiteList, String blackList)
        {
        }

        @Override
        public void endScenario()
        {
        }

        @Override
        public void pause(String argument)
        {
        }

        @Override
        public void resume(String argument)
        {
        }

        @Override
        public void start(String argument)
        {
        }

        @Override
        public void stop(String argument)
        {
        }
    }
}
