/*
 * Carries a worker's load level and its available resource capacity; Lombok generates the
 * accessors, equality and both constructors.
 */
package com.meldafen.workloadbalancer.domain;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Metrics of current worker's load
 */
@Getter
@Setter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
public class LoadMetric {

    private LoadLevel loadLevel;
    private float availableResourcesCapacity;
}
