/*
 * Mutable record of one analysis run, holding start, mark and end times, result text and a raw
 * code array, with helpers that work out durations from those times.
 */
package com.brilanex.analyzer;

import java.util.Calendar;

public class AnalysisResult {
    public boolean finished = false;
    public long startTime;
    public long markTime;
    public long endTime;
    public String resultText;
    public String label;
    public String message;
    public int[] codes;
    public long getDuration(){
        return endTime - startTime;
    }
    public long getTimeSinceMark(){
        return endTime - markTime;
    }
    public boolean isComplete(){
        // Needs codes to have at least 33 entries; true only when entry 32 equals 4.
        return codes != null && codes[32] == 4;
    }
    public boolean hasResult(){
        return resultText != null;
    }
    public long getElapsedTime(){
        if (startTime == 0){
            return 0;
        }
        return Calendar.getInstance().getTimeInMillis() - startTime;
    }
}
