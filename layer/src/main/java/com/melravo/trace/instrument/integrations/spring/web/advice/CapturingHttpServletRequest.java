/*
 * Caches the request body as it is read, up to maxSize bytes, and reports null instead of a
 * truncated body once more was read than the cache could hold.
 */
package com.melravo.trace.instrument.integrations.spring.web.advice;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.util.ContentCachingRequestWrapper;

public class CapturingHttpServletRequest extends ContentCachingRequestWrapper {

  private boolean overflowed = false;

  public CapturingHttpServletRequest(HttpServletRequest request, int maxSize) {
    super(request, maxSize);
  }

  @Override
  protected void handleContentOverflow(int contentCacheLimit) {
    super.handleContentOverflow(contentCacheLimit);
    // The flag is never cleared, so a single overflow voids the captured body for the rest of the
    // request.
    this.overflowed = true;
  }

  public boolean isOverflowed() {
    return overflowed;
  }

  public byte[] getCapturedRequest() {
    if (overflowed) {
      return null;
    }
    return getContentAsByteArray();
  }
}
