package com.galdelia.android.params.base;

import java.util.Map;

/**
 * Base of the classes that add their parameters to a request's parameter map.
 */
public abstract class AParamProvider {

    /** Adds this provider's parameters to {@code dataPairs} and returns the map. */
    public abstract Map<String, String> apply(Map<String, String> dataPairs);
}
