package com.alibaba.jstorm.flux.model;

/**
 * Represents  a storm spout definition.
 */
public class SpoutDef extends VertexDef {
}
