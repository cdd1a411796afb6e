/*
 * SimpleThreadPool subclass that adds nothing of its own.
 */
package ru.fenrebex.esia_digital_profile.job.quartz;

import org.quartz.simpl.SimpleThreadPool;

public class DPThreadPool extends SimpleThreadPool {
}
