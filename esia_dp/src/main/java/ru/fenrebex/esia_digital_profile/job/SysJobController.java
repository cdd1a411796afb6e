/*
 * Owns one lazily started Quartz scheduler shared by every SysJob in the process. addJob wraps a
 * SysJob in a DPJobDetailImpl plus a trigger that shares the job's key, starts at once and repeats
 * forever at the job's period. stopJob removes that trigger by key, and stopAllJobs shuts
 * schedulers down. Scheduler errors are logged, not passed to callers of these public methods.
 */
package ru.fenrebex.esia_digital_profile.job;

import java.util.Properties;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.simpl.SimpleThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.fenrebex.esia_digital_profile.job.quartz.DPJobBuilder;
import ru.fenrebex.esia_digital_profile.job.quartz.DPJobDetailImpl;
import ru.fenrebex.esia_digital_profile.job.quartz.DPSimpleJobFactory;

public class SysJobController {
    /**
     * At most two jobs execute at the same time; further firings wait for a free thread.
     */
    private static final int JOB_THREAD_CNT = 2;
    private static final Logger LOG = LoggerFactory.getLogger(SysJobController.class);
    private static SchedulerFactory schedulerFactory;
    private static Scheduler scheduler;

    /**
     * Synchronized so that concurrent first callers do not create two schedulers. On a
     * SchedulerException the error is logged and rethrown to the caller.
     */
    private static synchronized Scheduler getScheduler() throws SchedulerException {
        if (scheduler == null) {
            try {

                Properties props = new Properties();
                props.setProperty("org.quartz.threadPool.class", SimpleThreadPool.class.getCanonicalName());
                props.setProperty("org.quartz.threadPool.threadCount", String.valueOf(JOB_THREAD_CNT));
                schedulerFactory = new StdSchedulerFactory(props);

                scheduler = schedulerFactory.getScheduler();
                // The job factory is installed before start, so Quartz uses it for every job it
                // runs.
                scheduler.setJobFactory(new DPSimpleJobFactory());
                scheduler.start();
            } catch (SchedulerException e) {
                LOG.error("Error starting quartz jobs", e);
                throw e;
            }
        }

        return scheduler;
    }

    public static void addJob(SysJob job) {
        try {
            // The cast holds because DPJobBuilder.build returns a DPJobDetailImpl; the SysJob
            // object itself is then attached to it.
            DPJobDetailImpl jobDetail = (DPJobDetailImpl) DPJobBuilder.newJob(job.getClass()).withIdentity(job.getKey()).build();
            jobDetail.setJob(job);

            // withIdentity(name) places the trigger in the default group, the same group new
            // TriggerKey(name) uses in stopJob. A null periodicity fails on unboxing here with a
            // NullPointerException, which the SchedulerException catch does not handle.
            Trigger simpleTrigger = TriggerBuilder.newTrigger().withIdentity(job.getKey())
                    .withSchedule(SimpleScheduleBuilder.simpleSchedule()
                            .withIntervalInMilliseconds(job.getPeriodicity()).repeatForever())
                    .startNow()
                    .forJob(jobDetail)
                    .build();

            getScheduler().scheduleJob(jobDetail, simpleTrigger);
        } catch (SchedulerException e) {
            LOG.error("Start scheduled task error", e);
        }
    }

    public static void stopJob(String triggerKey) {
        try {
            LOG.debug("Stop job key = " + triggerKey);
            // Unscheduling the only trigger of a non-durable job also deletes the job in Quartz;
            // an unknown key just returns false.
            getScheduler().unscheduleJob(new TriggerKey(triggerKey));
        } catch (SchedulerException e) {
            LOG.error("Stop scheduled task error", e);
        }
    }

    /**
     * The factory is created by getScheduler, so there is nothing to stop when no job was ever
     * added.
     */
    public static void stopAllJobs() {
        try {
            if (schedulerFactory == null) {
                return;
            }
            for (Scheduler scheduler: schedulerFactory.getAllSchedulers()) {
                // getAllSchedulers lists every scheduler in Quartz's process-wide repository, and
                // shutdown() does not wait for running jobs to finish.
                scheduler.shutdown();
            }
        } catch (SchedulerException e) {
            LOG.error("Shutdown scheduled tasks error", e);
        }
    }
}
