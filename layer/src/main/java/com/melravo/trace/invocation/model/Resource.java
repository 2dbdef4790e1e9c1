/*
 * Holds aggregated statistics for one resource an invocation used, identified by type, name and
 * operation. Counts, durations and the sets of error texts and trace links start from the
 * constructor values and grow through merge, which folds another record into this one. Equality
 * and hashing use only the three identity fields, so a set of resources keeps one entry per type,
 * name and operation.
 */
package com.melravo.trace.invocation.model;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class Resource {
  
  private final String resourceType;
  private final String resourceName; 
  private final String resourceOperation;
  private long resourceCount;
  private long resourceErrorCount;
  /**
   * Null until an error is recorded; the constructor and merge create the set only when there is
   * something to add.
   */
  private Set<String> resourceErrors;
  private long resourceDuration;
  private double resourceAvgDuration;
  private long resourceMaxDuration;
  private long resourceViolatedCount;
  private long resourceBlockedCount;
  private Set<String> resourceTraceLinks;

  public Resource(String resourceType, String resourceName, String resourceOperation,
                  long resourceCount, long resourceErrorCount, String error,
                  long resourceDuration, double resourceAvgDuration,
                  long resourceMaxDuration, long resourceViolatedCount, long resourceBlockedCount,
                  Collection<String> resourceTraceLinks) {
    this.resourceType = resourceType;
    this.resourceName = resourceName;
    this.resourceOperation = resourceOperation;
    this.resourceCount = resourceCount;
    this.resourceErrorCount = resourceErrorCount;
    // A single error text seeds the set; a null error leaves the set null rather than empty.
    if (error != null) {
      this.resourceErrors = new HashSet<>();
      this.resourceErrors.add(error);
    }
    this.resourceDuration = resourceDuration;
    this.resourceAvgDuration = resourceAvgDuration;
    this.resourceMaxDuration = resourceMaxDuration;
    this.resourceViolatedCount = resourceViolatedCount;
    this.resourceBlockedCount = resourceBlockedCount;
    // Copied into a fresh HashSet, so later changes to the caller's collection are not seen here
    // and duplicate links collapse.
    this.resourceTraceLinks = resourceTraceLinks != null ? new HashSet<>(resourceTraceLinks) : null;
  }

  public String getResourceType() {
    return resourceType;
  }

  public String getResourceName() {
    return resourceName;
  }

  public String getResourceOperation() {
    return resourceOperation;
  }

  public long getResourceCount() {
    return resourceCount;
  }

  public long getResourceErrorCount() {
    return resourceErrorCount;
  }

  public Set<String>  getResourceErrors() {
    return resourceErrors;
  }

  public long getResourceDuration() {
    return resourceDuration;
  }

  public double getResourceAvgDuration() {
    return resourceAvgDuration;
  }

  public long getResourceMaxDuration() {
    return resourceMaxDuration;
  }

  public long getResourceViolatedCount() {
    return resourceViolatedCount;
  }

  public long getResourceBlockedCount() {
    return resourceBlockedCount;
  }

  public Set<String> getResourceTraceLinks() {
    return resourceTraceLinks;
  }

  /**
   * Joins the three identity fields with dollar signs, e.g. type db, name orders and operation
   * select give $db$orders$select$; a null field appears as the text null.
   */
  public String getId() {
    return "$" + this.getResourceType() + "$" + this.getResourceName() + "$" + this.getResourceOperation() + "$";
  }

  /**
   * Compares only type, name and operation; counts, durations, errors and links are ignored, so
   * two records of the same resource are equal whatever their statistics.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Resource resource = (Resource) o;

    if (resourceType != null ? !resourceType.equals(resource.resourceType) : resource.resourceType != null)
      return false;
    if (resourceName != null ? !resourceName.equals(resource.resourceName) : resource.resourceName != null)
      return false;
    return resourceOperation != null ? resourceOperation.equals(resource.resourceOperation) : resource.resourceOperation == null;
  }

  @Override
  public int hashCode() {
    int result = resourceType != null ? resourceType.hashCode() : 0;
    result = 31 * result + (resourceName != null ? resourceName.hashCode() : 0);
    result = 31 * result + (resourceOperation != null ? resourceOperation.hashCode() : 0);
    return result;
  }

  /**
   * Adds the counts and total durations, unions the error texts and trace links, and keeps the
   * larger maximum; the argument itself is left unchanged.
   */
  public void merge(Resource resource) {
    this.resourceCount += resource.resourceCount;

    this.resourceErrorCount += resource.resourceErrorCount;
    boolean otherResourceHasErrors = resource.resourceErrors != null && !resource.resourceErrors.isEmpty();
    if (this.resourceErrors == null && otherResourceHasErrors) {
      this.resourceErrors = new HashSet<>();
    }
    if (otherResourceHasErrors) {
      this.resourceErrors.addAll(resource.resourceErrors);
    }

    this.resourceDuration += resource.resourceDuration;
    // The average is recomputed from the summed totals rather than averaged from the two averages:
    // 3 calls totalling 300 ms merged with 1 call of 500 ms gives 800 / 4 = 200. With a combined
    // count of zero the double division yields NaN or infinity instead of throwing.
    this.resourceAvgDuration = (double) this.resourceDuration / this.resourceCount;

    this.resourceMaxDuration = Math.max(this.resourceMaxDuration, resource.resourceMaxDuration);

    this.resourceViolatedCount += resource.resourceViolatedCount;
    this.resourceBlockedCount += resource.resourceBlockedCount;
    boolean otherResourceHasTraceLinks = resource.resourceTraceLinks != null && !resource.resourceTraceLinks.isEmpty();
    if (this.resourceTraceLinks == null && otherResourceHasTraceLinks) {
      this.resourceTraceLinks = new HashSet<>();
    }
    if (otherResourceHasTraceLinks) {
      this.resourceTraceLinks.addAll(resource.resourceTraceLinks);
    }

  }

}
