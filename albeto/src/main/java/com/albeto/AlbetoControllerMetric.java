/*
 * Keeps per-controller counters: loads, split by whether the controller matched a URI or a URL
 * parameter; executions with their summed time in milliseconds; and errors with the latest
 * throwable. Callers feed it through load, execute and error, and the getters read the totals.
 */
package com.albeto;

public class AlbetoControllerMetric {

    private String name;
    
    private int countLoadByUri;
    private int countLoadByParameter;
    
    private int countExecute;
    private long timeExecute;

    private int countError;
    private Throwable lastError;
    
    //
    // constructors
    //
    
    public AlbetoControllerMetric(String name) { this.name = name; }
    
    //
    // metric updates
    //
    
    public void load(boolean byUri) {
        if (byUri) countLoadByUri++;
        else countLoadByParameter++;
    }
    
    public void execute(long executeTime) {
        countExecute++;
        timeExecute += executeTime;
    }
    
    /**
     * Divides summed time by the execution count and rounds to the nearest, so 250 ms over 3 runs
     * gives 83.33, returned as 83; with no executions 0.0/0.0 is NaN and Math.round returns 0.
     */
    public long getAverageExecuteTime() { return Math.round((double)timeExecute/(double)countExecute); }
    
    public void error(Throwable t) {
        countError++;
        lastError = t;
    }
    
    //
    // statistics
    //
    
    public int getCountError() {
        return countError;
    }
    
    public Throwable getLastError() {
        return lastError;
    }
    
    public int getCountExecute() {
        return countExecute;
    }
    
    public int getCountLoadByParameter() {
        return countLoadByParameter;
    }
    
    public int getCountLoadByUri() {
        return countLoadByUri;
    }
    
    public String getName() {
        return name;
    }
    
    public long getTimeExecute() {
        return timeExecute;
    }
    
}//end AlbetoControllerMetric
