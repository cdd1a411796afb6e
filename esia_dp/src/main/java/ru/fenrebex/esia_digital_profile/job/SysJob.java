/*
 * Base Quartz job that carries the application, a repeat period in milliseconds and the key
 * SysJobController uses as both job and trigger identity; Quartz calls execute, which logs around
 * run, and subclasses put their work in run.
 */
package ru.fenrebex.esia_digital_profile.job;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.fenrebex.dpo.utils.Utils;
import ru.fenrebex.esia_digital_profile.application.Application;

public abstract class SysJob implements Job {
    private static final Logger LOG = LoggerFactory.getLogger(SysJob.class);

    final Application appl;
    private final Long periodicity;
    private final String key;

    SysJob(Application appl, Long periodicity) {
        this.periodicity = periodicity;
        this.appl = appl;
        // Without a supplied key, a random UUID gives each such job its own key.
        key = "SysJob " + Utils.getUUID();
    }

    SysJob(Application appl, Long periodicity, String key) {
        this.periodicity = periodicity;
        this.appl = appl;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    Long getPeriodicity() {
        return periodicity;
    }

    public void execute(JobExecutionContext context) throws JobExecutionException {
        String jobDesc = context.getJobDetail().getKey().toString();
        LOG.debug("Job execution started: " + jobDesc);
        run();
        LOG.debug("Job execution finished: " + jobDesc);
    }

    public void run() {
        // Subclasses must override run; this default throws, and execute does not catch it.
        throw new UnsupportedOperationException("Not implemented");
    }
}
