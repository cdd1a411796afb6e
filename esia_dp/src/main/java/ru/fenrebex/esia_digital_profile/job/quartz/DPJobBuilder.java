package ru.fenrebex.esia_digital_profile.job.quartz;

import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;

/**
 * Чтобы во все джобы добавить наш собственный
 */
public class DPJobBuilder extends JobBuilder {

    /**
     * Create a JobBuilder with which to define a <code>JobDetail</code>.
     *
     * @return a new JobBuilder
     */
    public static JobBuilder newJob(Class<? extends Job> jobClass) {
        DPJobBuilder b = new DPJobBuilder();
        b.ofType(jobClass);
        return b;
    }

    /**
     * Copies the settings made by JobBuilder into a DPJobDetailImpl so the detail can also carry a
     * SysJob. The caller attaches the job after build.
     */
    @Override
    public JobDetail build() {
        JobDetail job = super.build();
        DPJobDetailImpl jobDetail = new DPJobDetailImpl();
        jobDetail.setJobClass(job.getJobClass());
        jobDetail.setDescription(job.getDescription());
        jobDetail.setKey(job.getKey());
        jobDetail.setDurability(job.isDurable());
        jobDetail.setRequestsRecovery(job.requestsRecovery());
        jobDetail.setJobDataMap(job.getJobDataMap());
        return jobDetail;
    }
}
