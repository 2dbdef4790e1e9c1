/*
 * Picks a mapper by type name: only classes in the Lambda runtime events package get a
 * LambdaEventJson2ObjectMapper, and any other type yields null.
 */
package com.melravo.trace.lambda.cr.serde;

import com.melravo.trace.lambda.core.serde.impl.Json2ObjectMapper;
import com.melravo.trace.lambda.core.serde.impl.Json2ObjectMapperProvider;

public class LambdaEventJson2ObjectMapperProvider implements Json2ObjectMapperProvider  {

    @Override
    public <T> Json2ObjectMapper<T> getJson2ObjectMapperFor(Class<T> type){
        try {
            if(type.getName().startsWith("com.amazonaws.services.lambda.runtime.events.")){
                return new LambdaEventJson2ObjectMapper<>(type);
            }    
        } catch(NoClassDefFoundError e) {
            // A NoClassDefFoundError while building the mapper is printed rather than thrown, so
            // the caller gets null then too.
            e.printStackTrace();
        }
        return null;
    }
}
