package com.alibaba.jstorm.flux.model;

/**
 * Represents  a storm bolt definition.
 */
public class BoltDef extends VertexDef {
}
