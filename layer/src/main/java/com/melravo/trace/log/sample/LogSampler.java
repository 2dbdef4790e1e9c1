package com.melravo.trace.log.sample;

import com.melravo.trace.common.sample.Sampler;
import com.melravo.trace.log.model.Log;

/**
 * Sampler that decides which logs are reported
 */
public interface LogSampler extends Sampler<Log> {
}
