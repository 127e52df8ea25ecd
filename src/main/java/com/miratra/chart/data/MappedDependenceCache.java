/*
 * Dependence cache whose size is whatever parentSize() reports.
 */
package com.miratra.chart.data;

public class MappedDependenceCache extends AbstractMappedDependenceCache  {

    public MappedDependenceCache() {
        super();
    }

    public MappedDependenceCache(int initialCapacity) {
        super(initialCapacity);
    }

    @Override
    public int size() {
        return parentSize();
    }

}
