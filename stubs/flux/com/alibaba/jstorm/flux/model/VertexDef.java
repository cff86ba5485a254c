package com.alibaba.jstorm.flux.model;

/**
 * Stand-in for the parent of the flux spout and bolt definitions (JStorm's flux module, which no
 * registry serves). It holds nothing: BoltDef and SpoutDef use none of its members.
 */
public class VertexDef {
}
