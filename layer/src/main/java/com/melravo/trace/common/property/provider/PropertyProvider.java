package com.melravo.trace.common.property.provider;

import com.melravo.trace.common.entity.Ordered;
import com.melravo.trace.common.property.PropertyAccessor;

import java.util.List;

/**
 * <p>
 * Represents a provider of common/special properties via a name and value pair.
 * </p>
 * <p>
 * <strong>dynamic value</strong>: depending on the implementation contract, the value of an property returned from one
 * invocation of {@link #getProperty(String)} may be different for its returned from a next invocation of
 * {@link #getProperty(String)}. For example, A property may provide the unique id of per-request.
 * </p>
 * <p>
 * <strong>ordered</strong>: the instance of this interface can be ordered via {@link #order()}.
 * </p>
 * 
 */
public interface PropertyProvider extends PropertyAccessor, Ordered {
	/**
	 * <p>
	 * Gets the list of property names that this provider mainly manages and provides by returning non-null value via
	 * {@link #getProperty(String)}.
	 * </p>
	 *
	 * <p>
	 * The returned list can be empty.
	 * </p>
	 * 
	 * @return the list of property names that this provider manages.
	 */
	List<String> getProvidedPropertyNames();
}
