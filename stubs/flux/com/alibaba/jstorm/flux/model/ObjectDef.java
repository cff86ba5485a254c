package com.alibaba.jstorm.flux.model;

/**
 * Stand-in for the parent of the flux object definitions (JStorm's flux module, which no registry
 * serves). It holds nothing: TopologySourceDef uses none of its members.
 */
public class ObjectDef {
}
