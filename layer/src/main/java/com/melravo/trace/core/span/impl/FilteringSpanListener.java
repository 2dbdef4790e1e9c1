package com.melravo.trace.core.span.impl;

import com.melravo.trace.common.util.ClassUtils;
import com.melravo.trace.common.util.ExceptionUtils;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.core.span.MelravoSpanListener;
import com.melravo.trace.core.span.MelravoSpanListenerBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * This listener provides the basis for the filtering of events fired by MelravoSpan. It delegates the
 * processing of the initialized and finished messages into another MelravoSpanListener that is configured. The
 * configuration for the listener would look like the following by using maps:
 *
 * <pre>
 * {
 *   com.melravo.trace.core.span.impl.FilteringSpanListener: {
 *     listener: {
 *       type: "LoggingSpanListener"
 *     },
 *     all: true, // If this is true, all the filters must accept the span in order to be propagated to child listener. Default is 'false', which means just one filter is enough!
 *     filters: [
 *       {
 *         domainName: "general", // Used to match the domain of the span.
 *         className: "Jdbc",     // Used to match the class of the span.
 *         operationName: null,   // Used to match the operation of the span.
 *         tags: {                // Used to match the tags that can be used
 *           tagName: tagValue,
 *           otherTagName: otherTagValues, // when these are collections. If there is one matching value, then the filter
 *           ...                           // will return 'true' for accept.
 *         },
 *         reverse: false                 // When true, the spans that match the filter will NOT be accepted.
 *       },
 *       {
 *         composite: true,
 *         all: false, // If this is false, one of its sub filters must accept for a match.
 *         //                    domainName: string | null,  <-- If this property exists, it's a simple filter.
 *         //                    className: string | null,
 *         //                    operationName: string | null,
 *         //                    tags: {key: value, key2: value2, ...},
 *         //                    reverse: boolean
 *         // composite: false,
 *         filters: [
 *           ...
 *           ...
 *           ....
 *         ]
 *       }
 *     ]
 *   }
 * }
 * </pre>
 *
 * You can configure a filterer manually if you would not like to define a list of filters.
 *
 * <pre>
 * {
 *   com.melravo.trace.core.span.impl.FilteringSpanListener: {
 *     listener: {
 *       type: "foo.bar.MyListener"
 *     },
 *     filterer: "foo.bar.programmatic.FilterProvider" // which implements SpanFilterer to decide if the message shall be relayed to the
 *                                      // defined listener.
 *   }
 * </pre>
 *
 */
public class FilteringSpanListener implements MelravoSpanListener {
  private final MelravoSpanListener listener;

  private final SpanFilterer spanFilterer;

  public FilteringSpanListener(Map<String, Object> config) {
    this.listener = getListenerFromConfig(config);
    this.spanFilterer = getFiltererFromConfig(config);
  }

  public FilteringSpanListener(MelravoSpanListener listener, Map<String, Object> config) {
    this.listener = listener;
    this.spanFilterer = getFiltererFromConfig(config);
  }

  public FilteringSpanListener(MelravoSpanListener listener, SpanFilterer spanFilterer) {
    this.listener = listener;
    this.spanFilterer = spanFilterer;
  }

  public FilteringSpanListener(MelravoSpanListener listener, List<SpanFilter> spanFilters) {
    this.listener = listener;
    this.spanFilterer = new StandardSpanFilterer(spanFilters);
  }

  private static MelravoSpanListener getListenerFromConfig(Map<String, Object> config) {
    Map<String, Object> listener = (Map<String, Object>) config.get("listener");
    if (listener == null) {
      throw new IllegalArgumentException("Listener definition (by 'listener' property) is mandatory for 'FilteringSpanListener'!");
    }

    String listenerType = (String) listener.get("type");
    if (listenerType == null) {
      throw new IllegalArgumentException("Listener type (by 'type' property) is mandatory for listener definition!");
    }

    try {
      Class<? extends MelravoSpanListener> listenerClass = null;
      try {
        // Short names are first resolved against this package, so "LoggingSpanListener" becomes
        // com.melravo.trace.core.span.impl.LoggingSpanListener. Only if that fails is the type
        // taken as a fully qualified name.
        listenerClass = ClassUtils.getClassWithException("com.melravo.trace.core.span.impl." + listenerType);
      } catch (ClassNotFoundException e) {
        // Not a built-in listener, the type is tried as a fully qualified class name below
      }

      if (listenerClass == null) {
        listenerClass = ClassUtils.getClassWithException(listenerType);
      }

      Map<String, Object> listenerConfig = (Map<String, Object>) listener.get("config");

      // A non-empty "config" map requires a public (Map) constructor. Otherwise a public no-arg
      // constructor is required.
      if (listenerConfig != null && !listenerConfig.isEmpty()) {
        return listenerClass.getConstructor(Map.class).newInstance(listenerConfig);
      } else {
        return listenerClass.newInstance();
      }
    } catch (Throwable t) {
      // Take it for a ride!
      t.printStackTrace();
      // Any failure, including checked reflection exceptions, is printed and rethrown unchecked,
      // so construction fails instead of yielding a listener without a delegate.
      ExceptionUtils.sneakyThrow(t);
      // This statement is useless, but we put it here to please the compilatar :)
      return null;
    }
  }

  private static SpanFilterer getFiltererFromConfig(Map<String, Object> config) {
    String filtererClassName = (String) config.get("filterer");
    // A "filterer" class takes precedence, and "all" and "filters" are then ignored. The class
    // needs a public no-arg constructor.
    if (filtererClassName != null) {
      try {
        Class<? extends SpanFilterer> filtererClass = ClassUtils.getClassWithException(filtererClassName);
        return filtererClass.newInstance();
      } catch (Throwable t) {
        ExceptionUtils.sneakyThrow(t);
        // This statement is useless, but we put it here to please the compilatar :)
        return null;
      }
    }

    // Only a Boolean true enables all-mode. A string "true" or a missing key means any single
    // filter is enough.
    boolean allMandatory = Boolean.TRUE.equals(config.get("all"));

    List<SpanFilter> spanFilters = getFiltersFromConfig(config);
    return new StandardSpanFilterer(spanFilters, allMandatory);
  }

  private static List<SpanFilter> getFiltersFromConfig(Map<String, Object> config) {
    List<SpanFilter> spanFilters = new ArrayList<>();

    // When no "filterer" is given, a "filters" list must be present, because it is iterated
    // without a null check.
    List<Map<String, Object>> filterConfigs = (List<Map<String, Object>>) config.get("filters");

    for (Map<String, Object> filterConfig : filterConfigs) {
      SpanFilter filter = createFilter(filterConfig);
      spanFilters.add(filter);
    }

    return spanFilters;
  }

  private static SpanFilter createFilter(Map<String, Object> filterConfig) {
    SpanFilterFactory spanFilterFactory = createSpanFilterFactory(filterConfig);
    return spanFilterFactory.create();
  }

  public static SpanFilterFactory createSpanFilterFactory(Map<String, Object> filterConfig) {
    // "composite" must be Boolean true. Anything else, including a missing key, builds a simple
    // filter.
    if (Boolean.TRUE.equals(filterConfig.get("composite"))) {
      return new CompositeSpanFilterFactory(filterConfig);
    } else {
      return new SimpleFilterFactory(filterConfig);
    }
  }

  /**
   * Start events are never relayed to the delegate.
   */
  @Override
  public void onSpanStarted(MelravoSpan span) {

  }

  @Override
  public void onSpanInitialized(MelravoSpan span) {
    // The filter is evaluated again on each event. A span whose tags change after initialization
    // may be relayed on only one of the two events.
    if (spanFilterer.accept(span)) {
      this.listener.onSpanInitialized(span);
    }
  }

  @Override
  public void onSpanFinished(MelravoSpan span) {
    if (spanFilterer.accept(span)) {
      this.listener.onSpanFinished(span);
    }
  }

  @Override
  public boolean failOnError() {
    // The error policy is entirely that of the wrapped listener.
    return this.listener.failOnError();
  }

  private static class StandardSpanFilterer implements SpanFilterer {
    private final List<SpanFilter> spanFilters;

    private final boolean allMandatory;

    private StandardSpanFilterer(List<SpanFilter> spanFilters) {
      this.spanFilters = spanFilters;
      this.allMandatory = false;
    }

    private StandardSpanFilterer(List<SpanFilter> spanFilters, boolean allMandatory) {
      this.spanFilters = spanFilters;
      this.allMandatory = allMandatory;
    }

    @Override
    public boolean accept(MelravoSpan span) {
      // No filters means everything passes. This differs from CompositeSpanFilter, where an empty
      // list matches nothing in any-mode.
      if (spanFilters == null || spanFilters.isEmpty()) {
        // No filter, so it is accepted!
        return true;
      }

      // Both branches short-circuit: all-mode stops at the first rejection, and any-mode stops at
      // the first acceptance.
      if (allMandatory) {
        for (SpanFilter spanFilter : spanFilters) {
          if (!accept(span, spanFilter)) {
            return false;
          }
        }
        return true;
      } else {
        for (SpanFilter spanFilter : spanFilters) {
          if (accept(span, spanFilter)) {
            return true;
          }
        }
        return false;
      }
    }

    private boolean accept(MelravoSpan span, SpanFilter spanFilter) {
      return spanFilter.matches(span);
    }
  }

  public static FilteringSpanListenerBuilder builder() {
    return new FilteringSpanListenerBuilder();
  }

  /**
   * Builder to create a FilteringSpanListener easily.
   */
  public static class FilteringSpanListenerBuilder implements MelravoSpanListenerBuilder<FilteringSpanListener> {
    private MelravoSpanListener listener;
    private List<SpanFilter> spanFilters;

    @Override
    public FilteringSpanListener build() {
      // Without any filter() or filters() call the list is null, so the built listener relays
      // every span, in any-mode.
      return new FilteringSpanListener(this.listener, this.spanFilters);
    }

    public FilteringSpanListenerBuilder listener(MelravoSpanListener listener) {
      this.listener = listener;
      return this;
    }

    public FilteringSpanListenerBuilder filter(SpanFilter spanFilter) {
      if (this.spanFilters == null ) {
        this.spanFilters = new ArrayList<>();
      }

      this.spanFilters.add(spanFilter);

      return this;
    }

    public FilteringSpanListenerBuilder filters(List<SpanFilter> spanFilters) {
      if (this.spanFilters == null ) {
        this.spanFilters = new ArrayList<>();
      }

      if (spanFilters != null) {
        this.spanFilters.addAll(spanFilters);
      }

      return this;
    }
  }

  public static SpanFilterBuilder filterBuilder() {
    return new SpanFilterBuilder();
  }

  public static class SpanFilterBuilder {
    private String domainName;

    private String className;

    private String operationName;

    private Map<String, Object> tags;

    private boolean reverse;

    public SpanFilter build() {
      return new SimpleSpanFilter(this.domainName, this.className, this.operationName, this.tags, this.reverse);
    }

    public SpanFilterBuilder domainName(String domainName) {
      this.domainName = domainName;
      return this;
    }

    public SpanFilterBuilder className(String className) {
      this.className = className;
      return this;
    }

    public SpanFilterBuilder operationName(String operationName) {
      this.operationName = operationName;
      return this;
    }

    public SpanFilterBuilder tag(String name, Object value) {
      if (this.tags == null) {
        this.tags = new HashMap<>();
      }

      // Repeating a tag name replaces the earlier value. To accept several values, pass a
      // Collection as the value.
      this.tags.put(name, value);

      return this;
    }

    /**
     * Even a null argument leaves an empty map. An empty map imposes no tag condition, the same as
     * null.
     */
    public SpanFilterBuilder tags(Map<String, Object> tags) {
      if (this.tags == null) {
        this.tags = new HashMap<>();
      }

      if (tags != null) {
        this.tags.putAll(tags);
      }
      return this;
    }

    public SpanFilterBuilder reverse(boolean reverse) {
      this.reverse = reverse;
      return this;
    }
  }

  public interface SpanFilter {
    boolean matches(MelravoSpan span);
  }

  public static class SimpleSpanFilter implements SpanFilter {
    private final String domainName;

    private final String className;

    private final String operationName;

    private final Map<String, Object> tags;

    private final boolean reverse;

    public SimpleSpanFilter(String domainName, String className, String operationName, Map<String, Object> tags, boolean reverse) {
      this.domainName = domainName;
      this.className = className;
      this.operationName = operationName;
      this.tags = tags;
      this.reverse = reverse;
    }

    public String getDomainName() {
      return domainName;
    }

    public String getClassName() {
      return className;
    }

    public String getOperationName() {
      return operationName;
    }

    public Map<String, Object> getTags() {
      return tags;
    }

    public boolean isReverse() {
      return reverse;
    }

    /**
     * Null criteria act as wildcards, and all non-null criteria must hold. For example, domainName
     * "general" with tags {db: ["mysql","pg"]} matches a span in domain "general" whose db tag is
     * "pg".
     */
    @Override
    public boolean matches(MelravoSpan span) {
      boolean matches = true;

      if (domainName != null) {
        matches = domainName.equals(span.getDomainName());
      }

      if (matches && this.className != null) {
        matches = this.className.equals(span.getClassName());
      }

      if (matches && this.operationName != null) {
        matches = this.operationName.equals(span.getOperationName());
      }

      if (matches && this.tags != null) {
        for (Map.Entry<String, Object> e : this.tags.entrySet()) {
          String tagName = e.getKey();
          Object tagValue = e.getValue();

          Object spanTagValue = span.getTag(tagName);
          // A Collection value means "any of these". Any other value must equal the span's tag by
          // Objects.equals, so a null value matches only when span.getTag returns null.
          if (tagValue instanceof Collection) {
            if (!((Collection) tagValue).contains(spanTagValue)) {
              matches = false;
              break;
            }
          } else {
            if (!Objects.equals(tagValue, spanTagValue)) {
              matches = false;
              break;
            }
          }
        }
      }

      // Reverse is applied after all checks. A reversed filter with no criteria therefore rejects
      // every span.
      if (this.reverse) {
        // If the filter is set to be reverse, then we negate the return value :)
        return !matches;
      } else {
        return matches;
      }
    }

    @Override
    public String toString() {
      return "SpanFilter{" +
          "domainName='" + domainName + '\'' +
          ", className='" + className + '\'' +
          ", operationName='" + operationName + '\'' +
          ", tags=" + tags +
          ", reverse=" + reverse +
          '}';
    }
  }

  public static class CompositeSpanFilter implements SpanFilter {
      private final boolean all;

      private final Collection<SpanFilter> filters;

      public CompositeSpanFilter(boolean all, Collection<SpanFilter> filters) {
        this.all = all;
        this.filters = filters;
      }

      public boolean isAll() {
        return all;
      }

      public Collection<SpanFilter> getFilters() {
        return filters;
      }

      @Override
      public boolean matches(MelravoSpan span) {
        // With an empty filter collection, all-mode matches every span and any-mode matches none.
        if (all) {
          for (SpanFilter filter : filters) {
            if (!filter.matches(span)) {
              return false;
            }
          }

          return true;
        } else {
          for (SpanFilter filter : filters) {
            if (filter.matches(span)) {
              return true;
            }
          }

          return false;
        }
      }
    }

  public interface SpanFilterer {
    boolean accept(MelravoSpan span);
  }

  interface SpanFilterFactory {
    SpanFilter create();
  }

  private static class SimpleFilterFactory implements SpanFilterFactory {
    private final Map<String, Object> filterConfig;

    private SimpleFilterFactory(Map<String, Object> filterConfig) {
      this.filterConfig = filterConfig;
    }

    @Override
    public SpanFilter create() {
      boolean reverse = Boolean.TRUE.equals(this.filterConfig.get("reverse"));
      String domainName = (String) this.filterConfig.get("domainName");
      String className = (String) this.filterConfig.get("className");
      String operationName = (String) this.filterConfig.get("operationName");

      Map<String, Object> tags = null;
      // The tag map is copied, so later changes to the config map do not alter the filter.
      // Collection values are still shared with the config.
      Map<String, Object> tagMap = (Map<String, Object>) this.filterConfig.get("tags");
      if (tagMap != null) {
        tags = new HashMap<>();
        for (Map.Entry<String, Object> e : tagMap.entrySet()) {
          String tagName = e.getKey();
          Object tagValue = e.getValue();

          tags.put(tagName, tagValue);
        }
      }

      return new SimpleSpanFilter(domainName, className, operationName, tags, reverse);
    }
  }

  private static class CompositeSpanFilterFactory implements SpanFilterFactory {
    private final Map<String, Object> filterConfig;

    private CompositeSpanFilterFactory(Map<String, Object> filterConfig) {
      this.filterConfig = filterConfig;
    }

    @Override
    public SpanFilter create() {
      boolean all = Boolean.TRUE.equals(this.filterConfig.get("all"));

      // Each composite needs a "filters" list. Entries are built through createSpanFilterFactory,
      // so composites can nest to any depth.
      List<Map<String, Object>> filterConfigs = (List<Map<String, Object>>) this.filterConfig.get("filters");
      List<SpanFilter> spanFilters = new ArrayList<>();

      for (Map<String, Object> filterConfig : filterConfigs) {
        SpanFilterFactory spanFilterFactory = createSpanFilterFactory(filterConfig);
        SpanFilter spanFilter = spanFilterFactory.create();

        spanFilters.add(spanFilter);
      }


      return new CompositeSpanFilter(all, spanFilters);
    }
  }
}
