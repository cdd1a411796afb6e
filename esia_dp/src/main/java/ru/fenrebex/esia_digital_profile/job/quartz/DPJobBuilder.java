package ru.fenrebex.esia_digital_profile.job.quartz;

import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.impl.JobDetailImpl;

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
        JobDetailImpl job = (JobDetailImpl) super.build();
        DPJobDetailImpl prebioteJobDetail = new DPJobDetailImpl();
        prebioteJobDetail.setJobClass(job.getJobClass());
        prebioteJobDetail.setDescription(job.getDescription());
        prebioteJobDetail.setKey(job.getKey());
        prebioteJobDetail.setDurability(job.isDurable());
        prebioteJobDetail.setRequestsRecovery(job.requestsRecovery());
        prebioteJobDetail.setJobDataMap(job.getJobDataMap());
        return prebioteJobDetail;
    }
}
