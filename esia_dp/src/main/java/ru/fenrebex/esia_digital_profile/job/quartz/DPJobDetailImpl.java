/*
 * Quartz job detail that also holds the SysJob instance SysJobController.addJob attaches after
 * building it.
 */
package ru.fenrebex.esia_digital_profile.job.quartz;

import org.quartz.impl.JobDetailImpl;

import ru.fenrebex.esia_digital_profile.job.SysJob;

public class DPJobDetailImpl extends JobDetailImpl {
    private SysJob job;

    public SysJob getJob() {
        return job;
    }

    public void setJob(SysJob job) {
        this.job = job;
    }
}
