// Stands in for the platform scheduler's job types.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ, SYSTEM;

    /** The job type of that name; an unknown name is refused. */
    public static JobType getJobType(String name) {
        return valueOf(name);
    }
}
