package com.adobe.csi.utils;

/**
 * Generalize the tracking of performance.
 *
 */
public interface IPerformanceHandler {

	/**
	 * An overall scenario to measure performance for
	 * @param scenarioName
	 * @param scenarioGroup
	 * @param scenarioId
	 * @param scenarioInfo
	 */
	public void beginScenario(String scenarioName, String scenarioGroup, String scenarioId, String scenarioInfo);
	
	/**
	 * The end of an overall scenario
	 */
	public void endScenario();
	
	
	/**
	 * Start an operation to measure performance for
	 * @param operation
	 */
	public void start(String operation);

	/**
	 * Finish an operation to measure performance for
	 * @param operation
	 */
	public void stop(String operation);
	
	/**
	 * Pause an operation to measure performance for
	 * @param operation
	 */
	public void pause(String operation);

	
	/**
	 * Resume an operation to measure performance for
	 * @param operation
	 */
	public void resume(String operation);
	
}
