/*
 * Pairs a worker's load level with its available resource capacity; Lombok generates accessors and
 * field-based equals and hashCode.
 */
package com.meldafen.workloadbalancer;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public class LoadMetric {
    private LoadLevel loadLevel;
    private float availableResourcesCapacity;

    public LoadMetric(LoadLevel loadLevel, float availableResourcesCapacity) {
        this.loadLevel = loadLevel;
        this.availableResourcesCapacity = availableResourcesCapacity;

    }

    /**
     * Leaves loadLevel null and capacity at 0 until the setters fill them.
     */
    public LoadMetric() {
    }
}
