package ru.fenrebex.esia_digital_profile.job.quartz;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.simpl.SimpleJobFactory;
import org.quartz.spi.TriggerFiredBundle;

/**
 * Hands each firing the SysJob that its DPJobDetailImpl carries; other job details get a new
 * instance of their job class, as in SimpleJobFactory.
 */
public class DPSimpleJobFactory extends SimpleJobFactory {

    @Override
    public Job newJob(TriggerFiredBundle bundle, Scheduler scheduler) throws SchedulerException {
        JobDetail jobDetail = bundle.getJobDetail();
        if (jobDetail instanceof DPJobDetailImpl && ((DPJobDetailImpl) jobDetail).getJob() != null) {
            return ((DPJobDetailImpl) jobDetail).getJob();
        }
        return super.newJob(bundle, scheduler);
    }
}
